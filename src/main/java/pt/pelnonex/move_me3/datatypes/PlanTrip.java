/*
 * Holds one planned journey that Gson fills from JSON, mapping the capitalised keys onto fields
 * and parsing both timestamps with DateDeserializer. The journey's legs are SubPlanTrip objects in
 * segments and its fares are FareTicket objects. Apart from the constructor, the class only
 * exposes these values through getters.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.pelnonex.move_me3.util.serialization.gson.DateDeserializer;

public class PlanTrip {

    @SerializedName("Name")
    private final String name;
    @JsonAdapter(DateDeserializer.class)
    @SerializedName("DepartureTime")
    private final Date departure;
    @JsonAdapter(DateDeserializer.class)
    @SerializedName("ArrivalTime")
    private final Date arrival;
    @SerializedName("StartPlace")
    private final Place origin;
    @SerializedName("EndPlace")
    private final Place destination;
    @SerializedName("Changes")
    private final int changes;
    @SerializedName("SubTrips")
    private final ArrayList<SubPlanTrip> segments;
    @SerializedName("TotalDistance")
    private final int totalDistance;
    @SerializedName("Price")
    private final float price;
    @SerializedName("FareTickets")
    private final ArrayList<FareTicket> fareTickets;

    /**
     * The segments list is stored as passed, so later changes by the caller show through
     * getSegments. fareTickets is copied into a new ArrayList, but the FareTicket elements are
     * shared. A null fareTickets makes the copy throw NullPointerException.
     */
    public PlanTrip(String name, Date departure, Date arrival, Place origin, Place destination, int changes, ArrayList<SubPlanTrip> segments, int totalDistance, float price, final List<FareTicket> fareTickets) {
        this.name = name;
        this.departure = departure;
        this.arrival = arrival;
        this.origin = origin;
        this.destination = destination;
        this.changes = changes;
        this.segments = segments;
        this.totalDistance = totalDistance;
        this.price = price;
        this.fareTickets = new ArrayList<>(fareTickets);
    }

    public String getName() {
        // Callers get an empty string instead of null when the JSON had no Name.
        return name == null ? "" : name;
    }

    public Date getDeparture() {
        return departure;
    }

    public Date getArrival() {
        return arrival;
    }

    public Place getOrigin() {
        return origin;
    }

    public Place getDestination() {
        return destination;
    }

    public int getChanges() {
        return changes;
    }

    public ArrayList<SubPlanTrip> getSegments() {
        return segments;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public float getPrice() {
        return price;
    }

    public ArrayList<FareTicket> getFareTickets() {
        return fareTickets;
    }
}
