/*
 * Checks the logged-in tickets screen's history tab: the trips list, the payments list with three
 * kinds of payment row, and how both survive activity recreation. Rows are picked by their shown
 * text through Steps.row. Each tap is followed by AppRun.idle or AppRun.waitFor, because lists,
 * pop-ups and toasts appear after later looper work rather than within the click. The first test
 * covers behaviour and the second repeats key steps across recreate() calls.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.pelnonex.move_me3.ticketing.TicketsActivity;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyListsTripsAndPaymentsShowsTheReferenceResendsTheInvoiceAndContinuesAPayment() throws Exception {
        // openFromDrawer returns the activity's controller; get() gives the running
        // TicketsActivity.
        TicketsActivity tickets = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class).get();
        tickets.findViewById(R.id.bottom_nav_history).performClick();
        // The history list fills in later, so its adapter is read only once the trips list is
        // shown.
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_history_trips_recycler_view));
        RecyclerView trips = tickets.findViewById(R.id.tickets_history_trips_recycler_view);
        assertEquals(3, trips.getAdapter().getItemCount());
        // Only the row's ending (Toural, then 1) is checked, so its earlier fields are free to
        // change.
        assertTrue(AppRun.shownText(Steps.row(trips, "Pré-comprado Linha 1")).endsWith("Toural\n1\n"));

        tickets.findViewById(R.id.payments_button).performClick();
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_history_payments_recycler_view));
        RecyclerView payments = tickets.findViewById(R.id.tickets_history_payments_recycler_view);
        // The 11,00 € row opens a pop-up with an entity and a payment reference.
        Steps.row(payments, "11,00 €").performClick();
        AppRun.idle();
        // The pop-up text is the failure message, so a mismatch shows what was on screen.
        assertTrue(Steps.popUp(), Steps.popUp().contains("Entidade: 21312\nReferência: 123 456 789\n"));
        // Dismissed so that the next getLatestDialog call finds the 30,00 € row's dialog, not this
        // one.
        ShadowDialog.getLatestDialog().dismiss();

        // The 30,00 € row asks for confirmation; its positive button resends the invoice, and a
        // toast confirms it.
        Steps.row(payments, "30,00 €").performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast comes after the resend finishes, so the test waits for it instead of idling
        // once.
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(tickets.getString(R.string.tickets_invoice_resent), ShadowToast.getTextOfLatestToast());

        // the pending card payment continues on its checkout page
        Steps.row(payments, "6,00 €").performClick();
        // The 6,00 € row loads its checkout page into the screen's WebView.
        WebView checkout = tickets.findViewById(R.id.webview);
        AppRun.waitFor(() -> shadowOf(checkout).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:35005/checkout/4003", shadowOf(checkout).getLastLoadedUrl());
        // Robolectric's WebView records the URL but fires no page callbacks, so onPageFinished is
        // called by hand on the registered client before the view is expected to be shown.
        shadowOf(checkout).getWebViewClient().onPageFinished(checkout, shadowOf(checkout).getLastLoadedUrl());
        AppRun.idle();
        assertTrue(checkout.isShown());
    }

    @Test
    public void aTurnedScreenKeepsTheTabAndPopUpShownAndStillRefreshes() throws Exception {
        ActivityController<TicketsActivity> screen = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class);
        screen.get().findViewById(R.id.bottom_nav_history).performClick();
        AppRun.waitFor(() -> Steps.shown(screen.get(), R.id.tickets_history_trips_recycler_view));
        // From here on tickets is the rebuilt instance; the first one is gone.
        TicketsActivity tickets = screen.recreate().get();
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_history_trips_recycler_view));
        // AppRun.pull triggers the swipe-to-refresh, and the list must still be shown once it is
        // done.
        AppRun.pull(tickets, R.id.tickets_history_trips_swipe_refresh_layout);
        assertTrue(Steps.shown(tickets, R.id.tickets_history_trips_recycler_view));

        tickets.findViewById(R.id.payments_button).performClick();
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_history_payments_recycler_view));
        Steps.row(tickets.findViewById(R.id.tickets_history_payments_recycler_view), "11,00 €").performClick();
        AppRun.idle();
        // Recreated with the reference pop-up open: the rebuilt screen must show that pop-up again
        // with the same reference.
        TicketsActivity turned = screen.recreate().get();
        AppRun.idle();
        assertTrue(Steps.popUp(), Steps.popUp().contains("Referência: 123 456 789\n"));
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.waitFor(() -> Steps.shown(turned, R.id.tickets_history_payments_recycler_view));
        // The payments tab is still the selected one after the turn, shown by its indicator.
        assertTrue(turned.findViewById(R.id.payments_button_indicator).isShown());
        // Exactly one child fragment in the tickets nav host: recreation must not leave a second
        // fragment stacked there.
        assertEquals(1, turned.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_tickets).getChildFragmentManager().getFragments().size());
        AppRun.pull(turned, R.id.tickets_history_payments_swipe_refresh_layout);

        // the invoice pop-up still resends once the screen has turned
        Steps.row(turned.findViewById(R.id.tickets_history_payments_recycler_view), "30,00 €").performClick();
        AppRun.idle();
        // The controller's result is unused here; the dialog found next is the one rebuilt by this
        // recreation.
        screen.recreate();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        // tickets is an earlier instance, but getString reads the same app resources, so the
        // expected text is unchanged.
        assertEquals(tickets.getString(R.string.tickets_invoice_resent), ShadowToast.getTextOfLatestToast());
    }
}
