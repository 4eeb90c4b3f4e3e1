/*
 * Gathers the parameters of a trip query through setters and turns them into a JSONObject with
 * toJSONObject. Each Track in the route serialises itself and is nested in a JSON array. Fields
 * never set keep Java defaults, except maxResultTrips, username and the two lists.
 */
package pt.pelnonex.move_me3.datatypes;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    private Date startTime;
    private Date endTime;
    private Boolean isArrivalTime, userChangedTime, userChangedDate;
    private RequestType type;
    private ArrayList<Track> route = new ArrayList<>();
    private Preferences preference;
    /**
     * Sent as 5 unless setMaxResultTrips is called.
     */
    private int maxResultTrips = 5;
    private int savedTripId;
    private String ticket, ip;
    private String username = "Anonymous";
    private ArrayList<String> providers = new ArrayList<>();
    private int optionSelected, maximumRadius, walkSpeed;

    public Request() {
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    public void setRoute(ArrayList<Track> route) {
        this.route = route;
    }

    public void setPreference(Preferences preference) {
        this.preference = preference;
    }

    public void setMaxResultTrips(int maxResultTrips) {
        this.maxResultTrips = maxResultTrips;
    }

    public void setSavedTripId(int savedTripId) {
        this.savedTripId = savedTripId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setArrivalTime(Boolean arrivalTime) {
        isArrivalTime = arrivalTime;
    }

    public void setUserChangedTime(Boolean userChangedTime) {
        this.userChangedTime = userChangedTime;
    }

    public void setUserChangedDate(Boolean userChangedDate) {
        this.userChangedDate = userChangedDate;
    }

    public void setOptionSelected(int optionSelected) {
        this.optionSelected = optionSelected;
    }

    public void setProviders(ArrayList<String> providers) {
        this.providers = providers;
    }

    public void setMaximumRadius(int maximumRadius) {
        this.maximumRadius = maximumRadius;
    }

    public void setWalkSpeed(int walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    /**
     * preference and type must be set first, because their ordinals are read unconditionally and a
     * null throws NullPointerException. route and providers must be non-null lists; they start
     * empty. Enums are sent by position, so reordering their constants changes the numbers sent.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ticket", ticket);
        json.put("preference", preference.ordinal());

        if (startTime != null) {
            // Writes the time as epoch milliseconds inside /Date(...)/, with a backslash before
            // each slash. For example, 1000 ms gives the string \/Date(1000)\/.
            json.put("startTime", "\\/Date(" + startTime.getTime() + ")\\/");
        } else json.put("startTime", null);

        if (endTime != null) {
            json.put("endTime", "\\/Date(" + endTime.getTime() + ")\\/");
        } else json.put("endTime", null);

        json.put("type", type.ordinal());
        json.put("maxResultTrips", maxResultTrips);
        json.put("savedTripId", savedTripId);
        json.put("username", username);

        JSONArray routeJSONList = new JSONArray();
        for (Track t : route) {
            JSONObject jsonTrack = t.toJSONObject();
            routeJSONList.put(jsonTrack);
        }

        json.put("route", routeJSONList);
        JSONArray providersList = new JSONArray();
        for (String s : providers) providersList.put(s);
        // Key casing is mixed: Providers, MaximumRadius and WalkSpeed are capitalised, while the
        // earlier keys start lower case.
        json.put("Providers", providersList);

        json.put("MaximumRadius", maximumRadius);
        json.put("WalkSpeed", walkSpeed);

        return json;

    }

    /**
     * Sent by ordinal: RouteFinder is 0, RouteBuilder is 1 and RealTimeTracking is 2.
     */
    public enum RequestType {
        RouteFinder,
        RouteBuilder,
        RealTimeTracking
    }

    /**
     * Sent by ordinal from OptimiseArrivalTime as 0 to OptimiseWalkTime as 4. New constants must
     * go at the end to keep the existing numbers.
     */
    public enum Preferences {
        OptimiseArrivalTime,
        OptimiseChanges,
        OptimiseDuration,
        OptimiseWaitTime,
        OptimiseWalkTime
    }
}
