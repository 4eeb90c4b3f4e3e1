/*
 * Builds authenticated HTTP requests for the ticketing web services and runs them asynchronously
 * through makeRequest, which reports each outcome to a ResponseCallback. Every public method
 * appends a path to one of two base URLs and sets a bearer Authorization header. The token arrives
 * either as the first argument itself or, for makePayment and resendPaymentInvoice, inside a
 * JSONObject. The first parameter is typed Object so each method matches TokenProxyOperation and
 * can be passed as a method reference to TokenProxy.proxyCall. Calls return at once, and results
 * arrive later on an OkHttp worker thread rather than the caller's thread.
 */
package pt.pelnonex.move_me3.ticketing.API;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketsAPI {

    /*
     * This class will expose methods and handle low level communication with webservices.
     * */

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Both base URLs are read once, when the class loads, from system properties with built-in
     * defaults. Paths are appended directly, so an override must end with a slash.
     */
    private static String amiURL = System.getProperty("move_me3.amiURL", "https://service-a.example/WS_amiAPPTicketing/");
    private static String optURL = System.getProperty("move_me3.optURL", "https://service-b.example/api/");

    /**
     * @param jsonObject contains access token
     */
    public static void makePayment(Object jsonObject, ResponseCallback callback) {
        // Stays empty if the argument is not a JSONObject or has no string accessToken, because
        // the cast or lookup then throws and the exception is swallowed; the header then carries
        // only "Bearer ".
        String accessToken = "";

        try {
            accessToken = (String) ((JSONObject)jsonObject).get("accessToken");
        } catch (Exception ignored) {}

         /*
            Payments send the access token, the payment info is in the jsonObject.toString()
         */
        String url = optURL + "payments";

        // The whole object, accessToken field included, is serialized as the JSON body.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();

        makeRequest(request, callback);
    }


    /**
     * @param refreshToken
     */
    public static void refreshToken(String refreshToken, ResponseCallback callback) {

         /*
         To refresh a token, the refresh token is in the authorization header & no parameter needs to be sent in the body.
         */
        String url = amiURL + "user/refreshToken";

        // No method is set on the builder, so OkHttp sends a GET; the same holds for every request
        // below except the payment POST.
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + refreshToken)
                .build();

        makeRequest(request, callback);
    }

    /**
     * The token is concatenated through its toString, so any object whose string form is the token
     * works here.
     */
    public static void getClientInfo(Object accessToken, ResponseCallback callback) {

        String url = amiURL + "user/clientData";

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }

    public static void getContracts(Object accessToken, ResponseCallback callback) {
        String url = optURL + "products/contracts";

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }


    public static void getPaymentsHistory(Object accessToken, ResponseCallback callback) {
        String url = optURL + "transactions";

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }


    public static void resendPaymentInvoice(Object jsonObject, ResponseCallback callback) {

        String transactionId = "";
        String accessToken = "";

        try {
            accessToken = (String) ((JSONObject)jsonObject).get("accessToken");
            transactionId = (String) ((JSONObject)jsonObject).get("transactionId");
        } catch (Exception ignored) {}

        // transactionId is appended unescaped; if it could not be read it stays empty and the path
        // ends at resend/.
        String url = optURL + "transactions/resend/" + transactionId;

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }


    public static void getTripsHistory(Object accessToken, ResponseCallback callback) {
        String url = optURL + "trips";

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }


    public static void getProducts(Object accessToken, ResponseCallback callback) {
        String url = optURL + "products";

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type"  , "Application/JSON")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        makeRequest(request, callback);
    }


    /**
     * Contract between callers and makeRequest: onResponse receives the raw body of a 2xx reply,
     * and onFailure receives every other outcome.
     */
    public interface ResponseCallback {

        /**
         * May throw JSONException while parsing; makeRequest turns that into an onFailure call
         * with the same response.
         */
        void onResponse(String responseObject) throws JSONException;
        /**
         * Receives null when no HTTP response exists at all, so implementations must not assume a
         * non-null argument.
         */
        void onFailure(Response response);
    }


    /**
     * Enqueues the request on a new OkHttpClient and returns immediately. The callback is invoked
     * later from an OkHttp background thread, so implementations must switch threads before
     * touching views.
     */
    private static void makeRequest(Request request, ResponseCallback callback){

        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection, timeout or cancellation errors have no HTTP response, hence the
                // null.
                callback.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // isSuccessful covers status codes 200 to 299; a 401 or a 500, for example, goes
                // to the else branch.
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once.
                    String responseData = response.body().string();

                    try {
                        callback.onResponse(responseData);

                    } catch (JSONException | JsonParseException e) {

                        // A body the caller cannot parse is reported as a failed request.
                        callback.onFailure(response);
                    }
                } else {

                    // The response is passed unread, so the receiver may still inspect its code
                    // and body.
                    callback.onFailure(response);
                }
            }
        });

    }


}
