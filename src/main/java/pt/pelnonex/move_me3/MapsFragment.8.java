package pt.pelnonex.move_me3;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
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
import com.google.android.gms.maps.model.VisibleRegion;
import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;

public class MapsFragment extends Fragment implements
        OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {
    /**
     * Static fields are shared by every instance and live for the whole process, so state carries
     * over when the fragment is recreated.
     */
    public static Bitmap departureBitmap;
    public static Bitmap arrivalBitmap;
    public static Place initStopSelected; //STOP SELECTED
    public static Place initTOSelected; //TICKET OFFICE SELECTED
    public static Place searchPlaceSelected;
    public static LatLng lastNearStopsSearchCoords;

    public static boolean useUserLocation = false;
    public static LatLng userCityLocation;
    public static LatLng userLocation;
    public static boolean isToLoadOnMap = false;
    public static boolean isToMoveOnMap = false;
    public static boolean isToSearch = false;
    public static boolean isFromFav = false;
    public static boolean isFromHist = false;
    public static LatLngBounds mapBounds;
    /**
     * The search radius is in metres and is at most 1000 once a load has been triggered from a map
     * move.
     */
    public static int mapRadius;
    public static GoogleMap mMap;
    public static Marker selectedStopMapPoint;
    public static Marker selectedTicketOfficeMapPoint;
    public static boolean isInit = true;
    public static Fragment mFragment;
    public static Place centerPlace;
    /**
     * These lists are the source for matching marker clicks. A marker not in them selects nothing.
     */
    public static List<Place> nearStops = new ArrayList<>(); //STOPS LOADED ON THE RADIUS
    public static List<Place> nearTOs = new ArrayList<>(); //TOs LOADED ON THE RADIUS
    public static Marker userPositionMapPoint;
    public static boolean isPlanTrip = false;
    public static boolean isDeparture = false;
    public static boolean isArrival = false;
    public static Marker tempDepartureMapPoint;
    public static Marker tempArrivalMapPoint;
    public static ArrayList<PassingInfo> stopsInLine = new ArrayList<>();

    public static boolean showLine = false;
    public static boolean cameFromLine = false;

    /**
     * Tab names are compared with equals against fixed strings. The empty default matches no tab.
     */
    public static String mInitTab = "";
    public static String mCurrentTab = "";
    public static String mPrevTab = "";

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {

        // Set the gmaps object onto the map data in the layout
        mMap = googleMap;
        // Check if the location provider is enabled
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the map always falls back to userCityLocation, which must be
        // non-null here.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The previous user marker is removed so only one is ever on the map.
                if (userPositionMapPoint != null) {
                    userPositionMapPoint.remove();
                }
                // Show the user location or the centered location, based on userLocation var
                if (userLocation != null) {

                    // Anchor 0.5/0.5 centres the icon on the coordinate instead of its bottom
                    // edge.
                    userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor((float) 0.5, (float) 0.5));

                    if (isInit) {
                        mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 17));
                    }
                } else {

                    // With no known user position, the city location is shown in its place and
                    // must be set.
                    userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor((float) 0.5, (float) 0.5));

                    if (isInit) {
                        mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));
                    }

                }
            }
        } else {
            // Show the centered location, based on userCityLocation var
            if (isInit) {
                mFragment.getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, 17));

            } else {
                // This keeps the user's current zoom after the first load, rather than resetting
                // it to 17.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userCityLocation, mMap.getCameraPosition().zoom));
            }
            // Update the position on the marker
            if (userPositionMapPoint != null) {
                userPositionMapPoint.remove();
            }

            userPositionMapPoint = mMap.addMarker(new MarkerOptions().position(userCityLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_location)).anchor((float) 0.5, (float) 0.5));
        }
        // A map tap while a trip field is focused cancels that field's pick and closes its
        // dropdown and keyboard. Taps with neither field focused do nothing here.
        mMap.setOnMapClickListener(lng -> {
            AutoCompleteTextView departureLocation = mFragment.getView().findViewById(R.id.departure_point);
            AutoCompleteTextView arrivalLocation = mFragment.getView().findViewById(R.id.arrival_point);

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

        mMap.setOnMarkerClickListener(marker -> {
            // Returning true consumes the click, so the map's default centering and info window
            // never run on these tabs.
            if (mCurrentTab.equals("PlanRoute") || mCurrentTab.equals("PlanRouteResult")) {
                return true;
            } else {
                // Clicks on the user location marker are ignored
                if (marker.equals(userPositionMapPoint)) {
                    // The user marker is not selectable. Its click is swallowed as well.
                    return true;
                }

                if (mCurrentTab.equals("Line")) {

                    for (int i = 0; i < stopsInLine.size(); i++) {
                        PassingInfo passingInfo = stopsInLine.get(i);
                        String markerTitle = (String) marker.getTag();

                        // An untagged marker ends the click without selecting any stop in the
                        // line.
                        if (markerTitle == null) {
                            return true;
                        }

                        // The stop code is the text after the last " - " in the tag. For example,
                        // "Main St - 123" gives "123". A tag with no separator is used whole.
                        String[] markerTitleSplit = markerTitle.split(" - ");
                        String stopCodeOnTag = markerTitleSplit[markerTitleSplit.length - 1];

                        if (passingInfo.getStopCode().equals(stopCodeOnTag)) {
                            onStopsInLineClick(i);
                            break;
                        }
                    }

                    return true;
                }

                if (mCurrentTab.equals("PlanRouteDetails")) {
                    marker.showInfoWindow();
                    return true;
                }

                boolean selectedStop = false;
                // This records the tab being left before switching to the passing-times content.
                mPrevTab = mCurrentTab;
                mCurrentTab = "PassingTimes";
                bottomSheetContentInflator();

                // Logic to know on what marker user clicked
                // If user clicked on a stop
                for (Place stop : nearStops) {
                    // Markers are matched by exact LatLng equality. A marker must be placed at
                    // exactly the stop's coordinates or it is not found. This loop runs before the
                    // ticket-office loop, so an office at the same position wins.
                    if (marker.getPosition().equals(new LatLng(stop.getCoordX(), stop.getCoordY()))) {
                        initStopSelected = stop;
                        initTOSelected = null;
                        break;
                    }
                }

                // If user clicked on a ticket office
                for (Place ticketOffice : nearTOs) {
                    if (marker.getPosition().equals(new LatLng(ticketOffice.getCoordX(), ticketOffice.getCoordY()))) {
                        initTOSelected = ticketOffice;
                        initStopSelected = null;
                        break;
                    }
                }


                for (Place currStop : nearStops) {
                    // With no stop picked by this click, the searched place is tried instead,
                    // matched by code rather than by position.
                    Place place = initStopSelected != null ? initStopSelected : searchPlaceSelected;
                    if (place != null && currStop.getCode().equals(place.getCode())) {
                        isFromFav = true;
                        if (selectedStopMapPoint != null) {
                            selectedStopMapPoint.remove();
                        }
                        if (selectedTicketOfficeMapPoint != null) {
                            selectedTicketOfficeMapPoint.remove();
                        }
                        // The old highlight is removed first, so at most one selected marker
                        // exists. zIndex 1000 draws it above the regular markers.
                        selectedStopMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(currStop.getCoordX(), currStop.getCoordY())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected)).anchor((float) 0.5, (float) 0.5).zIndex(1000));
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(currStop.getCoordX(), currStop.getCoordY()));
                        mMap.animateCamera(cameraUpdate);
                        mFragment.getView().findViewById(R.id.center_map_location_layout).setVisibility(View.GONE);
                        selectedStop = true;
                        loadPassingTimes(currStop);
                        break;
                    }
                }
                // Ticket offices are checked only when no stop was matched, so a stop takes
                // priority.
                if (!selectedStop) {

                    for (Place currTO : nearTOs) {
                        Place place = initTOSelected != null ? initTOSelected : searchPlaceSelected;
                        if (place != null && currTO.getCode().equals(place.getCode())) {
                            isFromFav = true;
                            if (selectedStopMapPoint != null) {
                                selectedStopMapPoint.remove();
                            }
                            if (selectedTicketOfficeMapPoint != null) {
                                selectedTicketOfficeMapPoint.remove();
                            }
                            selectedTicketOfficeMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(currTO.getCoordX(), currTO.getCoordY())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_ticketoffice_selected)).anchor((float) 0.5, (float) 0.5).zIndex(1000));
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(currTO.getCoordX(), currTO.getCoordY()));
                            mMap.animateCamera(cameraUpdate);
                            mFragment.getView().findViewById(R.id.center_map_location_layout).setVisibility(View.GONE);
                            showTicketOffice(currTO);
                            break;
                        }
                    }
                }

                return true;
            }
        });

        mMap.setOnCameraIdleListener(() -> {

            RelativeLayout searchHereLayout = mFragment.getView().findViewById(R.id.search_here_layout);
            LinearLayout centerMapLayout = mFragment.getView().findViewById(R.id.center_map_location_layout);

            if (!isInit) {
                if (isToMoveOnMap) {

                    if (userPositionMapPoint != null) {

                        // The 0.0001 degree tolerance is about 11 m of latitude, so the re-center
                        // button hides only when the camera sits on the user marker. If there is
                        // no user marker, the button always stays hidden.
                        if (Math.abs(userPositionMapPoint.getPosition().latitude - mMap.getCameraPosition().target.latitude) < 0.0001 && Math.abs(userPositionMapPoint.getPosition().longitude - mMap.getCameraPosition().target.longitude) < 0.0001) {
                            centerMapLayout.setVisibility(View.INVISIBLE);
                        } else {
                            centerMapLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        centerMapLayout.setVisibility(View.INVISIBLE);
                    }

                    if (lastNearStopsSearchCoords != null) {
                        // The 0.001 degree tolerance is about 111 m of latitude. Panning less than
                        // that from the last near-stops search keeps "search here" hidden. With no
                        // previous search recorded, it is always shown.
                        if (Math.abs(lastNearStopsSearchCoords.latitude - mMap.getCameraPosition().target.latitude) < 0.001 && Math.abs(lastNearStopsSearchCoords.longitude - mMap.getCameraPosition().target.longitude) < 0.001) {
                            searchHereLayout.setVisibility(View.INVISIBLE);
                        } else {
                            searchHereLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        searchHereLayout.setVisibility(View.VISIBLE);
                    }

                    // A manual pan clears any favourite, history or line context.
                    isFromHist = false;
                    isFromFav = false;
                    showLine = false;
                    cameFromLine = false;

                } else if (isToLoadOnMap) {
                    if (isPlanTrip) {

                        if (isDeparture) {
                            // Mark departure location
                            Log.d("MapsActivity", "Departure: " + mMap.getCameraPosition().target.toString());
                            if (tempDepartureMapPoint != null) {
                                tempDepartureMapPoint.remove();
                            }
                            // departureBitmap must already be set, or the icon cannot be built.
                            tempDepartureMapPoint = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target).title(getString(R.string.departure_point)).icon(BitmapDescriptorFactory.fromBitmap(departureBitmap)).anchor((float) 0.5, (float) 0.5));

                        } else if (isArrival) {
                            // Mark arrival location
                            Log.d("MapsActivity", "Arrival: " + mMap.getCameraPosition().target.toString());
                            if (tempArrivalMapPoint != null) {
                                tempArrivalMapPoint.remove();
                            }
                            tempArrivalMapPoint = mMap.addMarker(new MarkerOptions().position(mMap.getCameraPosition().target).title(getString(R.string.arrival_point)).icon(BitmapDescriptorFactory.fromBitmap(arrivalBitmap)).anchor((float) 0.5, (float) 0.5));

                        }
                        // In trip-planning mode an idle camera only moves the departure or arrival
                        // pin to the centre. Near stops are not reloaded and the flags below stay
                        // unchanged.
                        return;
                    }

                    isFromHist = false;
                    isFromFav = false;
                    showLine = false;
                    cameFromLine = false;

                    // This switches from load mode to move mode. Later idles only toggle the
                    // buttons until something sets isToLoadOnMap again.
                    isToMoveOnMap = true;
                    isToLoadOnMap = false;

                    VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

                    LatLng farRight = visibleRegion.farRight;
                    LatLng farLeft = visibleRegion.farLeft;
                    LatLng nearRight = visibleRegion.nearRight;
                    LatLng nearLeft = visibleRegion.nearLeft;

                    float[] results1 = new float[2];
                    Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results1);
                    float[] results2 = new float[2];
                    Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, results2);

                    // distanceBetween writes metres into results[0], and the cast to int
                    // truncates. The result is capped at 1000 below, so a 2400.7 m span gives 2400
                    // and then 1000.
                    mapRadius = (int) Math.max(results1[0], results2[0]);
                    mapBounds = visibleRegion.latLngBounds;
                    centerPlace = new Place();
                    centerPlace.setCoordX(googleMap.getCameraPosition().target.latitude);
                    centerPlace.setCoordY(googleMap.getCameraPosition().target.longitude);
                    if (mapRadius > 1000) {
                        mapRadius = 1000;
                    }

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

                mapRadius = (int) Math.max(results1[0], results2[0]);
                mapBounds = visibleRegion.latLngBounds;
                centerPlace = new Place();
                centerPlace.setCoordX(googleMap.getCameraPosition().target.latitude);
                centerPlace.setCoordY(googleMap.getCameraPosition().target.longitude);

                // Without a user marker, centerPlace was just set to the camera target, so the
                // difference is zero and the button is hidden.
                if (Math.abs((userPositionMapPoint != null ? userPositionMapPoint.getPosition().latitude : centerPlace.getCoordX()) - mMap.getCameraPosition().target.latitude) < 0.0001) {
                    if (Math.abs((userPositionMapPoint != null ? userPositionMapPoint.getPosition().longitude : centerPlace.getCoordY()) - mMap.getCameraPosition().target.longitude) < 0.0001) {
                        centerMapLayout.setVisibility(View.INVISIBLE);
                    } else {
                        centerMapLayout.setVisibility(View.VISIBLE);
                    }

                } else {
                    centerMapLayout.setVisibility(View.VISIBLE);
                }

                // The favourites and history flags are set from the starting tab only on the first
                // idle after the map opens.
                if (mInitTab.equals("Favorites")) {
                    isFromFav = true;
                } else if (mInitTab.equals("Historic")) {
                    isFromHist = true;
                }

                loadNearStops(googleMap.getCameraPosition().target, mapRadius);
            }
        });

        // When planning a trip from the user location, any camera move drops the temporary pin.
        // The field keeps its reference, so remove() runs again on later moves. The departure case
        // returns early, so the arrival pin is then left alone.
        mMap.setOnCameraMoveStartedListener(i -> {
            if (isPlanTrip) {
                if (isDeparture && useUserLocation) {
                    if (tempDepartureMapPoint != null) {
                        tempDepartureMapPoint.remove();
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
}
