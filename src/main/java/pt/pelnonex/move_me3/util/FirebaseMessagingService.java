package pt.pelnonex.move_me3.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.LaunchActivity;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FMS";

    public List<Integer> insertedToken = new ArrayList<>();
    public List<String> insertedCity = new ArrayList<>();
    public NotificationController notificationController;
    public SharedPreferenceManager mPreferenceManager;
    private JSONObject notificationTokenJSON = new JSONObject();

    private String newToken = "";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        if (remoteMessage.getNotification() != null)
            sendNotification(remoteMessage.getNotification());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Kept in the field because the send methods and postLoadSaveNotificationToken use it
        // afterwards.
        mPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);

        // Δεν γίνεται τπτ αφού δεν είμαστε logged-in τπτ
        if (token.isEmpty() || !mPreferenceManager.containsKey(KeyString.NOTIFICATION_TOKEN))
            return;

        Log.d(TAG, "Refreshed token received");

        // χρειάζεται να αποθηκεύσουμε το token στα local preferences μας
        //      Για αυτό αποθηκεύουμε ένα JSON as String στο shared preference
        //      Το συγκεκριμένο έχει format
        //      {<name of the city> : <token>, ...}

        // Όταν ενημερώνεται το token, το στέλνουμε σε όλα τα servers
        //      Και περιμένει κάθε server απάντηση αν αποθηκεύτηκε σωστά ή όχι

        sendRegistrationToAllServers(token);
    }

    /**
     * Sends the new token to every server/city stored in the local token JSON.
     */
    public void sendRegistrationToAllServers(String token) {

        try {
            // If the stored value is not a JSON object, the constructor throws and no server is
            // contacted.
            notificationTokenJSON = new JSONObject(mPreferenceManager.getValue(KeyString.NOTIFICATION_TOKEN, ""));

            // Iterator to go through all servers
            Iterator<String> servers = notificationTokenJSON.keys();
            // One request goes to each city key. notificationController is overwritten, so only
            // the last controller stays referenced.
            while (servers.hasNext()) {

                // Server/City name
                String server = servers.next();

                // Set Controller
                notificationController = new NotificationController(this, server);

                // Creat command
                UpdateNotificationTokenCommand command = new UpdateNotificationTokenCommand();

                // Old token
                String oldToken = "";
                if (!notificationTokenJSON.equals(""))
                    oldToken = notificationTokenJSON.getString(server);

                // Every request shares this field, and postLoadSaveNotificationToken stores it
                // under whichever city answers.
                newToken = token;

                // Update token
                notificationController.setNotificationToken(oldToken,token, command);
            }
        } catch (Exception e) {
            Log.d(TAG, "onNewToken: Failed to get token string");
        }
    }

    /**
     * Needs mPreferenceManager set beforehand. If the lookup fails, oldToken stays empty and the
     * request is still sent.
     */
    public void sendRegistrationToServer(String token) {
        // Set Controller
        notificationController = new NotificationController(this, mPreferenceManager.getValue(KeyString.USER_CITY, ""));

        // Creat command
        UpdateNotificationTokenCommand command = new UpdateNotificationTokenCommand();

        // Old token
        String oldToken = "";
        try {
            notificationTokenJSON = new JSONObject(mPreferenceManager.getValue(KeyString.NOTIFICATION_TOKEN, ""));
            if (!notificationTokenJSON.equals(""))
                oldToken = notificationTokenJSON.getString(mPreferenceManager.getValue(KeyString.USER_CITY, ""));
        } catch (Exception e) {
            Log.d(TAG, "onNewToken: Failed to get token string");
        }

        newToken = token;

        // Update token
        notificationController.setNotificationToken(oldToken, token, command);

    }

    /**
     * Builds its own preference manager from the given context, so it does not rely on onNewToken
     * having run.
     */
    public void sendRegistrationToServerOnCityChange(String token, Context context) {

        mPreferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);

        // Set Controller
        notificationController = new NotificationController(context, mPreferenceManager.getValue(KeyString.USER_CITY, ""));

        // Creat command
        UpdateNotificationTokenCommand command = new UpdateNotificationTokenCommand();

        // Old token
        String oldToken = "";
        try {
            notificationTokenJSON = new JSONObject(mPreferenceManager.getValue(KeyString.NOTIFICATION_TOKEN, ""));
            if (!notificationTokenJSON.equals(""))
                oldToken = notificationTokenJSON.getString(mPreferenceManager.getValue(KeyString.USER_CITY, ""));
        } catch (Exception e) {
            Log.d(TAG, "onNewToken: Failed to get token string");
        }

        newToken = token;

        // Update token
        notificationController.setNotificationToken(oldToken, token, command);

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received.
     */
    private void sendNotification(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT: the intent works for a single tap. FLAG_IMMUTABLE
        // gives the explicit mutability that API 31 and above require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notifications_none_24)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =

                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Alertas de Passagem",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not duplicate it.
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 0 makes each new message replace the previous notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Runs per server response. Only the first entries of response and responseCity are read, and
     * a value of 1 means the token was stored.
     */
    public void postLoadSaveNotificationToken(final CommunicationResult<FirebaseSetNotificationTokenResponse> result) {
        // Check status
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            insertedToken = result.getValue().response;

            insertedCity = result.getValue().responseCity;

            // Checks if token has been inserted successfully
            if (insertedToken.size() > 0 && insertedToken.get(0) == 1) {
                // Ενημεριώνει απλά το token που έχουμε τοπικά χωρίς να αλλάζει κάτι άλλο
                //      επειδή έχουμε μόνο το διαφορετικό token, αλλά όχι στο JSON τι token είχαμε
                //      πριν για συγκεκριμένο server/city
                try {
                    // Writes into the JSON object parsed last, then saves the whole object back.
                    // Cities already present keep their tokens.
                    notificationTokenJSON.put(insertedCity.get(0), newToken);
                } catch (JSONException e) {
                    Log.d(TAG,"Could not save new token locally");
                }

                // Ενημερώνουμε το Shared Preference
                mPreferenceManager.setValue(KeyString.NOTIFICATION_TOKEN, notificationTokenJSON.toString());

                Log.d(TAG, "Success inserting notification token");
            } else {
                Log.d(TAG, "Error inserting notification token");
            }
        } else {
            Log.d(TAG, "Error inserting notification token");
        }
    }

    /**
     * Inner (non-static) class so execute can reach this service's fields through
     * postLoadSaveNotificationToken.
     */
    public class UpdateNotificationTokenCommand implements Command<FirebaseSetNotificationTokenResponse> {
        @Override
        public void execute(CommunicationResult<FirebaseSetNotificationTokenResponse> data) {
            // Post load processing:
            postLoadSaveNotificationToken(data);
        }
    }

    /**
     * Only index 0 of each list is used: the status and the city it applies to.
     */
    public static class FirebaseSetNotificationTokenResponse {
        public final List<Integer> response;
        public final List<String> responseCity;

        public FirebaseSetNotificationTokenResponse(final List<Integer> response, final List<String> responseCity) {
            this.response = response;
            this.responseCity = responseCity;
        }
    }
}
