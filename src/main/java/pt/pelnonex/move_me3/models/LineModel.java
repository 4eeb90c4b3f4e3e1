/*
 * Client for the line endpoints of the back end. The constructor reads the server address, timeout
 * and namespace from the app preference store, and picks the ticket for the user's city. Each
 * request method puts the ticket and its arguments in a JSON object, encrypts its text with
 * Security, and wraps it in an envelope with the platform name and app version. It sends the
 * envelope through ComunicationManager, then decrypts the reply's "encryptedMessage" field and
 * maps it to Line objects.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Line;
import pt.pelnonex.move_me3.datatypes.LinesDTO;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class LineModel {

    /**
     * Back-end comunication attributes
     */
    private final ComunicationManager cm;
    /**
     * Fixed to "Android" and sent in the envelope's "username" field.
     */
    private final String platform;
    private final String version;
    private final Mapper mapper;
    /**
     * Ticket for the user's city, or "-1" when none is stored.
     */
    private String mTicket;

    public LineModel(Context context, Mapper mapper) {
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        String server = sharedPreferenceManager.getValue(KeyString.SERVER, "");
        // The stored timeout must be an integer string. With the key unset, the "" default makes
        // parseInt throw NumberFormatException, and the model is not created.
        int timeout = Integer.parseInt(sharedPreferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String nameSpace = sharedPreferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String userCity = sharedPreferenceManager.getValue(KeyString.USER_CITY, "");

        cm = new ComunicationManager(server, timeout, nameSpace);
        this.mapper = mapper;
        this.platform = "Android";
        this.version = BuildConfig.VERSION_NAME;

        // TICKETS holds a JSON object mapping city to ticket. A missing value, invalid JSON, or no
        // entry for userCity all fall back to "-1".
        try {
            JSONObject ticketsObject = new JSONObject(sharedPreferenceManager.getValue(KeyString.TICKETS, ""));
            this.mTicket = ticketsObject.getString(userCity);
        } catch (Exception e) {
            this.mTicket = "-1";
        }
    }

    /**
     * Get lines by provider
     *
     * @param provider provider id
     * @return List of {@link Line}
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     */
    public List<Line> getLinesByProvider(String provider) throws IOException, XmlPullParserException, JSONException {
        Map<String, String> lineRequest = new HashMap<>();
        lineRequest.put("ticket", mTicket);
        lineRequest.put("provider", provider);

        // convert map to json
        JSONObject jsonObject = new JSONObject(lineRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        // "GetLinesByProvider" names the server operation. The reply must carry the encrypted
        // payload under "encryptedMessage", or getString throws JSONException.
        JSONObject resultJson = cm.comunicateRequestJSONObject("GetLinesByProvider", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);
        List<Line> lines = mapper.fromJson(result, LinesDTO.class).lines();
        // Sorted in place with Line.compareCode before returning.
        lines.sort(Line::compareCode);
        return lines;
    }

    /**
     * Get updated line ids
     *
     * @return List of line ids
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public List<Line> getUpdatedLineIds(HashMap<String, ArrayList<String>> lineIds) throws IOException, XmlPullParserException, JSONException {
        // create string to be sent
        String lines = "";
        // Builds one quoted string from the map: keys are joined by "§", each key is followed by
        // ":", and its ids are joined by commas. For {"A": ["1","2"], "B": ["3"]} this gives
        // "\"A:1,2§B:3\"", with key order set by HashMap iteration. An empty map leaves lines
        // empty, and no quotes are added.
        for (Map.Entry<String, ArrayList<String>> entry : lineIds.entrySet()) {
            if (lines.equals("")) {
                lines = "\"" + entry.getKey() + ":";
            } else {
                lines += "§" + entry.getKey() + ":";
            }
            for (String s : entry.getValue()) {
                // A trailing ':' means no id has been added yet for this key, so the first id goes
                // in without a comma.
                if (lines.charAt(lines.length() - 1) == ':') {
                    lines += s;
                } else {
                    lines += "," + s;
                }
            }
        }
        if (!lines.equals(""))
            lines += "\"";

        Map<String, String> lineRequest = new HashMap<>();
        lineRequest.put("ticket", mTicket);
        lineRequest.put("lines", lines);

        // convert map to json
        JSONObject jsonObject = new JSONObject(lineRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetUpdatedLineIds", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        return mapper.fromJsonArray(result, Line.class);
    }
}
