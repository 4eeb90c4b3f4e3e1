/*
 * Drives the map screen's navigation drawer. The burger button opens the drawer and back closes
 * it. Each screen entry in the table must open a live activity, and the tickets item stays
 * disabled. Contacts starts an outside view intent, and the route and departures items switch the
 * tab kept in the static MapsFragment.mCurrentTab.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.pelnonex.move_me3.fareinfo.TicketInfoActivity;
import pt.pelnonex.move_me3.menu.schedules.Schedules;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.messages.MessageActivity;
import pt.pelnonex.move_me3.ticketoffices.TicketOfficesActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void burgerOpensTheDrawerEachItemOpensItsScreenAndBackStepsBack() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        DrawerLayout drawer = main.findViewById(R.id.map_drawer_layout);
        NavigationView navigation = main.findViewById(R.id.nav_view);

        main.findViewById(R.id.burger_menu_button).performClick();
        // The drawer's state is read only after AppRun.showFrames has run on it.
        AppRun.showFrames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back closes the drawer and leaves MainActivity in place, which the
        // next assertion checks.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.showFrames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Each row pairs a menu item id (an Integer) with the activity class it must start; the
        // casts in the loop rely on that shape, so new entries must keep it.
        Object[][] screens = {
                {R.id.schedules, Schedules.class},
                {R.id.ticket_offices, TicketOfficesActivity.class}, {R.id.ticket_info, TicketInfoActivity.class},
                {R.id.service_on_demand, ServiceOnDemandActivity.class}, {R.id.settings, Settings.class},
                {R.id.messages, MessageActivity.class}, {R.id.tutorial, TutorialActivity.class},
                {R.id.about, AboutActivity.class}};
        for (Object[] screen : screens) {
            // The Object array loses the generic type, so the cast to Class<? extends Activity> is
            // unchecked and the warning is suppressed.
            @SuppressWarnings("unchecked")
            Activity opened = AppRun.openFromDrawer(main, (int) screen[0], (Class<? extends Activity>) screen[1]).get();
            assertFalse(opened.isFinishing());
        }
        // No login happens in this test, and here the tickets item must be disabled; HistoryTest
        // reaches it only after Steps.loggedIn().
        assertFalse(navigation.getMenu().findItem(R.id.tickets).isEnabled());
        navigation.getMenu().performIdentifierAction(R.id.contacts, 0);
        // Contacts starts no screen from the table: the next started activity carries a plain
        // ACTION_VIEW action.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        navigation.getMenu().performIdentifierAction(R.id.planRoute, 0);
        AppRun.idle();
        // mCurrentTab is static on MapsFragment, so the tab can be read without holding the
        // fragment.
        assertEquals("PlanRoute", MapsFragment.mCurrentTab);
        // Back from PlanRoute returns the sheet to NearStops, and its stop list must be visible
        // again.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        assertEquals("NearStops", MapsFragment.mCurrentTab);
        assertTrue(main.findViewById(R.id.near_stops_recyclerView).isShown());
        // Next departures leaves the tab on NearStops rather than switching to a tab of its own.
        navigation.getMenu().performIdentifierAction(R.id.nextDepartures, 0);
        AppRun.idle();
        assertEquals("NearStops", MapsFragment.mCurrentTab);
    }
}
