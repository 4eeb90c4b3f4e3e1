/*
 * Checks what happens when the stored access tokens have expired. expiredTokens builds them for
 * two profiles in the shape of a signed JSON web token. With a revoked refresh token, opening the
 * tickets screen must show the session-expired pop-up; once confirmed, the drawer must disable
 * tickets and show the login entry. With a working refresh, a purchase must start with no pop-up.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.Base64;

import com.google.android.material.navigation.NavigationView;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.ticketing.TicketsActivity;
import pt.pelnonex.move_me3.util.KeyString;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {

    /** The profiles' access tokens as the app keeps them an hour after the login: expired a minute ago. */
    private static Set<String> expiredTokens() {
        // Each token is three base64url parts joined by dots: a header, the claims and a fixed
        // signature part; exp is seconds minus 60, e.g. 5,000,000 ms gives 5000 − 60 = 4940.
        Set<String> tokens = new HashSet<>();
        for (String[] profile : new String[][]{{"1001", "Maria Silva"}, {"1002", "Tiago Silva"}}) {
            String claims = "{\"ClientID\":\"" + profile[0] + "\",\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name\":\""
                    + profile[1] + "\",\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}";
            // URL_SAFE, NO_PADDING and NO_WRAP give base64url without '=' or line breaks, the form
            // the parts of such a token take.
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            tokens.add(Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".c2lnbmF0dXJl");
        }
        return tokens;
    }

    @Test
    public void anExpiredTokenWhoseRefreshFailsShowsTheSessionExpiredPopUpAndLogsOut() throws Exception {
        MainActivity main = Steps.loggedIn();
        SharedPreferenceManager preferences = new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME);
        // Both values are stored before the tickets screen opens, so its first requests meet the
        // expired tokens and the failing refresh.
        preferences.setStringSet("accessTokens", expiredTokens());
        preferences.setValue("refreshToken", "revoked");

        TicketsActivity tickets = AppRun.openFromDrawer(main, R.id.tickets, TicketsActivity.class).get();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(Steps.popUp(), Steps.popUp().startsWith(
                main.getString(R.string.session_expired_title) + "\n" + main.getString(R.string.session_expired_message) + "\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tickets screen is finished and the map screen resumed so the drawer reflects the
        // logout.
        tickets.finish();
        Steps.backToMain();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.tickets).isEnabled());
        assertTrue(main.findViewById(R.id.nav_auth).isShown());
    }

    @Test
    public void anExpiredTokenIsRefreshedForBothRequestsThePurchaseStarts() throws Exception {
        TicketsActivity tickets = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class).get();
        // The tokens are replaced only after the contracts list shows, so the purchase step's
        // requests are the ones that meet them.
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_contracts_recycler_view));
        new SharedPreferenceManager(tickets, KeyString.PREFERENCE_NAME).setStringSet("accessTokens", expiredTokens());

        tickets.findViewById(R.id.bottom_nav_purchase).performClick();
        // Waiting for either outcome lets a failed refresh show up as a pop-up instead of a
        // timeout; the next line then requires no pop-up.
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_purchase_pick_type_recycler_view) || ShadowDialog.getLatestDialog() != null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Passe mensal\nPré-comprado\nBilhete\n", AppRun.shownText(tickets.findViewById(R.id.tickets_purchase_pick_type_recycler_view)));
    }
}
