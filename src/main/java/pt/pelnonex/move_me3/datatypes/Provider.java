/*
 * Names a transport provider and its TransportType. It can be built directly or from a JSON object
 * whose keys may be capitalised or lower case.
 */
package pt.pelnonex.move_me3.datatypes;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider {
    private String name;
    private TransportType transportType;

    public Provider() {
        this.name = "";
        this.transportType = TransportType.Autocarros;
    }

    public Provider(String name, TransportType transportType) {
        this.name = name;
        this.transportType = transportType;
    }

    /**
     * Reads "Name" and "TransportType" first. If that fails with the message No value for Name, it
     * retries with "name" and "transportType". In both branches the literal string "null" as a
     * type becomes Autocarros. Any other failure is only logged, such as a missing TransportType
     * or a type name that valueOf rejects, and any field not yet assigned stays null. A
     * JSONException inside the fallback branch propagates to the caller.
     */
    public Provider(JSONObject json) throws JSONException {
        try {
            this.name = json.getString("Name");
            this.transportType = TransportType.valueOf(json.getString("TransportType").equals("null") ? "Autocarros" : json.getString("TransportType"));
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().equals("No value for Name")) {
                this.name = json.getString("name");
                this.transportType = TransportType.valueOf(!json.getString("transportType").equals("null") ? json.getString("transportType") : "Autocarros");
            } else {
                Log.d("TAG", "Provider: " + e.getMessage());

            }
        }
    }

    public String getName() {
        // Guards against the null name left by a failed JSON parse.
        return name == null ? "" : name;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public enum TransportType {
        Autocarros,
        Metropolitano,
        Comboios,
        Ferries
    }

}
