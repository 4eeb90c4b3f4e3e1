/*
 * Route of one line whose fields are fixed at construction: an ordered list of places, direction,
 * line id and code, destination, provider and an integer CO2 figure. The no-arg constructor gives
 * an empty list, zeros and empty strings.
 */
package pt.pelnonex.move_me3.datatypes;

import java.util.ArrayList;
import java.util.List;

public class Path {

    private final int co2;
    private final List<Place> places;
    private final String direction;
    private final long lineId;
    private final String lineCode;
    private final String destination;
    private final String provider;

    public Path() {
        this.co2 = 0;
        this.places = new ArrayList<>();
        this.direction = "";
        this.lineId = 0;
        this.lineCode = "";
        this.destination = "";
        this.provider = "";
    }

    /**
     * Stores the given list reference, so later changes by the caller, or through getPlaces, alter
     * this path's places; null arguments are kept as null.
     */
    public Path(int co2, List<Place> places, String direction, long lineId, String lineCode, String destination, String provider) {
        this.co2 = co2;
        this.places = places;
        this.direction = direction;
        this.lineId = lineId;
        this.lineCode = lineCode;
        this.destination = destination;
        this.provider = provider;
    }

    public int getCo2() {
        return co2;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public String getDirection() {
        return direction;
    }

    public long getLineId() {
        return lineId;
    }

    public String getLineCode() {
        return lineCode;
    }

    public String getDestination() {
        return destination;
    }

    public String getProvider() {
        return provider;
    }
}
