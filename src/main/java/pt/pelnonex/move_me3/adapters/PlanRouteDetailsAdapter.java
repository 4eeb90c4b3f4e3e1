/*
 * Lists the segments of one planned route as detail rows. getItemViewType returns the position
 * itself, so onCreateViewHolder receives the position as the view type. From it,
 * onCreateViewHolder picks a first, middle or last layout and tells the holder whether it is the
 * last row. Binding hands each SubPlanTrip to the holder's bind method.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import java.util.ArrayList;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;
import pt.pelnonex.move_me3.viewholder.PlanRouteResultDetailViewHolder;

public class PlanRouteDetailsAdapter extends ListAdapter<SubPlanTrip, PlanRouteResultDetailViewHolder> {
    private Context mContext;
    private ArrayList<SubPlanTrip> mSubPlanTrips;

    public PlanRouteDetailsAdapter(@NonNull DiffUtil.ItemCallback<SubPlanTrip> diffCallback, Context context,
                                   ArrayList<SubPlanTrip> subPlanTrips) {
        super(diffCallback);

        mContext = context;
        mSubPlanTrips = subPlanTrips;
    }

    @NonNull
    @Override
    public PlanRouteResultDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // With four items, type 0 gets the first layout, type 3 the last, and types 1 and 2 the
        // middle one. A single item is given the first layout.
        int res = R.layout.plan_route_details_list_layout_middle;

        if (viewType == 0) {
            res = R.layout.plan_route_details_list_layout_first;
        } else if (viewType == (getItemCount() - 1)) {
            res = R.layout.plan_route_details_list_layout_last;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(res, parent, false);

        return new PlanRouteResultDetailViewHolder(view, viewType == (getItemCount() - 1), mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanRouteResultDetailViewHolder holder, int position) {

        SubPlanTrip current = getItem(position);
        holder.bind(current);
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position means a holder is never reused for a row at another
        // position, so each row keeps its first, middle or last layout.
        return position;
    }
}
