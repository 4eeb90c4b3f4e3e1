/*
 * Fetches the list of transport providers from the remote service. The constructor reads the
 * server settings and the city's ticket from shared preferences. getProviders sends the ticket
 * with a fixed "extra" parameter under GetProvidersWithTransportType, decrypts the reply, and
 * builds one Provider per key of the resulting JSON object.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class ProviderModel {

    private String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public ProviderModel(Context context) {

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
     * Returns one Provider per reply entry, in the reply object's key iteration order, since no
     * sort is applied.
     */
    public ArrayList<Provider> getProviders() throws IOException, XmlPullParserException, JSONException {
        ArrayList<Provider> providers = new ArrayList<>();
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String,String> aux = new HashMap<>();
        aux.put("ticket", mTicket);
        // A fixed extra parameter that is sent alongside the ticket on every call.
        aux.put("extra", "argument");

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
        resultJson = cm.comunicateRequestJSONObject("GetProvidersWithTransportType", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        JSONObject json = new JSONObject((unencryptedMessage));

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String currentKey = keys.next();
            // The key string itself is parsed as a JSON object and handed to the Provider
            // constructor; a key that is not valid JSON throws JSONException.
            JSONObject obj = new JSONObject(currentKey);

            providers.add(new Provider(obj));
        }

        return providers;
    }
}
