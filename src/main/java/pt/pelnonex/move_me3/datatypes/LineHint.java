/*
 * Holds what one passing needs to open its line's view: provider, stop id and code, line id and
 * code, direction, destination, passing info id, nrVehicle and vehicleTrip. Each text getter turns
 * a null field into "", so callers may compare or join these values without null checks. Numeric
 * fields read 0 until they are set. An instance is filled either by the no-argument constructor
 * followed by setters, or all at once by the full constructor.
 */
package pt.pelnonex.move_me3.datatypes;

/**
 * The line, direction and stop of one passing, kept to open that line's view. Null texts read as
 * "".
 */
public class LineHint {
    private String providerName;
    private long stopId;
    private String stopCode;
    private long lineId;
    private String lineCode;
    private String direction;
    private String destination;
    private String passingInfoId;
    private int nrVehicle;
    private String vehicleTrip;

    /**
     * Leaves every field at its default, so until setters run each text getter returns "" and each
     * id returns 0.
     */
    public LineHint() {
    }

    /**
     * Sets all ten fields in one step; it is the only way shown here to give nrVehicle and
     * vehicleTrip a value, as they have no setters.
     */
    public LineHint(String providerName, long stopId, String stopCode, long lineId, String lineCode, String direction, String destination, String passingInfoId, int nrVehicle, String vehicleTrip) {
        this.providerName = providerName;
        this.stopId = stopId;
        this.stopCode = stopCode;
        this.lineId = lineId;
        this.lineCode = lineCode;
        this.direction = direction;
        this.destination = destination;
        this.passingInfoId = passingInfoId;
        this.nrVehicle = nrVehicle;
        this.vehicleTrip = vehicleTrip;
    }

    public String getProviderName() {
        return providerName == null ? "" : providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public long getStopId() {
        return stopId;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public String getStopCode() {
        return stopCode == null ? "" : stopCode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public long getLineId() {
        return lineId;
    }

    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    public String getLineCode() {
        return lineCode == null ? "" : lineCode;
    }

    public void setLineCode(String lineCode) {
        this.lineCode = lineCode;
    }

    public String getDirection() {
        return direction == null ? "" : direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDestination() {
        return destination == null ? "" : destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getPassingInfoId() {
        return passingInfoId == null ? "" : passingInfoId;
    }

    public void setPassingInfoId(String passingInfoId) {
        this.passingInfoId = passingInfoId;
    }

    public int getNrVehicle() {
        return nrVehicle;
    }

    public String getVehicleTrip() {
        return vehicleTrip == null ? "" : vehicleTrip;
    }
}
