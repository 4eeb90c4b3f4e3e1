/*
 * Checks the alerts screen in Settings. Two alerts are saved on the server through
 * NotificationController and written to the NOTIFICATIONS preference. NotificationsSettings must
 * list them, and each delete must update the list, the preference string and the server. A second
 * delete through NotificationModel then confirms that the server no longer holds them.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.NotificationsSettings;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.models.NotificationModel;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class ManageAlertsTest {

    /** Saves the alert on the stand-in as the map's alert form does, and gives it the id the server answers. */
    private static Notification save(MainActivity main, Notification alert) {
        // The callback fills a list because a lambda cannot assign a local; the first id it holds
        // becomes the alert's.
        List<Integer> id = new ArrayList<>();
        // Whatever id the constructor was given, setId replaces it with the one from the callback.
        new NotificationController(main, "Ave").setNotification(alert, result -> id.addAll(result.getValue()));
        AppRun.waitFor(() -> !id.isEmpty());
        alert.setId(id.get(0));
        return alert;
    }

    /** Taps the first row's trash, confirms, and lets the list be laid out again. */
    private static void deleteFirst(RecyclerView list) {
        list.getChildAt(0).findViewById(R.id.notifications_list_trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count is read after confirming, and the wait is for one row fewer than that.
        int rows = list.getAdapter().getItemCount();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == rows - 1);
        // Another 100 ms of looper time lets the RecyclerView lay out its remaining rows before
        // their text is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void manageAlertsListsThemAndDeletesThemOnTheServer() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        // Toural runs from 420 to 540, that is 07:00 to 09:00, with 5 minutes' warning; Alameda
        // runs from 1020 to 1110, that is 17:00 to 18:30, with 10, as the expected rows show.
        Notification toural = save(main, new Notification(0L, new NotificationToken("t1"), "Ave Mobilidade", 1, "1", 101, "TRL", "Toural", "23456", 420, 540, 5, 1));
        Notification alameda = save(main, new Notification(0L, new NotificationToken("t1"), "Ave Mobilidade", 2, "2", 102, "ALM", "Alameda", "S", 1020, 1110, 10, 2));
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        // The preference holds each city's alerts as Gson JSON strings joined by "//"; the list
        // screen reads them from there.
        preferences.setValue(KeyString.NOTIFICATIONS, new JSONObject().put("Ave", new Gson().toJson(toural) + "//" + new Gson().toJson(alameda)).toString());

        Settings settings = AppRun.openSettings(main);
        AppRun.tapSetting(settings, "notifications_btn");
        // The settings tap only records an intent; building that intent's activity opens the
        // alerts screen.
        NotificationsSettings screen = Robolectric.buildActivity(NotificationsSettings.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.favorites_recycler_view);
        AppRun.idle();
        String tourals = "1\nToural\n(TRL)\nDas\n07:00\nàs\n09:00\nAviso (min):\n5\nEliminar\n";
        String alamedas = "2\nAlameda\n(ALM)\nDas\n17:00\nàs\n18:30\nAviso (min):\n10\nEliminar\n";
        assertEquals(tourals + alamedas, AppRun.shownText(list));

        deleteFirst(list);
        assertEquals(alamedas, AppRun.shownText(list));
        // After one delete the stored value is the remaining alert's JSON alone, with no
        // separator.
        assertEquals(new JSONObject().put("Ave", new Gson().toJson(alameda)).toString(), preferences.getValue(KeyString.NOTIFICATIONS, ""));
        deleteFirst(list);
        assertEquals("", AppRun.shownText(list));
        // With no alerts left, the Ave key stays and holds an empty string.
        assertEquals("", new JSONObject(preferences.getValue(KeyString.NOTIFICATIONS, "")).getString("Ave"));
        // Gone from the stand-in: deleting them again finds nothing there.
        NotificationModel server = new NotificationModel(main, "Ave");
        // deleteNotification must give null for alerts the server no longer has.
        assertNull(server.deleteNotification(toural));
        assertNull(server.deleteNotification(alameda));
    }
}
