package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchSeedsPreferencesRunsTheStartChainAndOpensTheMap() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();

        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        assertEquals("Ave", preferences.getValue(KeyString.USER_CITY, ""));
        assertEquals("NearStops", preferences.getValue(KeyString.BOTTOM_SHEET_TAB, ""));
        String ticket = new org.json.JSONObject(preferences.getValue(KeyString.TICKETS, "")).getString("Ave");
        assertTrue(ticket, Integer.parseInt(ticket) > 0);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof MapsFragment);
    }
}
