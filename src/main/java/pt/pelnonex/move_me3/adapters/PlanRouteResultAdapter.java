/*
 * Lists planned trip options, one row per PlanTrip. Each row shows departure and arrival times,
 * the first line code, the destination and a horizontal strip summarising the trip's segments.
 * Each segment adds a mode icon and an operator logo to the strip; the logo is found in a per-city
 * list of logo file names in shared preferences and loaded by Glide from a stored base URL.
 * ListAdapter diffs submitted lists with PlanRouteResultDiff, and SimpleDividerItemDecoration
 * draws a line under each row. Taps on the strip go to a static MapsFragment handler with the
 * row's position.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.viewholder.PlanRouteResultViewHolder;

public class PlanRouteResultAdapter extends ListAdapter<PlanTrip, PlanRouteResultViewHolder> {
    /**
     * Static, so the listener given to the most recently constructed adapter replaces any earlier
     * one for all instances.
     */
    public static PlanRoutesListItemClickListener mOnClickListener;
    private Context mContext;

    public interface PlanRoutesListItemClickListener {
        void onPlanRoutesListItemClick(int pos);
    }

    public PlanRouteResultAdapter(@NonNull DiffUtil.ItemCallback<PlanTrip> diffCallback, Context context, PlanRoutesListItemClickListener planRoutesListener) {
        super(diffCallback);
        mContext = context;
        mOnClickListener = planRoutesListener;
    }

    @NonNull
    @Override
    public PlanRouteResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plan_route_result_list_layout, parent, false);

        return new PlanRouteResultViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanRouteResultViewHolder holder, int position) {

        PlanTrip current = getItem(position);

        // subPlanCount is the index of the segment being drawn; firstItemArrow stays true until
        // the first segment has added the strip's opening part.
        int subPlanCount = 0;
        boolean firstItemArrow = true;

        // A recycled row still holds the strip of the trip it showed before.
        holder.getRenderableSummaryLl().removeAllViews();

        // Each segment adds to the strip by its place. The first adds a start dot, arrow, mode
        // icon, logo and arrow, plus an end dot if it is the only segment. A middle one adds mode,
        // logo and arrow. The last adds mode, logo, arrow and end dot. Three segments give dot,
        // arrow, mode, logo, arrow three times, then the end dot.
        for (SubPlanTrip subPlan : current.getSegments()) {
            ImageView modeIcon = new ImageView(mContext);

            ImageView logoIcon = new ImageView(mContext);

            Resources r = mContext.getResources();

            // 15 dp converted to pixels for the icons, e.g. 30 px on a screen of density 2.
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics()));
            int py = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics()));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px, py);

            try {

                SharedPreferenceManager spm = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
                // Base URL that the logo file name is appended to; it is read for each segment, so
                // each segment starts from the bare base.
                String url = spm.getValue(KeyString.SERVER_LOGOS_URL, "");

                JSONObject operatorLogos = new JSONObject(spm.getValue(KeyString.PROVIDERS_LOGOS, ""));
                // The logos entry for the user's city is a string that holds a JSON array of file
                // names.
                JSONArray operators = new JSONArray(operatorLogos.getString(MapsFragment.userCity));

                boolean notWalking = false;

                for (int j = 0; j < operators.length(); j++) {
                    String iOp = operators.getString(j);
                    // The operator name is the text between the first underscore and the first dot
                    // of the file name, e.g. "3_Blue Line.png" gives "Blue Line".
                    String iOpName = iOp.substring(iOp.indexOf("_") + 1, iOp.indexOf("."));

                    // Lower-casing and removing spaces lets "Blue Line" match "blueline".
                    if (!iOpName.toLowerCase().replace(" ", "").equals(subPlan.getProviderName().toLowerCase().replace(" ", ""))) {
                        continue;
                    }

                    notWalking = true;
                    // URLEncoder encodes spaces as "+", which a URL path does not read as a space,
                    // so each "+" becomes "%20": "Blue Line.png" ends as "Blue%20Line.png".
                    url += URLEncoder.encode(iOp, "utf-8").replace("+", "%20");

                    Glide.with(mContext).load(url).into(logoIcon);

                    logoIcon.setLayoutParams(layoutParams);

                    modeIcon.setImageResource(R.drawable.ic_directions_bus_24);
                    modeIcon.setLayoutParams(layoutParams);
                    break;
                }

                // No operator matched, so the segment gets the walking icon.
                if (!notWalking) {
                    modeIcon.setImageResource(R.drawable.ic_directions_walk_24);
                    modeIcon.setLayoutParams(layoutParams);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Scans every segment for the first one with a line code. Segments without one hide
            // the line label, but a later segment with a code shows it again. Every pass of the
            // outer loop gives the same result.
            for (SubPlanTrip subTrip0 : current.getSegments()) {
                if (subTrip0.getLineCode() == null || subTrip0.getLineCode().equals("null")) {
                    holder.getDepartureLineTv().setVisibility(View.GONE);
                } else {
                    holder.getDepartureLineTv().setText(subTrip0.getLineCode());
                    holder.getDepartureLineTv().setVisibility(View.VISIBLE);
                    break;
                }
            }

            holder.getDepartureStopTv().setText(current.getDestination().getName());
            holder.getDepartureStopTv().setVisibility(View.VISIBLE);

            if (firstItemArrow) {
                int px1 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
                int py1 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
                LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(px1, py1);

                ImageView startDotView = new ImageView(mContext);
                startDotView.setImageResource(R.drawable.stop_in_line_selected);
                startDotView.setLayoutParams(dotsParams);
                holder.getRenderableSummaryLl().addView(startDotView);

                ImageView firstArrowView = new ImageView(mContext);

                firstArrowView.setImageResource(R.drawable.ic_arrow_right_light_grey_24);
                firstArrowView.setLayoutParams(layoutParams);

                holder.getRenderableSummaryLl().addView(firstArrowView);
                holder.getRenderableSummaryLl().addView(modeIcon);

                holder.getRenderableSummaryLl().addView(logoIcon);

                ImageView seccArrowView = new ImageView(mContext);

                seccArrowView.setImageResource(R.drawable.ic_arrow_right_light_grey_24);
                seccArrowView.setLayoutParams(layoutParams);

                holder.getRenderableSummaryLl().addView(seccArrowView);

                // A one-segment trip closes its strip here, since the last-segment branch below is
                // never reached for it.
                if (current.getSegments().size() == 1) {
                    ImageView endDotView = new ImageView(mContext);
                    endDotView.setImageResource(R.drawable.stop_in_line_white_center);
                    endDotView.setLayoutParams(dotsParams);
                    holder.getRenderableSummaryLl().addView(endDotView);
                }

                firstItemArrow = false;
            } else {
                if (subPlanCount == (current.getSegments().size() - 1)) {
                    holder.getRenderableSummaryLl().addView(modeIcon);

                    holder.getRenderableSummaryLl().addView(logoIcon);

                    ImageView secondArrowView = new ImageView(mContext);

                    secondArrowView.setImageResource(R.drawable.ic_arrow_right_light_grey_24);
                    secondArrowView.setLayoutParams(layoutParams);

                    holder.getRenderableSummaryLl().addView(secondArrowView);

                    int px1 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
                    int py1 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
                    LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(px1, py1);

                    ImageView endDotView = new ImageView(mContext);
                    endDotView.setImageResource(R.drawable.stop_in_line_white_center);
                    endDotView.setLayoutParams(dotsParams);
                    holder.getRenderableSummaryLl().addView(endDotView);
                } else {
                    holder.getRenderableSummaryLl().addView(modeIcon);

                    holder.getRenderableSummaryLl().addView(logoIcon);

                    ImageView secondArrowView = new ImageView(mContext);

                    secondArrowView.setImageResource(R.drawable.ic_arrow_right_light_grey_24);
                    secondArrowView.setLayoutParams(layoutParams);

                    holder.getRenderableSummaryLl().addView(secondArrowView);
                }
            }

            // Walking segments have their logo hidden even if one was loaded.
            if (subPlan.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking) {
                logoIcon.setVisibility(View.GONE);
            } else {
                logoIcon.setVisibility(View.VISIBLE);
            }

            subPlanCount++;
        }

        // The header icon is walking only for a trip whose single segment is on foot; a trip with
        // more segments shows the bus icon.
        if (current.getSegments().size() == 1) {
            SubPlanTrip subPlanTr = current.getSegments().get(0);

            if (subPlanTr.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking) {
                holder.getTripIconIv().setImageResource(R.drawable.ic_directions_walk_24);
            } else {
                holder.getTripIconIv().setImageResource(R.drawable.ic_directions_bus_24);
            }
        } else {
            holder.getTripIconIv().setImageResource(R.drawable.ic_directions_bus_24);
        }

        // Formats in the device's default time zone.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm");

        holder.getDepartureTimeTv().setText(simpleDateFormatTime.format(current.getDeparture()));
        holder.getArrivalTimeTv().setText(simpleDateFormatTime.format(current.getArrival()));

        // The click passes the position this row was bound with.
        holder.getRenderableSummaryLl().setOnClickListener(view -> MapsFragment.onRouteDetailsClick(position));
    }

    public void submitList(List<PlanTrip> planTrips) {
        super.submitList(planTrips);
    }

    //This class gives information on whether a list item was inserted, removed, changed, or moved when a
    //new list is submitted. Trips are compared by their origin, name and departure.
    public static class PlanRouteResultDiff extends DiffUtil.ItemCallback<PlanTrip> {

        @Override
        public boolean areItemsTheSame(@NonNull PlanTrip oldItem, @NonNull PlanTrip newItem) {
            return oldItem.getOrigin().getCode().equals(newItem.getOrigin().getCode()) && oldItem.getName().equals(newItem.getName())
                    && oldItem.getDeparture().equals(newItem.getDeparture());
        }

        //this is called by DiffUtils to make a comparison between two items with the same id to see if they're both
        //the same (contents).
        @Override
        public boolean areContentsTheSame(@NonNull PlanTrip oldItem, @NonNull PlanTrip newItem) {
            // Compares the rest of what the row shows: the arrival, the destination and each
            // segment's line, provider and means of transport.
            if (!oldItem.getArrival().equals(newItem.getArrival())
                    || !oldItem.getDestination().getName().equals(newItem.getDestination().getName())
                    || oldItem.getSegments().size() != newItem.getSegments().size()) {
                return false;
            }
            // Segments are compared pairwise in order, so the same segments in a different order
            // count as changed.
            for (int i = 0; i < oldItem.getSegments().size(); i++) {
                SubPlanTrip oldSegment = oldItem.getSegments().get(i), newSegment = newItem.getSegments().get(i);
                if (!oldSegment.getLineCode().equals(newSegment.getLineCode()) || !oldSegment.getProviderName().equals(newSegment.getProviderName())
                        || oldSegment.getMeanOfTransp() != newSegment.getMeanOfTransp()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Draws a divider under each visible row, on top of the row content.
     */
    public static class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The divider spans the list's width inside its horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Starts just below the child's bottom margin and is as tall as the drawable's
                // intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
