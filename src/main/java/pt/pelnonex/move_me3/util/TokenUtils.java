/*
 * Static helpers that decode a JWT access token with the auth0 library and read its claims; they
 * parse the token but do not verify its signature. A null token gives null, 0, or "expired".
 */
package pt.pelnonex.move_me3.util;

import androidx.annotation.Nullable;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import io.jsonwebtoken.JwtException;

import java.util.Map;

public class TokenUtils {

    public static Map<String, Claim> getTokenClaims(@Nullable final String accessToken) throws JwtException {
        if (accessToken == null)
            return null;

        JWT jwt = new JWT(accessToken);
        return jwt.getClaims();
    }

    public static String getAccessTokenProfileId(final String accessToken) {
        if (accessToken == null)
            return null;

        JWT jwt = new JWT(accessToken);
        return jwt.getClaim("ClientID").asString();
    }

    public static int getAccessTokenExpiration(final String accessToken) {
        if (accessToken == null)
            return 0;

        JWT jwt = new JWT(accessToken);
        // The "exp" claim is the expiry time in seconds since the epoch.
        return jwt.getClaim("exp").asInt();
    }

    public static boolean isAccessTokenExpired(final String accessToken) {
        // Returns true if access token is missing or it is expired

        if (accessToken == null)
            return true;

        // Example: with exp = 1000, the token counts as expired once the current time passes 880,
        // that is 120 seconds early.
        try {
            // Provide an offset of 2 mins before the actual expiration.
            return getAccessTokenExpiration(accessToken) - 120 < System.currentTimeMillis() / 1000L;
        } catch (JwtException ignored) {
            // A token that fails to parse is treated as expired.
            return true;
        }
    }

    public static String getTokenUserName(final String accessToken) {
        if (accessToken == null)
            return null;

        JWT jwt = new JWT(accessToken);
        // Reads the user-name claim, keyed by its full claim URI.
        return jwt.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name").asString();
    }
}
