package pt.pelnonex.move_me3;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.FilterOptions;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * Storage helpers here are static and act through mFragment. They require mFragment to be this
 * fragment, attached and with its view created. Otherwise getView or requireContext fails outside
 * the catch blocks.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    public static Fragment mFragment;
    // Selection states
    public static Place initStopSelected = null;

    public static LineHint lineHintSelected = null;
    public static Place searchPlaceSelected = null;
    public static Notification notification = null;

    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();
    public static FilterOptions filterOptions = null;
    public static String userCity;
    /**
     * Compared against "Historic" and "Favorites" to decide whether a load may touch the visible
     * list.
     */
    public static String mCurrentTab = "";
    private static boolean isLoadingLayout = true;

    public static void loadHist() {
        List<Place> mapVisibleStops = new ArrayList<>();
        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout noDataContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        RecyclerView nearStopsRecyclerView = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);

        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // History is a JSON object keyed by city. Each value is a string of serialized stops
            // joined by "//", newest first. If the preference is absent, the empty string is not
            // valid JSON. If the city key is absent, getString throws. Either way the catch below
            // is reached and the list is left as it was.
            JSONObject histJson = new JSONObject(sharedPref.getValue(KeyString.HISTORIC, ""));
            String getHist = histJson.getString(userCity);
            String[] histSplit = getHist.split("//");

            MultiStopPassingInfoAdapter groupListAdapter;
            // A new list instance is built on every load. A ListAdapter ignores a submitList call
            // that passes the same list it already holds.
            mapPassingInfos = new ArrayList<>();


            // Splitting an empty string gives one empty element, not an empty array. This check is
            // how an empty history is recognised. Stored entries must never contain "//"
            // themselves, since that is the separator.
            if (!histSplit[0].equals("")) {
                for (String h : histSplit) {
                    JSONObject aux = new JSONObject(h);
                    // Entries saved without an "id" still load, with id 0. Every other field is
                    // required, and one bad entry aborts the whole load.
                    Place histStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                            aux.getString("name"),
                            aux.getString("code"),
                            Place.TypeOfPlace.Stop,
                            aux.getDouble("coordX"),
                            aux.getDouble("coordY"),
                            aux.getString("provider"));

                    mapVisibleStops.add(histStop);

                    MapPassingInfo info = new MapPassingInfo(aux.getString("provider"),
                            aux.getString("name"),
                            aux.getString("code"),
                            aux.has("id") ? aux.getLong("id") : 0,
                            new LatLng(aux.getDouble("coordX"), aux.getDouble("coordY")),
                            "",
                            "",
                            "",
                            0f,
                            false,
                            "",
                            "",
                            "",
                            0f,
                            false,
                            false);

                    mapPassingInfos.add(info);
                }

                // mapPassingInfos is rebuilt whatever tab is open. The list and passing times are
                // only refreshed when the history tab is the one showing.
                if (mCurrentTab.equals("Historic")) {
                    isLoadingLayout = true;
                    progressBar.setVisibility(View.VISIBLE);

                    // The existing adapter is reused when there is one, so the list keeps its
                    // click listener and state.
                    if (nearStopsRecyclerView.getAdapter() == null) {
                        groupListAdapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                    } else {
                        groupListAdapter = (MultiStopPassingInfoAdapter) nearStopsRecyclerView.getAdapter();
                    }

                    groupListAdapter.submitList(mapPassingInfos);
                    // This forces a full rebind even where the diff finds items unchanged. That
                    // way rows whose passing times were cleared are redrawn.
                    groupListAdapter.notifyDataSetChanged();
                    nearStopsRecyclerView.setAdapter(groupListAdapter);

                    loadPassingTimesForNearStops(mapVisibleStops, mCurrentTab);
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                //if history is empty
                noDataContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                ((TextView) mFragment.getView().findViewById(R.id.bottom_sheet_no_results)).setText(mFragment.getString(R.string.noHist));
                turnOffRefresh();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stop picked by search takes precedence over the initial stop. A search result that is not
     * a stop is never recorded.
     */
    public static void addStopsToHistoric() {
        Place placeSelected = searchPlaceSelected != null ? searchPlaceSelected : initStopSelected;

        if ((searchPlaceSelected != null && (!searchPlaceSelected.getType().equals(Place.TypeOfPlace.Stop))) || placeSelected == null)
            return;

        try {
            Gson gson = new Gson();
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject histJson = new JSONObject(sharedPref.getValue(KeyString.HISTORIC, ""));
            String getHist = histJson.getString(userCity);
            StringBuilder updateHist = new StringBuilder(gson.toJson(placeSelected));

            if(!getHist.equals("")) {
                String[] histSplit = getHist.split("//");
                List<Place> histStopsList = new ArrayList<>();

                for (String stop : histSplit) {
                    JSONObject aux = new JSONObject(stop);
                    Place histStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                            aux.getString("name"),
                            aux.getString("code"),
                            Place.TypeOfPlace.Stop,
                            aux.getDouble("coordX"),
                            aux.getDouble("coordY"),
                            aux.getString("provider"));
                    histStopsList.add(histStop);
                }

                // The cap works out to ten entries. A full list of ten loses its oldest entry
                // first, and the new stop is then put in front. If the selected stop was already
                // stored, it is skipped below, so it moves to the front instead of appearing
                // twice. In that case the list can drop to nine.
                if (histStopsList.size() > 9)
                    histStopsList.remove(histStopsList.size() - 1);


                for (Place h : histStopsList) {
                    if(!h.getCode().equals(placeSelected.getCode())) {
                        updateHist.append("//").append(gson.toJson(h));
                    }
                }
            }
            histJson.put(userCity, updateHist.toString());
            sharedPref.setValue(KeyString.HISTORIC, histJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same storage format and empty-list handling as the history, read from the favourites
     * preference.
     */
    public static void loadFavs() {
        List<Place> mapVisibleStops = new ArrayList<>();
        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout noDataContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        RecyclerView nearStopsRecyclerView = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);

        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
            String getFavs = favJson.getString(userCity);
            String[] favSplit = getFavs.split("//");

            MultiStopPassingInfoAdapter groupListAdapter;

            mapPassingInfos = new ArrayList<>();


            if (!favSplit[0].equals("")) {
                for (String f : favSplit) {
                    JSONObject aux = new JSONObject(f);
                    Place favStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                            aux.getString("name"),
                            aux.getString("code"),
                            Place.TypeOfPlace.Stop,
                            aux.getDouble("coordX"),
                            aux.getDouble("coordY"),
                            aux.getString("provider"));

                    mapVisibleStops.add(favStop);

                    MapPassingInfo info = new MapPassingInfo(aux.getString("provider"),
                            aux.getString("name"),
                            aux.getString("code"),
                            aux.has("id") ? aux.getLong("id") : 0,
                            new LatLng(aux.getDouble("coordX"), aux.getDouble("coordY")),
                            "",
                            "",
                            "",
                            0f,
                            false,
                            "",
                            "",
                            "",
                            0f,
                            false,
                            false);

                    mapPassingInfos.add(info);
                }
                if (mCurrentTab.equals("Favorites")) {
                    isLoadingLayout = true;
                    progressBar.setVisibility(View.VISIBLE);

                    if (nearStopsRecyclerView.getAdapter() == null) {
                        groupListAdapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                    } else {
                        groupListAdapter = (MultiStopPassingInfoAdapter) nearStopsRecyclerView.getAdapter();
                    }

                    groupListAdapter.submitList(mapPassingInfos);
                    groupListAdapter.notifyDataSetChanged();
                    nearStopsRecyclerView.setAdapter(groupListAdapter);
                    loadPassingTimesForNearStops(mapVisibleStops, mCurrentTab);
                }
                // Only the favourites load hides the no-results message when there is data.
                noDataContainer.setVisibility(View.GONE);
            } else {
                //if favorites is empty
                noDataContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                ((TextView) mFragment.getView().findViewById(R.id.bottom_sheet_no_results)).setText(mFragment.getString(R.string.noFavs));
                turnOffRefresh();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * imageViewId is the drawable id the caller read from the icon's tag. The empty star adds the
     * stop and any other id removes it. stop must be the serialized JSON of a stop with the same
     * fields the loaders read.
     */
    public static void manageStopToFavorites(ImageView favoriteIV, int imageViewId, String stop) {
        try {
            Gson gson = new Gson();

            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
            String getFavs = favJson.getString(userCity);
            String updateFavs = "";

            if (imageViewId == R.drawable.empty_star) {
                // This keeps "//" out of the first entry. A leading separator would split into an
                // empty first element and be read as an empty list.
                if (getFavs.equals(""))
                    updateFavs = getFavs + stop;
                else
                    updateFavs = getFavs + "//" + stop;


                favJson.put(userCity, updateFavs);

                sharedPref.setValue(KeyString.FAV_STOPS, favJson.toString());
                favoriteIV.setImageResource(R.drawable.filled_star);
                favoriteIV.setTag(R.drawable.filled_star);

                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.stop_added_to_favorites), Toast.LENGTH_SHORT).show();

            } else {
                String[] favSplit = getFavs.split("//");
                List<Place> favStopsList = new ArrayList<>();

                for (String stopS : favSplit) {
                    JSONObject aux = new JSONObject(stopS);
                    Place favStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                            aux.getString("name"),
                            aux.getString("code"),
                            Place.TypeOfPlace.Stop,
                            aux.getDouble("coordX"),
                            aux.getDouble("coordY"),
                            aux.getString("provider"));
                    favStopsList.add(favStop);
                }
                JSONObject auxstop = new JSONObject(stop);
                // Unlike the stored entries, the stop passed in must carry an "id".
                Place currentStop = new Place(auxstop.getLong("id"), auxstop.getString("name"), auxstop.getString("code"), Place.TypeOfPlace.Stop, auxstop.getDouble("coordX"), auxstop.getDouble("coordY"), auxstop.getString("provider"));

                boolean firstElement = true;
                StringBuilder updateFavsBuilder = new StringBuilder();

                // Removal matches on stop code only. firstElement keeps the separator off the
                // front. Removing the last favourite stores an empty string, which the loaders
                // treat as no favourites.
                for (Place f : favStopsList) {
                    if (!f.getCode().equals(currentStop.getCode())) {
                        if (firstElement) {
                            updateFavsBuilder.append(gson.toJson(f));
                            firstElement = false;
                        } else {
                            updateFavsBuilder.append("//").append(gson.toJson(f));
                        }
                    }
                }

                updateFavs = updateFavsBuilder.toString();
                favJson.put(userCity, updateFavs);

                sharedPref.setValue(KeyString.FAV_STOPS, favJson.toString());
                favoriteIV.setImageResource(R.drawable.empty_star);
                favoriteIV.setTag(R.drawable.empty_star);

                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.stop_removed_from_favorites), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * initStopSelected must be set. Nothing changes if the favourites preference has never been
     * written. Otherwise every branch stores the serialized selected stop in the content
     * description along with the icon state.
     */
    public static void setFavoriteIcon(ImageView favoriteIV) {
        Gson gson = new Gson();
        String auxStop = gson.toJson(initStopSelected);

        SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        if (sharedPref.containsKey(KeyString.FAV_STOPS)) {
            try {
                JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
                String getFavs = favJson.getString(userCity);

                if(!getFavs.equals("")) {
                    String[] favSplit = getFavs.split("//");
                    List<Place> favStopsList = new ArrayList<>();
                    boolean stopInFavs = false;

                    for (String s : favSplit) {
                        JSONObject aux = new JSONObject(s);
                        Place favStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                                aux.getString("name"),
                                aux.getString("code"),
                                Place.TypeOfPlace.Stop,
                                aux.getDouble("coordX"),
                                aux.getDouble("coordY"),
                                aux.getString("provider"));
                        favStopsList.add(favStop);
                    }

                    // Favourites are matched by stop code alone.
                    for (Place p : favStopsList) {
                        if (p.getCode().equals(initStopSelected.getCode())) {
                            stopInFavs = true;
                            break;
                        }
                    }

                    if (stopInFavs) {
                        favoriteIV.setImageResource(R.drawable.filled_star);
                        favoriteIV.setTag(R.drawable.filled_star);
                        favoriteIV.setContentDescription(auxStop);
                    } else {
                        favoriteIV.setImageResource(R.drawable.empty_star);
                        favoriteIV.setTag(R.drawable.empty_star);
                        favoriteIV.setContentDescription(auxStop);
                    }
                }
                else {
                    favoriteIV.setImageResource(R.drawable.empty_star);
                    favoriteIV.setTag(R.drawable.empty_star);
                    favoriteIV.setContentDescription(auxStop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showStopPassingTimes() {
        Intent intent = new Intent(mFragment.requireContext(), StopPassingTimes.class);
        mFragment.startActivity(intent);
    }

    /**
     * The notification is appended without checking for an existing match, so calling this twice
     * stores two entries. Any failure, including a missing city key, is caught before the icon or
     * toast change.
     */
    public static void manageNotifications(ImageView tag) {
        try {
            Gson gson = new Gson();

            //Enable notifications
            String notificationString = gson.toJson(notification);
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

            JSONObject notiJson = new JSONObject(sharedPref.getValue(KeyString.NOTIFICATIONS, ""));
            String getNotifications = notiJson.getString(userCity);
            String updateNoti = "";
            if (getNotifications.equals(""))
                updateNoti = getNotifications + notificationString;
            else
                updateNoti = getNotifications + "//" + notificationString;

            notiJson.put(userCity, updateNoti);
            sharedPref.setValue(KeyString.NOTIFICATIONS, notiJson.toString());

            // Change icon and tag
            tag.setImageResource(R.drawable.ic_notifications_24);
            tag.setTag(R.drawable.ic_notifications_24);

            Toast.makeText(mFragment.requireContext(), "Notificação ativada com sucesso", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lineHintSelected and initStopSelected are dereferenced before the try, so both must be
     * non-null. Nothing changes if the notifications preference has never been written.
     */
    public static void setNotificationIcon(ImageView notificationIV) {
        Gson gson = new Gson();
        String auxLine = lineHintSelected.getLineCode();
        String auxStop = initStopSelected.getCode();

        SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        if (sharedPref.containsKey(KeyString.NOTIFICATIONS)) {
            try {
                JSONObject notiJson = new JSONObject(sharedPref.getValue(KeyString.NOTIFICATIONS, ""));
                String getNotifis = notiJson.getString(userCity);

                if(!getNotifis.equals("")) {
                    String[] notifiSplit = getNotifis.split("//");
                    List<Notification> notifiList = new ArrayList<>();
                    boolean userHasNotifi = false;

                    for (String s : notifiSplit) {
                        JSONObject aux = new JSONObject(s);

                        // Entries without "lineCode" fall back to the "line" field, then to an
                        // empty string. Missing line and stop ids read as 0.
                        Notification noti = new Notification(aux.getLong("id"),
                                gson.fromJson(aux.getString("notificationToken"), NotificationToken.class),
                                aux.getString("provider"),
                                aux.has("lineId") ? aux.getLong("lineId") : 0,
                                aux.has("lineCode") ? aux.getString("lineCode") : aux.has("line") ? aux.getString("line") : "",
                                aux.has("stopId") ? aux.getLong("stopId") : 0,
                                aux.getString("stopCode"),
                                aux.getString("stopName"),
                                aux.getString("dayType"),
                                aux.getInt("startTime"),
                                aux.getInt("endTime"),
                                aux.getInt("warningTime"),
                                aux.getInt("direction"));

                        notifiList.add(noti);
                    }

                    for (Notification n : notifiList) {
                        // A notification matches only when line id, line code, stop id and stop
                        // code all agree with the current selection.
                        if (n.getLineId() == lineHintSelected.getLineId() && n.getLineCode().equals(lineHintSelected.getLineCode()) && n.getStopId() == initStopSelected.getId() && n.getStopCode().equals(initStopSelected.getCode())) {
                            userHasNotifi = true;
                            break;
                        }
                    }

                    if (userHasNotifi) {
                        notificationIV.setImageResource(R.drawable.ic_notifications_24);
                        notificationIV.setTag(R.drawable.ic_notifications_24);
                        // The content description carries the line code and stop code joined by
                        // "&", whichever icon is shown.
                        notificationIV.setContentDescription(auxLine + "&" + auxStop);
                    } else {
                        notificationIV.setImageResource(R.drawable.ic_notifications_none_24);
                        notificationIV.setTag(R.drawable.ic_notifications_none_24);
                        notificationIV.setContentDescription(auxLine + "&" + auxStop);
                    }
                }
                else{
                    notificationIV.setImageResource(R.drawable.ic_notifications_none_24);
                    notificationIV.setTag(R.drawable.ic_notifications_none_24);
                    notificationIV.setContentDescription(auxLine + "&" + auxStop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setFilterListOptions() {
        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject tempOptionJson = new JSONObject(sharedPref.getValue(KeyString.FILTER_OPTIONS, ""));
            // getString returns the text form of a nested object, so this reads the options
            // whether they were stored as an object or as JSON text.
            String options = tempOptionJson.getString("options");
            JSONObject optionJson = new JSONObject(options);

            // Every flag is required. If one is missing, getBoolean throws, and filterOptions
            // keeps its previous value, which is null before the first successful read.
            filterOptions = new FilterOptions(optionJson.getBoolean("favLines"), optionJson.getBoolean("fastestPath"), optionJson.getBoolean("walkingPath"), optionJson.getBoolean("transhipment"), optionJson.getBoolean("bus"), optionJson.getBoolean("train"), optionJson.getBoolean("subway"), optionJson.getBoolean("ferry"), optionJson.getBoolean("eletricRailway"), optionJson.getBoolean("sharedCar"), optionJson.getBoolean("bicycle"), optionJson.getBoolean("eletricScooters"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The options value must be a nested object here. getJSONObject does not parse JSON text, so a
     * text value ends in the catch and nothing is saved.
     */
    public static void updateFilterListOptions(boolean value, String option) {
        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject tempOptionJson = new JSONObject(sharedPref.getValue(KeyString.FILTER_OPTIONS, ""));
            JSONObject optionJson = tempOptionJson.getJSONObject("options");

            // The route preference options are mutually exclusive
            switch (option) {
                case "walkingPath":
                    optionJson.put("fastestPath", false);
                    optionJson.put("transhipment", false);
                    break;
                case "fastestPath":
                    optionJson.put("walkingPath", false);
                    optionJson.put("transhipment", false);
                    break;
                case "transhipment":
                    optionJson.put("fastestPath", false);
                    optionJson.put("walkingPath", false);
                    break;
            }

            optionJson.put(option, value);
            tempOptionJson.put("options", optionJson);
            sharedPref.setValue(KeyString.FILTER_OPTIONS, tempOptionJson.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
