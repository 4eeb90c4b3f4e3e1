/*
 * Client for the message endpoints of the back end. The constructor reads the timeout, namespace
 * and the city's ticket from the app preference store, and picks the server address for the user's
 * city from the DEFAULT_SERVER JSON. Both request methods send only the ticket, encrypted with
 * Security and wrapped in an envelope with the platform and app version, through
 * ComunicationManager. They then decrypt the reply's "encryptedMessage" field. getWarningMessages
 * maps the result to Message objects, strips bold and line-break tags, and sorts them.
 */
package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.BuildConfig;
import pt.pelnonex.move_me3.datatypes.Message;
import pt.pelnonex.move_me3.manager.ComunicationManager;
import pt.pelnonex.move_me3.manager.Security;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class MessageModel {

    /**
     * Back-end comunication attributes
     */
    private final ComunicationManager cm;
    private final Mapper mapper;
    private final String platform;
    private final String version;
    /**
     * Ticket for the user's city, or "-1" when none is stored.
     */
    private String mTicket;

    public MessageModel(Context context, Mapper mapper) {
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        // Requires an integer string under SERVER_TIMEOUT; the "" default makes parseInt throw.
        int timeout = Integer.parseInt(sharedPreferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        String nameSpace = sharedPreferenceManager.getValue(KeyString.SERVER_NAMESPACE, "");
        String userCity = sharedPreferenceManager.getValue(KeyString.USER_CITY, "");

        // Unlike LineModel, the address comes from DEFAULT_SERVER, a JSON object keyed by city. If
        // that value is not valid JSON or has no entry for the city, the stack trace is printed
        // and server stays "".
        String server = "";
        try {
            JSONObject defaultObject = new JSONObject(sharedPreferenceManager.getValue(KeyString.DEFAULT_SERVER, ""));
            server = defaultObject.getString(userCity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.cm = new ComunicationManager(server, timeout, nameSpace);
        this.mapper = mapper;
        this.platform = "Android";
        this.version = BuildConfig.VERSION_NAME;

        try {
            JSONObject ticketsObject = new JSONObject(sharedPreferenceManager.getValue(KeyString.TICKETS, ""));
            this.mTicket = ticketsObject.getString(userCity);
        } catch (Exception e) {
            this.mTicket = "-1";
        }
    }

    /**
     * Get Start messages
     *
     * @return List of integers that represent the messages
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public List<Integer> getStartMessage() throws IOException, XmlPullParserException, JSONException {
        List<Integer> messages = new ArrayList<>();
        Map<String, String> messageRequest = new HashMap<>();
        messageRequest.put("ticket", mTicket);
        // convert map to json
        JSONObject jsonObject = new JSONObject(messageRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetStartMessages", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        // The decrypted reply must be a JSON object whose "ticket" field is an integer string.
        // That number is returned as the only element of the list.
        messages.add(Integer.parseInt(new JSONObject(result).getString("ticket")));
        return messages;
    }

    /**
     * Get Warning messages
     *
     * @return List of Messages
     * @throws IOException            IOException
     * @throws XmlPullParserException XmlPullParserException
     * @throws JSONException          JSONException
     */
    public List<Message> getWarningMessages() throws IOException, XmlPullParserException, JSONException {
        Map<String, String> messageRequest = new HashMap<>();
        messageRequest.put("ticket", mTicket);
        // convert map to json
        JSONObject jsonObject = new JSONObject(messageRequest);
        // encrypt jsonObject
        String encryptedRequest = Security.encrypt(jsonObject.toString());

        Map<String, String> encryptedMessageMap = new HashMap<>();
        encryptedMessageMap.put("encryptedMessage", encryptedRequest);
        encryptedMessageMap.put("username", platform);
        encryptedMessageMap.put("version", version);

        JSONObject resultJson = cm.comunicateRequestJSONObject("GetWarningMessages", "encryptedJSON", new JSONObject(encryptedMessageMap));
        String encryptedResult = resultJson.getString("encryptedMessage");
        String result = Security.decrypt(encryptedResult);

        // Each text loses "<br>", "<br/>", "<b>" and "</b>". These patterns hold no regex
        // metacharacters, so replaceAll matches them literally; any other tags are left in place.
        List<Message> messages = mapper.fromJsonArray(result, Message.class);
        for (Message message : messages) {
            message.setText(message.getText().replaceAll("<br>", ""));
            message.setText(message.getText().replaceAll("<br/>", ""));
            message.setText(message.getText().replaceAll("<b>", ""));
            message.setText(message.getText().replaceAll("</b>", ""));
        }
        // Sorted in place with Message.compare after the text is cleaned.
        messages.sort(Message::compare);
        return messages;
    }
}
