/*
 * Runs the transit map screen: a Google map plus a bottom sheet whose content is picked by the
 * static tab string mCurrentTab. Nearly all state is static, and the static methods reach their
 * views through mFragment, so onViewCreated must run first to set it, build the controllers and
 * ask for the map. Each load method shows progress and passes a Command to a controller; the
 * command's execute forwards the result to the matching post method, which stores it, draws
 * markers or polylines, fills a list adapter and calls stateController.controlState. Favorites,
 * history, notifications, logos and filter options are kept as per-city JSON text in shared
 * preferences.
 */
package pt.pelnonex.move_me3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PathPassingTimesAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteDetailsAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SearchBarDropdownAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.controllers.PassingInfoController;
import pt.pelnonex.move_me3.controllers.PathController;
import pt.pelnonex.move_me3.controllers.PlaceController;
import pt.pelnonex.move_me3.controllers.ProviderController;
import pt.pelnonex.move_me3.controllers.ProvidersLogosController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.controllers.VehicleController;
import pt.pelnonex.move_me3.datatypes.ChooseMapPlace;
import pt.pelnonex.move_me3.datatypes.FareTicket;
import pt.pelnonex.move_me3.datatypes.FilterOptions;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.MyLocationPlace;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;
import pt.pelnonex.move_me3.datatypes.Track;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.dialogs.NotificationFormDialog;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.PassingInfoModel;
import pt.pelnonex.move_me3.models.PathModel;
import pt.pelnonex.move_me3.models.PlaceModel;
import pt.pelnonex.move_me3.models.TripModel;
import pt.pelnonex.move_me3.models.VehicleModel;
import pt.pelnonex.move_me3.util.GestureListener;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.Utils;
import pt.pelnonex.move_me3.util.serialization.Mapper;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * Adapters and the activity call back into this fragment through the interfaces it implements.
 * Near-stop rows open passing times, passing-time rows open a line, and plan-route rows open route
 * details. The swipe layouts call onRefresh, and the activity's back key reaches goBack.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    /**
     * Result handler for the vehicle-position poll started in postLoadTrip; each getVehicle run
     * passes a new instance to the vehicle controller.
     */
    public static class UpdateVehicleCommand implements Command<Vehicle>{
        @Override
        public void execute(CommunicationResult<Vehicle> vehicle) {
            // The static handler does the marker work, so the command carries no state of its own.
            postGetVehicle(vehicle);
        }

    }

    /**
     * The bell icon tapped last in the line header. It is kept so that postSaveNotification, which
     * runs after the asynchronous save, can switch that same view to the active icon.
     */
    private static ImageView notificationImageView;

    /**
     * Set true just before a list adapter is filled; the one-shot layout listeners in
     * showCalculatedTrip and onRouteDetailsClick hide the loading views on the first layout pass
     * and then set it back to false.
     */
    private static boolean isLoadingLayout = true;
    protected static final String TAG = "MapsActivity";

    //MAP POINTS
    public static Marker userPositionMapPoint;
    /**
     * The departure point while it is still being picked on the map; the select button copies it
     * into departureMapPoint. The arrival field below plays the same role for arrival.
     */
    public static Marker tempDepartureMapPoint;
    public static Marker tempArrivalMapPoint;
    /**
     * Highlight drawn over the plain stop icon at z-index 1000 for the stop whose passing times
     * are open. It is removed when leaving PassingTimes, by goBack or by the swipe on that tab.
     */
    public static Marker selectedStopMapPoint;
    /**
     * Same highlight for a ticket office, drawn with the selected ticket-office icon.
     */
    public static Marker selectedTicketOfficeMapPoint;

    //DATA
    public static LatLng userCityLocation;
    /**
     * Key into each per-city JSON object in shared preferences: logos, favorites, history,
     * notifications and notification tokens. onViewCreated sets it to "Ave" and then to the stored
     * city when one exists.
     */
    public static String userCity;
    /**
     * Last fix from the fused location client, null until the first update. The code falls back to
     * userCityLocation wherever this is null.
     */
    public static LatLng userLocation;
    /**
     * Only read by the camera-move-started listener. With isPlanTrip and a field being picked, it
     * makes a camera move remove that field's temporary marker. Clearing and selecting points set
     * it back to false.
     */
    public static boolean useUserLocation;
    /**
     * The "my location" entry at the head of initialStops; onLocationChanged keeps its position in
     * step with userLocation.
     */
    public static MyLocationPlace myLocationPlace;
    /**
     * While true, the camera-idle listener takes its start-up branch, and location results and
     * onMapReady reveal the hidden map and jump to zoom 17.
     */
    public static boolean isInit = true;
    /**
     * The notification form values read by saveNotification. Start and end times go through
     * Integer.parseInt there, so they must hold plain digit strings.
     */
    public static String notificationFormStartTime;
    public static String notificationFormEndTime;
    public static String notificationFormDayTypes;
    public static int notificationFormMinutesToTrip;
    /**
     * Sent as the request's start time or, when planTripIsArrival is true, as its end time; see
     * requestToCalculateTrip.
     */
    public static Date planTripDateTime = new Date();
    /** Whether planTripDateTime is the time to arrive by rather than to leave at. */
    public static boolean planTripIsArrival;
    /**
     * Built by saveNotification with id 0. postSaveNotification puts in the id returned by the
     * server before manageNotifications serializes it into preferences.
     */
    public static Notification notification;
    /**
     * Ids returned by the notification save; only the first element is read, and a value above
     * zero counts as success.
     */
    public static List<Integer> notificationInsertedId = new ArrayList<>();
    /**
     * Drawable id taken from the bell view's tag when it is tapped; setNotificationIcon stores
     * that tag.
     */
    public static int notificationImageID = 0;
    /**
     * Trip id of the open line, with "0" meaning no trip id is known. A refresh in the Line tab
     * calls loadEstimatedTrip for "0" and loadTrip otherwise.
     */
    public static String passingInfoId = "0";
    /**
     * Route request built by requestToCalculateTrip and sent by calculateTrip; it must be built
     * before calculateTrip runs.
     */
    public static Request request;
    /**
     * Boolean filter flags parsed from preferences by setFilterListOptions;
     * filterProvidersByTransportType reads the transport-type flags.
     */
    public static FilterOptions filterOptions;
    /**
     * Replaced by each successful postLoadAllProviders. requestToCalculateTrip falls back to all
     * of these names when the filter options hold no provider list.
     */
    public static List<Provider> providers = new ArrayList<>();
    /**
     * Result of loadPathsByLine. Element 0 supplies line code, destination and provider for
     * headers, notifications and Line-tab refreshes, so those code paths expect at least one path.
     */
    public static List<Path> paths = new ArrayList<>();
    /**
     * Result of loadTrip; postLoadTrip draws only trips.get(0).
     */
    public static List<Trip> trips = new ArrayList<>();
    /**
     * Reset to a new Vehicle when polling starts, then replaced by each successful poll result.
     */
    public static Vehicle vehicle;

    //CONTROLLERS
    public static NotificationController notificationController;
    /**
     * The controllers are built in onViewCreated and then used by the static loaders; a loader
     * called before then has no controller to call.
     */
    public static PassingInfoController passingInfoController;
    public static PathController pathController;
    public static PlaceController placeController;
    public static ProviderController providerController;
    public static ProvidersLogosController providersLogosController;
    public static TripController tripController;
    public static VehicleController vehicleController;
    /**
     * Built near the end of onViewCreated, after the button listeners. Nearly every tab change
     * ends with controlState, which arranges the screen for the new mCurrentTab.
     */
    public static StateController stateController;

    //MAP
    public static GoogleMap mMap;
    /**
     * Visible region bounds saved at each near-stop search from the camera-idle listener;
     * googleSearch turns them into the autocomplete location bias.
     */
    public static LatLngBounds mapBounds;
    /**
     * Half-width of the visible map in metres, from the camera-idle listener. After start-up it is
     * capped at 1000, and loadNearStops doubles it before sending.
     */
    public static int mapRadius;
    public static DrawerLayout mDrawer;
    /**
     * The fragment instance whose view the static methods search. Its getView must be non-null, so
     * these methods are only usable between onViewCreated and onDestroyView.
     */
    public static Fragment mFragment;
    /**
     * Created in onViewCreated from the Maps key resource and used by googleSearch in "Places"
     * mode to fetch place details.
     */
    public static PlacesClient placesClient;
    /**
     * One token for the fragment's lifetime, passed with autocomplete queries.
     */
    public static AutocompleteSessionToken autocompleteSessionToken;
    /**
     * The last per-stop passing-times result; only element 0 is copied into the matching rows of
     * mapPassingInfos.
     */
    public static List<MapPassingInfo> mapPassingInfo = new ArrayList<>();
    /**
     * Rows of the NearStops, Favorites and Historic lists. loadNearStops, loadFavs and loadHist
     * rebuild the list, and each per-stop passing-times result fills in the row with the same stop
     * code.
     */
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();

    //LINE STOPS
    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();
    /**
     * Holds the two fixed dropdown entries, "my location" and "choose in map";
     * resetPlanRouteAutoCompleteList copies them into searchedStops.
     */
    private static List<Place> initialStops;
    /**
     * The stop picked inside a line, set by onStopsInLineClick and by onPassingInfoByStopClick;
     * the line list scrolls to it.
     */
    public static Place stopSelected;
    /**
     * The stop whose passing times are open. It is the reference for highlighting in line lists,
     * favorites, notification matching, logo lookup and the share link, and it drops stale
     * passing-time results.
     */
    public static Place initStopSelected;
    /**
     * Ticket office shown by showTicketOffice. A marker tap sets it and clears initStopSelected,
     * or the other way round.
     */
    public static Place initTOSelected;
    /**
     * Camera centre from the last idle search, or the place picked in the main search box.
     */
    public static Place centerPlace;
    /**
     * Centre of the last near-stop query. The camera-idle listener hides "search here" while the
     * camera target stays within 0.001 degrees of it.
     */
    public static LatLng lastNearStopsSearchCoords;
    /**
     * Stops returned for the last near-stop search. Marker taps and passing-time rows look stops
     * up here; "search here" and setPlanTrip set it to null before a new search.
     */
    public static List<Place> nearStops = new ArrayList<>();
    public static List<Place> nearTOs = new ArrayList<>();
    /**
     * Data behind whichever search dropdown is active. In departure or arrival mode
     * postLoadStopsAndPoisByWord trims it to two entries.
     */
    public static List<Place> searchedStops = new ArrayList<>();
    /**
     * Ordered stops of the open line. postLoadTrip replaces it, postLoadEstimatedTrip updates
     * durations in place, and each has one row marked selected.
     */
    public static ArrayList<PassingInfo> stopsInLine = new ArrayList<>();
    /**
     * Zoom and centre saved by onPassingInfoByStopClick before the line is drawn; goBack from Line
     * restores them.
     */
    public static float mapZoomBeforeLine;
    public static LatLng centerPositionBeforeLine;
    /**
     * Markers for each stop of the open trip, tagged with the stop code; the marker-click handler
     * and onStopsInLineClick match on them.
     */
    public static ArrayList<Marker> selectedLineStops = new ArrayList<>();
    /**
     * True while a line or calculated trip is on the map; the camera-idle listener sets it back to
     * false.
     */
    public static boolean showLine;
    /**
     * Marks that the user left the Line tab; goBack, the Line swipe and a search pick made from
     * Line set it, and the camera-idle listener clears it.
     */
    public static boolean cameFromLine;
    /**
     * Set by loadFireBase when a shared trip link carries line id, direction, destination and stop
     * id. The first near-stop passing-times result then opens that line and clears the flag.
     */
    public static boolean cameFromShare;
    /**
     * Line the user opened, from a passing-times row or a shared link. It feeds loadPathsByLine,
     * the trip or estimate choice, vehicle polling, notification matching and the share link.
     */
    public static LineHint lineHintSelected;
    /**
     * Emptied on every passing-times result; onPassingInfoByStopClick searches it for the hint
     * matching the tapped row.
     */
    public static ArrayList<LineHint> lineHints = new ArrayList<>();

    //BUS POSITION
    private static final Handler busPositionHandler = new Handler();
    /**
     * At most one bus marker is kept; postGetVehicle removes the previous one before drawing the
     * next.
     */
    private static Marker busPositionMarker;
    // Requests the selected vehicle's position and repeats every 20 seconds while the line tab is shown
    private static final Runnable getVehicle = new Runnable() {
        @Override
        public void run() {
            // The vehicle number and trip come from lineHintSelected, so the poll follows
            // whichever line is selected when each run starts.
            vehicleController.getVehicle(lineHintSelected.getProviderName(), lineHintSelected.getNrVehicle(), lineHintSelected.getVehicleTrip(), new UpdateVehicleCommand());

            // The next run is only queued while the Line tab is open, so leaving the tab stops the
            // polling after at most one more request.
            if(mCurrentTab.equals("Line"))
                busPositionHandler.postDelayed(this, 20000);
        }
    };

    /**
     * Trips from the last route calculation. showCalculatedTrip draws all of them and highlights
     * index 0, so it expects at least one element.
     */
    public static List<PlanTrip> calculatedTrips = new ArrayList<>();
    /**
     * Trip opened in the details tab; planRouteMarkersDetails reads its segments by index.
     */
    public static PlanTrip planTripSelected;
    /**
     * One-shot flag: when set, the next planRouteMarkersDetails call opens an info window and
     * clears it.
     */
    public static boolean clickedPlanRouteDetailsList;
    /**
     * Segment polylines of the drawn trips, kept so onRouteDetailsClick can remove them before
     * redrawing with a new highlight.
     */
    public static ArrayList<Polyline> calculatedTripsPolyLines = new ArrayList<>();
    /**
     * Markers at the end of each intermediate segment of the selected trip; cleared on each new
     * calculation and when leaving details.
     */
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    /**
     * Starts as [departure, arrival] from showCalculatedTrip. onRouteDetailsClick puts the
     * intermediate markers between them, so index i is the start marker of segment i.
     */
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();
    /**
     * Cleared when a trip's details open.
     */
    public static ArrayList<String> planTripMarkersDetails = new ArrayList<>();

    //TUTORIAL
    public static int tutorialPhase;

    /**
     * While true, a camera stop in load-on-map mode drops a temporary departure or arrival marker
     * at the centre instead of searching for stops.
     */
    public static boolean isPlanTrip;
    /**
     * True during a pull-to-refresh. Loaders then skip the global progress bar, and the result
     * handlers call turnOffRefresh to stop the spinner and reset the flag.
     */
    public static boolean refresh;
    /**
     * Tab read from preferences at start-up. Back from PassingTimes or PlanRoute, and the
     * PassingTimes swipe, return here.
     */
    public static String mInitTab = "";
    /**
     * Name of the bottom-sheet content now shown; bottomSheetContentInflator, turnOffRefresh and
     * many handlers branch on this string.
     */
    public static String mCurrentTab = "";

    /**
     * Tab shown before the last change. The search pick uses it to return to the tab it came from.
     */
    public static String mPrevTab = "";
    /**
     * Text of the last debounced search; postLoadStopsAndPoisByWord passes it on to googleSearch
     * and clears it when results were found.
     */
    public static String searchText = "";

    /**
     * Which plan-route field is being filled. These flags choose the dropdown googleSearch
     * targets, trim search results to two and choose which temporary marker a camera stop places.
     */
    public static boolean isDeparture;
    public static boolean isArrival;
    public static boolean isFromFav;
    public static boolean isFromHist;
    /**
     * Place-detail results only update departure or arrival while this is true; it is cleared
     * after use.
     */
    public static boolean isSearchingInGoogle;
    /**
     * Mode for the next camera stop: load near stops, or place a plan-route marker.
     */
    public static boolean isToLoadOnMap;
    /**
     * Mode where a camera stop only toggles the "center" and "search here" buttons without
     * loading.
     */
    public static boolean isToMoveOnMap;
    /**
     * Gates the debounced search; focus or a click on the box sets it, so text set while the box
     * is unfocused does not start a search.
     */
    public static boolean isToSearch;

    /**
     * Confirmed plan-route ends picked on the map. requestToCalculateTrip uses them only when no
     * place was chosen for that end.
     */
    public static Marker departureMapPoint;
    public static Marker arrivalMapPoint;
    /**
     * 40x40 px marker icons built at the end of onViewCreated and reused for plan-route markers.
     */
    public static Bitmap departureBitmap;
    public static Bitmap arrivalBitmap;
    /**
     * Places chosen from a dropdown or from Google Places; for each end they take precedence over
     * the map-point markers.
     */
    public static Place departurePlaceSelected;
    public static Place arrivalPlaceSelected;


    /**
     * Item picked in the main search; cleared once the pick is handled, so later marker taps and
     * history use initStopSelected.
     */
    public static Place searchPlaceSelected;

    public static ArrayList<Date> valuesForTimeFilter = new ArrayList<>();
    public static ArrayList<String> contentForTimeFilter = new ArrayList<>();

    private Mapper mapper;
    /**
     * Created in onViewCreated and used to request and, in onDestroyView, remove location updates.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept so onDestroyView can remove the same callback it registered; it stays null when the
     * permission was missing.
     */
    private LocationCallback locationCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    /**
     * Order matters here: mFragment must be set before the static loaders run, and the map view
     * stays invisible until a location result or onMapReady reveals it.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One preferences helper and one Gson mapper serve this method; the mapper is passed to
        // each model built below.
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(requireContext(), KeyString.PREFERENCE_NAME);
        GsonMapper gsonMapper = new GsonMapper();

        // set initialization variables
        isInit = true;
        // Default city before the stored one is read.
        userCity = "Ave";
        // Must come before loadProvidersLogos and loadAllProviders below, since both find their
        // views through mFragment.
        mFragment = MapsFragment.this;

        // Loading providers logos
        providersLogosController = new ProvidersLogosController(requireContext());

        // Runs before the controllers below exist but only needs the logos controller created on
        // the line above.
        loadProvidersLogos();

        // Loading all networks
        providerController = new ProviderController(requireContext());

        // While isInit is true, the result also writes the provider list into the stored filter
        // options.
        loadAllProviders();

        // Initialize map
        // -----------------------------------------------------------------------------------------
        view.findViewById(R.id.map).setVisibility(View.INVISIBLE);

        // The map lives in a child fragment; its async callback arrives in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives later, on onMapReady; the location callback uses mMap, so this must be
        // called before location updates can reach it.
        mapFragment.getMapAsync(this);

        // Load user location or user city location
        // -----------------------------------------------------------------------------------------
        if (sharedPreferenceManager.containsKey(KeyString.USER_CITY)) {
            // A stored null is replaced by the default city on the next line.
            userCity = sharedPreferenceManager.getValue(KeyString.USER_CITY, "Ave");
            userCity = (userCity == null) ? "Ave" : userCity;
            getUserCityLocation();
        }

        // Set initial stop points
        // -----------------------------------------------------------------------------------------
        setInitialStops();

        // Set user location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // Without the fine-location permission no updates are requested, and only onMapReady
        // reveals the map.
        int permissionCheck = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // current loc
            LocationRequest mLocationRequest = LocationRequest.create();
            // Updates are requested every 10 s, accepted as often as every 3 s, at high accuracy.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(3000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // The callback is stored for removal in onDestroyView and runs on the main looper, so
            // the map calls inside run on the UI thread.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback = new LocationCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    // With at least one fix, the last one becomes userLocation through
                    // onLocationChanged and the user marker moves there; an empty result falls
                    // back to the city position.
                    if (locationResult.getLocations().size() > 0) {
                        MapsFragment.this.onLocationChanged(locationResult.getLastLocation());
                        // While isInit holds, each fix reveals the map and jumps to zoom 17, not
                        // only the first one.
                        if (isInit) {
                            view.findViewById(R.id.map).setVisibility(View.VISIBLE);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
                        }

                        // The old marker is removed first so only one user marker is ever on the
                        // map.
                        if (userPositionMapPoint != null)
                            userPositionMapPoint.remove();

                        userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                                .position(userLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                                .anchor(0.5f, 0.5f)
                        );
                    } else {
                        // No fix: the camera goes to the city position, at zoom 17 during
                        // start-up.
                        if (isInit) {
                            view.findViewById(R.id.map).setVisibility(View.VISIBLE);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
                        } else {
                            // After start-up an empty result recentres on the city but keeps the
                            // current zoom.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, mMap.getCameraPosition().zoom));
                        }
                        if (userPositionMapPoint != null)
                            userPositionMapPoint.remove();

                        userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                                .position(userCityLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                                .anchor(0.5f, 0.5f)
                        );
                    }
                }
            }, Looper.getMainLooper());
        }

        // Load Firebase
        // -----------------------------------------------------------------------------------------
        loadFireBase();

        // Load bottom sheet page
        // -----------------------------------------------------------------------------------------
        if (sharedPreferenceManager.containsKey(KeyString.BOTTOM_SHEET_TAB)) {
            // Both the initial and the current tab come from the same stored key, so start-up
            // opens the saved tab.
            mInitTab = sharedPreferenceManager.getValue(KeyString.BOTTOM_SHEET_TAB, "NearStops");
            mCurrentTab = sharedPreferenceManager.getValue(KeyString.BOTTOM_SHEET_TAB, "NearStops");
            mPrevTab = "";
        }

        // With no stored tab mCurrentTab is still "", no case matches and the sheet content stays
        // empty.
        bottomSheetContentInflator();

        // Initialize the PlacesClient
        // -----------------------------------------------------------------------------------------
        Places.initialize(requireActivity().getApplicationContext(), getResources().getString(R.string.google_maps_key));

        // Create a new PlacesClient instance
        placesClient = Places.createClient(requireActivity().getApplicationContext());
        // One session token is made here and reused by googleSearch for autocomplete queries.
        autocompleteSessionToken = AutocompleteSessionToken.newInstance();

        // bottom sheet gesture listener script
        // -----------------------------------------------------------------------------------------
        GestureDetector gestureDetector = new GestureDetector(requireContext(), new GestureListener());

        // The same gesture detector gets touches from the sheet and from its content container.
        final LinearLayout bottomSheetView = view.findViewById(R.id.bottom_sheet_container);

        // Returning true consumes every touch, so these touches do not reach views underneath.
        bottomSheetView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        LinearLayout bottomSheetContentContainer = view.findViewById(R.id.bottom_sheet_content_container);

        // Same handling for the content container, so drags that start on the content also reach
        // the gesture detector.
        bottomSheetContentContainer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // Setting up models and controllers
        PlaceModel placeModel = new PlaceModel(requireContext(), gsonMapper);
        // The models share the Gson mapper; each is wrapped by the controller created for it
        // below.
        PathModel pathModel = new PathModel(requireContext(), gsonMapper);
        VehicleModel vehicleModel = new VehicleModel(requireContext(), gsonMapper);
        TripModel tripModel = new TripModel(requireContext(), gsonMapper);
        PassingInfoModel passingInfoModel = new PassingInfoModel(requireContext(), gsonMapper);
        placeController = new PlaceController(requireContext(), placeModel);
        passingInfoController = new PassingInfoController(requireContext(), passingInfoModel);
        pathController = new PathController(requireContext(), pathModel);
        tripController = new TripController(requireContext(), tripModel);
        // The notification controller receives the city name as it is now, after the stored city
        // was read above.
        notificationController = new NotificationController(requireContext(), userCity);
        vehicleController = new VehicleController(requireContext(), vehicleModel);

        // Set general buttons
        // -----------------------------------------------------------------------------------------
        Button recenterButton = view.findViewById(R.id.recenter_button);

        // Recentres on the GPS position at zoom 17, or on the city position when no fix exists
        // yet.
        recenterButton.setOnClickListener(v -> {
            if (userLocation != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
            } else
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
        });

        Button backButton = view.findViewById(R.id.back_button);

        // The on-screen back button and the activity back key both use goBack.
        backButton.setOnClickListener(v -> {
            goBack();
        });

        // Set plan route screen buttons
        // -----------------------------------------------------------------------------------------
        RelativeLayout reloadPlanRouteLayout = view.findViewById(R.id.reload_plan_route_layout);

        Button planRouteButton = view.findViewById(R.id.plan_route_button);

        // The request is built first; the plan and back buttons are then hidden and the reload
        // option shown.
        planRouteButton.setOnClickListener(v -> {
            requestToCalculateTrip();

            (view.findViewById(R.id.plan_route_button_layout)).setVisibility(View.GONE);

            (view.findViewById(R.id.back_button_layout)).setVisibility(View.GONE);

            reloadPlanRouteLayout.setVisibility(View.VISIBLE);
        });

        // Set search bar
        // -----------------------------------------------------------------------------------------
        AutoCompleteTextView inputSearch = view.findViewById(R.id.input_search);

        // Focus or a click arms the search; losing focus disarms it.
        inputSearch.setOnFocusChangeListener((v, b) -> isToSearch = b);
        inputSearch.setOnClickListener(v -> isToSearch = true);

        // Debounces typing: a search only starts once the text has stayed unchanged for DELAY.
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // A cancelled java.util.Timer cannot schedule again, which is why each change below
            // makes a new one.
            Timer timer = new Timer();

            // Wait before searching, in milliseconds.
            final long DELAY = 1000; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable e) {
                // Cancelling drops any pending search. Example: typing "ab" then "abc" within a
                // second leaves one search, for "abc".
                timer.cancel();
                timer = new Timer();
                // The TimerTask runs on the timer's background thread, not the UI thread, so
                // loadStopsAndPoisByWord is called from there.
                timer.schedule(
                        new TimerTask() {
                            public void run() {
                                // Empty text never searches; the text is saved in searchText
                                // because the result handler passes it on to googleSearch.
                                if (isToSearch && !e.toString().equals("")) {
                                    searchText = e.toString();
                                    loadStopsAndPoisByWord(e.toString());
                                }
                            }
                        },
                        DELAY
                );
            }
        });

        Button clearSearchButton = view.findViewById(R.id.clear_search_button);

        // Clears the text and closes the dropdown; no search starts because the timer ignores
        // empty text.
        clearSearchButton.setOnClickListener(v -> {
            inputSearch.setText("");
            inputSearch.dismissDropDown();
        });

        // Set custom "select" button positioned on center of the screen
        LinearLayout centerLocationLayout = view.findViewById(R.id.center_map_location_layout);

        // Set departure & arrival choose department button
        RelativeLayout selectPlanRouteLayout = view.findViewById(R.id.select_plan_route_layout);

        // Set plan route layout
        RelativeLayout planRouteLayout = view.findViewById(R.id.plan_route_button_layout);

        // Set bottom sheet container and page view
        CoordinatorLayout bottomSheetCoordinator = view.findViewById(R.id.bottom_sheet_coordinator);

        // The same behavior object is handed to the departure and arrival clear handlers, which
        // make it hideable and hide it.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        // Not hideable at start; the plan-route clear handlers switch hiding on.
        sheetBehavior.setHideable(false);

        // Resizes the sheet as it moves between states, using the dimension ratio and offset
        // resources.
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Last state this callback worked out, so onSlide only resizes when the state changes.
            private int lastSlideState = BottomSheetBehavior.STATE_COLLAPSED;

            // Sets the sheet height to the coordinator height times the bottom_sheet_ratio float
            // resource.
            private void setHalfHeight() {
                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();

                TypedValue outValue = new TypedValue();

                getResources().getValue(R.dimen.bottom_sheet_ratio, outValue, true);

                float ratio = outValue.getFloat();

                // Example: a 2000 px coordinator with a ratio of 0.5 gives a 1000 px sheet.
                layoutParams.height = (int) (bottomSheetCoordinator.getHeight() * ratio);

                bottomSheetView.setLayoutParams(layoutParams);
            }

            // Sets the sheet to the coordinator height minus the bottom_sheet_offset dimension.
            private void setFullHeight() {
                int maxOffset = (int) getResources().getDimension(R.dimen.bottom_sheet_offset);
                int height = bottomSheetCoordinator.getHeight();
                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
                // Example: a 2000 px coordinator with a 120 px offset gives 1880 px, so the open
                // sheet stops short of the top by the offset.
                layoutParams.height = height - maxOffset;
                bottomSheetView.setLayoutParams(layoutParams);
            }

            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // Only the half and full states change the height; collapsing and dragging keep
                // the current one.
                switch (newState) {
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        setHalfHeight();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        setFullHeight();
                        break;
                    default:
                        break;
                }

                lastSlideState = newState;
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
                // Works out a state from the slide offset and resizes the sheet once when that
                // state changes.
                TypedValue outValue = new TypedValue();

                getResources().getValue(R.dimen.bottom_sheet_ratio, outValue, true);

                float ratio = outValue.getFloat();

                int slideState;

                // A slide offset below the ratio counts as collapsed, at or above it as
                // half expanded. Only these two values are produced here, so in the switch below
                // HALF_EXPANDED falls to the default branch and sets the full height.
                if (slideOffset < ratio) {
                    slideState = BottomSheetBehavior.STATE_COLLAPSED;
                } else {
                    slideState = BottomSheetBehavior.STATE_HALF_EXPANDED;
                }

                // Example with a ratio of 0.5: sliding from 0.3 to 0.6 changes the state once and
                // resizes; further frames at 0.7 or 0.8 do nothing because the state stays the
                // same.
                if (slideState != lastSlideState) {
                    switch (slideState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            setHalfHeight();
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                        case BottomSheetBehavior.STATE_DRAGGING:
                        default:
                            setFullHeight();
                            break;
                    }
                }

                // Stored after every frame so the next frame compares against it.
                lastSlideState = slideState;
            }
        });

        Button clearDeparturePointButton = view.findViewById(R.id.clear_search_departure_point_button);

        // The departure clear button goes to MapsFragmentClickListener, which receives the same
        // layouts, sheet behavior and root view that the arrival handler below uses inline.
        clearDeparturePointButton.setOnClickListener(new MapsFragmentClickListener(this, reloadPlanRouteLayout, selectPlanRouteLayout, planRouteLayout, centerLocationLayout, sheetBehavior, view));

        Button clearArrivalPointButton = view.findViewById(R.id.clear_search_arrival_point_button);

        // Resets the arrival side of the plan-route form: hides the form layouts and sheet, drops
        // the arrival choice and redraws the map with only the departure marker.
        clearArrivalPointButton.setOnClickListener(v -> {
            reloadPlanRouteLayout.setVisibility(View.GONE);

            selectPlanRouteLayout.setVisibility(View.GONE);

            planRouteLayout.setVisibility(View.GONE);

            centerLocationLayout.setVisibility(View.GONE);

            // Hiding needs hideable set first; otherwise the behavior refuses STATE_HIDDEN.
            sheetBehavior.setHideable(true);

            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            (view.findViewById(R.id.progress_bar)).setVisibility(View.INVISIBLE);

            // The lists are emptied, but their markers stay on the map until mMap.clear below.
            calculatedTripsSelectedLineStops.clear();
            planTripMarkers.clear();

            if (tempArrivalMapPoint != null) {
                tempArrivalMapPoint.remove();
                tempArrivalMapPoint = null;
            }

            // The tab becomes PlanRoute whatever was shown before; the old tab is kept in
            // mPrevTab.
            mPrevTab = mCurrentTab;

            mCurrentTab = "PlanRoute";

            centerLocationLayout.setVisibility(View.GONE);

            useUserLocation = false;

            // The arrival dropdown goes back to the two fixed entries, "my location" and "choose
            // in map".
            resetPlanRouteAutoCompleteList();

            AutoCompleteTextView arrivalLocationSearch = view.findViewById(R.id.arrival_point);

            // A new adapter over the fresh searchedStops list, because reset replaced the list
            // object the old adapter held.
            SearchBarDropdownAdapter autoCompleteAdapter = new SearchBarDropdownAdapter(
                    requireContext(),
                    R.layout.search_bar_dropdown_list_layout,
                    searchedStops
            );

            arrivalLocationSearch.setText("");
            arrivalLocationSearch.setAdapter(autoCompleteAdapter);
            arrivalLocationSearch.dismissDropDown();

            arrivalPlaceSelected = null;
            arrivalMapPoint = null;

            isToLoadOnMap = false;

            // Clearing removes every marker, the departure one included, so it is drawn again
            // below.
            mMap.clear();

            // Show the user city location when no user location is known
            if (userLocation == null)
                userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(userCityLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f)
                );

            // The departure marker comes back from the temporary or the confirmed marker and is
            // stored as tempDepartureMapPoint, which now refers to the marker on the cleared map.
            if (tempDepartureMapPoint != null || departureMapPoint != null) {
                tempDepartureMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(tempDepartureMapPoint == null ? departureMapPoint.getPosition() : tempDepartureMapPoint.getPosition())
                        .title(tempDepartureMapPoint == null ? departureMapPoint.getTitle() : tempDepartureMapPoint.getTitle())
                        .icon(BitmapDescriptorFactory.fromBitmap(departureBitmap))
                        .anchor(0.5f, 0.5f)
                );
            }
        });

        Button selectPointButton = view.findViewById(R.id.select_plan_route_button);

        // Confirms the marker being picked into the departure or arrival field, then draws a line
        // between both ends when both are known.
        selectPointButton.setOnClickListener(v -> {
            AutoCompleteTextView departureLocation = view.findViewById(R.id.departure_point);
            AutoCompleteTextView arrivalLocation = view.findViewById(R.id.arrival_point);

            // Only the field in pick mode is filled; without a temporary marker nothing is copied
            // and the pick mode stays on.
            if (isDeparture) {
                if (tempDepartureMapPoint != null) {
                    // The field shows "lat, lng" with six decimals, e.g. "38.722300, -9.139300".
                    // String.format uses the default locale, so a comma can be the decimal
                    // separator.
                    departureLocation.setText(String.format("%.6f", tempDepartureMapPoint.getPosition().latitude) + ", " + String.format("%.6f", tempDepartureMapPoint.getPosition().longitude));
                    departureMapPoint = tempDepartureMapPoint;
                    departurePlaceSelected = null;
                    isDeparture = false;
                }
            } else {
                if (isArrival) {
                    if (tempArrivalMapPoint != null) {
                        arrivalLocation.setText(String.format("%.6f", tempArrivalMapPoint.getPosition().latitude) + ", " + String.format("%.6f", tempArrivalMapPoint.getPosition().longitude));
                        arrivalMapPoint = tempArrivalMapPoint;
                        arrivalPlaceSelected = null;
                        isArrival = false;
                    }
                }
            }

            selectPlanRouteLayout.setVisibility(View.GONE);

            planRouteLayout.setVisibility(View.GONE);

            centerLocationLayout.setVisibility(View.GONE);

            useUserLocation = false;

            isToLoadOnMap = false;

            // The straight line links the two chosen ends; this handler draws nothing when both
            // ends are places rather than markers.
            List<LatLng> polyLinePoints = new ArrayList<>();

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            if (departureMapPoint != null) {
                if (arrivalPlaceSelected != null) {
                    polyLinePoints.add(departureMapPoint.getPosition());
                    polyLinePoints.add(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                    bounds.include(departureMapPoint.getPosition());
                    bounds.include(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY()));
                } else {
                    if (arrivalMapPoint != null) {
                        polyLinePoints.add(departureMapPoint.getPosition());
                        polyLinePoints.add(arrivalMapPoint.getPosition());
                        bounds.include(departureMapPoint.getPosition());
                        bounds.include(arrivalMapPoint.getPosition());
                    }
                }
            } else {
                if (arrivalMapPoint != null && departurePlaceSelected != null) {
                    polyLinePoints.add(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    polyLinePoints.add(arrivalMapPoint.getPosition());
                    bounds.include(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY()));
                    bounds.include(arrivalMapPoint.getPosition());
                }
            }

            // Both ends are known, so the plan button appears and the camera fits both points.
            if (!polyLinePoints.isEmpty()) {
                (view.findViewById(R.id.plan_route_button_layout)).setVisibility(View.VISIBLE);
                PolylineOptions polylineOptions = new PolylineOptions().addAll(polyLinePoints).clickable(true).color(mFragment.getResources().getColor(R.color.opt_red));
                mMap.addPolyline(polylineOptions);
                LatLngBounds latLngBounds = bounds.build();
                int width = mFragment.getResources().getDisplayMetrics().widthPixels;

                // Padding is 10 % of the screen width; a 1080 px wide screen gives 108 px.
                int paddingMapUnits = (int) (width * 0.1);

                // The bounds update is given the screen size rather than the map view's size.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        width,
                        mFragment.getResources().getDisplayMetrics().heightPixels,
                        paddingMapUnits
                );

                mMap.animateCamera(cu);
            }
        });

        // Created here, after the listeners above but before any of them can run, since they all
        // call controlState.
        stateController = new StateController();

        TextView searchHereButton = view.findViewById(R.id.search_here_button);

        // Starts a new near-stop view for the current camera area; the list is set to null before
        // the NearStops layout is inflated.
        searchHereButton.setOnClickListener(v -> {
            // Also read by onPassingInfoByStopClick and the marker-click handler, which loop over
            // it.
            nearStops = null;
            mPrevTab = mCurrentTab;
            mCurrentTab = "NearStops";
            bottomSheetContentInflator();
            stateController.controlState();
        });

        TextView reloadPlanRouteButton = view.findViewById(R.id.reload_plan_route_button);

        // Recalculates with the current request fields; the back button is hidden while the result
        // loads.
        reloadPlanRouteButton.setOnClickListener(v -> {
            (view.findViewById(R.id.back_button_layout)).setVisibility(View.GONE);
            requestToCalculateTrip();
        });

        // init filter list options
        setFilterListOptions();

        // The cast needs the drawable to be a BitmapDrawable; the icon is scaled to 40x40 px
        // without filtering.
        departureBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.stop_in_line_selected)).getBitmap(), 40, 40, false);

        // Arrival icon, same size, also used for the intermediate segment markers in route
        // details.
        arrivalBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.stop_in_line_white_center)).getBitmap(), 40, 40, false);
    }

    /**
     * Departure-side counterpart of the arrival clear handler in onViewCreated: hides the form and
     * sheet, drops the departure choice and redraws the map with only the arrival marker.
     */
    void resetPlanRouteLayout(RelativeLayout reloadPlanRouteLayout, RelativeLayout selectPlanRouteLayout, RelativeLayout planRouteLayout, LinearLayout centerLocationLayout, BottomSheetBehavior bsBehavior, View rootView, View clickedView) {

        reloadPlanRouteLayout.setVisibility(View.GONE);
        selectPlanRouteLayout.setVisibility(View.GONE);

        planRouteLayout.setVisibility(View.GONE);
        centerLocationLayout.setVisibility(View.GONE);

        // Hideable must be set before the HIDDEN state is requested.
        bsBehavior.setHideable(true);
        bsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        // Uses the circular progress drawable and hides the bar until the next request.
        progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_circle, requireActivity().getTheme()));
        progressBar.setVisibility(View.INVISIBLE);

        // Markers in these lists stay on the map until mMap.clear below removes them.
        calculatedTripsSelectedLineStops.clear();
        planTripMarkers.clear();

        // The temporary departure marker is removed and forgotten so a new pick starts clean.
        if (tempDepartureMapPoint != null) {
            tempDepartureMapPoint.remove();
            tempDepartureMapPoint = null;
        }

        mPrevTab = mCurrentTab;
        mCurrentTab = "PlanRoute";

        useUserLocation = false;

        // The departure dropdown goes back to the two fixed entries.
        resetPlanRouteAutoCompleteList();

        AutoCompleteTextView searchInput = rootView.findViewById(R.id.departure_point);
        SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(requireContext(), R.layout.search_bar_dropdown_list_layout, searchedStops);
        searchInput.setText("");
        searchInput.setAdapter(mAdapter);
        searchInput.dismissDropDown();

        departurePlaceSelected = null;
        departureMapPoint = null;

        isToLoadOnMap = false;

        // Removes all overlays, so the user and arrival markers are drawn again below as needed.
        mMap.clear();

        // Only the city fallback marker is drawn here; with a fix, the next location update draws
        // the user marker.
        if (userLocation == null) {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        }

        // Re-add the arrival marker that was cleared from the map
        if (tempArrivalMapPoint != null || arrivalMapPoint != null) {
            tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(tempArrivalMapPoint != null ? tempArrivalMapPoint.getPosition() : arrivalMapPoint.getPosition()).title(tempArrivalMapPoint != null ? tempArrivalMapPoint.getTitle() : arrivalMapPoint.getTitle()).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f));
        }
    }

    /**
     * Returns to the NearStops tab with an empty map holding only the user marker, then lets
     * controlState arrange the screen.
     */
    public void setNextDepartures() {

        // Clearing first means only the markers added below remain.
        mMap.clear();

        mPrevTab = "";
        mCurrentTab = "NearStops";

        if (userPositionMapPoint != null) {
            userPositionMapPoint.remove();
        }

        // The user marker goes to the GPS position when known, otherwise to the city position.
        if (userLocation != null) {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        } else {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        }

        // The NearStops layout is inflated before controlState so its views exist.
        bottomSheetContentInflator();

        stateController.controlState();
    }

    /**
     * Switches to the PlanRoute tab, lets the sheet be hidden and reloads providers for the trip
     * request.
     */
    public void setPlanTrip() {

        // Reads the sheet view from the fragment view, so the view must exist.
        BottomSheetBehavior bsBehavior = BottomSheetBehavior.from(getView().findViewById(R.id.bottom_sheet_container));
        bsBehavior.setHideable(true);

        // Dropping the near stops means a later return to NearStops starts from a fresh search.
        nearStops = null;

        mPrevTab = "";
        mCurrentTab = "PlanRoute";

        // The request builder falls back to this provider list when the filter holds none.
        loadAllProviders();

        stateController.controlState();
    }

    /**
     * Called by each tab's swipe-to-refresh layout; bottomSheetContentInflator registers this
     * fragment as their listener.
     */
    @Override
    public void onRefresh() {
        loadNewDataToRecyclerView();
    }

    /**
     * Logs the messaging token, enables auto-init and reads a dynamic link from the activity
     * intent to open a shared trip.
     */
    void loadFireBase() {

        // The token is only logged; a failed request logs a warning and stops there.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FirebaseMessagingServiceToken", "getInstanceId failed", task.getException());
                return;
            }

            // A null result throws here, inside the listener.
            String token = Objects.requireNonNull(task.getResult());

            Log.d("FirebaseMessagingServiceToken", token);
        });

        // Auto-init lets the messaging library fetch its token without being asked again.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // The link comes from the activity's launch intent, so it only works when the activity was
        // opened from a link.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getActivity().getIntent())
                .addOnSuccessListener(requireActivity(), pendingDynamicLinkData -> {
                    try {

                        // Both the link data and the link inside it can be absent when the app was
                        // opened normally.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();

                            if (deepLink != null) {
                                // Only '+' becomes a space; other percent escapes stay as they
                                // are. Example: "type=trip&lineId=12&direction=1" splits into
                                // three key=value pairs.
                                String query = deepLink.getQuery().replace("+", " ");
                                String[] queryVariables = query.split("&");

                                // The first pair must be the type; its value selects the handling,
                                // and only "trip" is handled.
                                String currentTab = queryVariables[0].split("=")[1];

                                // The stop and line hint are built from scratch; tripId stays "0"
                                // unless the link carries one.
                                if (currentTab.equals("trip")) {
                                    initStopSelected = new Place();
                                    lineHintSelected = new LineHint();
                                    lineHintSelected.setPassingInfoId("0");

                                    // Each pair is matched with contains on the whole key=value
                                    // text, in the order below, so the first key name found
                                    // anywhere in the pair decides the branch.
                                    for (String qc : queryVariables) {
                                        if (qc.contains("lineId")) {
                                            lineHintSelected.setLineId(Long.parseLong(qc.split("=")[1]));
                                        } else if (qc.contains("lineCode")) {
                                            lineHintSelected.setLineCode(qc.split("=")[1]);
                                        } else if (qc.contains("direction")) {
                                            String direction = qc.split("=")[1];
                                            // "1" becomes "G" and "2" becomes "R"; other values
                                            // are kept. The share link in postLoadPathsByLine
                                            // writes "1" for "G" and "2" otherwise.
                                            if (direction.equals("1") || direction.equals("2")) {
                                                direction = direction.equals("1") ? "G" : "R";
                                            }
                                            lineHintSelected.setDirection(direction);
                                        } else if (qc.contains("destination")) {
                                            lineHintSelected.setDestination(qc.split("=")[1]);
                                        } else if (qc.contains("stopId")) {
                                            initStopSelected.setId(Long.parseLong(qc.split("=")[1]));
                                            lineHintSelected.setStopId(Long.parseLong(qc.split("=")[1]));
                                        } else if (qc.contains("stopCode")) {
                                            initStopSelected.setCode(qc.split("=")[1]);
                                            lineHintSelected.setStopCode(qc.split("=")[1]);
                                        } else if (qc.contains("stopLat")) {
                                            initStopSelected.setCoordX(Double.parseDouble(qc.split("=")[1]));
                                        } else if (qc.contains("stopLng")) {
                                            initStopSelected.setCoordY(Double.parseDouble(qc.split("=")[1]));
                                        } else if (qc.contains("tripId")) {
                                            // The trip id makes postLoadPathsByLine call loadTrip
                                            // instead of loadEstimatedTrip.
                                            lineHintSelected.setPassingInfoId(qc.split("=")[1]);
                                        } else if (qc.contains("provider")) {
                                            String provider = qc.split("=")[1];
                                            lineHintSelected.setProviderName(provider);
                                            initStopSelected.setProvider(provider);
                                        }
                                    }

                                    // The shared line only opens when line id, direction,
                                    // destination and stop id all came with the link.
                                    if (lineHintSelected.getLineId() != 0 && !lineHintSelected.getDirection().equals("") && !lineHintSelected.getDestination().equals("") && lineHintSelected.getStopId() != 0) {
                                        cameFromShare = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a missing '=' or a non-numeric id, stops the
                        // handling and is only printed.
                        e.printStackTrace();
                    }
                })
                .addOnFailureListener(requireActivity(), e -> Log.w("FirebaseMessagingServiceToken", "getDynamicLink:onFailure", e));
    }

    /**
     * Two modes: "Autocomplete" shows searchedStops in the dropdown of the field in use, and
     * "Places" fetches a Google place by id and applies it.
     */
    public static void googleSearch(String data, String mode) {
        try {
            switch (mode) {
                case "Autocomplete":
                    // Needs mapBounds from a previous camera-idle search.
                    RectangularBounds bounds = RectangularBounds.newInstance(MapsFragment.mapBounds.southwest, MapsFragment.mapBounds.northeast);
                    ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

                    FindAutocompletePredictionsRequest.builder().setLocationBias(bounds).setCountry("PT").setSessionToken(autocompleteSessionToken).setQuery(data).build();

                    // During a refresh the bar was never shown, so only the flag is reset.
                    if (!refresh) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        refresh = false;
                    }

                    // The dropdown opens on the departure or arrival field when one is being
                    // filled, otherwise on the main search box.
                    if (isDeparture || isArrival) {
                        if (isDeparture) {
                            AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.departure_point);
                            SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                            searchInput.setAdapter(mAdapter);
                            searchInput.showDropDown();
                        } else {
                            AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.arrival_point);
                            SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                            searchInput.setAdapter(mAdapter);

                            searchInput.showDropDown();
                        }
                    } else {
                        // Only the main search box gets an item-click handler here.
                        AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.input_search);
                        SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                        searchInput.setAdapter(mAdapter);
                        searchInput.showDropDown();
                        // A pick records the place, adds it to history, returns to the earlier tab
                        // and moves the map there.
                        searchInput.setOnItemClickListener((parent, view, position, id) -> {
                            // The box is emptied after a pick.
                            searchInput.setText("");

                            mPrevTab = mCurrentTab;
                            mCurrentTab = "Search";

                            // Hides the keyboard so the map is visible after the pick.
                            hideKeyboard(mFragment.requireActivity());

                            // Only Place items are taken; other item types leave
                            // searchPlaceSelected as it was.
                            Object selectedPlace = parent.getItemAtPosition(position);

                            if (selectedPlace instanceof Place) {
                                searchPlaceSelected = (Place) selectedPlace;
                                centerPlace = searchPlaceSelected;
                            }

                            // History takes searchPlaceSelected first; picked items that are not
                            // stops are not stored.
                            addStopsToHistoric();

                            // From the Line tab the line is dropped and the near-stop list is
                            // shown; from any other tab the earlier tab comes back.
                            if (mPrevTab.equals("Line")) {
                                showLine = false;

                                mMap.clear();

                                cameFromLine = true;

                                mCurrentTab = "NearStops";
                                bottomSheetContentInflator();
                            } else {
                                // mPrevTab holds the tab from before "Search", so this undoes the
                                // temporary change.
                                mCurrentTab = mPrevTab;
                                // The Historic list is reloaded because the pick was just added to
                                // history.
                                if (mCurrentTab.equals("Historic")) {
                                    loadHist();
                                }
                            }

                            //########### SEARCH IN GOOGLE PLACES ###########
                            if (searchPlaceSelected.getProvider().equals("Google")) {
                                // Google results carry a place id in the code field; the "Places"
                                // mode fetches coordinates and moves the camera.
                                googleSearch(searchPlaceSelected.getCode(), "Places");
                            } else {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerPlace.getCoordX(), centerPlace.getCoordY()), 17f));
                            }

                            // The camera stop after the move loads the stops around the picked
                            // place.
                            isToLoadOnMap = true;

                            isToSearch = false;
                            isToMoveOnMap = false;
                            // The pick is handled, so later marker taps and the history take the
                            // stop the user taps, not this place.
                            searchPlaceSelected = null;
                        });
                    }
                    break;
                // Asks for the name and coordinates only.
                case "Places":
                    List<com.google.android.libraries.places.api.model.Place.Field> fields = new ArrayList<>();
                    fields.add(com.google.android.libraries.places.api.model.Place.Field.NAME);
                    fields.add(com.google.android.libraries.places.api.model.Place.Field.LAT_LNG);

                    // data is the Google place id.
                    FetchPlaceRequest request = FetchPlaceRequest.newInstance(data, fields);
                    // Runs when the fetch finishes; everything inside is wrapped so a failed fetch
                    // only logs.
                    placesClient.fetchPlace(request).addOnCompleteListener(task -> {
                        try {
                            AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.departure_point);
                            // getResult throws on a failed task, which lands in the catch below.
                            com.google.android.libraries.places.api.model.Place googlePlace = task.getResult().getPlace();
                            // The place only becomes a departure or arrival while
                            // isSearchingInGoogle is set; the camera moves in every case.
                            if (isSearchingInGoogle) {
                                if (isDeparture) {
                                    departurePlaceSelected = new Place(googlePlace);

                                    // The old temporary marker is removed so only one departure
                                    // marker remains.
                                    if (tempDepartureMapPoint != null) {
                                        tempDepartureMapPoint.remove();
                                    }
                                    tempDepartureMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY())).title(departurePlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(departureBitmap)).anchor(0.5f, 0.5f));

                                    isToSearch = false;

                                    hideKeyboard(mFragment.requireActivity());
                                    searchInput.dismissDropDown();

                                    // Draws the departure–arrival line when the other end is
                                    // already known.
                                    departureItemSelected();
                                } else if (isArrival) {
                                    arrivalPlaceSelected = new Place(googlePlace);

                                    if (tempArrivalMapPoint != null) {
                                        tempArrivalMapPoint.remove();
                                    }
                                    tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY())).title(arrivalPlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f));

                                    isToSearch = false;
                                    hideKeyboard(mFragment.requireActivity());

                                    // Draws the line for the arrival side, mirroring the departure
                                    // branch.
                                    arrivalItemSelected();
                                } else {
                                    // Not filling a plan-route field, so the next camera stop
                                    // loads near stops around the place.
                                    isToLoadOnMap = true;
                                }

                                isSearchingInGoogle = false;
                            }

                            // Moves to the place at the current zoom level.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(googlePlace.getLatLng(), mMap.getCameraPosition().zoom));
                        } catch (Exception e) {
                            Log.i("Erro", Objects.requireNonNull(e.getMessage()));
                        }

                    });
                    break;
            }
        } catch (Exception e) {
            Log.i("Erro", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Called by the fused-location callback as well as through the LocationListener interface.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored position; markers are moved by the caller.
        userLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // Keeps the "my location" dropdown entry on the latest position.
        if (myLocationPlace != null) {
            myLocationPlace.updateLocation(userLocation);
        }
    }

    /**
     * Sets fixed coordinates for the city position whatever userCity holds.
     */
    public void getUserCityLocation() {
        userCityLocation = new LatLng(41.44122, -8.29787);
    }

    /**
     * Passed by loadStopsAndPoisByWord; forwards search results to postLoadStopsAndPoisByWord.
     */
    public static class UpdateSearchedStopsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> data) {
            postLoadStopsAndPoisByWord(data);
        }
    }

    /**
     * Passed by loadProvidersLogos; forwards new logo file names to postLoadProvidersLogos.
     */
    public static class UpdateProvidersLogosCommand implements Command<List<String>> {

        @Override
        public void execute(CommunicationResult<List<String>> result) {
            postLoadProvidersLogos(result);
        }
    }

    /**
     * Passed by loadAllProviders; forwards the provider list to postLoadAllProviders.
     */
    public static class UpdateAllProvidersCommand implements Command<List<Provider>>{

        @Override
        public void execute(CommunicationResult<List<Provider>> result) {
            postLoadAllProviders(result);
        }

    }

    /**
     * Passed by loadNearStops for the stop query.
     */
    public static class UpdateNearStopsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> result) {
            postLoadNearStops(result);
        }
    }

    /**
     * Passed by loadNearStops for the ticket-office query, which reports separately from the
     * stops.
     */
    public static class UpdateNearPOIsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> result) {
            postLoadNearPOIs(result);
        }
    }

    /**
     * One instance serves all per-stop requests from loadPassingTimesForNearStops; each stop's
     * result arrives in its own call.
     */
    public static class UpdatePassingTimesForNearStopsAsyncCommand implements Command<List<MapPassingInfo>> {

        @Override
        public void execute(final CommunicationResult<List<MapPassingInfo>> result) {
            postLoadPassingTimesForNearStop(result);
        }
    }

    /**
     * The response carries the requested place, which postLoadPassingTimes uses to drop results
     * for a stop no longer selected.
     */
    public static class UpdatePassingTimesCommand implements Command<PassingInfoController.PassingInfoControllerResponse>{

        @Override
        public void execute(final CommunicationResult<PassingInfoController.PassingInfoControllerResponse> result) {
            postLoadPassingTimes(result);
        }
    }

    /**
     * Forwards the line's paths to postLoadPathsByLine.
     */
    public static class UpdatePathsByLineCommand implements Command<List<Path>>{

        @Override
        public void execute(final CommunicationResult<List<Path>> result) {
            postLoadPathsByLine(result);
        }
    }

    /**
     * Forwards estimated passing times to postLoadEstimatedTrip.
     */
    public static class UpdateEstimatedTripCommand implements Command<List<PassingInfo>>{

        @Override
        public void execute(final CommunicationResult<List<PassingInfo>> result) {
            postLoadEstimatedTrip(result);
        }
    }

    /**
     * Forwards the trip to postLoadTrip.
     */
    public static class UpdateTripCommand implements Command<List<Trip>>{

        @Override
        public void execute(final CommunicationResult<List<Trip>> result) {
            postLoadTrip(result);
        }
    }

    /**
     * Asks only for logos newer than those stored for the city, using the highest numeric prefix
     * of the stored file names.
     */
    public static void loadProvidersLogos () {
        Log.d("MapsActivity", "loadProvidersLogos");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // During a refresh the bar stays hidden.
        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        UpdateProvidersLogosCommand command = new UpdateProvidersLogosCommand();
        SharedPreferenceManager sharedPreferences = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

        // On first run the key is seeded with an empty entry for "Ave" and every logo is requested
        // from id 0.
        if(!sharedPreferences.containsKey(KeyString.PROVIDERS_LOGOS)){
            // The single-quoted text is accepted by org.json when it is parsed later.
            sharedPreferences.setValue(KeyString.PROVIDERS_LOGOS, "{'Ave':''}");
            providersLogosController.getProvidersLogos(0, command);
        } else {

            try {
                // The stored value must parse as a JSON object, or the catch below skips the
                // request.
                JSONObject jsonObj = new JSONObject(sharedPreferences.getValue(KeyString.PROVIDERS_LOGOS, ""));
                // Whenever validateJsonCities returns something different, the stored value is
                // rewritten with it.
                JSONObject validatedObj = new JSONObject(LaunchActivity.validateJsonCities(jsonObj.toString(), KeyString.PROVIDERS_LOGOS));

                if(!validatedObj.equals(jsonObj)){
                    sharedPreferences.setValue(KeyString.PROVIDERS_LOGOS, validatedObj.toString());
                }
                // A city with no entry throws here and no logos are requested.
                String providers = validatedObj.getString(userCity);

                // An empty entry means nothing is stored yet, so every logo is requested.
                if(!providers.equals("")){
                    JSONArray array = new JSONArray (providers);
                    // Highest numeric prefix among the stored logo file names
                    int idNo = Integer.parseInt(array.getString(0).split("_")[0]);

                    // Example: stored names "3_a.png" and "7_b.png" give idNo 7. A name without a
                    // numeric prefix makes parseInt throw and skips the request.
                    for(int i=1; i<array.length(); i++){
                        if(Integer.parseInt(array.getString(i).split("_")[0]) > idNo){
                            idNo = Integer.parseInt(array.getString(i).split("_")[0]);
                        }
                    }

                    // The controller is given the highest stored id, from which newer logos are
                    // requested.
                    providersLogosController.getProvidersLogos(idNo, command);
                }else{
                    // Empty city entry: request every logo.
                    providersLogosController.getProvidersLogos(0, command);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests every provider; postLoadAllProviders stores them.
     */
    public static void loadAllProviders() {
        Log.d("MapsActivity", "loadAllProviders");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        UpdateAllProvidersCommand command = new UpdateAllProvidersCommand();

        // The result arrives in postLoadAllProviders through the command.
        providerController.getProviders(command);

    }


    /**
     * Shows the loading state, clears the map and asks for stops and ticket offices around coords
     * within twice mapRadius.
     */
    public static void loadNearStops(LatLng coords, int mapRadius) {
        Log.d("MapsActivity", "loadNearStops");
        // Example: a radius of 600 m asks for places within 1200 m.
        int newMapRadius = mapRadius * 2;

        // These views only exist when the NearStops layout is inflated, hence the null checks.
        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.near_stops_bottom_sheet_loading);

        if (mProgressBarHolder != null) {
            mProgressBarHolder.setVisibility(View.VISIBLE);
        }

        final LinearLayout mErrorBar = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);

        if (mErrorBar != null) {
            mErrorBar.setVisibility(View.GONE);
        }

        final RecyclerView mNearStops = mFragment.getView().findViewById(R.id.near_stops_recyclerView);

        if (mNearStops != null) {
            mNearStops.setVisibility(View.GONE);
        }

        final SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // The global bar is skipped during a refresh because the swipe spinner shows progress.
        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        UpdateNearStopsCommand command = new UpdateNearStopsCommand();
        // Fresh lists before the request, so rows from the previous area are not merged with the
        // new ones.
        nearStops = new ArrayList<>();
        mapPassingInfos = new ArrayList<>();

        // Stored so the camera-idle listener can tell whether the camera has moved away from this
        // search.
        lastNearStopsSearchCoords = new LatLng(coords.latitude, coords.longitude);
        // Clears all markers; postLoadNearStops draws the user marker again.
        mMap.clear();

        // Coordinates are narrowed to float for the controller call.
        placeController.getNearStops((float) coords.latitude, (float) coords.longitude, newMapRadius, command);

        // Ticket offices come back on their own callback and may arrive before or after the stops.
        UpdateNearPOIsCommand command2 = new UpdateNearPOIsCommand();
        nearTOs = new ArrayList<>();

        placeController.getNearPOIs((float) coords.latitude, (float) coords.longitude, newMapRadius, command2);
    }

    /**
     * Called from the text watcher's timer thread with the debounced text.
     */
    public static void loadStopsAndPoisByWord(String wordTyped) {
        Log.d("MapsActivity", "loadStopsAndPoisByWord");

        UpdateSearchedStopsCommand command = new UpdateSearchedStopsCommand();

        // In departure or arrival mode the list is kept until the result replaces it.
        if (!isDeparture && !isArrival) {
            searchedStops = new ArrayList<>();
        }

        // Results arrive in postLoadStopsAndPoisByWord.
        placeController.getStopsAndPoisByWord(wordTyped, command);
    }

    /**
     * Sends one passing-times request per stop; each answer updates one row through
     * postLoadPassingTimesForNearStop.
     */
    public static void loadPassingTimesForNearStops(List<Place> stops, String whichToast) {
        Log.d("MapsActivity", "loadPassingTimesForNearStops");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        final LinearLayout mErrorBar = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);

        final TextView mErrorText = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        UpdatePassingTimesForNearStopsAsyncCommand command = new UpdatePassingTimesForNearStopsAsyncCommand();

        // An empty list sends nothing and shows the empty message of the current tab instead.
        if (!stops.isEmpty()) {

            // The requests are independent, so rows fill in the order the answers come back.
            for (final Place stop : stops) {
                passingInfoController.getMapPassingTimes(stop, command);
            }

        } else {
            // Stops whichever progress indicator is showing.
            if (!refresh) {
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                turnOffRefresh();
            }

            // NearStops and any unknown tab show the no-near-stops message; Favorites and Historic
            // show their own.
            switch (mCurrentTab) {
                case "NearStops":
                default:
                    SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                    RecyclerView mNearStops = mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                    mNearStops.setVisibility(View.GONE);

                    mErrorBar.setVisibility(View.VISIBLE);

                    mErrorText.setText(mFragment.getString(R.string.noNearStops));
                    break;
                case "Favorites":
                    mErrorBar.setVisibility(View.VISIBLE);
                    mErrorText.setText(mFragment.getString(R.string.noFavs));
                    break;
                case "Historic":
                    mErrorBar.setVisibility(View.VISIBLE);
                    mErrorText.setText(mFragment.getString(R.string.noHist));
                    break;
            }

        }
    }

    /**
     * Reuses the passing-times header for a ticket office: shows its name and description and
     * hides the logo, code and favorite star.
     */
    public static void showTicketOffice (Place ticketOffice){
        Log.d("MapsActivity", "showTicketOffice");

        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);
        final SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);

        // No passing times exist for a ticket office, so the loading and list views are hidden.
        mProgressBarHolder.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);

        final LinearLayout mDescriptionLayout = mFragment.getView().findViewById(R.id.bottom_sheet_description_container);
        mDescriptionLayout.setVisibility(View.VISIBLE);

        // The marker-click handler clears initStopSelected when it sets a ticket office.
        initTOSelected = ticketOffice;

        final ImageView providerLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
        final TextView stopTitle = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
        final TextView stopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
        final ImageView isFavorite = mFragment.getView().findViewById(R.id.passing_times_stop_header_favorite);

        final TextView stopDescription = mFragment.getView().findViewById(R.id.bottom_sheet_description);
        stopDescription.setText(initTOSelected.getDescription());

        stopTitle.setText(initTOSelected.getName());
        // Logo, code and star apply to stops only.
        providerLogo.setVisibility(View.GONE);
        stopCode.setVisibility(View.GONE);
        isFavorite.setVisibility(View.GONE);

        // Lets controlState arrange the screen for the ticket-office view.
        stateController.controlState();
    }

    /**
     * Opens a stop: records it as the selection, adds it to history, requests its passing times
     * and fills the header with name, code, logo and favorite star.
     */
    public static void loadPassingTimes(Place stop) {
        Log.d("MapsActivity", "loadPassingTimes");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);
        final SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
        final LinearLayout mDescriptionLayout = mFragment.getView().findViewById(R.id.bottom_sheet_description_container);

        // The list stays hidden until postLoadPassingTimes fills it.
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mDescriptionLayout.setVisibility(View.GONE);

        // Set before the request so the answer can be checked against it; stopSelected is reset.
        initStopSelected = stop;
        stopSelected = null;
        // History prefers searchPlaceSelected when set, so the stop shown here is only stored when
        // no search pick is pending.
        addStopsToHistoric();

        UpdatePassingTimesCommand command = new UpdatePassingTimesCommand();
        // Emptied before the request, so an error answer shows only the placeholder row.
        stopPassingInfos = new ArrayList<>();

        // The answer goes to postLoadPassingTimes, which drops it when the user has selected a
        // different stop meanwhile.
        passingInfoController.getPassingTimes(stop, command);

        final ImageView providerLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
        final TextView stopTitle = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
        final TextView stopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
        final ImageView isFavorite = mFragment.getView().findViewById(R.id.passing_times_stop_header_favorite);

        providerLogo.setVisibility(View.VISIBLE);
        isFavorite.setVisibility(View.VISIBLE);

        // Logo lookup and the stop-code setting; any preference or JSON problem leaves the header
        // without a logo.
        try {

            SharedPreferenceManager sharedPreferences = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            String url = sharedPreferences.getValue(KeyString.SERVER_LOGOS_URL, "");
            JSONObject jsonObj = new JSONObject (sharedPreferences.getValue(KeyString.PROVIDERS_LOGOS, ""));
            String providers = jsonObj.getString(userCity);
            JSONArray array = new JSONArray (providers);

            // Stored logo names look like "<n>_<Provider>.<ext>"; the first name matching the
            // stop's provider wins.
            for(int i=0; i<array.length(); i++){
                String logoFile = array.getString(i);
                // Example: "4_City Line.png" gives "cityline", which matches a provider "City
                // Line".
                String provider = logoFile.substring(logoFile.indexOf("_")+1,logoFile.indexOf(".")).toLowerCase().replace(" ","");

                if(provider.equals(initStopSelected.getProvider().toLowerCase().replace(" ", ""))){
                    // URLEncoder writes spaces as '+', so they become %20 for the URL path; "City
                    // Line" becomes "City%20Line".
                    String fileUrl =  url + URLEncoder.encode(logoFile, "utf-8").replace("+", "%20");

                    // Glide loads the logo into the header image.
                    Glide.with(mFragment)
                            .load(fileUrl)
                            .into(providerLogo);

                    break;
                }
            }


            // Stop codes show unless the setting is off; INVISIBLE keeps the space in the header.
            if (sharedPreferences.getValue(KeyString.SHOW_STOP_CODES, true)){
                stopCode.setVisibility(View.VISIBLE);
            }else{
                stopCode.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        stopTitle.setText(initStopSelected.getName());
        stopCode.setText(initStopSelected.getCode());

        // Sets the star's image, its tag and its content description, which the click listener
        // below reads.
        setFavoriteIcon(isFavorite);

        // The tag is the star drawable id and the content description the serialized stop;
        // manageStopToFavorites adds or removes by them.
        isFavorite.setOnClickListener(v -> manageStopToFavorites((ImageView) v, (Integer) v.getTag(), (String) v.getContentDescription()));

        // The loading view shows until the answer arrives.
        mProgressBarHolder.setVisibility(View.VISIBLE);

        stateController.controlState();
    }

    /**
     * Loads the stops of a line in one direction; postLoadPathsByLine then switches to the Line
     * tab.
     */
    public static void loadPathsByLine(long lineId, String lineCode, String direction, String destination,String provider) {
        Log.d("MapsActivity", "loadPathsByLine");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);

        // The whole sheet content is hidden behind the loading view until the paths arrive.
        loadingLayout.setVisibility(View.VISIBLE);
        mContainer.setVisibility(View.GONE);

        UpdatePathsByLineCommand command = new UpdatePathsByLineCommand();

        // Emptied before the request so nothing from the previous line is read in the meantime.
        paths = new ArrayList<>();

        // Direction and destination pick the path; provider names whose data is asked for.
        pathController.getPathsByLine(lineId, lineCode, direction, destination,provider, command);
    }

    /**
     * Loads estimated times for each stop of the line from the given stop onward, for when no trip
     * id is known.
     */
    public static void loadEstimatedTrip(String providerName, long lineId, String direction, long initStopId) {
        Log.d("MapsActivity", "loadEstimatedTrip");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        final LinearLayout mBottomBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        // The sheet content stays visible; only the stop-list loading bar shows.
        loadingLayout.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);

        UpdateEstimatedTripCommand command = new UpdateEstimatedTripCommand();

        // Emptied before the request; postLoadEstimatedTrip fills it.
        stopPassingInfos = new ArrayList<>();
        passingInfoController.getEstimatedTrip(providerName, lineId, direction, initStopId, command);
    }

    /**
     * Loads a known trip by id; postLoadTrip draws its stops and polyline.
     */
    public static void loadTrip(String id) {
        Log.d("MapsActivity", "loadTrip");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        final LinearLayout mBottomBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        // Same visibility as loadEstimatedTrip: content shown, stop-list loading bar on.
        loadingLayout.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);

        UpdateTripCommand command = new UpdateTripCommand();

        // Kept so a refresh in the Line tab loads the same trip again.
        passingInfoId = id;

        // Emptied before the request.
        trips = new ArrayList<>();

        tripController.getTrip(id, command);
    }

    /**
     * Forwards the save result to postSaveNotification.
     */
    public static class UpdateSaveNotificationCommand implements Command<List<Integer>> {

        @Override
        public void execute(CommunicationResult<List<Integer>> result) {
            postSaveNotification(result);
        }
    }

    /**
     * Forwards the route calculation result to postCalculateTrip.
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
        // Stays empty when no token is stored for the city.
        String tk = "";
        Log.d("MapsActivity", "saveNotification");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if(!refresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        SharedPreferenceManager sharedPreferenceManager =
                new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

        // The stored value maps each city to its notification token; a missing key or bad JSON
        // leaves tk empty.
        try {
            JSONObject tempTks =
                    new JSONObject(sharedPreferenceManager.getValue(KeyString.NOTIFICATION_TOKEN, ""));

            // Token for the current city, used for the notification sent below.
            tk = tempTks.getString(userCity);
        } catch (Exception ignored) {}

        // Needs the line's paths loaded; element 0 supplies line id, code and direction.
        long lineId = paths.get(0).getLineId();
        String lineCode = paths.get(0).getLineCode();
        String lineName = paths.get(0).getDestination().split("-")[0];
        // "G" becomes direction 1 and any other value 2, the same mapping as the share link.
        int direction = paths.get(0).getDirection().equals("G") ? 1 : 2;

        // Id 0 marks a new notification; the server's id is set later in postSaveNotification.
        notification = new Notification(0L, new NotificationToken(tk),
                initStopSelected.getProvider(), lineId, lineCode, initStopSelected.getId(),
                initStopSelected.getCode(), initStopSelected.getName(), notificationFormDayTypes,
                Integer.parseInt(notificationFormStartTime),
                Integer.parseInt(notificationFormEndTime), notificationFormMinutesToTrip,
                direction);

        UpdateSaveNotificationCommand updateSaveNotificationCommand =
                new UpdateSaveNotificationCommand();

        // The result goes to postSaveNotification.
        notificationController.setNotification(notification, updateSaveNotificationCommand);
    }

    /**
     * Shows loading, hides the centre and back buttons and sends the request built by
     * requestToCalculateTrip.
     */
    public static void calculateTrip(String previousFragment) {
        Log.d("MapsActivity", "calculateTrip");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if(!refresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        LinearLayout bottomSheetLoading = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        LinearLayout bottomSheetContentContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);

        // The sheet shows only the loading view until postCalculateTrip runs.
        bottomSheetLoading.setVisibility(View.VISIBLE);
        bottomSheetContentContainer.setVisibility(View.GONE);

        // The centre button is hidden while calculating.
        ImageView centerLocationButton = mFragment.getView().findViewById(R.id.center_map_location);
        centerLocationButton.setVisibility(View.GONE);
        RelativeLayout backButtonLayout = mFragment.getView().findViewById(R.id.back_button_layout);
        backButtonLayout.setVisibility(View.GONE);

        UpdateCalculateTripCommand updateCalculateTripCommand = new UpdateCalculateTripCommand();

        // request must have been built beforehand.
        tripController.calculateTrip(request, updateCalculateTripCommand);
    }

    /**
     * Merges new logo file names into the city's stored list: a name with the same key replaces
     * the stored one, new keys are added at the end.
     */
    public static void postLoadProvidersLogos(CommunicationResult<List<String>> result) {
        Log.d("MapsActivity", "postLoadProvidersLogos");

        // The refresh flag is reset; logo loading has no spinner of its own.
        if (refresh) {
            refresh = false;
        }

        // Failed requests leave the stored logos unchanged.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            List<String> logos = result.getValue();

            try {
                SharedPreferenceManager sharedPreferenceManager =
                        new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

                JSONObject providersLogos = new JSONObject(
                        sharedPreferenceManager.getValue(KeyString.PROVIDERS_LOGOS, ""));

                // Needs the city entry seeded by loadProvidersLogos; without it the catch skips
                // the merge.
                String logosString = providersLogos.getString(userCity);
                JSONArray logosJSON;

                // Nothing stored yet: the new names are saved as they came.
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
                            // The key is the part after the first underscore up to the next one,
                            // e.g. "8_a.png" gives "a.png", so "8_a.png" replaces "3_a.png".
                            if (logosJSON.getString(i).split("_")[1].equals(logo.split("_")[1])) {
                                logosJSON.put(i, logo);
                            }
                        }
                    }

                    // Only entries that existed before appending are checked, so a name added in
                    // this loop is not compared against itself.
                    int initialSize = logosJSON.length();

                    // Append logos whose provider key was not stored yet
                    for (String logo : logos) {
                        // Example: stored ["3_a.png","5_b.png"] and new ["8_a.png","9_c.png"] end
                        // as ["8_a.png","5_b.png","9_c.png"].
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

                // The array is stored as text inside the city key, the form loadProvidersLogos and
                // the logo lookups parse.
                providersLogos.put(userCity, logosJSON.toString());
                sharedPreferenceManager.setValue(KeyString.PROVIDERS_LOGOS, providersLogos.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the provider list; during start-up it also writes the list into the filter options.
     */
    public static void postLoadAllProviders(CommunicationResult<List<Provider>> result) {
        Log.d("MapsActivity", "postLoadAllProviders");

        if (refresh) {
            refresh = false;
        }

        // A failure only logs the user-facing message and keeps the previous providers.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            providers = result.getValue();

            // Only at start-up, so a later reload does not replace the provider list in the filter
            // options.
            if (isInit) {
                loadProvidersInFilter(result.getValue());
            }
        } else {
            Log.d("MapsActivity", "postLoadAllProviders: " + result.getStatusUserMessage(mFragment.requireContext()));
        }
    }

    /**
     * Draws the near-stop markers, builds one empty row per stop and shows the list of the current
     * tab, or the empty message on failure.
     */
    public static void postLoadNearStops(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadNearStops");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.near_stops_bottom_sheet_loading);

        LinearLayout bottomSheetContentContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        LinearLayout bottomSheetNoResultsContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottomSheetNoResultsTextView = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        SwipeRefreshLayout swipeRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
        RecyclerView recyclerView = mFragment.getView().findViewById(R.id.near_stops_recyclerView);

        // Stops whichever progress indicator started the load.
        if (refresh) {
            turnOffRefresh();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The loading view is shown again here and hidden after the list is filled.
        if(loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        if (result.getStatus() == CommunicationResult.Status.Successful) {

            // The rows below come from this list, in its order.
            nearStops = result.getValue();

            // The list now matches the map centre, so "search here" is hidden.
            RelativeLayout searchLayout = mFragment.
                    getView().findViewById(R.id.search_here_layout);
            searchLayout.setVisibility(View.GONE);

            // loadNearStops cleared the map, so the user marker is drawn again: at its previous
            // position and z-index, else at the GPS position, else at the city position.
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

            // One scaled icon is shared by every stop marker.
            BitmapDrawable bMapDrawable =
                    (BitmapDrawable) mFragment.getResources().getDrawable(R.drawable.ic_stop_in_map);
            Bitmap smallBMapDrawable = bMapDrawable.getBitmap();

            // The stop icon is scaled to 30 dp on each side.
            smallBMapDrawable = Bitmap.createScaledBitmap(smallBMapDrawable,
                    Utils.dipToPixels(mFragment.requireContext(), 30),
                    Utils.dipToPixels(mFragment.requireContext(), 30), false);

            // Each stop gets a marker and a row with no passing times yet; the per-stop answers
            // fill the rows.
            for (Place nearStop : nearStops) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(nearStop.getCoordX(),
                        nearStop.getCoordY())).title(nearStop.getName())
                        .icon(BitmapDescriptorFactory.fromBitmap(smallBMapDrawable))
                        .anchor(0.5f, 0.5f));

                // Rows are matched later by stop code.
                MapPassingInfo mapPassingInfo = new MapPassingInfo();
                mapPassingInfo.setStopName(nearStop.getName());
                mapPassingInfo.setStopCode(nearStop.getCode());
                mapPassingInfo.setStopId(nearStop.getId());
                mapPassingInfo.setStopCoords(new LatLng(nearStop.getCoordX(), nearStop.getCoordY()));
                mapPassingInfo.setProvider(nearStop.getProvider());
                mapPassingInfo.setHasPassingTimes(false);

                mapPassingInfos.add(mapPassingInfo);
            }

            // Marks that the list is about to be filled with new rows.
            isLoadingLayout = true;

            RecyclerView tabRecyclerView;

            // Every tab shows the same mapPassingInfos list in its own recycler; an existing
            // adapter is reused and told the data changed.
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

            // Success: the list is shown and the loading and empty views are hidden.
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
            // Failure: the empty message is shown inside the swipe layout so the list can still be
            // pulled to refresh.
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

            // The message matches the tab in use, like in loadPassingTimesForNearStops.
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

        // Runs after success and failure alike.
        stateController.controlState();
    }

    /**
     * Adds a marker for each nearby ticket office; a failed request adds nothing.
     */
    public static void postLoadNearPOIs(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadNearPOIs");

        // The markers are added to whatever loadNearStops and the stop results already drew.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            nearTOs = result.getValue();

            BitmapDrawable bMapDrawable =
                    (BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.ic_ticketoffice);
            Bitmap smallBMapDrawable = bMapDrawable.getBitmap();

            // Ticket-office icons are 40 dp, larger than the 30 dp stop icons.
            smallBMapDrawable = Bitmap.createScaledBitmap(smallBMapDrawable,
                    Utils.dipToPixels(mFragment.requireContext(), 40),
                    Utils.dipToPixels(mFragment.requireContext(), 40), false);

            // Marker taps find the office by matching the marker position against nearTOs.
            for (Place nearTO : nearTOs) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(nearTO.getCoordX(),
                        nearTO.getCoordY())).title(nearTO.getName())
                        .icon(BitmapDescriptorFactory.fromBitmap(smallBMapDrawable))
                        .anchor(0.5f, 0.5f));
            }
        }
    }

    /**
     * Handles word-search results: keeps two when picking a plan-route end and passes on to
     * googleSearch to show the dropdown.
     */
    public static void postLoadStopsAndPoisByWord(CommunicationResult<List<Place>> result) {
        Log.d("MapsActivity", "postLoadStopsAndPoisByWord");

        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // googleSearch hides the bar again after showing the dropdown.
        progressBar.setVisibility(View.VISIBLE);

        // A failed search only hides the bar; the dropdown keeps its old data.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            searchedStops = result.getValue();

            // Keep only the first two results when picking a departure or arrival
            if (isArrival || isDeparture) {
                List<Place> temp = new ArrayList<>();
                // subList is a view of the same list, so it is copied into temp before the clear;
                // five results become the first two.
                temp.addAll(searchedStops.subList(0, Math.min(2, searchedStops.size())));
                searchedStops.clear();
                searchedStops.addAll(temp);
            }

            // googleSearch is called either way; only a non-empty result resets refresh and
            // searchText.
            if (!searchedStops.isEmpty()) {
                googleSearch(searchText, "Autocomplete");

                if (refresh) {
                    refresh = false;
                }

                searchText = "";
            } else {
                // An empty result still opens the dropdown, with no entries.
                googleSearch(searchText, "Autocomplete");
            }
        } else {
            // Failure: no dropdown, just hide the bar.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies one stop's next two departures into its list row and refreshes the list of the
     * current tab.
     */
    public static void postLoadPassingTimesForNearStop(CommunicationResult<List<MapPassingInfo>> mapPassingInfoCommunicationResult) {
        Log.d("MapsActivity", "postLoadPassingTimesForNearStop");
        // Answers that come back after the view is gone are ignored.
        if (mFragment.getView() == null) return;


        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        // Each answer stops the spinner or hides the bar, so the indicator ends at the first
        // answer.
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        // Failed or empty answers only hide the bar.
        if (mapPassingInfoCommunicationResult.getStatus() == CommunicationResult.Status.Successful) {
            mapPassingInfo = mapPassingInfoCommunicationResult.getValue();
            if (!mapPassingInfo.isEmpty()) {
                if (mapPassingInfos.size() > 0) {
                    //Updates the listed stop that matches the received passing times
                    for (MapPassingInfo item : mapPassingInfos) {
                        // Rows are matched by stop code; each row with that code takes element 0
                        // of the answer.
                        if (item.getStopCode().equals(mapPassingInfo.get(0).getStopCode())) {
                            item.setFirst_line(mapPassingInfo.get(0).getFirst_line());
                            item.setFirst_destination(mapPassingInfo.get(0).getFirst_destination());
                            item.setFirst_duration(mapPassingInfo.get(0).getFirst_duration());
                            item.setFirst_line_direction(mapPassingInfo.get(0).getFirst_line_direction());
                            item.setFirst_duration_isRealTime(mapPassingInfo.get(0).isFirst_duration_isRealTime());
                            item.setSecond_line(mapPassingInfo.get(0).getSecond_line());
                            item.setSecond_destination(mapPassingInfo.get(0).getSecond_destination());
                            item.setSecond_duration(mapPassingInfo.get(0).getSecond_duration());
                            item.setSecond_line_direction(mapPassingInfo.get(0).getSecond_line_direction());
                            item.setSecond_duration_isRealTime(mapPassingInfo.get(0).isSecond_duration_isRealTime());
                            // Marks the row as filled so the adapter shows times instead of
                            // loading.
                            item.setHasPassingTimes(true);
                        }
                    }
                } else {
                    MapPassingInfo mapPassingInformation = new MapPassingInfo();
                    mapPassingInformation.setFirst_line(mapPassingInfo.get(0).getFirst_line());
                    mapPassingInformation.setFirst_destination(mapPassingInfo.get(0).getFirst_destination());
                    mapPassingInformation.setFirst_duration(mapPassingInfo.get(0).getFirst_duration());
                    mapPassingInformation.setFirst_line_direction(mapPassingInfo.get(0).getFirst_line_direction());
                    mapPassingInformation.setFirst_duration_isRealTime(mapPassingInfo.get(0).isFirst_duration_isRealTime());
                    mapPassingInformation.setSecond_line(mapPassingInfo.get(0).getSecond_line());
                    mapPassingInformation.setSecond_destination(mapPassingInfo.get(0).getSecond_destination());
                    mapPassingInformation.setSecond_duration(mapPassingInfo.get(0).getSecond_duration());
                    mapPassingInformation.setSecond_line_direction(mapPassingInfo.get(0).getSecond_line_direction());
                    mapPassingInformation.setSecond_duration_isRealTime(mapPassingInfo.get(0).isSecond_duration_isRealTime());
                }

                // Marks that the list is about to be refreshed.
                isLoadingLayout = true;

                // The same list is pushed to the recycler of the tab in use; other tabs' recyclers
                // are not inflated.
                switch (mCurrentTab) {
                    case "NearStops":
                    default:
                        //Passing information in the Main Tab
                        RecyclerView nearStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                        if (nearStopPassingInformationRecyclerView != null) {
                            if (nearStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                nearStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) nearStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case "Historic":
                        //Passing information in the Historic Tab
                        RecyclerView historicalStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);
                        if (historicalStopPassingInformationRecyclerView != null) {
                            if (historicalStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                historicalStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) historicalStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    case "Favorites":
                        //Passing information in the Favorite Tab
                        RecyclerView favoriteStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);
                        if (favoriteStopPassingInformationRecyclerView != null) {
                            if (favoriteStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                favoriteStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) favoriteStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }

                //Redirects the user to the line if it came from a deep link
                if (cameFromShare) {
                    // The tab is set before loading so the paths handler records PassingTimes as
                    // the previous tab.
                    mCurrentTab = "PassingTimes";
                    loadPathsByLine(lineHintSelected.getLineId(), lineHintSelected.getLineCode(), lineHintSelected.getDirection(), lineHintSelected.getDestination(), lineHintSelected.getProviderName());
                    // Cleared at once so later per-stop answers do not open the line again.
                    cameFromShare = false;
                }

            } else bar.setVisibility(View.INVISIBLE);
        } else bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the passing times of the selected stop, or a single placeholder row when there are
     * none or the request failed.
     */
    public static void postLoadPassingTimes(CommunicationResult<PassingInfoController.PassingInfoControllerResponse> passingInfos) {
        Log.d("MapsActivity", "postLoadPassingTimes");

//        Verification to see if the result is for the place clicked
        if (passingInfos.getStatus() == CommunicationResult.Status.Successful) {
            // Example: tapping stop A then stop B drops A's late answer, since its requested id no
            // longer matches initStopSelected.
            if (initStopSelected != null) {
                // Only successful answers are checked; errors always go through.
                if (initStopSelected.getId() != passingInfos.getValue().requested.getId())
                    return;
            }
        }
        // The progress indicator is stopped for every answer that gets this far.
        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        RecyclerView stopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.passing_infos_recyclerView);
        SwipeRefreshLayout stopPassingInfoContainer = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
        LinearLayout stopPassingInfoLoading = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);


        // Successful fills the list; NoResults and every other status show a placeholder row.
        switch (passingInfos.getStatus()) {
            case Successful: {


                // The list object from the response becomes the adapter's data.
                stopPassingInfos = passingInfos.getValue().value;
                // Hints from the previous stop are removed.
                lineHints.clear();

                // Without the PassingTimes layout only the bar is hidden.
                if (stopPassingInformationRecyclerView != null) {
                    if (stopPassingInformationRecyclerView.getAdapter() == null) {
                        SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                        adapter.submitList(stopPassingInfos);
                        stopPassingInformationRecyclerView.setAdapter(adapter);
                    } else {
                        SingleStopPassingInfoAdapter adapter = (SingleStopPassingInfoAdapter) stopPassingInformationRecyclerView.getAdapter();
                        adapter.submitList(stopPassingInfos);
                        adapter.notifyDataSetChanged();
                    }

                    // The next camera stop only toggles buttons instead of loading stops.
                    isToMoveOnMap = true;
                    stopPassingInfoLoading.setVisibility(View.GONE);
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);

                } else bar.setVisibility(View.INVISIBLE);
                break;
            }
            // The request worked but the stop has no times: one empty row is shown.
            case NoResults: {
                bar.setVisibility(View.INVISIBLE);

                if (stopPassingInfoContainer != null)
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);
                if (stopPassingInfoLoading != null)
                    stopPassingInfoLoading.setVisibility(View.GONE);

                // The empty PassingInfo is the placeholder the adapter shows.
                if (stopPassingInformationRecyclerView != null) {
                    PassingInfo passingInfo = new PassingInfo();
                    // Added to the list emptied by loadPassingTimes, so it is the only row.
                    stopPassingInfos.add(passingInfo);
                    SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                    adapter.submitList(stopPassingInfos);
                    stopPassingInformationRecyclerView.setAdapter(adapter);
                }

                lineHints.clear();
                break;
            }
            // Errors show the same placeholder as NoResults.
            default: {
                bar.setVisibility(View.INVISIBLE);

                if (stopPassingInfoContainer != null)
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);
                if (stopPassingInfoLoading != null)
                    stopPassingInfoLoading.setVisibility(View.GONE);

                if (stopPassingInformationRecyclerView != null) {
                    PassingInfo passingInfo = new PassingInfo();
                    stopPassingInfos.add(passingInfo);
                    SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                    adapter.submitList(stopPassingInfos);
                    stopPassingInformationRecyclerView.setAdapter(adapter);
                }

                lineHints.clear();
                break;
            }
        }
    }

    /**
     * Switches to the Line tab, starts loading the trip or estimate, fills the line header and
     * wires the notification and share buttons.
     */
    public static void postLoadPathsByLine(CommunicationResult<List<Path>> result) {
        Log.d("MapsActivity", "postLoadPathsByLine");
        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        // A failed request only hides the bar and leaves the tab as it was.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            // Paths are saved before the header reads element 0.
            paths = result.getValue();

            //Clears the map
            mMap.clear();
            // The previous tab is kept so back navigation knows where it came from.
            mPrevTab = mCurrentTab;
            mCurrentTab = "Line";

            // Inflates the Line layout so the views looked up below exist.
            bottomSheetContentInflator();

            // controlState runs once the Line layout is in place.
            stateController.controlState();

            //Show the stops in line loading layout
            mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line).setVisibility(View.VISIBLE);
//            Hide the stops in line list
            mFragment.getView().findViewById(R.id.stops_in_line_swipe_container).setVisibility(View.GONE);

            //Loads the trip when a trip id is known, otherwise the estimated trip
            if (!lineHintSelected.getPassingInfoId().equals("0"))
                loadTrip(lineHintSelected.getPassingInfoId());
            else
                loadEstimatedTrip(lineHintSelected.getProviderName(), lineHintSelected.getLineId(), lineHintSelected.getDirection(), lineHintSelected.getStopId());

            //Set header content
            ImageView stopHeaderProviderLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
            TextView stopHeaderStopName = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
            TextView stopHeaderStopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
            ImageView stopHeaderStopShare = mFragment.getView().findViewById(R.id.passing_times_stop_header_share);
            ImageView stopHeaderNotification = mFragment.getView().findViewById(R.id.passing_times_stop_header_notification);

            //Gets line info and stop info
            String lineCode = paths.get(0).getLineCode();
            // The header uses the provider and name of the first stop of path 0.
            String providerLineHeader = paths.get(0).getPlaces().get(0).getProvider();
            String stopHeaderName = paths.get(0).getPlaces().get(0).getName();
            // Only the text before the first '-' is used; "Centre - Station" shows as "Centre".
            String firstDestination = paths.get(0).getDestination().split("-")[0].trim();

            //Set the texts
            stopHeaderStopName.setText(String.format("%s %s", providerLineHeader, lineCode));
            // Reads as "<stop> > <destination>".
            stopHeaderStopCode.setText(String.format("%s > %s", stopHeaderName, firstDestination));

            // Logo lookup as in loadPassingTimes, matched against the selected stop's provider.
            try {
                //Gets server URL
                SharedPreferenceManager preferencesManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
                String serverLogos = preferencesManager.getValue(KeyString.SERVER_LOGOS_URL, "");

                //Gets provider logos JSON
                String jsonProviders = preferencesManager.getValue(KeyString.PROVIDERS_LOGOS, "");
                // Any missing key or bad JSON leaves the logo unset.
                JSONObject providers = new JSONObject(jsonProviders);

                String citySelectedProviders = providers.getString(userCity);
                JSONArray citySelectedProvidersObject = new JSONArray(citySelectedProviders);


                //loops providers
                for (int i = 0; i < citySelectedProvidersObject.length(); i++) {
                    String providerLogo = citySelectedProvidersObject.getString(i);

                    // Example: "4_City Line.png" gives "cityline".
                    String stopHeaderMultiStopProviderToCompare = providerLogo.substring(providerLogo.indexOf("_") + 1, providerLogo.indexOf(".")).toLowerCase().replace(" ", "");
                    if (stopHeaderMultiStopProviderToCompare.equals(initStopSelected.getProvider().toLowerCase().replace(" ", ""))) {
                        // Spaces are written as %20 rather than '+'.
                        String providerLogoCompleteUrl = serverLogos + URLEncoder.encode(providerLogo, "utf-8").replace("+", "%20");
                        Glide.with(mFragment)
                                .load(providerLogoCompleteUrl)
                                .into(stopHeaderProviderLogo);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            //Set notification icon
            setNotificationIcon(stopHeaderNotification);

            //Set onClick event
            stopHeaderNotification.setOnClickListener(v -> {
                //Global variables
                notificationImageView = (ImageView) v;
                // The tag holds the drawable id set by setNotificationIcon.
                notificationImageID = (int) v.getTag();

                // Only the form dialog opens here; the icon changes after a successful save,
                // through postSaveNotification.
                new NotificationFormDialog().show(mFragment.getParentFragmentManager(), "notificationFormDialog");
            });

//            Configure Firebase Dynamic Links to share the trip info
            stopHeaderStopShare.setOnClickListener(v -> {
                // Builds a short link whose query loadFireBase parses back; direction "G" is
                // written as "1" and anything else as "2", and tripId only goes in when known.
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(Uri.parse("https://transit-app.example/?type=trip" +
                                "&lineCode=" + lineHintSelected.getLineCode() +
                                "&lineId=" + lineHintSelected.getLineId() +
                                "&direction=" + (lineHintSelected.getDirection().equals("G") ? "1" : "2") +
                                "&destination=" + lineHintSelected.getDestination() +
                                "&stopId=" + lineHintSelected.getStopId() +
                                "&stopCode=" + lineHintSelected.getStopCode() +
                                "&stopLat=" + initStopSelected.getCoordX() +
                                "&stopLng=" + initStopSelected.getCoordY() +
                                "&provider=" + lineHintSelected.getProviderName() +
                                ((!lineHintSelected.getPassingInfoId().equals("0")) ? "&tripId=" + lineHintSelected.getPassingInfoId() : ""))
                        )
                        .setDomainUriPrefix("https://transit-app.example")
                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                        .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build())
                        .buildShortDynamicLink()
                        .addOnCompleteListener(mFragment.requireActivity(), task -> {
                            // On success the link is shared as plain text with today's date as
                            // dd/MM/yyyy and the time as HH:mm.
                            if (task.isSuccessful()) {
                                Date today = new Date();
                                SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
                                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
                                String date = formatDate.format(today);
                                String time = formatTime.format(today);

                                // The short link is appended to the shared text.
                                Uri mInvitationUrl = task.getResult().getShortLink();
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Transit App");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, mFragment.getString(R.string.trip_shared) + " " + date + " " + mFragment.getString(R.string.at) + " " + time + ".\n" + mInvitationUrl);
                                // The chooser lets the user pick the app to share with.
                                mFragment.startActivity(Intent.createChooser(sendIntent, mFragment.getString(R.string.choose_one)));
                            }
                        }).addOnFailureListener(mFragment.requireActivity(), Throwable::getMessage);
            });
        } else bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies estimated durations into the line's stop rows by stop code, marks the selected stop
     * and scrolls the list to it.
     */
    public static void postLoadEstimatedTrip(CommunicationResult<List<PassingInfo>> result) {
        Log.d("MapsActivity", "postLoadEstimatedTrip");

        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        final SwipeRefreshLayout stops_in_line_swipe_container = mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
        LinearLayout bottom_sheet_no_results_container = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottom_sheet_no_results = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        LinearLayout bottom_sheet_loading = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        // Stops whichever indicator showed.
        if (refresh) {
            turnOffRefresh();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // On failure the list is hidden and the no-info message shown.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            // Kept as the PassingTimes data.
            stopPassingInfos = result.getValue();

            // Only rows already in stopsInLine are updated; the estimate adds no rows.
            for (PassingInfo stop : stopsInLine) {
                for (PassingInfo stopPassingInfo : stopPassingInfos) {
                    // The first estimate with the same code wins.
                    if (stop.getStopCode().equals(stopPassingInfo.getStopCode())) {
                        stop.setIsRealTime(stopPassingInfo.getIsRealTime());
                        stop.setDuration(stopPassingInfo.getDuration());
                        break;
                    }
                }

                // Exactly the rows with the selected stop's code are marked.
                stop.setSelected(stop.getStopCode().equals(initStopSelected.getCode()));
            }

            final RecyclerView stopsInLineRecyclerView = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);

            // A new adapter each time, submitted before it is attached.
            PathPassingTimesAdapter adapter = new PathPassingTimesAdapter(new PathPassingTimesAdapter.PathPassingTimesDiff());
            adapter.submitList(stopsInLine);

            if (stopsInLineRecyclerView != null) {
                // Either way the new adapter replaces the old one.
                if (stopsInLineRecyclerView.getAdapter() != null) {
                    stopsInLineRecyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    stopsInLineRecyclerView.setAdapter(adapter);
                }

                if (bottom_sheet_loading != null)
                    bottom_sheet_loading.setVisibility(View.GONE);

                if (stops_in_line_swipe_container != null)
                    stops_in_line_swipe_container.setVisibility(View.VISIBLE);

                // Scrolling waits for the first layout, when the rows have sizes.
                stopsInLineRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // With no match the list scrolls to the top.
                        int selectedIndex = 0;
                        for (int i = 0; i < stopsInLine.size(); i++) {
                            if (stopsInLine.get(i).getStopCode().equals(initStopSelected.getCode())){
                                selectedIndex = i;

                                // Scroll a few rows further so the selected stop is not at the list edge
                                if(selectedIndex >= 3 &&  selectedIndex <= stopsInLine.size() - 4)
                                    selectedIndex += 3;

                                break;
                            }
                        }
                        // Example: with 20 rows and the stop at index 5, the list scrolls to 8; at
                        // index 18 it stays at 18.
                        stopsInLineRecyclerView.scrollToPosition(selectedIndex);
                        // Removed after one run so later layouts do not scroll again.
                        stopsInLineRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else
                progressBar.setVisibility(View.INVISIBLE);
        } else {
            // Failure: stop loading and show the no-info message.
            progressBar.setVisibility(View.INVISIBLE);

            if (bottom_sheet_loading != null)
                bottom_sheet_loading.setVisibility(View.GONE);

            if (stops_in_line_swipe_container != null)
                stops_in_line_swipe_container.setVisibility(View.GONE);

            // The text is set only when the container exists.
            if (bottom_sheet_no_results_container != null) {
                bottom_sheet_no_results_container.setVisibility(View.VISIBLE);
                bottom_sheet_no_results.setText(mFragment.getString(R.string.no_info));
            }
        }
    }

    /**
     * Draws the first trip's stops and polyline, marks the selected stop, may show a delay label
     * and start bus polling, then fills and scrolls the stop list.
     */
    public static void postLoadTrip(CommunicationResult<List<Trip>> result) {
        Log.d("MapsActivity", "postLoadTrip");

        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        final SwipeRefreshLayout stops_in_line_swipe_container = mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
        LinearLayout bottom_sheet_no_results_container = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottom_sheet_no_results = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        LinearLayout bottom_sheet_loading = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        if (refresh) {
            turnOffRefresh();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Failure hides the list and shows the no-info message.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            trips = result.getValue();

            // A new marker list; the old markers went with the last map clear.
            selectedLineStops = new ArrayList<>();
            ArrayList<LatLng> polylinePoints = new ArrayList<>();

            // Only the first trip is drawn.
            for (PassingInfo stop : trips.get(0).getPassingInfos()) {
                try {
                    // Coordinates are parsed with English rules, so a dot is the decimal separator
                    // whatever the device locale.
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                    double x = numberFormat.parse(stop.getX()).doubleValue();
                    double y = numberFormat.parse(stop.getY()).doubleValue();

                    LatLng latLng = new LatLng(x, y);
                    polylinePoints.add(latLng);

                    // Plain stop icon scaled to 30x30 px.
                    Bitmap stopIcon = ((BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.stop_in_line_white_center)).getBitmap();
                    int stopWidth = 30;
                    int stopHeight = 30;
                    Bitmap stopMarkerSized = Bitmap.createScaledBitmap(stopIcon, stopWidth, stopHeight, false);

                    // The stop-code setting is read for each stop.
                    SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

                    Marker marker = null;

                    // The selected stop is found by exact coordinate equality with
                    // initStopSelected.
                    if (latLng.equals(new LatLng(initStopSelected.getCoordX(), initStopSelected.getCoordY()))) {
                        Bitmap stopSelectedIcon = ((BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.ic_stop_selected)).getBitmap();
                        int stopSelectedWidth = 30;
                        int stopSelectedHeight = 30;
                        Bitmap stopSelectedMarkerSized = Bitmap.createScaledBitmap(stopSelectedIcon, stopSelectedWidth, stopSelectedHeight, false);

                        // Titles include the stop code unless the stop-code setting is off.
                        if(preferenceManager.getValue(KeyString.SHOW_STOP_CODES, true))
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(stop.getName() + " - " + stop.getStopCode())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected))
                                    .anchor(0.5f, 0.5f));
                        else
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(stop.getName())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected))
                                    .anchor(0.5f, 0.5f));
                    } else {
                        if(preferenceManager.getValue(KeyString.SHOW_STOP_CODES, true))
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(stop.getName() + " - " + stop.getStopCode())
                                    .icon(BitmapDescriptorFactory.fromBitmap(stopMarkerSized))
                                    .anchor(0.5f, 0.5f));
                        else
                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .title(stop.getName())
                                    .icon(BitmapDescriptorFactory.fromBitmap(stopMarkerSized))
                                    .anchor(0.5f, 0.5f));
                    }

                    // The tag holds the stop code, which the marker-click handler matches against
                    // stopsInLine.
                    marker.setTag(stop.getStopCode());
                    selectedLineStops.add(marker);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The delay label stays hidden unless the checks below show it.
            TextView passingTimesStopHeaderLayoutDelay = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_delay);
            passingTimesStopHeaderLayoutDelay.setVisibility(View.GONE);
            // Only a real-time row for the selected stop can show the delay label.
            for (PassingInfo stop : stopsInLine) {
                if (stop.getStopCode().equals(initStopSelected.getCode()) && stop.getIsRealTime()) {
                    Date currentDate = new Date();
                    try {
                        // Formatting and parsing "yyyy-MM-dd" gives today's midnight.
                        String stopDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        Date stopDateResult = new SimpleDateFormat("yyyy-MM-dd").parse(stopDate);
                        // The timestamp is read as minutes after midnight: 510 gives 08:30.
                        int timeStamp = stop.getTimeStamp() * 60;
                        Date stopDateTime = new Date(stopDateResult.getTime() + timeStamp * 1000L);

                        // Expected arrival is now plus the duration in minutes.
                        Date arrivingAtStopEstimation = new Date(currentDate.getTime() + (long) (stop.getDuration() * 60000.0F));

                        // TimeUnit.convert truncates toward zero. Example: scheduled 08:30, now
                        // 08:20, duration 15 min, estimate 08:35, difference 5, label "delayed
                        // 5min".
                        long timeDifference = arrivingAtStopEstimation.getTime() - stopDateTime.getTime();
                        long diffMin = TimeUnit.MINUTES.convert(timeDifference, TimeUnit.MILLISECONDS);

                        // Two or more minutes early shows "ahead"; five or more late shows
                        // "delayed"; from -1 to 4 nothing is shown.
                        if (diffMin < -1) {
                            passingTimesStopHeaderLayoutDelay.setVisibility(View.VISIBLE);
                            passingTimesStopHeaderLayoutDelay.setText(mFragment.getString(R.string.ahead_schedule) + " " + Math.abs(diffMin) + "min");
                        } else if(diffMin >= 5){
                            passingTimesStopHeaderLayoutDelay.setVisibility(View.VISIBLE);
                            passingTimesStopHeaderLayoutDelay.setText(mFragment.getString(R.string.delayed) + " " + diffMin + "min");
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Polling starts only when the hint has a vehicle number and a vehicle trip.
            if(lineHintSelected.getNrVehicle() != 0 && !lineHintSelected.getVehicleTrip().equals("")){
                vehicle = new Vehicle();
                // A zero delay runs the first poll at the next message-loop turn.
                busPositionHandler.postDelayed(getVehicle, 0);
            }

            // The camera fits all stop markers.
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            for (Marker m : selectedLineStops) {
                bounds.include(m.getPosition());
            }

            // The polyline joins the parsed stop points in order, in the same red as other routes.
            PolylineOptions polyLineOptions = new PolylineOptions().addAll(polylinePoints).clickable(true);
            polyLineOptions.color(mFragment.getResources().getColor(R.color.opt_red));

            mMap.addPolyline(polyLineOptions);

            // Built from the stop markers only.
            LatLngBounds bound = bounds.build();

            int width = mFragment.getResources().getDisplayMetrics().widthPixels;
            int height = mFragment.getResources().getDisplayMetrics().heightPixels;
            // 10 % of the screen width as padding, 108 px on a 1080 px screen.
            int padding = (int) (width * 0.10);

            // Screen size is passed instead of the map view size.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bound, width, height, padding);
            // Marks that a line is on the map; the camera-idle listener clears it.
            showLine = true;
            mMap.animateCamera(cu);

            // The list now comes from the trip, replacing the old rows.
            stopsInLine = trips.get(0).getPassingInfos();

            // Exactly the rows with the selected stop's code are marked.
            for (PassingInfo stop : stopsInLine) {
                stop.setSelected(stop.getStopCode().equals(initStopSelected.getCode()));
            }

            final RecyclerView stopsInLineRecyclerView = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);

            // New adapter for the new list.
            PathPassingTimesAdapter adapter = new PathPassingTimesAdapter(new PathPassingTimesAdapter.PathPassingTimesDiff());
            adapter.submitList(stopsInLine);

            if (stopsInLineRecyclerView != null) {
                if (stopsInLineRecyclerView.getAdapter() != null) {
                    stopsInLineRecyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    stopsInLineRecyclerView.setAdapter(adapter);
                }

                if (bottom_sheet_loading != null)
                    bottom_sheet_loading.setVisibility(View.GONE);

                if (stops_in_line_swipe_container != null)
                    stops_in_line_swipe_container.setVisibility(View.VISIBLE);

                // Same one-shot scroll as in postLoadEstimatedTrip.
                stopsInLineRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int selectedIndex = 0;
                        for (int i = 0; i < stopsInLine.size(); i++) {
                            if (stopsInLine.get(i).getStopCode().equals(initStopSelected.getCode())){
                                selectedIndex = i;

                                // Scroll a few rows further so the selected stop is not at the list edge
                                if(selectedIndex >= 3 &&  selectedIndex <= stopsInLine.size() - 4)
                                    selectedIndex += 3;

                                break;
                            }
                        }
                        stopsInLineRecyclerView.scrollToPosition(selectedIndex);
                        stopsInLineRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else
                progressBar.setVisibility(View.INVISIBLE);
        } else {
            // Failure: stop loading and show the no-info message.
            progressBar.setVisibility(View.INVISIBLE);

            if (bottom_sheet_loading != null)
                bottom_sheet_loading.setVisibility(View.GONE);

            if (stops_in_line_swipe_container != null)
                stops_in_line_swipe_container.setVisibility(View.GONE);

            if (bottom_sheet_no_results_container != null) {
                bottom_sheet_no_results_container.setVisibility(View.VISIBLE);
                bottom_sheet_no_results.setText(mFragment.getString(R.string.no_info));
            }
        }
    }

    /**
     * On success stores the server id in the notification, saves it locally and switches the bell
     * icon; otherwise shows an error toast.
     */
    public static void postSaveNotification(CommunicationResult<List<Integer>> result) {
        Log.d("MapsActivity", "postSaveNotification");

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            notificationInsertedId = result.getValue();

            // Only the first id counts; zero or below is treated as a failed save.
            if(notificationInsertedId.get(0)>0) {
                notification.setId(notificationInsertedId.get(0));
                // Uses the bell view kept when the dialog opened.
                manageNotifications(notificationImageView);
            } else {
                Toast.makeText(mFragment.requireContext(), "Ocorreu um erro ao guardar a notificação!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Same error toast for a failed request.
            Toast.makeText(mFragment.requireContext(), "Ocorreu um erro ao guardar a notificação!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the calculated trips, or the no-trips message on failure.
     */
    public static void postCalculateTrip(CommunicationResult<List<PlanTrip>> result) {
        Log.d("MapsActivity", "postCalculateTrip");

        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        final LinearLayout bottom_sheet_loading = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        LinearLayout bottom_sheet_no_results_container = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottom_sheet_no_results = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);

        // Both lists are emptied for success and failure; showCalculatedTrip adds the endpoints
        // again.
        calculatedTripsSelectedLineStops.clear();
        planTripMarkers.clear();

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            calculatedTrips = result.getValue();
            // showCalculatedTrip reads index 0, so it needs at least one trip.
            showCalculatedTrip();
        } else {
            // Failure: stop loading, show the no-trips message and rearrange the screen.
            progressBar.setVisibility(View.INVISIBLE);
            bottom_sheet_loading.setVisibility(View.GONE);
            bottom_sheet_no_results_container.setVisibility(View.VISIBLE);
            bottom_sheet_no_results.setText(mFragment.getString(R.string.noTrips));
            stateController.controlState();
        }
    }

    /**
     * Replaces the bus marker with the latest position while the Line tab is open; a failed poll
     * just removes it.
     */
    public static void postGetVehicle(CommunicationResult<Vehicle> result) {
        Log.d("MapsActivity", "postGetVehicle");

        // The removal below runs for every successful answer.
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            vehicle = result.getValue();

            // The old marker goes first so only one bus is shown.
            if (busPositionMarker != null) {
                busPositionMarker.remove();
            }

            // Drawn only while the Line tab is open.
            if(mCurrentTab.equals("Line")) {
                LatLng location = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());

                // Bus icon is 89x50 px.
                int markerWidth = 89;
                int markerHeight = 50;
                Bitmap busBitmap = ((BitmapDrawable) mFragment.getResources().getDrawable(R.drawable.bus)).getBitmap();
                Bitmap busMarkerSized = Bitmap.createScaledBitmap(busBitmap, markerWidth, markerHeight, false);

                // z-index 1003 puts the bus above the user marker at 1002 and the selected stop at
                // 1000.
                busPositionMarker = mMap.addMarker(new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromBitmap(busMarkerSized))
                        .anchor(0.5f, 0.5f)
                        .zIndex(1003));
            }
        } else {
            if (busPositionMarker != null) {
                busPositionMarker.remove();
            }
        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus.
     */
    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        // A new View has no window token; the call is still made with it.
        if(view == null)
            view = new View(activity);

        // Flag 0 hides the keyboard however it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Stores the map, places the user marker and camera for the start-up case, and installs the
     * map click, marker click, camera idle and camera move listeners.
     */
    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {

        // Set the gmaps object onto the map data in the layout
        mMap = googleMap;
        // Check if the location provider is enabled
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the city position is used.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With GPS on and the permission granted nothing is drawn here; the location callback
            // in onViewCreated places the marker and camera.
            if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (userPositionMapPoint != null) {
                    userPositionMapPoint.remove();
                }
                // Show the user location or the centered location, based on userLocation var
                if (userLocation != null) {

                    // Uses a position already known from an earlier location callback.
                    userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));

                    if (isInit) {
                        mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
                    }
                } else {

                    // No fix known: the city position stands in.
                    userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));

                    if (isInit) {
                        mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
                    }

                }
            }
        } else {
            // Show the centered location, based on userCityLocation var
            if (isInit) {
                // Reveals the map during start-up and jumps to the city at zoom 17.
                mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));

            } else {
                // After start-up the zoom level is kept.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, mMap.getCameraPosition().zoom));
            }
            // Update the position on the marker
            if (userPositionMapPoint != null) {
                userPositionMapPoint.remove();
            }

            // The city position holds the user marker while GPS is off.
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        }
        // A tap on the map closes the dropdown of the focused plan-route field and leaves pick
        // mode.
        mMap.setOnMapClickListener(latLng -> {
            AutoCompleteTextView departureLocation = mFragment.getView().findViewById(R.id.departure_point);
            AutoCompleteTextView arrivalLocation = mFragment.getView().findViewById(R.id.arrival_point);

            // Only one field is handled, the one that has focus.
            if (departureLocation.hasFocus()) {
                isDeparture = false;
                isToSearch = false;
                departureLocation.dismissDropDown();
                hideKeyboard(mFragment.getActivity());
            } else if (arrivalLocation.hasFocus()) {
                isArrival = false;
                isToSearch = false;
                arrivalLocation.dismissDropDown();
                hideKeyboard(mFragment.getActivity());
            }
        });

        // Each branch returns true, so the map never opens info windows or moves the camera on its
        // own; the code below does that where wanted.
        mMap.setOnMarkerClickListener(marker -> {
            // Plan-route overview tabs ignore marker taps.
            if (mCurrentTab.equals("PlanRoute") || mCurrentTab.equals("PlanRouteResult")) {
                return true;
            } else {
                // Clicks on the user location marker are ignored
                if (marker.equals(userPositionMapPoint)) {
                    return true;
                }

                // In Line, a tapped stop marker selects its list row.
                if (mCurrentTab.equals("Line")) {

                    for (int i = 0; i < stopsInLine.size(); i++) {
                        PassingInfo passingInfo = stopsInLine.get(i);
                        // The tag holds the stop code set in postLoadTrip.
                        String markerTag = (String) marker.getTag();

                        if (markerTag == null) {
                            return true;
                        }

                        // The last " - " part is the code, so a plain code tag such as "1234"
                        // gives "1234".
                        String[] markerTagSplit = markerTag.split(" - ");
                        // Compared with each row's stop code.
                        String stopCodeOnTag = markerTagSplit[markerTagSplit.length - 1];

                        // The first matching row is selected and the loop ends.
                        if (passingInfo.getStopCode().equals(stopCodeOnTag)) {
                            onStopsInLineClick(i);
                            break;
                        }
                    }

                    // Line taps never change the tab.
                    return true;
                }

                // Details tab: only the marker's info window opens.
                if (mCurrentTab.equals("PlanRouteDetails")) {
                    marker.showInfoWindow();
                    return true;
                }

                // The tab changes to PassingTimes before the tapped place is found.
                boolean selectedStop = false;
                mPrevTab = mCurrentTab;
                mCurrentTab = "PassingTimes";
                // Inflating first makes the PassingTimes views exist for loadPassingTimes and
                // showTicketOffice.
                bottomSheetContentInflator();

                // Logic to know on what marker user clicked
                // If user clicked on a stop
                for (Place stop : nearStops) {
                    // Stops are matched by exact position.
                    if (marker.getPosition().equals(new LatLng(stop.getCoordX(), stop.getCoordY()))) {
                        initStopSelected = stop;
                        initTOSelected = null;
                        break;
                    }
                }

                // If user clicked on a ticket office
                for (Place ticketOffice : nearTOs) {
                    // A ticket office at the same position as a stop wins, because this loop runs
                    // second.
                    if (marker.getPosition().equals(new LatLng(ticketOffice.getCoordX(), ticketOffice.getCoordY()))) {
                        initTOSelected = ticketOffice;
                        initStopSelected = null;
                        break;
                    }
                }


                // Looks up the selection in nearStops by code, falling back to the search pick,
                // then highlights it, centres on it and loads its times.
                for (Place currStop : nearStops) {
                    // The choice is remade each time round the loop, but it does not change inside
                    // the loop.
                    Place place = initStopSelected != null ? initStopSelected : searchPlaceSelected;
                    if (place != null && currStop.getCode().equals(place.getCode())) {
                        isFromFav = true;
                        if (selectedStopMapPoint != null) {
                            selectedStopMapPoint.remove();
                        }
                        if (selectedTicketOfficeMapPoint != null) {
                            selectedTicketOfficeMapPoint.remove();
                        }
                        // The highlight is drawn at z-index 1000, above plain stop markers.
                        selectedStopMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(currStop.getCoordX(), currStop.getCoordY())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected)).anchor(0.5f, 0.5f).zIndex(1000));
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(currStop.getCoordX(), currStop.getCoordY()));
                        mMap.animateCamera(cameraUpdate);
                        mFragment.getView().findViewById(R.id.center_map_location_layout).setVisibility(View.GONE);
                        selectedStop = true;
                        // Loads the times and sets initStopSelected again.
                        loadPassingTimes(currStop);
                        break;
                    }
                }
                // No stop matched, so ticket offices are checked the same way.
                if (!selectedStop) {

                    for (Place currTO : nearTOs) {
                        // Falls back to the search pick when no office was tapped.
                        Place place = initTOSelected != null ? initTOSelected : searchPlaceSelected;
                        if (place != null && currTO.getCode().equals(place.getCode())) {
                            isFromFav = true;
                            if (selectedStopMapPoint != null) {
                                selectedStopMapPoint.remove();
                            }
                            if (selectedTicketOfficeMapPoint != null) {
                                selectedTicketOfficeMapPoint.remove();
                            }
                            selectedTicketOfficeMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(currTO.getCoordX(), currTO.getCoordY())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_ticketoffice_selected)).anchor(0.5f, 0.5f).zIndex(1000));
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(currTO.getCoordX(), currTO.getCoordY()));
                            mMap.animateCamera(cameraUpdate);
                            mFragment.getView().findViewById(R.id.center_map_location_layout).setVisibility(View.GONE);
                            showTicketOffice(currTO);
                            break;
                        }
                    }
                }

                // Marker taps always end here as handled.
                return true;
            }
        });

        // Camera stops either toggle buttons, place a plan-route marker, or search for stops in
        // the visible area; start-up always searches.
        mMap.setOnCameraIdleListener(() -> {

            RelativeLayout searchHereLayout = mFragment.getView().findViewById(R.id.search_here_layout);
            LinearLayout centerMapLayout = mFragment.getView().findViewById(R.id.center_map_location_layout);

            // After start-up isToMoveOnMap is checked first, then isToLoadOnMap; with neither set
            // nothing happens.
            if (!isInit) {
                // Move mode: only the centre and "search here" buttons react to the new position.
                if (isToMoveOnMap) {

                    if (userPositionMapPoint != null) {

                        // 0.0001 degrees is about 11 m of latitude; closer than that counts as
                        // already centred.
                        if (Math.abs(userPositionMapPoint.getPosition().latitude - mMap.getCameraPosition().target.latitude) < 0.0001 && Math.abs(userPositionMapPoint.getPosition().longitude - mMap.getCameraPosition().target.longitude) < 0.0001) {
                            centerMapLayout.setVisibility(View.INVISIBLE);
                        } else {
                            centerMapLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        centerMapLayout.setVisibility(View.INVISIBLE);
                    }

                    if (lastNearStopsSearchCoords != null) {
                        // 0.001 degrees, about 111 m of latitude, before "search here" is offered.
                        if (Math.abs(lastNearStopsSearchCoords.latitude - mMap.getCameraPosition().target.latitude) < 0.001 && Math.abs(lastNearStopsSearchCoords.longitude - mMap.getCameraPosition().target.longitude) < 0.001) {
                            searchHereLayout.setVisibility(View.INVISIBLE);
                        } else {
                            searchHereLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No search has run yet, so "search here" shows.
                        searchHereLayout.setVisibility(View.VISIBLE);
                    }

                    // A manual move ends the favorite, history, line and back-from-line states.
                    isFromHist = false;
                    isFromFav = false;
                    showLine = false;
                    cameFromLine = false;

                } else if (isToLoadOnMap) {
                    // Plan-route pick: a marker goes at the camera centre and no stops are loaded.
                    if (isPlanTrip) {

                        if (isDeparture) {
                            // Mark departure location
                            Log.d("MapsActivity", "Departure: " + mMap.getCameraPosition().target.toString());
                            if (tempDepartureMapPoint != null) {
                                tempDepartureMapPoint.remove();
                            }
                            // Replaces the previous temporary departure marker with one at the new
                            // centre.
                            tempDepartureMapPoint = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target).title(getString(R.string.departure_point)).icon(BitmapDescriptorFactory.fromBitmap(departureBitmap)).anchor(0.5f, 0.5f));

                        } else if (isArrival) {
                            // Mark arrival location
                            Log.d("MapsActivity", "Arrival: " + mMap.getCameraPosition().target.toString());
                            if (tempArrivalMapPoint != null) {
                                tempArrivalMapPoint.remove();
                            }
                            tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target).title(getString(R.string.arrival_point)).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f));

                        }
                        // Load mode stays on so the next camera stop moves the marker again.
                        return;
                    }

                    isFromHist = false;
                    isFromFav = false;
                    showLine = false;
                    cameFromLine = false;

                    // The search below runs once; later camera stops only toggle buttons.
                    isToMoveOnMap = true;
                    isToLoadOnMap = false;

                    // Corners of the visible map, for the width below.
                    VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

                    LatLng farRight = visibleRegion.farRight;
                    LatLng farLeft = visibleRegion.farLeft;
                    LatLng nearRight = visibleRegion.nearRight;
                    LatLng nearLeft = visibleRegion.nearLeft;

                    float[] results1 = new float[2];
                    // Distance between the midpoints of the right and left edges, i.e. the visible
                    // width in metres, in results[0].
                    Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results1);
                    float[] results2 = new float[2];
                    Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results2);

                    // Truncated to whole metres.
                    mapRadius = (int) Math.max(results1[0], results2[0]);
                    mapBounds = visibleRegion.latLngBounds;
                    centerPlace = new Place();
                    centerPlace.setCoordX(googleMap.getCameraPosition().target.latitude);
                    centerPlace.setCoordY(googleMap.getCameraPosition().target.longitude);
                    // Example: a 3400 m reading is capped at 1000, so loadNearStops asks for 2000
                    // m.
                    if (mapRadius > 1000) {
                        mapRadius = 1000;
                    }

                    // Searches around the camera target.
                    loadNearStops(googleMap.getCameraPosition().target, mapRadius);

                }
            } else {
                //MAPS INIT
                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

                LatLng farRight = visibleRegion.farRight;
                LatLng farLeft = visibleRegion.farLeft;
                LatLng nearRight = visibleRegion.nearRight;
                LatLng nearLeft = visibleRegion.nearLeft;

                float[] results1 = new float[2];
                Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results1);
                float[] results2 = new float[2];
                Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results2);

                // At start-up the reading is not capped, so a 2400 m reading asks for 4800 m.
                mapRadius = (int) Math.max(results1[0], results2[0]);
                mapBounds = visibleRegion.latLngBounds;
                centerPlace = new Place();
                centerPlace.setCoordX(googleMap.getCameraPosition().target.latitude);
                centerPlace.setCoordY(googleMap.getCameraPosition().target.longitude);

                // Without a user marker the check compares centerPlace, just taken from the
                // target, with the target, so the difference is zero and the button stays hidden.
                if (Math.abs((userPositionMapPoint != null ? userPositionMapPoint.getPosition().latitude : centerPlace.getCoordX()) - mMap.getCameraPosition().target.latitude) < 0.0001) {
                    if (Math.abs((userPositionMapPoint != null ? userPositionMapPoint.getPosition().longitude : centerPlace.getCoordY()) - mMap.getCameraPosition().target.longitude) < 0.0001) {
                        centerMapLayout.setVisibility(View.INVISIBLE);
                    } else {
                        centerMapLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    centerMapLayout.setVisibility(View.VISIBLE);
                }

                // The saved tab tells the first load which list it will feed.
                if (mInitTab.equals("Favorites")) {
                    isFromFav = true;
                } else if (mInitTab.equals("Historic")) {
                    isFromHist = true;
                }

                // The first camera stop always loads near stops.
                loadNearStops(googleMap.getCameraPosition().target, mapRadius);
            }
        });

        // When picking a plan-route end on the "my location" option, any camera move removes that
        // end's temporary marker.
        mMap.setOnCameraMoveStartedListener(i -> {
            if (isPlanTrip) {
                // The departure case returns early, so the arrival check is skipped.
                if (isDeparture && useUserLocation) {
                    if (tempDepartureMapPoint != null) {
                        tempDepartureMapPoint.remove();
                        // The marker is off the map but the field still refers to it.
                        return;
                    }
                }
                if (isArrival && useUserLocation) {
                    if (tempArrivalMapPoint != null) {
                        tempArrivalMapPoint.remove();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the history rows from preferences and, on the Historic tab, shows them and requests
     * their passing times; an empty history shows the no-history message.
     */
    public static void loadHist() {
        List<Place> mapVisibleStops = new ArrayList<>();
        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout noDataContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        RecyclerView historicStopsRecyclerView = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);

        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // History is stored per city as Gson-serialized stops joined with "//".
            JSONObject histJson = new JSONObject(sharedPref.getValue(KeyString.HISTORIC, ""));
            String getHist = histJson.getString(userCity);
            // An empty string splits into [""], which the check below treats as no history.
            String[] histSplit = getHist.split("//");

            MultiStopPassingInfoAdapter groupListAdapter;
            mapPassingInfos = new ArrayList<>();


            // Entries are rebuilt as stops; a missing "id" becomes 0.
            if (!histSplit[0].equals("")) {
                for (String h : histSplit) {
                    JSONObject aux = new JSONObject(h);
                    // Only name, code, coordinates, provider and an optional id are read.
                    Place histStop = new Place(aux.has("id") ? aux.getLong("id") : 0,
                            aux.getString("name"),
                            aux.getString("code"),
                            Place.TypeOfPlace.Stop,
                            aux.getDouble("coordX"),
                            aux.getDouble("coordY"),
                            aux.getString("provider"));

                    mapVisibleStops.add(histStop);

                    // Each row starts with empty departures and hasPassingTimes false.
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

                // Rows are always rebuilt, but only the Historic tab shows them and fetches times.
                if (mCurrentTab.equals("Historic")) {
                    isLoadingLayout = true;
                    progressBar.setVisibility(View.VISIBLE);

                    if (historicStopsRecyclerView.getAdapter() == null) {
                        groupListAdapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                    } else {
                        groupListAdapter = (MultiStopPassingInfoAdapter) historicStopsRecyclerView.getAdapter();
                    }

                    // The same adapter is reused when there is one.
                    groupListAdapter.submitList(mapPassingInfos);
                    groupListAdapter.notifyDataSetChanged();
                    historicStopsRecyclerView.setAdapter(groupListAdapter);

                    // Requests times for every history stop; each answer updates its row.
                    loadPassingTimesForNearStops(mapVisibleStops, mCurrentTab);
                }
                // Data exists, so the empty message is hidden.
                noDataContainer.setVisibility(View.GONE);
            } else {
                // Empty history: hide the bar and show the message.
                progressBar.setVisibility(View.INVISIBLE);
                //if history is empty
                // The list's old rows go too, so the message is not shown over them.
                if (historicStopsRecyclerView.getAdapter() != null) ((MultiStopPassingInfoAdapter) historicStopsRecyclerView.getAdapter()).submitList(mapPassingInfos);
                noDataContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                ((TextView) mFragment.getView().findViewById(R.id.bottom_sheet_no_results)).setText(mFragment.getString(R.string.noHist));
                turnOffRefresh();
            }
        } catch (JSONException e) {
            // Missing city keys or bad entries are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Puts the searched or selected stop at the front of the city's history, removing any older
     * copy and keeping at most ten entries.
     */
    public static void addStopsToHistoric() {
        // A pending search pick wins over the stop on screen.
        Place placeSelected = searchPlaceSelected != null ? searchPlaceSelected : initStopSelected;

        // A search pick that is not a stop is not stored, and nothing is stored when nothing is
        // selected.
        if ((searchPlaceSelected != null && (!searchPlaceSelected.getType().equals(Place.TypeOfPlace.Stop))) || placeSelected == null)
            return;

        try {
            Gson gson = new Gson();
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // The history key must hold a JSON object with an entry for the city, or the catch
            // below skips the update.
            JSONObject histJson = new JSONObject(sharedPref.getValue(KeyString.HISTORIC, ""));
            String getHist = histJson.getString(userCity);
            // The new stop goes first.
            StringBuilder updateHist = new StringBuilder(gson.toJson(placeSelected));

            // An empty history stays as the single new entry.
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

                // Over nine old entries, the oldest goes, so the new entry plus nine old ones make
                // ten at most.
                if (histStopsList.size() > 9)
                    histStopsList.remove(histStopsList.size() - 1);


                // Old entries with the same code are left out; a stop already at position 3 moves
                // to the front.
                for (Place h : histStopsList) {
                    if(!h.getCode().equals(placeSelected.getCode())) {
                        updateHist.append("//").append(gson.toJson(h));
                    }
                }
            }
            // Written back under the city key.
            histJson.put(userCity, updateHist.toString());
            sharedPref.setValue(KeyString.HISTORIC, histJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the favorite rows from preferences and, on the Favorites tab, shows them and
     * requests their passing times; no favorites shows the no-favorites message.
     */
    public static void loadFavs() {
        List<Place> mapVisibleStops = new ArrayList<>();
        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout noDataContainer = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        RecyclerView favoriteStopsRecyclerView = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);

        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
            // Favorites are stored per city as serialized stops joined with "//".
            String getFavs = favJson.getString(userCity);
            String[] favSplit = getFavs.split("//");

            MultiStopPassingInfoAdapter groupListAdapter;

            mapPassingInfos = new ArrayList<>();


            // [""] from an empty string means no favorites.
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
                // Only the Favorites tab shows the rows and fetches times.
                if (mCurrentTab.equals("Favorites")) {
                    isLoadingLayout = true;
                    progressBar.setVisibility(View.VISIBLE);

                    if (favoriteStopsRecyclerView.getAdapter() == null) {
                        groupListAdapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                    } else {
                        groupListAdapter = (MultiStopPassingInfoAdapter) favoriteStopsRecyclerView.getAdapter();
                    }

                    groupListAdapter.submitList(mapPassingInfos);
                    groupListAdapter.notifyDataSetChanged();
                    favoriteStopsRecyclerView.setAdapter(groupListAdapter);
                    // One request per favorite stop.
                    loadPassingTimesForNearStops(mapVisibleStops, mCurrentTab);
                }
                // The no-results message is hidden when there is data.
                noDataContainer.setVisibility(View.GONE);
            } else {
                //if favorites is empty
                // The list's old rows go too, so the message is not shown over them.
                if (favoriteStopsRecyclerView.getAdapter() != null) ((MultiStopPassingInfoAdapter) favoriteStopsRecyclerView.getAdapter()).submitList(mapPassingInfos);
                // Shows the no-favorites message in place of the list.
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
     * starIconId is the drawable id the caller read from the icon's tag. The empty star adds the
     * stop and any other id removes it. stop must be the serialized JSON of a stop with the same
     * fields the loaders read.
     */
    public static void manageStopToFavorites(ImageView favoriteIV, int starIconId, String stop) {
        // Everything below reads and writes the city's "//"-joined favorites under FAV_STOPS.
        try {
            Gson gson = new Gson();

            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            // The key must exist with an entry for the city, or the catch below skips the change.
            JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
            String getFavs = favJson.getString(userCity);
            String updateFavs = "";

            // The empty star means not yet a favorite, so the stop is added.
            if (starIconId == R.drawable.empty_star) {
                // The first favorite needs no separator; there is no duplicate check.
                if (getFavs.equals(""))
                    updateFavs = getFavs + stop;
                else
                    updateFavs = getFavs + "//" + stop;


                favJson.put(userCity, updateFavs);

                sharedPref.setValue(KeyString.FAV_STOPS, favJson.toString());
                // Image and tag switch together so the next tap removes the stop.
                favoriteIV.setImageResource(R.drawable.filled_star);
                favoriteIV.setTag(R.drawable.filled_star);

                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.stop_added_to_favorites), Toast.LENGTH_SHORT).show();

            } else {
                // Removal rebuilds the list without the stop.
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
                // The stop being removed must carry an "id"; without one the catch below aborts.
                JSONObject auxstop = new JSONObject(stop);
                // Only its code is used for the comparison below.
                Place currentStop = new Place(auxstop.getLong("id"), auxstop.getString("name"), auxstop.getString("code"), Place.TypeOfPlace.Stop, auxstop.getDouble("coordX"), auxstop.getDouble("coordY"), auxstop.getString("provider"));

                // Keeps the separator out of the front; removing B from A//B//C gives A//C.
                boolean firstElement = true;
                StringBuilder updateFavsBuilder = new StringBuilder();

                // Every entry with the same code is dropped.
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

                // Stored back as the new city entry.
                updateFavs = updateFavsBuilder.toString();
                favJson.put(userCity, updateFavs);

                sharedPref.setValue(KeyString.FAV_STOPS, favJson.toString());
                // The star returns to empty so the next tap adds the stop again.
                favoriteIV.setImageResource(R.drawable.empty_star);
                favoriteIV.setTag(R.drawable.empty_star);

                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.stop_removed_from_favorites), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the star for initStopSelected to filled or empty by its code, and stores the serialized
     * stop in the content description for the click listener.
     */
    public static void setFavoriteIcon(ImageView favoriteIV) {
        Gson gson = new Gson();
        // This JSON is what manageStopToFavorites appends or compares by code.
        String auxStop = gson.toJson(initStopSelected);

        SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        // When the favorites key is missing the star is left as it is.
        if (sharedPref.containsKey(KeyString.FAV_STOPS)) {
            try {
                JSONObject favJson = new JSONObject(sharedPref.getValue(KeyString.FAV_STOPS, ""));
                String getFavs = favJson.getString(userCity);

                // No favorites for the city gives the empty star.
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

                    // Membership is checked by stop code only.
                    for (Place p : favStopsList) {
                        if (p.getCode().equals(initStopSelected.getCode())) {
                            stopInFavs = true;
                            break;
                        }
                    }

                    // Both branches store the same stop text; only the image and tag differ.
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
                    // No favorites: empty star.
                    favoriteIV.setImageResource(R.drawable.empty_star);
                    favoriteIV.setTag(R.drawable.empty_star);
                    favoriteIV.setContentDescription(auxStop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the schedules screen; the caller sets StopPassingTimes.stopSelected first.
     */
    public static void showStopPassingTimes() {
        Intent intent = new Intent(mFragment.requireContext(), StopPassingTimes.class);
        mFragment.startActivity(intent);
    }

    /**
     * Appends the current notification to the city's stored list and switches the bell to the
     * active icon.
     */
    public static void manageNotifications(ImageView notificationIV) {
        try {
            Gson gson = new Gson();

            //Enable notifications
            String notificationString = gson.toJson(notification);
            // The notifications key must hold an object with a city entry, or the catch below
            // skips it.
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

            // Same "//"-joined storage as favorites and history.
            JSONObject notiJson = new JSONObject(sharedPref.getValue(KeyString.NOTIFICATIONS, ""));
            String getNotifications = notiJson.getString(userCity);
            String updateNoti = "";
            // The first entry goes in without a separator.
            if (getNotifications.equals(""))
                updateNoti = getNotifications + notificationString;
            else
                updateNoti = getNotifications + "//" + notificationString;

            // Stored under the city key.
            notiJson.put(userCity, updateNoti);
            sharedPref.setValue(KeyString.NOTIFICATIONS, notiJson.toString());

            // Change icon and tag
            notificationIV.setImageResource(R.drawable.ic_notifications_24);
            // The tag switches with the image, matching setNotificationIcon.
            notificationIV.setTag(R.drawable.ic_notifications_24);

            // Toast confirming the notification was turned on.
            Toast.makeText(mFragment.requireContext(), "Notificação ativada com sucesso", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the bell to active when a stored notification matches the open line and stop, and
     * writes "line&stop" into its content description, such as "12&3456".
     */
    public static void setNotificationIcon(ImageView notificationIV) {
        Gson gson = new Gson();
        // Line code and stop code form the description text.
        String auxLine = lineHintSelected.getLineCode();
        String auxStop = initStopSelected.getCode();

        SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        // With no notifications key the bell is left as it is.
        if (sharedPref.containsKey(KeyString.NOTIFICATIONS)) {
            try {
                JSONObject notiJson = new JSONObject(sharedPref.getValue(KeyString.NOTIFICATIONS, ""));
                String getNotifis = notiJson.getString(userCity);

                if(!getNotifis.equals("")) {
                    String[] notifiSplit = getNotifis.split("//");
                    List<Notification> notifiList = new ArrayList<>();
                    boolean userHasNotifi = false;

                    // Each stored notification is rebuilt from its JSON.
                    for (String s : notifiSplit) {
                        JSONObject aux = new JSONObject(s);

                        // Older entries may carry "line" instead of "lineCode"; either is read,
                        // else "". The token is stored as JSON text and read with Gson.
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
                        // A match needs line id and code and stop id and code.
                        if (n.getLineId() == lineHintSelected.getLineId() && n.getLineCode().equals(lineHintSelected.getLineCode()) && n.getStopId() == initStopSelected.getId() && n.getStopCode().equals(initStopSelected.getCode())) {
                            userHasNotifi = true;
                            break;
                        }
                    }

                    // Image, tag and description are set together.
                    if (userHasNotifi) {
                        notificationIV.setImageResource(R.drawable.ic_notifications_24);
                        notificationIV.setTag(R.drawable.ic_notifications_24);
                        // The description is the same in both branches.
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

    /**
     * Reads the stored filter options into filterOptions.
     */
    public static void setFilterListOptions() {
        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject tempOptionJson = new JSONObject(sharedPref.getValue(KeyString.FILTER_OPTIONS, ""));
            // getString also accepts a nested object, since org.json turns any value into text.
            String options = tempOptionJson.getString("options");
            JSONObject optionJson = new JSONObject(options);

            // All twelve flags must be present; a missing key throws and filterOptions keeps its
            // old value.
            filterOptions = new FilterOptions(optionJson.getBoolean("favLines"), optionJson.getBoolean("fastestPath"), optionJson.getBoolean("walkingPath"), optionJson.getBoolean("transhipment"), optionJson.getBoolean("bus"), optionJson.getBoolean("train"), optionJson.getBoolean("subway"), optionJson.getBoolean("ferry"), optionJson.getBoolean("eletricRailway"), optionJson.getBoolean("sharedCar"), optionJson.getBoolean("bicycle"), optionJson.getBoolean("eletricScooters"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one filter flag; the three route preferences exclude each other.
     */
    public static void updateFilterListOptions(boolean value, String option) {
        try {
            SharedPreferenceManager sharedPref = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            JSONObject tempOptionJson = new JSONObject(sharedPref.getValue(KeyString.FILTER_OPTIONS, ""));
            // The options object is changed and stored back under the same key.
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

            // Example: option "walkingPath" with true leaves walkingPath on and the other two off;
            // with false all three end off.
            optionJson.put(option, value);
            tempOptionJson.put("options", optionJson);
            // Saved right away; filterOptions is not reloaded here.
            sharedPref.setValue(KeyString.FILTER_OPTIONS, tempOptionJson.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity's back key takes the same path as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Location updates were requested only while this view exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location updates asked for with this view end with it.
        if (locationCallback != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Goes one step back from the tab in use: Line to PassingTimes, PassingTimes or PlanRoute to
     * the start tab, route details to results, results to the form; from other tabs the activity
     * closes.
     */
    private void goBack() {
        // logic behind the return button navigation
        if (mCurrentTab.equals("Line")) {
            // if the line path is selected and return will go back to passing times
            mMap.clear(); // we clear everything from the map
            cameFromLine = true; // we set came from line true
            ArrayList<Marker> markers = new ArrayList<>(); // here we create a list of markers
            // The user marker is kept as it is; mMap.clear above already removed it from the map.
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
            // Returns to the view saved when the line was opened.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerPositionBeforeLine, mapZoomBeforeLine));
            mPrevTab = "Line"; // we change the  previous tab to be Line
            mCurrentTab = "PassingTimes"; // we change the current tab to be PassingTimes
            bottomSheetContentInflator(); // and we change the fragment in the bottom sheet
            // The passing times are loaded again; the old list went when the Line layout replaced
            // it.
            loadPassingTimes(initStopSelected); // we need to reload the passing times
        } else if (mCurrentTab.equals("PassingTimes")) {
            // if the passing times are selected and return will go to the initial tab
            mPrevTab = "PassingTimes"; // we change the previous tab to passing times
            // Returns to the tab restored at start-up.
            mCurrentTab = mInitTab; // we change the current tab to the initial tab
            bottomSheetContentInflator(); // and we change the fragment in the bottom sheet
            // The highlight is removed so the map shows plain stops again.
            if (selectedStopMapPoint != null) {
                // we need to remove the selected stop map marker
                selectedStopMapPoint.remove();
                selectedStopMapPoint = null;
            }
        } else if (mCurrentTab.equals("PlanRoute")) {
            // if the plan route fragment is active will go back to the main initial tab
            mPrevTab = mCurrentTab; // we change the previous tab to the current tab
            // Back to the start tab, with its layout inflated.
            mCurrentTab = mInitTab; // we change the current tab to the tab selected as the initial tab
            bottomSheetContentInflator(); // and we change the fragment in the bottom sheet
        } else if (mCurrentTab.equals("PlanRouteResult")) {
            // if the plan route result fragment is active will go back to plan route fragments
            mPrevTab = mCurrentTab; // we change the previous tab to the current tab
            // The sheet layout is not inflated again here; only the tab name changes before
            // controlState.
            mCurrentTab = "PlanRoute"; // we change the current tab to the PlanRoute
        } else if (mCurrentTab.equals("PlanRouteDetails")) {
            // if the plan route details fragment is active will go back to the plan route result fragment
            // program logic to clear the stops that are selected when user clicked on a itinerary item of the result
            for (Marker m : calculatedTripsSelectedLineStops) {
                // first we remove the markers from the map
                m.remove();
            }
            // Emptied so showCalculatedTrip starts from the two endpoints again.
            calculatedTripsSelectedLineStops.clear(); // then we clear the list
            planTripMarkers.clear();
            mPrevTab = mCurrentTab; // we change the previous active tab to the current tab
            mCurrentTab = "PlanRouteResult"; // we change the current tab to PlanRouteResult
            bottomSheetContentInflator(); // and we change the fragment
            // Redraws every trip, which also adds the departure and arrival markers again.
            showCalculatedTrip(); // we need to show the calculated trip
            stateController.controlState(); // then we need to organize the look of the map according with it new state
        } else if (mCurrentTab.equals(mInitTab)) {
            // going back from the initial tab closes the activity
            getActivity().finish();
        } else {
            // any other tab also closes the activity
            getActivity().finish();
        }
        // Runs for every branch, after finish too.
        stateController.controlState();
    }

    /**
     * this will update the data of the recyclerview that have the refresh layout, according
     * each tab, can show different itens and clear the data for each one must be different coding
     */
    private void loadNewDataToRecyclerView() {
        refresh = true; // we enable the refresh flag
        // this switch evaluates each mCurrentTab separately because each one have different ways to refresh it data
        switch (mCurrentTab) {
            // Each tab refreshes its own data.
            case "NearStops":
                // this clears the passing info that might have been populated
                mapPassingInfos.clear();

                // if there are no nearby stops yet, they are loaded around the user location
                if (nearStops.isEmpty()) {
                    // With no stops yet, the search runs around the city position with the current
                    // radius, which loadNearStops doubles.
                    loadNearStops(new LatLng(userCityLocation.latitude, userCityLocation.longitude), mapRadius);
                } else {
                    // Rows are rebuilt empty; the passing-time answers fill them.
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
                    // One request per listed stop.
                    loadPassingTimesForNearStops(nearStops, mCurrentTab);
                }
                break;
            // Reloads the open stop.
            case "PassingTimes":
                // we need to load the passing times again
                loadPassingTimes(initStopSelected);
                break;
            case "Line":
                // Picks the estimate or the trip, the same choice postLoadPathsByLine makes.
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

            // Clearing the flag avoids leaving the next load in refresh mode.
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
        // Replaces the providers array in the stored filter options with these providers.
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
            // Each provider is added as Gson text, a string element rather than a nested object.
            for (Provider p : providers) {
                // requestToCalculateTrip later cuts the "{...}" out of each string to parse it.
                jPropsArr.put(gson.toJson(p)); // first we serialize it and add it to our JSONArray
            }
            jObj.put("providers", jPropsArr); // then we put the providers array in the options json
            jObjFilter.put("options", jObj); // then we put the options back in the filter json
            // Saved under the same key the filter readers use.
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
        // Stores only providers whose transport type is bus, train, subway or ferry and whose flag
        // in filterOptions is on.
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
            // Other transport types never match a branch and are left out.
            for (Provider provider : providers) {
                if (filterOptions.bus() && provider.getTransportType().equals(Provider.TransportType.Autocarros)) {
                    if (provider.getTransportType() == Provider.TransportType.Autocarros) {
                        jPropsArr.put(gson.toJson(provider)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.train() && provider.getTransportType().equals(Provider.TransportType.Comboios)) {
                    if (provider.getTransportType() == Provider.TransportType.Comboios) {
                        jPropsArr.put(gson.toJson(provider)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.subway() && provider.getTransportType().equals(Provider.TransportType.Metropolitano)) {
                    if (provider.getTransportType() == Provider.TransportType.Metropolitano) {
                        jPropsArr.put(gson.toJson(provider)); // first we serialize it and add it to our JSONArray
                    }
                } else if (filterOptions.ferry() && provider.getTransportType().equals(Provider.TransportType.Ferries)) {
                    if (provider.getTransportType() == Provider.TransportType.Ferries) {
                        jPropsArr.put(gson.toJson(provider)); // first we serialize it and add it to our JSONArray
                    }
                }
            }

            // Replaces the providers array in the filter options.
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
        // Draws a straight line between departure and arrival and fits the camera, once both ends
        // are known as a marker or a place.
        RelativeLayout calc_btn_layout = mFragment.getView().findViewById(R.id.plan_route_button_layout); // we declare and instantiate this in order to get a reference of the relative layout
        ArrayList<LatLng> route_points = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A confirmed arrival marker comes first, then a departure marker or place.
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
            // Without an arrival marker, an arrival place is paired with a departure place or
            // marker.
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

        // Nothing is drawn until both ends are known.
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
            // Same camera fit as the other plan-route lines.
            int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            mMap.animateCamera(cu);
        }
    }

    /**
     * this method will be called whenever the arrival item of the planRoute is selected
     */
    protected static void arrivalItemSelected() {
        // Mirror of departureItemSelected, checking departure first.
        RelativeLayout calc_btn_layout = mFragment.getView().findViewById(R.id.plan_route_button_layout); // we declare and instantiate this in order to get a reference of the relative layout
        ArrayList<LatLng> route_points = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // A departure marker pairs with an arrival marker or place.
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
            // A departure place pairs with an arrival place or marker.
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

        // The plan button shows once both ends exist.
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
            // Each lookup assumes that tab's layout is inflated; tabs not listed only get the flag
            // reset below.
            case "NearStops":
                SwipeRefreshLayout nearStopsRefreshLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
                // Stops the pull spinner.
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
        // An empty array means no providers in the filter, so every provider is sent.
        JSONArray jPropsArr = new JSONArray();
        try {
            // A missing key or bad JSON leaves the array empty.
            if (spm.containsKey(KeyString.FILTER_OPTIONS)) {
                JSONObject jObjFilter = new JSONObject(spm.getValue(KeyString.FILTER_OPTIONS, "")); // this gives the json string representation
                // The providers are nested inside "options".
                JSONObject jObj = jObjFilter.getJSONObject("options");
                jPropsArr = jObj.getJSONArray("providers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // then we instance the list of places of the trip
        ArrayList<Place> places = new ArrayList<>();
        // A chosen place beats a map point for each end.
        if (departurePlaceSelected != null) {
            places.add(departurePlaceSelected);
        } else {
            // A map point becomes a GPS-coordinate place named "lat, lng" with six decimals.
            if (departureMapPoint != null) {
                // Id 0, empty code and empty provider for a coordinate point.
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
                // Returns before any state changes when departure is missing.
                return;
            }
        }
        // The same place-first rule for arrival.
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
                // Returns with a toast when arrival is missing, after departure was already added.
                Toast.makeText(mFragment.requireContext(), mFragment.getString(R.string.choose_arrival_point), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // then that we have all the places, we can conclude that the search ended for both
        isToSearch = false;
        // Both ends are set, so picking stops.
        isDeparture = false;
        isArrival = false;

        // then we init the request variable
        request = new Request();
        // Fixed request settings: optimise arrival time and at most three trips.
        request.setPreference(Request.Preferences.OptimiseArrivalTime);
        request.setType(Request.RequestType.RouteFinder);
        // Up to three trips come back; showCalculatedTrip draws all of them.
        request.setMaxResultTrips(3);
        request.setSavedTripId(0);
        request.setUsername("Android");
        request.setIp("");
        request.setTicket("-1");
        // Both time and date count as chosen by the user.
        request.setUserChangedTime(true);
        request.setUserChangedDate(true);
        request.setOptionSelected(0);
        // Walking speed 1 and a 2000 maximum radius are sent as they are.
        request.setWalkSpeed(1);
        request.setMaximumRadius(2000);
        // An arrival time goes as the end time, so the trips found arrive by it.
        request.setStartTime(planTripIsArrival ? null : planTripDateTime);
        // A departure time goes as the start time with no end time, and the other way round for
        // arrival.
        request.setEndTime(planTripIsArrival ? planTripDateTime : null);

        // One track per pair of places in order; two places give one track.
        ArrayList<Track> route = new ArrayList<>(); // we need the tracks
        // Waiting time comes from the earlier place.
        for (int i = 0; i < places.size() - 1; i++) {
            route.add(new Track(places.get(i), places.get(i + 1), places.get(i).getWaitingTime(), "", "", 0, 0));
        }
        request.setRoute(route);

        // Providers from the filter are used when any are stored.
        if (jPropsArr.length() > 0) {
            // the providers stored in the filter options are used
            ArrayList<String> providersName = new ArrayList<>();
            for (int i = 0; i < jPropsArr.length(); i++) {
                try {
                    // Each element is Gson text; the span from the first "{" to the last "}" is
                    // parsed.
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
            // No filter providers: every loaded provider is sent.
            ArrayList<String> providersName = new ArrayList<>();
            for (Provider p : providers) {
                providersName.add(p.getName());
            }
            request.setProviders(providersName);
        }

        // The result tab's layout is inflated before the request, showing its loading view.
        mPrevTab = mCurrentTab;
        mCurrentTab = "PlanRouteResult";
        // then let s change the fragment
        bottomSheetContentInflator();
        // The results arrive in postCalculateTrip.
        calculateTrip(mCurrentTab);
    }

    /**
     * Formats the time between two dates as hours and minutes for the trip header.
     */
    private static String printDifferenceBetweenDates(Date startDate, Date endDate){
        // Milliseconds from start to end.
        long diff = endDate.getTime() - startDate.getTime();
        // Whole hours, truncated.
        long diffHours = diff / (60 * 60 * 1000);
        // Minutes left over after whole hours.
        long diffMinutes = diff / (60 * 1000) % 60;
        String res = "";
        // Examples: 95 min gives "1h 35min", 120 min "2h", 40 min "40min".
        if (diffHours > 0) {
            if (diffMinutes > 0) {
                res = String.format("%dh %dmin", diffHours, diffMinutes);
            } else {
                res = String.format("%dh", diffHours);
            }
        } else {
            if (diffMinutes > 0) {
                res = String.format("%dmin", diffMinutes);
            } else {
                // Under one minute or negative gives an empty string.
                res = "";
            }
        }
        return res;
    }

    /**
     * Replaces the sheet content with the layout for mCurrentTab and wires that layout's list,
     * swipe gestures and refresh listener.
     */
    public static void bottomSheetContentInflator() {
        LinearLayout bottomSheetLinearLayoutView = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        // Old views go, and their listeners with them.
        bottomSheetLinearLayoutView.removeAllViews();

        // Tabs without a case, such as PlanRoute, leave the container empty.
        switch (mCurrentTab) {
            case "NearStops":
                // Inflated without attaching, then added explicitly.
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_near_stops, bottomSheetLinearLayoutView, false));
                // Found through the fragment view, which now contains the new layout.
                RecyclerView nearStopsRecycler = mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                nearStopsRecycler.setNestedScrollingEnabled(false);
                nearStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


                // A quick horizontal swipe on the near-stop list changes tab: right to Favorites,
                // left to Historic.
                nearStopsRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    // A swipe must end within 300 ms.
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    // At least 30 px sideways, with less than 60 px of vertical drift.
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        // The start is the first MOVE event, not DOWN.
                        switch (e.getAction()){
                            // Release: measures the gesture from the recorded start.
                            case MotionEvent.ACTION_UP:
                                // Taps with no MOVE are ignored.
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();

                                // Example: start x 100 at 0 ms, release x 180 with 20 px drift at
                                // 200 ms: a right swipe, Favorites opens.
                                if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                        Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                        (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        mPrevTab = "NearStops";
                                        mCurrentTab = "Favorites";
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                    // Returning true takes the gesture from the list.
                                    return true;

                                } else if((initialXPos - releaseXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                        Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                        (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE){

                                        // Leftward swipe opens Historic.
                                        mPrevTab = "NearStops";
                                        mCurrentTab = "Historic";
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                    return true;
                                }

                                // Reset only when no swipe was recognised; after a swipe the list
                                // is replaced anyway.
                                isMoving = false;
                            }
                                break;
                            // Records where the gesture started.
                            case MotionEvent.ACTION_MOVE:
                                // Only the first MOVE is recorded.
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        // Other touches go on to the list.
                        return false;
                    }


                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });

                // The pull-to-refresh calls onRefresh.
                SwipeRefreshLayout nearStopsSwipeLayout = mFragment.getView().findViewById(R.id.near_stops_swipe_container);
                nearStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                // The pull only starts once the list is scrolled to its top.
                nearStopsSwipeLayout.setOnChildScrollUpCallback((parent, child) -> nearStopsRecycler.canScrollVertically(-1));
                break;
            // From Historic a right swipe returns to NearStops.
            case "Historic":
                // The history layout replaces the content.
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_historic_stops, bottomSheetLinearLayoutView, false));
                RecyclerView historicStopsRecycler = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);
                historicStopsRecycler.setNestedScrollingEnabled(false);
                historicStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


                // Same gesture detection as the near-stop list, right swipe only.
                historicStopsRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        switch (e.getAction()){
                            case MotionEvent.ACTION_UP:
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();

                                    // Right swipe with the same limits.
                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        // Back to the near-stop list.
                                        mPrevTab = "Historic";
                                        mCurrentTab = "NearStops";
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                        return true;

                                    }

                                    isMoving = false;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        return false;
                    }


                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });

                // Pull-to-refresh reloads history through onRefresh.
                SwipeRefreshLayout historicStopsSwipeLayout = mFragment.getView().findViewById(R.id.historic_stops_swipe_container);
                historicStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            // From Favorites a left swipe returns to NearStops.
            case "Favorites":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_favorite_stops, bottomSheetLinearLayoutView, false));
                RecyclerView favoriteStopsRecycler = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);
                favoriteStopsRecycler.setNestedScrollingEnabled(false);
                favoriteStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));

                // Same detection, left swipe only.
                favoriteStopsRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        switch (e.getAction()){
                            case MotionEvent.ACTION_UP:
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();


                                    // Leftward swipe, same limits.
                                    if((initialXPos - releaseXPos) > MIN_POSITION_CHANGE_FOR_SWIPE&&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE){

                                        // Back to the near-stop list.
                                        mPrevTab = "Favorites";
                                        mCurrentTab = "NearStops";
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                        return true;
                                    }
                                    isMoving = false;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        return false;
                    }


                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });

                SwipeRefreshLayout favoriteStopsSwipeLayout = mFragment.getView().findViewById(R.id.favorite_stops_swipe_container);
                favoriteStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            // Passing times: a right swipe goes back to the start tab, as goBack does.
            case "PassingTimes":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_passing_infos, bottomSheetLinearLayoutView, false));
                RecyclerView passingInfosRecycler = mFragment.getView().findViewById(R.id.passing_infos_recyclerView);
                passingInfosRecycler.setNestedScrollingEnabled(false);
                passingInfosRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));

                // Same detection, right swipe only.
                passingInfosRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        switch (e.getAction()){
                            case MotionEvent.ACTION_UP:
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();


                                    // Right swipe with the same limits.
                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        // Returns to mInitTab.
                                        mPrevTab = "PassingTimes";
                                        mCurrentTab = mInitTab;
                                        // The highlight goes, as in goBack.
                                        if(selectedStopMapPoint!=null) {
                                            selectedStopMapPoint.remove();
                                            selectedStopMapPoint = null;
                                        }
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                        return true;
                                    }
                                    isMoving = false;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        return false;
                    }


                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });

                // Pull-to-refresh reloads the open stop's times.
                SwipeRefreshLayout passingInfosSwipeLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
                passingInfosSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            // Route results: a divider between rows and no swipe or refresh handling.
            case "PlanRouteResult":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_plan_route_result, bottomSheetLinearLayoutView, false));
                RecyclerView planRouteResultRecycler = mFragment.getView().findViewById(R.id.plan_route_recyclerView);
                // Divider from the results adapter.
                planRouteResultRecycler.addItemDecoration(new PlanRouteResultAdapter.SimpleDividerItemDecoration(mFragment.requireContext()));
                planRouteResultRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));
                break;
            // Route details: a right swipe goes back to the results and redraws them.
            case "PlanRouteDetails":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_plan_route_details, bottomSheetLinearLayoutView, false));
                RecyclerView planRouteDetailsRecycler = mFragment.getView().findViewById(R.id.plan_route_details_recyclerView);
                planRouteDetailsRecycler.setNestedScrollingEnabled(false);
                planRouteDetailsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));
                // This list also keeps drags from its ancestors while the finger is down.
                planRouteDetailsRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        switch (e.getAction()){
                            case MotionEvent.ACTION_UP:
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();


                                    // Right swipe with the same limits.
                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE&&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        mPrevTab = "PlanRouteDetails";
                                        mCurrentTab = "PlanRouteResult";
                                        // Both lists are emptied so showCalculatedTrip starts from
                                        // the endpoints.
                                        calculatedTripsSelectedLineStops.clear();
                                        planTripMarkers.clear();
                                        bottomSheetContentInflator();
                                        // Redraws all trips with the first one highlighted.
                                        showCalculatedTrip();
                                        stateController.controlState();
                                        return true;
                                    }
                                    isMoving = false;
                                }
                                // On release the ancestors may take touches again.
                                rv.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            // Touch down stops the ancestors, such as the sheet, from taking the
                            // drag.
                            case MotionEvent.ACTION_DOWN:
                                // Asked of the list's direct parent, which passes it up.
                                rv.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        return false;
                    }


                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });
                break;
            // Line: a right swipe returns to the stop's passing times.
            case "Line":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_stops_in_line, bottomSheetLinearLayoutView, false));
                RecyclerView stopsInLineRecycler = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);
                stopsInLineRecycler.setNestedScrollingEnabled(false);
                stopsInLineRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


                // Same detection, right swipe only.
                stopsInLineRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    private boolean isMoving = false;
                    private float initialXPos = 0, initialYPos = 0;
                    private long initialTime = 0;
                    private float releaseXPos = 0, releaseYPos = 0;
                    private long releaseTime = 0;
                    private final int MAX_TIME_FOR_SWIPE = 300;
                    private final int MIN_POSITION_CHANGE_FOR_SWIPE = 30;

                    @Override
                    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                        switch (e.getAction()){
                            case MotionEvent.ACTION_UP:
                                if(isMoving){
                                    releaseXPos = e.getX();
                                    releaseYPos = e.getY();
                                    releaseTime = e.getEventTime();


                                    // Right swipe with the same limits.
                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        // Removes the line drawing and the bus marker.
                                        mMap.clear();
                                        cameFromLine = true;
                                        //animar o mapa para o ponto selecionado
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(
                                                        initStopSelected.getCoordX(),
                                                        initStopSelected.getCoordY()),
                                                17 /*zoom level*/
                                        ));

                                        // The tab switch matches goBack from Line.
                                        mPrevTab = "Line";
                                        mCurrentTab = "PassingTimes";
                                        bottomSheetContentInflator();
                                        // The times are reloaded for the original stop.
                                        loadPassingTimes(initStopSelected);
                                        stateController.controlState();
                                        return true;
                                    }
                                    isMoving = false;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!isMoving) {
                                    initialXPos = e.getX();
                                    initialYPos = e.getY();
                                    initialTime = e.getEventTime();
                                    isMoving = true;
                                }
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });

                // Pull-to-refresh reloads the trip or the estimate.
                SwipeRefreshLayout stopsInLineSwipeLayout = mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
                stopsInLineSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
        }
    }

    /**
     * Draws all calculated trips with the first highlighted, fits the camera to the endpoints and
     * fills the results list.
     */
    public static void showCalculatedTrip ()
    {
        // Captured for the one-shot layout listener below.
        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.bottom_sheet_loading);

        // Starts from an empty map.
        mMap.clear();

        // Local list used only for the camera bounds.
        ArrayList<Marker> planTripsMarkers = new ArrayList<>();
        Marker departureMarker;
        Marker arrivalMarker;

        // Origin and destination come from the first trip.
        LatLng departurePoint = new LatLng(calculatedTrips.get(0).getOrigin().getCoordX(), calculatedTrips.get(0).getOrigin().getCoordY());
        LatLng arrivalPoint = new LatLng(calculatedTrips.get(0).getDestination().getCoordX(), calculatedTrips.get(0).getDestination().getCoordY());

        // Endpoint markers are drawn at z-index 15.
        departureMarker  = mMap.addMarker(new MarkerOptions().position(departurePoint)
                .title(calculatedTrips.get(0).getOrigin().getName())
                .icon(BitmapDescriptorFactory.fromBitmap(departureBitmap))
                .anchor(0.5f,0.5f).zIndex(15f));

        // Added to both the local list and the shared one.
        planTripsMarkers.add(departureMarker);
        // planTripMarkers starts as [departure, arrival]; onRouteDetailsClick checks for exactly
        // two.
        planTripMarkers.add(departureMarker);

        arrivalMarker = mMap.addMarker(new MarkerOptions().position(arrivalPoint)
                .title(calculatedTrips.get(0).getDestination().getName())
                .icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap))
                .anchor(0.5f,0.5f).zIndex(15f));

        planTripsMarkers.add(arrivalMarker);
        planTripMarkers.add(arrivalMarker);

        // Drawn in reverse so the first (highlighted) trip ends up on top
        for (int i = calculatedTrips.size()-1; i >= 0; i--)
        {
            ArrayList<LatLng> auxPoints;

            // Each trip is drawn segment by segment.
            PlanTrip trip = calculatedTrips.get(i);

            // One polyline per segment.
            for (int j = 0; j < trip.getSegments().size(); j++) {
                auxPoints = new ArrayList<>();

                SubPlanTrip subPlanTrip = trip.getSegments().get(j);

                for (int k = 0; k < subPlanTrip.getPassings().size(); k++)
                {
                    PassingInfo passInfo = subPlanTrip.getPassings().get(k);

                    // A comma decimal separator is turned into a dot, so "41,5" parses as 41.5.
                    double xPosition = Double.parseDouble(passInfo.getX().replace(",","."));
                    double yPosition = Double.parseDouble(passInfo.getY().replace(",","."));

                    auxPoints.add(new LatLng(xPosition, yPosition));

                }

                // Each polyline joins the segment's passing points.
                PolylineOptions opts = new PolylineOptions().addAll(auxPoints).clickable(true);

                Polyline polyline = mMap.addPolyline(opts);

                // Index 0 is red and raised to z-index 999; the others are gray.
                if(i == 0)
                {
                    polyline.setColor(mFragment.getResources().getColor(R.color.opt_red));
                    polyline.setZIndex(999);
                }
                else
                    polyline.setColor(Color.GRAY);

                // Kept so onRouteDetailsClick can remove it.
                calculatedTripsPolyLines.add(polyline);

            }

        }

        // The camera fits the two endpoint markers only.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : planTripsMarkers) {
            builder.include(marker.getPosition());
        }
        // Bounds from two markers.
        LatLngBounds bounds = builder.build();

        // 10 % of the screen width as padding.
        int padding = (int) (mFragment.getResources().getDisplayMetrics().widthPixels * 0.1);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mFragment.getResources().getDisplayMetrics().widthPixels, mFragment.getResources().getDisplayMetrics().heightPixels, padding);

        // A route now covers the map; the camera-idle listener clears this flag.
        showLine = true;

        mMap.animateCamera(cameraUpdate);

        // Arms the one-shot layout listener below.
        isLoadingLayout = true;
        // Inflates the layout for the tab in use so the results list exists.
        bottomSheetContentInflator();

        // Null when the tab in use has no results list.
        RecyclerView result = mFragment.getView().findViewById(R.id.plan_route_recyclerView);
        if(result != null) {
            // A first adapter is created; after that the same one is reused.
            if(result.getAdapter() == null)
            {
                PlanRouteResultAdapter planRouteResultAdapter = new PlanRouteResultAdapter(new PlanRouteResultAdapter.PlanRouteResultDiff(),
                        mFragment.requireContext(), (MapsFragment) mFragment);
                planRouteResultAdapter.submitList(calculatedTrips);
                result.setAdapter(planRouteResultAdapter);
            }
            else
            {
                PlanRouteResultAdapter planRouteResultAdapter = (PlanRouteResultAdapter) result.getAdapter();
                planRouteResultAdapter.submitList(calculatedTrips);
                planRouteResultAdapter.notifyDataSetChanged();
            }



            // On the first layout the bar and loading view are hidden.
            result.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {


                    // Runs once per isLoadingLayout arming.
                    if(isLoadingLayout) {
                        progressBar.setVisibility(View.INVISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        isLoadingLayout = false;
                    }

                    // Removed after one run.
                    result.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            // Arranges the screen for the results.
            stateController.controlState();

        }
        else
            progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Builds the two fixed dropdown entries, "my location" and "choose in map".
     */
    public static void setInitialStops() {

        // A new list each call.
        initialStops = new ArrayList<>();

        // Uses the GPS position when known, else the city position.
        myLocationPlace = new MyLocationPlace(mFragment.getString(R.string.my_location), userLocation != null ? userLocation : userCityLocation);
        initialStops.add(myLocationPlace);

        // The second entry lets the user pick a point on the map.
        ChooseMapPlace chooseMapPlace = new ChooseMapPlace(mFragment.getString(R.string.choose_in_map));
        initialStops.add(chooseMapPlace);


    }

    /**
     * Starts the plan-route dropdown with only the two fixed entries.
     */
    public static void resetPlanRouteAutoCompleteList()
    {
        // A new list, so later changes to searchedStops do not reach initialStops.
        searchedStops = new ArrayList<>();
        // The entries are shared by reference.
        searchedStops.addAll(initialStops);
    }

    /**
     * Sets a title on each segment's start marker.
     */
    public static void onPlanRouteMarkersDetailsClick()
    {

        // Runs only when a trip with segments is open.
        if(planTripSelected != null && planTripSelected.getSegments().size() > 0) {
            for (int i = 0; i < planTripSelected.getSegments().size(); i++) {
                // -1 means the segment's own marker opens its info window, if the one-shot flag is
                // set.
                planRouteMarkersDetails(i, -1);

            }
        }
    }

    /**
     * Titles the start marker of segment position with stop name plus walking time and distance or
     * line and destination; opens an info window when the one-shot flag is set.
     */
    public static void planRouteMarkersDetails (int position, int pointClickedByUser)
    {

        // planTripMarkers index position is the start marker of this segment.
        SubPlanTrip subPlanTrip = planTripSelected.getSegments().get(position);
        // The segment's first stop names the marker.
        String stopName = subPlanTrip.getPassings().get(0).getName();
        String infoWindowRouteDisplayed;

        // Walking segments show minutes and metres; others show line and destination.
        if(subPlanTrip.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking)
        {
            // Walking time is the last passing's duration minus the first; 3.4 and 10.9 give 7.5,
            // rounded to 8.
            int walkingTime = Math.round(subPlanTrip.getPassings().get(subPlanTrip.getPassings().size()-1).getDuration() -
                    subPlanTrip.getPassings().get(0).getDuration());

            // A rounded time of zero or less shows the under-one-minute text.
            if(walkingTime > 0)
                infoWindowRouteDisplayed = "Ir a pé cerca de " + walkingTime + " min, " + subPlanTrip.getDistance() + "m";
            else
                infoWindowRouteDisplayed = "Ir a pé menos de 1 min, " + subPlanTrip.getDistance() + "m";

            // Title reads "<stop> - <walking text>".
            planTripMarkers.get(position).setTitle(stopName + " - " + infoWindowRouteDisplayed);
        }
        else
        {
            // Line segments show code and destination of the first passing.
            String lineDestination = subPlanTrip.getPassings().get(0).getDestination();
            String lineCode = subPlanTrip.getPassings().get(0).getLineCode();

            // e.g. "12 Centre".
            infoWindowRouteDisplayed = lineCode + " " + lineDestination;
            planTripMarkers.get(position).setTitle(stopName + " - " + infoWindowRouteDisplayed);
        }

        // The info window only opens after a list tap set the flag.
        if(clickedPlanRouteDetailsList) {
            // -1 opens this segment's marker; any other value opens that marker index.
            if(pointClickedByUser == -1)
                planTripMarkers.get(position).showInfoWindow();
            else
                planTripMarkers.get(pointClickedByUser).showInfoWindow();

            // One-shot: reset after use.
            clickedPlanRouteDetailsList = false;
        }
    }

    /**
     * Opens the passing times of the tapped row: switches tab, redraws the user marker when
     * missing, highlights the stop, centres on it and loads its times.
     */
    @Override
    public void onNearStopListItemClick(int nearStopsPosition) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (nearStopsPosition >= 0) {
            // A list with no rows is ignored.
            if(!mapPassingInfos.isEmpty() && mapPassingInfos != null) {
                // Tab switch first so the PassingTimes views exist.
                mPrevTab = mCurrentTab;
                mCurrentTab = "PassingTimes";
                bottomSheetContentInflator();

                MapPassingInfo selecStopMapPassingInfo = mapPassingInfos.get(nearStopsPosition);
                isFromFav = true;

                ArrayList<Marker> passingInfosMarkers = new ArrayList<>();
                // The user marker is drawn again when missing, or when both coordinates are zero
                // or below.
                if (userPositionMapPoint == null || userPositionMapPoint.getPosition().latitude <= 0 && userPositionMapPoint.getPosition().longitude <= 0) {
                    if (userPositionMapPoint != null)
                        userPositionMapPoint.remove();

                    if(userLocation != null)
                        userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                                .anchor(0.5f, 0.5f).zIndex(1002f));
                    else
                        userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                                .anchor(0.5f, 0.5f).zIndex(1002f));

                }

                passingInfosMarkers.add(userPositionMapPoint);

                if (selectedStopMapPoint != null)
                    selectedStopMapPoint.remove();

                // The highlight is drawn at z-index 1000; the user marker sits at 1002.
                selectedStopMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected))
                        .anchor(0.5f, 0.5f).zIndex(1000f));

                passingInfosMarkers.add(selectedStopMapPoint);

                // Centres on the stop without changing the zoom.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude));
                mMap.animateCamera(cameraUpdate);

                // A stop Place is built from the row's fields.
                Place stopSelectedPlace = new Place(selecStopMapPassingInfo.getStopId(), selecStopMapPassingInfo.getStopName(), selecStopMapPassingInfo.getStopCode(),
                        Place.TypeOfPlace.Stop, selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude, selecStopMapPassingInfo.getProvider());

                // Sets initStopSelected and loads the times.
                loadPassingTimes(stopSelectedPlace);
            }
        }
    }

    /**
     * Opens the line of a tapped passing-times row: saves the camera, finds the stop and hint, and
     * loads the paths.
     */
    @Override
    public void onPassingInfoByStopClick(int position) {

        // Taps on an empty list or a negative position do nothing.
        if (position >= 0 && !stopPassingInfos.isEmpty()){

            // Camera stops while in Line do not toggle the buttons.
            isToMoveOnMap = false;

            // Tab switch so the Line layout exists.
            mPrevTab = "PassingTimes";
            mCurrentTab = "Line";
            bottomSheetContentInflator();

            // Saved so goBack can restore the view.
            mapZoomBeforeLine = mMap.getCameraPosition().zoom;
            centerPositionBeforeLine = mMap.getCameraPosition().target;

            // The tapped row's data.
            PassingInfo auxPassingInfo = stopPassingInfos.get(position);

            // The stop is found by code among the near stops; with no match stopSelected keeps its
            // old value.
            for(Place stop : MapsFragment.nearStops)
            {
                if(auxPassingInfo.getStopCode().equals(stop.getCode()))
                {
                    stopSelected = stop;
                    break;
                }
            }

            // The hint is matched by stop and line id when the row has no id, otherwise by trip
            // id; with no match the previous hint stays.
            for(LineHint lineHint : lineHints)
            {
                // An id of 0 means the row has no trip id.
                if(auxPassingInfo.getId() == 0)
                {
                    if(auxPassingInfo.getStopId() == lineHint.getStopId() && auxPassingInfo.getLineId() == lineHint.getLineId()) {
                        lineHintSelected = lineHint;
                        break;
                    }
                }
                else
                {
                    // The hint's trip id is stored as text and parsed here.
                    if(auxPassingInfo.getId() == Integer.parseInt(lineHint.getPassingInfoId()))
                    {
                        lineHintSelected = lineHint;
                        break;
                    }
                }

            }

            // Loads the paths of the selected line.
            loadPathsByLine(lineHintSelected.getLineId(), lineHintSelected.getLineCode(), lineHintSelected.getDirection(),
                    lineHintSelected.getDestination(), lineHintSelected.getProviderName());


        }
    }

    /**
     * Selects a stop in the open line: marks its row, opens its marker's info window and scrolls
     * the list to it.
     */
    public static void onStopsInLineClick(int stopsInLinePosition) {

        // The row for the tapped position.
        PassingInfo selecStopPassingInfo = stopsInLine.get(stopsInLinePosition);

        // The last path stop with the same code wins, since the loop does not break.
        for(Place pathPoint : paths.get(0).getPlaces())
        {
            // Compared by code.
            if (selecStopPassingInfo.getStopCode().equals(pathPoint.getCode())) {
                stopSelected = pathPoint;
            }
        }

        // Only the row equal to the tapped one stays selected.
        for(PassingInfo passingInfo : stopsInLine)
        {
            // equals decides the selected row.
            passingInfo.setSelected(passingInfo.equals(selecStopPassingInfo));
        }

        // Opens the info window of the marker at the stop's position.
        for(Marker marker : selectedLineStops)
        {
            Bitmap b =((BitmapDrawable)mFragment.getResources().getDrawable(R.drawable.stop_in_line_white_center)).getBitmap();
            Bitmap resizedB = Bitmap.createScaledBitmap(b, 30,
                    30, false);
            // Exact position equality finds the marker.
            if(marker.getPosition().equals(new LatLng(stopSelected.getCoordX(), stopSelected.getCoordY())))
                marker.showInfoWindow();

        }

        // A new adapter so the selection shows.
        RecyclerView stopsInLineList = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);
        PathPassingTimesAdapter pathPassingTimesAdapter = new PathPassingTimesAdapter(new PathPassingTimesAdapter.PathPassingTimesDiff());
        pathPassingTimesAdapter.submitList(stopsInLine);
        stopsInLineList.setAdapter(pathPassingTimesAdapter);
        pathPassingTimesAdapter.notifyDataSetChanged();

        // Scrolls once after layout, with the same three-row offset as postLoadTrip.
        stopsInLineList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // With no match the list goes to the top.
                int clickePosition = 0;

                for (int i = 0; i < MapsFragment.stopsInLine.size(); i++) {
                    if(MapsFragment.stopsInLine.get(i).getStopCode().equals(MapsFragment.stopSelected.getCode())) {

                        clickePosition = i;

                        // Example: index 5 of 20 scrolls to 8.
                        if(i >= 3 && i <= MapsFragment.stopsInLine.size() - 4)
                            clickePosition = i + 3;

                        break;

                    }
                }
                // Scroll, then remove so it runs once.
                stopsInLineList.scrollToPosition(clickePosition);
                stopsInLineList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Opens the full schedule only for the row of the originally selected stop.
     */
    public static void onStopsInLineMoreSchedsClick(int stopsInLinePosition) {

        // Negative positions are ignored.
        if (stopsInLinePosition >= 0){
            PassingInfo stopPassInfo = stopsInLine.get(stopsInLinePosition);
            // Codes are compared ignoring case.
            if (initStopSelected.getCode().equalsIgnoreCase(stopPassInfo.getStopCode())) {
                // The row is handed over through a static field before the activity starts.
                StopPassingTimes.stopSelected = stopPassInfo;
                showStopPassingTimes();
            }
        }
    }

    /**
     * The results adapter's row tap goes to onRouteDetailsClick.
     */
    @Override
    public void onPlanRoutesListItemClick(int position) {
        onRouteDetailsClick(position);
    }

    /**
     * Opens a trip's details: redraws all trips with it highlighted, adds markers at its
     * intermediate segment ends, fills the header and the segment list.
     */
    public static void onRouteDetailsClick(int position) {
        // Captured for the layout listener below.
        final ProgressBar loadingCircle = mFragment.getView().findViewById(R.id.progress_bar);

        // Negative positions are ignored.
        if (position >= 0) {
            // Mudar de Tab
            mPrevTab = mCurrentTab;
            // Tab switch so the details views exist.
            mCurrentTab = "PlanRouteDetails";

            //Setar o bottom sheet
            bottomSheetContentInflator();

            // The tapped trip.
            planTripSelected = MapsFragment.calculatedTrips.get(position);

            // Remover todas as polylines das calculated trips
            for (Polyline pl : calculatedTripsPolyLines) {
                pl.remove();
            }
            // Emptied so only the new lines are tracked.
            calculatedTripsPolyLines.clear();

            PlanTrip pt;
            SubPlanTrip subPlanTrip;
            PassingInfo passingInfo;
            double passingInfoX;
            double passingInfoY;
            LatLng passingInfoLatLng;

            //Criar o path
            for (int i = calculatedTrips.size() - 1; i >= 0; i--) {
                // Trips are drawn in reverse.
                pt = calculatedTrips.get(i);
                ArrayList<LatLng> pointsToDraw;
                // One polyline per segment.
                for (int k = 0; k < pt.getSegments().size(); k++) {
                    pointsToDraw = new ArrayList<>();
                    subPlanTrip = pt.getSegments().get(k);
                    for (int j = 0; j < subPlanTrip.getPassings().size(); j++) {
                        passingInfo = subPlanTrip.getPassings().get(j);
                        // Commas become dots before parsing, as in showCalculatedTrip.
                        passingInfoX = Double.parseDouble(passingInfo.getX().replace(",", "."));
                        passingInfoY = Double.parseDouble(passingInfo.getY().replace(",", "."));
                        passingInfoLatLng = new LatLng(passingInfoX, passingInfoY);
                        pointsToDraw.add(passingInfoLatLng);
                        // A marker goes at the end of each segment but the last of the selected
                        // trip.
                        if (i == position && k < pt.getSegments().size() - 1 && j == subPlanTrip.getPassings().size() - 1) { // Marker no fim de cada segmento intermedio da viagem selecionada
                            calculatedTripsSelectedLineStops.add(mMap.addMarker(new MarkerOptions().position(passingInfoLatLng).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f).zIndex(1000)));
                        }
                    }
                    //Desenhar a polyline do segmento
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .addAll(pointsToDraw)
                            .clickable(true);

                    // Drawn first, styled below.
                    final Polyline finalPolyline = mMap.addPolyline(polylineOptions);
                    // The selected trip is red at z-index 999; the others are gray.
                    if (i == position) {
                        finalPolyline.setZIndex(999);
                        finalPolyline.setColor(mFragment.getResources().getColor(R.color.opt_red));
                    } else {
                        finalPolyline.setColor(Color.GRAY);
                    }
                    // Kept for the next removal.
                    calculatedTripsPolyLines.add(finalPolyline);
                }
            }

            // Inserir os markers das paragens entre a origem e o destino
            if (planTripMarkers.size() == 2) {
                // The arrival marker is taken out, the intermediate markers appended, and arrival
                // put back at the end.
                Marker destinationMarker = planTripMarkers.get(1);
                // Example: three segments give [departure, m1, m2, arrival].
                planTripMarkers.remove(1);
                // Intermediate markers in segment order.
                planTripMarkers.addAll(calculatedTripsSelectedLineStops);
                planTripMarkers.add(destinationMarker);
                // Titles every segment's start marker.
                onPlanRouteMarkersDetailsClick();
            }

            //Colocar icon certo
            //Colocar valores corretos nos campos do cabeçalho
            ImageView headerTripIconImage = mFragment.getView().findViewById(R.id.trip_header_icon);
            // Header views of the details layout.
            TextView headerDepartureLine = mFragment.getView().findViewById(R.id.trip_header_departure_line);
            TextView headerDepartureStop = mFragment.getView().findViewById(R.id.trip_header_departure_stop);
            TextView headerTripTime = mFragment.getView().findViewById(R.id.trip_header_trip_time);
            TextView headerTripPrice = mFragment.getView().findViewById(R.id.trip_header_trip_price);

            // One walking segment shows the walk icon and no line; anything else shows the bus
            // icon.
            if (planTripSelected.getSegments().size() == 1) {
                // Walking only.
                if (planTripSelected.getSegments().get(0).getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking) {
                    headerTripIconImage.setImageResource(R.drawable.ic_directions_walk_24);
                    headerDepartureLine.setVisibility(View.GONE);
                } else {
                    headerTripIconImage.setImageResource(R.drawable.ic_directions_bus_24);
                    headerDepartureLine.setVisibility(View.VISIBLE);
                }
            } else {
                // Several segments always use the bus icon.
                headerTripIconImage.setImageResource(R.drawable.ic_directions_bus_24);
            }
            // The first segment with a real line code fills the header; the text "null" is
            // skipped.
            for (SubPlanTrip spt : planTripSelected.getSegments()) {
                // null, "null" and empty are skipped.
                if (spt.getLineCode() != null && !spt.getLineCode().equals("null") && !spt.getLineCode().isEmpty()) {
                    headerDepartureLine.setText(spt.getLineCode());
                    headerDepartureLine.setVisibility(View.VISIBLE);
                    break;
                }
            }

            // Header shows the destination name.
            headerDepartureStop.setText(planTripSelected.getDestination().getName());
            headerDepartureStop.setVisibility(View.VISIBLE);
            //O tempo total da viagem sera o timestamp de chegada menos o de partida
            headerTripTime.setText(printDifferenceBetweenDates(planTripSelected.getDeparture(), planTripSelected.getArrival()));

            // The cheapest ticket by comparison price; ties keep the earlier one.
            int bestFareTicketIndex;
            headerTripPrice.setText("");
            // The trip's fare tickets.
            ArrayList<FareTicket> planTripFareTickets = planTripSelected.getFareTickets();
            // With no tickets the price stays blank.
            if (planTripFareTickets.size() > 0) {
                bestFareTicketIndex = 0;
                // Scan for the lowest comparison price.
                for (int j = 0; j < planTripFareTickets.size(); j++) {
                    // Strictly lower replaces.
                    if (planTripFareTickets.get(j).getPriceTotalForComparison() < planTripFareTickets.get(bestFareTicketIndex).getPriceTotalForComparison()) {
                        bestFareTicketIndex = j;
                    }
                }


                // The cheapest ticket.
                FareTicket bestFareTicket = planTripFareTickets.get(bestFareTicketIndex);

                // Only non-walking segments count for the stop check.
                ArrayList<SubPlanTrip> busesSubPlanTrips = new ArrayList<>();
                for (SubPlanTrip spt2 : planTripSelected.getSegments()) {
                    if (spt2.getMeanOfTransp() != SubPlanTrip.MeansOfTransport.Walking) {
                        busesSubPlanTrips.add(spt2);
                    }
                }
                // The price shows only when the ticket starts at the first boarding stop and ends
                // at the last alighting stop.
                if (busesSubPlanTrips.size() > 0 && busesSubPlanTrips.get(0).getPassings().size() > 0 && busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().size() > 0 && bestFareTicket.getTickets().size() > 0) {
                    // Tem de bater certo os stops iniciais e finais
                    if (busesSubPlanTrips.get(0).getPassings().get(0).getStopId() == bestFareTicket.getTickets().get(0).getFrom() && busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().get(busesSubPlanTrips.get(busesSubPlanTrips.size() - 1).getPassings().size() - 1).getStopId() == bestFareTicket.getTickets().get(bestFareTicket.getTickets().size() - 1).getTo()) {
                        // Shown as the ticket's own price text.
                        headerTripPrice.setText(bestFareTicket.getPriceString());
                    }
                }
            }

            // Emptied for the new trip.
            planTripMarkersDetails.clear();
            RecyclerView planRouteDetailsList = mFragment.getView().findViewById(R.id.plan_route_details_recyclerView);
            // Adapter built over the trip's segments, with null for its first argument.
            PlanRouteDetailsAdapter planRouteDetailsAdapter = new PlanRouteDetailsAdapter(null, mFragment.requireContext(), planTripSelected.getSegments());
            planRouteDetailsAdapter.submitList(planTripSelected.getSegments());

            // Either way the new adapter is set.
            if (planRouteDetailsList.getAdapter() != null) {
                planRouteDetailsList.setAdapter(planRouteDetailsAdapter);
                planRouteDetailsAdapter.notifyDataSetChanged();
            } else {
                planRouteDetailsList.setAdapter(planRouteDetailsAdapter);
            }

            // Arms the one-shot listener below.
            isLoadingLayout = true;
            // The first layout hides the loading circle.
            planRouteDetailsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Reads and clears the shared flag.
                    if (MapsFragment.isLoadingLayout) {
                        loadingCircle.setVisibility(View.INVISIBLE);
                        MapsFragment.isLoadingLayout = false;
                    }
                    planRouteDetailsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Arranges the screen for the details.
            stateController.controlState();
        }
    }
}
