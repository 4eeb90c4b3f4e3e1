/*
 * Lists scheduled notifications, each row showing a provider icon, line, stop name and code, a
 * start and end time, a warning time and a trash button that removes it. Provider logos are
 * matched as in the other adapters: logo file names stored for MapsFragment.userCity are compared
 * with the notification's provider, ignoring case and spaces. Removal goes through a confirm
 * dialog. Its OK button stores the notification in a static field of NotificationsSettings and
 * then calls that class's delete routine.
 */
package pt.pelnonex.move_me3.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.NotificationsSettings;
import pt.pelnonex.move_me3.util.KeyString;

public class ManageNotificationsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * Read by position on every bind; the caller's list is kept as given, so whoever changes it
     * must also notify the adapter.
     */
    private final ArrayList<Notification> notifications;



    public ManageNotificationsRecyclerViewAdapter(Context context, ArrayList<Notification> notifications) {
        this.mContext = context;
        this.notifications = notifications;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.notifications_list,parent, false);
        return new Item(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Taken outside the try so the text fields below are bound even when the logo lookup
        // fails.
        Notification not = notifications.get(position);

        // A failure in this block, such as missing logo data or no entry for the city, ends it
        // early and is only printed. This also skips the stop-code visibility step, leaving
        // whatever the recycled view had.
        try{

            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            String logosUrl = preferenceManager.getValue(KeyString.SERVER_LOGOS_URL,"");
            JSONObject providers = new JSONObject(preferenceManager.getValue(KeyString.PROVIDERS_LOGOS,""));
            JSONArray logos = new JSONArray(providers.getString(MapsFragment.userCity));
            for(int i = 0; i < logos.length(); i++){
                String logo = logos.getString(i);
                // For a logo named "7_Metro do Porto.png" this yields "metrodoporto", which
                // selects the tram icon below.
                String provider = logo.substring(logo.indexOf("_") + 1, logo.indexOf(".")).toLowerCase().replace(" ","");
                String providerInSystem = not.getProvider().toLowerCase().replace(" ", "");
                if(provider.equals(providerInSystem)){
                    String encodedImageURL = URLEncoder.encode(logo, "utf-8"); //Necessary for special characters like "ã"
                    encodedImageURL = encodedImageURL.replace("+", "%20"); //Spaces are sent as %20 instead of +
                    Glide.with(mContext)
                            .load(logosUrl + encodedImageURL)
                            .into(((Item) holder).providerLogoIv);

                    // provider has its spaces removed
                    if (provider.equals("metrodoporto")) {
                        ((Item) holder).providerLogoIv.setImageResource(R.drawable.ic_directions_tram_24);
                    } else if (provider.equals("cp")) {
                        ((Item) holder).providerLogoIv.setImageResource(R.drawable.ic_directions_train_24);
                    } else {
                        ((Item) holder).providerLogoIv.setImageResource(R.drawable.ic_directions_bus_24);
                    }

                    // Stops at the first matching logo; with no match the logo view is left
                    // untouched.
                    break;
                }
            }
            if(preferenceManager.getValue(KeyString.SHOW_STOP_CODES,true)){
                ((Item) holder).stopCodeTv.setVisibility(View.VISIBLE);
            } else {
                ((Item) holder).stopCodeTv.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        ((Item) holder).lineTv.setText(not.getLineCode());
        ((Item) holder).stopNameTv.setText(not.getStopName());
        ((Item) holder).stopCodeTv.setText("(" + not.getStopCode() + ")");
        // Start and end times are minutes since midnight, shown as HH:mm. For example, 125 gives
        // "02:05". Hours above 99 print in full, so 6000 gives "100:00".
        long minutes = not.getStartTime() % 60;
        // Subtracting the remainder first makes the division exact, so hours is the whole number
        // of hours.
        long hours = (not.getStartTime() - minutes) / 60;
        // A value below 10 has a zero tens digit and gets a leading zero, so 7 becomes "07" while
        // 45 stays "45".
        String minStr = minutes / 10 > 0 ? String.valueOf(minutes) : "0" + minutes, hourStr = hours / 10 > 0 ? String.valueOf(hours) : "0" + hours;
        ((Item) holder).startTimeTv.setText(String.format("%s:%s", hourStr, minStr));
        // The end time reuses the same variables and steps as the start time.
        minutes = not.getEndTime() % 60;
        hours = (not.getEndTime() - minutes) / 60;
        minStr = minutes / 10 > 0 ? String.valueOf(minutes) : "0" + minutes;
        hourStr = hours / 10 > 0 ? String.valueOf(hours) : "0" + hours;
        ((Item) holder).endTimeTv.setText(String.format("%s:%s", hourStr, minStr));
        ((Item) holder).warningTimeTv.setText(String.valueOf(not.getWarningTime()));

        ((Item) holder).trashIv.setOnClickListener(v -> {
            // The dialog is built with the clicked view's context, while its texts come from the
            // adapter's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(mContext.getString(R.string.notification_remove_title)).setMessage(mContext.getString(R.string.notification_remove_message));

            builder.setPositiveButton(mContext.getString(R.string.ok), (dialog, which) -> {
                // The static field is set first because deleteNotification takes no argument; the
                // notification captured for this row is the one handed over.
                NotificationsSettings.notificationToDelete = not;
                NotificationsSettings.deleteNotification();
            });
            // Cancel does nothing beyond the dialog's own dismissal.
            builder.setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {

            });
            AlertDialog dialog = builder.create();
            dialog.show();

        });

    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    /**
     * Static, so it holds no reference to the adapter; it looks up the eight row views once per
     * holder.
     */
    public static class Item extends RecyclerView.ViewHolder{

        //Ui elements
        ImageView providerLogoIv;
        TextView lineTv;
        TextView stopNameTv;
        ImageView trashIv;
        TextView startTimeTv;
        TextView endTimeTv;
        TextView warningTimeTv;
        TextView stopCodeTv;

        public Item(@NonNull View itemView) {
            super(itemView);
            providerLogoIv = itemView.findViewById(R.id.notifications_list_provider_logo);
            lineTv = itemView.findViewById(R.id.notifications_list_line);
            stopNameTv = itemView.findViewById(R.id.notifications_list_stop_name);
            trashIv = itemView.findViewById(R.id.notifications_list_trash);
            startTimeTv = itemView.findViewById(R.id.notifications_list_start_time);
            endTimeTv = itemView.findViewById(R.id.notifications_list_end_time);
            warningTimeTv = itemView.findViewById(R.id.notifications_list_warning_time);
            stopCodeTv = itemView.findViewById(R.id.notifications_list_stop_code);
        }
    }

}
