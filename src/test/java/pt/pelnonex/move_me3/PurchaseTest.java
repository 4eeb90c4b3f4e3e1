/*
 * Drives a logged-in ticket purchase through the tickets screen under Robolectric by clicking
 * views and checking the text they show. The first test picks a type, then a product and an
 * amount, and checks the price; it then checks the billing form, two NIF pop-ups and the checkout
 * WebView. The second test recreates the activity part-way through a purchase and checks that the
 * flow restarts at the type picker. It then follows a single ticket from the product list to the
 * billing card, expecting the same fields in the same order.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.pelnonex.move_me3.ticketing.TicketsActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void buyingPrePaidTicketsChecksTheNifShowsTheServersErrorAndOpensTheCheckoutPage() throws Exception {
        // Steps.loggedIn logs in through the drawer first, since the tickets screen is reached
        // only as a logged-in user here.
        TicketsActivity tickets = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class).get();
        tickets.findViewById(R.id.bottom_nav_purchase).performClick();
        // The type list shows only after the purchase tab is clicked, so the test waits for it
        // before reading the list.
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_purchase_pick_type_recycler_view));
        RecyclerView types = tickets.findViewById(R.id.tickets_purchase_pick_type_recycler_view);
        // The expected string gives the three types in list order, each followed by a newline.
        assertEquals("Passe mensal\nPré-comprado\nBilhete\n", AppRun.shownText(types));

        Steps.row(types, "Pré-comprado").performClick();
        AppRun.idle();
        RecyclerView products = tickets.findViewById(R.id.tickets_purchase_purchase_recycler_view);
        View product = Steps.row(products, "Pré-comprado Linha 1");
        // The amount picker is a nested list inside the product's row, so the "6" row is looked up
        // in that inner list.
        Steps.row(product.findViewById(R.id.tickets_purchase_select_amount_recycler_view), "6").performClick();
        AppRun.idle();
        // The row is looked up again after the click instead of reusing product, so the price is
        // read from the view bound after the amount changed.
        assertEquals("6,60 €", AppRun.shownText(Steps.row(products, "Pré-comprado Linha 1").findViewById(R.id.element_price_value)).trim());

        tickets.findViewById(R.id.bottom_nav_purchase_confirm).performClick();
        AppRun.idle();
        assertTrue(AppRun.shownText(tickets).contains(Steps.EMAIL));
        // (?s) lets . match newlines, so the billing text only has to end with a line ending " 6"
        // followed by a line ending " 6,60 €".
        assertTrue(AppRun.shownText(tickets.findViewById(R.id.billing_card_recycler)).matches("(?s).* 6\n.* 6,60 €\n"));
        Steps.type(tickets, R.id.billing_nif_input, "12345");
        tickets.findViewById(R.id.confirm_button).performClick();
        AppRun.idle();
        // "12345" has five digits, so the first pop-up is expected to carry the invalid-NIF title.
        AlertDialog nif = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Steps.popUp(), Steps.popUp().startsWith(tickets.getString(R.string.nif_invalid_title)));
        nif.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getLatestDialog keeps returning nif until another dialog is shown, so waiting for a
        // different instance catches the second pop-up with the server's message.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != nif);
        assertTrue(Steps.popUp(), Steps.popUp().contains("O NIF deve ter 9 algarismos."));
        ShadowDialog.getLatestDialog().dismiss();

        // with the profile's own NIF the payment is created and its checkout page opens
        Steps.type(tickets, R.id.billing_nif_input, "");
        tickets.findViewById(R.id.confirm_button).performClick();
        WebView checkout = tickets.findViewById(R.id.webview);
        // The page load is not reflected at once, so the test waits for a last loaded URL before
        // checking it.
        AppRun.waitFor(() -> shadowOf(checkout).getLastLoadedUrl() != null);
        // \d+ requires the checkout path to end in a numeric id.
        assertTrue(shadowOf(checkout).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:35005/checkout/\\d+"));
        // Robolectric's WebView loads no page and fires no client callbacks, so onPageFinished is
        // called by hand to make the app swap the form for the page.
        shadowOf(checkout).getWebViewClient().onPageFinished(checkout, shadowOf(checkout).getLastLoadedUrl());
        AppRun.idle();
        assertTrue(checkout.isShown());
        assertFalse(tickets.findViewById(R.id.dataview).isShown());
        // the page is drawn over the whole form, its "Cancelar / Pagar" buttons too
        ViewGroup page = (ViewGroup) checkout.getParent();
        View form = tickets.findViewById(R.id.buttons);
        // Climbs from the buttons to their ancestor that is a direct child of page, so both can be
        // compared by child index.
        while (form.getParent() != page)
            form = (View) form.getParent();
        // A higher child index is drawn later, so a lower index for the form puts the checkout
        // page on top.
        assertTrue(page.indexOfChild(form) < page.indexOfChild(checkout));
    }

    @Test
    public void aTurnedScreenStartsThePurchaseAgainAndASingleTicketShowsItsFieldsOnEachStep() throws Exception {
        ActivityController<TicketsActivity> screen = AppRun.openFromDrawer(Steps.loggedIn(), R.id.tickets, TicketsActivity.class);
        screen.get().findViewById(R.id.bottom_nav_purchase).performClick();
        AppRun.waitFor(() -> Steps.shown(screen.get(), R.id.tickets_purchase_pick_type_recycler_view));
        Steps.row(screen.get().findViewById(R.id.tickets_purchase_pick_type_recycler_view), "Bilhete").performClick();
        AppRun.idle();
        // recreate() destroys the activity and builds a new one, as when the screen turns; tickets
        // refers to the new instance.
        TicketsActivity tickets = screen.recreate().get();
        AppRun.waitFor(() -> Steps.shown(tickets, R.id.tickets_purchase_pick_type_recycler_view));
        assertTrue(tickets.findViewById(R.id.bottom_nav_purchase).isShown());

        Steps.row(tickets.findViewById(R.id.tickets_purchase_pick_type_recycler_view), "Bilhete").performClick();
        AppRun.idle();
        // single holds the expected opening lines of a single ticket: name, price, origin and
        // destination, reused for the billing card check.
        String single = "Bilhete Linha 2\nPreço:\n1,50 €\nOrigem:\n Avenida\nDestino:\n Hospital\n";
        assertTrue(AppRun.shownText(tickets.findViewById(R.id.tickets_purchase_purchase_recycler_view)).startsWith(single));
        tickets.findViewById(R.id.bottom_nav_purchase_confirm).performClick();
        AppRun.idle();
        assertTrue(AppRun.shownText(tickets.findViewById(R.id.billing_card_recycler)).startsWith(single));
    }
}
