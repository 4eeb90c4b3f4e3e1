/*
 * One vehicle passage of a line at a stop, mapped from JSON keys such as "StopCode" and "Duration"
 * and sent between Android components as a Parcelable. Three orderings exist: natural order by
 * duration, compareToByOrder by stop sequence with timestamp as tie-break, and
 * compareToByTimeStamp alone. Most string getters turn null into an empty string, and toString
 * strips any prefix up to the first underscore from name and stop code. msg and isSelected carry
 * the Exclude marker yet still go through the Parcel.
 */
package pt.pelnonex.move_me3.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.pelnonex.move_me3.util.serialization.Exclude;

public class PassingInfo implements Comparable<PassingInfo>, Parcelable {

    @SerializedName("Id")
    private long id;
    @SerializedName("Destination")
    private String destination;
    @SerializedName("DestinationId")
    private String destinationId;
    /**
     * Final, so every constructor must set it; the no-arg one uses "" and the others take it as
     * given.
     */
    @SerializedName("StopCode")
    private final String stopCode;
    @SerializedName("StopId")
    private long stopId;
    @SerializedName("Name")
    private String name;
    @SerializedName("LineId")
    private long lineId;
    @SerializedName("LineCode")
    private String lineCode;
    @Exclude
    private ArrayList<Message> msg;
    @SerializedName("NrVehicle")
    private int nrVehicle;
    @SerializedName("TimeStamp")
    private int timeStamp;
    @SerializedName("Duration")
    private float duration;
    @SerializedName("Direction")
    private int direction;
    @SerializedName("X")
    private String x;
    @SerializedName("Y")
    private String y;
    @SerializedName("Order")
    private int order;
    @SerializedName("GPSStop")
    private Boolean gpsStop;
    /**
     * Defaults to false, and isSelected to true, before any constructor body runs; the Parcel
     * constructor then overwrites both.
     */
    @SerializedName("IsRT")
    private Boolean isRealTime = false;
    @Exclude
    private Boolean isSelected = true;
    @SerializedName("Exceptions")
    private ArrayList<PassingException> exceptions = new ArrayList<>();
    @SerializedName("VehicleTrip")
    private String vehicleTrip;

    /**
     * Sets destinationId, destination and stopCode to "" and gpsStop to false; the ids stay 0, and
     * msg and vehicleTrip stay null.
     */
    public PassingInfo() {
        destinationId = "";
        destination = "";
        stopCode = "";
        gpsStop = false;
    }

    /**
     * Builds a stop-sequence entry: destination, lineCode and gpsStop stay null, so getDestination
     * and getLineCode return "" and getGpsStop returns null.
     */
    public PassingInfo(long stopId, String stopCode, String stopName, int stopSequence) {
        this.stopId = stopId;
        this.stopCode = stopCode;
        this.name = stopName;
        this.order = stopSequence;
    }

    /**
     * id, stopId and lineId stay 0, vehicleTrip stays null and exceptions keeps the empty default
     * list.
     */
    public PassingInfo(String destination, String destinationId, String stopCode, String name, String lineCode, ArrayList<Message> msg, int nrVehicle, int timeStamp, float duration, int direction, String x, String y, int stopSequence, Boolean gpsStop) {
        this.destination = destination;
        this.destinationId = destinationId;
        this.stopCode = stopCode;
        this.name = name;
        this.lineCode = lineCode;
        this.msg = msg;
        this.nrVehicle = nrVehicle;
        this.timeStamp = timeStamp;
        this.duration = duration;
        this.direction = direction;
        this.x = x;
        this.y = y;
        this.order = stopSequence;
        this.gpsStop = gpsStop;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must go in the same place in the other, or every later value is misread.
     */
    protected PassingInfo(Parcel in) {
        id = in.readLong();
        destination = in.readString();
        destinationId = in.readString();
        stopCode = in.readString();
        stopId = in.readLong();
        name = in.readString();
        lineId = in.readLong();
        lineCode = in.readString();
        msg = in.createTypedArrayList(Message.CREATOR);
        nrVehicle = in.readInt();
        timeStamp = in.readInt();
        duration = in.readFloat();
        direction = in.readInt();
        x = in.readString();
        y = in.readString();
        order = in.readInt();

        // Decodes the writer's tri-state byte: 0 gives null, 1 gives true, and any other value,
        // such as 2, gives false.
        byte tmpGpsStop = in.readByte();
        gpsStop = tmpGpsStop == 0 ? null : tmpGpsStop == 1;

        byte tmpIsRealTime = in.readByte();
        isRealTime = tmpIsRealTime == 0 ? null : tmpIsRealTime == 1;

        byte tmpIsSelected = in.readByte();
        isSelected = tmpIsSelected == 0 ? null : tmpIsSelected == 1;

        exceptions = in.createTypedArrayList(PassingException.CREATOR);

        vehicleTrip = in.readString();
    }

    public static final Creator<PassingInfo> CREATOR = new Creator<PassingInfo>() {
        @Override
        public PassingInfo createFromParcel(Parcel in) {
            return new PassingInfo(in);
        }

        @Override
        public PassingInfo[] newArray(int size) {
            return new PassingInfo[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getDestination() {
        return destination == null ? "" : destination;
    }

    public String getDestinationId() {
        return destinationId == null ? "" : destinationId;
    }

    public String getStopCode() {
        return stopCode == null ? "" : stopCode;
    }

    public long getStopId() {
        return stopId;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public long getLineId() {
        return lineId;
    }

    public String getLineCode() {
        return lineCode == null ? "" : lineCode;
    }

    public int getNrVehicle() {
        return nrVehicle;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Unlike the name and code getters, x and y are returned as stored and may be null.
     */
    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Boolean getGpsStop() {
        return gpsStop;
    }

    public ArrayList<Message> getMsg() {
        return msg;
    }

    public Boolean getIsRealTime() {
        return isRealTime;
    }

    public void setIsRealTime(Boolean isRealTime) {
        this.isRealTime = isRealTime;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    /**
     * Sorts the stored list in place by identifier, ignoring case, on every call and returns that
     * same list, so callers see and can change the internal state; every identifier must be
     * non-null for compareToIgnoreCase.
     */
    public ArrayList<PassingException> getExceptions() {
        exceptions.sort((o1, o2) -> o1.getIdentifier().compareToIgnoreCase(o2.getIdentifier()));
        return exceptions;
    }

    public String getVehicleTrip() {
        return vehicleTrip;
    }

    /**
     * Natural order is by predicted duration: an entry with 3.5 sorts before one with 7.0, and
     * Float.compare places NaN after every number.
     */
    @Override
    public int compareTo(PassingInfo passingInfo) {
        return Float.compare(duration, passingInfo.getDuration());
    }

    /**
     * Compares this entry's stop sequence with a raw sequence number, e.g. order 4 against 6 gives
     * a negative result.
     */
    public int compareToByOrder(int order) {
        return Integer.compare(this.order, order);
    }

    /**
     * Example: both entries at order 3 with timestamps 100 and 90 fall through to
     * compareToByTimeStamp, which returns a positive value, so this entry sorts after.
     */
    public int compareToByOrder(PassingInfo passingInfo) {
        if (order > passingInfo.getOrder())
            return 1;

        if (order < passingInfo.getOrder())
            return -1;

        // only if order is the same, we verify timestamp to sort the list properly
        return compareToByTimeStamp(passingInfo);
    }

    public int compareToByTimeStamp(PassingInfo passingInfo) {
        return Integer.compare(timeStamp, passingInfo.getTimeStamp());
    }

    /**
     * Example: name "A_Central" and stop code "A_CTR" give "Central [CTR]"; when both strip to the
     * same text, only the name is shown.
     */
    @Override
    public String toString() {
        String tmpName = RemoveTagNames(getName());
        String tmpStopCode = RemoveTagNames(getStopCode());

        if (tmpName.equals(tmpStopCode)) {
            return tmpName;
        } else {
            return tmpName + " [" + tmpStopCode + "]";
        }
    }

    /**
     * Drops everything up to and including the first underscore, but only when it is past index 0:
     * "AB_C_D" becomes "C_D" and "_X" is returned unchanged. A null argument would throw, but
     * toString passes the null-safe getters.
     */
    public String RemoveTagNames(String name) {
        int pos = name.indexOf("_");
        if (pos > 0)
            name = name.substring(pos + 1);
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(destination);
        dest.writeString(destinationId);
        dest.writeString(stopCode);
        dest.writeLong(stopId);
        dest.writeString(name);
        dest.writeLong(lineId);
        dest.writeString(lineCode);
        // A null msg is written as an absent list, which createTypedArrayList reads back as null.
        dest.writeTypedList(msg);
        dest.writeInt(nrVehicle);
        dest.writeInt(timeStamp);
        dest.writeFloat(duration);
        dest.writeInt(direction);
        dest.writeString(x);
        dest.writeString(y);
        dest.writeInt(order);
        // 0 = null, 1 = true, 2 = false
        dest.writeByte((byte) (gpsStop == null ? 0 : gpsStop ? 1 : 2));
        dest.writeByte((byte) (isRealTime == null ? 0 : isRealTime ? 1 : 2));
        dest.writeByte((byte) (isSelected == null ? 0 : isSelected ? 1 : 2));
        dest.writeTypedList(exceptions);
        dest.writeString(vehicleTrip);
    }
}
