/*
 * Lists the servers available for the user's city. The constructor picks the server address for
 * the current city from a JSON map in shared preferences, and the ticket from another such map.
 * getServers posts a form with platform, version, current time and ticket, then turns each element
 * of the returned JSON array into a Server.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Server;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class ServerModel {

    private String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public ServerModel(Context context) {
        SharedPreferenceManager preferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        // Throws NumberFormatException when the stored timeout is empty or not numeric.
        int timeout = Integer.parseInt(preferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = preferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = preferenceManager.getValue(KeyString.USER_CITY, "");

        String link = "";
        try {
            JSONObject joLinks = new JSONObject(preferenceManager.getValue(KeyString.ALL_SERVERS_SERVER, ""));
            // If the servers map is absent, unparsable or has no entry for the city, the error is
            // only logged and the manager is built with an empty link.
            link = joLinks.getString(city);
        } catch (Exception e) {
            Log.d("TAG", "ServerModel: " + e.getMessage());
        }
        cm = new ComunicationManager(link, timeout, namespace);

        platform = "Android";
        version = BuildConfig.VERSION_NAME;

        String ticket;
        try {
            JSONObject joAuth = new JSONObject(preferenceManager.getValue(KeyString.TICKETS, ""));
            ticket = joAuth.getString(city);
        } catch (Exception e) {
            // Used when the TICKETS map is missing, unparsable or lacks the city.
            ticket = "-1";
        }
        mTicket = ticket;
    }

    public ArrayList<Server> getServers() throws IOException, JSONException {
        FormBody requestBody = new FormBody.Builder()
                .add("Platform", platform)
                .add("Version", version)
                .add("DateTime", Calendar.getInstance().getTime().toString())
                .add("Ticket", mTicket)
                .add("List", "")
                .build();

        String in = cm.httpPostRequest(requestBody);

        ArrayList<Server> servers = new ArrayList<>();
        // The reply must be a JSON array; anything else throws JSONException, and an empty array
        // gives an empty list.
        JSONArray jsonArray = new JSONArray(in);
        for (int i = 0; i < jsonArray.length(); i++) {
            servers.add(new Server(jsonArray.getJSONObject(i)));
        }
        return servers;
    }
}
