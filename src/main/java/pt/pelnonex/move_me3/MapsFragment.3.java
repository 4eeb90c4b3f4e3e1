package pt.pelnonex.move_me3;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SearchBarDropdownAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MyLocationPlace;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Request;

public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    /**
     * Shared static state. It outlives any single fragment instance and is read from the static
     * search code.
     */
    public static LatLngBounds mapBounds;
    public static Place searchPlaceSelected;
    public static Place initStopSelected;
    public static boolean isSearchingInGoogle = false;
    public static List<Place> nearStops = new ArrayList<>();
    public static List<Place> searchedStops = new ArrayList<>();
    public static Place departurePlaceSelected;
    public static Place arrivalPlaceSelected;
    public static Bitmap departureBitmap, arrivalBitmap;
    public static Marker departureMapPoint, arrivalMapPoint, tempDepartureMapPoint, tempArrivalMapPoint, userPositionMapPoint;
    public static boolean isToSearch = false;
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();
    public static String mCurrentTab = "";
    public static String mPrevTab = "";
    public static LatLng userLocation, userCityLocation;
    public static boolean isDeparture = false;
    public static boolean isArrival = false;
    public static boolean useUserLocation = false;
    public static boolean showLine = false;
    public static boolean cameFromLine = false;
    public static AutocompleteSessionToken autocompleteSessionToken;
    public static boolean refresh = false;
    public static LineHint lineHintSelected;
    public static boolean cameFromShare = false;
    public static PlacesClient placesClient;
    public static Fragment mFragment;
    public static MyLocationPlace myLocationPlace;
    public static StateController stateController;
    public static Request request;
    public static boolean isToLoadOnMap = false;
    public static boolean isToMoveOnMap = false;
    public static Place centerPlace;
    public static GoogleMap mMap;

    /**
     * Returns the screen to an empty route plan. It hides the panels and the bottom sheet, drops
     * the departure choice and keeps any arrival marker.
     */
    private void resetPlanRouteLayout(RelativeLayout planRouteLayout, RelativeLayout nextStopTripLayout, RelativeLayout planTripLayout, LinearLayout shareTripContainer, BottomSheetBehavior bsBehavior, View rootView, View parentLayout) {

        planRouteLayout.setVisibility(View.GONE);
        nextStopTripLayout.setVisibility(View.GONE);

        planTripLayout.setVisibility(View.GONE);
        shareTripContainer.setVisibility(View.GONE);

        bsBehavior.setHideable(true);
        bsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_bar_circle, requireActivity().getTheme()));
        progressBar.setVisibility(View.INVISIBLE);

        // Only the lists are emptied here. The markers they held disappear through mMap.clear()
        // below.
        calculatedTripsSelectedLineStops.clear();
        planTripMarkers.clear();

        // Removed and nulled before the map is cleared, so the departure branch of googleSearch
        // does not remove it a second time.
        if (tempDepartureMapPoint != null) {
            tempDepartureMapPoint.remove();
            tempDepartureMapPoint = null;
        }

        // The current tab must be saved before it is overwritten, or the previous tab is lost.
        mPrevTab = mCurrentTab;
        mCurrentTab = "PlanRoute";

        useUserLocation = false;

        resetPlanRouteAutoCompleteList();

        AutoCompleteTextView searchInput = rootView.findViewById(R.id.departure_point);
        SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(requireContext(), R.layout.search_bar_dropdown_list_layout, searchedStops);
        searchInput.setText("");
        searchInput.setAdapter(mAdapter);
        searchInput.dismissDropDown();

        departurePlaceSelected = null;
        departureMapPoint = null;

        isToLoadOnMap = false;

        // This removes every marker from the map, so the marker fields still hold removed markers.
        // Only the user marker (when there is no live location) and the arrival marker are redrawn
        // below.
        mMap.clear();

        if (userLocation == null) {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        }

        // Re-add the arrival marker that was cleared from the map
        if (tempArrivalMapPoint != null || arrivalMapPoint != null) {
            // The temporary arrival point wins over the confirmed one. The new marker is always
            // stored in tempArrivalMapPoint, so arrivalMapPoint keeps pointing at the marker
            // removed by mMap.clear().
            tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(tempArrivalMapPoint != null ? tempArrivalMapPoint.getPosition() : arrivalMapPoint.getPosition()).title(tempArrivalMapPoint != null ? tempArrivalMapPoint.getTitle() : arrivalMapPoint.getTitle()).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f));
        }
    }

    public void setNextDepartures() {

        mMap.clear();

        mPrevTab = "";
        mCurrentTab = "NearStops";

        if (userPositionMapPoint != null) {
            userPositionMapPoint.remove();
        }

        // After the clear the user marker is always redrawn, at the live location if known, else
        // at the fixed fallback.
        if (userLocation != null) {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        } else {
            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor(0.5f, 0.5f));
        }

        // The sheet content must be inflated before controlState() runs, since the state is
        // applied to it.
        bottomSheetContentInflator();

        stateController.controlState();
    }

    public void setPlanTrip() {

        // getView() is non-null only while the view exists, so this must not be called before it
        // is created or after it is destroyed.
        BottomSheetBehavior bsBehavior = BottomSheetBehavior.from((LinearLayout) getView().findViewById(R.id.bottom_sheet_container));
        bsBehavior.setHideable(true);

        nearStops = null;

        mPrevTab = "";
        mCurrentTab = "PlanRoute";

        loadAllProviders();

        stateController.controlState();
    }

    @Override
    public void onRefresh() {
        loadNewDataToRecyclerView();
    }

    void loadFireBase() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FirebaseMessagingServiceToken", "getInstanceId failed", task.getException());
                return;
            }

            // A successful task with a null token throws here, inside the listener.
            String token = Objects.requireNonNull(task.getResult());

            Log.d("FirebaseMessagingServiceToken", token);
        });

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // The link is read from the intent that started the activity.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getActivity().getIntent())
                .addOnSuccessListener(requireActivity(), pendingDynamicLinkData -> {
                    try {

                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();

                            if (deepLink != null) {
                                // Uri.getQuery() decodes percent escapes but leaves '+' as is, so
                                // '+' is turned into a space here. Because decoding happens before
                                // the split, an escaped '&' or '=' inside a value would still
                                // split the pair.
                                String query = deepLink.getQuery().replace("+", " ");
                                String[] queryVariables = query.split("&");

                                // The first pair must carry the tab. Its key is ignored and only
                                // the value after '=' is read.
                                String currentTab = queryVariables[0].split("=")[1];

                                if (currentTab.equals("trip")) {
                                    initStopSelected = new Place();
                                    lineHintSelected = new LineHint();
                                    // Holds when the link has no tripId pair.
                                    lineHintSelected.setPassingInfoId("0");

                                    // Keys are matched by substring over the whole "key=value"
                                    // text, and the first branch that matches wins. The order of
                                    // these checks therefore decides which field a pair fills, and
                                    // a value can trigger a branch. A value containing '=' is cut
                                    // at that '='.
                                    for (String qc : queryVariables) {
                                        if (qc.contains("lineId")) {
                                            lineHintSelected.setLineId(Long.parseLong(qc.split("=")[1]));
                                        } else if (qc.contains("lineCode")) {
                                            lineHintSelected.setLineCode(qc.split("=")[1]);
                                        } else if (qc.contains("direction")) {
                                            String direction = qc.split("=")[1];
                                            // Numeric directions are mapped, "1" to "G" and "2" to
                                            // "R". Any other value is stored unchanged.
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
                                            lineHintSelected.setPassingInfoId(qc.split("=")[1]);
                                        } else if (qc.contains("provider")) {
                                            String provider = qc.split("=")[1];
                                            lineHintSelected.setProviderName(provider);
                                            initStopSelected.setProvider(provider);
                                        }
                                    }

                                    // The shared trip is opened only when the link supplied a line
                                    // id, direction, destination and stop id. Otherwise the parsed
                                    // objects are kept but cameFromShare stays false.
                                    if (lineHintSelected.getLineId() != 0 && !lineHintSelected.getDirection().equals("") && !lineHintSelected.getDestination().equals("") && lineHintSelected.getStopId() != 0) {
                                        cameFromShare = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .addOnFailureListener(requireActivity(), e -> Log.w("FirebaseMessagingServiceToken", "getDynamicLink:onFailure", e));
    }

    /**
     * Static entry point that works through mFragment and the static map, so both must be set.
     * Only "Autocomplete" and "Places" do anything, and any other mode is ignored. Exceptions are
     * logged, not rethrown.
     */
    public static void googleSearch(String data, String isCallingAutoComplete) {
        try {
            switch (isCallingAutoComplete) {
                case "Autocomplete":
                    // mapBounds must already hold the visible area, or building the bounds throws
                    // and the call ends in the outer catch.
                    RectangularBounds bounds = RectangularBounds.newInstance(MapsFragment.mapBounds.southwest, MapsFragment.mapBounds.northeast);
                    ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);

                    FindAutocompletePredictionsRequest.builder().setLocationBias(bounds).setCountry("PT").setSessionToken(autocompleteSessionToken).setQuery(data).build();

                    // refresh is consumed once. While it is set the progress bar keeps its state,
                    // and the flag is cleared for the next call.
                    if (!refresh) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        refresh = false;
                    }

                    // When both flags are set, the departure field is served.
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
                        AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.input_search);
                        SearchBarDropdownAdapter mAdapter = new SearchBarDropdownAdapter(mFragment.requireContext(), R.layout.search_bar_dropdown_list_layout, MapsFragment.searchedStops);
                        searchInput.setAdapter(mAdapter);
                        searchInput.showDropDown();
                        // The selection handler is installed only on the main search field. The
                        // departure and arrival fields get the dropdown alone.
                        searchInput.setOnItemClickListener((parent, view, position, id) -> {
                            searchInput.setText("");

                            mPrevTab = mCurrentTab;
                            mCurrentTab = "Search";

                            hideKeyboard(mFragment.requireActivity());

                            Object selectedPlace = parent.getItemAtPosition(position);

                            if (selectedPlace instanceof Place) {
                                searchPlaceSelected = (Place) selectedPlace;
                                centerPlace = searchPlaceSelected;
                            }

                            addStopsToHistoric();

                            // A pick made from the line view returns to near stops with
                            // cameFromLine set. Otherwise the previous tab is restored and the
                            // history is reloaded if that was the tab.
                            if (mPrevTab.equals("Line")) {
                                showLine = false;

                                mMap.clear();

                                cameFromLine = true;

                                mCurrentTab = "NearStops";
                                bottomSheetContentInflator();
                            } else {
                                mCurrentTab = mPrevTab;
                                if (mCurrentTab.equals("Historic")) {
                                    loadHist();
                                }
                            }

                            //########### SEARCH IN GOOGLE PLACES ###########
                            if (searchPlaceSelected.getProvider().equals("Google")) {
                                googleSearch(searchPlaceSelected.getCode(), "Places");
                            } else {
                                // coordX is used as latitude and coordY as longitude, matching
                                // stopLat and stopLng in the link parser.
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerPlace.getCoordX(), centerPlace.getCoordY()), 17f));
                            }

                            isToLoadOnMap = true;

                            isToSearch = false;
                            isToMoveOnMap = false;
                        });
                    }
                    break;
                case "Places":
                    List<com.google.android.libraries.places.api.model.Place.Field> fields = new ArrayList<>();
                    fields.add(com.google.android.libraries.places.api.model.Place.Field.NAME);
                    fields.add(com.google.android.libraries.places.api.model.Place.Field.LAT_LNG);

                    FetchPlaceRequest request = FetchPlaceRequest.newInstance(data, fields);
                    // The result arrives later, so isSearchingInGoogle, isDeparture and isArrival
                    // are read at completion time, not at request time.
                    placesClient.fetchPlace(request).addOnCompleteListener(task -> {
                        try {
                            AutoCompleteTextView searchInput = mFragment.getView().findViewById(R.id.departure_point);
                            com.google.android.libraries.places.api.model.Place googlePlace = task.getResult().getPlace();
                            // Markers and selections change only for a Google search, and the flag
                            // is cleared afterwards. The camera below moves in every case and
                            // keeps the current zoom.
                            if (isSearchingInGoogle) {
                                if (isDeparture) {
                                    departurePlaceSelected = new Place(googlePlace);

                                    // The previous temporary marker is removed first so that only
                                    // one departure pin stays on the map.
                                    if (tempDepartureMapPoint != null) {
                                        tempDepartureMapPoint.remove();
                                    }
                                    tempDepartureMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(departurePlaceSelected.getCoordX(), departurePlaceSelected.getCoordY())).title(departurePlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(departureBitmap)).anchor(0.5f, 0.5f));

                                    isToSearch = false;

                                    hideKeyboard(mFragment.requireActivity());
                                    searchInput.dismissDropDown();

                                    departureItemSelected();
                                } else if (isArrival) {
                                    arrivalPlaceSelected = new Place(googlePlace);

                                    // The previous temporary marker is removed first so that only
                                    // one arrival pin stays on the map.
                                    if (tempArrivalMapPoint != null) {
                                        tempArrivalMapPoint.remove();
                                    }
                                    tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(arrivalPlaceSelected.getCoordX(), arrivalPlaceSelected.getCoordY())).title(arrivalPlaceSelected.getName()).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor(0.5f, 0.5f));

                                    isToSearch = false;
                                    hideKeyboard(mFragment.requireActivity());

                                    arrivalItemSelected();
                                } else {
                                    isToLoadOnMap = true;
                                }

                                isSearchingInGoogle = false;
                            }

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

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the last one, and the "my location" entry is kept in step when it
        // exists.
        userLocation = new LatLng(location.getLatitude(), location.getLongitude());

        if (myLocationPlace != null) {
            myLocationPlace.updateLocation(userLocation);
        }
    }

    public void getUserCityLocation() {
        // Fixed fallback position, drawn as the user marker whenever userLocation is still null.
        userCityLocation = new LatLng(41.44122, -8.29787);
    }

}
