/*
 * Robolectric tests of the main map screen. Most tests start through launched(), which places the
 * user and waits until the near-stops list shows Toural with two departures. They then act through
 * map markers, rows, the search here button, pull-to-refresh and horizontal swipes between the
 * favourites, near-stops and history tabs. shows() does the waiting: it polls a list until its
 * text matches a pattern built from DEPARTURE, so data that loads after the action is still seen.
 * MapsFragment.mMap and MapsFragment.userLocation are static, and every test reads them after
 * launching.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The map screen's jobs: near stops, passing times, favourites, history, search and ticket offices. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** A stop row: name, code, then line, destination and time of each of its departures. */
    private static final String DEPARTURE = "\\S+\n[^\n]+\n(\\d+h )?\\d+ ?min\n";

    /** Waits until the list's rows, top first, begin with what the pattern matches. */
    private static void shows(MainActivity main, int list, String pattern) {
        // The list is looked up again on each poll because it may not exist yet. The appended
        // (?s).* lets the pattern match just a prefix, across newlines, of a longer list.
        AppRun.waitFor(() -> main.findViewById(list) != null && AppRun.shownText(main.findViewById(list)).matches(pattern + "(?s).*"));
    }

    /** Starts the app at the user's location, by Toural, once the near stops show their departures. */
    private static MainActivity launched() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // The {2} means Toural must already show at least two departure rows before the test goes
        // on.
        shows(main, R.id.near_stops_recyclerView, "Toural\nTRL\nFavorito\n(" + DEPARTURE + "){2}");
        return main;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so i must be a
     * row on screen.
     */
    private static void tapRow(MainActivity main, int list, int i) {
        ((RecyclerView) main.findViewById(list)).findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    private static void tapMarker(double latitude, double longitude) {
        MapAccess.tap(MapsFragment.mMap, MapAccess.markerAt(MapsFragment.mMap, latitude, longitude));
        AppRun.idle();
    }

    private static void back(MainActivity main) {
        // Going through the dispatcher runs the registered back callbacks, as the system back
        // button does.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
    }

    /** A finger moving across the view by dx pixels in 100 ms. */
    private static void swipe(MainActivity main, int view, float dx) {
        View swiped = main.findViewById(view);
        long t = SystemClock.uptimeMillis();
        // x starts half of dx before the centre, so the gesture is centred on the view: a 200 px
        // swipe on a 1000 px wide view goes from 400 to 600.
        float x = swiped.getWidth() / 2f - dx / 2;
        swiped.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // Four moves 25 ms apart make the whole gesture last 100 ms. A positive dx moves right,
        // toward the favourites tab, and a negative dx moves left, toward history.
        for (int i = 1; i <= 4; i++) {
            swiped.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, 20, 0));
        }
        swiped.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 20, 0));
        AppRun.idle();
    }

    @Test
    public void nearStopsWithMarkersAndDeparturesSearchHereRefreshAndTabFlings() throws Exception {
        MainActivity main = launched();

        // The camera starts at the position given to AppRun.prepare.
        assertEquals(new LatLng(41.4415, -8.2960), MapsFragment.mMap.getCameraPosition().target);
        // Markers appear as data loads, so each position is polled until a marker exists there.
        for (double[] at : new double[][]{{41.4416, -8.2964}, {41.4406, -8.2995}, {41.4394, -8.2943}, {41.4419, -8.2970}}) {
            AppRun.waitFor(() -> MapAccess.markerAt(MapsFragment.mMap, at[0], at[1]) != null);
        }

        MapsFragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.4380, -8.2910)));
        AppRun.idle();
        // Search here reloads the near stops around the camera's new centre, which puts Estação
        // first.
        main.findViewById(R.id.search_here_button).performClick();
        shows(main, R.id.near_stops_recyclerView, "Estação\nEST\nFavorito\n" + DEPARTURE);

        // A pull-to-refresh reloads the same area, so the same stop stays on top.
        AppRun.pull(main, R.id.near_stops_swipe_container);
        shows(main, R.id.near_stops_recyclerView, "Estação\nEST\nFavorito\n" + DEPARTURE);

        // From near stops, a right swipe shows the favourites tab, which is empty on this start. A
        // left swipe on the sheet returns to near stops, and another left swipe reaches history.
        swipe(main, R.id.near_stops_recyclerView, 200);
        assertTrue(AppRun.shownText(main).startsWith(main.getString(R.string.noFavs)));
        swipe(main, R.id.bottom_sheet_container, -200);
        shows(main, R.id.near_stops_recyclerView, "Estação\nEST\nFavorito\n" + DEPARTURE);
        assertFalse(AppRun.shownText(main).contains(main.getString(R.string.noFavs)));
        swipe(main, R.id.near_stops_recyclerView, -200);
        assertTrue(AppRun.shownText(main).startsWith(main.getString(R.string.noHist)));

        // Once the screen is closed the app no longer follows the phone, which moves on.
        AppRun.main.pause().stop().destroy();
        AppRun.prepare(41.5000, -8.4000);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(new LatLng(41.4415, -8.2960), MapsFragment.userLocation);
    }

    @Test
    public void aStopMarkerOrRowShowsTheStopsLinesDestinationsAndMinutes() throws Exception {
        MainActivity main = launched();

        tapMarker(41.4406, -8.2995);
        // The "2\n" prefix waits only for the first departure row. The next line then requires
        // three departures, each going to one of the two destinations.
        shows(main, R.id.passing_infos_recyclerView, "2\n");
        assertTrue(AppRun.shownText(main).matches("Alameda\nALM\nFavorito\n(2\n(Avenida|Hospital)\n(\\d+h )?\\d+ ?min\n){3}(?s).*"));

        back(main);
        // Row 0 is Toural, the stop launched() waited for at the top.
        tapRow(main, R.id.near_stops_recyclerView, 0);
        shows(main, R.id.passing_infos_recyclerView, "1\n");
        assertTrue(AppRun.shownText(main).matches("Toural\nTRL\nFavorito\n(1\n(Estação|Universidade)\n(\\d+h )?\\d+ ?min\n){3}(?s).*"));
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteListedWithItsDepartures() throws Exception {
        MainActivity main = launched();

        // The favourites tab is empty at first, so its message leads the text.
        swipe(main, R.id.near_stops_recyclerView, 200);
        assertTrue(AppRun.shownText(main).startsWith(main.getString(R.string.noFavs)));
        tapMarker(41.4406, -8.2995);
        assertTrue(AppRun.shownText(main).startsWith("Alameda\nALM\n"));
        // The star in the stop's header adds the stop, and a toast confirms it.
        main.findViewById(R.id.passing_times_stop_header_favorite).performClick();
        assertEquals(main.getString(R.string.stop_added_to_favorites), ShadowToast.getTextOfLatestToast());
        back(main);
        // Back on the favourites tab, the new favourite is listed with its departures.
        shows(main, R.id.favorite_stops_recyclerView, "Alameda\nALM\nFavorito\n(" + DEPARTURE + "){2}");
        assertTrue(AppRun.shownText(main).startsWith("Alameda\n"));

        View star = ((RecyclerView) main.findViewById(R.id.favorite_stops_recyclerView)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.passing_times_list_layout_favorite);
        // The star's tag holds the drawable id it shows, so the test can check the empty star
        // without comparing images.
        star.performClick();
        assertEquals(main.getString(R.string.stop_removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.empty_star, star.getTag());
        // The row stays until the list is refreshed. After the pull the message shows, and waitFor
        // lets a late row disappear.
        AppRun.pull(main, R.id.favorite_stops_swipe_container);
        assertTrue(AppRun.shownText(main).startsWith(main.getString(R.string.noFavs)));
        AppRun.waitFor(() -> !AppRun.shownText(main).contains("Alameda"));
    }

    @Test
    public void theHistoryTabListsTheStopsSeenNewestFirstWithTheirDepartures() throws Exception {
        MainActivity main = launched();

        // Alameda is seen first and Toural second, so history lists Toural on top.
        tapMarker(41.4406, -8.2995);
        back(main);
        tapRow(main, R.id.near_stops_recyclerView, 0);
        back(main);
        // Moving far away and searching there leaves the near-stops tab with only its no-stops
        // message, so no stop name on the screen comes from that list.
        MapsFragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(41.4700, -8.2500)));
        AppRun.idle();
        main.findViewById(R.id.search_here_button).performClick();
        AppRun.waitFor(() -> AppRun.shownText(main).startsWith(main.getString(R.string.noNearStops)));
        // A left swipe from near stops reaches the history tab.
        swipe(main, R.id.bottom_sheet_container, -200);
        shows(main, R.id.historic_stops_recyclerView, "Toural\nTRL\nFavorito\n(" + DEPARTURE + "){2}Alameda\nALM\nFavorito\n(" + DEPARTURE + "){2}");
        assertTrue(AppRun.shownText(main).startsWith("Toural\n"));

        // Row 1 is Alameda, and tapping it opens its departures.
        tapRow(main, R.id.historic_stops_recyclerView, 1);
        shows(main, R.id.passing_infos_recyclerView, "2\n");
        assertTrue(AppRun.shownText(main).startsWith("Alameda\nALM\n"));

        // Cleared in the settings, the history tab refreshed shows the message and no stop.
        back(main);
        // Opening Alameda again moves it to the top of history.
        shows(main, R.id.historic_stops_recyclerView, "Alameda\nALM\nFavorito\n" + DEPARTURE);
        AppRun.tapSetting(AppRun.openSettings(main), "clean_historic_btn");
        Steps.backToMain();
        // After the history is cleared in the settings, pulling the tab refreshes it. waitFor then
        // allows any late row to go before no stop name may remain.
        AppRun.pull(main, R.id.historic_stops_swipe_container);
        assertTrue(AppRun.shownText(main).startsWith(main.getString(R.string.noHist)));
        AppRun.waitFor(() -> !AppRun.shownText(main).matches("(?s).*(Alameda|Toural).*"));
    }

    @Test
    public void typingListsStopsAndPointsAndAPickMovesTheMapAndLoadsTheNearStopsThere() throws Exception {
        // With no location given, the camera starts at a fixed point and the near stops load
        // around it.
        AppRun.prepare(null, null);
        MainActivity main = AppRun.launch();
        assertEquals(new LatLng(41.44122, -8.29787), MapsFragment.mMap.getCameraPosition().target);
        shows(main, R.id.near_stops_recyclerView, "Toural\nTRL\nFavorito\n" + DEPARTURE);

        AutoCompleteTextView input = main.findViewById(R.id.input_search);
        input.performClick();
        // The unaccented input still finds "Estação", plus a point with the same word in its name.
        input.setText("estacao");
        AppRun.waitFor(input::isPopupShowing);
        ListAdapter found = input.getAdapter();
        StringBuilder items = new StringBuilder();
        // Each dropdown item is built through the adapter, with the search bar layout as its
        // parent, and its name view is read.
        for (int i = 0; i < found.getCount(); i++) {
            items.append(((TextView) found.getView(i, null, input.getRootView().findViewById(R.id.searchbar_layout))
                    .findViewById(R.id.search_bar_place_name)).getText()).append('\n');
        }
        assertEquals("Estação (EST)\nBilheteira da Estação\n", items.toString());

        // Picking the first item moves the camera to the stop and loads the near stops there.
        input.setListSelection(0);
        input.performCompletion();
        shows(main, R.id.near_stops_recyclerView, "Estação\nEST\nFavorito\n" + DEPARTURE);
        assertEquals(new LatLng(41.438, -8.291), MapsFragment.mMap.getCameraPosition().target);

        // After the pick, the stop the user taps is the one that goes into history.
        tapMarker(41.4377, -8.2905);
        shows(main, R.id.passing_infos_recyclerView, "C1\n");
        back(main);
        swipe(main, R.id.near_stops_recyclerView, -200);
        shows(main, R.id.historic_stops_recyclerView, "Guimarães\nGMR\nFavorito\n(" + DEPARTURE + ")+Estação\nEST\nFavorito\n" + DEPARTURE);
    }

    @Test
    public void aTicketOfficeMarkerShowsTheOfficesNameAndDescription() throws Exception {
        MainActivity main = launched();

        // The marker at this position is a ticket office, so tapping it shows the office's name
        // and description instead of departures.
        tapMarker(41.4419, -8.2970);
        assertTrue(AppRun.shownText(main).startsWith(
                "Loja Ave Mobilidade\nLargo do Toural, 12. Dias úteis 08:30-19:00, sábados 09:00-13:00.\n"));
    }
}
