/*
 * Robolectric tests of the tickets screen, each opened from the drawer for the user that
 * Steps.loggedIn sets up and each waiting until the contracts list is shown before checking it.
 * The first test checks that each kind of contract gets its own row layout, and that tapping a row
 * toggles its QR code together with the window brightness. The second checks that a recreated
 * screen keeps a single contracts page whose pull-to-refresh still works.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pt.pelnonex.move_me3.ticketing.TicketsActivity;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Test
    public void myTicketsListsTheProfilesContractsEachInItsLayoutAndATapShowsTheQrCodeAtFullBrightness() throws Exception {
        ActivityController<TicketsActivity> screen = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class);
        TicketsActivity tickets = screen.get();
        RecyclerView contracts = tickets.findViewById(R.id.tickets_contracts_recycler_view);
        AppRun.waitFor(contracts::isShown);

        // Steps.row finds a row by the contract name it shows; the profile is expected to hold
        // four contracts.
        assertEquals(4, contracts.getAdapter().getItemCount());
        assertNotNull(Steps.row(contracts, "Passe Mensal C1").findViewById(R.id.element_validity_end));
        View prePaid = Steps.row(contracts, "Pré-comprado Linha 1");
        assertEquals("6", AppRun.shownText(prePaid.findViewById(R.id.element_current_quantity)).trim());
        // A null from findViewById means the pre-paid layout has no validity-end view at all, not
        // that the view is hidden.
        assertNull(prePaid.findViewById(R.id.element_validity_end));
        View card = Steps.row(contracts, "Cartão Virtual");
        assertEquals("5 €", AppRun.shownText(card.findViewById(R.id.element_current_quantity)).trim());
        // The virtual card shows its balance in the quantity field, with the euro sign, and its
        // layout has no origin view.
        assertNull(card.findViewById(R.id.element_origin));

        // a tap opens the QR code at full brightness, another closes it, leaving the screen turns it back
        Steps.row(contracts, "Passe Mensal Linha 1").performClick();
        // AppRun.idle lets the work posted by the click run before the row is fetched again and
        // checked.
        AppRun.idle();
        View pass = Steps.row(contracts, "Passe Mensal Linha 1");
        assertTrue(pass.findViewById(R.id.dropdown_qrCode).isShown());
        assertNotNull(((ImageView) pass.findViewById(R.id.qrCode)).getDrawable());
        // A delta of 0 makes the brightness equal the full override exactly.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, tickets.getWindow().getAttributes().screenBrightness, 0);
        pass.performClick();
        AppRun.idle();
        assertFalse(Steps.row(contracts, "Passe Mensal Linha 1").findViewById(R.id.dropdown_qrCode).isShown());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, tickets.getWindow().getAttributes().screenBrightness, 0);
        Steps.row(contracts, "Passe Mensal Linha 1").performClick();
        AppRun.idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, tickets.getWindow().getAttributes().screenBrightness, 0);
        // Pausing alone, with no second tap, has to put the brightness back to no override.
        screen.pause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, tickets.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void aTurnedScreenShowsOneContractsPageThatStillRefreshes() throws Exception {
        ActivityController<TicketsActivity> screen = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class);
        AppRun.waitFor(() -> Steps.shown(screen.get(), R.id.tickets_contracts_recycler_view));
        TicketsActivity tickets = screen.recreate().get();
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_contracts_recycler_view));
        // Exactly one fragment after recreation means the restored contracts page was not joined
        // by a second one.
        assertEquals(1, tickets.getSupportFragmentManager().getFragments().size());
        // The pull on the recreated screen must still reload the list, which again holds four
        // contracts.
        AppRun.pull(tickets, R.id.tickets_contracts_swipe_refresh_layout);
        assertEquals(4, ((RecyclerView) tickets.findViewById(R.id.tickets_contracts_recycler_view)).getAdapter().getItemCount());
    }
}
