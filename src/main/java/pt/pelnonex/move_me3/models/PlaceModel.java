/*
 * Looks up places through the remote service: stops near a point, stops and points of interest
 * matching a word, refreshed stop records for known ids, and nearby ticket offices. Each method
 * sends encrypted parameters through the ComunicationManager built in the constructor from stored
 * settings. It then decrypts the reply and maps it as a JSON array of Place objects with the
 * Mapper. Settings and the city's ticket are read once, at construction.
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
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class PlaceModel {

    /**
     * Ticket for the user's city, or "-1"; the coordinate queries parse it as a number, so it must
     * be numeric for those calls.
     */
    private String mTicket;
    private final ComunicationManager cm;
    private final Mapper mapper;
    private final String platform;
    private final String version;

    public PlaceModel(Context context, Mapper mapper){
        SharedPreferenceManager sp_manager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);

        String server = sp_manager.getValue(KeyString.SERVER, "");
        // Throws NumberFormatException when no integer timeout string is stored.
        int timeout = Integer.parseInt(sp_manager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = sp_manager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = sp_manager.getValue(KeyString.USER_CITY, "");
        cm = new ComunicationManager(server, timeout, namespace);
        platform = "Android";
        version = BuildConfig.VERSION_NAME;
        this.mapper = mapper;

        try{
            JSONObject jsonTickets = new JSONObject(sp_manager.getValue(KeyString.TICKETS, ""));
            mTicket = jsonTickets.getString(city);
        }catch(Exception e){
            mTicket = "-1";
        }
    }

    /**
     * The parameters travel as JSON numbers rather than strings because this map holds Float
     * values; radius is widened to float, so 500 becomes 500.0.
     */
    public List<Place> getNearStops(float latitude, float longitude, int radius) throws IOException, XmlPullParserException, JSONException {
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;
        HashMap<String, Float> aux = new HashMap<>();

        // Double.parseDouble throws NumberFormatException if the ticket is not numeric; the "-1"
        // fallback becomes -1.0.
        aux.put("ticket", (float) Double.parseDouble(mTicket));
        aux.put("latitude", latitude);
        aux.put("longitude", longitude);
        aux.put("radius", (float)radius);

        message2send = new JSONObject(aux);
        encryptedMessage = Security.encrypt(message2send.toString());

        // Prepare the final request
        request = new HashMap<>();
        request.put("encryptedMessage", encryptedMessage);
        request.put("username", platform);
        request.put("version", version);

        JSONObject resultJson;
        message2send = new JSONObject(request);
        resultJson = cm.comunicateRequestJSONObject("GetNearStops", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");
        String unencryptedMessage = Security.decrypt(encryptedResult);

        // The decrypted reply must be a JSON array of places.
        return mapper.fromJsonArray(unencryptedMessage, Place.class);
    }

    /**
     * Sends the search word with the ticket and returns every place the server matches, without
     * any filtering.
     */
    public List<Place> getStopsAndPoisByWord(String name) throws IOException, XmlPullParserException, JSONException {
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String, String> aux = new HashMap<>();
        aux.put("ticket", mTicket);
        aux.put("word", name);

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
        resultJson = cm.comunicateRequestJSONObject("GetStopsAndPoisByWord", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");
        String unencryptedMessage = Security.decrypt(encryptedResult);

        return mapper.fromJsonArray(unencryptedMessage, Place.class);
    }

    /**
     * Encodes the map from provider to stop ids as one string and returns the places the server
     * reports for those ids.
     */
    public List<Place> getUpdatedStopIds(HashMap<String, ArrayList<String>> stopsIds) throws IOException, XmlPullParserException, JSONException {
        String ids_String = "";

        for (Map.Entry<String, ArrayList<String>> entry : stopsIds.entrySet()) {

            //adicionar ao inicio o \", separar cada provider com § e de seguida ir adicionando os ids depois dos : separados por virgula
            if (ids_String.equals("")) {
                // The format is a leading quote, then each provider as key:ids with the ids joined
                // by commas, providers separated by §, and a closing quote. For {A=[1,2], B=[3]}
                // this gives "A:1,2§B:3" inside quotes, with providers in the HashMap's iteration
                // order.
                ids_String = "\"" + entry.getKey() + ":";
            } else {
                ids_String += "§" + entry.getKey() + ":";
            }

            for (String id : entry.getValue()) {
                // A trailing ':' marks the first id of the current provider, which gets no leading
                // comma. A provider with no ids leaves just "key:".
                if (ids_String.charAt(ids_String.length() - 1) == ':') {
                    ids_String += id;
                } else {
                    ids_String += "," + id;
                }
            }
        }

        //adicionar ao fim o \"
        if (!ids_String.equals(""))
            ids_String += "\"";

        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String, String> aux = new HashMap<>();
        // An empty map leaves stops as "", with no quote marks added.
        aux.put("ticket", mTicket);
        aux.put("stops", ids_String);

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
        resultJson = cm.comunicateRequestJSONObject("GetUpdatedStopIds", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");
        String unencryptedMessage = Security.decrypt(encryptedResult);

        return mapper.fromJsonArray(unencryptedMessage, Place.class);
    }

    /**
     * Sends the same request as getNearStops but to GetNearPois. Only places of type Event are
     * kept, and each one is relabelled TicketOffice before it is returned.
     */
    public ArrayList<Place> getNearPOIs(float latitude, float longitude, int radius) throws IOException, XmlPullParserException, JSONException {
        ArrayList<Place> temp = new ArrayList<>();

        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;
        HashMap<String, Float> aux = new HashMap<>();

        aux.put("ticket", (float) Double.parseDouble(mTicket));
        aux.put("latitude", latitude);
        aux.put("longitude", longitude);
        aux.put("radius", (float)radius);

        message2send = new JSONObject(aux);
        encryptedMessage = Security.encrypt(message2send.toString());

        // Prepare the final request
        request = new HashMap<>();
        request.put("encryptedMessage", encryptedMessage);
        request.put("username", platform);
        request.put("version", version);

        JSONObject resultJson;
        message2send = new JSONObject(request);
        resultJson = cm.comunicateRequestJSONObject("GetNearPois", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        for (Place p : mapper.fromJsonArray(unencryptedMessage, Place.class)) {
            // Places of any other type are dropped, so the result can be empty even when the
            // server returns places.
            if (p.getType() == Place.TypeOfPlace.Event) {
                p.setType(Place.TypeOfPlace.TicketOffice);
                temp.add(p);
            }
        }

        return temp;
    }
}
