/*
 * Lets the user pick a date and time as either a departure or an arrival for trip planning, using
 * two tabs that share one date picker and one time picker. Each tab click highlights that tab,
 * saves the pickers' current values into the other tab's Calendars and sets isArrival. The finish
 * button writes the chosen moment into MapsFragment's planTripDateTime and planTripIsArrival and
 * appends it to the time filter value and label lists. It then shows the newest label on the map
 * screen and closes.
 */
package pt.pelnonex.move_me3.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;

public class PlanTripTimeFilterDialog extends DialogFragment{

    /**
     * These Calendars start at the current moment; the tab handlers overwrite them with picker
     * values.
     */
    Calendar departureDate = Calendar.getInstance();
    Calendar departureTime = Calendar.getInstance();
    Calendar arrivalDate = Calendar.getInstance();
    Calendar arrivalTime = Calendar.getInstance();

    LinearLayout departureLayout;
    LinearLayout arrivalLayout;
    DatePicker datePicker;
    TimePicker timePicker;
    Button finishBtn;
    /**
     * Departure is the initial tab, matching the grey background given to its tab below.
     */
    boolean isArrival = false;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_plan_trip_time_filter_dialog, container);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        departureLayout = view.findViewById(R.id.plan_trip_time_filter_departure_tab);
        // Grey marks the selected tab, and the other tab is set to white.
        departureLayout.setBackgroundColor(Color.parseColor("#FFDDDDDD"));
        departureLayout.setOnClickListener(view1 -> {

            Calendar calendar = Calendar.getInstance();

            departureLayout.setBackgroundColor(Color.parseColor("#FFDDDDDD"));
            arrivalLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Before switching to departure, the pickers' current values are saved as the arrival
            // values.
            arrivalDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            // Year, month and day are passed as zero, so only the hour and minute of this Calendar
            // hold picked values.
            arrivalTime.set(0,0,0,timePicker.getHour(),timePicker.getMinute());

            if(departureDate==null){
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - 1, calendar.get(Calendar.DAY_OF_MONTH));
            }
            if(departureTime==null){
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            }

            isArrival = false;

        });
        arrivalLayout = view.findViewById(R.id.plan_trip_time_filter_arrival_tab);
        arrivalLayout.setOnClickListener(view1 -> {

            Calendar calendar = Calendar.getInstance();

            departureLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            arrivalLayout.setBackgroundColor(Color.parseColor("#FFDDDDDD"));

            // Mirror of the departure handler: the current picker values are saved as the
            // departure values before switching to arrival.
            departureDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            departureTime.set(0,0,0,timePicker.getHour(),timePicker.getMinute());

            if(arrivalDate==null){
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - 1, calendar.get(Calendar.DAY_OF_MONTH));
            }
            if(arrivalTime==null){
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            }

            isArrival = true;

        });

        datePicker = view.findViewById(R.id.plan_trip_time_filter_date);
        timePicker = view.findViewById(R.id.plan_trip_time_filter_time);
        // Shows hours 0 to 23 instead of AM/PM.
        timePicker.setIs24HourView(true);

        finishBtn = view.findViewById(R.id.plan_trip_time_filter_finish);

        finishBtn.setOnClickListener(view1 -> {
            // The pattern gives a two-digit day and month, a four-digit year, then 24-hour hours
            // and minutes.
            DateFormat timeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            if(isArrival){
                // DatePicker months are zero-based like Calendar's, so they pass straight through.
                arrivalDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),timePicker.getHour(),timePicker.getMinute());
                MapsFragment.planTripDateTime = null;
                MapsFragment.planTripDateTime = arrivalDate.getTime();
                MapsFragment.planTripIsArrival = true;
                // Both lists are appended together on every finish, so the same index in each
                // refers to the same choice.
                MapsFragment.valuesForTimeFilter.add(arrivalDate.getTime());
                MapsFragment.contentForTimeFilter.add(getString(R.string.arrival_at_time) + " "+timeFormatter.format(MapsFragment.planTripDateTime));
            }else{
                departureDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),timePicker.getHour(),timePicker.getMinute());
                MapsFragment.planTripDateTime = null;
                MapsFragment.planTripDateTime = departureDate.getTime();
                MapsFragment.planTripIsArrival = false;
                MapsFragment.valuesForTimeFilter.add(departureDate.getTime());
                MapsFragment.contentForTimeFilter.add(getString(R.string.departure_at_time) + " "+timeFormatter.format(MapsFragment.planTripDateTime));
            }

            // The label goes into a view of the map fragment; the newest entry sits at size minus
            // one.
            TextView tx = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_time_filters_choosen);
            tx.setText(MapsFragment.contentForTimeFilter.get(MapsFragment.contentForTimeFilter.size()-1));
            this.dismiss();

        });
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to the full screen width while its height follows the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {

        super.onCancel(dialog);
    }


}
