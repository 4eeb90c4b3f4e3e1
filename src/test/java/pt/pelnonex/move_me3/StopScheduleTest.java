package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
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

import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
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

    @Test
    public void moreTimesListsTheStopsTimesForTodayAndTheFilterChangesDateAndHours() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // The line view of line 1 towards Universidade, opened from Toural, as the map screen holds it.
        MapsFragment.initStopSelected = MapsFragment.nearStops.stream().filter(s -> s.getCode().equals("TRL")).findFirst().get();
        MapsFragment.paths = new PathModel(main, new GsonMapper()).getPathsByLine(1, "1", "G", "Universidade", "Ave Mobilidade");
        MapsFragment.stopsInLine = new TripModel(main, new GsonMapper()).getTrip("11000").get(0).getPassingInfos();
        MapsFragment.onStopsInLineMoreSchedsClick(2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        StopPassingTimes screen = Robolectric.buildActivity(StopPassingTimes.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.stop_sched_list);
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(screen.getString(R.string.today), ((TextView) screen.findViewById(R.id.stop_passing_times_date)).getText().toString());
        assertTrue(shown(list).toString(), shown(list).contains("08:06"));

        // A Sunday, from 10 h to 14 h.
        LocalDate sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY));
        screen.findViewById(R.id.stop_passing_times_date_picker_button).performClick();
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("stopPassingTimesDialog");
        ((DatePicker) dialog.requireView().findViewById(R.id.stop_passing_times_dialog_date))
                .updateDate(sunday.getYear(), sunday.getMonthValue() - 1, sunday.getDayOfMonth());
        pick(dialog.requireView().findViewById(R.id.stop_passing_times_dialog_start_hour), "10");
        pick(dialog.requireView().findViewById(R.id.stop_passing_times_dialog_end_hour), "14");
        list.setAdapter(null);
        dialog.requireView().findViewById(R.id.stop_passing_times_dialog_finish).performClick();
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(sunday.getDayOfMonth() + "/" + sunday.getMonthValue() + "/" + sunday.getYear(),
                ((TextView) screen.findViewById(R.id.stop_passing_times_date)).getText().toString());
        assertEquals(List.of("10:06", "12:06"), shown(list));
    }
}
