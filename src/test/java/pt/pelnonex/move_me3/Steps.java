package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.pelnonex.move_me3.session.LoginActivity;
import pt.pelnonex.move_me3.ticketing.TicketsActivity;

/** What a user does: opens the screens the app starts, logs in through the drawer's header, finds a row of a list. */
final class Steps {

    static final String EMAIL = "maria.silva@mail.example";
    static final String PASSWORD = "Ave12345";

    private Steps() {
    }

    /** Builds the activity that the given one started last, which must be of the given class. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether the activity shows the view, once there is one. */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The row of the list that shows the text, scrolled into view. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (AppRun.shownText(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** Opens the drawer with the burger button, as a user would. */
    static void openDrawer(MainActivity main) {
        main.findViewById(R.id.burger_menu_button).performClick();
        AppRun.showFrames(main.findViewById(R.id.map_drawer_layout));
    }

    /** Logs in from the header's button and comes back to the map screen. */
    static void logIn(MainActivity main, String email, String password) {
        main.findViewById(R.id.nav_auth).performClick();
        LoginActivity login = opened(main, LoginActivity.class);
        type(login, R.id.login_email_input, email);
        type(login, R.id.login_password_input, password);
        login.findViewById(R.id.login_confirm_button).performClick();
        AppRun.waitFor(login::isFinishing);
        backToMain();
    }

    /** Starts the app and logs in to the stand-in's account from the drawer. */
    static MainActivity loggedIn() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        openDrawer(main);
        logIn(main, EMAIL, PASSWORD);
        return main;
    }

    /** Opens "my tickets" from the drawer. */
    static ActivityController<TicketsActivity> myTickets(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.tickets, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TicketsActivity.class, intent).setup();
    }

    /** The text of the pop-up shown last. */
    static String popUp() {
        return AppRun.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The map screen comes to the front again, as when the screen over it closes. */
    static void backToMain() {
        AppRun.main.pause().stop().restart().start().resume();
        AppRun.idle();
    }
}
