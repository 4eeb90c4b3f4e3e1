/*
 * Mutable holder for one notification subscription: token, provider, line, stop code and name, day
 * type, a start and end time, a warning time and a direction. It holds no logic; all eleven fields
 * are filled by the constructor and each has a plain getter and setter, with no checks on any
 * value.
 */
package pt.pelnonex.move_me3.datatypes;

public class NotificationOA {

    private long id;
    private String notificationToken;
    private String provider;
    private String line;
    private String stopCode;
    private String stopName;
    private String dayType;
    /**
     * Start and end times are longs while warningTime and direction are ints; this class fixes no
     * unit for any of them.
     */
    private long startTime;
    private long endTime;
    private int warningTime;
    private int direction;

    /**
     * The startHour and endHour arguments land in startTime and endTime; nothing checks that the
     * end follows the start or that warningTime is positive, so values are kept exactly as passed.
     */
    public NotificationOA(long id, String notificationToken, String provider, String line, String stopCode, String stopName, String dayType, long startHour, long endHour, int warningTime, int direction) {
        this.id = id;
        this.notificationToken = notificationToken;
        this.provider = provider;
        this.line = line;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.dayType = dayType;
        this.startTime = startHour;
        this.endTime = endHour;
        this.warningTime = warningTime;
        this.direction = direction;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getStopCode() {
        return stopCode;
    }

    public void setStopCode(String stopCode) {
        this.stopCode = stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getDayType() {
        return dayType;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The argument is named startHour but writes startTime, as setEndTime does for endTime; both
     * hold the same long values the constructor takes.
     */
    public void setStartTime(long startHour) {
        this.startTime = startHour;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endHour) {
        this.endTime = endHour;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
