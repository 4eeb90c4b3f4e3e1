/*
 * Fetches the details of one vehicle from the configured server. The constructor reads the server
 * address, timeout, namespace and the ticket for the user's city from shared preferences.
 * getVehicle sends the provider, vehicle number and trip identifier in an encrypted payload,
 * decrypts the reply, and lets the injected Mapper build a Vehicle from it.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class VehicleModel {
    private final Mapper mapper;
    private final String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public VehicleModel(Context context, Mapper mapper) {
        SharedPreferenceManager preferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        String link = preferenceManager.getValue(KeyString.SERVER, "");
        // Throws NumberFormatException when the stored timeout is empty or not numeric, so this
        // preference must be set before construction.
        int timeout = Integer.parseInt(preferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = preferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = preferenceManager.getValue(KeyString.USER_CITY, "");

        cm = new ComunicationManager(link, timeout, namespace);

        platform = "Android";
        version = BuildConfig.VERSION_NAME;
        this.mapper = mapper;

        String ticket;
        try {
            JSONObject joAuth = new JSONObject(preferenceManager.getValue(KeyString.TICKETS, ""));
            // A missing or unparsable TICKETS map, or one without the current city, falls into the
            // catch and yields the "-1" ticket.
            ticket = joAuth.getString(city);
        } catch (Exception e) {
            ticket = "-1";
        }
        mTicket = ticket;
    }

    public Vehicle getVehicle(String provider, int vehicleNumber, String tripIdentifier) throws IOException, XmlPullParserException, JSONException {
        String response;

        // GetVehicle
        Map<String, String> map = new HashMap<>();
        map.put("ticket", mTicket);
        map.put("provider", provider);
        // The vehicle number is sent as its decimal string, so 42 becomes "42".
        map.put("vehicleNumber", vehicleNumber + "");
        map.put("tripIdentifier", tripIdentifier);

        // Only these four parameters are encrypted; platform and version go in clear in the
        // envelope.
        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());

        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);
        JSONObject resultJson = cm.comunicateRequestJSONObject("GetVehicle", "encryptedJSON", request);
        // A reply without encryptedMessage makes getString throw JSONException.
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        // The decrypted text must be one JSON object in the shape the mapper expects for Vehicle.
        return mapper.fromJson(response, Vehicle.class);
    }
}
