package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.models.PathModel;
import pt.pelnonex.move_me3.models.TripModel;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

@RunWith(RobolectricTestRunner.class)
public class StopScheduleTest {

    private static List<String> shown(ListView list) {
        List<String> times = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            times.add((String) list.getAdapter().getItem(i));
        return times;
    }

    /** Turns the picker to the hour as a user would. */
    private static void pick(NumberPicker picker, String hour) {
        int old = picker.getValue();
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(hour));
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
    }

    /** "More times" at the stop, the trip's stop at the position, in the line view of the trip as the map screen holds it. */
    private static ActivityController<StopPassingTimes> moreTimes(MainActivity main, String stop, List<Path> paths, String trip, int position) throws Exception {
        MapsFragment.initStopSelected = MapsFragment.nearStops.stream().filter(s -> s.getCode().equals(stop)).findFirst().get();
        MapsFragment.paths = paths;
        MapsFragment.stopsInLine = new TripModel(main, new GsonMapper()).getTrip(trip).get(0).getPassingInfos();
        MapsFragment.onStopsInLineMoreSchedsClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<StopPassingTimes> screen = Robolectric.buildActivity(StopPassingTimes.class, intent).setup();
        AppRun.waitFor(() -> ((ListView) screen.get().findViewById(R.id.stop_sched_list)).getAdapter() != null);
        return screen;
    }

    private static DialogFragment openFilter(StopPassingTimes screen) {
        screen.findViewById(R.id.stop_passing_times_date_picker_button).performClick();
        AppRun.idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("stopPassingTimesDialog");
    }

    /** Sets the day and the hours picked (null: that picker left as it is) in the filter, and the times it then lists. */
    private static List<String> filter(StopPassingTimes screen, LocalDate day, String start, String end) {
        DialogFragment dialog = openFilter(screen);
        ((DatePicker) dialog.requireView().findViewById(R.id.stop_passing_times_dialog_date))
                .updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        if (start != null)
            pick(dialog.requireView().findViewById(R.id.stop_passing_times_dialog_start_hour), start);
        if (end != null)
            pick(dialog.requireView().findViewById(R.id.stop_passing_times_dialog_end_hour), end);
        ListView list = screen.findViewById(R.id.stop_sched_list);
        list.setAdapter(null);
        dialog.requireView().findViewById(R.id.stop_passing_times_dialog_finish).performClick();
        AppRun.waitFor(() -> list.getAdapter() != null);
        return shown(list);
    }

    @Test
    public void moreTimesListsTheStopsTimesForTodayAndTheFilterChangesDateAndHours() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // The line view of line 1 towards Universidade, opened from Toural.
        StopPassingTimes screen = moreTimes(main, "TRL", new PathModel(main, new GsonMapper()).getPathsByLine(1, "1", "G", "Universidade", "Ave Mobilidade"), "11000", 2).get();
        ListView list = screen.findViewById(R.id.stop_sched_list);
        assertEquals(screen.getString(R.string.today), ((TextView) screen.findViewById(R.id.stop_passing_times_date)).getText().toString());
        assertTrue(shown(list).toString(), shown(list).contains("08:06"));

        // A Sunday, from 10 h to 14 h.
        LocalDate sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY));
        assertEquals(List.of("10:06", "12:06"), filter(screen, sunday, "10", "14"));
        assertEquals(sunday.getDayOfMonth() + "/" + sunday.getMonthValue() + "/" + sunday.getYear(),
                ((TextView) screen.findViewById(R.id.stop_passing_times_date)).getText().toString());
    }

    @Test
    public void aStartHourAloneKeepsTheTimesUpToTheLastPastMidnightAndTheFilterClosesWhenTheScreenIsRecreated() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // The line view of line C1 towards Lordelo, opened from Guimarães, whose weekday runs leave up to 23:05.
        ActivityController<StopPassingTimes> screen = moreTimes(main, "GMR",
                new PathModel(main, new GsonMapper()).getPathsByLine(3, "C1", "G", "Lordelo", "Comboios do Ave"), "31000", 0);

        // The filter open as the phone turns: the screen comes back without it.
        openFilter(screen.get());
        screen.recreate();
        AppRun.idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("stopPassingTimesDialog"));

        // A Wednesday in February (no holiday), whose hours then run to 00 h; from 22 h the list keeps its last two runs.
        LocalDate wednesday = LocalDate.now().plusYears(1).withMonth(2).with(TemporalAdjusters.firstInMonth(DayOfWeek.WEDNESDAY));
        AppRun.waitFor(() -> ((ListView) screen.get().findViewById(R.id.stop_sched_list)).getAdapter() != null);
        assertTrue(filter(screen.get(), wednesday, null, null).contains("06:05"));
        assertEquals(List.of("22:05", "23:05"), filter(screen.get(), wednesday, "22", null));
    }
}
