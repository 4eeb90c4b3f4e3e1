/*
 * Sends JSON bodies by HTTP POST to paths under one base URL and returns the reply as a
 * JSONObject. Both public methods share one private path; the token variant only adds an
 * "Authorization: Bearer" header first. One OkHttpClient, with the same millisecond timeout for
 * connect, read and write, serves every call.
 */
package pt.pelnonex.move_me3.manager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCommunicationManager {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    private final OkHttpClient client;

    public RestCommunicationManager(String baseUrl, int timeout) {
        this.baseUrl = baseUrl;
        client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public JSONObject comunicateRequestJSONObject(String endpoint, JSONObject parameters) throws IOException, JSONException {
        return comunicate(new Request.Builder(), endpoint, parameters);
    }

    public JSONObject communicateRequestJSONObjectWithToken(String endpoint, JSONObject parameters, String token) throws IOException, JSONException {
        return comunicate(new Request.Builder().header("Authorization", "Bearer " + token), endpoint, parameters);
    }

    /**
     * Blocks until the reply arrives or a timeout ends it, so it must run off Android's main
     * thread; timeouts and network failures surface as IOException.
     */
    private JSONObject comunicate(Request.Builder builder, String endpoint, JSONObject parameters) throws IOException, JSONException {
        Request request = builder
                .url(baseUrl + endpoint)
                .post(RequestBody.create(JSON, parameters.toString()))
                .build();

        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            // A blank body yields an empty object, so a 204 reply with no body returns
            // {"statusCode":204}; a body that is not a JSON object throws JSONException.
            JSONObject result = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            // the reply's HTTP status stands in when its body has none
            if (!result.has("statusCode")) {
                result.put("statusCode", response.code());
            }
            return result;
        }
    }
}
