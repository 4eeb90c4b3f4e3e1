/*
 * Sends requests to one server address either as SOAP calls through ksoap2 or as plain HTTP POSTs
 * through OkHttp. A SOAP call wraps a JSON object as one string parameter and returns the reply as
 * text, which comunicateRequestJSONObject parses back into JSON.
 */
package pt.pelnonex.move_me3.manager;

import android.util.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ComunicationManager {

    private final String serverURL;
    private final int TIMEOUT;
    private final String namespace;

    public ComunicationManager(String serverURL, int timeout, String namespace) {
        this.serverURL = serverURL;
        TIMEOUT = timeout;
        this.namespace = namespace;
    }

    /**
     * Throws JSONException if the SOAP reply is not a JSON object.
     */
    public JSONObject comunicateRequestJSONObject(String methodName, String parameterName, JSONObject parameters) throws IOException, XmlPullParserException, JSONException {
        return new JSONObject(comunicate(methodName, parameterName, parameters));
    }

    private String comunicate(String methodName, String parameterName, JSONObject parameterValue) throws IOException, XmlPullParserException {
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty(parameterName, parameterValue.toString());

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 encode the request in the style .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // Only logs; the call still goes ahead and fails in the transport.
        if(serverURL == null || serverURL.equals(""))
            Log.i("Network", "No network!");

        HttpTransportSE httpTransport = new HttpTransportSE(serverURL, TIMEOUT);
        // The same TIMEOUT value bounds both connecting and reading.
        httpTransport.setReadTimeout(TIMEOUT);

        String soapAction = namespace + "IMob/" + methodName;

        httpTransport.call(soapAction, envelope);

        return envelope.getResponse().toString();
    }

    /**
     * Sends the body synchronously, so it blocks the calling thread; a non-2xx reply yields an
     * empty string and network errors throw IOException.
     */
    public String httpPostRequest(RequestBody requestBody) throws IOException {
        String responseJson = "";

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(serverURL)
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            responseJson =response.body().string();
        }

        return responseJson;
    }

}
