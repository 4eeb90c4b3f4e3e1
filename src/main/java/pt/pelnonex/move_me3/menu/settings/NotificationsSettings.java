/*
 * Screen that lists the notifications saved for the user's current city and deletes one through
 * the NotificationController. They are stored as a JSON object in preferences keyed by city, each
 * value a "//"-joined string of notification JSON. Most state is static so the static deletion
 * path can reach it: a caller sets notificationToDelete and calls deleteNotification, the
 * controller replies through UpdateDeleteNotificationCommand, and postDeleteNotification rewrites
 * the stored string and rebuilds the list. onCreate must have run first, since it fills the
 * activity, preference manager and controller fields.
 */
package pt.pelnonex.move_me3.menu.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.ManageNotificationsRecyclerViewAdapter;
import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.KeyString;

public class NotificationsSettings extends AppCompatActivity {

    /**
     * Set by the caller before deleteNotification; postDeleteNotification drops every stored entry
     * with the same id.
     */
    public static Notification notificationToDelete;

    public static NotificationController notificationController;

    public static ArrayList<Notification> notificationsList = new ArrayList<>();
    public static RecyclerView mRecyclerView;
    public static RecyclerView.Adapter mAdapter;
    public static RecyclerView.LayoutManager mLayoutManager;

    /**
     * Holds the value list of the last successful delete reply; its first element decides whether
     * the removal went through.
     */
    public static List<Integer> notificationDeleted = new ArrayList<>();

    public static Activity mActivity;
    public static SharedPreferenceManager mPreferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);

        mPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);

        mActivity = this;
        // The controller gets its city from the USER_CITY preference, while the stored list below
        // is read under MapsFragment.userCity.
        notificationController = new NotificationController(this, mPreferenceManager.getValue(KeyString.USER_CITY, ""));

        LinearLayout backButton = findViewById(R.id.initial_page_settings_back_button);
        backButton.setOnClickListener(v -> {
            MapsFragment.mCurrentTab = MapsFragment.mPrevTab;
            MapsFragment.mPrevTab = "";
            finish();
        });

        Gson gson = new Gson();

        // A fresh list on each onCreate, so entries from an earlier instance are not shown twice.
        notificationsList = new ArrayList<>();

        try {
            SharedPreferenceManager mPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);
            // An empty or malformed preference, or a missing city entry, throws JSONException and
            // leaves the list empty; a bad notification mid-loop keeps the ones parsed before it.
            String userCityNotifications = new JSONObject(mPreferenceManager.getValue(KeyString.NOTIFICATIONS, "")).getString(MapsFragment.userCity);
            String[] notifications = userCityNotifications.split("//");
            // An empty city string splits into one empty element, which means no notifications.
            if (!notifications[0].equals("")) {
                for (String s : notifications) {
                    JSONObject obj = new JSONObject(s);
                    // Optional fields have defaults: lineId and stopId become 0, and the line code
                    // falls back to the "line" field, then to an empty string. The notification
                    // token is itself a JSON string decoded with Gson, and all other fields are
                    // required.
                    Notification notification = new Notification(obj.getLong("id"),
                            gson.fromJson(obj.getString("notificationToken"), NotificationToken.class),
                            obj.getString("provider"),
                            obj.has("lineId") ? obj.getLong("lineId") : 0,
                            obj.has("lineCode") ? obj.getString("lineCode") :
                                    obj.has("line") ? obj.getString("line") : "",
                            obj.has("stopId") ? obj.getLong("stopId") : 0,
                            obj.getString("stopCode"),
                            obj.getString("stopName"),
                            obj.getString("dayType"),
                            obj.getInt("startTime"),
                            obj.getInt("endTime"),
                            obj.getInt("warningTime"),
                            obj.getInt("direction"));
                    notificationsList.add(notification);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = new ManageNotificationsRecyclerViewAdapter(this, notificationsList);

        mRecyclerView = findViewById(R.id.favorites_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Starts an asynchronous delete of notificationToDelete; the outcome arrives later in
     * postDeleteNotification through the command.
     */
    public static void deleteNotification() {
        Command<List<Integer>> cb = new UpdateDeleteNotificationCommand();
        notificationController.deleteNotification(notificationToDelete, cb);
    }

    public static class UpdateDeleteNotificationCommand implements Command<List<Integer>> {
        @Override
        public void execute(CommunicationResult<List<Integer>> data) {
            postDeleteNotification(data);
        }
    }

    /**
     * A delete counts only when the reply is Successful and its first value is 1; anything else
     * shows an error toast. On success the list is serialized again without the matching id,
     * written back under this city only, and reloaded. Example: with ids 4, 7 and 9 and 7 deleted,
     * the stored string becomes "{4…}//{9…}". Deleting the last notification stores an empty
     * string, which onCreate reads as no notifications.
     */
    public static void postDeleteNotification(CommunicationResult<List<Integer>> deletedNotification) {
        // se conseguir eliminar
        if (deletedNotification.getStatus() == CommunicationResult.Status.Successful) {
            notificationDeleted = deletedNotification.getValue();
            if (notificationDeleted.get(0) == 1) {
                Gson gson = new Gson();
                StringBuilder userCityNotifications = new StringBuilder();
                ArrayList<Notification> notifs = new ArrayList<>();

                try {
                    for (Notification notif : notificationsList) {
                        if (notif.getId() != notificationToDelete.getId()) {
                            notifs.add(notif);
                            if (userCityNotifications.toString().equals(""))
                                userCityNotifications.append(gson.toJson(notif));
                            else {
                                userCityNotifications.append("//").append(gson.toJson(notif));
                            }
                        }
                    }

                    // The whole object is re-read so the notifications of other cities are kept.
                    JSONObject allNotifications = new JSONObject(mPreferenceManager.getValue(KeyString.NOTIFICATIONS, ""));
                    allNotifications.put(MapsFragment.userCity, userCityNotifications.toString());

                    mPreferenceManager.setValue(KeyString.NOTIFICATIONS, allNotifications.toString());
                    reloadNotificationsList(notifs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mActivity, "Ocorreu um erro ao eliminar a notificação", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity, "Ocorreu um erro ao eliminar a notificação", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the remaining notifications as the list the next deletion starts from, and attaches a
     * new adapter for them to the view held by mActivity.
     */
    private static void reloadNotificationsList(ArrayList<Notification> notifications) {
        notificationsList = notifications;
        mAdapter = new ManageNotificationsRecyclerViewAdapter(mActivity, notifications);
        mRecyclerView = mActivity.findViewById(R.id.favorites_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onBackPressed() {
        // System back returns MapsFragment to the tab it came from and clears the saved previous
        // tab.
        MapsFragment.mCurrentTab = MapsFragment.mPrevTab;
        MapsFragment.mPrevTab = "";
        finish();
    }
}
