/*
 * Shows and hides the map screen's widgets, and resets shared map state, for whichever tab name
 * MapsFragment.mCurrentTab holds each time controlState() is called. The constructor looks up
 * every view once from the fragment's root view. Each switch case then sets visibility,
 * bottom-sheet state, layout anchors and static flags on MapsFragment, which this class reads and
 * writes as its shared state. Entering the PlanRoute tab also attaches listeners to the departure
 * and arrival fields, the swap icon, the time-filter list and the filter panel. Those listeners
 * later drive searches, marker placement and trip requests through MapsFragment's static methods.
 * NearStops entry is delegated to controlNearStops, which either rebuilds the stop list with
 * passing times or asks for nearby stops.
 */
package pt.pelnonex.move_me3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.SearchBarDropdownAdapter;
import pt.pelnonex.move_me3.datatypes.ChooseMapPlace;
import pt.pelnonex.move_me3.datatypes.FilterOptions;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.dialogs.PlanTripTimeFilterDialog;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * Fields are filled once, in the constructor, and hold the view objects that existed at that
 * moment. Every controlState call toggles those same objects, so the instance is tied to the
 * fragment view it was built from.
 */
public class StateController {
    /**
     * Created anew on each entry into PlanRoute and into NearStops. The filter-options button
     * listener set up in PlanRoute reads this field only when it is clicked, so it uses whichever
     * manager was assigned last.
     */
    private SharedPreferenceManager preferenceManager;
    private float pxSize;
    private ViewGroup.LayoutParams viewGroupParams;
    /**
     * Scratch reference reused by several cases. getLayoutParams returns the view's own params
     * object, so a rule added through this field stays on the view. Adding BELOW again replaces
     * the earlier anchor, which is how the recenter button moves between the stop search bar and
     * the trip search panel.
     */
    private RelativeLayout.LayoutParams relativeLayoutParams;

    //Layout Containers
    private LinearLayout centerMapIconContainer;
    /**
     * Parent of the bottom sheet. bottomSheetBehavior is taken from it, so its visibility and the
     * behavior's state are managed side by side in each case.
     */
    private LinearLayout bottomSheetContainer;
    private LinearLayout planTripSearchContainer;
    private LinearLayout planTripFiltersContainer;
    private LinearLayout planTripTimeFiltersOptionsButton;
    private LinearLayout planTripFiltersOptionsButton;
    private LinearLayout planTripTimeFiltersOptionsContainer;
    private LinearLayout planTripFiltersOptionsContainer;
    private LinearLayout planTripFiltersPathTypeTabContainer;
    private LinearLayout planTripFiltersPathTypeListContainer;
    private LinearLayout planTripFiltersPathTypeFastestPathContainer;
    private LinearLayout planTripFiltersPathTypeWalkingPathContainer;
    private LinearLayout planTripFiltersPathTypeTranshipmentPathContainer;
    private LinearLayout bottomSheetLoadingContainer;
    private LinearLayout bottomSheetNoResultsContainer;
    private LinearLayout bottomSheetContentContainer;
    private LinearLayout bottomSheetDescriptionContainer;
    private RelativeLayout nearStopsSearchBarContainer;
    private RelativeLayout backButtonContainer;
    private RelativeLayout recenterButtonContainer;
    private RelativeLayout planRouteChoosePointContainer;
    private RelativeLayout planRouteButtonContainer;
    private RelativeLayout tutorialContainer;
    private RelativeLayout searchHereContainer;
    private RelativeLayout reloadPlanRouteContainer;
    /**
     * Every case sets this to INVISIBLE rather than GONE, so the spinner keeps its space in the
     * layout while hidden.
     */
    private ProgressBar loadingCircle;

    //Layout Views
    private TextView bottomSheetNoResultsText;
    private TextView planTripTimeFiltersChoosen;
    private ImageView centerMapIcon;
    private ImageView planRouteSwitchIcon;
    private ImageView planTripFiltersPathTypeFastestPath;
    private ImageView planTripFiltersPathTypeWalkingPath;
    private ImageView planTripFiltersPathTypeTranshipmentPath;
    /**
     * Stop search field of the NearStops, Historic, Favorites, PassingTimes and Line tabs. The
     * plan-trip tabs hide it in favour of the two route fields below.
     */
    private AutoCompleteTextView stopSearch;
    private AutoCompleteTextView planRouteDepartureSearch;
    private AutoCompleteTextView planRouteArrivalSearch;
    private Button recenterInMapButton;
    private Button goBackButton;
    private Button clearSearchButton;
    private Button clearPlanRouteDepartureButton;
    private Button clearPlanRouteArrivalButton;
    private Button planRouteChoosePointButton;
    private Button planRouteButton;
    /**
     * Rows come from MapsFragment.contentForTimeFilter, and the dates that go with them from
     * valuesForTimeFilter at the same index. PlanRoute rebuilds both lists on entry.
     */
    private ListView planRouteTimeFiltersList;

    // The search fields' text watchers are added on the first entry into PlanRoute only, as each
    // one added would search the typed text again.
    private boolean planRouteWatchersAdded;

    /**
     * Shared by every case except NearStops. Cases set its state (collapsed, half expanded,
     * hidden) and its hideable flag. controlNearStops fetches the behavior again from the same
     * container instead of using this field.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    private Resources r;

    /**
     * MapsFragment.mFragment must already have a created view. Every lookup calls getView(), and a
     * null root would throw on the first findViewById. The tutorial overlay is hidden before
     * anything else, so it never shows once this controller exists.
     */
    public StateController() {
        //Defaults
        tutorialContainer = MapsFragment.mFragment.getView().findViewById(R.id.tutorialLayout); tutorialContainer.setVisibility(View.GONE);

        //Containers
        centerMapIconContainer = MapsFragment.mFragment.getView().findViewById(R.id.center_map_location_layout);
        bottomSheetContainer = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_container);
        planTripSearchContainer = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_layout);
        planTripFiltersContainer = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_filters_layout);
        planTripTimeFiltersOptionsButton = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_time_filters_button);
        planTripFiltersOptionsButton = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_filters_button);
        planTripTimeFiltersOptionsContainer = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_time_filters_list);
        planTripFiltersOptionsContainer = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_filters_list);
        planTripFiltersPathTypeTabContainer = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type);
        planTripFiltersPathTypeListContainer = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_options);
        planTripFiltersPathTypeFastestPathContainer = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_fastest_path_layout);
        planTripFiltersPathTypeWalkingPathContainer = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_walking_path_layout);
        planTripFiltersPathTypeTranshipmentPathContainer = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_transhipment_layout);
        bottomSheetLoadingContainer = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        bottomSheetNoResultsContainer = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        bottomSheetContentContainer = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        bottomSheetDescriptionContainer = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_description_container);
        nearStopsSearchBarContainer = MapsFragment.mFragment.getView().findViewById(R.id.searchbar_layout);
        backButtonContainer = MapsFragment.mFragment.getView().findViewById(R.id.back_button_layout);
        recenterButtonContainer = MapsFragment.mFragment.getView().findViewById(R.id.recenter_layout);
        planRouteChoosePointContainer = MapsFragment.mFragment.getView().findViewById(R.id.select_plan_route_layout);
        planRouteButtonContainer = MapsFragment.mFragment.getView().findViewById(R.id.plan_route_button_layout);
        searchHereContainer = MapsFragment.mFragment.getView().findViewById(R.id.search_here_layout);
        reloadPlanRouteContainer = MapsFragment.mFragment.getView().findViewById(R.id.reload_plan_route_layout);
        loadingCircle = MapsFragment.mFragment.getView().findViewById(R.id.progress_bar);

        //Views
        bottomSheetNoResultsText = MapsFragment.mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        planTripTimeFiltersChoosen = MapsFragment.mFragment.getView().findViewById(R.id.plan_trip_time_filters_choosen);
        centerMapIcon = MapsFragment.mFragment.getView().findViewById(R.id.center_map_location);
        planRouteSwitchIcon = MapsFragment.mFragment.getView().findViewById(R.id.switch_icon);
        planTripFiltersPathTypeFastestPath = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_fastest_path);
        planTripFiltersPathTypeWalkingPath = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_walking_path);
        planTripFiltersPathTypeTranshipmentPath = MapsFragment.mFragment.getView().findViewById(R.id.filter_options_list_path_type_transhipment);
        stopSearch = MapsFragment.mFragment.getView().findViewById(R.id.input_search);
        planRouteDepartureSearch = MapsFragment.mFragment.getView().findViewById(R.id.departure_point);
        planRouteArrivalSearch = MapsFragment.mFragment.getView().findViewById(R.id.arrival_point);
        recenterInMapButton = MapsFragment.mFragment.getView().findViewById(R.id.recenter_button);
        goBackButton = MapsFragment.mFragment.getView().findViewById(R.id.back_button);
        clearSearchButton = MapsFragment.mFragment.getView().findViewById(R.id.clear_search_button);
        clearPlanRouteDepartureButton = MapsFragment.mFragment.getView().findViewById(R.id.clear_search_departure_point_button);
        clearPlanRouteArrivalButton = MapsFragment.mFragment.getView().findViewById(R.id.clear_search_arrival_point_button);
        planRouteChoosePointButton = MapsFragment.mFragment.getView().findViewById(R.id.select_plan_route_button);
        planRouteButton = MapsFragment.mFragment.getView().findViewById(R.id.plan_route_button);
        planRouteTimeFiltersList = MapsFragment.mFragment.getView().findViewById(R.id.time_filter_options_list);

        // BottomSheetBehavior.from needs the container to sit directly in a CoordinatorLayout with
        // a BottomSheetBehavior on its layout params. Otherwise it throws IllegalArgumentException
        // and construction fails.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);

        r = MapsFragment.mFragment.getResources();
    }

    /**
     * Method used to control visibility of UI elements
     */
    public void controlState() {
        // The tab name is compared as an exact string. A name with no matching case changes
        // nothing, and a null mCurrentTab makes the switch throw a NullPointerException.
        switch (MapsFragment.mCurrentTab) {
            case ("Historic"):
                centerMapIconContainer.setVisibility(View.VISIBLE);
                nearStopsSearchBarContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                stopSearch.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.VISIBLE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                // The sheet content is inflated before the anchor and visibility changes below,
                // and before loadHist fills it.
                MapsFragment.bottomSheetContentInflator();
                // Moves the recenter button under the stop search bar. PlanRoute anchors it under
                // the trip search panel instead, so leaving PlanRoute for this tab has to reset it
                // here.
                relativeLayoutParams = (RelativeLayout.LayoutParams) recenterButtonContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.BELOW, nearStopsSearchBarContainer.getId());
                recenterButtonContainer.requestLayout();
                reloadPlanRouteContainer.setVisibility(View.GONE);
                searchHereContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planTripFiltersContainer.setVisibility(View.GONE);
                planTripTimeFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsContainer.setVisibility(View.GONE);
                planTripSearchContainer.setVisibility(View.GONE);
                backButtonContainer.setVisibility(View.GONE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                planRouteSwitchIcon.setVisibility(View.GONE);
                planRouteDepartureSearch.setVisibility(View.GONE);
                planRouteArrivalSearch.setVisibility(View.GONE);
                clearPlanRouteDepartureButton.setVisibility(View.GONE);
                clearPlanRouteArrivalButton.setVisibility(View.GONE);
                planRouteChoosePointButton.setVisibility(View.GONE);
                planRouteButton.setVisibility(View.GONE);
                // Records Historic as the tab to start from. controlNearStops and Favorites write
                // their own names to the same field.
                MapsFragment.mInitTab = "Historic";
                // With isToMoveOnMap true, other MapsFragment code is allowed to react to camera
                // moves. PassingTimes, PlanRoute and Line set it false.
                MapsFragment.isToMoveOnMap = true;
                // Clearing the first-load flag means a later NearStops entry takes the non-initial
                // branch of controlNearStops. That branch reuses or reloads nearStops instead of
                // ordering favourites first.
                if(MapsFragment.isInit){
                    MapsFragment.isInit = false;
                }
                MapsFragment.loadHist();
                // Only reached after loadHist has been called, so the sheet opens half way over
                // the history content.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                break;
            case ("NearStops"):
                controlNearStops();
                break;
            case ("PassingTimes"):
                nearStopsSearchBarContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                backButtonContainer.setVisibility(View.VISIBLE);
                goBackButton.setVisibility(View.VISIBLE);
                stopSearch.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.VISIBLE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                reloadPlanRouteContainer.setVisibility(View.GONE);
                centerMapIconContainer.setVisibility(View.GONE);
                searchHereContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planTripFiltersContainer.setVisibility(View.GONE);
                planTripTimeFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsContainer.setVisibility(View.GONE);
                planTripSearchContainer.setVisibility(View.GONE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                planRouteSwitchIcon.setVisibility(View.GONE);
                planRouteDepartureSearch.setVisibility(View.GONE);
                planRouteArrivalSearch.setVisibility(View.GONE);
                clearPlanRouteDepartureButton.setVisibility(View.GONE);
                clearPlanRouteArrivalButton.setVisibility(View.GONE);
                planRouteChoosePointButton.setVisibility(View.GONE);
                planRouteButton.setVisibility(View.GONE);
                // Stops camera moves from triggering other map work while passing times for a stop
                // are on screen.
                MapsFragment.isToMoveOnMap = false;
                bottomSheetNoResultsContainer.setVisibility(View.GONE);

                // Markers for the near-stop list are drawn only when the user arrived here from a
                // Line and the list is non-empty. getCoordX is used as latitude and getCoordY as
                // longitude, the order LatLng expects.
                if(!MapsFragment.nearStops.isEmpty() && MapsFragment.cameFromLine){
                    for(Place stop : MapsFragment.nearStops) {
                        // The cast below needs ic_stop_in_map to resolve to a BitmapDrawable. The
                        // bitmap is scaled to 100 by 100 pixels with no filtering, and the marker
                        // is anchored at its centre so it sits on the stop's position.
                        Drawable drawable = MapsFragment.mFragment.getResources().getDrawable(R.drawable.ic_stop_in_map);
                        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 100,100, false);
                        MapsFragment.mMap.addMarker(new MarkerOptions().position(new LatLng(stop.getCoordX(),stop.getCoordY())).title(stop.getName()).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).anchor(0.5f,0.5f));
                    }
                    // Reset so that a second PassingTimes entry without a new Line visit does not
                    // draw the same markers again.
                    MapsFragment.cameFromLine = false;
                }

                break;
            case ("PlanRoute"):
                planTripSearchContainer.setVisibility(View.VISIBLE);
                planTripFiltersContainer.setVisibility(View.VISIBLE);
                // The container is made visible here but set GONE further down in this case. The
                // later call wins, so the centre icon stays hidden until a "choose on map" entry
                // shows it.
                centerMapIconContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                planRouteDepartureSearch.setVisibility(View.VISIBLE);
                planRouteArrivalSearch.setVisibility(View.VISIBLE);
                clearPlanRouteDepartureButton.setVisibility(View.VISIBLE);
                clearPlanRouteArrivalButton.setVisibility(View.VISIBLE);
                planRouteSwitchIcon.setVisibility(View.VISIBLE);
                planTripTimeFiltersOptionsButton.setVisibility(View.VISIBLE);
                planTripFiltersOptionsButton.setVisibility(View.VISIBLE);
                planRouteChoosePointButton.setVisibility(View.VISIBLE);
                planRouteButton.setVisibility(View.VISIBLE);
                // Collapsed first and then hidden with the container further down. The sheet only
                // comes back when PlanRouteResult makes it visible and half expanded.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                reloadPlanRouteContainer.setVisibility(View.GONE);
                searchHereContainer.setVisibility(View.GONE);
                backButtonContainer.setVisibility(View.GONE);
                nearStopsSearchBarContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                stopSearch.setVisibility(View.GONE);
                bottomSheetContainer.setVisibility(View.GONE);
                centerMapIconContainer.setVisibility(View.GONE);
                // Clears every flag the listeners below use to tell which field is active. Until a
                // field gains focus, neither departure nor arrival is marked as being searched.
                MapsFragment.isToMoveOnMap = false;
                MapsFragment.isToLoadOnMap = false;
                MapsFragment.isToSearch = false;
                MapsFragment.isDeparture = false;
                MapsFragment.isArrival = false;
                MapsFragment.departurePlaceSelected = null; //Local onde a passlagem foi selecionada para ser Departure
                MapsFragment.arrivalPlaceSelected = null; //Local onde a passlagem foi selecionada para ser Arrive
                // Each marker is removed from the map before its field is nulled. The mMap.clear
                // call further down would also drop them, but the fields must not keep references
                // to markers that are gone.
                if(MapsFragment.departureMapPoint != null) MapsFragment.departureMapPoint.remove(); //Ponto de partida na mapa
                MapsFragment.departureMapPoint = null;
                if(MapsFragment.arrivalMapPoint != null) MapsFragment.arrivalMapPoint.remove(); //Ponto de chegada no mapa
                MapsFragment.arrivalMapPoint = null;
                MapsFragment.tempDepartureMapPoint = null;
                MapsFragment.tempArrivalMapPoint = null;
                if(MapsFragment.userPositionMapPoint != null) MapsFragment.userPositionMapPoint.remove(); //Ponto da posição atual no mapa
                MapsFragment.userPositionMapPoint = null;
                if(MapsFragment.selectedStopMapPoint != null) MapsFragment.selectedStopMapPoint.remove(); //Ponto da paragem onde saímos no mapa
                MapsFragment.selectedStopMapPoint = null;
                // The sheet must be hideable so the item-click listeners below can move it to
                // STATE_HIDDEN.
                bottomSheetBehavior.setHideable(true);
                // Only the arrival text is cleared. The departure field is filled below with the
                // first entry of searchedStops.
                planRouteArrivalSearch.setText("");

                // Anchors the recenter button under the trip search panel, replacing the BELOW
                // rule that the stop-search tabs set.
                relativeLayoutParams = (RelativeLayout.LayoutParams) recenterButtonContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.BELOW, planTripSearchContainer.getId());
                recenterButtonContainer.requestLayout();

                MapsFragment.isPlanTrip = true;
                // New, empty lists on each entry. The "now" and "define time" rows are appended
                // further down, so index 0 and index 1 of the two lists always describe the same
                // option.
                MapsFragment.contentForTimeFilter = new ArrayList<>();
                MapsFragment.valuesForTimeFilter = new ArrayList<>();
                // Removes every marker and shape from the map, including any route drawn by an
                // earlier plan. Only the user position and the temporary departure marker are
                // added back below.
                MapsFragment.mMap.clear();

                // The user marker uses the city location, not the GPS fix. The temporary departure
                // marker below prefers userLocation and falls back to userCityLocation.
                if(MapsFragment.userCityLocation != null) {
                    if(MapsFragment.userPositionMapPoint != null) MapsFragment.userPositionMapPoint.remove(); //Ponto da posição atual no mapa
                    MapsFragment.userPositionMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f,0.5f));
                }

                // Everything up to the catch runs inside one try. A missing JSON key, or get(0) on
                // an empty searchedStops, is only logged, and every listener after the failing
                // line is left unset for this entry. Code inside the listeners runs later, outside
                // this try, so exceptions thrown there are not caught by it.
                try {
                    preferenceManager = new SharedPreferenceManager(MapsFragment.mFragment.requireContext(), KeyString.PREFERENCE_NAME);
                    // The stored value has the shape {"options": {...}}. The inner object holds a
                    // "providers" array and the boolean keys read below.
                    if (preferenceManager.containsKey(KeyString.FILTER_OPTIONS)) {
                        Gson gson = new Gson();
                        JSONObject jsonParent = new JSONObject(preferenceManager.getValue(KeyString.FILTER_OPTIONS, ""));
                        JSONObject jsonObject = jsonParent.getJSONObject("options");
                        JSONArray jsonArray = jsonObject.getJSONArray("providers");
                        // An empty providers array is filled from MapsFragment.providers and
                        // written back to preferences. Each provider goes in as the JSON string
                        // Gson produces, so two providers give an array of two strings, not two
                        // nested objects.
                        if (jsonArray.length() == 0) {
                            for (Provider provider : MapsFragment.providers) jsonArray.put(gson.toJson(provider));
                            jsonObject.put("providers", jsonArray);
                            jsonParent.put("options", jsonObject);
                            preferenceManager.setValue(KeyString.FILTER_OPTIONS, jsonParent.toString());
                        }
                        // The twelve booleans are passed in this fixed positional order.
                        // getBoolean throws JSONException when a key is absent, which ends the
                        // setup through the outer catch.
                        MapsFragment.filterOptions = new FilterOptions(jsonObject.getBoolean("favLines"), jsonObject.getBoolean("fastestPath"), jsonObject.getBoolean("walkingPath"), jsonObject.getBoolean("transhipment"), jsonObject.getBoolean("bus"), jsonObject.getBoolean("train"), jsonObject.getBoolean("subway"), jsonObject.getBoolean("ferry"), jsonObject.getBoolean("eletricRailway"), jsonObject.getBoolean("sharedCar"), jsonObject.getBoolean("bicycle"), jsonObject.getBoolean("eletricScooters"));
                    }


                    // The adapter wraps MapsFragment.searchedStops, and the departure text is
                    // taken from its first element. The list must therefore hold at least one
                    // entry after the reset.
                    MapsFragment.resetPlanRouteAutoCompleteList();
                    SearchBarDropdownAdapter searchBarDropdownAdapter = new SearchBarDropdownAdapter(MapsFragment.mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                    planRouteDepartureSearch.setAdapter(searchBarDropdownAdapter);
                    // isToSearch was cleared above. If a text watcher from an earlier entry sees
                    // this setText, its delayed task finds isToSearch false when it runs and does
                    // not search.
                    planRouteDepartureSearch.setText(MapsFragment.searchedStops.get(0).getName());
                    MapsFragment.useUserLocation = true;
                    MapsFragment.isToSearch = false;
                    // The departure defaults to the user's own location until another entry is
                    // picked, so a trip can be planned by choosing only an arrival.
                    MapsFragment.departurePlaceSelected = MapsFragment.myLocationPlace;
                    // zIndex 1001 draws this marker above markers with a lower zIndex, such as the
                    // stop markers and the user marker at 10.
                    MapsFragment.tempDepartureMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.userLocation != null ? MapsFragment.userLocation : MapsFragment.userCityLocation).title(MapsFragment.mFragment.getString(R.string.departure_point)).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.departureBitmap)).anchor(0.5f, 0.5f).zIndex(1001));

                    /**
                     * Search for FromPlace in database based on user's input. OnFocus
                     */
                    planRouteDepartureSearch.setOnFocusChangeListener((v, hasFocus) -> {
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        if (hasFocus) {
                            MapsFragment.isArrival = false;
                            MapsFragment.isDeparture = true;
                            MapsFragment.isToSearch = true;
                            MapsFragment.useUserLocation = false;
                            planRouteDepartureSearch.showDropDown();
                            planRouteDepartureSearch.setHint(R.string.hint_search_plan_route);
                        } else {
                            MapsFragment.isDeparture = false;
                            MapsFragment.isToSearch = false;
                            planRouteDepartureSearch.setHint(R.string.departure_at);
                        }
                    });

                    /**
                     * Search for FromPlace in database based on user's input. OnClick
                     */
                    planRouteDepartureSearch.setOnClickListener(v -> {
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        MapsFragment.isArrival = false;
                        MapsFragment.isDeparture = true;
                        MapsFragment.isToSearch = true;
                        MapsFragment.useUserLocation = false;
                        SearchBarDropdownAdapter adapter = new SearchBarDropdownAdapter(MapsFragment.mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                        planRouteDepartureSearch.setAdapter(adapter);
                        planRouteDepartureSearch.showDropDown();
                    });

                    /**
                     * FromPlace dropdown item selected
                     */
                    planRouteDepartureSearch.setOnItemClickListener((parent, view, position, id) -> {
                        MapsFragment.isDeparture = false;
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        Object selectedItem = parent.getItemAtPosition(position);
                        reloadPlanRouteContainer.setVisibility(View.GONE);
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        planRouteButtonContainer.setVisibility(View.GONE);
                        centerMapIconContainer.setVisibility(View.GONE);
                        bottomSheetBehavior.setHideable(true);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        loadingCircle.setVisibility(View.INVISIBLE);
                        MapsFragment.mMap.clear();
                        if (MapsFragment.tempDepartureMapPoint != null) {
                            MapsFragment.tempDepartureMapPoint.remove();
                            MapsFragment.tempDepartureMapPoint = null;
                        }
                        if (MapsFragment.tempArrivalMapPoint != null)
                            MapsFragment.tempArrivalMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.tempArrivalMapPoint.getPosition()).title(MapsFragment.tempArrivalMapPoint.getTitle()).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.arrivalBitmap)).anchor(0.5f, 0.5f).zIndex(1001));
                        // The map-choice entry is only handled when it is also a Place, because
                        // its check sits inside the Place branch. Anything else in the dropdown is
                        // ignored.
                        if (selectedItem instanceof Place) {
                            if (selectedItem instanceof ChooseMapPlace) {
                                // For a map choice, the departure marker starts at the current
                                // camera centre and the choose-point panel is shown. isToLoadOnMap
                                // and isDeparture tell other MapsFragment code that camera moves
                                // now set the departure point.
                                MapsFragment.isDeparture = true;
                                MapsFragment.isToLoadOnMap = true;
                                if (MapsFragment.departureMapPoint != null)
                                    MapsFragment.departureMapPoint.remove();
                                MapsFragment.tempDepartureMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.mMap.getCameraPosition().target).title(MapsFragment.mFragment.getString(R.string.departure_point)).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.departureBitmap)).anchor(0.5f, 0.5f));
                                planRouteChoosePointContainer.setVisibility(View.VISIBLE);
                                centerMapIconContainer.setVisibility(View.VISIBLE);
                                centerMapIcon.setImageResource(R.drawable.stop_in_line_selected);
                                // useUserLocation true makes the text watcher return at once. The
                                // setText further down, which writes the entry's name, therefore
                                // starts no search.
                                MapsFragment.useUserLocation = true;
                                MapsFragment.isToSearch = false;
                            } else {
                                // A searched Place becomes the departure directly, with a marker
                                // at its coordinates. isToSearch false means the watcher task
                                // scheduled by the setText below runs but does not search.
                                MapsFragment.departurePlaceSelected = (Place) selectedItem;
                                MapsFragment.tempDepartureMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(new LatLng(MapsFragment.departurePlaceSelected.getCoordX(), MapsFragment.departurePlaceSelected.getCoordY())).title(MapsFragment.departurePlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.departureBitmap)).anchor(0.5f, 0.5f));
                                MapsFragment.useUserLocation = false;
                                MapsFragment.isToSearch = false;
                                // Google results are looked up again by their code through
                                // googleSearch. getProvider() must not be null here, or equals
                                // throws inside the listener.
                                if (MapsFragment.departurePlaceSelected.getProvider().equals("Google")) {
                                    MapsFragment.isSearchingInGoogle = true;
                                    MapsFragment.isDeparture = true;
                                    MapsFragment.googleSearch(MapsFragment.departurePlaceSelected.getCode(), "Places");
                                }
                            }
                            planRouteDepartureSearch.setText(((Place) selectedItem).getName());
                            planRouteDepartureSearch.dismissDropDown();
                            MapsFragment.hideKeyboard(MapsFragment.mFragment.getActivity());
                            // Skipped while isSearchingInGoogle is true, as it is right after a
                            // Google place starts googleSearch above. departureItemSelected is
                            // called here for picks made while the flag is false.
                            if (!MapsFragment.isSearchingInGoogle) MapsFragment.departureItemSelected();
                        }
                    });

                    /**
                     * Searches one second after the last text change
                     */
                    if (!planRouteWatchersAdded) planRouteDepartureSearch.addTextChangedListener(new TextWatcher() {
                        Timer timer = new Timer();
                        final long DELAY = 1000; // in ms

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(final Editable e) {
                            // Programmatic text, such as the user-location name or a map-choice
                            // label, is written while useUserLocation is true and must not start a
                            // search.
                            if (MapsFragment.useUserLocation) {
                                return;
                            }
                            // A cancelled java.util.Timer cannot schedule again and would throw
                            // IllegalStateException, so a new Timer replaces it on every edit.
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Both conditions are checked when the task runs, one second
                                    // later, not when it is scheduled. Clearing the field, or
                                    // losing focus in the meantime, cancels the search without
                                    // touching the timer.
                                    if (MapsFragment.isToSearch && !e.toString().equals("")) {
                                        // searchText is stored before the load, so MapsFragment
                                        // can tell which typed text a later result belongs to.
                                        MapsFragment.searchText = e.toString();
                                        MapsFragment.loadStopsAndPoisByWord(e.toString());
                                    }
                                }
                            }, DELAY);
                        }
                    });

                    /***************************************************
                     * 
                     *                  Arrival Point
                     * 
                     **************************************************/
                    SearchBarDropdownAdapter searchBarDropdownAdapter2 = new SearchBarDropdownAdapter(MapsFragment.mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                    planRouteArrivalSearch.setAdapter(searchBarDropdownAdapter2);

                    /**
                     * Search for ArrivePlace in database based on user's input, and show possible results.
                     */
                    planRouteArrivalSearch.setOnFocusChangeListener((v, hasFocus) -> {
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        if (hasFocus) {
                            MapsFragment.isDeparture = false;
                            MapsFragment.useUserLocation = false;
                            MapsFragment.isArrival = true;
                            MapsFragment.isToSearch = true;
                            planRouteArrivalSearch.showDropDown();
                            planRouteArrivalSearch.setHint(R.string.hint_search_plan_route);
                        } else {
                            MapsFragment.isArrival = false;
                            MapsFragment.isToSearch = false;
                            planRouteArrivalSearch.setHint(R.string.arrival_at);
                        }
                    });

                    /**
                     * Search for ToPlace in database based on user's input. OnClick
                     */
                    planRouteArrivalSearch.setOnClickListener(v -> {
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        MapsFragment.isDeparture = false;
                        MapsFragment.isArrival = true;
                        MapsFragment.isToSearch = true;
                        MapsFragment.useUserLocation = false;
                        SearchBarDropdownAdapter adapter = new SearchBarDropdownAdapter(MapsFragment.mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                        planRouteArrivalSearch.setAdapter(adapter);
                        planRouteArrivalSearch.showDropDown();
                    });

                    /**
                     * ToPlace dropdown item selected
                     */
                    planRouteArrivalSearch.setOnItemClickListener((parent, view, position, id) -> {
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        Object selectedItem = parent.getItemAtPosition(position);
                        reloadPlanRouteContainer.setVisibility(View.GONE);
                        planRouteChoosePointContainer.setVisibility(View.GONE);
                        planRouteButtonContainer.setVisibility(View.GONE);
                        centerMapIconContainer.setVisibility(View.GONE);
                        bottomSheetBehavior.setHideable(true);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        loadingCircle.setVisibility(View.INVISIBLE);
                        MapsFragment.mMap.clear();
                        if (MapsFragment.tempDepartureMapPoint != null)
                            MapsFragment.tempDepartureMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.tempDepartureMapPoint.getPosition()).title(MapsFragment.tempDepartureMapPoint.getTitle()).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.departureBitmap)).anchor(0.5f, 0.5f).zIndex(1001));
                        if (MapsFragment.tempArrivalMapPoint != null) {
                            MapsFragment.tempArrivalMapPoint.remove();
                            MapsFragment.tempArrivalMapPoint = null;
                        }
                        if (selectedItem instanceof Place) {
                            // A map choice starts the arrival marker at the camera centre and
                            // shows the choose-point panel. The centre icon gets the arrival
                            // image, unlike the departure variant.
                            if (selectedItem instanceof ChooseMapPlace) {
                                MapsFragment.isArrival = true;
                                MapsFragment.isToLoadOnMap = true;
                                if (MapsFragment.arrivalMapPoint != null)
                                    MapsFragment.arrivalMapPoint.remove();
                                MapsFragment.tempArrivalMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.mMap.getCameraPosition().target).title(MapsFragment.mFragment.getString(R.string.arrival_point)).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.arrivalBitmap)).anchor(0.5f, 0.5f));
                                planRouteChoosePointContainer.setVisibility(View.VISIBLE);
                                centerMapIconContainer.setVisibility(View.VISIBLE);
                                centerMapIcon.setImageResource(R.drawable.stop_in_line_white_center);
                                // Blocks the text watcher, as on the departure side, for the name
                                // written into the field below.
                                MapsFragment.useUserLocation = true;
                                MapsFragment.isToSearch = false;
                            } else {
                                MapsFragment.arrivalPlaceSelected = (Place) selectedItem;
                                MapsFragment.tempArrivalMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(new LatLng(MapsFragment.arrivalPlaceSelected.getCoordX(), MapsFragment.arrivalPlaceSelected.getCoordY())).title(MapsFragment.arrivalPlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.arrivalBitmap)).anchor(0.5f, 0.5f).zIndex(1001));
                                MapsFragment.useUserLocation = false;
                                MapsFragment.isToSearch = false;
                                if (MapsFragment.arrivalPlaceSelected.getProvider().equals("Google")) {
                                    MapsFragment.isSearchingInGoogle = true;
                                    MapsFragment.isArrival = true;
                                    MapsFragment.googleSearch(MapsFragment.arrivalPlaceSelected.getCode(), "Places");
                                }
                                // Only searched places move the camera, to their coordinates at
                                // zoom level 17. A map choice keeps the camera where the user is
                                // already aiming.
                                MapsFragment.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MapsFragment.arrivalPlaceSelected.getCoordX(), MapsFragment.arrivalPlaceSelected.getCoordY()), 17));
                            }
                            planRouteArrivalSearch.setText(((Place) selectedItem).getName());
                            planRouteArrivalSearch.dismissDropDown();
                            MapsFragment.hideKeyboard(MapsFragment.mFragment.requireActivity());
                            // Called here only while no Google lookup is running, as on the
                            // departure side.
                            if (!MapsFragment.isSearchingInGoogle) MapsFragment.arrivalItemSelected();
                        }
                    });

                    /**
                     * Searches one second after the last text change
                     */
                    if (!planRouteWatchersAdded) planRouteArrivalSearch.addTextChangedListener(new TextWatcher() {
                        Timer timer = new Timer();
                        final long DELAY = 1000; // in ms

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(final Editable e) {
                            if (MapsFragment.useUserLocation) {
                                return;
                            }
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (MapsFragment.isToSearch && !e.toString().equals("")) {
                                        MapsFragment.searchText = e.toString();
                                        MapsFragment.loadStopsAndPoisByWord(e.toString());
                                    }
                                }
                            }, DELAY);
                        }
                    });
                    // The setOn...Listener calls above replace the earlier listener on each entry.
                    // addTextChangedListener adds one more every time it is called, which is why
                    // only the two watchers are guarded by this flag.
                    planRouteWatchersAdded = true;

                    // Swaps departure and arrival. Each side is read from its selected Place, or
                    // else from its map-pin marker, and then a new trip is requested. Info windows
                    // are closed first so none stays open over the re-added markers.
                    planRouteSwitchIcon.setOnClickListener(v -> {
                        for(int i = 0 ; i < MapsFragment.planTripMarkers.size() ; i++) MapsFragment.planTripMarkers.get(i).hideInfoWindow();

                        Place temp;
                        if(MapsFragment.tempDepartureMapPoint != null) MapsFragment.tempDepartureMapPoint.remove();
                        if(MapsFragment.tempArrivalMapPoint != null) MapsFragment.tempArrivalMapPoint.remove();
                        // A pin dropped on the map has no Place, so one is built as GPSCoordinates
                        // with the pin's latitude and longitude. Its name is both numbers printed
                        // to six decimals in the default locale: latitude 38.7223 prints as
                        // 38.722300 where the locale uses a dot.
                        if(MapsFragment.arrivalPlaceSelected != null) {
                            temp = MapsFragment.arrivalPlaceSelected;
                        } else if(MapsFragment.arrivalMapPoint != null) {
                            temp = new Place(0L, String.format("%.6f", MapsFragment.arrivalMapPoint.getPosition().latitude)+", "+String.format("%.6f", MapsFragment.arrivalMapPoint.getPosition().longitude), "", Place.TypeOfPlace.GPSCoordinates, MapsFragment.arrivalMapPoint.getPosition().latitude, MapsFragment.arrivalMapPoint.getPosition().longitude, "");
                            MapsFragment.arrivalMapPoint = null;
                        } else {
                            // With neither a selected arrival nor an arrival pin there is nothing
                            // to swap, so the user is asked for an arrival point and nothing more
                            // happens.
                            Toast.makeText(MapsFragment.mFragment.requireContext(), MapsFragment.mFragment.getString(R.string.choose_arrival_point), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // temp already holds the old arrival. The old departure, as a Place or as
                        // a GPS Place built from its pin, becomes the new arrival, and both texts
                        // are rewritten to match.
                        if(MapsFragment.departurePlaceSelected != null) {
                            planRouteArrivalSearch.setText(MapsFragment.departurePlaceSelected.getName());
                            planRouteDepartureSearch.setText(temp.getName());
                            MapsFragment.arrivalPlaceSelected = MapsFragment.departurePlaceSelected;
                        } else if(MapsFragment.departureMapPoint != null) {
                            planRouteArrivalSearch.setText(String.format("%.6f", MapsFragment.departureMapPoint.getPosition().latitude)+", "+String.format("%.6f", MapsFragment.departureMapPoint.getPosition().longitude));
                            planRouteDepartureSearch.setText(temp.getName());
                            MapsFragment.arrivalPlaceSelected = new Place(0L, String.format("%.6f", MapsFragment.departureMapPoint.getPosition().latitude)+", "+String.format("%.6f", MapsFragment.departureMapPoint.getPosition().longitude), "", Place.TypeOfPlace.GPSCoordinates, MapsFragment.departureMapPoint.getPosition().latitude, MapsFragment.departureMapPoint.getPosition().longitude, "");
                        } else {
                            Toast.makeText(MapsFragment.mFragment.requireContext(), MapsFragment.mFragment.getString(R.string.choose_departure_point), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Both markers are re-created at zIndex 1000, from the swapped Places. The
                        // pin fields are then cleared because the swapped points now live only in
                        // the selected Places.
                        MapsFragment.departurePlaceSelected = temp;
                        MapsFragment.tempDepartureMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(new LatLng(MapsFragment.departurePlaceSelected.getCoordX(), MapsFragment.departurePlaceSelected.getCoordY())).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.departureBitmap)).zIndex(1000));
                        MapsFragment.tempArrivalMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(new LatLng(MapsFragment.arrivalPlaceSelected.getCoordX(), MapsFragment.arrivalPlaceSelected.getCoordY())).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(MapsFragment.arrivalBitmap)).zIndex(1000));
                        // The setText calls above fire the watchers, but their tasks run a second
                        // later, after isToSearch has been cleared here. requestToCalculateTrip
                        // therefore runs without a search racing it.
                        MapsFragment.arrivalMapPoint = null; MapsFragment.departureMapPoint = null; MapsFragment.isToSearch = false; MapsFragment.isDeparture = false; MapsFragment.isArrival = false; MapsFragment.requestToCalculateTrip();
                    });

                    // Index 0 means "now" and index 1 opens the custom-time dialog. The dates
                    // added for them are placeholders, because "now" reads a fresh Date when
                    // clicked and index 1 never reads its date.
                    MapsFragment.contentForTimeFilter.add(MapsFragment.mFragment.getString(R.string.now));
                    MapsFragment.contentForTimeFilter.add(MapsFragment.mFragment.getString(R.string.define_time));
                    MapsFragment.valuesForTimeFilter.add(new Date());
                    MapsFragment.valuesForTimeFilter.add(new Date());
                    ArrayAdapter arrayAdapterDropdownFilterTime = new ArrayAdapter<String>(MapsFragment.mFragment.requireContext(), R.layout.spinner_dropdown_item_layout, MapsFragment.contentForTimeFilter);
                    planRouteTimeFiltersList.setAdapter(arrayAdapterDropdownFilterTime);
                    // Position 1 only opens the dialog. Positions 0 and 2 onward select an option,
                    // which together with the first branch covers every position the list can
                    // report.
                    planRouteTimeFiltersList.setOnItemClickListener((parent, view, position, id) -> {
                        if(position == 1) {
                            PlanTripTimeFilterDialog planTripTimeFilterDialog = new PlanTripTimeFilterDialog();
                            planTripTimeFilterDialog.show(MapsFragment.mFragment.getParentFragmentManager(), "planTripTimeFilterDialog");
                        } else if (position > 1 || position == 0) {
                            // "Now" takes the time of the click, not the time the list was built.
                            // Later positions use the Date stored at the same index in
                            // valuesForTimeFilter.
                            if (position == 0) MapsFragment.planTripDateTime = new Date();
                            else MapsFragment.planTripDateTime = MapsFragment.valuesForTimeFilter.get(position);
                            // An option counts as "arrive by" when its label starts with the
                            // arrival_at_time string. A row at index 2 whose label begins with
                            // that text sets planTripIsArrival true, and "now" sets it false.
                            MapsFragment.planTripIsArrival = MapsFragment.contentForTimeFilter.get(position).startsWith(MapsFragment.mFragment.getString(R.string.arrival_at_time));
                            planTripTimeFiltersChoosen.setText(MapsFragment.contentForTimeFilter.get(position));
                        }
                        // The adapter is rebuilt after every click, including the dialog one, so
                        // rows added to contentForTimeFilter since the last build show up next
                        // time the panel opens.
                        ArrayAdapter arrayAdapterDropdownFilterTimeOver = new ArrayAdapter<String>(MapsFragment.mFragment.requireContext(), R.layout.spinner_dropdown_item_layout, MapsFragment.contentForTimeFilter);
                        planRouteTimeFiltersList.setAdapter(arrayAdapterDropdownFilterTimeOver);

                        planTripTimeFiltersOptionsContainer.setVisibility(View.GONE);
                    });

                    planTripTimeFiltersChoosen.setText(R.string.now);
                    // Opening the time panel closes the filter panel, and the filter button does
                    // the reverse, so at most one of the two is open.
                    planTripTimeFiltersOptionsButton.setOnClickListener(v -> {
                        if(planTripTimeFiltersOptionsContainer.getVisibility() == View.VISIBLE) {
                            planTripTimeFiltersOptionsContainer.setVisibility(View.GONE);
                        } else {
                            planTripTimeFiltersOptionsContainer.setVisibility(View.VISIBLE);
                            planTripFiltersOptionsContainer.setVisibility(View.GONE);
                        }
                    });

                    // On each opening, the path-type marks are redrawn from the stored options and
                    // the click listeners inside are set again. A second opening replaces those
                    // listeners rather than adding more.
                    planTripFiltersOptionsButton.setOnClickListener(v -> {
                        if(planTripFiltersOptionsContainer.getVisibility() == View.VISIBLE) {
                            planTripFiltersOptionsContainer.setVisibility(View.GONE);
                        } else {
                            planTripFiltersOptionsContainer.setVisibility(View.VISIBLE);
                            planTripTimeFiltersOptionsContainer.setVisibility(View.GONE);

                            try {
                                if (preferenceManager.containsKey(KeyString.FILTER_OPTIONS)) {
                                    JSONObject jsonParent = new JSONObject(preferenceManager.getValue(KeyString.FILTER_OPTIONS, ""));
                                    JSONObject jsonObject = jsonParent.getJSONObject("options");

                                    // All three marks are hidden first. Only the first true
                                    // option, checked in the order fastest, walking, transhipment,
                                    // is then shown, so stored fastestPath false, walkingPath true
                                    // and transhipment true shows the walking mark alone.
                                    planTripFiltersPathTypeFastestPath.setVisibility(View.GONE);
                                    planTripFiltersPathTypeWalkingPath.setVisibility(View.GONE);
                                    planTripFiltersPathTypeTranshipmentPath.setVisibility(View.GONE);

                                    if (((boolean) jsonObject.get("fastestPath"))) {
                                        planTripFiltersPathTypeFastestPath.setVisibility(View.VISIBLE);
                                    } else if (((boolean) jsonObject.get("walkingPath"))) {
                                        planTripFiltersPathTypeWalkingPath.setVisibility(View.VISIBLE);
                                    } else if (((boolean) jsonObject.get("transhipment"))) {
                                        planTripFiltersPathTypeTranshipmentPath.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            planTripFiltersPathTypeTabContainer.setOnClickListener(v1 -> {
                                if(planTripFiltersPathTypeListContainer.getVisibility() == View.VISIBLE) {
                                    planTripFiltersPathTypeListContainer.setVisibility(View.GONE);
                                } else {
                                    planTripFiltersPathTypeListContainer.setVisibility(View.VISIBLE);
                                }
                            });

                            // Choosing an option that is not marked saves it through
                            // updateFilterListOptions and leaves only its own mark visible.
                            // Tapping an option that is already marked hides its mark without
                            // calling updateFilterListOptions.
                            planTripFiltersPathTypeFastestPathContainer.setOnClickListener(v1 -> {
                                if(planTripFiltersPathTypeFastestPath.getVisibility() == View.GONE) {
                                    MapsFragment.updateFilterListOptions(true, "fastestPath");
                                    planTripFiltersPathTypeFastestPath.setVisibility(View.VISIBLE);
                                    planTripFiltersPathTypeWalkingPath.setVisibility(View.GONE);
                                    planTripFiltersPathTypeTranshipmentPath.setVisibility(View.GONE);
                                } else {
                                    planTripFiltersPathTypeFastestPath.setVisibility(View.GONE);
                                }
                            });
                            planTripFiltersPathTypeWalkingPathContainer.setOnClickListener(v1 -> {
                                if(planTripFiltersPathTypeWalkingPath.getVisibility() == View.GONE) {
                                    MapsFragment.updateFilterListOptions(true, "walkingPath");
                                    planTripFiltersPathTypeWalkingPath.setVisibility(View.VISIBLE);
                                    planTripFiltersPathTypeFastestPath.setVisibility(View.GONE);
                                    planTripFiltersPathTypeTranshipmentPath.setVisibility(View.GONE);
                                } else {
                                    planTripFiltersPathTypeWalkingPath.setVisibility(View.GONE);
                                }
                            });
                            planTripFiltersPathTypeTranshipmentPathContainer.setOnClickListener(v1 -> {
                                if(planTripFiltersPathTypeTranshipmentPath.getVisibility() == View.GONE) {
                                    MapsFragment.updateFilterListOptions(true, "transhipment");
                                    planTripFiltersPathTypeTranshipmentPath.setVisibility(View.VISIBLE);
                                    planTripFiltersPathTypeFastestPath.setVisibility(View.GONE);
                                    planTripFiltersPathTypeWalkingPath.setVisibility(View.GONE);
                                } else {
                                    planTripFiltersPathTypeTranshipmentPath.setVisibility(View.GONE);
                                }
                                });
                        }
                    });

                } catch (Exception e) {
                    Log.d("MapsActivity", "stateController: " + e.getMessage());
                }
                break;
            // Shows the trip panel together with the results sheet. The sheet is made non-hideable
            // and half expanded, so it cannot be swiped away while results are listed.
            case ("PlanRouteResult"):
                planTripSearchContainer.setVisibility(View.VISIBLE);
                planTripFiltersContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                planRouteDepartureSearch.setVisibility(View.VISIBLE);
                planRouteArrivalSearch.setVisibility(View.VISIBLE);
                clearPlanRouteDepartureButton.setVisibility(View.VISIBLE);
                clearPlanRouteArrivalButton.setVisibility(View.VISIBLE);
                planRouteSwitchIcon.setVisibility(View.VISIBLE);
                planTripTimeFiltersOptionsButton.setVisibility(View.VISIBLE);
                planTripFiltersOptionsButton.setVisibility(View.VISIBLE);
                planRouteChoosePointButton.setVisibility(View.VISIBLE);
                planRouteButton.setVisibility(View.VISIBLE);
                backButtonContainer.setVisibility(View.GONE);
                goBackButton.setVisibility(View.GONE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                reloadPlanRouteContainer.setVisibility(View.VISIBLE);
                bottomSheetContentContainer.setVisibility(View.VISIBLE);

                // Without a GPS fix, a user marker is drawn at the city location at zIndex 10,
                // below the departure and arrival markers at 1000 and above.
                if(MapsFragment.userLocation == null) {
                    MapsFragment.userPositionMapPoint = MapsFragment.mMap.addMarker(new MarkerOptions().position(MapsFragment.userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f,0.5f).zIndex(10));
                }

                // Anchors the reload button below the filter options panel, so it sits under the
                // trip controls rather than over the map's top edge.
                relativeLayoutParams = (RelativeLayout.LayoutParams) reloadPlanRouteContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.BELOW, planTripFiltersOptionsContainer.getId());
                reloadPlanRouteContainer.requestLayout();

                bottomSheetBehavior.setHideable(false);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                searchHereContainer.setVisibility(View.GONE);
                nearStopsSearchBarContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                stopSearch.setVisibility(View.GONE);
                clearSearchButton.setVisibility(View.GONE);

                break;
            // Like PlanRouteResult, but the back button is shown and the sheet's state is left as
            // it was. Only its hideable flag is set, so moving between results and details keeps
            // the sheet where the user left it.
            case ("PlanRouteDetails"):
                planTripSearchContainer.setVisibility(View.VISIBLE);
                planTripFiltersContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                planRouteDepartureSearch.setVisibility(View.VISIBLE);
                planRouteArrivalSearch.setVisibility(View.VISIBLE);
                clearPlanRouteDepartureButton.setVisibility(View.VISIBLE);
                clearPlanRouteArrivalButton.setVisibility(View.VISIBLE);
                planRouteSwitchIcon.setVisibility(View.VISIBLE);
                planTripTimeFiltersOptionsButton.setVisibility(View.VISIBLE);
                planTripFiltersOptionsButton.setVisibility(View.VISIBLE);
                reloadPlanRouteContainer.setVisibility(View.VISIBLE);
                planRouteChoosePointButton.setVisibility(View.VISIBLE);
                planRouteButton.setVisibility(View.VISIBLE);
                backButtonContainer.setVisibility(View.VISIBLE);
                goBackButton.setVisibility(View.VISIBLE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                bottomSheetBehavior.setHideable(false);

                // Same anchor as in PlanRouteResult, set again because this case can also be
                // reached from tabs that never set it.
                relativeLayoutParams = (RelativeLayout.LayoutParams) reloadPlanRouteContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.BELOW, planTripFiltersOptionsContainer.getId());
                reloadPlanRouteContainer.requestLayout();

                searchHereContainer.setVisibility(View.GONE);
                nearStopsSearchBarContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                stopSearch.setVisibility(View.GONE);
                clearSearchButton.setVisibility(View.GONE);
                centerMapIconContainer.setVisibility(View.GONE);
                break;
            // Follows the Historic case but loads favourites instead of history. It records
            // Favorites as the initial tab and uses the grey user-location image for the centre
            // icon.
            case ("Favorites"):
                nearStopsSearchBarContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                centerMapIcon.setVisibility(View.VISIBLE);
                centerMapIcon.setImageResource(R.drawable.ic_user_location_grey);
                stopSearch.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.VISIBLE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                MapsFragment.bottomSheetContentInflator();
                relativeLayoutParams = (RelativeLayout.LayoutParams) recenterButtonContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.BELOW, nearStopsSearchBarContainer.getId());
                recenterButtonContainer.requestLayout();
                searchHereContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planTripFiltersContainer.setVisibility(View.GONE);
                planTripTimeFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsContainer.setVisibility(View.GONE);
                planTripSearchContainer.setVisibility(View.GONE);
                backButtonContainer.setVisibility(View.GONE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                planRouteSwitchIcon.setVisibility(View.GONE);
                planRouteDepartureSearch.setVisibility(View.GONE);
                planRouteArrivalSearch.setVisibility(View.GONE);
                clearPlanRouteDepartureButton.setVisibility(View.GONE);
                clearPlanRouteArrivalButton.setVisibility(View.GONE);
                planRouteChoosePointButton.setVisibility(View.GONE);
                planRouteButton.setVisibility(View.GONE);
                reloadPlanRouteContainer.setVisibility(View.GONE);
                MapsFragment.mInitTab = "Favorites";
                MapsFragment.isToMoveOnMap = true;
                if(MapsFragment.isInit){
                    MapsFragment.isInit = false;
                }
                // Called after the sheet content is inflated and before the sheet is half
                // expanded, in the same order as loadHist in Historic.
                MapsFragment.loadFavs();
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                break;
            // Shows back and stop search for a line view and hides every plan-trip widget,
            // including the three path-type marks. The bottom sheet's state is left unchanged.
            case ("Line"):
                nearStopsSearchBarContainer.setVisibility(View.VISIBLE);
                recenterButtonContainer.setVisibility(View.VISIBLE);
                recenterInMapButton.setVisibility(View.VISIBLE);
                backButtonContainer.setVisibility(View.VISIBLE);
                goBackButton.setVisibility(View.VISIBLE);
                stopSearch.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.VISIBLE);
                bottomSheetContainer.setVisibility(View.VISIBLE);
                reloadPlanRouteContainer.setVisibility(View.GONE);
                searchHereContainer.setVisibility(View.GONE);
                centerMapIconContainer.setVisibility(View.GONE);
                loadingCircle.setVisibility(View.INVISIBLE);
                planTripFiltersContainer.setVisibility(View.GONE);
                planTripTimeFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsButton.setVisibility(View.GONE);
                planTripFiltersOptionsContainer.setVisibility(View.GONE);
                planTripSearchContainer.setVisibility(View.GONE);
                planRouteChoosePointContainer.setVisibility(View.GONE);
                planRouteButtonContainer.setVisibility(View.GONE);
                planRouteSwitchIcon.setVisibility(View.GONE);
                planTripFiltersPathTypeFastestPath.setVisibility(View.GONE);
                planTripFiltersPathTypeWalkingPath.setVisibility(View.GONE);
                planTripFiltersPathTypeTranshipmentPath.setVisibility(View.GONE);
                planRouteDepartureSearch.setVisibility(View.GONE);
                planRouteArrivalSearch.setVisibility(View.GONE);
                clearPlanRouteDepartureButton.setVisibility(View.GONE);
                clearPlanRouteArrivalButton.setVisibility(View.GONE);
                planRouteChoosePointButton.setVisibility(View.GONE);
                planRouteButton.setVisibility(View.GONE);
                MapsFragment.isToMoveOnMap = false;
                break;
        }
    }

    /**
     * Sets up the NearStops tab. The first load (isInit true) lists favourite stops ahead of the
     * other near stops and asks for their passing times, or shows a no-results message when there
     * are none. Later visits either rebuild the list from the stored nearStops or, when none are
     * stored, request stops around the camera centre.
     */
    private void controlNearStops() {
        nearStopsSearchBarContainer.setVisibility(View.VISIBLE);
        recenterInMapButton.setVisibility(View.VISIBLE);
        centerMapIcon.setVisibility(View.VISIBLE);
        centerMapIcon.setImageResource(R.drawable.ic_user_location_grey);
        stopSearch.setVisibility(View.VISIBLE);
        clearSearchButton.setVisibility(View.VISIBLE);
        bottomSheetContainer.setVisibility(View.VISIBLE);
        // Looked up again from the container rather than using the field. It is the behavior
        // attached to that container, so the state set here is the sheet's state.
        BottomSheetBehavior bottomSheetNearStopsBehavior = BottomSheetBehavior.from(bottomSheetContainer);

        // The sheet stays on screen in this tab. PlanRoute's setHideable(true) is undone here.
        bottomSheetNearStopsBehavior.setHideable(false);
        bottomSheetNearStopsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);

        // Same anchor as the other stop-search tabs: the recenter button goes back under the
        // search bar.
        relativeLayoutParams = (RelativeLayout.LayoutParams) recenterButtonContainer.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.BELOW, nearStopsSearchBarContainer.getId());
        recenterButtonContainer.requestLayout();

        searchHereContainer.setVisibility(View.GONE);
        planTripFiltersContainer.setVisibility(View.GONE);
        planTripTimeFiltersOptionsButton.setVisibility(View.GONE);
        planTripFiltersOptionsButton.setVisibility(View.GONE);
        planTripFiltersOptionsContainer.setVisibility(View.GONE);
        planTripSearchContainer.setVisibility(View.GONE);
        backButtonContainer.setVisibility(View.GONE);
        planRouteChoosePointContainer.setVisibility(View.GONE);
        planRouteButtonContainer.setVisibility(View.GONE);
        planRouteSwitchIcon.setVisibility(View.GONE);
        planRouteDepartureSearch.setVisibility(View.GONE);
        planRouteArrivalSearch.setVisibility(View.GONE);
        clearPlanRouteDepartureButton.setVisibility(View.GONE);
        clearPlanRouteArrivalButton.setVisibility(View.GONE);
        planRouteChoosePointButton.setVisibility(View.GONE);
        planRouteButton.setVisibility(View.GONE);
        reloadPlanRouteContainer.setVisibility(View.GONE);

        preferenceManager = new SharedPreferenceManager(MapsFragment.mFragment.requireContext(), KeyString.PREFERENCE_NAME);
        // Removes the plan-trip markers from the map and clears the selected places. Leaving
        // PlanRoute for NearStops then leaves no departure or arrival behind.
        if (MapsFragment.departureMapPoint != null) MapsFragment.departureMapPoint.remove();
        if (MapsFragment.tempDepartureMapPoint != null) MapsFragment.tempDepartureMapPoint.remove();
        if (MapsFragment.arrivalMapPoint != null) MapsFragment.arrivalMapPoint.remove();
        if (MapsFragment.tempArrivalMapPoint != null) MapsFragment.tempArrivalMapPoint.remove();
        MapsFragment.isToMoveOnMap = true; MapsFragment.isPlanTrip = false;
        MapsFragment.departurePlaceSelected = null; MapsFragment.arrivalPlaceSelected = null;
        MapsFragment.mInitTab = "NearStops";

        // Later visits. The selected-stop marker is removed before the stop list is rebuilt or
        // reloaded.
        if(!MapsFragment.isInit){
            if(MapsFragment.selectedStopMapPoint != null) MapsFragment.selectedStopMapPoint.remove();
            if(MapsFragment.nearStops != null) {
                RecyclerView mRecyclerView = MapsFragment.mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                // Without the recycler view in the layout the method stops here. The markers
                // removed and flags set above stay as they are.
                if(mRecyclerView == null){ return; } //Erro
                MultiStopPassingInfoAdapter multiStopPassingInfoAdapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), MapsFragment.mFragment.requireContext(), ((MapsFragment)MapsFragment.mFragment));
                // Each near stop becomes one row with hasPassingTimes false, so five stops give
                // five rows that show no times yet. loadPassingTimesForNearStops fills them in
                // afterwards from mapPassingInfos.
                MapsFragment.mapPassingInfos = new ArrayList<>();
                for (Place stop : MapsFragment.nearStops) {
                    MapPassingInfo mapPassingInfo = new MapPassingInfo();
                    mapPassingInfo.setProvider(stop.getProvider());
                    mapPassingInfo.setStopName(stop.getName());
                    mapPassingInfo.setStopCode(stop.getCode());
                    mapPassingInfo.setStopId(stop.getId());
                    mapPassingInfo.setStopCoords(new LatLng(stop.getCoordX(), stop.getCoordY()));
                    mapPassingInfo.setHasPassingTimes(false);
                    MapsFragment.mapPassingInfos.add(mapPassingInfo);
                }
                // The list is submitted before the adapter is attached and before the passing-time
                // load starts. Rows are in place when the times arrive.
                multiStopPassingInfoAdapter.submitList(MapsFragment.mapPassingInfos);
                multiStopPassingInfoAdapter.notifyDataSetChanged();
                mRecyclerView.setAdapter(multiStopPassingInfoAdapter);
                searchHereContainer.setVisibility(View.GONE);
                bottomSheetNoResultsContainer.setVisibility(View.GONE);
                MapsFragment.loadPassingTimesForNearStops(MapsFragment.nearStops, MapsFragment.mCurrentTab);
            } else {
                // The radius is capped at 1000 before the query, so 2500 becomes 1000 and 800 is
                // passed as is. The cap is written back to mapRadius, so it also holds for later
                // use.
                if(MapsFragment.mapRadius > 1000) MapsFragment.mapRadius = 1000;
                // The search is centred on the camera target, not the user location, so it covers
                // what is on screen.
                MapsFragment.loadNearStops(MapsFragment.mMap.getCameraPosition().target, MapsFragment.mapRadius);
            }
        } else {
            // The first-load flag is cleared first, so the next NearStops entry takes the branch
            // above. nearStops must not be null here, since isEmpty is called on it directly.
            MapsFragment.isInit = false;
            bottomSheetNearStopsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            if(!MapsFragment.nearStops.isEmpty()) {
                bottomSheetNoResultsContainer.setVisibility(View.GONE);
                ArrayList<Place> favStops = new ArrayList<>(); ArrayList<Place> mixedFavAndNearLists = new ArrayList<>();
                ArrayList<Place> nearStops = new ArrayList<>(MapsFragment.nearStops); String favIds = "";
                try {
                    // Reads the favourites string stored for the current city under FAV_STOPS. A
                    // parse error or a missing city key is printed, and the loop below runs with
                    // favIds as initialised.
                    if(preferenceManager.containsKey(KeyString.FAV_STOPS)) favIds = new JSONObject(preferenceManager.getValue(KeyString.FAV_STOPS, "")).getString(MapsFragment.userCity);
                } catch (JSONException e) { e.printStackTrace(); }

                // A stop counts as a favourite when its code appears anywhere in favIds. This is a
                // plain substring test, so code "12" also matches text containing "123".
                for (Place place : MapsFragment.nearStops) { if (favIds.contains(place.getCode())) favStops.add(place); }

                // favStops is drawn from the same stops that nearStops copies, so the removal
                // leaves only the non-favourites.
                if(nearStops.containsAll(favStops)) nearStops.removeAll(favStops);

                // Favourites come first, then the rest in their original order: near stops A, B, C
                // with B a favourite give B, A, C.
                mixedFavAndNearLists.addAll(favStops);
                mixedFavAndNearLists.addAll(nearStops);

                if(mixedFavAndNearLists.size() > 0) { MapsFragment.loadPassingTimesForNearStops(mixedFavAndNearLists, MapsFragment.mCurrentTab); }
            } else {
                loadingCircle.setVisibility(View.INVISIBLE);
                bottomSheetLoadingContainer.setVisibility(View.GONE);
                bottomSheetNoResultsContainer.setVisibility(View.VISIBLE);

                switch (MapsFragment.mCurrentTab) {
                    case ("Favorites"):
                        bottomSheetNoResultsText.setText(MapsFragment.mFragment.getString(R.string.noFavs));
                        break;
                    case ("NearStops"):
                        MapsFragment.mFragment.getView().findViewById(R.id.near_stops_swipe_container).setVisibility(View.VISIBLE);
                        MapsFragment.mFragment.getView().findViewById(R.id.near_stops_recyclerView).setVisibility(View.GONE);
                        bottomSheetNoResultsText.setText(MapsFragment.mFragment.getString(R.string.noNearStops));
                        break;
                    case ("Historic"):
                        bottomSheetNoResultsText.setText(MapsFragment.mFragment.getString(R.string.noHist));
                        break;
                }
            }
        }
    }
}
