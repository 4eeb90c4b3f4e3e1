/*
 * Fetches the trips on a line, a single trip, and calculated journey plans from the configured
 * server. Each call builds an inner JSON of the per-city ticket and its parameters, encrypts it,
 * and wraps it with platform and app version. It sends this through the shared ComunicationManager
 * under a named operation and decrypts the reply's encryptedMessage. Trip replies are arrays of
 * objects holding a DayType and a Passings array. The injected Mapper turns the passings into
 * PassingInfo lists sorted by order, and turns the plan reply straight into PlanTrip objects.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class TripModel {
    /**
     * Injected deserialiser that builds the PassingInfo and PlanTrip lists from JSON text.
     */
    private final Mapper mapper;
    private final String mTicket;
    private final ComunicationManager cm;
    private final String platform;
    private final String version;

    public TripModel(Context context, Mapper mapper) {
        SharedPreferenceManager preferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        String link = preferenceManager.getValue(KeyString.SERVER, "");

        // Throws NumberFormatException when the stored timeout is empty or not numeric.
        int timeout = Integer.parseInt(preferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String namespace = preferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String city = preferenceManager.getValue(KeyString.USER_CITY, "");

        cm = new ComunicationManager(link, timeout, namespace);

        this.mapper = mapper;

        platform = "Android";
        version = BuildConfig.VERSION_NAME;

        String ticket;
        try {
            JSONObject joAuth = new JSONObject(preferenceManager.getValue(KeyString.TICKETS, ""));
            // The "-1" ticket is used when the TICKETS map is missing, unparsable or has no entry
            // for the city.
            ticket = joAuth.getString(city);
        } catch (Exception e) {
            ticket = "-1";
        }
        mTicket = ticket;
    }

    public ArrayList<Trip> getTripsByLine(long lineID, String direction, String scheds) throws IOException, JSONException, XmlPullParserException {
        String response;

        ArrayList<Trip> passingInfoSet = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        map.put("ticket", mTicket);
        map.put("line", lineID + "");
        map.put("direction", direction);
        // direction and scheds are passed on as given; nothing here checks their format.
        map.put("scheds", scheds);

        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());

        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetTripsByLine", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        JSONArray data = new JSONArray(response);

        // One Trip is built per reply element. For example, two elements each with a Passings
        // array give two Trips, each holding its passings sorted by order and tagged with that
        // element's DayType.
        for (int k = 0; k < data.length(); k++) {
            JSONObject value = data.getJSONObject(k);
            JSONArray list = value.getJSONArray("Passings");
            List<PassingInfo> pis = mapper.fromJsonArray(list.toString(), PassingInfo.class);
            // The sort runs on the list the mapper returned, and a copy of it goes into the Trip.
            pis.sort((p1, p2) -> p1.compareToByOrder(p2.getOrder()));
            passingInfoSet.add(new Trip(value.getString("DayType"), new ArrayList<>(pis)));
        }

        return passingInfoSet;
    }

    public ArrayList<Trip> getTrip(String passingTimeId) throws IOException, XmlPullParserException, JSONException {

        String response;

        ArrayList<Trip> passingInfoSet = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        map.put("ticket", mTicket);
        map.put("trip", passingTimeId);

        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());

        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetTrip", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);
        JSONArray data = new JSONArray(response);


        // Only the first reply element is read. An empty array makes getJSONObject throw
        // JSONException, and any further elements are ignored.
        JSONObject value = data.getJSONObject(0);
        JSONArray list = value.getJSONArray("Passings");

        // Here the mapper's list is copied before sorting, unlike in getTripsByLine, which sorts
        // it in place.
        List<PassingInfo> pis = new ArrayList<>(mapper.fromJsonArray(list.toString(), PassingInfo.class));
        pis.sort((p1, p2) -> p1.compareToByOrder(p2.getOrder()));
        passingInfoSet.add(new Trip(value.getString("DayType"), new ArrayList<>(pis)));


        return passingInfoSet;
    }

    /**
     * Gets a calculated trip for the indicated Request.
     *
     * @param aRequest Object containing information about the Request.
     * @return PlanTrip - gets the calculated Planned Trip for the indicated Request.
     * @throws IOException            - if there is any problem parsing the request.
     * @throws XmlPullParserException - if there is any problem parsing the request.
     * @throws JSONException          - if there is any problem parsing the request.
     */
    public ArrayList<PlanTrip> calculateTrip(Request aRequest) throws IOException, XmlPullParserException, JSONException {
        String response;

        Map<String, String> map = new HashMap<>();
        // The request is serialised to a string, every pair of consecutive backslashes is removed
        // from it, and the result is nested as a string value in the inner JSON.
        map.put("request", aRequest.toJSONObject().toString().replace("\\\\", ""));
        map.put("ticket", mTicket);
        // Unlike the other calls here, the platform also goes inside the encrypted payload, not
        // only in the envelope.
        map.put("username", platform);

        String encryptedJsonStr = Security.encrypt(new JSONObject(map).toString());

        Map<String, String> map1 = new HashMap<>();
        map1.put("encryptedMessage", encryptedJsonStr);
        map1.put("username", platform);
        map1.put("version", version);

        JSONObject request = new JSONObject(map1);

        JSONObject resultJson = cm.comunicateRequestJSONObject("CalculateTrip", "encryptedJSON", request);
        response = resultJson.getString("encryptedMessage");
        response = Security.decrypt(response);

        // The decrypted reply is read directly as a JSON array of PlanTrip and copied into a new
        // ArrayList.
        return new ArrayList<>(mapper.fromJsonArray(response, PlanTrip.class));
    }
}
