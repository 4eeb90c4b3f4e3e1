/*
 * Binds each MapPassingInfo item to a stop row showing name, code, an operator logo loaded with
 * Glide, up to two upcoming passings with durations, and a favorite star. Both the logo lookup and
 * the star read JSON strings from shared preferences and select the entry for the static
 * MapsFragment.userCity, so that field must already name the current city when rows are bound. A
 * tap on the star passes the star's tag and the stop's serialized Place to
 * MapsFragment.manageStopToFavorites. ListAdapter diffs each submitted list with the given
 * callback and rebinds only the rows it reports as changed.
 */
package pt.pelnonex.move_me3.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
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

/**
 * Rows are reused by RecyclerView, so most views are written on every bind; otherwise a recycled
 * row would keep the previous stop's values.
 */
public class HistoricStopsAdapter extends ListAdapter<MapPassingInfo, MapPassingInfosViewHolder> {

    public interface HistoricStopsListItemClickListener {
        void onHistoricStopsListItemClick(int clickedItemIndex);
    }

    /**
     * Needed for the preferences, Glide requests and color lookups during binding.
     */
    private Context mContext;
    /**
     * Static, so each new adapter overwrites the listener stored by the one constructed before it.
     */
    public static HistoricStopsListItemClickListener mOnClickListener;

    /**
     * The diff callback decides which items DiffUtil treats as the same stop; HistoricStopsDiff
     * below matches them by stop code.
     */
    public HistoricStopsAdapter(@NonNull DiffUtil.ItemCallback<MapPassingInfo> diffCallback, Context context, HistoricStopsListItemClickListener listener) {
        super(diffCallback);
        mContext = context;
        mOnClickListener = listener;
    }

    @NonNull
    @Override
    public MapPassingInfosViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_stop_passing_times_list_layout, parent, false);
        return new MapPassingInfosViewHolder(view);
    }

    /**
     * Context.getColor(int), used below for the real-time color, exists only from API 23, hence
     * the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onBindViewHolder(@NonNull MapPassingInfosViewHolder holder, int position) {
        MapPassingInfo current = getItem(position);

        SharedPreferenceManager svUserInfo = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
        Gson gson = new Gson();

        // A null item fails here at once with NullPointerException; the repeated requireNonNull
        // calls below check the same reference again.
        String stopProvider = Objects.requireNonNull(current).getProvider();
        String stopName = Objects.requireNonNull(current).getStopName();
        String stopCode = Objects.requireNonNull(current).getStopCode();
        long stopId = Objects.requireNonNull(current).getStopId();
        LatLng stopCoords = Objects.requireNonNull(current).getStopCoords();
        // This Place is matched by code against stored favorites and, as Gson JSON, is carried in
        // the star's content description to the click handler.
        Place place = new Place(stopId, stopName, stopCode, Place.TypeOfPlace.Stop, stopCoords.latitude, stopCoords.longitude, stopProvider);
        String placeString = gson.toJson(place);

        // PROVIDERS_LOGOS is parsed as a JSON object keyed by city, whose value is a string
        // holding a JSON array of logo filenames. A missing city key, an empty preference or a
        // malformed filename throws, is caught and printed, and leaves the logo view unchanged.
        try {
            SharedPreferenceManager svCheck = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            String server_url = svCheck.getValue(KeyString.SERVER_LOGOS_URL, "");
            String providers_logos_str = svCheck.getValue(KeyString.PROVIDERS_LOGOS, "");
            JSONObject providers_logos = new JSONObject(providers_logos_str);
            JSONArray logos_array_json = new JSONArray(providers_logos.getString(MapsFragment.userCity));

            for (int i = 0; i < logos_array_json.length(); i++) {
                String filename = logos_array_json.getString(i);
                // The operator name lies between the first "_" and the first "."; "3_City
                // Buses.png" yields "City Buses", then "citybuses". With no "_", indexOf gives -1
                // and the start is 0; a "." before that start makes substring throw, and the catch
                // ends the search.
                int startIndex = filename.indexOf("_") + 1;
                int endIndex = filename.indexOf(".");
                String operator = filename.substring(startIndex, endIndex).toLowerCase().replace(" ", "");
                // Normalized in the same way so that a provider "City Buses" equals "citybuses"; a
                // null provider throws here once there is an entry, and is caught.
                String serverProvider = stopProvider.toLowerCase().replace(" ", "");

                if (operator.equals(serverProvider)) {
                    // URLEncoder writes spaces as "+", so they are replaced by "%20" for a URL
                    // path: "3_City Buses.png" becomes "3_City%20Buses.png". The stored server URL
                    // is prefixed directly, with no separator added.
                    String encoded = URLEncoder.encode(filename, "utf-8").replace("+", "%20");
                    filename = server_url + encoded;

                    // Glide loads asynchronously and the loop stops at the first match. With no
                    // match the provider view is not touched, so a reused row keeps its earlier
                    // logo.
                    Glide.with(mContext).load(filename).into(holder.getProviderIv());
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        holder.getStopNameTv().setText(stopName);
        holder.getStopCodeTv().setText(stopCode);
        // check if this stop has passing times
        if (Objects.requireNonNull(current).isHasPassingTimes()) {
            // lines and their passing times
            String first_line = current.getFirst_line();
            String first_destination = current.getFirst_destination();
            String first_tempo_chegada = "";
            // Above 60 the duration is split into hours and minutes by truncation: 135.7 gives "2h
            // 15min". At 60 or below "%.0f" rounds it, so 60 shows "60 min" and 4.6 shows "5 min".
            // The second duration uses the same rule.
            if (current.getFirst_duration() > 60) {
                int duration_hours = (int) (current.getFirst_duration() / 60);
                int duration_minutes = (int) (current.getFirst_duration() % 60);
                first_tempo_chegada = String.format("%dh %dmin", duration_hours, duration_minutes);
            } else {
                first_tempo_chegada = String.format("%.0f min", Objects.requireNonNull(current).getFirst_duration());
            }
            boolean first_is_real_time = Objects.requireNonNull(current).isFirst_duration_isRealTime();

            String second_line = Objects.requireNonNull(current).getSecond_line();
            String second_destination = Objects.requireNonNull(current).getSecond_destination();
            String second_tempo_chegada = "";

            if (current.getSecond_duration() > 60) {
                int duration_hours = (int) (current.getSecond_duration() / 60);
                int duration_minutes = (int) (current.getSecond_duration() % 60);
                second_tempo_chegada = String.format("%dh %dmin", duration_hours, duration_minutes);
            } else {
                second_tempo_chegada = String.format("%.0f min", Objects.requireNonNull(current).getSecond_duration());
            }

            boolean second_is_real_time = Objects.requireNonNull(current).isSecond_duration_isRealTime();

            // A first destination containing "empty" means no usable first passing; line, hint and
            // duration are cleared and a fixed placeholder text is shown as the destination.
            if (!first_destination.contains("empty")) {

                // Spaces are put around each hyphen, so "A-B" reads "A - B".
                String first_destination_optimized = first_destination.replace("-", " - ");

                holder.getFirst_lineTv().setText(first_line);
                holder.getFirst_destinationTv().setText(first_destination_optimized);
                holder.getFirst_durationTv().setText(first_tempo_chegada);

                // Real-time durations show the animated indicator in blue; others hide it and use
                // grey, so a recycled row never carries over the other state.
                if (first_is_real_time) {
                    holder.getRealTimeGifIv().setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(R.drawable.real_time).into(holder.getRealTimeGifIv());
                    holder.getFirst_durationTv().setTextColor(mContext.getColor(R.color.opt_blue));
                } else {
                    holder.getRealTimeGifIv().setVisibility(View.GONE);
                    holder.getFirst_durationTv().setTextColor(mContext.getResources().getColor(R.color.header_grey));
                }

            } else {
                // Hidden here as well, since a recycled row may have shown the indicator for an
                // earlier stop.
                holder.getRealTimeGifIv().setVisibility(View.GONE);
                holder.getFirst_lineTv().setText("");
                holder.getFirst_lineTv().setHint("");
                holder.getFirst_destinationTv().setText("Sem Informação Disponivel");
                holder.getFirst_durationTv().setText("");
            }

            // hide loading
            holder.getLoadingLl().setVisibility(View.GONE);
            // show first passing time layout
            holder.getFirst_PassingTimesL().setVisibility(View.VISIBLE);

            // Second passing time if informations are not empty...
            if (!second_line.equals("") && !second_destination.equals("")) {

                // Reached only when the second line and destination are both non-empty; a null in
                // either makes the equals check above throw.
                String second_destination_optimized = second_destination.replace("-", " - ");

                holder.getSecond_lineTv().setText(second_line);
                holder.getSecond_destinationTv().setText(second_destination_optimized);
                holder.getSecond_durationTv().setText(second_tempo_chegada);

                if (second_is_real_time) {
                    holder.getRealTimeGif2Iv().setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(R.drawable.real_time).into(holder.getRealTimeGif2Iv());
                    holder.getSecond_durationTv().setTextColor(mContext.getColor(R.color.opt_blue));
                } else {
                    holder.getRealTimeGif2Iv().setVisibility(View.GONE);
                    holder.getSecond_durationTv().setTextColor(mContext.getResources().getColor(R.color.header_grey));
                }

                holder.getSecond_PassingTimesL().setVisibility(View.VISIBLE);

            } else {
                // clear background of first passing times layout (doesn't have second passing times)
                holder.getFirst_PassingTimesL().setBackgroundResource(0);
                // With no second passing, its layout is hidden rather than left with old values.
                holder.getSecond_PassingTimesL().setVisibility(View.GONE);
            }

        } else {
            // Times not loaded yet: the loading view shows and both passing layouts hide, so a
            // reused row shows no stale times.
            holder.getLoadingLl().setVisibility(View.VISIBLE);
            holder.getFirst_PassingTimesL().setVisibility(View.GONE);
            holder.getSecond_PassingTimesL().setVisibility(View.GONE);
        }

        // favorites stops
        if (svUserInfo.containsKey(KeyString.FAV_STOPS)) {
            // Each branch below sets the same three things on the star: its drawable, a tag
            // holding that drawable's id, and the Place JSON as content description.
            JSONObject obj;
            try {

                // FAV_STOPS holds a JSON object keyed by city. Each value is a string of Place
                // JSON objects joined by "//". A parse failure lands in the catch, which shows the
                // empty star.
                String stops = new JSONObject(svUserInfo.getValue(KeyString.FAV_STOPS, "")).getString(MapsFragment.userCity);
                // An empty string for the city means no favorites there, so the empty star is
                // shown without parsing.
                if((!stops.equals(""))) {

                    // Each "//"-separated piece is parsed as one JSON object.
                    String[] favoriteStopsList = stops.split("//");

                    List<Place> places = new ArrayList<>();

                    for (String favStopString: favoriteStopsList) {

                        obj = new JSONObject(favStopString);
                        // "id" is optional and defaults to 0; name, code, coordX, coordY and
                        // provider are required, and any missing one throws JSONException, giving
                        // the whole row an empty star.
                        Place place_obj = new Place(obj.has("id") ? obj.getLong("id") : 0,
                                obj.getString("name"),
                                obj.getString("code"),
                                Place.TypeOfPlace.Stop,
                                obj.getDouble("coordX"),
                                obj.getDouble("coordY"),
                                obj.getString("provider"));

                        places.add(place_obj);
                    }

                    boolean containsStop = false;
                    for(Place h: places){
                        // Matching uses the stop code only; id, provider and coordinates are
                        // ignored, so stops that share a code all show as favorite.
                        if (h.getCode().equals(place.getCode())){
                            containsStop = true;
                            break;
                        }
                    }

                    if(containsStop){
                        holder.getFavoriteIV().setImageResource(R.drawable.filled_star);
                        // The tag records which drawable is shown; the click listener below passes
                        // it on as the star's current state.
                        holder.getFavoriteIV().setTag(R.drawable.filled_star);
                        holder.getFavoriteIV().setContentDescription(placeString);
                    } else{
                        holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                        holder.getFavoriteIV().setTag(R.drawable.empty_star);
                        holder.getFavoriteIV().setContentDescription(placeString);
                    }

                }else {
                    holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                    holder.getFavoriteIV().setTag(R.drawable.empty_star);
                    holder.getFavoriteIV().setContentDescription(placeString);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
                holder.getFavoriteIV().setTag(R.drawable.empty_star);
                holder.getFavoriteIV().setContentDescription(placeString);
            }
        } else {
            holder.getFavoriteIV().setImageResource(R.drawable.empty_star);
            holder.getFavoriteIV().setTag(R.drawable.empty_star);
            holder.getFavoriteIV().setContentDescription(placeString);
        }

        // The handler reads the tag and content description set above. When FAV_STOPS is absent or
        // unparsable, this bind sets the empty star's.
        holder.getFavoriteIV().setOnClickListener(v -> MapsFragment.manageStopToFavorites((ImageView) v, (Integer) v.getTag(), (String) v.getContentDescription()));
    }

    /**
     * Only delegates to ListAdapter, which diffs the new list against the current one off the main
     * thread and then updates the changed rows.
     */
    @Override
    public void submitList(@Nullable List<MapPassingInfo> list) {
        super.submitList(list);
    }

    /**
     * Items are the same stop by stop code. Their contents compare every field, so an item whose
     * passing times change is rebound.
     */
    public static class HistoricStopsDiff extends DiffUtil.ItemCallback<MapPassingInfo> {
        @Override
        public boolean areItemsTheSame(@NonNull MapPassingInfo oldItem, @NonNull MapPassingInfo newItem) {
            // The stop code is the identity, so a stop whose times change keeps its row and is
            // rebound in place; a null code in the old item throws.
            return oldItem.getStopCode().equals(newItem.getStopCode());
        }

        @SuppressLint("DiffUtilEquals")
        @Override
        public boolean areContentsTheSame(@NonNull MapPassingInfo oldItem, @NonNull MapPassingInfo newItem) {
            // Relies on MapPassingInfo.equals; the lint suppression silences the warning about
            // calling equals in a diff callback.
            return oldItem.equals(newItem);
        }
    }
}
