package pt.pelnonex.move_me3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.Utils;

public class MapsFragment extends Fragment
        implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener,
        SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener,
        MainActivity.BackPressedListener {

    public static GoogleMap mMap;

    private static boolean isLoadingLayout = true;
    public static boolean isInit = true;

    public static List<Provider> providers = new ArrayList<>();
    public static List<Place> nearStops = new ArrayList<>();
    public static List<Place> nearTOs = new ArrayList<>();
    public static List<Place> searchedStops = new ArrayList<>();
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();
    public static List<Path> paths = new ArrayList<>();

    public static String mCurrentTab = "";
    public static String searchText = "";

    public static String userCity;
    public static LatLng userCityLocation;
    public static LatLng userLocation;
    public static Marker userPositionMapPoint;

    public static boolean isDeparture;
    public static boolean isArrival;
    public static boolean refresh;

    public static Place initStopSelected;
    public static Fragment mFragment;
    public static StateController stateController;
    public static NotificationController notificationController;
    public static TripController tripController;
    public static Notification notification;

    public static String notificationFormStartTime;
    public static String notificationFormEndTime;
    public static String notificationFormDayTypes;
    public static int notificationFormMinutesToTrip;

    public static Request request;


    /**
     * Passes the save result to postSaveNotification; the command keeps no state of its own.
     */
    public static class UpdateSaveNotificationCommand implements Command<List<Integer>> {

        @Override
        public void execute(CommunicationResult<List<Integer>> result) {
            postSaveNotification(result);
        }
    }

    /**
     * Passes the trip plans to postCalculateTrip; the command keeps no state of its own.
     */
    public static class UpdateCalculateTripCommand implements Command<List<PlanTrip>> {

        @Override
        public void execute(CommunicationResult<List<PlanTrip>> result) {
            postCalculateTrip(result);
        }
    }
    // -------------------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------------------
    public static void saveNotification() {
        String tk = "";
        Log.d("MapsActivity", "saveNotification");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // While a swipe refresh runs, its own spinner is shown, so the central progress bar stays
        // hidden.
        if(!refresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        SharedPreferenceManager sharedPreferenceManager =
                new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

        try {
            // A missing preference, bad JSON or no entry for userCity all land in the ignored
            // catch, so tk stays "" and the notification is still saved.
            JSONObject tempTks =
                    new JSONObject(sharedPreferenceManager.getValue(KeyString.NOTIFICATION_TOKEN, ""));

            tk = tempTks.getString(userCity);
        } catch (Exception ignored) {}

        // Only the first path is used for the notification, so paths must hold at least one entry.
        long lineId = paths.get(0).getLineId();
        String lineCode = paths.get(0).getLineCode();
        // Keeps only the text before the first hyphen, so a destination "A-B" gives "A". Without a
        // hyphen the whole destination is kept.
        String lineName = paths.get(0).getDestination().split("-")[0];
        // Direction "G" is stored as 1; any other value, including lowercase "g", is stored as 2.
        int direction = paths.get(0).getDirection().equals("G") ? 1 : 2;

        // The form start and end times must be integer strings, or Integer.parseInt throws before
        // any request is sent. The id is passed as 0L.
        notification = new Notification(0L, new NotificationToken(tk),
                initStopSelected.getProvider(), lineId, lineCode, initStopSelected.getId(),
                initStopSelected.getCode(), initStopSelected.getName(), notificationFormDayTypes,
                Integer.parseInt(notificationFormStartTime),
                Integer.parseInt(notificationFormEndTime), notificationFormMinutesToTrip,
                direction);

        UpdateSaveNotificationCommand updateSaveNotificationCommand =
                new UpdateSaveNotificationCommand();

        // The save result comes back through UpdateSaveNotificationCommand, which calls
        // postSaveNotification.
        notificationController.setNotification(notification, updateSaveNotificationCommand);
    }

    public static void calculateTrip(String previousFragment) {
        Log.d("MapsActivity", "calculateTrip");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if(!refresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The loading panel replaces the bottom sheet content until the trip result arrives. The
        // centre and back buttons are hidden for that time.
        LinearLayout bottomSheetLoading = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        LinearLayout bottomSheetContentContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);

        bottomSheetLoading.setVisibility(View.VISIBLE);
        bottomSheetContentContainer.setVisibility(View.GONE);

        ImageView centerLocationButton = mFragment.getView().findViewById(R.id.center_map_location);
        centerLocationButton.setVisibility(View.GONE);
        RelativeLayout backButtonLayout = mFragment.getView().findViewById(R.id.back_button_layout);
        backButtonLayout.setVisibility(View.GONE);

        UpdateCalculateTripCommand updateCalculateTripCommand = new UpdateCalculateTripCommand();

        // The result comes back through UpdateCalculateTripCommand, which calls postCalculateTrip.
        tripController.calculateTrip(request, updateCalculateTripCommand);
    }

    public static void postLoadProvidersLogos(CommunicationResult<List<String>> result) {
        Log.d("MapsActivity", "postLoadProvidersLogos");

        // The refresh flag is cleared whatever the result, so a later load shows the progress bar
        // again.
        if (refresh) {
            refresh = false;
        }

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            List<String> logos = result.getValue();

            try {
                SharedPreferenceManager sharedPreferenceManager =
                        new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

                JSONObject providersLogos = new JSONObject(
                        sharedPreferenceManager.getValue(KeyString.PROVIDERS_LOGOS, ""));

                // Throws if there is no entry for userCity, and so does an empty PROVIDERS_LOGOS
                // preference. The catch below then leaves the stored logos unchanged.
                String logosString = providersLogos.getString(userCity);
                JSONArray logosJSON;

                // An empty stored string means nothing is cached for this city yet, so all
                // received logos are stored as given.
                if (logosString.equals("")) {
                    logosJSON = new JSONArray();
                    for (String logo : logos) {
                        logosJSON.put(logo);
                    }
                } else {
                    logosJSON = new JSONArray(logosString);

                    // Replace stored logos that share a provider key with a new one
                    for (int i = 0; i < logosJSON.length(); i++) {
                        for (String logo : logos) {
                            // A logo without an underscore makes index 1 fail, and the whole merge
                            // is dropped through the catch.
                            if (logosJSON.getString(i).split("_")[1].equals(logo.split("_")[1])) {
                                logosJSON.put(i, logo);
                            }
                        }
                    }

                    // Fixed before appending, so new logos are compared only with the entries that
                    // were stored, not with ones added in this loop.
                    int initialSize = logosJSON.length();

                    // Append logos whose provider key was not stored yet
                    for (String logo : logos) {
                        boolean found = false;

                        for (int i = 0; i < initialSize; i++) {
                            if (logosJSON.getString(i).split("_")[1].equals(logo.split("_")[1])) {
                                found = true;
                            }
                        }

                        if (!found) {
                            logosJSON.put(logo);
                        }
                    }
                }

                providersLogos.put(userCity, logosJSON.toString());
                sharedPreferenceManager.setValue(KeyString.PROVIDERS_LOGOS, providersLogos.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void postLoadAllProviders(CommunicationResult<List<Provider>> result) {
        Log.d("MapsActivity", "postLoadAllProviders");

        if (refresh) {
            refresh = false;
        }

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            providers = result.getValue();

            // The provider filter is filled only during the first load, while providers is
            // replaced on every successful result.
            if (isInit) {
                loadProvidersInFilter(result.getValue());
            }
        } else {
            Log.d("MapsActivity", "postLoadAllProviders: " + result.getStatusUserMessage(mFragment.requireContext()));
        }
    }

    public static void postLoadNearStops(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadNearStops");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.near_stops_bottom_sheet_loading);

        LinearLayout bottomSheetContentContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        LinearLayout bottomSheetNoResultsContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottomSheetNoResultsTextView = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        SwipeRefreshLayout swipeRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
        RecyclerView recyclerView = mFragment.getView().findViewById(R.id.near_stops_recyclerView);

        // turnOffRefresh takes the place of hiding the progress bar, because during a swipe
        // refresh the bar was never shown.
        if (refresh) {
            turnOffRefresh();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if(loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        if (result.getStatus() == CommunicationResult.Status.Successful) {

            nearStops = result.getValue();

            RelativeLayout searchLayout = mFragment.
                    getView().findViewById(R.id.search_here_layout);
            searchLayout.setVisibility(View.GONE);

            // The user marker is rebuilt at the old marker's position and z-index. Otherwise it
            // falls back to userLocation, then to userCityLocation, which must then be set.
            if (userPositionMapPoint != null) {
                userPositionMapPoint.remove();
                userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userPositionMapPoint.getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f)
                        .zIndex(userPositionMapPoint.getZIndex())
                );
            } else if (userLocation != null) {
                userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f));
            } else {
                userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f));
            }

            // One 30dp square bitmap is scaled once and shared by every stop marker. Anchor 0.5,
            // 0.5 centres the icon on the stop.
            BitmapDrawable bMapDrawable =
                    (BitmapDrawable) mFragment.getResources().getDrawable(R.drawable.ic_stop_in_map);
            Bitmap smallBMapDrawable = bMapDrawable.getBitmap();

            smallBMapDrawable = Bitmap.createScaledBitmap(smallBMapDrawable,
                    Utils.dipToPixels(mFragment.requireContext(), 30),
                    Utils.dipToPixels(mFragment.requireContext(), 30), false);

            for (Place nearStop : nearStops) {
                // getCoordX is used as latitude and getCoordY as longitude.
                mMap.addMarker(new MarkerOptions().position(new LatLng(nearStop.getCoordX(),
                        nearStop.getCoordY())).title(nearStop.getName())
                        .icon(BitmapDescriptorFactory.fromBitmap(smallBMapDrawable))
                        .anchor(0.5f, 0.5f));

                MapPassingInfo mapPassingInfo = new MapPassingInfo();
                mapPassingInfo.setStopName(nearStop.getName());
                mapPassingInfo.setStopCode(nearStop.getCode());
                mapPassingInfo.setStopId(nearStop.getId());
                mapPassingInfo.setStopCoords(new LatLng(nearStop.getCoordX(), nearStop.getCoordY()));
                mapPassingInfo.setProvider(nearStop.getProvider());
                // Every stop starts without passing times.
                mapPassingInfo.setHasPassingTimes(false);

                // Entries are appended here; this method does not clear mapPassingInfos.
                mapPassingInfos.add(mapPassingInfo);
            }

            isLoadingLayout = true;

            RecyclerView tabRecyclerView;

            // An unknown tab, including the initial "", is handled as "NearStops".
            switch (mCurrentTab) {
                case "NearStops":
                default:
                    tabRecyclerView = mFragment.getView().findViewById(R.id.near_stops_recyclerView);

                    if (tabRecyclerView != null) {
                        if (tabRecyclerView.getAdapter() == null) {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(),
                                            mFragment.requireContext(), (MapsFragment) mFragment);
                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            tabRecyclerView.setAdapter(multiStopPassingInfoAdapter);
                        } else {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    (MultiStopPassingInfoAdapter) tabRecyclerView.getAdapter();

                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            multiStopPassingInfoAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case "Favorites":
                    tabRecyclerView = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);

                    if (tabRecyclerView != null) {
                        if (tabRecyclerView.getAdapter() == null) {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(),
                                            mFragment.requireContext(), (MapsFragment) mFragment);
                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            tabRecyclerView.setAdapter(multiStopPassingInfoAdapter);
                        } else {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    (MultiStopPassingInfoAdapter) tabRecyclerView.getAdapter();

                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            multiStopPassingInfoAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case "Historic":
                    tabRecyclerView = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);

                    if (tabRecyclerView != null) {
                        if (tabRecyclerView.getAdapter() == null) {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(),
                                            mFragment.requireContext(), (MapsFragment) mFragment);
                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            tabRecyclerView.setAdapter(multiStopPassingInfoAdapter);
                        } else {
                            MultiStopPassingInfoAdapter multiStopPassingInfoAdapter =
                                    (MultiStopPassingInfoAdapter) tabRecyclerView.getAdapter();

                            multiStopPassingInfoAdapter.submitList(mapPassingInfos);
                            multiStopPassingInfoAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }

            // On success the list is shown and the no-results panel is hidden. The views are
            // checked for null because they may be absent from the layout.
            bottomSheetContentContainer.setVisibility(View.VISIBLE);
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            if(recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if(loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if(bottomSheetNoResultsContainer != null) {
                bottomSheetNoResultsContainer.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if(loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if(recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            if(bottomSheetNoResultsContainer != null) {
                bottomSheetNoResultsContainer.setVisibility(View.VISIBLE);
            }

            // The no-results message depends on the current tab. An unknown tab gets the
            // near-stops text.
            switch (mCurrentTab) {
                case "NearStops":
                default:
                    bottomSheetNoResultsTextView.setText(mFragment.getString(R.string.noNearStops));
                    break;
                case "Favorites":
                    bottomSheetNoResultsTextView.setText(mFragment.getString(R.string.noFavs));
                    break;
                case "Historic":
                    bottomSheetNoResultsTextView.setText(mFragment.getString(R.string.noHist));
                    break;
            }
        }

        // Runs after both success and failure, so the state update always sees the final
        // visibility.
        stateController.controlState();
    }

    public static void postLoadNearPOIs(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadNearPOIs");

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            nearTOs = result.getValue();

            // Ticket offices use a 40dp icon, larger than the 30dp stop icon, and are only added
            // to the map, never to a list.
            BitmapDrawable bMapDrawable =
                    (BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.ic_ticketoffice);
            Bitmap smallBMapDrawable = bMapDrawable.getBitmap();

            smallBMapDrawable = Bitmap.createScaledBitmap(smallBMapDrawable,
                    Utils.dipToPixels(mFragment.requireContext(), 40),
                    Utils.dipToPixels(mFragment.requireContext(), 40), false);

            for (Place nearTO : nearTOs) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(nearTO.getCoordX(),
                        nearTO.getCoordY())).title(nearTO.getName())
                        .icon(BitmapDescriptorFactory.fromBitmap(smallBMapDrawable))
                        .anchor(0.5f, 0.5f));
            }
        }
    }

    public static void postLoadStopsAndPoisByWord(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadStopsAndPoisByWord");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // The progress bar is hidden here only on failure; on success it stays visible while
        // googleSearch runs.
        progressBar.setVisibility(View.VISIBLE);

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            searchedStops = result.getValue();

            // Keep only the first two results when picking a departure or arrival
            if (isArrival || isDeparture) {
                List<Place> temp = new ArrayList<>();
                temp.add(searchedStops.get(0));
                temp.add(searchedStops.get(1));
                searchedStops.clear();
                searchedStops.addAll(temp);
            }

            // googleSearch runs in both branches. searchText is cleared and refresh reset only
            // when stop results were found.
            if (!searchedStops.isEmpty()) {
                googleSearch(searchText, "Autocomplete");

                if (refresh) {
                    refresh = false;
                }

                searchText = "";
            } else {
                googleSearch(searchText, "Autocomplete");
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
