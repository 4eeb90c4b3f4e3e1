/*
 * Fetches schedule entries for a line from the server set in shared preferences. The constructor
 * reads the server address, timeout, namespace, city and per-city ticket once. Each fetch method
 * builds a JSON of the ticket plus its parameters, encrypts it, and wraps it with the platform and
 * app version. It then sends it through the shared ComunicationManager, decrypts the reply and
 * flattens its key-to-array structure into Sched objects. The three fetch methods differ only in
 * the remote operation name and, for the date variant, one extra parameter.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Sched;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class SchedModel {
    /**
     * Ticket for the user's city, sent inside every encrypted payload; it is "-1" when none could
     * be read.
     */
    private final String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public SchedModel(Context context) {
        SharedPreferenceManager preferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        String link = preferenceManager.getValue(KeyString.SERVER, "");
        // Integer.parseInt throws NumberFormatException if the stored timeout is absent (its
        // default is "") or not a whole number, so construction needs that preference set.
        int timeout = Integer.parseInt(preferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = preferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = preferenceManager.getValue(KeyString.USER_CITY, "");

        cm = new ComunicationManager(link, timeout, namespace);

        platform = "Android";
        version = BuildConfig.VERSION_NAME;

        String ticket;
        try {
            // TICKETS holds a JSON object keyed by city. A missing or unparsable value, or no
            // entry for the current city, lands in the catch and gives the "-1" ticket instead of
            // failing construction.
            JSONObject joAuth = new JSONObject(preferenceManager.getValue(KeyString.TICKETS, ""));
            ticket = joAuth.getString(city);
        } catch (Exception e) {
            ticket = "-1";
        }
        mTicket = ticket;
    }


    public ArrayList<Sched> getSchedsByLine(long lineId) throws IOException, XmlPullParserException, JSONException {
        String response;
        ArrayList<Sched> schedArrayList = new ArrayList<>();

        Map<String, String> inMap = new HashMap<>();
        inMap.put("ticket", mTicket);
        inMap.put("line", lineId + "");

        // Only the inner parameters are encrypted; platform and version travel in clear next to
        // the ciphertext in the envelope built below.
        String encryptedJsonStr = Security.encrypt(new JSONObject(inMap).toString());

        Map<String, String> outMap = new HashMap<>();
        outMap.put("encryptedMessage", encryptedJsonStr);
        outMap.put("username", platform);
        outMap.put("version", version);

        JSONObject request = new JSONObject(outMap);
        // getString throws JSONException if the reply has no encryptedMessage, so such a reply
        // reaches the caller as an exception rather than as an empty list.
        JSONObject resultJson = cm.comunicateRequestJSONObject("GetSchedsByLine", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        JSONObject data = new JSONObject(response);
        // The decrypted reply is an object whose values are arrays, and every array element
        // becomes one Sched tagged with its key. For example, {"A":["x","y"],"B":["z"]} yields
        // three entries, two for A and one for B, in key iteration order.
        Iterator<String> keys = data.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray dayTypeScheds = data.getJSONArray(key);
            for (int j = 0; j < dayTypeScheds.length(); j++) {
                schedArrayList.add(new Sched(key, dayTypeScheds.get(j).toString()));
            }
        }

        return schedArrayList;
    }

    public ArrayList<Sched> getSchedsByLineGroupByDayType(long lineId) throws IOException, XmlPullParserException, JSONException {
        String response;
        ArrayList<Sched> schedArrayList = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        map.put("ticket", mTicket);
        map.put("line", lineId + "");

        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());

        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);
        // The envelope and parsing are the same as in getSchedsByLine and only the operation name
        // differs, so any grouping comes from the server's reply.
        JSONObject resultJson = cm.comunicateRequestJSONObject("GetSchedsByLineGroupByDayType", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        JSONObject data = new JSONObject(response);
        Iterator<String> keys = data.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray dayTypeScheds = data.getJSONArray(key);
            for (int j = 0; j < dayTypeScheds.length(); j++) {
                schedArrayList.add(new Sched(key, dayTypeScheds.get(j).toString()));
            }
        }

        return schedArrayList;
    }

    public ArrayList<Sched> getSchedsByLineAndDate(long lineId, String date) throws IOException, XmlPullParserException, JSONException {
        // GetSchedsByLineAndDate
        String response;

        ArrayList<Sched> schedArrayList = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        map.put("ticket", mTicket);
        map.put("line", lineId + "");
        // The date string is sent unchanged, so its format must be the one the server accepts.
        map.put("date", date);

        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());


        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetSchedsByLineAndDate", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        JSONObject data = new JSONObject(response);
        Iterator<String> keys = data.keys();

        // An empty decrypted object yields an empty list.
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray dayTypeScheds = data.getJSONArray(key);
            for (int j = 0; j < dayTypeScheds.length(); j++) {
                schedArrayList.add(new Sched(key, dayTypeScheds.get(j).toString()));
            }
        }

        return schedArrayList;
    }

}
