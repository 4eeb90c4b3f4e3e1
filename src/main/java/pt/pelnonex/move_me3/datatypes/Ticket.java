/*
 * A read-only fare option that Gson fills from capitalised JSON keys. A missing name reads as ""
 * through getName, and missing numbers stay 0.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

public class Ticket {

    @SerializedName("Name")
    private String name;
    @SerializedName("NrChanges")
    private int nrChanges;
    /**
     * From and To keep the raw long values from the JSON; no conversion happens here.
     */
    @SerializedName("From")
    private long from;
    @SerializedName("To")
    private long to;
    @SerializedName("Distance")
    private int distance;
    @SerializedName("Duration")
    private int duration;
    @SerializedName("Price")
    private double price;
    @SerializedName("Currency")
    private Currency currency;


    public String getName() {
        return name == null ? "" : name;
    }

    public int getNrChanges() {
        return nrChanges;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public double getPrice() {
        return price;
    }

    public Currency getCurrency() {
        return currency;
    }
}
