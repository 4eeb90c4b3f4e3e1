/*
 * Keeps a login session: one refresh token plus a list of access tokens, one of which is current.
 * The non-default constructors fill the list, pick its first token as current, then call setNames.
 * setNames uses TokenUtils to build the user-name map and the current user name from the tokens.
 * setProfileById later switches the current token and name, matching on the profile id TokenUtils
 * reads from each token.
 */
package pt.pelnonex.move_me3.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.util.TokenUtils;

public class SessionInfo {

    /**
     * The order matters, because index 0 becomes the initial current profile.
     */
    private final List<String> accessTokens;
    private String currentProfileAccessToken;
    private final String refreshToken;
    /**
     * Maps each user name to its access token. When two tokens yield the same name, the later one
     * in accessTokens wins.
     */
    protected HashMap<String, String> userNames;
    protected String currentProfileUserName;

    public SessionInfo() {
        this.accessTokens = new ArrayList<>();
        this.currentProfileAccessToken = "";
        this.refreshToken = "";
        userNames = new HashMap<>();
        currentProfileUserName = "";
    }

    /**
     * Throws JSONException when refreshToken or the data array is missing.
     * currentProfileAccessToken must be assigned before setNames, since setNames reads it. An
     * empty data array leaves it as "".
     */
    public SessionInfo(final JSONObject session) throws JSONException {
        final JSONArray dataArray = session.getJSONArray("data");
        this.refreshToken = session.getString("refreshToken");
        accessTokens = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            accessTokens.add(dataArray.getString(i));
        }

        this.currentProfileAccessToken = dataArray.length() > 0 ? dataArray.getString(0) : "";
        setNames();
    }

    /**
     * The list is stored as given, so the caller's later changes affect this session. A null list
     * throws at size().
     */
    public SessionInfo(final String refreshToken, final List<String> accessTokens) {
        this.refreshToken = refreshToken;
        this.accessTokens = accessTokens;
        this.currentProfileAccessToken = accessTokens.size() > 0 ? accessTokens.get(0) : "";
        setNames();
    }

    public List<String> getAccessTokens() {
        return accessTokens;
    }

    public String getCurrentProfileUserName() {
        return currentProfileUserName;
    }

    public String getCurrentProfileAccessToken() {
        return currentProfileAccessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public HashMap<String, String> getUserNames() {
        return userNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionInfo that = (SessionInfo) o;
        // Each field is dereferenced directly, so all of them must be non-null. The default
        // constructor sets them to empty values.
        return refreshToken.equals(that.refreshToken) && accessTokens.equals(that.accessTokens) && currentProfileAccessToken.equals(that.currentProfileAccessToken) && userNames.equals(that.userNames) && currentProfileUserName.equals(that.currentProfileUserName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refreshToken, accessTokens, currentProfileAccessToken, userNames, currentProfileUserName);
    }

    /**
     * Rebuilt on every lookup. Two tokens with the same profile id keep the later token.
     */
    private HashMap<String, String> getClientIds() {
        final HashMap<String, String> clientIds = new HashMap<>();
        for (String accessToken : accessTokens) {
            clientIds.put(TokenUtils.getAccessTokenProfileId(accessToken), accessToken);
        }
        return clientIds;
    }


    private String findAccessTokenByClientId(final String clientId) {
        return getClientIds().get(clientId);
    }

    /**
     * An unknown id, or a matching token that is empty, leaves the current profile unchanged
     * without any signal.
     */
    public void setProfileById(final String clientId) {
        final String accessToken = findAccessTokenByClientId(clientId);
        if (accessToken != null && !accessToken.isEmpty()) {
            currentProfileUserName = TokenUtils.getTokenUserName(accessToken);
            currentProfileAccessToken = accessToken;
        }
    }

    private void setNames() {
        userNames = new HashMap<>();
        for (int i = 0; i < accessTokens.size(); i++) {
            String key = TokenUtils.getTokenUserName(accessTokens.get(i));
            userNames.put(key, accessTokens.get(i));
        }

        currentProfileUserName = TokenUtils.getTokenUserName(currentProfileAccessToken);
    }
}
