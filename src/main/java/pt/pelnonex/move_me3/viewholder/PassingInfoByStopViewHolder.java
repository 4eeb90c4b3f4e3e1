/*
 * Holds the views of one passing-time row for a single stop: line, destination, duration and a
 * real-time icon, plus two containers looked up from the same item view. Taps on the row are
 * forwarded by adapter position to the static listener kept by SingleStopPassingInfoAdapter.
 */
package pt.pelnonex.move_me3.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;

public class PassingInfoByStopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView lineTv;
    private final TextView destinationTv;
    private final TextView durationTv;
    private final ImageView realTimeGifIv;
    /**
     * Both containers are looked up in the same item view. findViewById returns null for any id
     * the inflated layout lacks, so callers must check these before use.
     */
    private final LinearLayout itemContainer;
    private final LinearLayout noResultItemContainer;

    public PassingInfoByStopViewHolder(View itemView) {
        super(itemView);

        lineTv = itemView.findViewById(R.id.single_stop_passing_times_list_layout_line);
        destinationTv = itemView.findViewById(R.id.single_stop_passing_times_list_layout_destination);
        durationTv = itemView.findViewById(R.id.single_stop_passing_times_list_layout_duration);
        realTimeGifIv = itemView.findViewById(R.id.single_stop_passing_times_list_layout_real_time);
        itemContainer = itemView.findViewById(R.id.single_stop_passing_times_list_layout);
        noResultItemContainer = itemView.findViewById(R.id.bottom_sheet_no_results_container);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This can be RecyclerView.NO_POSITION (-1) during removal or before layout.
        // SingleStopPassingInfoAdapter's static listener must be set before any tap.
        int adapterPosition = getAdapterPosition();
        SingleStopPassingInfoAdapter.mOnClickListener.onPassingInfoByStopClick(adapterPosition);
    }

    public TextView getLineTv() {
        return lineTv;
    }

    public TextView getDestinationTv() {
        return destinationTv;
    }

    public TextView getDurationTv() {
        return durationTv;
    }

    public ImageView getRealTimeGifIv() {
        return realTimeGifIv;
    }

    public LinearLayout getItemContainer() {
        return itemContainer;
    }

    public LinearLayout getNoResultItemContainer() {
        return noResultItemContainer;
    }
}
