/*
 * Keeps the two host strings read from a JSON object's "HostMobile" and "HostServerList" keys;
 * construction throws JSONException when either key is missing.
 */
package pt.pelnonex.move_me3.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    private final String hostMobile;
    private final String hostServerList;

    public Server(JSONObject json) throws JSONException {
        this.hostMobile = json.getString("HostMobile");
        this.hostServerList = json.getString("HostServerList");
    }

    public String getHostMobile() {
        return hostMobile;
    }

    public String getHostServerList() {
        return hostServerList;
    }
}
