/*
 * Shows the stops a line passes through, one row per PassingInfo, with the time at each stop.
 * ListAdapter works out which rows changed using the PathPassingTimesDiff callback given to the
 * constructor. Each bind reads static state in MapsFragment: the initially selected stop decides
 * which row shows the more-times button and the selected icon, and the searched stops supply
 * display names. Taps on a row or on its more-times button go to static MapsFragment handlers with
 * the row's position. Real-time rows show a minute count in blue with a live icon; scheduled rows
 * show a clock time in grey.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.viewholder.StopsInLineViewHolder;

public class PathPassingTimesAdapter extends ListAdapter<PassingInfo, StopsInLineViewHolder> {

    /**
     * Taken from the parent when a holder is created, so it is set before any bind that uses it
     * for colours and Glide.
     */
    public Context mContext;

    public PathPassingTimesAdapter(@NonNull DiffUtil.ItemCallback<PassingInfo> diffCallback) {
        super(diffCallback);
    }

    @NonNull
    @Override
    public StopsInLineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stops_in_line_list_layout, parent, false);

        mContext = parent.getContext();

        return new StopsInLineViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull StopsInLineViewHolder holder, int position) {
        PassingInfo current = getItem(position);

        // Both calls throw a NullPointerException if the item at this position is null.
        String stopCode = Objects.requireNonNull(getItem(position)).getStopCode();
        boolean isRealTime = Objects.requireNonNull(getItem(position)).getIsRealTime();
        String duration = "";

        // A scheduled time is minutes after midnight, formatted in UTC so no zone offset shifts
        // it: 510 becomes 30,600 seconds, then 30,600,000 ms, and formats as "08:30". A value of
        // zero or less leaves the text empty, and 1440 or more wraps past midnight.
        if (!isRealTime) {
            if (current.getTimeStamp() > 0) {
                int timestamp = current.getTimeStamp();
                timestamp = timestamp * 60;//converting to seconds
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                df.setTimeZone(tz);
                duration = df.format(new Date(timestamp * 1000L));
            }
        } else {
            // Real-time rows show the duration rounded to whole minutes, so 4.6 becomes "5 min".
            duration = String.format("%.0f min", current.getDuration());
        }


        // The row for the stop first picked on the map shows the button for more schedules; every
        // other row hides it, which also clears the button on a recycled row.
        if (getItem(position).getStopCode().equals(MapsFragment.initStopSelected.getCode())) {
            holder.getMoreTimesContainer().setVisibility(View.VISIBLE);
        } else {
            holder.getMoreTimesContainer().setVisibility(View.GONE);
        }

        // The lambdas capture the position at bind time, so the handlers get the index this row
        // had when it was last bound.
        holder.getMoreTimesContainer().setOnClickListener(view -> MapsFragment.onStopsInLineMoreSchedsClick(position));
        holder.getStopContainer().setOnClickListener(view -> MapsFragment.onStopsInLineClick(position));

        String stopName = "";

        // There is no break, so if several searched stops share the code, the last one's name
        // wins; stops with a null code are skipped.
        for (Place stop : MapsFragment.searchedStops) {
            if (stop.getCode() != null && stop.getCode().equals(stopCode)) {
                stopName = stop.getName();
            }
        }

        holder.getStopIconIv().setVisibility(View.VISIBLE);

        if (MapsFragment.initStopSelected.getCode().equals(current.getStopCode())) {
            holder.getStopIconIv().setImageResource(R.drawable.ic_stop_selected);
        } else {
            holder.getStopIconIv().setImageResource(R.drawable.stop_in_line_white_center_36);
        }

        if (current.getSelected()) {
            holder.getContainer().setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_E6));
        } else {
            holder.getContainer().setBackgroundColor(Color.TRANSPARENT);
        }

        // Falls back to the PassingInfo's own name when no searched stop matched.
        if (!stopName.equals("")) {
            holder.getStopTv().setText(stopName);
        } else {
            holder.getStopTv().setText(current.getName());
        }

        holder.getDurationTv().setText(duration);

        if (isRealTime) {
            holder.getRealTimeIconIv().setVisibility(View.VISIBLE);
            Glide.with(mContext).load(R.drawable.real_time).into(holder.getRealTimeIconIv());

            holder.getDurationTv().setTextColor(mContext.getColor(R.color.opt_blue));

        } else {
            holder.getRealTimeIconIv().setVisibility(View.GONE);

            holder.getDurationTv().setTextColor(ContextCompat.getColor(mContext, R.color.text_grey));
        }
    }

    /**
     * Passes straight to ListAdapter, which diffs the new list against the current one with the
     * item callback and then updates the changed rows.
     */
    public void submitList(List<PassingInfo> passingTimes) {
        super.submitList(passingTimes);
    }

    public static class PathPassingTimesDiff extends DiffUtil.ItemCallback<PassingInfo> {

        @Override
        public boolean areItemsTheSame(@NonNull PassingInfo oldItem, @NonNull PassingInfo newItem) {
            // Items with a positive id are matched by id alone, and an old item with a positive id
            // never matches a new one without one. Otherwise stop code and line code decide: an
            // old id 0 against a new id 7 still matches if both codes are equal.
            if (oldItem.getId() > 0) {
                if (newItem.getId() > 0) {
                    return oldItem.getId() == newItem.getId();
                } else {
                    return false;
                }
            } else {
                return oldItem.getStopCode().equals(newItem.getStopCode()) &&
                        oldItem.getLineCode().equals(newItem.getLineCode());
            }
        }

        //this is called by DiffUtils to make a comparison between two items with the same id to see if they're both
        //the same (contents).
        @Override
        public boolean areContentsTheSame(@NonNull PassingInfo oldItem, @NonNull PassingInfo newItem) {
            // Compares what the row shows, so a row is rebound when its time, real-time flag or
            // selection changes.
            return oldItem.getStopCode().equals(newItem.getStopCode()) && oldItem.getName().equals(newItem.getName()) &&
                    oldItem.getTimeStamp() == newItem.getTimeStamp() && oldItem.getDuration() == newItem.getDuration() &&
                    Objects.equals(oldItem.getIsRealTime(), newItem.getIsRealTime()) && Objects.equals(oldItem.getSelected(), newItem.getSelected());
        }
    }
}
