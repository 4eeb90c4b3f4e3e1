package pt.pelnonex.move_me3;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import pt.pelnonex.move_me3.session.LoginActivity;

/** What a user does: opens the screens the app starts, logs in through the drawer's header, finds a row of a list. */
final class Steps {

    static final String EMAIL = "maria.silva@mail.example";
    static final String PASSWORD = "Ave12345";

    private Steps() {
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
        LoginActivity login = AppRun.started(main, LoginActivity.class).get();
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
