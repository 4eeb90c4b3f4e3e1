/*
 * Downloads provider logo strings from the remote service. The constructor reads the server
 * settings and the city's ticket from shared preferences. getLogos sends the ticket and a
 * latest-update number under GetLogos, decrypts the reply, and returns its elements as strings in
 * array order.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class ProvidersLogosModel {

    private String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public ProvidersLogosModel(Context context) {
        SharedPreferenceManager sp_manager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);

        String server = sp_manager.getValue(KeyString.SERVER, "");
        // Throws NumberFormatException when no integer timeout string is stored.
        int timeout = Integer.parseInt(sp_manager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = sp_manager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = sp_manager.getValue(KeyString.USER_CITY, "");
        cm = new ComunicationManager(server, timeout, namespace);
        platform = "Android";
        version = BuildConfig.VERSION_NAME;

        try{
            // An empty or malformed TICKETS value, or a city missing from it, leaves the ticket as
            // "-1".
            JSONObject jsonTickets = new JSONObject(sp_manager.getValue(KeyString.TICKETS, ""));
            mTicket = jsonTickets.getString(city);
        }catch(Exception e){
            mTicket = "-1";
        }
    }

    /**
     * latestUpdate is sent as decimal text, so 3 goes out as "3". The returned list holds the
     * reply array's elements in order and is empty for an empty array.
     */
    public ArrayList<String> getLogos(int latestUpdate) throws IOException, XmlPullParserException, JSONException {
        ArrayList<String> temp = new ArrayList<>();

        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String, String> aux = new HashMap<>();
        aux.put("ticket", mTicket);
        aux.put("latestUpdate", String.valueOf(latestUpdate));

        // Auxiliar Json object with the Hash Map
        message2send = new JSONObject(aux);
        // Encrypt message

        encryptedMessage = Security.encrypt(message2send.toString());

        // Prepare the final request
        request = new HashMap<>();
        request.put("encryptedMessage", encryptedMessage);
        request.put("username", platform);
        request.put("version", version);

        JSONObject resultJson;
        message2send = new JSONObject(request);
        resultJson = cm.comunicateRequestJSONObject("GetLogos", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        //a resposta do servidor é um array de strings
        JSONArray logos = new JSONArray(unencryptedMessage);

        // The decrypted reply must be a JSON array; anything else makes the JSONArray constructor
        // throw JSONException before this loop runs.
        for (int i = 0; i < logos.length(); i++) {
            temp.add(logos.getString(i));
        }

        return temp;
    }
}
