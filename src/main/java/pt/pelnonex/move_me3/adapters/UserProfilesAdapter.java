/*
 * Lists the user profiles held in a SessionInfo's user-name map as RecyclerView rows and marks the
 * current profile. The row order follows the map's key iteration, and the list is rebuilt on each
 * bind while getItemCount reads the same map. Tapping a row reads the profile id from that user's
 * stored token and switches the session to it. It then refreshes the previously current row and
 * the tapped row, and finally passes the chosen profile to the callback.
 */
package pt.pelnonex.move_me3.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Callback;
import pt.pelnonex.move_me3.datatypes.SessionInfo;
import pt.pelnonex.move_me3.util.TokenUtils;
import pt.pelnonex.move_me3.viewholder.UserProfileViewHolder;

public class UserProfilesAdapter extends
        RecyclerView.Adapter<UserProfileViewHolder> {
    private final SessionInfo sessionInfo;
    private final Callback<CurrentProfile> switchProfileCommand;

    /**
     * Name and profile id of the chosen profile, handed to the switch callback.
     */
    public record CurrentProfile(String profileName, String profileId) {
    }

    public UserProfilesAdapter(SessionInfo sessionInfo, Callback<CurrentProfile> switchProfileCommand) {
        this.sessionInfo = sessionInfo;
        this.switchProfileCommand = switchProfileCommand;
    }

    @NonNull
    @Override
    public UserProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                    int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_row_item, parent, false);

        return new UserProfileViewHolder(view, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull UserProfileViewHolder holder, int position) {
        HashMap<String, String> userNames = sessionInfo.getUserNames();
        // A position is an index into this key list, so rows stay correct only while the map is
        // unchanged and keeps its iteration order between binds.
        List<String> keys = new ArrayList<>(userNames.keySet());
        String key = keys.get(position);
        // The current profile name must be non-null, or compareTo throws.
        boolean currentProfile = sessionInfo.getCurrentProfileUserName().compareTo(key) == 0 ? true : false;
        holder.bind(key, currentProfile, position);
        holder.profileName.getRootView().setOnClickListener(view -> {
            // The map value for a user name is a token, and the profile id is read from it.
            CurrentProfile profile = new CurrentProfile(key, TokenUtils.getAccessTokenProfileId(userNames.get(key)));
            String previousProfileName = sessionInfo.getCurrentProfileUserName();
            sessionInfo.setProfileById(profile.profileId);

            // This searches the keys captured at bind time for the previously current profile and
            // refreshes only the first match, so its highlight is cleared.
            for (int i = 0; i < getItemCount(); i++) {
                String profileName = keys.get(i);
                if (previousProfileName.compareTo(profileName) == 0) {
                    notifyItemChanged(i);
                    break;
                }
            }

            // The tapped row is refreshed by its current binding position, and the callback runs
            // only after both rows are marked for refresh.
            notifyItemChanged(holder.getBindingAdapterPosition());
            switchProfileCommand.onResult(profile);
        });
    }

    @Override
    public int getItemCount() {
        return sessionInfo.getUserNames().size();
    }
}
