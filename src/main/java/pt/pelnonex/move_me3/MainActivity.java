/*
 * Hosts the main screen: a navigation drawer, a fragment container that holds MapsFragment, and
 * routing from drawer items to other screens. onCreate wires the drawer and defers adding
 * AuthHeaderFragment to the header until its first layout pass. It also scales the header logo and
 * adds the map only on a fresh start. Each onResume asks SessionController for the current access
 * token and enables or greys out the tickets item; onLogout greys it out too. Back presses close
 * the drawer first and otherwise go to every fragment that implements BackPressedListener.
 */
package pt.pelnonex.move_me3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import pt.pelnonex.move_me3.components.BurgerButtonFragment;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.fareinfo.TicketInfoActivity;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.menu.AuthHeaderFragment;
import pt.pelnonex.move_me3.menu.AuthObserver;
import pt.pelnonex.move_me3.menu.schedules.Schedules;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.messages.MessageActivity;
import pt.pelnonex.move_me3.ticketing.TicketsActivity;
import pt.pelnonex.move_me3.ticketoffices.TicketOfficesActivity;

public class MainActivity
    extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
               BurgerButtonFragment.BurgerButtonListener,
        AuthObserver {
    /**
     * Implemented by fragments that want back presses. The dispatcher callback in onCreate calls
     * each such fragment when the drawer is closed.
     */
    public interface BackPressedListener {
        void onBackPressed();
    }

    private DrawerLayout drawerLayout;
    private SessionController sessionController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.map_drawer_layout);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);

            View v = navigationView.getHeaderView(0);
            // The header fragment transaction waits for the header's first global layout. The
            // listener removes itself first, so the replace runs once instead of on every layout
            // pass.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setReorderingAllowed(true)
                            .replace(R.id.auth_header_fragment_view, AuthHeaderFragment.class, null)
                            .commit();
                }
            });
        }

        sessionController = new SessionController(this);

        // These lines cast and dereference the header with no null check, so activity_main must
        // contain nav_view with a LinearLayout header at index 0.
        LinearLayout headerLayout = (LinearLayout) navigationView.getHeaderView(0);
        LinearLayout navHeaderLayout = headerLayout.findViewById(R.id.nav_header);
        ImageView menuLogo = navHeaderLayout.findViewById(R.id.menu_moveme_logo);

        // The logo is decoded at full size and drawn at 23 percent of each side. For example, a
        // 400 by 200 bitmap becomes 92 by 46, and the int cast drops any fraction.
        Bitmap logo = BitmapFactory.decodeResource(getResources(),R.drawable.logo);
        menuLogo.setImageBitmap(Bitmap.createScaledBitmap(logo,
                (int)(logo.getWidth() * 0.23),
                (int)(logo.getHeight() * 0.23),true));

        // On recreation the fragment manager restores the existing fragment, so the map is added
        // only when there is no saved state.
        if (savedInstanceState == null) {
            setMapsFragment();
        }

        // The callback is created enabled and tied to this activity's lifecycle. While enabled it
        // takes each back press, either closing the drawer or passing the press to fragment
        // listeners.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.close();
                } else {
                    getSupportFragmentManager().getFragments().forEach(fragment -> {
                        if (fragment instanceof BackPressedListener) {
                            ((BackPressedListener) fragment).onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The token arrives through a callback. Tickets are enabled only on a Successful status
        // with a non-empty value; any other status or an empty token disables them.
        sessionController.getCurrentAccessToken(
            result -> {
                if (result.getStatus().equals(CommunicationResult.Status.Successful) && !result.getValue().isEmpty()) {
                    enableTickets();
                } else {
                    disableTickets();
                }
            }
        );
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Departures and route planning reuse or create the map fragment, switch its mode, then
        // close the drawer. The other items start activities and leave the drawer open.
        if (id == R.id.nextDepartures) {
            setMapsFragment().setNextDepartures();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.planRoute) {
            setMapsFragment().setPlanTrip();
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.schedules) {
            startActivity(new Intent(this, Schedules.class));
        } else if (id == R.id.tickets) {
            startActivity(new Intent(this, TicketsActivity.class));
        } else if (id == R.id.ticket_offices) {
            startActivity(new Intent(this, TicketOfficesActivity.class));
        } else if (id == R.id.ticket_info) {
            startActivity(new Intent(this, TicketInfoActivity.class));
        } else if (id == R.id.service_on_demand) {
            startActivity(new Intent(this, ServiceOnDemandActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, Settings.class));
        } else if (id == R.id.contacts) {
            // Contacts opens an external web page through ACTION_VIEW, not ContactActivity.
            Intent contactsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.transit-operator.example/contacts"));
            startActivity(contactsIntent);
        } else if (id == R.id.messages) {
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.tutorial) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (id == R.id.about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        // Returning false means the tapped item is not shown as selected in the drawer.
        return false;
    }

    @Override
    public void onBurgerButtonPressed() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onLogout() {
        disableTickets();
    }

    /**
     * Returns the MapsFragment in the container, replacing whatever is there first. commitNow
     * applies the replacement at once, so the lookup after it finds the new instance.
     */
    private MapsFragment setMapsFragment() {
        Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        if (!(f instanceof MapsFragment)) {
            getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, MapsFragment.class, null)
                .commitNow();

            return (MapsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        }

        return (MapsFragment) f;
    }

    /**
     * Disabled state: the item can't be tapped, its icon is at 40 percent opacity and its title is
     * in the separator grey. enableTickets mirrors this with full opacity and text_grey. Both do
     * nothing if the menu has no R.id.tickets item.
     */
    private void disableTickets() {
        NavigationView navView = findViewById(R.id.nav_view);
        MenuItem myTicketItem = navView.getMenu().findItem(R.id.tickets);

        if (myTicketItem != null) {
            myTicketItem.setEnabled(false);
            setIconAlpha(myTicketItem, 0.4f);

            SpannableString spanTitle = new SpannableString(getString(R.string.my_tickets));
            spanTitle.setSpan(new ForegroundColorSpan(
                    getApplicationContext().getColor(R.color.plan_route_separator_grey)),
                    0,
                    spanTitle.length(),
                    0
            );

            myTicketItem.setTitle(spanTitle);
            myTicketItem.setTitleCondensed(spanTitle);
        }
    }

    private void enableTickets() {
        NavigationView navView = findViewById(R.id.nav_view);
        MenuItem myTicketItem = navView.getMenu().findItem(R.id.tickets);

        if (myTicketItem != null) {
            myTicketItem.setEnabled(true);
            setIconAlpha(myTicketItem, 1);

            SpannableString spanTitle = new SpannableString(getString(R.string.my_tickets));
            spanTitle.setSpan(new ForegroundColorSpan(
                            getApplicationContext().getColor(R.color.text_grey)),
                    0,
                    spanTitle.length(),
                    0
            );

            myTicketItem.setTitle(spanTitle);
            myTicketItem.setTitleCondensed(spanTitle);
        }
    }

    /**
     * Converts a 0 to 1 alpha to the Drawable range of 0 to 255. For example, 0.4 gives 102 and 1
     * gives 255. Items without an icon are skipped.
     */
    private static void setIconAlpha(MenuItem menuItem, float alpha) {
        Drawable icon = menuItem.getIcon();
        if (icon != null) {
            icon.setAlpha((int) (alpha * 255f));
            menuItem.setIcon(icon);
        }
    }
}
