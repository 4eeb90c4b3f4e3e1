/*
 * Builds the app's settings screen from the preferences XML and wires each entry to its action.
 * onCreatePreferences is the only entry point. It clears the current city's search history, which
 * is held as JSON in the app's own preference store. It keeps the chosen start tab in both the
 * default preference store and the app store, and opens the favorites and notifications screens.
 * Only for a logged-in session does it also offer account deletion in a browser and password
 * reset. Several handlers use static members of MapsFragment, so that screen's state is shared
 * with this one.
 */
package pt.pelnonex.move_me3.menu.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.session.ResetPasswordActivity;
import pt.pelnonex.move_me3.util.KeyString;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * App preference store under KeyString.PREFERENCE_NAME, holding the history JSON and the
     * bottom-sheet tab; it is separate from the default store in mPreferences.
     */
    public SharedPreferenceManager mPreferenceManager;
    public SharedPreferences mPreferences;
    public String initialPage;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        mPreferenceManager = new SharedPreferenceManager(getContext(), KeyString.PREFERENCE_NAME);

        //getting the preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        //cleaning the historic;
        Preference clearHistoricBtn = findPreference("clean_historic_btn");
        // The history is one JSON object keyed by city, and only the current city's entry is
        // blanked, so other cities keep theirs. If the stored value is empty or not JSON, the
        // JSONObject constructor throws, the catch only logs, and no toast is shown.
        clearHistoricBtn.setOnPreferenceClickListener(preference -> {
            try {
                JSONObject historicJsonObject = new JSONObject(mPreferenceManager.getValue(KeyString.HISTORIC, ""));
                historicJsonObject.put(MapsFragment.userCity, "");
                mPreferenceManager.setValue(KeyString.HISTORIC, historicJsonObject.toString());

                // The history list is reloaded through MapsFragment's static method only when the
                // map screen's previous tab is the history tab.
                if (MapsFragment.mPrevTab.equals("Historic")) {
                    MapsFragment.loadHist();
                }

                Toast.makeText(getContext(), getString(R.string.cleared_historic_success), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d("TAG", "onCreatePreferences: Deleting Historic");
            }
            return true;
        });

        //change initial page
        Preference initialPageBtn = findPreference("initial_page_list");
        initialPage = mPreferences.getString("initial_page_list", "");

        // On first launch the key is absent, so "NearStops" is written as the default; the
        // initialPage field itself keeps the empty string read above.
        if (initialPage.equals("")) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("initial_page_list", "NearStops");
            editor.apply();
        }

        // Empty selections are skipped. A non-empty value is also copied into the app store under
        // BOTTOM_SHEET_TAB. Returning true lets the preference accept the change in both cases.
        initialPageBtn.setOnPreferenceChangeListener((preference, newValue) -> {
            SharedPreferences.Editor editor = mPreferences.edit();
            if (!newValue.toString().equals("")) {
                editor.putString("initial_page_list", newValue.toString());
                editor.apply();

                mPreferenceManager.setValue(KeyString.BOTTOM_SHEET_TAB, newValue.toString());
            }
            return true;
        });

        //switch to favorites menu
        Preference favoritesBtn = findPreference("favorites_btn");
        favoritesBtn.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), FavoritesSettings.class));
            return true;
        });

        //switch to notifications menu
        Preference notificationsBtn = findPreference("notifications_btn");
        notificationsBtn.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), NotificationsSettings.class));
            return true;
        });

        // Check if user is logged in
        SessionController sessionController = new SessionController(requireContext());

        // code to delete account
        Preference deleteAccountBtn = findPreference("delete_account_btn");
        // Login state is read once when the screen is built, so logging in or out while it stays
        // open does not change which account entries are shown.
        if (!sessionController.isLoggedIn()) {
            deleteAccountBtn.setVisible(false);
        } else {
            deleteAccountBtn.setOnPreferenceClickListener(preference -> {
                String url = requireContext().getString(R.string.server_ave_ami_delete);

                //getting the browser app
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("https", "", null));

                //open webpage to delete account
                Intent actionIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                // The selector makes the system choose among apps that handle a bare https
                // browsable link, which are browsers. The delete-account URL from
                // R.string.server_ave_ami_delete is still the data that gets opened.
                actionIntent.setSelector(browserIntent);

                startActivity(actionIntent);
                return true;
            });
        }

        // code to reset password
        Preference resetPasswordBtn = findPreference("reset_password_btn");
        if (!sessionController.isLoggedIn()) {
            resetPasswordBtn.setVisible(false);
        } else {
            resetPasswordBtn.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getContext(), ResetPasswordActivity.class));
                return true;
            });
        }
    }
}
