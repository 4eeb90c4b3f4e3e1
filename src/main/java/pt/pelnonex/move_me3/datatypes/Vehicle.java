/*
 * Holds one vehicle position record that Gson reads, with each SerializedName key mapping a
 * capitalised JSON field onto a final field. The no-argument constructor gives every field a
 * default, so a field absent from the JSON keeps zero or an empty string.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

public class Vehicle {
    @SerializedName(value="Number")
    private final int number;

    @SerializedName(value="LineCode")
    private final String lineCode;

    @SerializedName(value="Direction")
    private final int direction;

    @SerializedName(value="TripIdentifier")
    private final String tripIdentifier;

    @SerializedName(value="Latitude")
    private final double latitude;

    @SerializedName(value="Longitude")
    private final double longitude;

    public Vehicle() {
        this.number = 0;
        this.lineCode = "";
        this.direction = 0;
        this.tripIdentifier = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Returns an empty string when the JSON held an explicit null, so callers can compare or
     * display the line code without a null check.
     */
    public String getLineCode() {
        if(lineCode == null) {
            return "";
        }
        return lineCode;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Same null-to-empty rule as getLineCode.
     */
    public String getTripIdentifier() {
        if(tripIdentifier == null){
            return "";
        }
        return tripIdentifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
