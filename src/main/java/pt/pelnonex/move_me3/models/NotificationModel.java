/*
 * Client for the notification endpoints of the back end, bound to one city given by the caller.
 * The constructor uses that city to pick the server address from DEFAULT_SERVER and the ticket
 * from TICKETS in the app preference store. Each request method puts the ticket and its arguments
 * in a JSON object, encrypts it with Security, and wraps it with the platform and app version. It
 * sends this through ComunicationManager, decrypts the reply's "encryptedMessage" field, and reads
 * it as an integer. A success code comes back inside a one-element list, and any other code as
 * null.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class NotificationModel {

    /**
     * Comunication Manager
     */

    private final ComunicationManager cm;
    /**
     * City passed in by the caller and used as the key into both the server and ticket maps,
     * whereas LineModel and MessageModel read the city from preferences.
     */
    private final String city;
    private final Gson gson;
    private final String platform;
    private final String version;
    private String mTicket;

    public String getCity() {
        return city;
    }

    /**
     * Get and Store data necessary for connections
     * from SharedPreferences
     *
     * @param context Context from caller
     */
    public NotificationModel(Context context, String city) {
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        // SERVER_TIMEOUT must already hold an integer string, or parseInt throws and no model is
        // built.
        int timeout = Integer.parseInt(sharedPreferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String nameSpace = sharedPreferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");

        this.city = city;

        // If DEFAULT_SERVER is missing, is not JSON, or lacks this city, the stack trace is
        // printed and the address stays "".
        String server = "";
        try {
            JSONObject defaultObject = new JSONObject(sharedPreferenceManager.getValue(KeyString.DEFAULT_SERVER, ""));
            server = defaultObject.getString(city);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.cm = new ComunicationManager(server, timeout, nameSpace);
        this.platform = "Android";
        this.version = BuildConfig.VERSION_NAME;
        this.gson = new Gson();

        // Any failure reading the city's ticket, including an empty TICKETS value, leaves mTicket
        // as "-1".
        try {
            JSONObject ticketsObject = new JSONObject(sharedPreferenceManager.getValue(KeyString.TICKETS, ""));
            this.mTicket = ticketsObject.getString(city);
        } catch (Exception e) {
            this.mTicket = "-1";
        }
    }

    /**
     * Set notification token in order to get notifications
     *
     * @param newToken The token from the device
     * @return List containing 1 if it was successful, otherwise null
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public ArrayList<Integer> setNotificationToken(String prevToken, String newToken) throws IOException, XmlPullParserException, JSONException {
        Map<String, String> tokenRequest = new HashMap<>();
        tokenRequest.put("ticket", mTicket);
        // previousToken is added only for a non-empty prevToken, so an empty one sends just
        // newToken. prevToken must not be null, since equals is called on it.
        if (!prevToken.equals("")) {
            tokenRequest.put("previousToken", prevToken);
        }
        tokenRequest.put("newToken", newToken);

        // convert map to json
        JSONObject jsonObject = new JSONObject(tokenRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("SetNotificationToken", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        // Only a reply of exactly 1 counts as success and returns [1]. Any other integer returns
        // null, and a reply that is not an integer throws NumberFormatException.
        if (Integer.parseInt(result) == 1) {
            ArrayList<Integer> results = new ArrayList<>();
            results.add(Integer.parseInt(result));
            return results;
        } else {
            return null;
        }
    }

    /**
     * Set notification in order to get notifications
     *
     * @param notification The notification to set
     * @return List containing the returned value if it is positive, otherwise null
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public ArrayList<Integer> setNotification(Notification notification) throws IOException, XmlPullParserException, JSONException {
        // Gson turns the notification into a JSON string that is stored as a string value. It
        // therefore reaches the server as escaped text inside the request object, not as a nested
        // object.
        String notificationJson = gson.toJson(notification);

        Map<String, String> notificationRequest = new HashMap<>();
        notificationRequest.put("ticket", mTicket);
        notificationRequest.put("notification", notificationJson);

        // convert map to json
        JSONObject jsonObject = new JSONObject(notificationRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("SetNotification", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        // Any positive reply is returned, so a reply of "42" gives [42], while "0" or a negative
        // number gives null.
        if (Integer.parseInt(result) > 0) {
            ArrayList<Integer> results = new ArrayList<>();
            results.add(Integer.parseInt(result));
            return results;
        } else {
            return null;
        }
    }

    /**
     * Delete notification from list
     *
     * @param notification The notification to delete
     * @return List containing 1 if it was successful, otherwise null
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public ArrayList<Integer> deleteNotification(Notification notification) throws IOException, XmlPullParserException, JSONException {
        String notificationJson = gson.toJson(notification);

        Map<String, String> notificationRequest = new HashMap<>();
        notificationRequest.put("ticket", mTicket);
        notificationRequest.put("notification", notificationJson);

        // convert map to json
        JSONObject jsonObject = new JSONObject(notificationRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("DeleteNotification", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        // As with the token call, only 1 counts as success, and callers must handle null for every
        // other code.
        if (Integer.parseInt(result) == 1) {
            ArrayList<Integer> results = new ArrayList<>();
            results.add(Integer.parseInt(result));
            return results;
        } else {
            return null;
        }
    }
}
