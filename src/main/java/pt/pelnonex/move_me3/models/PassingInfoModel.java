/*
 * Fetches stop arrival times and estimated trips from a remote service and turns the replies into
 * sorted PassingInfo lists or a single map summary. The constructor reads the server address,
 * timeout, namespace, user city and a per-city ticket from shared preferences once. Every request
 * method then uses the same envelope: a parameter map becomes JSON, is passed through
 * Security.encrypt, is wrapped with the platform and app version, and is sent through the
 * ComunicationManager under the "encryptedJSON" name. The reply's "encryptedMessage" field is
 * decrypted, each key of the resulting object is parsed as its own JSON object and mapped to
 * PassingInfo, and the list is sorted with PassingInfo.compareTo.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class PassingInfoModel {

    /**
     * Ticket for the user's city, or "-1" when none could be read; it is sent as the "ticket"
     * parameter of every request.
     */
    private String mTicket;
    /**
     * Built once in the constructor from the stored server settings and reused by every request
     * method.
     */
    ComunicationManager cm;
    private final Mapper mapper;
    private final String platform;
    private final String version;

    /**
     * Reads all settings up front, so a later change to the preferences only takes effect in a
     * newly built instance. The stored SERVER_TIMEOUT must be an integer string: with the ""
     * default, Integer.parseInt throws NumberFormatException and construction fails.
     */
    public PassingInfoModel(Context context, Mapper mapper) {
        SharedPreferenceManager sp_manager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);

        String server = sp_manager.getValue(KeyString.SERVER, "");
        int timeout = Integer.parseInt(sp_manager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = sp_manager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = sp_manager.getValue(KeyString.USER_CITY, "");
        cm = new ComunicationManager(server, timeout, namespace);
        this.mapper = mapper;
        platform = "Android";
        version = BuildConfig.VERSION_NAME;
        try {
            // TICKETS holds a JSON object keyed by city name. An empty or malformed value, or a
            // city with no entry, throws here and falls back to the "-1" ticket instead of failing
            // construction.
            JSONObject jsonTickets = new JSONObject(sp_manager.getValue(KeyString.TICKETS, ""));
            mTicket = jsonTickets.getString(city);
        } catch (Exception e) {
            mTicket = "-1";
        }

    }

    /**
     * Returns every arrival at the place that has a line code and a non-empty destination, ordered
     * by PassingInfo.compareTo; all other entries are dropped.
     */
    public ArrayList<PassingInfo> getPassingTimes(Place place) throws IOException, XmlPullParserException, JSONException {
        ArrayList<PassingInfo> temp = new ArrayList<>();
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String,String> aux = new HashMap<>();
        aux.put("ticket",  mTicket);
        aux.put("provider",  place.getProvider());
        // The id is sent as its string form by concatenation with "", because every value in this
        // map must be a String.
        aux.put("stopId",  place.getId() + "");
        aux.put("stopCode",  place.getCode());

        // Auxiliar Json object with the Hash Map
        message2send = new JSONObject(aux);
        // Encrypt message

        encryptedMessage = Security.encrypt(message2send.toString());

        // Prepare the final request
        request = new HashMap<>();
        // The outer request carries only the encrypted parameters, the fixed "Android" platform as
        // username, and the app version name; the server operation is chosen by the first argument
        // of the call below.
        request.put("encryptedMessage", encryptedMessage);
        request.put("username", platform);
        request.put("version", version);

        JSONObject resultJson;
        message2send = new JSONObject(request);
        resultJson = cm.comunicateRequestJSONObject("GetStopTimes", "encryptedJSON", message2send);
        // The reply must hold an "encryptedMessage" string; otherwise getString throws
        // JSONException to the caller.
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        JSONObject json = new JSONObject((unencryptedMessage));
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String currentKey = keys.next();
            // Each entry is read from the key itself, not from its value: the key string is parsed
            // as a JSON object and re-serialised before mapping, so a key that is not valid JSON
            // throws JSONException.
            JSONObject obj = new JSONObject(currentKey);

            PassingInfo pi = mapper.fromJson(obj.toString(), (PassingInfo.class));

            // An entry is kept only when it has a line code and its destination is not equal to
            // "".
            if(pi.getLineCode() != null && !pi.getDestination().equals(""))
                temp.add(pi);
        }

        //ordenar o arraylist de passing info
        temp.sort(PassingInfo::compareTo);

        // The list is in PassingInfo.compareTo order, so callers need not rely on the key
        // iteration order of the reply object.
        return temp;
    }

    public ArrayList<PassingInfo> getEstimatedTrip(String provider, long line, String direction, long id) throws IOException, JSONException, XmlPullParserException {
        ArrayList<PassingInfo> temp = new ArrayList<>();
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String,String> aux = new HashMap<>();
        aux.put("ticket",  mTicket);
        aux.put("provider",  provider);
        aux.put("line",  line + "");
        aux.put("direction", direction);
        aux.put("stopId",  id + "");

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
        // The reply is handled as in getPassingTimes, but the request goes to the GetEstimatedTrip
        // operation.
        resultJson = cm.comunicateRequestJSONObject("GetEstimatedTrip", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        JSONObject json = new JSONObject((unencryptedMessage));

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String currentKey = keys.next();

            JSONObject obj = new JSONObject(currentKey);
            PassingInfo pi = mapper.fromJson(obj.toString(), (PassingInfo.class));

            temp.add(pi);
        }

        // An empty reply object yields an empty list.
        if(temp.size() > 0) {
            //ordenar o arraylist de passing info
            temp.sort(PassingInfo::compareTo);
        }

        return temp;
    }

    /**
     * Sends the same GetStopTimes request as getPassingTimes but condenses the reply into one
     * MapPassingInfo for the place, holding its stop details and the first two arrivals. The
     * returned list always has exactly one element.
     */
    public ArrayList<MapPassingInfo> getMapPassingTimes(Place place) throws IOException, XmlPullParserException, JSONException {
        JSONObject message2send;
        String encryptedMessage;
        HashMap<String, String> request;

        // Auxiliar Hash Map
        HashMap<String,String> aux = new HashMap<>();
        aux.put("ticket",  mTicket);
        aux.put("provider",  place.getProvider());
        aux.put("stopId",  place.getId() + "");
        aux.put("stopCode",  place.getCode());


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
        resultJson = cm.comunicateRequestJSONObject("GetStopTimes", "encryptedJSON", message2send);
        String encryptedResult = resultJson.getString("encryptedMessage");

        String unencryptedMessage = Security.decrypt(encryptedResult);

        MapPassingInfo passingInfo = new MapPassingInfo();

        // Stop details come from the argument, not the reply, so they are filled in even when no
        // arrivals come back.
        passingInfo.setProvider(place.getProvider());
        passingInfo.setStopName(place.getName());
        passingInfo.setStopCode(place.getCode());
        passingInfo.setStopId(place.getId());
        // LatLng takes latitude then longitude, so getCoordX supplies the latitude and getCoordY
        // the longitude.
        passingInfo.setStopCoords(new LatLng(place.getCoordX(), place.getCoordY()));


        JSONObject json = new JSONObject((unencryptedMessage));
        ArrayList<PassingInfo> temp = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String currentKey = keys.next();

            JSONObject obj = new JSONObject(currentKey);
            PassingInfo pi = mapper.fromJson(obj.toString(), (PassingInfo.class));

            // Uses the same filter as getPassingTimes: a line code is required and the destination
            // must not be "".
            if(pi.getLineCode() != null && !pi.getDestination().equals(""))
                temp.add(pi);

        }

        //ordenar o arraylist de passing info para que o primeiro seja o mais proximo
        temp.sort(PassingInfo::compareTo);

        // Because the list is sorted first, index 0 is the entry compareTo ranks first and index 1
        // the next. With two or more entries both slots are filled and the rest are ignored; with
        // exactly one entry, the second slot gets placeholders.
        if(temp.size() > 0){

            if(temp.size() > 1){
                passingInfo.setFirst_line(temp.get(0).getLineCode());
                passingInfo.setFirst_destination(temp.get(0).getDestination());
                passingInfo.setFirst_duration(temp.get(0).getDuration());
                passingInfo.setFirst_duration_isRealTime(temp.get(0).getIsRealTime());
                passingInfo.setSecond_line(temp.get(1).getLineCode());
                passingInfo.setSecond_destination(temp.get(1).getDestination());
                passingInfo.setSecond_duration(temp.get(1).getDuration());
                passingInfo.setSecond_duration_isRealTime(temp.get(1).getIsRealTime());
            } else {
                passingInfo.setFirst_line(temp.get(0).getLineCode());
                passingInfo.setFirst_destination(temp.get(0).getDestination());
                passingInfo.setFirst_duration(temp.get(0).getDuration());
                passingInfo.setFirst_duration_isRealTime(temp.get(0).getIsRealTime());
                // Placeholder for a missing arrival: empty line and destination, a duration of
                // -1f, and not real-time.
                passingInfo.setSecond_line("");
                passingInfo.setSecond_destination("");
                passingInfo.setSecond_duration(-1f);
                passingInfo.setSecond_duration_isRealTime(false);
            }
        } else {
            passingInfo.setFirst_line("");
            // With no arrivals, the first destination is the marker "empty" rather than "", while
            // every other field takes the usual placeholders.
            passingInfo.setFirst_destination("empty");
            passingInfo.setFirst_duration(-1f);
            passingInfo.setFirst_duration_isRealTime(false);
            passingInfo.setSecond_line("");
            passingInfo.setSecond_destination("");
            passingInfo.setSecond_duration(-1f);
            passingInfo.setSecond_duration_isRealTime(false);
        }

        ArrayList<MapPassingInfo> res = new ArrayList<>();
        res.add(passingInfo);

        return res;
    }
}
