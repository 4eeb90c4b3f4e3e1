/*
 * Drives one account journey through the running app under Robolectric: sign-up, password
 * recovery, a failed then a successful login, switching profile from the drawer header, logging
 * out and changing the password in the settings. AppRun starts the backend and the screens, and
 * Steps types and taps. Each waitFor runs the main looper until background replies have landed.
 * The steps depend on their order, as the login state and the open screens carry from one to the
 * next.
 */
package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.session.LoginActivity;
import pt.pelnonex.move_me3.session.RecoverPasswordActivity;
import pt.pelnonex.move_me3.session.ResetPasswordActivity;
import pt.pelnonex.move_me3.session.SignUpActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpRecoverLogInSwitchProfileLogOutAndChangeThePasswordFromTheDrawerHeader() throws Exception {
        // prepare must run before launch: it starts the backend, points the server setting at it
        // and places the device at these coordinates.
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        Steps.openDrawer(main);
        // With nobody logged in the tickets item starts disabled; later steps check that login
        // enables it and logout disables it again.
        assertFalse(navigation.getMenu().findItem(R.id.tickets).isEnabled());

        // a new account signs up and recovers its password from the login screen
        String email = "ana.costa." + System.nanoTime() + "@mail.example";
        // The System.nanoTime() suffix gives each run a new address, so sign-up does not meet an
        // account left by an earlier run.
        main.findViewById(R.id.nav_auth).performClick();
        // started asserts that the last activity started from main is LoginActivity before
        // building it.
        LoginActivity login = AppRun.started(main, LoginActivity.class).get();
        login.findViewById(R.id.sign_up_button).performClick();
        SignUpActivity signUp = AppRun.started(login, SignUpActivity.class).get();
        Steps.type(signUp, R.id.signup_email_input, email);
        Steps.type(signUp, R.id.signup_password_input, "Costa2024");
        Steps.type(signUp, R.id.signup_confirm_password_input, "Costa2024");
        signUp.findViewById(R.id.sign_up_button).performClick();
        AppRun.waitFor(signUp::isFinishing);
        assertEquals(main.getString(R.string.success_signup), ShadowToast.getTextOfLatestToast());
        // The login screen is still open under sign-up, so its forgot-password link can be used
        // directly.
        login.findViewById(R.id.forgot_password).performClick();
        RecoverPasswordActivity recover = AppRun.started(login, RecoverPasswordActivity.class).get();
        Steps.type(recover, R.id.recover_email_input, email);
        recover.findViewById(R.id.recover_password_button).performClick();
        AppRun.waitFor(recover::isFinishing);
        assertEquals(main.getString(R.string.success_recover_password), ShadowToast.getTextOfLatestToast());

        // a wrong password shows the error; the right one shows the profile and enables "my tickets"
        Steps.type(login, R.id.login_email_input, Steps.EMAIL);
        Steps.type(login, R.id.login_password_input, "Ave00000");
        login.findViewById(R.id.login_confirm_button).performClick();
        // A failed login shows its error text and keeps the screen open, so the same fields are
        // typed again below.
        AppRun.waitFor(login.findViewById(R.id.login_error_tv)::isShown);
        Steps.type(login, R.id.login_password_input, Steps.PASSWORD);
        login.findViewById(R.id.login_confirm_button).performClick();
        AppRun.waitFor(login::isFinishing);
        Steps.backToMain();
        assertTrue(navigation.getMenu().findItem(R.id.tickets).isEnabled());
        // trim drops the newline that shownText adds after each text.
        assertEquals("Maria Silva", AppRun.shownText(main.findViewById(R.id.nav_profile)).trim());

        // the header's list switches to the account's other profile, whose stored name has a double space
        main.findViewById(R.id.nav_profile).performClick();
        RecyclerView profiles = main.findViewById(R.id.user_profiles_list);
        Steps.row(profiles, "Tiago Silva").performClick();
        AppRun.idle();
        // The close button in the list's position-0 item hides the list again.
        profiles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_close).performClick();
        // The expected name has one space, so the header must show the stored double space as one.
        assertEquals("Tiago Silva", AppRun.shownText(main.findViewById(R.id.nav_profile)).trim());

        // after the list's close button one tap opens the list again; logging out, confirmed, offers the login
        // again and disables "my tickets"
        main.findViewById(R.id.nav_profile).performClick();
        assertTrue(main.findViewById(R.id.nav_log_out).isShown());
        main.findViewById(R.id.nav_log_out).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertFalse(navigation.getMenu().findItem(R.id.tickets).isEnabled());
        assertTrue(main.findViewById(R.id.nav_auth).isShown());

        // the new account changes its password in the settings; the same password gets its own message
        Steps.logIn(main, email, "Costa2024");
        Settings settings = AppRun.openSettings(main);
        Preference change = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment_container)).findPreference("reset_password_btn");
        // The preference's click listener is called directly, rather than tapping its row as
        // AppRun.tapSetting does.
        change.getOnPreferenceClickListener().onPreferenceClick(change);
        ResetPasswordActivity reset = AppRun.started(settings, ResetPasswordActivity.class).get();
        Steps.type(reset, R.id.reset_new_password_input, "Costa2024");
        Steps.type(reset, R.id.reset_password_confirm_input, "Costa2024");
        reset.findViewById(R.id.reset_password_button).performClick();
        // Reusing the current password gives an error and keeps the reset screen open for the
        // retry.
        AppRun.waitFor(reset.findViewById(R.id.reset_error_tv)::isShown);
        assertEquals(main.getString(R.string.password_same_as_last_error), AppRun.shownText(reset.findViewById(R.id.reset_error_tv)).trim());
        Steps.type(reset, R.id.reset_new_password_input, "Costa2025");
        Steps.type(reset, R.id.reset_password_confirm_input, "Costa2025");
        reset.findViewById(R.id.reset_password_button).performClick();
        AppRun.waitFor(reset::isFinishing);
        assertEquals(main.getString(R.string.success_change_password), ShadowToast.getTextOfLatestToast());
    }
}
