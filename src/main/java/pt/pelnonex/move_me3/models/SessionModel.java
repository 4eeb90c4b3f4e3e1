package pt.pelnonex.move_me3.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import pt.pelnonex.move_me3.datatypes.SessionInfo;
import pt.pelnonex.move_me3.manager.RestCommunicationManager;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.TokenUtils;

/**
 * Keeps the logged-in session in shared preferences under "accessTokens", "refreshToken" and
 * "currentProfileId", and calls the REST account endpoints at the SERVER_AMI link.
 */
public class SessionModel {

    private final SharedPreferenceManager preferenceManager;
    private final RestCommunicationManager cm;

    /**
     * Constructor
     *
     * @param context - context of the activity
     */
    public SessionModel(Context context) {
        this.preferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
        String link = preferenceManager.getValue(KeyString.SERVER_AMI, "");
        // parseInt throws if the timeout preference is missing or not numeric, because the default
        // is empty.
        int timeout = Integer.parseInt(preferenceManager.getValue(KeyString.SERVER_TIMEOUT, ""));
        cm = new RestCommunicationManager(link, timeout);
    }

    /**
     * Persists the account in the shared preferences.
     *
     * @param info the account's info including the access tokens and refresh token.
     */
    public void persistAccount(SessionInfo info) {
        String refreshToken = info.getRefreshToken();
        // Preferences store a set, so duplicate tokens collapse and their order is lost.
        Set<String> accessTokens = new HashSet<>(info.getAccessTokens());
        // Only the profile id of the current token is kept. getCurrentAccessToken later finds the
        // token again by matching this id against the stored set.
        String currentProfileId = TokenUtils.getAccessTokenProfileId(info.getCurrentProfileAccessToken());
        preferenceManager.setStringSet("accessTokens", accessTokens);
        preferenceManager.setValue("refreshToken", refreshToken);
        preferenceManager.setValue("currentProfileId", currentProfileId);
    }

    /**
     * Gets the account's info of the persisted account storing the information about a logged user.
     *
     * @return the account's info including the refresh token and the access tokens.
     */
    public SessionInfo getSessionInfo() {
        // The stored set has no defined order, so the list order can differ between calls.
        List<String> accessTokens = new ArrayList<>(preferenceManager.getStringSet("accessTokens", new HashSet<>()));
        String currentProfileId = preferenceManager.getValue("currentProfileId", "");
        String refreshToken = preferenceManager.getValue("refreshToken", "");
        // Without a refresh token or without any access token, an empty SessionInfo is returned
        // even if a profile id is still stored.
        if (refreshToken.isEmpty() || accessTokens.size() == 0) {
            return new SessionInfo();
        }
        SessionInfo sessionInfo = new SessionInfo(refreshToken, accessTokens);
        sessionInfo.setProfileById(currentProfileId);
        return sessionInfo;
    }

    /**
     * Gets the refresh token for the persisted account. Should only be used to check if the account is current logged in.
     *
     * @return The refresh token for the logged account.
     */
    public String getRefreshToken() {
        return preferenceManager.getValue("refreshToken", "");
    }

    /**
     * Checks if is there a logged user.
     *
     * @return true if there is a logged user, false otherwise.
     */
    public boolean isLoggedIn() {
        // Only the refresh token decides this, so the result stays true after
        // invalidateCurrentAccessTokens empties the access tokens.
        return !preferenceManager.getValue("refreshToken", "").isEmpty();
    }

    /**
     * Gets the current access token of the logged user with the current profile.
     *
     * @return a string with the access token of the logged user with the current selected profile.
     */
    public String getCurrentAccessToken() {
        String refreshToken = preferenceManager.getValue("refreshToken", "");
        String currentProfileId = preferenceManager.getValue("currentProfileId", "");
        // Both values are required. Otherwise, and when no stored token carries the current
        // profile id, an empty string is returned.
        if (refreshToken.isEmpty() || currentProfileId.isEmpty()) {
            return "";
        }
        for (String accessToken : preferenceManager.getStringSet("accessTokens", new HashSet<>())) {
            if (TokenUtils.getAccessTokenProfileId(accessToken).equals(currentProfileId)) {
                return accessToken;
            }
        }
        return "";
    }

    /**
     * Updates the access tokens of the current logged user.
     *
     * @param sessionInfo - the account's info including the new access tokens of a logged user.
     */
    public void updateAccessTokens(SessionInfo sessionInfo) {
        // Does nothing without a refresh token, so access tokens are not written for an account
        // that is logged out.
        if (!isLoggedIn()) {
            return;
        }
        // Replaces the whole stored set rather than merging with it.
        Set<String> accessTokens = new HashSet<>(sessionInfo.getAccessTokens());
        preferenceManager.setStringSet("accessTokens", accessTokens);
    }

    /**
     * Invalidates the access tokens of the current logged user.
     */
    public void invalidateCurrentAccessTokens() {
        // The refresh token and profile id are kept, so isLoggedIn stays true.
        preferenceManager.setStringSet("accessTokens", new HashSet<>());
    }

    /**
     * Destroys the persisted account.
     */
    public void logOut() {
        // Clears access tokens, refresh token, profile id and the last email, leaving every key as
        // empty.
        this.invalidateCurrentAccessTokens();
        preferenceManager.setValue("refreshToken", "");
        preferenceManager.setValue("currentProfileId", "");

        /* Clears the last identified email */
        preferenceManager.setValue("currentEmail", "");
    }

    /**
     * Gets the id of the current profile of the logged user.
     *
     * @return The id of the current profile of the logged user or a empty string if there is no user logged.
     */
    public String getCurrentProfileId() {
        return preferenceManager.getValue("currentProfileId", "");
    }

    /**
     * Sets the current profile of the logged user.
     *
     * @param profileId - the id of the current selected profile to logged user.
     */
    public void setCurrentProfileId(String profileId) {
        // The id is stored as given. If no stored access token matches it, getCurrentAccessToken
        // returns an empty string.
        preferenceManager.setValue("currentProfileId", profileId);
    }

    /**
     * Returns the number of profiles associated to the account of the logged user.
     *
     * @return The number of profiles associated to the account of logged user.
     */
    public int getNumAccounts() {
        // Counts the stored access tokens, which is 0 after invalidation or logout.
        return preferenceManager.getStringSet("accessTokens", new HashSet<>()).size();
    }

    /**
     * Verifies with the server if the user/password association is valid and returns the account info including its access tokens and refresh token.
     *
     * @param username - user's email.
     * @param password - user's password.
     * @return The session info with the account's info including the access tokens and refresh token.
     * @throws JSONException          if there is any problem parsing the request.
     * @throws XmlPullParserException if there is any problem parsing the request.
     * @throws IOException            if there is any problem parsing the request.
     */
    @SuppressWarnings("UnusedAssignment")
    public SessionInfo login(String username, String password) throws JSONException, XmlPullParserException, IOException {
        Map<String, String> map = new HashMap<>();
        map.put("Email", username);
        map.put("Password", password);

        JSONObject request = new JSONObject(map);

        JSONObject resultJson = cm.comunicateRequestJSONObject("user/login", request);

        // Any reply without statusCode 200, including one with no statusCode at all, returns null.
        // Callers must handle null separately from the thrown exceptions.
        if (resultJson.has("statusCode")) {
            if (resultJson.getInt("statusCode") == 200) {
                return new SessionInfo(resultJson);
            }
        }

        return null;
    }

    /**
     * Verifies with the server if the refresh token is still valid and returns a fresh account info including the account's access tokens.
     *
     * @param refreshToken - the refresh token to verify.
     * @return The session info with the account's info including the access tokens.
     * @throws JSONException          - if there is any problem parsing the request.
     * @throws XmlPullParserException - if there is any problem parsing the request.
     * @throws IOException            - if there is any problem parsing the request.
     */
    @SuppressWarnings("UnusedAssignment")
    public SessionInfo refreshToken(String refreshToken) throws JSONException, XmlPullParserException, IOException {
        Map<String, String> map = new HashMap<>();
        // The refresh token is sent as a bearer value inside the JSON body under the key
        // "Authorization".
        map.put("Authorization", "Bearer " + refreshToken);

        JSONObject request = new JSONObject(map);

        JSONObject resultJson = cm.comunicateRequestJSONObject("user/refreshToken", request);

        // Returns null unless statusCode is 200, as in login.
        if (resultJson.has("statusCode")) {
            if (resultJson.getInt("statusCode") == 200) {
                return new SessionInfo(resultJson);
            }
        }

        return null;
    }

    /**
     * Verifies with the server if the email is valid and sends an email for the recovering the password.
     *
     * @param username - user's email.
     * @return The information about the operation's success.
     * @throws JSONException          - if there is any problem parsing the request.
     * @throws XmlPullParserException - if there is any problem parsing the request.
     * @throws IOException            - if there is any problem parsing the request.
     */
    @SuppressWarnings("UnusedAssignment")
    public boolean recoverPassword(String username) throws JSONException, XmlPullParserException, IOException {
        Map<String, String> map = new HashMap<>();
        map.put("email", username);

        JSONObject request = new JSONObject(map);

        JSONObject resultJson = cm.comunicateRequestJSONObject("user/resetPassword", request);

        // False when statusCode is missing or is anything other than 200.
        return resultJson.has("statusCode") && resultJson.getInt("statusCode") == 200;

    }

    /**
     * Verifies with the server if the new password is valid and changes the password.
     *
     * @param newPassword - the new password.
     * @param accessToken - current access token with the current profile.
     * @return The information about the operation's success.
     * @throws JSONException          - if there is any problem parsing the request.
     * @throws XmlPullParserException - if there is any problem parsing the request.
     * @throws IOException            - if there is any problem parsing the request.
     */
    @SuppressWarnings("UnusedAssignment")
    public int resetPassword(String newPassword, String accessToken) throws JSONException, XmlPullParserException, IOException {
        Map<String, String> map = new HashMap<>();
        map.put("password", newPassword);

        JSONObject request = new JSONObject(map);

        JSONObject resultJson = cm.communicateRequestJSONObjectWithToken("user/changePassword", request, accessToken);

        // Status mapping: 200 gives 0, 409 gives 1, and any other code or a missing statusCode
        // gives 2.
        if (resultJson.has("statusCode")) {
            switch (resultJson.getInt("statusCode")) {
                case 200:
                    return 0;
                case 409:
                    return 1;
                default:
                    return 2;
            }
        }
        return 2;

    }


    /**
     * Verifies with the server if the user/password association is valid and returns if the registration was successful.
     *
     * @param email    - user's email.
     * @param password - user's password.
     * @return The information about the operation's success.
     * @throws JSONException          - if there is any problem parsing the request.
     * @throws XmlPullParserException - if there is any problem parsing the request.
     * @throws IOException            - if there is any problem parsing the request.
     */
    @SuppressWarnings("UnusedAssignment")
    public boolean register(String email, String password) throws JSONException, IOException, XmlPullParserException {
        Map<String, String> map = new HashMap<>();
        map.put("Email", email);
        map.put("Password", password);

        JSONObject request = new JSONObject(map);

        JSONObject resultJson = cm.comunicateRequestJSONObject("user/register", request);

        // True only when statusCode is 200.
        return resultJson.has("statusCode") && resultJson.getInt("statusCode") == 200;
    }
}
