/*
 * Walks the timetable screen through its three header-toggled dropdown lists (line, direction, day
 * type), then checks the stop names, the departure times, the notes pop-up and the back button.
 * tap and text read list rows through the adapter, and reopens checks that a header toggles its
 * list open. The last part checks that picking another line drops the chosen direction.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.pelnonex.move_me3.menu.schedules.Schedules;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {

    /** Taps the list's row that shows the text. */
    private static void tap(ListView list, String text) {
        // getView(i, null, list) builds each row afresh from the adapter, so rows off screen can
        // match too; the first row containing the text is clicked, with position and id both i.
        AppRun.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The text of every TextView in the row, shown or not, one a line. */
    private static String text(View row) {
        // Collects text depth-first, for example a layout with TextViews "A" and "B" gives
        // "A\nB\n"; views that are neither TextView nor ViewGroup add nothing.
        StringBuilder text = new StringBuilder(row instanceof TextView ? ((TextView) row).getText() + "\n" : "");
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++)
            text.append(text(((ViewGroup) row).getChildAt(i)));
        return text.toString();
    }

    @Test
    public void lineDirectionAndDayTypeShowTheTimetableAndItsNotes() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        Schedules schedules = AppRun.openFromDrawer(main, R.id.schedules, Schedules.class).get();

        // After each pick one tap on its header opens its list again; day types show by name.
        ListView lines = schedules.findViewById(R.id.scheds_lines_dropdown_list);
        // Picking closes the list, reopens then opens it again, and the second tap picks the same
        // line so the list closes before the next header is used.
        tap(lines, "Estação - Universidade");
        reopens(schedules, R.id.scheds_line_dropdown_header, lines);
        tap(lines, "Estação - Universidade");
        ListView directions = schedules.findViewById(R.id.scheds_directions_dropdown_list);
        schedules.findViewById(R.id.scheds_direction_dropdown_header).performClick();
        tap(directions, "Ida");
        reopens(schedules, R.id.scheds_direction_dropdown_header, directions);
        tap(directions, "Ida");
        ListView dayTypes = schedules.findViewById(R.id.scheds_dayTypes_dropdown_list);
        schedules.findViewById(R.id.scheds_dayType_dropdown_header).performClick();
        // Waits for exactly three day types, so a list still loading fails the wait instead of the
        // text check.
        AppRun.waitFor(() -> dayTypes.getAdapter() != null && dayTypes.getAdapter().getCount() == 3);
        assertEquals("Dias Úteis\nSábados\nDomingos e Feriados\n", AppRun.shownText(dayTypes));
        tap(dayTypes, "Dias Úteis");
        TableLayout stops = schedules.findViewById(R.id.scheds_list_stops);
        TableLayout times = schedules.findViewById(R.id.scheds_list_times);
        AppRun.waitFor(() -> stops.getChildCount() > 0);
        // The first cell is the notes entry, the one tapped later; then the five stops follow in
        // route order.
        assertEquals(" Ver notas\nEstação\nAvenida\nToural\nMumadona\nUniversidade\n", AppRun.shownText(stops));
        // Weekday departures every 30 minutes from 06:30 and one at 07:50 with note a, in time order.
        assertTrue(text(times.getChildAt(0)).startsWith("\n\n\n A\n\n"));
        assertTrue(text(times.getChildAt(1)).startsWith("06:30\n07:00\n07:30\n07:50\n08:00\n"));
        // Child 3 runs six minutes after child 1: 06:30 becomes 06:36 and 07:50 becomes 07:56.
        assertTrue(text(times.getChildAt(3)).startsWith("06:36\n07:06\n07:36\n07:56\n08:06\n"));
        assertTrue(text(times.getChildAt(5)).endsWith("22:15\n22:45\n"));

        stops.getChildAt(0).performClick();
        AppRun.idle();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A - Circula apenas em período escolar.", shadowOf(notes).getMessage().toString());

        notes.dismiss();
        schedules.findViewById(R.id.scheds_back_button).performClick();
        // After going back the chosen day type is still the header's text.
        assertEquals("Dias Úteis", AppRun.shownText(schedules.findViewById(R.id.selected_dayType_name)).trim());
        reopens(schedules, R.id.scheds_dayType_dropdown_header, dayTypes);

        // Another line drops the direction: the day types wait for one of its directions.
        schedules.findViewById(R.id.scheds_line_dropdown_header).performClick();
        tap(lines, "Avenida - Hospital");
        schedules.findViewById(R.id.scheds_dayType_dropdown_header).performClick();
        // With no direction picked for the new line the day-type header does not open its list.
        assertFalse(dayTypes.isShown());
    }

    /** One tap on the header shows its list. */
    private static void reopens(Schedules schedules, int header, ListView list) {
        // Lets queued work run first, so the list's closing has taken effect before isShown is
        // checked.
        AppRun.idle();
        assertFalse(list.isShown());
        schedules.findViewById(header).performClick();
        assertTrue(list.isShown());
    }
}
