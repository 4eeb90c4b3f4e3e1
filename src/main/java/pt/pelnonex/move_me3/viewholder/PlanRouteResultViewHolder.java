/*
 * Holds the views of one route option in a plan-route result list: a trip icon, the departure line
 * and stop, departure and arrival times, and a horizontally scrolling summary row. Taps report the
 * adapter position to the static listener on PlanRouteResultAdapter.
 */
package pt.pelnonex.move_me3.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;

public class PlanRouteResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView tripIconIv;
    private final ImageView transportIv;
    private final ImageView providerIv;
    private final ImageView separatorIv;
    private final TextView departureLineTv;
    private final TextView departureStopTv;
    private final TextView arrivalTimeTv;
    private final TextView departureTimeTv;
    private final LinearLayout renderableSummaryLl;
    private final HorizontalScrollView renderableSummaryHorizontalScroll;

    public PlanRouteResultViewHolder(View itemView, Context context) {
        super(itemView);
        tripIconIv = itemView.findViewById(R.id.trip_icon);
        // These three ImageViews are created from the context, not found in the layout, so they
        // start with no parent. Each can sit in only one parent at a time, because Android throws
        // when a view that already has a parent is added again.
        transportIv = new ImageView(context);
        providerIv = new ImageView(context);
        separatorIv = new ImageView(context);
        departureLineTv = itemView.findViewById(R.id.trip_departure_line);
        departureStopTv = itemView.findViewById(R.id.trip_departure_stop);
        arrivalTimeTv = itemView.findViewById(R.id.trip_arrival_time);
        departureTimeTv = itemView.findViewById(R.id.trip_departure_time);
        renderableSummaryLl = itemView.findViewById(R.id.trip_directions_renderable_summary);
        renderableSummaryHorizontalScroll = itemView.findViewById(R.id.trip_directions_horizontal_scroll);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This can be RecyclerView.NO_POSITION (-1) during removal or before layout.
        // PlanRouteResultAdapter's static listener must be set before any tap.
        int adapterPosition = getAdapterPosition();
        PlanRouteResultAdapter.mOnClickListener.onPlanRoutesListItemClick(adapterPosition);
    }

    public ImageView getTripIconIv() {
        return tripIconIv;
    }

    public ImageView getTransportIv() {
        return transportIv;
    }

    public ImageView getProviderIv() {
        return providerIv;
    }

    public ImageView getSeparatorIv() {
        return separatorIv;
    }

    public TextView getDepartureLineTv() {
        return departureLineTv;
    }

    public TextView getDepartureStopTv() {
        return departureStopTv;
    }

    public TextView getArrivalTimeTv() {
        return arrivalTimeTv;
    }

    public TextView getDepartureTimeTv() {
        return departureTimeTv;
    }

    public LinearLayout getRenderableSummaryLl() {
        return renderableSummaryLl;
    }

    public HorizontalScrollView getRenderableSummaryHorizontalScroll() {
        return renderableSummaryHorizontalScroll;
    }
}
