package pt.pelnonex.move_me3;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.FilterOptions;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.datatypes.Track;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * This shows a map with all of the functionalities
 */
public class MapsFragment extends Fragment implements
        OnMapReadyCallback,
        LocationListener,
        SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener,
        SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener,
        MainActivity.BackPressedListener {

    public static StateController stateController;
    /**
     * The static methods use mFragment for context, resources and views, so it must be set, and
     * have a view, before any of them is called.
     */
    public static Fragment mFragment;
    public static GoogleMap mMap;

    public static Marker departureMapPoint; // this is used to store the map marker to display the chosen departure point
    public static Marker arrivalMapPoint; // this is used to store the map marker to display the chosen arrival point
    public static Marker userPositionMapPoint; // this is used to store the map marker to display the user position
    public static Marker selectedStopMapPoint; // this is used to store the map marker to display the selected stop
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>(); // this is used to store the markers from the provided plan route
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>(); // this is used to store the markers from the selected calculated plan route

    public static List<Provider> providers = new ArrayList<>(); // list of providers
    public static List<Place> nearStops = new ArrayList<>(); // list of stops near the user position
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>(); // list of passing times to display on map
    public static List<Path> paths = new ArrayList<>(); // list of trips/lines
    public static FilterOptions filterOptions; // this is used to store the filter options selected

    public static LatLng userCityLocation; // this is used to store the geographical location of the user
    public static int mapRadius; // this is used to store the radius to search for nearStops

    public static String mInitTab = ""; // this is used to store which tab is the one that starts
    public static String mCurrentTab = ""; // this is used to store the current tab in screen
    public static String mPrevTab = ""; // this is used to store the last tab selected

    public static boolean refresh; // this is used to control refresh process

    public static Place initStopSelected; // this is used to store the stop whose passing times are shown
    public static Place departurePlaceSelected; // this is used to store the place chosen to be the departure
    public static Place arrivalPlaceSelected; // this is used to store the place chosen to be the arrival
    public static boolean isDeparture; // this is used to know if will be search for a departure stop
    public static boolean isArrival; // this is used to know if will be search for an arrival stop
    public static boolean isToSearch; // this is used to know if a search is active

    /**
     * These are saved before a line path is shown and restored by goBack when leaving the Line
     * tab.
     */
    public static float mapZoomBeforeLine = 0f; // this is used to store the zoom value of the map before select a line path
    public static LatLng centerPositionBeforeLine; // this is used to store the position value of the camera before select a line path
    public static boolean cameFromLine = false; // this is used to know if it came from a selected line path

    public static Date planTripDateTime = new Date();
    public static Request request;
    /**
     * "0" means no passing info is selected. Any other value is passed to loadTrip when the Line
     * tab refreshes.
     */
    public static String passingInfoId = "0";

    private void goBack() {
        // logic behind the return button navigation
        if (mCurrentTab.equals("Line")) {
            // if the line path is selected and return will go back to passing times
            mMap.clear(); // we clear everything from the map
            cameFromLine = true; // we set came from line true
            ArrayList<Marker> markers = new ArrayList<>(); // here we create a list of markers
            if (userPositionMapPoint != null) {
                markers.add(userPositionMapPoint); // then we add the user position marker if it is not null
            }
            // then we add the selected stop marker
            selectedStopMapPoint = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(initStopSelected.getCoordX(), initStopSelected.getCoordY()))
                    .title(getString(R.string.my_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected))
                    .anchor(0.5f, 0.5f)
                    .zIndex(1000f));
            markers.add(selectedStopMapPoint);
            // Restores the camera saved before the line path was shown, so
            // centerPositionBeforeLine must have been set by then.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerPositionBeforeLine, mapZoomBeforeLine));
            mPrevTab = "Line"; // we change the  previous tab to be Line
            mCurrentTab = "PassingTimes"; // we change the current tab to be PassingTimes
            bottomSheetContentInflator(); // and we change the fragment in the bottom sheet
            loadPassingTimes(initStopSelected); // we need to reload the passing times
        } else if (mCurrentTab.equals("PassingTimes")) {
            // if the passing times are selected and return will go to the initial tab
            mPrevTab = "PassingTimes"; // we change the previous tab to passing times
            mCurrentTab = mInitTab; // we change the current tab to the initial tab
            bottomSheetContentInflator(); // and we change the fragment in the bottom sheet
            if (selectedStopMapPoint != null) {
                // we need to remove the selected stop map marker
                selectedStopMapPoint.remove();
                selectedStopMapPoint = null;
            }
        } else if (mCurrentTab.equals("PlanRoute")) {
            // if the plan route fragment is active will go back to the main initial tab
            mPrevTab = mCurrentTab; // we change the previous tab to the current tab
            mCurrentTab = mInitTab; // we change the current tab to the tab selected as the initial tab
        } else if (mCurrentTab.equals("PlanRouteResult")) {
            // if the plan route result fragment is active will go back to plan route fragments
            mPrevTab = mCurrentTab; // we change the previous tab to the current tab
            mCurrentTab = "PlanRoute"; // we change the current tab to the PlanRoute
        } else if (mCurrentTab.equals("PlanRouteDetails")) {
            // if the plan route details fragment is active will go back to the plan route result fragment
            // program logic to clear the stops that are selected when user clicked on a itinerary item of the result
            for (Marker m : calculatedTripsSelectedLineStops) {
                // first we remove the markers from the map
                m.remove();
            }
            calculatedTripsSelectedLineStops.clear(); // then we clear the list
            planTripMarkers.clear();
            mPrevTab = mCurrentTab; // we change the previous active tab to the current tab
            mCurrentTab = "PlanRouteResult"; // we change the current tab to PlanRouteResult
            bottomSheetContentInflator(); // and we change the fragment
            showCalculatedTrip(); // we need to show the calculated trip
            stateController.controlState(); // then we need to organize the look of the map according with it new state
        } else if (mCurrentTab.equals(mInitTab)) {
            // going back from the initial tab closes the activity
            getActivity().finish();
        } else {
            // any other tab also closes the activity
            getActivity().finish();
        }
        // This runs after every branch, so after PlanRouteDetails it runs a second time, and it
        // also runs after finish() has been requested.
        stateController.controlState();
    }

    /**
     * this will update the data of the recyclerview that have the refresh layout, according
     * each tab, can show different itens and clear the data for each one must be different coding
     */
    private void loadNewDataToRecyclerView() {
        // The flag is set before the switch and reset to false only for an unknown tab. For the
        // known tabs it stays true until turnOffRefresh runs.
        refresh = true; // we enable the refresh flag
        // this switch evaluates each mCurrentTab separately because each one have different ways to refresh it data
        switch (mCurrentTab) {
            case "NearStops":
                // this clears the passing info that might have been populated
                mapPassingInfos.clear();

                // if there are no nearby stops yet, they are loaded around the user location
                if (nearStops.isEmpty()) {
                    // userCityLocation must be set here. A new LatLng is built from its
                    // coordinates.
                    loadNearStops(new LatLng(userCityLocation.latitude, userCityLocation.longitude), mapRadius);
                } else {
                    // One entry per stop, in the same order as nearStops, each marked as having no
                    // passing times before they are requested.
                    for (Place nearStop : nearStops) {
                        // each near stop starts without passing times
                        MapPassingInfo mpi = new MapPassingInfo();
                        mpi.setStopName(nearStop.getName());
                        mpi.setStopCode(nearStop.getCode());
                        mpi.setStopId(nearStop.getId());
                        mpi.setStopCoords(new LatLng(nearStop.getCoordX(), nearStop.getCoordY()));
                        mpi.setProvider(nearStop.getProvider());
                        mpi.setHasPassingTimes(false);
                        mapPassingInfos.add(mpi);
                    }
                    loadPassingTimesForNearStops(nearStops, mCurrentTab);
                }
                break;
            case "PassingTimes":
                // we need to load the passing times again
                loadPassingTimes(initStopSelected);
                break;
            case "Line":
                // "0" means no passing info is selected, so the trip is estimated from the first
                // path, and paths must not be empty.
                if (passingInfoId.equals("0")) {
                    // load path stops
                    loadEstimatedTrip(paths.get(0).getProvider(), paths.get(0).getLineId(), paths.get(0).getDirection(), initStopSelected.getId());
                } else {
                    // then we run the method that calls getTrip
                    loadTrip(passingInfoId);
                }
                break;
            case "Favorites":
                // then we run the method that refresh the list
                loadFavs();
                break;
            case "Historic":
                // then we run the method that refresh the list
                loadHist();
                break;

            default:
                // unknown tab, so nothing is refreshed
                refresh = false;
                break;
        }
    }

    /**
     * this stores the given providers inside the filter options json string
     *
     * @param providers this is the list of providers to store in the filter options
     */
    public static void loadProvidersInFilter(List<Provider> providers) {
        try {
            // we initialize the gson variable to help us serialize objects
            Gson gson = new Gson();
            // then we need a new instance of our sharedpreference manager to work with disk storage in android
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // then we access the json string inside our sharedPreference
            JSONObject jObjFilter = new JSONObject(sharedPreferenceManager.getValue(KeyString.FILTER_OPTIONS, ""));
            // then the json that matters to the program is the one options inside it jObjFilter
            JSONObject jObj = jObjFilter.getJSONObject("options");
            // we need to iterate the providers and add them to the array
            JSONArray jPropsArr = new JSONArray();
            for (Provider p : providers) {
                // The provider goes in as its Gson string, not as a nested object, so whoever
                // reads this array must parse each element again, as requestToCalculateTrip does.
                jPropsArr.put(gson.toJson(p)); // first we serialize it and add it to our JSONArray
            }
            // This replaces the whole providers array. Other keys inside options and inside the
            // filter object are kept as they were.
            jObj.put("providers", jPropsArr); // then we put the providers array in the options json
            jObjFilter.put("options", jObj); // then we put the options back in the filter json
            sharedPreferenceManager.setValue(KeyString.FILTER_OPTIONS, jObjFilter.toString()); // then we finally store the value
        } catch (Exception error) {
            // we track all exceptions that can arise from mal formatted serialization process
            Log.d("MapsActivity", "reloadProvidersInFilter: " + error.getMessage());
        }
    }

    /**
     * this stores in the filter options only the providers whose transport type is enabled in the filter options
     */
    private static void filterProvidersByTransportType() {
        try {
            // we initialize the gson variable to help us serialize objects
            Gson gson = new Gson();
            // then we need a new instance of our sharedpreference manager to work with disk storage in android
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // then we access the json string inside our sharedPreference
            JSONObject jObjFilter = new JSONObject(sharedPreferenceManager.getValue(KeyString.FILTER_OPTIONS, ""));
            // then the json that matters to the program is the one options inside it jObjFilter
            JSONObject jObj = jObjFilter.getJSONObject("options");
            // we need to iterate the providers and add the ones whose transport type is enabled
            JSONArray jPropsArr = new JSONArray();
            // Each provider is kept at most once, and only if its transport type is enabled. With
            // all four types disabled the stored array ends up empty. filterOptions and each
            // provider's transport type must be non-null, or the exception is caught below and
            // nothing is stored.
            for (Provider i : providers) {
                if (filterOptions.bus() && i.getTransportType().equals(Provider.TransportType.Autocarros)) {
                    if (i.getTransportType() == Provider.TransportType.Autocarros) {
                        jPropsArr.put(gson.toJson(i)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.train() && i.getTransportType().equals(Provider.TransportType.Comboios)) {
                    if (i.getTransportType() == Provider.TransportType.Comboios) {
                        jPropsArr.put(gson.toJson(i)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.subway() && i.getTransportType().equals(Provider.TransportType.Metropolitano)) {
                    if (i.getTransportType() == Provider.TransportType.Metropolitano) {
                        jPropsArr.put(gson.toJson(i)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.ferry() && i.getTransportType().equals(Provider.TransportType.Ferries)) {
                    if (i.getTransportType() == Provider.TransportType.Ferries) {
                        jPropsArr.put(gson.toJson(i)); // first we serialize it and add it to our JSONArray
                    }
                }
            }

            jObj.put("providers", jPropsArr); // then we put the providers array in the options json
            jObjFilter.put("options", jObj); // then we put the options back in the filter json
            sharedPreferenceManager.setValue(KeyString.FILTER_OPTIONS, jObjFilter.toString()); // then we finally store the value
        } catch (Exception error) {
            // we track all exceptions that can arise from mal formatted serialization process
            Log.d("MapsActivity", "filterProvidersByTransportType: " + error.getMessage());
        }
    }

    /**
     * this method will be called whenever the departure item of the planRoute is selected
     */
    protected static void departureItemSelected() {
        // getView() must be non-null here. The layout with the calculate button is only made
        // visible once both ends are known.
        RelativeLayout calc_btn_layout = mFragment.getView().findViewById(R.id.plan_route_button_layout); // we declare and instantiate this in order to get a reference of the relative layout
        ArrayList<LatLng> route_points = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Precedence: when the arrival is a map marker, a departure marker wins over a departure
        // place. When the arrival is a place, a departure place wins over a departure marker. With
        // only one end known no point is added and nothing below runs.
        if (arrivalMapPoint != null) {
            if (departureMapPoint != null) {
                route_points.add(departureMapPoint.getPosition());
                route_points.add(arrivalMapPoint.getPosition());
                builder.include(departureMapPoint.getPosition());
                builder.include(arrivalMapPoint.getPosition());
            } else if (departurePlaceSelected != null) {
                route_points.add(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                route_points.add(arrivalMapPoint.getPosition());
                builder.include(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                builder.include(arrivalMapPoint.getPosition());
            }
        } else {
            if (arrivalPlaceSelected != null) {
                if (departurePlaceSelected != null) {
                    route_points.add(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    route_points.add(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                    builder.include(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    builder.include(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                } else if (departureMapPoint != null) {
                    route_points.add(departureMapPoint.getPosition());
                    route_points.add(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                    builder.include(departureMapPoint.getPosition());
                    builder.include(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                }
            }
        }

        // This check also keeps builder.build() from being called with no points, which throws
        // IllegalStateException. When it passes, the bounds always hold exactly two points.
        if (!route_points.isEmpty()) {
            calc_btn_layout.setVisibility(View.VISIBLE);
            PolylineOptions rectOptions = new PolylineOptions()
                    .addAll(route_points)
                    .clickable(true)
                    .color(mFragment.getResources().getColor(R.color.opt_red));
            mMap.addPolyline(rectOptions);
            LatLngBounds bounds = builder.build();
            int width = mFragment.getResources().getDisplayMetrics().widthPixels;
            int height = mFragment.getResources().getDisplayMetrics().heightPixels;
            // For example a 1080 px wide screen gives 108 px of padding on every side. The full
            // screen width and height are used as the map size.
            int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        }
    }

    /**
     * this method will be called whenever the arrival item of the planRoute is selected
     */
    protected static void arrivalItemSelected() {
        RelativeLayout calc_btn_layout = mFragment.getView().findViewById(R.id.plan_route_button_layout); // we declare and instantiate this in order to get a reference of the relative layout
        ArrayList<LatLng> route_points = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Same rules with the roles swapped. When the departure is a marker, an arrival marker
        // wins over an arrival place. When the departure is a place, an arrival place wins over an
        // arrival marker.
        if (departureMapPoint != null) {
            if (arrivalMapPoint != null) {
                route_points.add(departureMapPoint.getPosition());
                route_points.add(arrivalMapPoint.getPosition());
                builder.include(departureMapPoint.getPosition());
                builder.include(arrivalMapPoint.getPosition());
            } else if (arrivalPlaceSelected != null) {
                route_points.add(departureMapPoint.getPosition());
                route_points.add(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                builder.include(departureMapPoint.getPosition());
                builder.include(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
            }
        } else {
            if (departurePlaceSelected != null) {
                if (arrivalPlaceSelected != null) {
                    route_points.add(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    route_points.add(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                    builder.include(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    builder.include(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                } else if (arrivalMapPoint != null) {
                    route_points.add(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    route_points.add(arrivalMapPoint.getPosition());
                    builder.include(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    builder.include(arrivalMapPoint.getPosition());
                }
            }
        }

        if (!route_points.isEmpty()) {
            calc_btn_layout.setVisibility(View.VISIBLE);
            PolylineOptions rectOptions = new PolylineOptions()
                    .addAll(route_points)
                    .clickable(true)
                    .color(mFragment.getResources().getColor(R.color.opt_red));
            mMap.addPolyline(rectOptions);
            LatLngBounds bounds = builder.build();
            int width = mFragment.getResources().getDisplayMetrics().widthPixels;
            int height = mFragment.getResources().getDisplayMetrics().heightPixels;
            // Same 10% of the width as in departureItemSelected, so a 720 px wide screen gives 72
            // px.
            int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        }
    }

    /**
     * This disable the refresh layout accordingly to the mCurrentTab
     */
    public static void turnOffRefresh() {
        // each tab has its own refresh layout
        switch (mCurrentTab) {
            case "NearStops":
                SwipeRefreshLayout nearStopsRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
                nearStopsRefreshLayout.setRefreshing(false);
                break;
            case "PassingTimes":
                SwipeRefreshLayout ptRefreshLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
                ptRefreshLayout.setRefreshing(false);
                break;
            case "Line":
                SwipeRefreshLayout stopsInLineRefreshLayout = mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
                stopsInLineRefreshLayout.setRefreshing(false);
                break;
            case "Favorites":
                SwipeRefreshLayout favsRefreshLayout = mFragment.getView().findViewById(R.id.favorite_stops_swipe_container);
                favsRefreshLayout.setRefreshing(false);
                break;
            case "Historic":
                SwipeRefreshLayout histRefreshLayout = mFragment.getView().findViewById(R.id.historic_stops_swipe_container);
                histRefreshLayout.setRefreshing(false);
                break;
        }
        // then we set the refresh flag false
        refresh = false;
    }

    /**
     * this builds the request to calculate the trip and shows the plan route result
     */
    public static void requestToCalculateTrip() {
        // this sharedpreference let us get the providers chosen by the user
        SharedPreferenceManager spm = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        JSONArray jPropsArr = new JSONArray();
        try {
            // If the key is missing or cannot be read, the array stays empty and all loaded
            // providers are used below.
            if (spm.containsKey(KeyString.FILTER_OPTIONS)) {
                JSONObject jObjFilter = new JSONObject(spm.getValue(KeyString.FILTER_OPTIONS, "")); // this gives the json string representation
                JSONObject jObj = jObjFilter.getJSONObject("options");
                jPropsArr = jObj.getJSONArray("providers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // then we instance the list of places of the trip
        ArrayList<Place> places = new ArrayList<>();
        // A chosen place beats a map marker for the same end. Departure is checked first, so with
        // neither end set only the departure message is shown.
        if (departurePlaceSelected != null) {
            places.add(departurePlaceSelected);
        } else {
            if (departureMapPoint != null) {
                // The name is the coordinates with six decimals, so latitude 41.5 and longitude
                // -8.42 give "41.500000, -8.420000". String.format uses the default locale, so the
                // decimal mark can be a comma.
                Place p = new Place(0,
                        String.format("%.6f", departureMapPoint.getPosition().latitude) + ", " +
                                String.format("%.6f", departureMapPoint.getPosition().longitude),
                        "",
                        Place.TypeOfPlace.GPSCoordinates,
                        departureMapPoint.getPosition().latitude,
                        departureMapPoint.getPosition().longitude,
                        "");
                places.add(p);
            } else {
                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.choose_departure_point), Toast.LENGTH_SHORT).show();
                // Returning here leaves the search flags, the request and the current tab as they
                // were.
                return;
            }
        }
        if (arrivalPlaceSelected != null) {
            places.add(arrivalPlaceSelected);
        } else {
            if (arrivalMapPoint != null) {
                Place p2 = new Place(0,
                        String.format("%.6f", arrivalMapPoint.getPosition().latitude) + ", " +
                                String.format("%.6f", arrivalMapPoint.getPosition().longitude),
                        "",
                        Place.TypeOfPlace.GPSCoordinates,
                        arrivalMapPoint.getPosition().latitude,
                        arrivalMapPoint.getPosition().longitude,
                        "");
                places.add(p2);
            } else {
                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.choose_arrival_point), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // then that we have all the places, we can conclude that the search ended for both
        isToSearch = false;
        isDeparture = false;
        isArrival = false;

        // then we init the request variable
        request = new Request();
        request.setPreference(Request.Preferences.OptimiseArrivalTime);
        request.setType(Request.RequestType.RouteFinder);
        request.setMaxResultTrips(3);
        request.setSavedTripId(0);
        request.setUsername("Android");
        request.setIp("");
        request.setTicket("-1");
        request.setUserChangedTime(true);
        request.setUserChangedDate(true);
        request.setOptionSelected(0);
        request.setWalkSpeed(1);
        request.setMaximumRadius(2000);
        request.setStartTime(planTripDateTime);
        request.setEndTime(null);

        ArrayList<Track> route = new ArrayList<>(); // we need the tracks
        // n places give n-1 tracks, each going from one place to the next and using the waiting
        // time of its start. Here there are always two places, so there is one track.
        for (int i = 0; i < places.size() - 1; i++) {
            route.add(new Track(places.get(i), places.get(i + 1), places.get(i).getWaitingTime(), "", "", 0, 0));
        }
        request.setRoute(route);

        // The stored array is empty when the key is missing, when the stored JSON could not be
        // read, or when no enabled transport type matched. In all of these cases every loaded
        // provider is sent instead, so an empty filter never means no providers.
        if (jPropsArr.length() > 0) {
            // the providers stored in the filter options are used
            ArrayList<String> providersName = new ArrayList<>();
            for (int i = 0; i < jPropsArr.length(); i++) {
                try {
                    // Each array entry is a provider that Gson turned into a string before it was
                    // put in the array, so the text from the first "{" to the last "}" is cut out
                    // and parsed again as an object. An entry that fails to parse is skipped and
                    // the other providers are still used.
                    String element = jPropsArr.getString(i).substring(jPropsArr.getString(i).indexOf("{"), jPropsArr.getString(i).lastIndexOf("}") + 1);
                    JSONObject jsonObject = new JSONObject(element);
                    Provider item = new Provider(jsonObject);
                    providersName.add(item.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // once all selected providers are set up they are put in the request
            request.setProviders(providersName);
        } else {
            ArrayList<String> providersName = new ArrayList<>();
            for (Provider p : providers) {
                providersName.add(p.getName());
            }
            request.setProviders(providersName);
        }

        // mPrevTab takes the old value, so it must be set before mCurrentTab changes.
        mPrevTab = mCurrentTab;
        mCurrentTab = "PlanRouteResult";
        // then let s change the fragment
        bottomSheetContentInflator();
    }
}
