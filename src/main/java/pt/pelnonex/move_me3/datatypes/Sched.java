/*
 * Pairs a day-type label with a schedule id, and both getters return an empty string in place of
 * null.
 */
package pt.pelnonex.move_me3.datatypes;

public class Sched {
    String dayType;
    String schedId;

    public Sched(String dayType, String schedId) {
        this.dayType = dayType;
        this.schedId = schedId;
    }

    public String getDayType() {
        return dayType == null ? "" : dayType;
    }

    public String getSchedId() {
        return schedId == null ? "" : schedId;
    }
}
