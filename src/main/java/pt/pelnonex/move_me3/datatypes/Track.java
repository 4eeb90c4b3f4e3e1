/*
 * One boarding-to-alighting piece of a requested route. Request.toJSONObject serialises it into
 * its route array.
 */
package pt.pelnonex.move_me3.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class Track {

    private final Place In;
    private final Place Out;
    private final int VisitTime;
    private final String ProviderCode;
    private final String LineCode;
    private final int TripIdInfoPub;
    private final int TramId;

    public Track(Place in, Place out, int visitTime, String providerCode, String lineCode, int tripIdInfoPub, int tramId) {
        In = in;
        Out = out;
        VisitTime = visitTime;
        ProviderCode = providerCode;
        LineCode = lineCode;
        TripIdInfoPub = tripIdInfoPub;
        TramId = tramId;
    }

    public Place getIn() {
        return In;
    }

    public Place getOut() {
        return Out;
    }

    public int getVisitTime() {
        return VisitTime;
    }

    public String getProviderCode() {
        return ProviderCode;
    }

    public String getLineCode() {
        return LineCode;
    }

    public int getTripIdInfoPub() {
        return TripIdInfoPub;
    }

    public int getTramId() {
        return TramId;
    }

    /**
     * In and Out must be non-null, because their own toJSONObject is called. The capitalised
     * fields become lower camel keys such as visitTime and tripIdInfoPub. A null ProviderCode or
     * LineCode leaves that key out, since Android's put removes null values.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("in", In.toJSONObject());
        json.put("out", Out.toJSONObject());
        json.put("visitTime", VisitTime);
        json.put("providerCode", ProviderCode);
        json.put("lineCode", LineCode);
        json.put("tripIdInfoPub", TripIdInfoPub);
        json.put("tramId", TramId);

        return json;
    }
}
