/*
 * Holds the views of one stop row in a multi-stop passing-times list: provider logo, stop name and
 * code, a favourite icon, two sets of line, destination and time views with real-time icons, and a
 * loader. Views are looked up once in the constructor and handed out by getters, so the adapter
 * can fill them without repeating the lookups. Clicking a row reports its position through the
 * static listener held by MultiStopPassingInfoAdapter.
 */
package pt.pelnonex.move_me3.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;

public class MapPassingInfosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView providerIv;
    private final ImageView realTimeGifIv;
    private final ImageView realTimeGif2Iv;
    private final TextView stopNameTv;
    private final TextView stopCodeTv;
    /**
     * Fields prefixed first_ and second_ come in matching sets, the second set using ids suffixed
     * _2, so code that fills one passing can be repeated for the other.
     */
    private final TextView first_lineTv;
    private final TextView first_destinationTv;
    private final TextView first_durationTv;
    private final TextView second_lineTv;
    private final TextView second_destinationTv;
    private final TextView second_durationTv;
    private final LinearLayout first_PassingTimesL;
    private final LinearLayout second_PassingTimesL;
    private final LinearLayout loadingLl;
    private final ImageView favoriteIV;

    public MapPassingInfosViewHolder(View itemView) {
        super(itemView);
        providerIv = itemView.findViewById(R.id.passing_times_list_layout_provider_logo);
        stopNameTv = itemView.findViewById(R.id.passing_times_list_layout_stop_name);
        stopCodeTv = itemView.findViewById(R.id.passing_times_list_layout_stop_code);
        favoriteIV = itemView.findViewById(R.id.passing_times_list_layout_favorite);
        realTimeGifIv = itemView.findViewById(R.id.passing_times_list_layout_real_time);
        realTimeGif2Iv = itemView.findViewById(R.id.passing_times_list_layout_real_time_2);
        first_PassingTimesL = itemView.findViewById(R.id.passing_times_list_layout_first_pass);
        first_lineTv = itemView.findViewById(R.id.passing_times_list_layout_line);
        first_destinationTv = itemView.findViewById(R.id.passing_times_list_layout_destination);
        first_durationTv = itemView.findViewById(R.id.passing_times_list_layout_duration);
        second_PassingTimesL = itemView.findViewById(R.id.passing_times_list_layout_second_pass);
        second_lineTv = itemView.findViewById(R.id.passing_times_list_layout_line_2);
        second_destinationTv = itemView.findViewById(R.id.passing_times_list_layout_destination_2);
        second_durationTv = itemView.findViewById(R.id.passing_times_list_layout_duration_2);
        loadingLl = itemView.findViewById(R.id.passing_times_list_layout_loader);
        // With this holder registered on the whole item, a tap anywhere on the row reaches
        // onClick, except on child views that consume their own clicks.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being removed
        // or before layout has run, and that value reaches the listener as is.
        int adapterPosition = getAdapterPosition();
        // The listener is a static field on the adapter, so it must be assigned before any row is
        // clicked, and every holder of this type reports to that one listener.
        MultiStopPassingInfoAdapter.mOnClickListener.onNearStopListItemClick(adapterPosition);
    }

    public ImageView getProviderIv() {
        return providerIv;
    }

    public ImageView getFavoriteIV() {
        return favoriteIV;
    }

    public TextView getStopNameTv() {
        return stopNameTv;
    }

    public TextView getStopCodeTv() {
        return stopCodeTv;
    }

    public TextView getFirst_lineTv() {
        return first_lineTv;
    }

    public TextView getFirst_destinationTv() {
        return first_destinationTv;
    }

    public TextView getFirst_durationTv() {
        return first_durationTv;
    }

    public TextView getSecond_lineTv() {
        return second_lineTv;
    }

    public TextView getSecond_destinationTv() {
        return second_destinationTv;
    }

    public TextView getSecond_durationTv() {
        return second_durationTv;
    }

    public LinearLayout getFirst_PassingTimesL() {
        return first_PassingTimesL;
    }

    public LinearLayout getSecond_PassingTimesL() {
        return second_PassingTimesL;
    }

    public LinearLayout getLoadingLl() {
        return loadingLl;
    }

    public ImageView getRealTimeGifIv() {
        return realTimeGifIv;
    }

    public ImageView getRealTimeGif2Iv() {
        return realTimeGif2Iv;
    }
}
