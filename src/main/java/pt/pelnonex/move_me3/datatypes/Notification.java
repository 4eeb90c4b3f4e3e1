/*
 * Notification settings tying a token and provider to one line at one stop, with day type, start
 * and end times, warning time and direction. Only id, lineId and stopId can change after
 * construction; every other field is fixed by the constructor. toJSONObject flattens all thirteen
 * fields into an org.json object.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    private long id;
    private final NotificationToken notificationToken;
    private final String provider;

    private long lineId;
    private final String lineCode;
    private long stopId;
    private final String stopCode;
    private final String stopName;
    private final String dayType;
    private final long startTime;
    private final long endTime;
    private final int warningTime;
    private final int direction;

    /**
     * Thirteen positional arguments with runs of longs (ids, times) and ints (warningTime,
     * direction) next to one another, so a swapped argument still compiles. Follow this exact
     * order.
     */
    public Notification(long id, NotificationToken notificationToken, String provider, long lineId, String lineCode, long stopId, String stopCode, String stopName, String dayType, long startTime, long endTime, int warningTime, int direction) {
        this.id = id;
        this.notificationToken = notificationToken;
        this.provider = provider;
        this.lineId = lineId;
        this.lineCode = lineCode;
        this.stopId = stopId;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.dayType = dayType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.warningTime = warningTime;
        this.direction = direction;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public NotificationToken getNotificationToken() {
        return notificationToken;
    }

    public String getProvider() {
        return provider;
    }

    public long getLineId() {
        return lineId;
    }

    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    public String getLineCode() {
        return lineCode;
    }

    public long getStopId() {
        return stopId;
    }

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    public String getDayType() {
        return dayType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public int getDirection() {
        return direction;
    }

    public JSONObject toJSONObject() throws JSONException {
        // A new Gson instance per call; it is used only to turn the token into text.
        Gson gson = new Gson();
        JSONObject obj = new JSONObject();

        // Each key is added once, so accumulate behaves like put here rather than building arrays.
        obj.accumulate("id", id);
        // The token is stored as a JSON string holding serialised JSON, not as a nested object, so
        // readers must parse it a second time.
        obj.accumulate("notificationToken", gson.toJson(notificationToken, NotificationToken.class));
        obj.accumulate("provider", provider);
        obj.accumulate("lineId", lineId);
        obj.accumulate("lineCode", lineCode);
        obj.accumulate("stopId", stopId);
        obj.accumulate("stopCode", stopCode);
        obj.accumulate("stopName", stopName);
        obj.accumulate("dayType", dayType);
        obj.accumulate("startTime", startTime);
        obj.accumulate("endTime", endTime);
        obj.accumulate("warningTime", warningTime);
        obj.accumulate("direction", direction);

        return obj;
    }
}
