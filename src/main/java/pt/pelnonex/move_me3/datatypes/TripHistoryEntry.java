/*
 * A past trip record with class id, tariff, location, line and a time in seconds. The string
 * getters return "" for null, and getDateString formats the time for display.
 */
package pt.pelnonex.move_me3.datatypes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripHistoryEntry {
    private final int classId;
    private final String tariff;
    private final String local;
    private final String line;
    private final long date; //em segundos

    public TripHistoryEntry(int classId, String tariff, String local, String line, long date) {
        this.classId = classId;
        this.tariff = tariff;
        this.local = local;
        this.line = line;
        this.date = date;
    }

    public int getClassId() {
        return classId;
    }

    public String getTariff() {
        return tariff == null ? "" : tariff;
    }

    public String getLocal() {
        return local == null ? "" : local;
    }

    public String getLine() {
        return line == null ? "" : line;
    }

    public long getDate() {
        return date;
    }

    public String getDateString() {
        // Multiplying seconds by 1000 gives the milliseconds Date needs, so 60 becomes 60000. The
        // output uses the default time zone and a 24-hour clock.
        Date date = new Date(this.date * 1000);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return format.format(date);
    }
}
