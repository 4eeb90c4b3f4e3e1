/*
 * Mutable holder for one stop on a map: its provider, name, code, id and coordinates, plus up to
 * two upcoming passings, each with line, direction, destination, duration and a real-time flag,
 * and a hasPassingTimes flag. It is filled either through the full constructor or through the
 * no-arg constructor followed by setters. equals and hashCode cover the same sixteen fields, so
 * any new field must be added to the constructor, equals and hashCode together.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public class MapPassingInfo {
    private String provider, stopName, stopCode;
    /**
     * Primitive, so an instance built with the no-arg constructor starts at 0, not null.
     */
    private long stopId;
    /**
     * Compared with LatLng's own equals, which checks latitude and longitude values.
     */
    private LatLng stopCoords;

    private String first_line, first_line_direction, first_destination;
    /**
     * Boxed, so it can be null when there is no passing; Objects.equals and Objects.hash accept
     * that null.
     */
    private Float first_duration;
    /**
     * Defaults to false; it is meaningful only alongside first_duration.
     */
    private boolean first_duration_isRealTime;

    private String second_line, second_line_direction, second_destination;
    /**
     * Same null rules as first_duration, applied to the second passing.
     */
    private Float second_duration;
    private boolean second_duration_isRealTime;

    /**
     * Defaults to false, independent of whether the duration fields are set.
     */
    private boolean hasPassingTimes;

    /**
     * Leaves every reference null, stopId 0 and all flags false until setters run.
     */
    public MapPassingInfo() {
    }

    /**
     * The arguments come in long same-typed runs of Strings and of booleans, so swapping two
     * neighbours compiles silently. Keep the order provider, stop, first passing, second passing,
     * flag.
     */
    public MapPassingInfo(String provider, String stopName, String stopCode, long stopId, LatLng stopCoords, String first_line, String first_line_direction, String first_destination, Float first_duration, boolean first_duration_isRealTime, String second_line, String second_line_direction, String second_destination, Float second_duration, boolean second_duration_isRealTime, boolean hasPassingTimes) {
        this.provider = provider;
        this.stopName = stopName;
        this.stopCode = stopCode;
        this.stopId = stopId;
        this.stopCoords = stopCoords;
        this.first_line = first_line;
        this.first_line_direction = first_line_direction;
        this.first_destination = first_destination;
        this.first_duration = first_duration;
        this.first_duration_isRealTime = first_duration_isRealTime;
        this.second_line = second_line;
        this.second_line_direction = second_line_direction;
        this.second_destination = second_destination;
        this.second_duration = second_duration;
        this.second_duration_isRealTime = second_duration_isRealTime;
        this.hasPassingTimes = hasPassingTimes;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        // Every setter changes equals and hashCode, so an instance must not be mutated while it
        // serves as a key in a hash-based set or map.
        this.provider = provider;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getStopCode() {
        return stopCode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public long getStopId() {
        return stopId;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public LatLng getStopCoords() {
        return stopCoords;
    }

    public void setStopCoords(LatLng stopCoords) {
        this.stopCoords = stopCoords;
    }

    public String getFirst_line() {
        return first_line;
    }

    public void setFirst_line(String first_line) {
        this.first_line = first_line;
    }

    public String getFirst_line_direction() {
        return first_line_direction;
    }

    public void setFirst_line_direction(String first_line_direction) {
        this.first_line_direction = first_line_direction;
    }

    public String getFirst_destination() {
        return first_destination;
    }

    public void setFirst_destination(String first_destination) {
        this.first_destination = first_destination;
    }

    public Float getFirst_duration() {
        return first_duration;
    }

    public void setFirst_duration(Float first_duration) {
        // Accepts null to clear the first passing's duration.
        this.first_duration = first_duration;
    }

    public boolean isFirst_duration_isRealTime() {
        return first_duration_isRealTime;
    }

    public void setFirst_duration_isRealTime(boolean first_duration_isRealTime) {
        this.first_duration_isRealTime = first_duration_isRealTime;
    }

    public String getSecond_line() {
        return second_line;
    }

    public void setSecond_line(String second_line) {
        this.second_line = second_line;
    }

    public String getSecond_line_direction() {
        return second_line_direction;
    }

    public void setSecond_line_direction(String second_line_direction) {
        this.second_line_direction = second_line_direction;
    }

    public String getSecond_destination() {
        return second_destination;
    }

    public void setSecond_destination(String second_destination) {
        this.second_destination = second_destination;
    }

    public Float getSecond_duration() {
        return second_duration;
    }

    public void setSecond_duration(Float second_duration) {
        // Accepts null to clear the second passing's duration.
        this.second_duration = second_duration;
    }

    public boolean isSecond_duration_isRealTime() {
        return second_duration_isRealTime;
    }

    public void setSecond_duration_isRealTime(boolean second_duration_isRealTime) {
        this.second_duration_isRealTime = second_duration_isRealTime;
    }

    public boolean isHasPassingTimes() {
        return hasPassingTimes;
    }

    public void setHasPassingTimes(boolean hasPassingTimes) {
        this.hasPassingTimes = hasPassingTimes;
    }

    /**
     * Two instances are equal when every field matches, so a list adapter sees changed passings.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MapPassingInfo that = (MapPassingInfo) obj;
        // Primitives are compared with == first and cheaply. Objects.equals then handles null
        // references, and for Float it compares bit patterns, so NaN equals NaN while 0.0f and
        // -0.0f differ.
        return stopId == that.stopId && first_duration_isRealTime == that.first_duration_isRealTime && second_duration_isRealTime == that.second_duration_isRealTime && hasPassingTimes == that.hasPassingTimes
                && Objects.equals(provider, that.provider) && Objects.equals(stopName, that.stopName) && Objects.equals(stopCode, that.stopCode) && Objects.equals(stopCoords, that.stopCoords)
                && Objects.equals(first_line, that.first_line) && Objects.equals(first_line_direction, that.first_line_direction) && Objects.equals(first_destination, that.first_destination) && Objects.equals(first_duration, that.first_duration)
                && Objects.equals(second_line, that.second_line) && Objects.equals(second_line_direction, that.second_line_direction) && Objects.equals(second_destination, that.second_destination) && Objects.equals(second_duration, that.second_duration);
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals checks, boxing the primitives, so equal instances
        // always get equal hashes.
        return Objects.hash(provider, stopName, stopCode, stopId, stopCoords, first_line, first_line_direction, first_destination, first_duration, first_duration_isRealTime,
                second_line, second_line_direction, second_destination, second_duration, second_duration_isRealTime, hasPassingTimes);
    }
}
