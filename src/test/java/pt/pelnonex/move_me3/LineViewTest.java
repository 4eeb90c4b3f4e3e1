/*
 * Drives the line view opened from a stop's passing on the map, reaching map state through the
 * static MapsFragment.mMap and the MapAccess helpers for markers, taps and polylines. openLineView
 * taps a stop marker, keeps the first passing's text and opens that passing. The tests check the
 * line view against the LINE_1 table, reversed when the passing runs the other way. The alert
 * tests fill the notification form and check the preferences and StandInServer's alerts. The share
 * test follows the shared link into a new MainActivity.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import standin.StandInServer;

/** The line view of a passing: its trip's stops, path and vehicle; the trip alert; sharing the trip and opening the link. */
@RunWith(RobolectricTestRunner.class)
public class LineViewTest {

    /** Line 1 towards Universidade, and the stops' map titles and positions in that order. */
    private static final String[] LINE_1 = {"Estação - EST", "Avenida - AVN", "Toural - TRL", "Mumadona - MUM", "Universidade - UNI"};
    /**
     * Positions pair with LINE_1 by index, so both arrays must change together; index 2, Toural,
     * is the stop most tests tap.
     */
    private static final LatLng[] LINE_1_AT = {new LatLng(41.438, -8.291), new LatLng(41.4394, -8.2943),
            new LatLng(41.4416, -8.2964), new LatLng(41.4442, -8.2958), new LatLng(41.4519, -8.2933)};

    /** From the map screen, the first passing at the stop whose marker is at the point: its text (line, destination, minutes) once its line view shows the trip. */
    private static String openLineView(MainActivity main, LatLng stop) {
        // A one-element array lets the waiting lambda keep the text, since captured locals must be
        // effectively final.
        String[] passing = {""};
        // The marker exists only once the map has drawn its stops, so the test waits before
        // tapping it.
        AppRun.waitFor(() -> MapAccess.markerAt(MapsFragment.mMap, stop.latitude, stop.longitude) != null);
        MapAccess.tap(MapsFragment.mMap, MapAccess.markerAt(MapsFragment.mMap, stop.latitude, stop.longitude));
        AppRun.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.passing_infos_recyclerView);
            RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(0);
            // A row counts once its text holds "min" and a newline; the assignment inside the
            // condition keeps the last text read.
            return row != null && (passing[0] = AppRun.shownText(row.itemView)).contains("min\n");
        });
        ((RecyclerView) main.findViewById(R.id.passing_infos_recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The passing's text is returned only after the line view is up, so callers can compare
        // the two.
        waitForLineView(main);
        return passing[0];
    }

    private static void waitForLineView(MainActivity main) {
        // Ready means the stops list exists and is shown, and the screen text holds "Mais
        // horários", which the stop rows carry once they are bound.
        AppRun.waitFor(() -> main.findViewById(R.id.stops_in_line_recyclerView) != null
                && main.findViewById(R.id.stops_in_line_recyclerView).isShown() && AppRun.shownText(main).contains("Mais horários"));
    }

    /**
     * Only markers with a tag count as stops; titles come in the order MapAccess lists the
     * markers, which the tests compare with trip order.
     */
    private static List<String> stopMarkerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : MapAccess.markers(MapsFragment.mMap)) {
            if (marker.getTag() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static Marker vehicleMarker() {
        for (Marker marker : MapAccess.markers(MapsFragment.mMap)) {
            // The vehicle is told apart by its z-index of 1003; the method returns null until that
            // marker is drawn.
            if (marker.getZIndex() == 1003) {
                return marker;
            }
        }
        return null;
    }

    private static long minutes(String shown) {
        // Reads "1h 5 min", "12 min" or "12min": for "1h 5 min" group 1 is 1 and group 2 is 5,
        // giving 60 + 5 = 65.
        Matcher m = Pattern.compile("(?:(\\d+)h )?(\\d+) ?min").matcher(shown);
        // Fails the test, with the text as the message, when no minutes appear in it.
        assertTrue(shown, m.find());
        return (m.group(1) == null ? 0 : 60L * Long.parseLong(m.group(1))) + Long.parseLong(m.group(2));
    }

    @Test
    public void aPassingShowsItsTripsStopsTimesPathAndVehicleRefreshedWhileOpen() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        String passing = openLineView(main, LINE_1_AT[2]);
        boolean towardsUniversidade = passing.startsWith("1\nUniversidade\n");
        assertTrue(passing, towardsUniversidade || passing.startsWith("1\nEstação\n"));
        List<String> titles = new ArrayList<>(List.of(LINE_1));
        List<LatLng> path = new ArrayList<>(List.of(LINE_1_AT));
        if (!towardsUniversidade) {
            Collections.reverse(titles);
            Collections.reverse(path);
        }

        String shown = AppRun.shownText(main);
        // The header starts with "Ave Mobilidade 1", then the first and last stop names with their
        // " - CODE" part cut off, such as "Estação > Universidade".
        assertTrue(shown, shown.startsWith("Ave Mobilidade 1\n" + titles.get(0).split(" - ")[0] + " > " + titles.get(4).split(" - ")[0] + "\n"));
        // The stand-in's vehicles keep to the timetable: no delay to show.
        assertFalse(main.findViewById(R.id.passing_times_stop_header_stop_delay).isShown());
        // The list shows Toural, the middle stop, whole on the screen (the trip's five stops fit this phone's sheet, so
        // none is scrolled away), with its time at this trip and "more times".
        RecyclerView stops = main.findViewById(R.id.stops_in_line_recyclerView);
        // Position 2 is Toural in either direction, since it is the middle of five stops.
        View row = stops.findViewHolderForAdapterPosition(2).itemView;
        Rect onScreen = new Rect();
        // A visible rectangle as tall as the row means no part of the row is clipped.
        assertTrue(AppRun.shownText(row).startsWith("Toural\n") && row.getGlobalVisibleRect(onScreen) && onScreen.height() == row.getHeight());
        // The time is either a clock time such as 08:15 or a countdown such as 4 min.
        Matcher toural = Pattern.compile("Toural\n(\\d\\d:\\d\\d|\\d+ min)\nMais horários\n").matcher(AppRun.shownText(stops));
        assertTrue(AppRun.shownText(stops), toural.find());
        // Its time at Toural is the passing's: a timetable time that many minutes from now, or the same minutes when live.
        long in = toural.group(1).contains(":")
                ? LocalTime.parse(toural.group(1)).toSecondOfDay() / 60 - LocalTime.now().toSecondOfDay() / 60 : minutes(toural.group(1));
        // The gap is taken modulo a day and folded into -720..719, so times around midnight still
        // compare: in = -1435 and 4 shown minutes give floorMod(-719, 1440) = 721, minus 720 is 1,
        // inside the 2-minute slack.
        assertTrue(toural.group(1) + " vs " + passing, Math.abs(Math.floorMod(in - minutes(passing) + 720, 1440) - 720) <= 2);

        // The tagged markers must be exactly this trip's stops, in trip order.
        assertEquals(titles, stopMarkerTitles());
        // The path must be one opt_red polyline whose points are the stop positions in trip order.
        assertEquals(List.of(path), MapAccess.polylines(MapsFragment.mMap, main.getColor(R.color.opt_red)));
        // The vehicle's marker is drawn, then replaced by the one at its next position while the line view is open.
        AppRun.waitFor(() -> vehicleMarker() != null);
        Marker vehicle = vehicleMarker();
        // A different marker object marks the refresh; the old one must be removed, not left
        // beside the new one.
        AppRun.waitFor(() -> vehicleMarker() != null && vehicleMarker() != vehicle);
        assertFalse(MapAccess.markers(MapsFragment.mMap).contains(vehicle));
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, the parent before its children and children in order, and returns
        // null when nothing matches; the loop condition guards the cast, so leaf views skip it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theBellsFormSavesTheAlertOnTheServerAndInThePreferencesAndFillsTheBell() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        openLineView(main, LINE_1_AT[2]);
        ImageView bell = main.findViewById(R.id.passing_times_stop_header_notification);
        // The bell's tag holds its drawable id; the outline icon means no alert is set yet.
        assertEquals(R.drawable.ic_notifications_none_24, bell.getTag());

        bell.performClick();
        AppRun.idle();
        // The form is reached by its fragment tag, since it is a DialogFragment outside the view
        // tree.
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notificationFormDialog");
        View view = form.requireView();
        RecyclerView dayTypes = view.findViewById(R.id.notification_popup_day_types);
        // A slow drag of a little over half the slider, let go without a fling: it settles on the next day type.
        long t = SystemClock.uptimeMillis();
        // From 80% of the width the finger moves 10% per 100 ms for six steps to 20%, a 60% drag;
        // the up event repeats that spot 400 ms later, so there is no fling speed.
        float x = dayTypes.getWidth() * 0.8f;
        dayTypes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 6; i++) {
            dayTypes.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x - dayTypes.getWidth() * 0.1f * i, 10, 0));
        }
        dayTypes.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - dayTypes.getWidth() * 0.6f, 10, 0));
        AppRun.showFrames(dayTypes);
        // Only the settled item shows, so the slider's whole text is the Saturdays string plus a
        // newline.
        assertEquals(main.getString(R.string.saturdays) + "\n", AppRun.shownText(dayTypes));
        TimePicker start = view.findViewById(R.id.notification_popup_start_time);
        // 7:00 to 9:30 becomes minutes of the day, 420 and 570, as checked at the end.
        start.setHour(7);
        start.setMinute(0);
        TimePicker end = view.findViewById(R.id.notification_popup_end_time);
        end.setHour(9);
        end.setMinute(30);
        view.findViewById(R.id.notification_popup_choose_minutes).performClick();
        AppRun.idle();
        // The minutes picker is a child DialogFragment of the form, tagged "time picker".
        AlertDialog minutes = (AlertDialog) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("time picker")).getDialog();
        // The dialog's first NumberPicker is set to 10, which the form's button must then show as
        // "10 min".
        find(minutes.getWindow().getDecorView(), NumberPicker.class).setValue(10);
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("10 min", ((TextView) view.findViewById(R.id.notification_popup_choose_minutes)).getText().toString());
        view.findViewById(R.id.btn_finish).performClick();
        // Saving finishes later; the filled bell drawable in the tag marks a saved alert.
        AppRun.waitFor(() -> Integer.valueOf(R.drawable.ic_notifications_24).equals(bell.getTag()));

        // NOTIFICATIONS is a JSON object keyed by city; here its Ave value is one alert's JSON.
        String stored = new JSONObject(new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME).getValue(KeyString.NOTIFICATIONS, "")).getString("Ave");
        JsonObject alert = JsonParser.parseString(stored).getAsJsonObject();
        // The server's alerts must hold an equal object under the stored id; remove also takes it
        // out of that map.
        assertEquals(alert, StandInServer.start().alerts().remove(alert.get("id").getAsLong()));
        // Each entry is field=expected, checked against the stored alert; dayType S is the value
        // expected for the Saturdays choice.
        for (String field : new String[]{"lineCode=1", "stopCode=TRL", "stopName=Toural", "dayType=S", "startTime=420", "endTime=570", "warningTime=10"}) {
            assertEquals(field, field.split("=")[1], alert.get(field.split("=")[0]).getAsString());
        }
    }

    @Test
    public void theMinutesPickerOpenAsThePhoneTurnsClosesAndLeavesTheAlertForm() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        openLineView(main, LINE_1_AT[2]);
        main.findViewById(R.id.passing_times_stop_header_notification).performClick();
        AppRun.idle();
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("notificationFormDialog");
        form.requireView().findViewById(R.id.notification_popup_choose_minutes).performClick();
        AppRun.idle();

        // AppRun.main is the launched MainActivity's controller; recreate() rebuilds the activity
        // as a rotation would.
        AppRun.main.recreate();
        AppRun.idle();
        form = (DialogFragment) AppRun.main.get().getSupportFragmentManager().findFragmentByTag("notificationFormDialog");
        // The form comes back showing, but the minutes picker that was open is not restored with
        // it.
        assertTrue(form.getDialog().isShowing());
        assertNull(form.getChildFragmentManager().findFragmentByTag("time picker"));
    }

    @Test
    public void theShareIconSharesTheTripsLinkWhichOpensItsLineView() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // A line view seen before, from another stop, leaves nothing of that stop in the link.
        openLineView(main, LINE_1_AT[2]);
        // Two backs leave the first line view before a second stop is tapped, so the link can be
        // checked for traces of Toural.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        // The link below must carry this stop's code, ALM, and the reopened view must list
        // Alameda.
        openLineView(main, new LatLng(41.4406, -8.2995));
        String[] shown = AppRun.shownText(main).split("\n");
        // The first two shown lines form the header the reopened line view must start with.
        String header = shown[0] + "\n" + shown[1] + "\n";
        List<String> titles = stopMarkerTitles();

        main.findViewById(R.id.passing_times_stop_header_share).performClick();
        AppRun.idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a fixed sentence with a date and a time, a newline, then the link as
        // a single token.
        Matcher shared = Pattern.compile("Viagem partilhada em \\d\\d/\\d\\d/\\d{4} às \\d\\d:\\d\\d\\.\n(\\S+)").matcher(text);
        assertTrue(text, shared.matches());
        Uri link = Uri.parse(shared.group(1));
        // The shared link wraps the trip link in its "link" query parameter, and that inner link
        // names only the second stop.
        Uri trip = Uri.parse(link.getQueryParameter("link"));
        assertEquals("ALM", trip.getQueryParameter("stopCode"));
        assertEquals("102", trip.getQueryParameter("stopId"));

        Intent open = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // As a browsable VIEW intent the link must resolve to MainActivity, so the app itself
        // handles it.
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The first MainActivity is destroyed, so the link opens a new instance as it would from
        // outside the app.
        AppRun.main.pause().stop().destroy();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitForLineView(opened);
        assertTrue(AppRun.shownText(opened).startsWith(header));
        // Alameda's row shows a time or a countdown, then "Mais horários".
        assertTrue(AppRun.shownText(opened), Pattern.compile("\nAlameda\n\\S+( min)?\nMais horários\n").matcher(AppRun.shownText(opened)).find());
        assertEquals(titles, stopMarkerTitles());
    }
}
