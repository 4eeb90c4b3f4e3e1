/*
 * Feeds a RecyclerView with one row per day-type string. Each row is inflated from a slide-item
 * layout and its holder caches the text view. Binding writes the string at that position into the
 * row, and position 0 gets black bold type.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pt.pelnonex.move_me3.R;

public class NotificationPopupDayTypesSliderAdapter extends RecyclerView.Adapter<NotificationPopupDayTypesSliderAdapter.NotificationPopupDayTypesSliderViewHolder> {

    private Context mContext;
    private ArrayList<String> dayTypes;

    /**
     * Keeps the list passed in by reference, so the item count and texts follow that same list
     * object.
     */
    public NotificationPopupDayTypesSliderAdapter(Context context, ArrayList<String> dayTypesList) {
        mContext = context;
        dayTypes = dayTypesList;
    }

    @NonNull
    @Override
    public NotificationPopupDayTypesSliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View preview = inflater.inflate(R.layout.notification_popup_day_type_slide_item_container, parent, false);
        return new NotificationPopupDayTypesSliderViewHolder(preview);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationPopupDayTypesSliderViewHolder holder, int position) {
        holder.dayTypeTV.setText(dayTypes.get(position));
        // The entry at position 0 is set apart from the rest with black, bold text.
        if (position == 0) {
            holder.dayTypeTV.setTextColor(Color.parseColor("#000000"));
            holder.dayTypeTV.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public int getItemCount() {
        return dayTypes.size();
    }

    class NotificationPopupDayTypesSliderViewHolder extends RecyclerView.ViewHolder {

        TextView dayTypeTV;

        public NotificationPopupDayTypesSliderViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder, so binding does not search the view tree each time.
            dayTypeTV = itemView.findViewById(R.id.notification_popup_day_type_text);
        }
    }
}
