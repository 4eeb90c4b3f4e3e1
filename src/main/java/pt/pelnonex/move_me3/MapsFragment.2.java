package pt.pelnonex.move_me3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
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
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.models.PassingInfoModel;
import pt.pelnonex.move_me3.models.PathModel;
import pt.pelnonex.move_me3.models.PlaceModel;
import pt.pelnonex.move_me3.models.TripModel;
import pt.pelnonex.move_me3.models.VehicleModel;
import pt.pelnonex.move_me3.util.GestureListener;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * Map screen covering location tracking, stop search, bottom sheet tabs and departure/arrival
 * route planning. All its state is static, so it outlives one fragment instance; onViewCreated
 * reassigns most of it each time the view is created.
 */
public class MapsFragment extends Fragment implements
        OnMapReadyCallback,
        LocationListener,
        SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener,
        SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener,
        MainActivity.BackPressedListener {
    public static Fragment mFragment;

    // Basic Map references
    // ---------------------------------------------------------------------------------------------
    public static GoogleMap mMap;

    // Models && Controllers
    // ---------------------------------------------------------------------------------------------
    public static PlaceController placeController;

    public static PathController pathController;

    public static ProvidersLogosController providersLogosController;

    public static TripController tripController;

    public static PassingInfoController passingInfoController;

    public static NotificationController notificationController;

    public static VehicleController vehicleController;

    public static ProviderController providerController;

    public static StateController stateController;

    public static Request request;

    public static Bitmap departureBitmap;

    public static Bitmap arrivalBitmap;

    // User location and/or user city specified on preferences
    // ---------------------------------------------------------------------------------------------
    public static LatLng userLocation;

    public static LatLng userCityLocation;

    public static Marker userPositionMapPoint;

    public static String userCity;

    public static boolean useUserLocation = false;

    // Stops points in line
    // ---------------------------------------------------------------------------------------------
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------
    public static List<Place> nearStops = new ArrayList<>();

    public static List<Place> searchedStops = new ArrayList<>();

    // Bottom Sheet & Tabs handle
    // ---------------------------------------------------------------------------------------------
    public static String mInitTab = "";
    /**
     * Tab names used in this file are "NearStops" and "PlanRoute".
     */
    public static String mCurrentTab = "";
    public static String mPrevTab = "";

    // Places search
    public static AutocompleteSessionToken autocompleteSessionToken;
    public static PlacesClient placesClient;
    public static String searchText = "";
    public static boolean isToSearch = false;

    public static boolean isInit = true;
    public static boolean isToLoadOnMap = false;
    public static boolean isDeparture = false;
    public static boolean isArrival = false;

    /**
     * Temporary markers are points placed but not yet confirmed. The select button copies them
     * into the committed departure and arrival markers.
     */
    public static Marker tempDepartureMapPoint;
    public static Marker tempArrivalMapPoint;
    public static Marker departureMapPoint;
    public static Marker arrivalMapPoint;

    public static Place arrivalPlaceSelected;
    public static Place departurePlaceSelected;

    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(requireContext(), KeyString.PREFERENCE_NAME);
        GsonMapper gsonMapper = new GsonMapper();

        // set initialization variables
        isInit = true;
        userCity = "Ave";
        // Static handle that later code uses to reach resources, e.g. the polyline colour and the
        // display metrics.
        mFragment = MapsFragment.this;

        // Loading providers logos
        providersLogosController = new ProvidersLogosController(requireContext());

        loadProvidersLogos();

        // Loading all networks
        providerController = new ProviderController(requireContext());

        loadAllProviders();

        // Initialize map
        // -----------------------------------------------------------------------------------------
        view.findViewById(R.id.map).setVisibility(View.INVISIBLE);

        // The map stays invisible until the first location result, which makes it visible.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // The map is delivered asynchronously to onMapReady; the listeners set up below use mMap.
        mapFragment.getMapAsync(this);

        // Load user location or user city location
        // -----------------------------------------------------------------------------------------
        if (sharedPreferenceManager.containsKey(KeyString.USER_CITY)) {
            // Falls back to "Ave" both when no value is stored and when the stored value is null.
            userCity = sharedPreferenceManager.getValue(KeyString.USER_CITY, "Ave");
            userCity = (userCity == null) ? "Ave" : userCity;
            getUserCityLocation();
        }

        // Set initial stop points
        // -----------------------------------------------------------------------------------------
        setInitialStops();

        // Set user location
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // The MissingPermission lint is suppressed because updates are requested only after this
        // check passes.
        int permissionCheck = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // current loc
            LocationRequest mLocationRequest = LocationRequest.create();
            // Updates every 10 s, never faster than every 3 s, at high accuracy.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(3000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Callbacks arrive on the main looper because they touch the map and views.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    // An empty result falls back to userCityLocation, so that value is needed
                    // before the first update arrives.
                    if (locationResult.getLocations().size() > 0) {
                        // userLocation is read right after this call for the camera move and the
                        // marker.
                        MapsFragment.this.onLocationChanged(locationResult.getLastLocation());
                        // Zooms to 17 on every update while isInit is true; nothing in this method
                        // clears it.
                        if (isInit) {
                            view.findViewById(R.id.map).setVisibility(View.VISIBLE);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
                        }

                        // Only one user position marker exists: the old one is removed before the
                        // new one is added on each update.
                        if (userPositionMapPoint != null)
                            userPositionMapPoint.remove();

                        userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                                .position(userLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                                .anchor(0.5f, 0.5f)
                        );
                    } else {
                        if (isInit) {
                            view.findViewById(R.id.map).setVisibility(View.VISIBLE);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
                        } else {
                            // Outside the initial phase the current zoom is kept.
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
            // Both tabs start from the saved value, default "NearStops"; an empty mPrevTab means
            // there is no previous tab.
            mInitTab = sharedPreferenceManager.getValue(KeyString.BOTTOM_SHEET_TAB, "NearStops");
            mCurrentTab = sharedPreferenceManager.getValue(KeyString.BOTTOM_SHEET_TAB, "NearStops");
            mPrevTab = "";
        }

        // Runs after any saved tab has been restored into mCurrentTab.
        bottomSheetContentInflator();

        // Initialize the PlacesClient
        // -----------------------------------------------------------------------------------------
        Places.initialize(requireActivity().getApplicationContext(), getResources().getString(R.string.google_maps_key));

        // Create a new PlacesClient instance
        placesClient = Places.createClient(requireActivity().getApplicationContext());
        autocompleteSessionToken = AutocompleteSessionToken.newInstance();

        // bottom sheet gesture listener script
        // -----------------------------------------------------------------------------------------
        GestureDetector gestureDetector = new GestureDetector(requireContext(), new GestureListener());

        final LinearLayout bottomSheetView = view.findViewById(R.id.bottom_sheet_container);

        // Returning true consumes every touch on the sheet: the gesture detector sees it and the
        // view's own touch handling does not run.
        bottomSheetView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        LinearLayout bottomSheetContentContainer = view.findViewById(R.id.bottom_sheet_content_container);

        bottomSheetContentContainer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // Setting up models and controllers
        PlaceModel placeModel = new PlaceModel(requireContext(), gsonMapper);
        PathModel pathModel = new PathModel(requireContext(), gsonMapper);
        VehicleModel vehicleModel = new VehicleModel(requireContext(), gsonMapper);
        TripModel tripModel = new TripModel(requireContext(), gsonMapper);
        PassingInfoModel passingInfoModel = new PassingInfoModel(requireContext(), gsonMapper);
        placeController = new PlaceController(requireContext(), placeModel);
        passingInfoController = new PassingInfoController(requireContext(), passingInfoModel);
        pathController = new PathController(requireContext(), pathModel);
        tripController = new TripController(requireContext(), tripModel);
        // Receives userCity after any saved city has replaced the "Ave" default.
        notificationController = new NotificationController(requireContext(), userCity);
        vehicleController = new VehicleController(requireContext(), vehicleModel);

        // Set general buttons
        // -----------------------------------------------------------------------------------------
        Button recenterButton = view.findViewById(R.id.recenter_button);

        // Falls back to the city location when no device location is known.
        recenterButton.setOnClickListener(v -> {
            if (userLocation != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
            } else
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
        });

        Button backButton = view.findViewById(R.id.back_button);

        backButton.setOnClickListener(v -> {
            goBack();
        });

        // Set plan route screen buttons
        // -----------------------------------------------------------------------------------------
        RelativeLayout reloadPlanRouteLayout = view.findViewById(R.id.reload_plan_route_layout);

        Button planRouteButton = view.findViewById(R.id.plan_route_button);

        // Requests a trip for the current tab, then hides the plan and back buttons and shows the
        // reload button in their place.
        planRouteButton.setOnClickListener(v -> {
            requestToCalculateTrip();

            calculateTrip(mCurrentTab);

            (view.findViewById(R.id.plan_route_button_layout)).setVisibility(View.GONE);

            (view.findViewById(R.id.back_button_layout)).setVisibility(View.GONE);

            reloadPlanRouteLayout.setVisibility(View.VISIBLE);
        });

        // Set search bar
        // -----------------------------------------------------------------------------------------
        AutoCompleteTextView inputSearch = (AutoCompleteTextView) view.findViewById(R.id.input_search);

        // Debounced searches run only while this is true. It is set on focus or click and cleared
        // when focus leaves.
        inputSearch.setOnFocusChangeListener((v, b) -> isToSearch = b);
        inputSearch.setOnClickListener(v -> isToSearch = true);

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Debounce: every edit cancels the pending Timer and starts a new one, so a search
            // runs only once typing has paused for DELAY (1000 ms). A cancelled Timer cannot
            // schedule again, hence the new instance. The task runs on the Timer's background
            // thread, not the main thread.
            Timer timer = new Timer();

            final long DELAY = 1000; // in ms

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable e) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            public void run() {
                                // Empty text never triggers a search, so clearing the field leaves
                                // searchText at the last non-empty query.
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

        Button clearSearchButton = (Button) view.findViewById(R.id.clear_search_button);

        clearSearchButton.setOnClickListener(v -> {
            // This edit schedules a debounced task, which then does nothing because the text is
            // empty.
            inputSearch.setText("");
            inputSearch.dismissDropDown();
        });

        // Set custom "select" button positioned on center of the screen
        LinearLayout centerLocationLayout = view.findViewById(R.id.center_map_location_layout);

        // Set departure & arrival choose department button
        RelativeLayout selectPlanRouteLayout = view.findViewById(R.id.select_plan_route_layout);

        // Set plan route layout
        RelativeLayout planRouteLayout = (RelativeLayout) view.findViewById(R.id.plan_route_button_layout);

        // Set bottom sheet container and page view
        CoordinatorLayout bottomSheetCoordinator = (CoordinatorLayout) view.findViewById(R.id.bottom_sheet_coordinator);

        // Not hideable by default; the clear-point buttons turn this on to hide the sheet.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheetView);

        sheetBehavior.setHideable(false);

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Starts as collapsed; onSlide compares against it to detect a crossing.
            private int lastSlideState = BottomSheetBehavior.STATE_COLLAPSED;

            private void setHalfHeight() {
                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();

                TypedValue outValue = new TypedValue();

                // The ratio is a float dimension resource, read with resolveRefs set to true.
                getResources().getValue(R.dimen.bottom_sheet_ratio, outValue, true);

                float ratio = outValue.getFloat();

                // e.g. a 1600 px coordinator with a ratio of 0.5 gives an 800 px sheet.
                layoutParams.height = (int) (bottomSheetCoordinator.getHeight() * ratio);

                bottomSheetView.setLayoutParams(layoutParams);
            }

            private void setFullHeight() {
                int maxOffset = (int) getResources().getDimension(R.dimen.bottom_sheet_offset);
                int height = bottomSheetCoordinator.getHeight();
                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
                // e.g. a 1600 px coordinator and a 200 px offset give a 1400 px sheet.
                layoutParams.height = height - maxOffset;
                bottomSheetView.setLayoutParams(layoutParams);
            }

            @Override
            public void onStateChanged(@NonNull View view, int i) {
                switch (i) {
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        setHalfHeight();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        setFullHeight();
                        break;
                    default:
                        break;
                }

                // Shared with onSlide, so a settled state also counts as the last state when the
                // next drag starts.
                lastSlideState = i;
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                TypedValue outValue = new TypedValue();

                getResources().getValue(R.dimen.bottom_sheet_ratio, outValue, true);

                float ratio = outValue.getFloat();

                int slideState;

                // v is the slide offset. Below the ratio counts as collapsed, at or above it as
                // half expanded. Only these two values are produced here, so in the switch below
                // HALF_EXPANDED falls to the default branch and sets the full height.
                if (v < ratio) {
                    slideState = BottomSheetBehavior.STATE_COLLAPSED;
                } else {
                    slideState = BottomSheetBehavior.STATE_HALF_EXPANDED;
                }

                // The height is reset only when the drag crosses the ratio, not on every slide
                // event.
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

                lastSlideState = slideState;
            }
        });

        Button clearDeparturePointButton = (Button) view.findViewById(R.id.clear_search_departure_point_button);

        clearDeparturePointButton.setOnClickListener(v -> {
            reloadPlanRouteLayout.setVisibility(View.GONE);

            selectPlanRouteLayout.setVisibility(View.GONE);

            planRouteLayout.setVisibility(View.GONE);

            centerLocationLayout.setVisibility(View.GONE);

            // The sheet is created non-hideable; it must be made hideable before STATE_HIDDEN can
            // be applied.
            sheetBehavior.setHideable(true);

            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            (view.findViewById(R.id.progress_bar)).setVisibility(View.INVISIBLE);

            // Only the lists are emptied here; the markers they held are removed from the map by
            // mMap.clear() below.
            calculatedTripsSelectedLineStops.clear();
            planTripMarkers.clear();

            if (tempDepartureMapPoint != null) {
                tempDepartureMapPoint.remove();
                tempDepartureMapPoint = null;
            }

            mPrevTab = mCurrentTab;

            mCurrentTab = "PlanRoute";

            useUserLocation = false;

            resetPlanRouteAutoCompleteList();

            AutoCompleteTextView departureLocationSearch = (AutoCompleteTextView) view.findViewById(R.id.departure_point);

            SearchBarDropdownAdapter autoCompleteAdapter = new SearchBarDropdownAdapter(
                    requireContext(),
                    R.layout.search_bar_dropdown_list_layout,
                    searchedStops
            );

            departureLocationSearch.setText("");
            departureLocationSearch.setAdapter(autoCompleteAdapter);
            departureLocationSearch.dismissDropDown();

            // Resets the committed departure; its marker is removed by the map clear below.
            departurePlaceSelected = null;
            departureMapPoint = null;

            isToLoadOnMap = false;

            // Removes every marker and polyline, including the user position marker and the
            // markers whose lists were emptied above. The location callback adds the user marker
            // back on its next result, and the lines below restore the rest.
            mMap.clear();

            // Show the user city location when no user location is known
            if (userLocation == null)
                userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(userCityLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f)
                );

            // Keep the arrival point on the map
            if (tempArrivalMapPoint != null || arrivalMapPoint != null) {
                // Re-adds the arrival marker after the map clear. It prefers the unconfirmed
                // temporary point over the committed one, and always stores the result as the
                // temporary point.
                tempArrivalMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(tempArrivalMapPoint == null ? arrivalMapPoint.getPosition() : tempArrivalMapPoint.getPosition())
                        .title(tempArrivalMapPoint == null ? arrivalMapPoint.getTitle() : tempArrivalMapPoint.getTitle())
                        .icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap))
                        .anchor(0.5f, 0.5f)
                );
            }
        });

        Button clearArrivalPointButton = (Button) view.findViewById(R.id.clear_search_arrival_point_button);

        clearArrivalPointButton.setOnClickListener(v -> {
            reloadPlanRouteLayout.setVisibility(View.GONE);

            selectPlanRouteLayout.setVisibility(View.GONE);

            planRouteLayout.setVisibility(View.GONE);

            centerLocationLayout.setVisibility(View.GONE);

            sheetBehavior.setHideable(true);

            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            (view.findViewById(R.id.progress_bar)).setVisibility(View.INVISIBLE);

            calculatedTripsSelectedLineStops.clear();
            planTripMarkers.clear();

            if (tempArrivalMapPoint != null) {
                tempArrivalMapPoint.remove();
                tempArrivalMapPoint = null;
            }

            mPrevTab = mCurrentTab;

            mCurrentTab = "PlanRoute";

            centerLocationLayout.setVisibility(View.GONE);

            useUserLocation = false;

            resetPlanRouteAutoCompleteList();

            AutoCompleteTextView arrivalLocationSearch = (AutoCompleteTextView) view.findViewById(R.id.arrival_point);

            SearchBarDropdownAdapter autoCompleteAdapter = new SearchBarDropdownAdapter(
                    requireContext(),
                    R.layout.search_bar_dropdown_list_layout,
                    searchedStops
            );

            arrivalLocationSearch.setText("");
            arrivalLocationSearch.setAdapter(autoCompleteAdapter);
            arrivalLocationSearch.dismissDropDown();

            // Resets the committed arrival; its marker is removed by the map clear below.
            arrivalPlaceSelected = null;
            arrivalMapPoint = null;

            isToLoadOnMap = false;

            mMap.clear();

            // Show the user city location when no user location is known
            if (userLocation == null)
                userPositionMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(userCityLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location))
                        .anchor(0.5f, 0.5f)
                );

            if (tempDepartureMapPoint != null || departureMapPoint != null) {
                // Re-adds the departure marker after the map clear. It prefers the temporary point
                // over the committed one and stores the result as the temporary point.
                tempDepartureMapPoint = mMap.addMarker(new MarkerOptions()
                        .position(tempDepartureMapPoint == null ? departureMapPoint.getPosition() : tempDepartureMapPoint.getPosition())
                        .title(tempDepartureMapPoint == null ? departureMapPoint.getTitle() : tempDepartureMapPoint.getTitle())
                        .icon(BitmapDescriptorFactory.fromBitmap(departureBitmap))
                        .anchor(0.5f, 0.5f)
                );
            }
        });

        Button selectPointButton = (Button) view.findViewById(R.id.select_plan_route_button);

        selectPointButton.setOnClickListener(v -> {
            AutoCompleteTextView departureLocation1 = (AutoCompleteTextView) view.findViewById(R.id.departure_point);
            AutoCompleteTextView arrivalLocation1 = (AutoCompleteTextView) view.findViewById(R.id.arrival_point);

            // Departure takes precedence: one press commits at most one point, the departure point
            // if both flags are set.
            if (isDeparture) {
                if (tempDepartureMapPoint != null) {
                    // Six decimals per axis, e.g. "41.538000, -8.615000". String.format uses the
                    // default locale, so the decimal separator follows it. A point is committed
                    // only when a temporary marker exists; otherwise isDeparture stays set.
                    departureLocation1.setText(String.format("%.6f", tempDepartureMapPoint.getPosition().latitude) + ", " + String.format("%.6f", tempDepartureMapPoint.getPosition().longitude));
                    departureMapPoint = tempDepartureMapPoint;
                    isDeparture = false;
                }
            } else {
                if (isArrival) {
                    if (tempArrivalMapPoint != null) {
                        arrivalLocation1.setText(String.format("%.6f", tempArrivalMapPoint.getPosition().latitude) + ", " + String.format("%.6f", tempArrivalMapPoint.getPosition().longitude));
                        arrivalMapPoint = tempArrivalMapPoint;
                        isArrival = false;
                    }
                }
            }

            selectPlanRouteLayout.setVisibility(View.GONE);

            planRouteLayout.setVisibility(View.GONE);

            centerLocationLayout.setVisibility(View.GONE);

            useUserLocation = false;

            isToLoadOnMap = false;

            List<LatLng> polyLinePoints = new ArrayList<>();

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            // The line is drawn only when both ends are known. That means a committed departure
            // marker with a selected arrival place or marker, or a committed arrival marker with a
            // selected departure place. Place coordinates are read as X = latitude, Y = longitude.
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

            // LatLngBounds.Builder.build() throws if nothing was included. Points and bounds are
            // always added together, so a non-empty point list means at least two positions were
            // included.
            if (!polyLinePoints.isEmpty()) {
                (view.findViewById(R.id.plan_route_button_layout)).setVisibility(View.VISIBLE);
                PolylineOptions polylineOptions = new PolylineOptions().addAll(polyLinePoints).clickable(true).color(mFragment.getResources().getColor(R.color.opt_red));
                mMap.addPolyline(polylineOptions);
                LatLngBounds latLngBounds = bounds.build();
                int width = mFragment.getResources().getDisplayMetrics().widthPixels;

                // Padding is 10% of the screen width, e.g. 108 px on a 1080 px wide display.
                int paddingMapUnits = (int) (width * 0.1);

                // Uses the full display size, not the map view size, as the area to fit.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                        latLngBounds,
                        width,
                        mFragment.getResources().getDisplayMetrics().heightPixels,
                        paddingMapUnits
                );

                mMap.animateCamera(cu);
            }
        });

        stateController = new StateController();

        TextView searchHereButton = (TextView) view.findViewById(R.id.search_here_button);

        searchHereButton.setOnClickListener(v -> {
            // Set to null rather than emptied, so code reading nearStops afterwards must handle
            // null.
            nearStops = null;
            mPrevTab = mCurrentTab;
            mCurrentTab = "NearStops";
            bottomSheetContentInflator();
            stateController.controlState();
        });

        TextView reloadPlanRouteButton = (TextView) view.findViewById(R.id.reload_plan_route_button);

        // Repeats the trip request without touching the plan route button layout.
        reloadPlanRouteButton.setOnClickListener(v -> {
            (view.findViewById(R.id.back_button_layout)).setVisibility(View.GONE);
            requestToCalculateTrip();
            calculateTrip(mCurrentTab);
        });

        // init filter list options
        setFilterListOptions();

        // Both marker icons are 40x40 px, scaled without filtering, and the drawables must be
        // BitmapDrawables for the cast. They are created last, but only click listeners read them,
        // and those run after this method returns.
        departureBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.stop_in_line_selected)).getBitmap(), 40, 40, false);

        arrivalBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.stop_in_line_white_center)).getBitmap(), 40, 40, false);
    }
}
