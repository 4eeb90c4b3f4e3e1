/*
 * Holds the passings of one vehicle trip for a day type and crosses Android component boundaries
 * as a Parcelable. The compare methods supply orderings for sorting trips: by time at a stop code,
 * by time at a stop order, or by number of passings with the longest first. hasExceptions and
 * getExceptions gather the PassingException notes attached to the passings.
 */
package pt.pelnonex.move_me3.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.TreeMap;

public class Trip implements Parcelable {
    /**
     * Parcelable needs this static CREATOR; it rebuilds a Trip through the Parcel constructor.
     */
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel source) {
            return new Trip(source);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
    private final String dayType;
    private final ArrayList<PassingInfo> passingInfos;

    /**
     * Reads in the same order writeToParcel writes: the dayType string, then the typed PassingInfo
     * list. Changing one order without the other mixes up the data.
     */
    protected Trip(Parcel in) {
        this.dayType = in.readString();
        this.passingInfos = in.createTypedArrayList(PassingInfo.CREATOR);
    }

    public Trip() {
        this.dayType = "";
        this.passingInfos = new ArrayList<>();
    }

    public Trip(String dayType, ArrayList<PassingInfo> passingInfos) {
        this.dayType = dayType;
        this.passingInfos = passingInfos;
    }

    public String getDayType() {
        return dayType == null ? "" : dayType;
    }

    public ArrayList<PassingInfo> getPassingInfos() {
        return passingInfos;
    }

    /**
     * In each trip it uses the last passing whose stop code equals stopCode. A trip with no match
     * falls back to the timestamp of a freshly built PassingInfo. A passing with a null stop code
     * throws, because equals is called on it.
     */
    public int compareToByStopCode(Trip other, String stopCode) {
        PassingInfo thisPassingInfoByStopCode = new PassingInfo();
        PassingInfo otherPassingInfoByStopCode = new PassingInfo();
        for (PassingInfo p : this.getPassingInfos())
            if (p.getStopCode().equals(stopCode))
                thisPassingInfoByStopCode = p;
        for (PassingInfo p : other.getPassingInfos())
            if (p.getStopCode().equals(stopCode))
                otherPassingInfoByStopCode = p;
        return Integer.compare(thisPassingInfoByStopCode.getTimeStamp(), otherPassingInfoByStopCode.getTimeStamp());
    }

    public int compareToByPassingsDescending(Trip other) {
        // The arguments are swapped to get descending order. If this has 3 passings and other has
        // 5, compare(5, 3) returns 1, so this sorts after other.
        return Integer.compare(other.passingInfos.size(), this.passingInfos.size());
    }

    /**
     * Works like compareToByStopCode but matches on getOrder. The last match wins, and a trip with
     * no match uses a fresh PassingInfo's timestamp.
     */
    public int compareToByStopOrder(Trip other, int stopOrder) {
        PassingInfo thisPassingInfoByStopOrder = new PassingInfo();
        PassingInfo otherPassingInfoByStopOrder = new PassingInfo();
        for (PassingInfo p : this.getPassingInfos())
            if (p.getOrder() == stopOrder)
                thisPassingInfoByStopOrder = p;
        for (PassingInfo p : other.getPassingInfos())
            if (p.getOrder() == stopOrder)
                otherPassingInfoByStopOrder = p;
        return Integer.compare(thisPassingInfoByStopOrder.getTimeStamp(), otherPassingInfoByStopOrder.getTimeStamp());
    }

    public boolean hasExceptions() {
        for (final PassingInfo passingInfo : passingInfos) {
            if (!passingInfo.getExceptions().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans passings in list order and keeps only the first text seen for each identifier. The
     * TreeMap returns the identifiers in sorted order.
     */
    public TreeMap<String, String> getExceptions() {
        final TreeMap<String, String> exceptions = new TreeMap<>();
        for (final PassingInfo passingInfo : passingInfos) {
            if (!passingInfo.getExceptions().isEmpty()) {
                for (PassingException exception : passingInfo.getExceptions()) {
                    if (!exceptions.containsKey(exception.getIdentifier())) {
                        exceptions.put(exception.getIdentifier(), exception.getText());
                    }
                }
            }
        }
        return exceptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the field order that the Parcel constructor reads.
        dest.writeString(this.dayType);
        dest.writeTypedList(this.passingInfos);
    }
}
