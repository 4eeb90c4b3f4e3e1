/*
 * Robolectric tests of the favourites settings screen. Each test seeds FAV_STOPS with a JSON
 * object whose "Ave" entry holds Gson-serialised Place objects joined by "//". It then opens the
 * screen through the settings button and acts on its RecyclerView by dragging rows and tapping
 * stars. After each action, stored() reads the order back from the preferences and names() builds
 * the expected row text, so the stored order and the shown list must agree. The main activity has
 * to be launched first, because MapsFragment.nearStops supplies both the stops saved as favourites
 * and the text their rows should show.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.FavoritesSettings;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class ManageFavoritesTest {

    /**
     * Parses FAV_STOPS, splits its "Ave" entry on "//" and returns the stops' codes joined by
     * spaces in stored order, so three stops give "A B C". If the key is missing, the default ""
     * is not valid JSON and the JSONObject constructor throws.
     */
    private static String stored(SharedPreferenceManager preferences) throws Exception {
        List<String> codes = new ArrayList<>();
        for (String stop : new JSONObject(preferences.getValue(KeyString.FAV_STOPS, "")).getString("Ave").split("//"))
            codes.add(new JSONObject(stop).getString("code"));
        return String.join(" ", codes);
    }

    /** The rows' texts for the stops of the codes: name, then code. */
    private static String names(String... codes) {
        // Looks up each code in MapsFragment.nearStops, so the text follows the order of the
        // arguments. A code with no matching near stop adds nothing, and a code that matches two
        // stops adds two rows.
        StringBuilder text = new StringBuilder();
        for (String code : codes)
            for (Place stop : MapsFragment.nearStops)
                if (stop.getCode().equals(code))
                    text.append(stop.getName()).append('\n').append(code).append("\nFavorito\n");
        return text.toString();
    }

    /** Long-presses the row and drags it down by one row, as a finger would. */
    private static void dragDownOneRow(RecyclerView list, View row) {
        // Every event carries the same down time, so the list treats them as one gesture. The
        // first 1000 ms idle outlasts the platform's long-press timeout, which lets the drag start
        // before any move arrives.
        long down = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Ten moves of a tenth each, with 16 ms idled between them, end 1.2 row heights below the
        // start, so a 100 px row ends 120 px lower, past the row beneath it.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.2f * i / 10, 0));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        // The final idle lets the screen finish the move and save the new order before the test
        // reads the preferences.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void manageFavouritesReordersAndRemovesThem() throws Exception {
        // Launching first fills MapsFragment.nearStops, which the first three favourites are taken
        // from.
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // Three favourites, stored as the map's star stores them.
        List<String> favourites = new ArrayList<>();
        for (Place stop : MapsFragment.nearStops.subList(0, 3))
            favourites.add(new Gson().toJson(stop));
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        preferences.setValue(KeyString.FAV_STOPS, new JSONObject().put("Ave", String.join("//", favourites)).toString());
        // codes keeps the original stored order, and every later assertion is a permutation or
        // subset of it.
        String[] codes = stored(preferences).split(" ");
        // The logos have not come yet: their entry is as a first start keeps it until then. Rows show their stops all the same.
        preferences.setValue(KeyString.PROVIDERS_LOGOS, "{'Ave':''}");

        Settings settings = AppRun.openSettings(main);
        AppRun.tapSetting(settings, "favorites_btn");
        // The favourites screen is built from the intent the settings tap started, so it gets the
        // same extras a real start would.
        FavoritesSettings screen = Robolectric.buildActivity(FavoritesSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.favorites_recycler_view);
        // Idling lets the adapter bind and lay out its rows before their text is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(names(codes[0], codes[1], codes[2]), AppRun.shownText(list));

        // Dragging the top row down one place swaps it with the second, so A B C becomes B A C in
        // both the preferences and the rows.
        dragDownOneRow(list, list.getChildAt(0));
        assertEquals(codes[1] + " " + codes[0] + " " + codes[2], stored(preferences));
        assertEquals(names(codes[1], codes[0], codes[2]), AppRun.shownText(list));

        // The star of the row now on top removes that stop, here and in the stored favourites.
        list.getChildAt(0).findViewById(R.id.favorites_order_list_favorites).performClick();
        // The top row is now codes[1], so removing it leaves A C.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(codes[0] + " " + codes[2], stored(preferences));
        assertEquals(names(codes[0], codes[2]), AppRun.shownText(list));
        assertEquals(screen.getString(R.string.stop_removed_from_favorites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnedScreenShowsEachFavouriteOnceAndRemovesOneScrolledTo() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        List<String> favourites = new ArrayList<>();
        // Every near stop becomes a favourite, which gives more rows than fit on a landscape
        // screen.
        for (Place stop : MapsFragment.nearStops)
            favourites.add(new Gson().toJson(stop));
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        preferences.setValue(KeyString.FAV_STOPS, new JSONObject().put("Ave", String.join("//", favourites)).toString());
        // A mutable copy, so the code that gets removed can also be taken out of the expected
        // order.
        List<String> codes = new ArrayList<>(Arrays.asList(stored(preferences).split(" ")));

        Settings settings = AppRun.openSettings(main);
        AppRun.tapSetting(settings, "favorites_btn");
        ActivityController<FavoritesSettings> screen = Robolectric.buildActivity(FavoritesSettings.class, shadowOf(settings).getNextStartedActivity()).setup();
        // The phone turns to landscape: the screen is made again, and its list no longer fits.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        RecyclerView list = screen.get().findViewById(R.id.favorites_recycler_view);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The adapter count equals the stored count, so recreating the screen did not list any
        // favourite twice.
        assertEquals(codes.size(), list.getAdapter().getItemCount());

        // The star of the last row, scrolled to, removes that stop.
        String last = codes.remove(codes.size() - 1);
        Steps.row(list, last).findViewById(R.id.favorites_order_list_favorites).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(String.join(" ", codes), stored(preferences));
        // Only the end of the text is checked: the row now last must be the stop that was second
        // to last.
        assertTrue(AppRun.shownText(list).endsWith(names(codes.get(codes.size() - 1))));
    }
}
