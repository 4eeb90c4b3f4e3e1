/*
 * Checks the push path end to end. Launching the app records a start of the messaging service
 * carrying a new token. Running that service must store the token in a JSON object under the "Ave"
 * key in preferences. A message event run through the same service must post a notification with
 * its title and body. Sending the notification's content intent must start LaunchActivity.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.FirebaseMessagingService;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void newTokenIsRegisteredForEachCityAndAMessageShowsANotificationThatOpensTheApp() throws Exception {
        Application app = AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();

        // The token the map screen asked for reaches the app's messaging service.
        Intent newToken = shadowOf(app).getNextStartedService();
        // getNextStartedService yields the earliest recorded service start, so this pins that
        // start to the messaging service.
        assertEquals(FirebaseMessagingService.class.getName(), newToken.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and
        // onStartCommand is called with flags 0 and start id 1.
        Robolectric.buildService(FirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        SharedPreferenceManager preferences = new SharedPreferenceManager(app, KeyString.PREFERENCE_NAME);
        // The stored value is JSON that the service writes after the call, so the test waits until
        // it holds the token text before parsing it.
        AppRun.waitFor(() -> preferences.getValue(KeyString.NOTIFICATION_TOKEN, "").contains(newToken.getStringExtra("token")));
        assertEquals(newToken.getStringExtra("token"), new JSONObject(preferences.getValue(KeyString.NOTIFICATION_TOKEN, "")).getString("Ave"));

        // The action is the Firebase messaging event; from, title and body travel as extras, as in
        // a received push.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FirebaseMessagingService.class)
                .putExtra("from", "move-me").putExtra("title", "Linha 1").putExtra("body", "O autocarro chega ao Toural em 5 minutos.");
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 2);
        // getNotification(0) reads the notification posted under id 0.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Linha 1", shadowOf(shown).getContentTitle().toString());
        assertEquals("O autocarro chega ao Toural em 5 minutos.", shadowOf(shown).getContentText().toString());
        // Firing the PendingIntent makes Robolectric record the activity it starts, read back on
        // the next line.
        shown.contentIntent.send();
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
