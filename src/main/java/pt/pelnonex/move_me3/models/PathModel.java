/*
 * Asks the remote service for the paths of a transit line in one direction and keeps only the path
 * with the most places. The constructor reads the server settings and the city's ticket from
 * shared preferences. getPathsByLine encrypts its parameters, sends them under GetPathsByLine,
 * decrypts the reply as a JSON array, and builds a Path from each element's Places, CO2 and
 * Direction fields.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class PathModel {

    private final ComunicationManager cm;
    private final Mapper mapper;
    private final String platform;
    private final String version;
    /**
     * Ticket for the user's city, or "-1" if the stored TICKETS JSON lacks the city or cannot be
     * parsed.
     */
    private String mTicket;

    public PathModel(Context context, Mapper mapper) {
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

        try {
            JSONObject jsonTickets = new JSONObject(sp_manager.getValue(KeyString.TICKETS, ""));
            mTicket = jsonTickets.getString(city);
        } catch (Exception e) {
            mTicket = "-1";
        }

    }

    /**
     * Returns a list of at most one Path. lineCode, destination and provider are not sent to the
     * server; they are only copied into each Path built from the reply.
     */
    public ArrayList<Path> getPathsByLine(long line, String lineCode, String direction, String destination, String provider) throws IOException, XmlPullParserException, JSONException {
        ArrayList<Path> temp = new ArrayList<>();

        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String, String> aux = new HashMap<>();
        aux.put("ticket", mTicket);
        aux.put("line", line + "");
        aux.put("direction", direction);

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
        resultJson = cm.comunicateRequestJSONObject("GetPathsByLine", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        JSONArray paths2parse = new JSONArray((unencryptedMessage));
        ArrayList<Path> paths = new ArrayList<>();
        ArrayList<Place> places;

        // Any failure while building paths is logged and stops parsing, so only the paths built
        // before it are kept. For example, if the third element lacks "CO2", the first two paths
        // remain.
        try {
            for (int i = 0; i < paths2parse.length(); i++) {
                JSONObject pathJson = paths2parse.getJSONObject(i);
                places = new ArrayList<>();

                JSONArray placesJson = pathJson.getJSONArray("Places");
                for (int j = 0; j < placesJson.length(); j++) {
                    places.add(mapper.fromJson(placesJson.getJSONObject(j).toString(), Place.class));
                }

                // The Path takes the reply's "Direction" value, not the direction argument.
                Path path = new Path(pathJson.getInt("CO2"), places, pathJson.getString("Direction"), line, lineCode, destination, provider);
                paths.add(path);
            }
        } catch (Exception e1) {
            Log.i("Erro", Objects.requireNonNull(e1.getMessage()));
        }

        // fica apenas com o percurso com mais paragens
        for (Path p : paths) {
            // Keeps the first path with the highest place count, since a later path replaces it
            // only when strictly longer: with counts 5, 8, 8 the first 8-place path wins. With no
            // paths, the result is an empty list.
            if (temp.isEmpty()) {
                temp.add(p);
            } else if (temp.get(0).getPlaces().size() < p.getPlaces().size()) {
                temp.clear();
                temp.add(p);
            }
        }

        return temp;
    }
}
