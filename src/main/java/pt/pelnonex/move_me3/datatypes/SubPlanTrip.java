/*
 * One leg of a planned trip, filled only by Gson. It has no explicit constructor, so fields whose
 * keys are absent keep 0 or null. Both timestamps go through DateDeserializer, and the leg's mode
 * is read as "0" for walking or "1" for public transport.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import pt.pelnonex.move_me3.util.serialization.Exclude;
import pt.pelnonex.move_me3.util.serialization.gson.DateDeserializer;

public class SubPlanTrip {

    @SerializedName("Id")
    private long id;
    @SerializedName("TramId")
    private int tramId;
    @SerializedName("InfoPubId")
    private int infoPubId;
    @SerializedName("LineCode")
    private String lineCode;
    /**
     * Marked with the project's Exclude annotation; getMsg returns "" while it is null.
     */
    @Exclude
    private String msg;
    @SerializedName("Provider")
    private String providerName;
    @SerializedName("StayMinutes")
    private float stayMinutes;
    @SerializedName("Order")
    private int order;
    @JsonAdapter(DateDeserializer.class)
    @SerializedName("DepartureTime")
    private Date departure;
    @JsonAdapter(DateDeserializer.class)
    @SerializedName("ArrivalTime")
    private Date arrival;
    @SerializedName("Passings")
    private List<PassingInfo> passings;
    @SerializedName("MeanOfTransp")
    private MeansOfTransport meanOfTransp;
    /**
     * Has no SerializedName, so Gson reads it from the key "distance".
     */
    private int distance;


    public long getId() {
        return id;
    }

    public int getTramId() {
        return tramId;
    }

    public int getInfoPubId() {
        return infoPubId;
    }

    /**
     * The String getters return "" in place of null. getDeparture, getArrival, getPassings and
     * getMeanOfTransp can still return null.
     */
    public String getLineCode() {
        return lineCode == null ? "" : lineCode;
    }

    public String getMsg() {
        return msg == null ? "" : msg;
    }

    public String getProviderName() {
        return providerName == null ? "" : providerName;
    }

    public float getStayMinutes() {
        return stayMinutes;
    }

    public int getOrder() {
        return order;
    }

    public Date getDeparture() {
        return departure;
    }

    public Date getArrival() {
        return arrival;
    }

    public List<PassingInfo> getPassings() {
        return passings;
    }

    public MeansOfTransport getMeanOfTransp() {
        return meanOfTransp;
    }

    public int getDistance() {
        return distance;
    }

    public enum MeansOfTransport {
        /**
         * Gson matches these JSON strings to the constants. Any other value leaves meanOfTransp
         * null.
         */
        @SerializedName("0")
        Walking,
        @SerializedName("1")
        PublicTransp
    }
}
