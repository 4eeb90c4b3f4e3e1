/*
 * Filters a stop's passing-time screen by date and hour range, reading hour labels from
 * StopPassingTimes and writing the filter into its static fields. The date picker starts at today,
 * and on each change the screen's date text shows "Hoje" for today or day/month/year for any other
 * date. Two wheels list the screen's hour labels. A pick on either wheel stores a start or end
 * hour, adding 24 to hours below the first label so that hours past midnight sort after it. The
 * finish button stores the date, turns filtering on if a bound was picked, and reloads the
 * schedules for the first path's line.
 */
package pt.pelnonex.move_me3.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.StopPassingTimes;

public class StopPassingTimesDialog extends DialogFragment {

    DatePicker datePicker;
    NumberPicker startHourNP;
    NumberPicker endHourNP;
    Button finishBtn;
    /**
     * Starts at now for the initial date and the today check; the finish button replaces it with a
     * GMT calendar.
     */
    Calendar calendar = Calendar.getInstance();
    StopPassingTimes stopPassingTimes;
    String[] hours;

    int firstHour;

    public StopPassingTimesDialog(StopPassingTimes stopPassingTimes) {
        this.stopPassingTimes = stopPassingTimes;
    }

    /**
     * Used by the system to recreate the dialog, e.g. on rotation. It then has no screen to filter,
     * so it closes.
     */
    public StopPassingTimesDialog() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stop_passing_times_dialog_layout, container);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a StopPassingTimes, as after the system recreates the dialog, there is nothing
        // to read or update, so the dialog closes before touching its views.
        if (stopPassingTimes == null) {
            this.dismiss();
            return;
        }

        datePicker = view.findViewById(R.id.stop_passing_times_dialog_date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setOnDateChangedListener((datePicker, year, monthOfYear, dayOfMonth) -> {
            // DatePicker months are zero-based, so one is added for the text; e.g. March arrives
            // as 2 and is shown as 3.
            monthOfYear += 1;
            int calendarYear = calendar.get(Calendar.YEAR);
            int calendarMonth = calendar.get(Calendar.MONTH);
            int calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
            if(year == calendarYear && monthOfYear == calendarMonth + 1 && dayOfMonth == calendarDay) {
                stopPassingTimes.fillDateTextView("Hoje");
            }
            else {
                stopPassingTimes.fillDateTextView(dayOfMonth + "/" + monthOfYear + "/" + year);
            }
        });

        //pega na primeira linha e nas seguintes horas para preencher as dropboxes
        hours = stopPassingTimes.passingInfoHours.toArray(new String[stopPassingTimes.passingInfoHours.size()]);
        // An empty list leaves no range to pick, so the dialog closes.
        if(hours.length <= 0) {
            this.dismiss();
            return;
        }
        // The first label is the reference for detecting hours past midnight.
        firstHour = Integer.parseInt(hours[0]);

        startHourNP = view.findViewById(R.id.stop_passing_times_dialog_start_hour);
        // The wheel's values are indexes into hours, with the labels displayed in their place.
        // Wrapping is off, so the wheel does not loop from the last hour back to the first.
        startHourNP.setMinValue(0);
        startHourNP.setMaxValue(hours.length - 1);
        startHourNP.setDisplayedValues(hours);
        startHourNP.setValue(0);
        startHourNP.setWrapSelectorWheel(false);
        startHourNP.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Example: with labels 6 to 23 followed by 0 and 1, picking 1 gives 1 < 6, so the
            // start hour is stored as 25.
            if(Integer.parseInt(hours[picker.getValue()]) < firstHour) {
                StopPassingTimes.filterStartHour = String.valueOf(Integer.parseInt(hours[picker.getValue()]) + 24);
            }
            else {
                StopPassingTimes.filterStartHour = String.valueOf(Integer.parseInt(hours[picker.getValue()]));
            }
        });

        endHourNP = view.findViewById(R.id.stop_passing_times_dialog_end_hour);
        endHourNP.setMinValue(0);
        endHourNP.setMaxValue(hours.length - 1);
        endHourNP.setDisplayedValues(hours);
        endHourNP.setValue(0);
        endHourNP.setWrapSelectorWheel(false);
        endHourNP.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Same midnight shift as the start wheel, applied to the end hour.
            if(Integer.parseInt(hours[picker.getValue()]) < firstHour) {
                StopPassingTimes.filterEndHour = String.valueOf(Integer.parseInt(hours[picker.getValue()]) + 24);
            } else {
                StopPassingTimes.filterEndHour = String.valueOf(Integer.parseInt(hours[picker.getValue()]));
            }
        });

        finishBtn = view.findViewById(R.id.stop_passing_times_dialog_finish);
        finishBtn.setOnClickListener(view1 -> {
            // The new GMT calendar keeps the current GMT time of day, because only its year, month
            // and day are then set from the picker.
            calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            StopPassingTimes.filterCalendar = calendar;
            // Filtering turns on only if at least one picker was moved. A missing bound is taken
            // from the first or last label, the last one with the +24 shift past midnight.
            if(StopPassingTimes.filterStartHour != null || StopPassingTimes.filterEndHour != null) {
                StopPassingTimes.isToFilter = true;
                if (StopPassingTimes.filterStartHour == null) {
                    StopPassingTimes.filterStartHour = hours[0];
                }
                if (StopPassingTimes.filterEndHour == null) {
                    int lastHour = Integer.parseInt(hours[hours.length - 1]);
                    StopPassingTimes.filterEndHour = String.valueOf(lastHour < firstHour ? lastHour + 24 : lastHour);
                }
            }
            // The date is passed as milliseconds since the epoch in text form, and the line comes
            // from the first entry of MapsFragment.paths.
            stopPassingTimes.loadSchedsByLineAndDate(MapsFragment.paths.get(0).getLineId(), String.valueOf(calendar.getTimeInMillis()));
            this.dismiss();
        });
    }


}
