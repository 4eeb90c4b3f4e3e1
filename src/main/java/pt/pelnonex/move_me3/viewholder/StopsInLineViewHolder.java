/*
 * Holds the nine views of one stop row in a line's stop list: stop name and icon, a duration with
 * a real-time icon, a more-times text and icon with their container, and two outer containers. It
 * only looks views up and exposes them through getters, and it registers no click listener of its
 * own.
 */
package pt.pelnonex.move_me3.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;

public class StopsInLineViewHolder extends RecyclerView.ViewHolder {

    private final TextView stopTv;
    private final TextView moreTimesTv;
    private final TextView durationTv;
    private final ImageView stopIconIv;
    private final ImageView moreTimesIconIv;
    private final ImageView realTimeIconIv;
    /**
     * moreTimesContainer, stopContainer and container are separate LinearLayouts from the item
     * view, so binding code can show, hide or style each part on its own.
     */
    private final LinearLayout moreTimesContainer;
    private final LinearLayout stopContainer;
    private final LinearLayout container;

    public StopsInLineViewHolder(View itemView) {
        super(itemView);
        // All lookups happen once here, and an id missing from the inflated layout leaves its
        // field null.
        stopTv = itemView.findViewById(R.id.stops_in_line_list_layout_stop);
        moreTimesTv = itemView.findViewById(R.id.stops_in_line_list_layout_more_times_text);
        durationTv = itemView.findViewById(R.id.stops_in_line_list_layout_duration);
        stopIconIv = itemView.findViewById(R.id.stops_in_line_list_layout_stop_icon);
        moreTimesIconIv = itemView.findViewById(R.id.stops_in_line_list_layout_more_times_icon);
        realTimeIconIv = itemView.findViewById(R.id.stops_in_line_list_real_time_gif);
        moreTimesContainer = itemView.findViewById(R.id.stops_in_line_list_layout_more_times);
        stopContainer = itemView.findViewById(R.id.stops_in_line_list_layout_stop_container);
        container = itemView.findViewById(R.id.stops_in_line_list_layout);
    }

    public TextView getStopTv() {
        return stopTv;
    }

    public TextView getMoreTimesTv() {
        return moreTimesTv;
    }

    public TextView getDurationTv() {
        return durationTv;
    }

    public ImageView getStopIconIv() {
        return stopIconIv;
    }

    public ImageView getMoreTimesIconIv() {
        return moreTimesIconIv;
    }

    public ImageView getRealTimeIconIv() {
        return realTimeIconIv;
    }

    public LinearLayout getMoreTimesContainer() {
        return moreTimesContainer;
    }

    public LinearLayout getStopContainer() {
        return stopContainer;
    }

    public LinearLayout getContainer() {
        return container;
    }
}
