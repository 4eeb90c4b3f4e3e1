/*
 * Binds one row per nearby stop. Each row shows the provider logo, the stop's name and code, up to
 * two upcoming passings with line, destination and time, and a star telling whether the stop is a
 * favorite. Each bind builds a Place from the MapPassingInfo and stores its Gson JSON on the star.
 * The star's current drawable is kept in the view's tag, so a click passes both to
 * MapsFragment.manageStopToFavorites. Favorite state comes from reading the FAV_STOPS preference
 * for MapsFragment.userCity and comparing stop codes. Rows without passing times yet show a
 * loading layout instead. Updates go through submitList and MapPassingInfoDiff, which match rows
 * by stop code.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.viewholder.MapPassingInfosViewHolder;

public class MultiStopPassingInfoAdapter extends ListAdapter<MapPassingInfo, MapPassingInfosViewHolder> {

    private Context mContext;
    /**
     * Static and set by each constructor, so the latest adapter's listener is the one every
     * instance sees.
     */
    public static NearStopsListItemClickListener mOnClickListener; //OnClickListener to obtain which item in the list was clicked


    public MultiStopPassingInfoAdapter(@NonNull DiffUtil.ItemCallback<MapPassingInfo> diffCallback,Context context, NearStopsListItemClickListener listener) {
        super(diffCallback);
        mContext = context;
        mOnClickListener = listener;
    }


    @NonNull
    @Override
    public MapPassingInfosViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_stop_passing_times_list_layout, parent, false);

        return new MapPassingInfosViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MapPassingInfosViewHolder holder, int position) {
        MapPassingInfo current = getItem(position);

        // Used for the favorites and stop-code preferences; a second manager for the same
        // preferences file is created for the logo lookup below.
        SharedPreferenceManager manager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);

        Gson gson = new Gson();

        //Create the place of the stop and the json associated to it
        Place stopPasPlace = new Place(Objects.requireNonNull(current).getStopId(), Objects.requireNonNull(current).getStopName(), Objects.requireNonNull(current).getStopCode(), Place.TypeOfPlace.Stop, Objects.requireNonNull(current).getStopCoords().latitude, Objects.requireNonNull(current).getStopCoords().longitude, Objects.requireNonNull(current).getProvider());
        String stopPlaceJson = gson.toJson(stopPasPlace);

        // A failure in the logo lookup is printed and skipped, leaving the logo view as it was,
        // while the rest of the row is still bound.
        try {
            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            String logosUrl = preferenceManager.getValue(KeyString.SERVER_LOGOS_URL, "");
            JSONObject providers = new JSONObject(preferenceManager.getValue(KeyString.PROVIDERS_LOGOS, ""));
            JSONArray logos = new JSONArray(providers.getString(MapsFragment.userCity));
            for (int i = 0; i < logos.length(); i++) {
                String logo = logos.getString(i);
                // The text between the first underscore and the first dot of the logo file name,
                // lowercased with spaces removed, is compared with the stop's provider normalized
                // the same way.
                String provider = logo.substring(logo.indexOf("_") + 1, logo.indexOf(".")).toLowerCase().replace(" ", "");
                String providerInSystem = Objects.requireNonNull(current).getProvider().toLowerCase().replace(" ", "");

                if (provider.equals(providerInSystem)) {
                    String encodedImageURL = URLEncoder.encode(logo, "utf-8"); //Necessary for special characters like "ã"
                    encodedImageURL = encodedImageURL.replace("+", "%20"); //Spaces are sent as %20 instead of +
                    Glide.with(mContext)
                            .load(logosUrl + encodedImageURL)
                            .into(holder.getProviderIv());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Set the name and code of the stop
        holder.getStopNameTv().setText(Objects.requireNonNull(current).getStopName());
        holder.getStopCodeTv().setText(Objects.requireNonNull(current).getStopCode());


        if (Objects.requireNonNull(current).isHasPassingTimes()) { //If the stop has passing times for the 2 following transits,
            // it adds the information to the ui

            //Gets the passing information
            String f_line = Objects.requireNonNull(current).getFirst_line();
            String f_dest = Objects.requireNonNull(current).getFirst_destination();
            String f_dur;

            // Durations above 60 are split into hours and minutes by truncation, so 125.7 shows
            // "2h 5min". Values of 60 or less are rounded by %.0f, so 42.6 shows "43 min" and
            // exactly 60 shows "60 min".
            if (current.getFirst_duration() > 60) {
                f_dur = String.format("%dh %dmin",
                        (int) (current.getFirst_duration() / 60),
                        (int) (current.getFirst_duration() % 60));
            } else {
                f_dur = String.format("%.0f min", Objects.requireNonNull(current).getFirst_duration());
            }
            boolean f_dur_real = Objects.requireNonNull(current).isFirst_duration_isRealTime();

            String s_line = Objects.requireNonNull(current).getSecond_line();
            String s_dest = Objects.requireNonNull(current).getSecond_destination();
            String s_dur;
            // Same split as for the first passing.
            if (current.getSecond_duration() > 60) {
                s_dur = String.format("%dh %dmin",
                        (int) (current.getSecond_duration() / 60),
                        (int) (current.getSecond_duration() % 60));
            } else {
                s_dur = String.format("%.0f min", Objects.requireNonNull(current).getSecond_duration());
            }
            boolean s_dur_real = Objects.requireNonNull(current).isSecond_duration_isRealTime();

            // A destination containing "empty" marks a passing with no data, and the row gets the
            // fixed no-information text instead.
            if (!f_dest.contains("empty")) {

                // Spaces are put around each hyphen, so "A-B" reads "A - B".
                String dest = f_dest.replace("-", " - ");
                holder.getFirst_lineTv().setText(f_line);
                holder.getFirst_destinationTv().setText(dest);
                holder.getFirst_durationTv().setText(f_dur);

                // Real-time passings get the animated indicator and a blue time, while scheduled
                // ones hide the indicator and use grey. Both branches set visibility and color
                // because holders are recycled.
                if (f_dur_real) {
                    holder.getRealTimeGifIv().setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(R.drawable.real_time)
                            .into(holder.getRealTimeGifIv());
                    holder.getFirst_durationTv().setTextColor(mContext.getColor(R.color.opt_blue));
                } else {
                    holder.getRealTimeGifIv().setVisibility(View.GONE);
                    holder.getFirst_durationTv().setTextColor(mContext.getResources().getColor(R.color.header_grey));
                }

            } else {
                holder.getRealTimeGifIv().setVisibility(View.GONE); //Real time gif shouldn't appear because there is no information

                holder.getFirst_lineTv().setText("");
                // Both the line text and its hint are cleared, so no earlier value or placeholder
                // shows.
                holder.getFirst_lineTv().setHint("");
                holder.getFirst_destinationTv().setText("Sem Informação Disponivel");
                holder.getFirst_durationTv().setText("");
            }

            // Once passing data exists, the loading layout gives way to the first passing layout,
            // whichever branch ran above.
            holder.getLoadingLl().setVisibility(View.GONE);
            holder.getFirst_PassingTimesL().setVisibility(View.VISIBLE);


            // The second passing shows only when both its line and its destination are non-empty.
            if (!s_line.equals("") && !s_dest.equals("")) {

                String dest = s_dest.replace("-", " - ");
                holder.getSecond_lineTv().setText(s_line);
                holder.getSecond_destinationTv().setText(dest);
                holder.getSecond_durationTv().setText(s_dur);


                if (s_dur_real) {
                    holder.getRealTimeGif2Iv().setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(R.drawable.real_time)
                            .into(holder.getRealTimeGif2Iv());
                    holder.getSecond_durationTv().setTextColor(mContext.getColor(R.color.opt_blue));
                } else {
                    holder.getRealTimeGif2Iv().setVisibility(View.GONE);
                    holder.getSecond_durationTv().setTextColor(mContext.getResources().getColor(R.color.header_grey));
                }
                holder.getSecond_PassingTimesL().setVisibility(View.VISIBLE);
            } else {
                holder.getFirst_PassingTimesL().setBackgroundResource(0);
                holder.getSecond_PassingTimesL().setVisibility(View.GONE);
            }


        } else {
            // Without passing times only the loading layout shows, and both passing layouts are
            // hidden so a recycled row cannot show old times.
            holder.getLoadingLl().setVisibility(View.VISIBLE);
            holder.getFirst_PassingTimesL().setVisibility(View.GONE);
            holder.getSecond_PassingTimesL().setVisibility(View.GONE);
        }

        //Sets the star to be pressed and show that the stop is inside the favorites list
        // Read the json of the favorites array
        String currentCity = MapsFragment.userCity;
        // The star's image, tag and description are set in every branch below, as holders are
        // recycled. When FAV_STOPS is absent or unreadable, the empty star is shown.
        if (manager.containsKey(KeyString.FAV_STOPS)) {
            try {

                JSONObject allFavorites = new JSONObject(manager.getValue(KeyString.FAV_STOPS, ""));
                // FAV_STOPS holds a JSON object keyed by city, whose values are place JSON objects
                // joined by "//". getString throws when the current city has no key, and the catch
                // turns that into an empty star.
                String citiFavs = allFavorites.getString(currentCity);

                if (!citiFavs.equals("")) {
                    // Each piece must parse as a complete JSON object, or the catch shows the empty
                    // star.
                    String[] jsonsInfo = citiFavs.split("//");
                    List<Place> favoriteLists = new ArrayList<>();

                    for (String s : jsonsInfo) {
                        JSONObject placeInfo = new JSONObject(s);

                        // A favorite saved without an id gets id 0.
                        long id;
                        if (placeInfo.has("id")) {
                            id = placeInfo.getLong("id");
                        } else {
                            id = 0;
                        }
                        //Create the final Place object with its information
                        Place favStopPlace = new Place(id, placeInfo.getString("name"), placeInfo.getString("code"), Place.TypeOfPlace.Stop, placeInfo.getDouble("coordX"), placeInfo.getDouble("coordY"), placeInfo.getString("provider"));
                        //adds the final Place object to the favorites array
                        favoriteLists.add(favStopPlace);
                    }

                    //Var to check if the place is in the favorite array
                    boolean inList = false;

                    // Membership is decided by stop code alone, so the favorite's id and provider
                    // do not matter, and the first match ends the search.
                    for (Place place : favoriteLists) {
                        if (place.getCode().equals(stopPasPlace.getCode())) {
                            inList = true;
                            break;
                        }
                    }

                    if (inList) {
                        holder.getFavoriteIV().setImageResource(R.drawable.filled_star);
                        // The tag stores the drawable id that the click listener passes as the
                        // star's current state, so it must always agree with the image.
                        holder.getFavoriteIV().setTag(R.drawable.filled_star);
                        holder.getFavoriteIV().setContentDescription(stopPlaceJson);
                    } else {
                        holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                        holder.getFavoriteIV().setTag(R.drawable.empty_star);
                        holder.getFavoriteIV().setContentDescription(stopPlaceJson);
                    }

                } else {
                    holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                    holder.getFavoriteIV().setTag(R.drawable.empty_star);
                    holder.getFavoriteIV().setContentDescription(stopPlaceJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                holder.getFavoriteIV().setTag(R.drawable.empty_star);
                holder.getFavoriteIV().setContentDescription(stopPlaceJson);
            }
        } else {
            holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
            holder.getFavoriteIV().setTag(R.drawable.empty_star);
            holder.getFavoriteIV().setContentDescription(stopPlaceJson);
        }
        // The listener reads the tag and description at click time, so it follows whatever the
        // latest bind stored on this view.
        holder.getFavoriteIV().setOnClickListener(view -> MapsFragment.manageStopToFavorites((ImageView) view, (int) view.getTag(), (String) view.getContentDescription()));

        // Codes show when SHOW_STOP_CODES is unset, and hidden codes stay INVISIBLE to keep the
        // row's layout.
        if (manager.getValue(KeyString.SHOW_STOP_CODES, true)) {
            holder.getStopCodeTv().setVisibility(View.VISIBLE);
        } else {
            holder.getStopCodeTv().setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void submitList(@Nullable List<MapPassingInfo> list) {
        // Only forwards to ListAdapter, which diffs the list off the main thread and uses
        // MapPassingInfoDiff to update rows.
        super.submitList(list);
    }

    public interface NearStopsListItemClickListener {
        void onNearStopListItemClick(int position);
    }


    public static class MapPassingInfoDiff extends DiffUtil.ItemCallback<MapPassingInfo> {

        @Override
        public boolean areItemsTheSame(@NonNull MapPassingInfo oldItem, @NonNull MapPassingInfo newItem) {
            // Two entries are the same stop when their stop codes match, so an updated
            // MapPassingInfo for a stop rebinds its existing row instead of being removed and
            // inserted.
            return oldItem.getStopCode().equals(newItem.getStopCode());
        }

        @Override
        public boolean areContentsTheSame(@NonNull MapPassingInfo oldItem, @NonNull MapPassingInfo newItem) {
            // Whether a matched row is rebound depends on MapPassingInfo.equals.
            return oldItem.equals(newItem);
        }
    }

}
