/*
 * Navigation header that shows either a sign-in button or the signed-in user's profile row, with a
 * collapsible panel listing the user's profiles and a log-out entry. On each resume it asks the
 * SessionController for the current access token and switches between the two states from the
 * asynchronous reply. Logging out goes through a confirmation dialog, clears the session, resets
 * the header and notifies every registered AuthObserver. The host activity is registered as an
 * observer automatically when it implements AuthObserver.
 */
package pt.pelnonex.move_me3.menu;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.UserProfilesAdapter;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.session.LoginActivity;

public class AuthHeaderFragment extends Fragment {

    private final List<AuthObserver> observers;

    private LinearLayout authButton;
    private LinearLayout profile;
    private LinearLayout profileOptions;
    private TextView profileName;

    private RecyclerView profileList;

    private SessionController sessionController;

    private boolean profileOpen;

    public AuthHeaderFragment() {
        super(R.layout.fragment_nav_auth);
        this.observers = new ArrayList<>();

        this.profileOpen = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because onViewCreated and onResume both run after it and rely on
        // this controller.
        this.sessionController = new SessionController(requireContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.authButton = view.findViewById(R.id.nav_auth);
        this.profile = view.findViewById(R.id.nav_profile);
        this.profileOptions = view.findViewById(R.id.nav_account_options);

        TextView logoutButton = view.findViewById(R.id.nav_log_out);

        this.profileName = view.findViewById(R.id.nav_profile_text);

        this.profileList = view.findViewById(R.id.user_profiles_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        profileList.setLayoutManager(linearLayoutManager);

        if(this.getActivity() != null) {
            FragmentActivity activity = this.getActivity();
            // Registers the host activity only when it implements AuthObserver, so any activity
            // can host this header.
            if(activity instanceof AuthObserver) {
                this.addObserver((AuthObserver) activity);
            }
        }

        // Signing in happens in LoginActivity; onResume re-checks the token when this screen comes
        // back and shows the profile if a session now exists.
        authButton.setOnClickListener(v -> {
            Intent loginIntent = new Intent(requireContext(), LoginActivity.class);
            startActivity(loginIntent);
        });

        // The confirmation dialog is built once per view and reused by every tap on the log-out
        // entry.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
                .setTitle(R.string.log_out_confirmation)
                .setPositiveButton(R.string.log_out, (dialog, which) -> {
                    // The session is cleared and the header switched back to the sign-in button
                    // before observers are told about the log-out.
                    sessionController.logOut();
                    disableAuthNav();
                    observers.forEach(AuthObserver::onLogout);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        profile.setOnClickListener(v -> toggleOptions());

        logoutButton.setOnClickListener(v -> {
                    dialog.show();
                    // The buttons are styled after show() because AlertDialog creates them only
                    // when shown, and getButton returns null before that.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                }
        );
    }

    public void addObserver(AuthObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(AuthObserver observer) {
        observers.remove(observer);
    }

    private void disableAuthNav() {
        // closeOptions makes the profile row visible, so it must run before the row is hidden
        // here, or the row would stay on screen.
        closeOptions();

        profile.setVisibility(View.GONE);
        authButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the profile row with the current user's name and rebuilds the profile list from the
     * session info. Picking a profile renames the header and makes that profile current in the
     * SessionController. It ends by collapsing the options panel.
     */
    private void enableAuthNav() {
        authButton.setVisibility(View.GONE);
        profile.setVisibility(View.VISIBLE);
        updateProfileName(sessionController.getCurrentUsername());
        UserProfilesAdapter userProfilesAdapter = new UserProfilesAdapter(
                sessionController.getSessionInfo(),
                (p) -> {
                    updateProfileName(p.profileName());
                    sessionController.setCurrentProfileId(p.profileId());
                }
        );
        profileList.setAdapter(userProfilesAdapter);

        closeOptions();
    }

    /**
     * Collapses the options panel and brings back the profile row that toggleOptions hides while
     * the panel is open.
     */
    private void closeOptions() {
        profileOptions.setVisibility(View.GONE);
        profile.setVisibility(View.VISIBLE);

        profileOpen = false;
    }

    private void toggleOptions() {
        // The profile list's close button hides the options without going through here, so the
        // options' visibility tells whether they are open.
        if (profileOptions.getVisibility() != View.VISIBLE) {
            profileOptions.setVisibility(View.VISIBLE);
            profile.setVisibility(View.GONE);

            profileOpen = true;
        } else {
            closeOptions();
        }
    }

    /**
     * Title-cases a name word by word: it lower-cases the name, splits on single spaces, skips the
     * empty pieces left by repeated spaces and upper-cases each word's first letter, leaving a
     * trailing space. Example: "ANA  maria" gives "Ana Maria ".
     */
    public void updateProfileName(String name) {
        String[] names = name.toLowerCase().split(" ");
        StringBuilder fullName = new StringBuilder();
        for (String n : names) {
            if (n.length() > 0) {
                n = n.substring(0, 1).toUpperCase() + n.substring(1);
                fullName.append(n).append(" ");
            }
        }
        profileName.setText(fullName.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token arrives through a callback; only a Successful result with a non-empty value
        // counts as signed in, and any other status or an empty value shows the sign-in button
        // instead.
        sessionController.getCurrentAccessToken((result) -> {
            if(result.getStatus() == CommunicationResult.Status.Successful && !result.getValue().isEmpty()) {
                enableAuthNav();
            } else {
                disableAuthNav();
            }
        });
    }
}
