/*
 * Checks the settings screen logged out and then logged in. Logged out, the account entries are
 * absent, the initial tab choice is stored and shown, clearing history empties the stored entry,
 * and the favourites and notifications entries start their screens. After a login from the drawer,
 * a new settings screen offers password reset and account deletion, the latter opening a web page
 * through an ACTION_VIEW intent.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.FavoritesSettings;
import pt.pelnonex.move_me3.menu.settings.NotificationsSettings;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.session.ResetPasswordActivity;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChangeTheInitialTabClearHistoryOpenTheManagingScreensAndTheAccountEntriesWhenLoggedIn() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        // History is seeded with the first near stop as JSON under "Ave", so clearing it has
        // something to remove.
        preferences.setValue(KeyString.HISTORIC, new JSONObject().put("Ave", new Gson().toJson(MapsFragment.nearStops.get(0))).toString());

        Settings settings = AppRun.openSettings(main);
        String shown = AppRun.shownText(settings);
        // The shown text is passed as the failure message, so a failing check prints what the
        // screen held.
        assertFalse(shown, shown.contains(settings.getString(R.string.reset_password)));
        assertFalse(shown, shown.contains(settings.getString(R.string.delete_account)));

        AppRun.tapSetting(settings, "initial_page_list");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the dialog's second row, index 1, both as position and id.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        AppRun.idle();
        // The preference stores "Favorites" while the screen shows "Favoritos".
        assertEquals("Favorites", preferences.getValue(KeyString.BOTTOM_SHEET_TAB, ""));
        assertTrue(AppRun.shownText(settings).contains("Favoritos"));

        AppRun.tapSetting(settings, "clean_historic_btn");
        // Clearing keeps the "Ave" key and sets it to an empty string rather than removing it.
        assertEquals("", new JSONObject(preferences.getValue(KeyString.HISTORIC, "")).getString("Ave"));
        assertEquals(settings.getString(R.string.cleared_historic_success), ShadowToast.getTextOfLatestToast());

        AppRun.tapSetting(settings, "favorites_btn");
        // getNextStartedActivity consumes each recorded start, so each check reads the start that
        // its own tap caused.
        assertEquals(FavoritesSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AppRun.tapSetting(settings, "notifications_btn");
        assertEquals(NotificationsSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Logged in from the drawer: the account entries show.
        Steps.openDrawer(main);
        Steps.logIn(main, Steps.EMAIL, Steps.PASSWORD);
        // A new settings screen is opened after the login, and the account entries are tapped on
        // that one.
        settings = AppRun.openSettings(main);
        AppRun.tapSetting(settings, "reset_password_btn");
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AppRun.tapSetting(settings, "delete_account_btn");
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(settings.getString(R.string.server_ave_ami_delete), page.getDataString());
    }
}
