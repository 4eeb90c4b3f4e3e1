/*
 * Shows one profile entry with a title-cased name, a selected marker and a close button, and lets
 * the close button swap two menu sections found from the root view.
 */
package pt.pelnonex.move_me3.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;

public class UserProfileViewHolder extends RecyclerView.ViewHolder {

    public final TextView profileName;
    private final ImageView selectedStatus;
    private final ImageView closeButton;
    public final View parentView;

    public UserProfileViewHolder(View profileItem, View parentView) {
        super(profileItem);

        // getRootView climbs to the top of the view hierarchy, so the nav views can be found even
        // when they sit outside the list.
        this.parentView = parentView.getRootView();

        selectedStatus = profileItem.findViewById(R.id.profile_status);
        profileName = profileItem.findViewById(R.id.profile_name);
        closeButton = profileItem.findViewById(R.id.profile_close);
    }

    public void bind(String item, boolean isUserProfile, int position) {
        String[] split = item.toLowerCase().split(" ");
        StringBuilder stringBuilder = new StringBuilder();

        for (String s : split) {
            // Capitalises each word and adds a trailing space: "MY PROFILE" gives "My Profile ".
            // Empty words, from an empty item or repeated spaces, are skipped.
            if (s.length() > 0) {
                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                stringBuilder.append(s + " ");
            }
        }

        profileName.setText(stringBuilder.toString());
        // INVISIBLE, unlike GONE, keeps the marker's space in the layout whether or not it shows.
        selectedStatus.setVisibility(isUserProfile ? View.VISIBLE : View.INVISIBLE);

        // Only the row at position 0 shows the close button. The listener is set again on every
        // bind, replacing any listener left from a row this holder showed before.
        closeButton.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(view -> {
            parentView.findViewById(R.id.nav_profile).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.nav_account_options).setVisibility(View.GONE);
        });
    }
}
