/*
 * Turns the list of trip history entries into rows, one per entry, in list order. The fragment
 * replaces the whole list through setData. Each row is bound by the view holder, which tints the
 * class icon by class id and fills in the title, date, place and line. The last row gets an extra
 * bottom margin.
 */
package pt.pelnonex.move_me3.ticketing.History.Trips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.TripHistoryEntry;

/**
 * Adapter responsible to translate raw data in the trip history page into UI objects
 */
public class TicketsTripsHistoryAdapter extends RecyclerView.Adapter<TicketsTripsHistoryAdapter.TypeViewHolder> {

    private Context context;
    private List<TripHistoryEntry> dataList;

    public TicketsTripsHistoryAdapter(List<TripHistoryEntry> data) {
        dataList = data;
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for bind, which needs a context to resolve colours.
        this.context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_trip_row_item, parent, false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        holder.bind(dataList.get(position), context);
        // The last row gets an extra bottom margin taken from last_item_margin; a recycled one
        // gets the others' back.
        if (position == dataList.size() - 1) {
            RecyclerView.LayoutParams layoutParams =
                    (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            int marginBottom = holder.itemView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.last_item_margin);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                    layoutParams.rightMargin, marginBottom);
            // setLayoutParams makes the row pick up the new bottom margin in its next layout.
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Rows other than the last use their top margin as their bottom margin. With five
            // entries, rows 0 to 3 take this branch and row 4 takes the one above.
            layoutParams.bottomMargin = layoutParams.topMargin;
        }
    }

    @Override
    public int getItemCount() {
        // The list is null before the first load completes. Returning zero rows then means
        // onBindViewHolder never sees a null list.
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Replaces the whole list and redraws every row; no per-item change is reported.
     */
    public void setData(List<TripHistoryEntry> data) {
        dataList = data;
        notifyDataSetChanged();
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView type;
        TextView title;
        TextView date;
        TextView local;
        TextView line;

        /**
         * Looks up the row's views once, so binding does not search for them again.
         */
        public TypeViewHolder(View view) {
            super(view);
            root = view.getRootView();
            type = view.findViewById(R.id.element_class);
            title = view.findViewById(R.id.element_title);
            date = view.findViewById(R.id.element_date);
            local = view.findViewById(R.id.element_local);
            line = view.findViewById(R.id.element_line);
        }

        /**
         * Class ids 1, 2, 3 and 10 select the red, yellow, green and blue tints; for example,
         * class 3 gives ticket_green. Any other id falls back to grey_E6.
         */
        public void bind(TripHistoryEntry tripHistoryEntry, Context context) {
            int colorCodeId;
            switch(tripHistoryEntry.getClassId()) {
                case 1:
                    colorCodeId = R.color.ticket_red;
                    break;

                case 2:
                    colorCodeId = R.color.ticket_yellow;
                    break;

                case 3:
                    colorCodeId = R.color.ticket_green;
                    break;

                case 10:
                    colorCodeId = R.color.ticket_blue;
                    break;

                default:
                    colorCodeId = R.color.grey_E6;
            }
            type.setBackgroundTintList(ContextCompat.getColorStateList(context, colorCodeId));
            title.setText(tripHistoryEntry.getTariff());
            date.setText(String.valueOf(tripHistoryEntry.getDateString()));
            local.setText(tripHistoryEntry.getLocal());
            line.setText(tripHistoryEntry.getLine());
        }
    }
}
