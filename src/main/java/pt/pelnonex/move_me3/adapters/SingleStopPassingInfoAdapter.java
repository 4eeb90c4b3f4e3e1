/*
 * Binds the passing times for one stop into a RecyclerView through ListAdapter.
 * SingleStopPassingInfoDiff decides which rows are rebound after each submitList. A row whose stop
 * code is null, "null" or empty shows the no-result container instead. Other rows show the line
 * code, and when a duration is known they also show the destination, the time and a real-time
 * indicator. Each such bind also appends a LineHint to the static MapsFragment.lineHints list,
 * built from MapsFragment.stopSelected, or from initStopSelected when stopSelected is null. So
 * binding changes shared state, and every bind of a row adds one more entry. The click listener is
 * kept in a static field, so each new adapter replaces the listener held by earlier ones.
 */
package pt.pelnonex.move_me3.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Objects;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.viewholder.PassingInfoByStopViewHolder;

public class SingleStopPassingInfoAdapter extends ListAdapter<PassingInfo, PassingInfoByStopViewHolder> {
    private Context mContext;
    /**
     * This is static, so it is shared by all instances and overwritten by each constructor call.
     */
    public static PassingInfoByStopClickListener mOnClickListener;

    public interface PassingInfoByStopClickListener
    {
        void onPassingInfoByStopClick(int position);
    }

    public SingleStopPassingInfoAdapter(@NonNull DiffUtil.ItemCallback<PassingInfo> diffCallback, PassingInfoByStopClickListener passingInfoByStopClickListener, Context context) {
        super(diffCallback);
        mOnClickListener = passingInfoByStopClickListener;
        mContext = context;
    }

    @NonNull
    @Override
    public PassingInfoByStopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the parent's context, not with the mContext stored by the
        // constructor.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_stop_passing_times_list_layout, parent, false);

        return new PassingInfoByStopViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull PassingInfoByStopViewHolder holder, int position) {
        // Items without a valid stop code show the "no results" row
        PassingInfo passingInfo = getItem(position);
        if (!(passingInfo.getStopCode() == null || passingInfo.getStopCode().equals("null") || passingInfo.getStopCode().equals(""))) {
            holder.getItemContainer().setVisibility(View.VISIBLE);
            holder.getNoResultItemContainer().setVisibility(View.GONE);
            String id = Long.toString(Objects.requireNonNull(getItem(position)).getId());
            long lineId = Objects.requireNonNull(getItem(position)).getLineId();
            String line = Objects.requireNonNull(getItem(position)).getLineCode();
            // A direction of 1 maps to "G", and any other value maps to "R".
            String direction = Objects.requireNonNull(getItem(position)).getDirection() == 1 ? "G" : "R";
            String destination = Objects.requireNonNull(getItem(position)).getDestination();
            String duration = "";
            // Above 60 the value is split into hours and minutes, truncating both, so 125.7
            // becomes "2h 5min". At 60 or below, %.0f rounds, so 4.6 becomes "5 min" and exactly
            // 60 shows as "60 min".
            if (getItem(position).getDuration() > 60) { // Showing hours and minutes
                duration = String.format("%dh %dmin", (int) (getItem(position).getDuration() / 60), (int) (getItem(position).getDuration() % 60));
            } else {
                duration = String.format("%.0f min", Objects.requireNonNull(getItem(position)).getDuration());
            }
            boolean iRealTime = Objects.requireNonNull(getItem(position)).getIsRealTime();
            int nrVeic = Objects.requireNonNull(getItem(position)).getNrVehicle();
            String vehicleTrip = Objects.requireNonNull(getItem(position)).getVehicleTrip();

            // The test is on the formatted text. A duration of -1 gives "-1 min" and takes the
            // else branch, and so does any value whose text contains "-1", such as -10 ("-10
            // min").
            if (!duration.contains("-1")) {
                // Reveal destination and duration texts - they can be hidden by default
                holder.getDestinationTv().setVisibility(View.VISIBLE);
                holder.getDurationTv().setVisibility(View.VISIBLE);

                // create a Line hint object with the required information
                if (MapsFragment.stopSelected != null) {
                    // When stopSelected is null this falls back to initStopSelected, which then
                    // must be non-null or this line throws.
                    MapsFragment.lineHints.add(new LineHint(MapsFragment.stopSelected.getProvider(), MapsFragment.stopSelected.getId(), MapsFragment.stopSelected.getCode(), lineId, line, direction, destination, id, nrVeic, vehicleTrip));
                } else {
                    MapsFragment.lineHints.add(new LineHint(MapsFragment.initStopSelected.getProvider(), MapsFragment.initStopSelected.getId(), MapsFragment.initStopSelected.getCode(), lineId, line, direction, destination, id, nrVeic, vehicleTrip));
                }

                holder.getLineTv().setText(line);
                holder.getDestinationTv().setText(destination);
                holder.getDurationTv().setText(duration);

                // Holders are reused, so both branches set the indicator's visibility and the
                // duration colour. Without that, a recycled row could keep the previous row's
                // state. The real-time case loads an animated drawable with Glide and colours the
                // time blue; otherwise the indicator is hidden and the time is grey.
                if (iRealTime) {
                    holder.getRealTimeGifIv().setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(R.drawable.real_time).into(holder.getRealTimeGifIv());
                    holder.getDurationTv().setTextColor(mContext.getColor(R.color.opt_blue));
                } else {
                    holder.getRealTimeGifIv().setVisibility(View.GONE);
                    holder.getDurationTv().setTextColor(mContext.getResources().getColor(R.color.header_grey));
                }

            } else {
                // Only the line code is shown here. The destination and time are hidden, and no
                // LineHint is added.
                holder.getLineTv().setText(line);
                holder.getDestinationTv().setVisibility(View.GONE);
                holder.getDurationTv().setVisibility(View.GONE);
            }
        }
        else{
            // A row with no stop code hides the normal content and shows only the no-result
            // container.
            holder.getItemContainer().setVisibility(View.GONE);
            holder.getNoResultItemContainer().setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void submitList(@Nullable List<PassingInfo> list) {
        super.submitList(list);
    }

    /**
     * An item is the same passing by id, line and destination. Contents compare the rest of what
     * the row shows, so a passing whose time or real-time flag changes is rebound.
     */
    public static class SingleStopPassingInfoDiff extends DiffUtil.ItemCallback<PassingInfo> {

        @Override
        public boolean areItemsTheSame(@NonNull PassingInfo oldItem, @NonNull PassingInfo newItem) {
            // Identity is the id plus the line code and destination. A null line code or
            // destination on the old item would throw here.
            return oldItem.getId() == newItem.getId() && oldItem.getLineCode().equals(newItem.getLineCode()) && oldItem.getDestination().equals(newItem.getDestination());
        }

        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull PassingInfo oldItem, @NonNull PassingInfo newItem) {
            // The duration is compared exactly, and the real-time flag through Objects.equals. The
            // old item's stop code is dereferenced, so it must be non-null here.
            return oldItem.getStopCode().equals(newItem.getStopCode()) && oldItem.getDuration() == newItem.getDuration() && Objects.equals(oldItem.getIsRealTime(), newItem.getIsRealTime());
        }
    }
}
