/*
 * Covers start-up in three tests. A normal launch must seed the preferences and put MapsFragment
 * in the main container. With GPS off, declining LaunchActivity's dialog must start MainActivity
 * exactly once. Security's request encryption must vary per call, and a malformed reply must fail
 * as an IOException.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.pelnonex.move_me3.manager.Security;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchSeedsPreferencesRunsTheStartChainAndOpensTheMap() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();

        // Reads the preferences stored under KeyString.PREFERENCE_NAME, where the first launch
        // must have written the city, the tab and a ticket entry.
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        assertEquals("Ave", preferences.getValue(KeyString.USER_CITY, ""));
        assertEquals("NearStops", preferences.getValue(KeyString.BOTTOM_SHEET_TAB, ""));
        // TICKETS is a JSON object keyed by city; the Ave value is a numeric string that must be
        // above zero.
        String ticket = new org.json.JSONObject(preferences.getValue(KeyString.TICKETS, "")).getString("Ave");
        assertTrue(ticket, Integer.parseInt(ticket) > 0);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof MapsFragment);
    }

    @Test
    public void withTheGpsOffRefusingToTurnItOnOpensTheMapOnce() throws Exception {
        Application app = AppRun.prepare(41.4415, -8.2960);
        // GPS is turned off before LaunchActivity starts, so the launch shows a dialog; its
        // negative button declines to turn GPS on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AppRun.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // After the first start the looper keeps running for three more seconds, so a delayed
        // second start would also be recorded.
        long end = System.currentTimeMillis() + 3000;
        AppRun.waitFor(() -> System.currentTimeMillis() > end);
        // The first poll must give MainActivity and the second nothing, which proves a single
        // start.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachRequestHasItsOwnKeyAndABadReplyIsAnIoError() throws Exception {
        String request = "{\"ticket\":\"-1\"}";
        // Two encryptions of the same text must differ in their third '|'-separated field, so that
        // field is new on each call.
        assertNotEquals(Security.encrypt(request).split("\\|")[2], Security.encrypt(request).split("\\|")[2]);
        // An input that is not in the encrypted form must fail as a checked IOException; any other
        // exception fails assertThrows.
        assertThrows(IOException.class, () -> Security.decrypt("AAAA"));
    }
}
