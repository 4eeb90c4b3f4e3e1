package pt.pelnonex.move_me3;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PathPassingTimesAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.ChooseMapPlace;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.MyLocationPlace;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;

/**
 * Fragment whose map, bottom-sheet and selection state live in static fields, so the static
 * methods can reach them through mFragment. Those methods call mFragment.getView() and
 * getResources(), so they need mFragment set and its view attached.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    public static Fragment mFragment;

    public static boolean isFromFav;
    public static Marker userPositionMapPoint;
    public static LatLng userLocation;
    private static List<Place> initialStops;
    public static MyLocationPlace myLocationPlace;
    public static LatLng userCityLocation;
    public static boolean isToMoveOnMap;
    public static Marker selectedStopMapPoint;
    public static boolean showLine;

    public static Bitmap departureBitmap, arrivalBitmap;

    public static ArrayList<Polyline> calculatedTripsPolyLines = new ArrayList<>();

    public static ArrayList<Marker> selectedLineStops = new ArrayList<>();

    public static StateController stateController;


    public static List<Place> nearStops = new ArrayList<>();

    public static List<Place> searchedStops = new ArrayList<>();

    public static ArrayList<PassingInfo> stopsInLine = new ArrayList<>();
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();

    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();

    public static List<Path> paths = new ArrayList<>();

    public static List<PlanTrip> calculatedTrips = new ArrayList<>();

    private static boolean isLoadingLayout = true;

    public static LatLng centerPositionBeforeLine;
    public static float mapZoomBeforeLine;

    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();

    public static String mCurrentTab = "";
    public static String mPrevTab = "";

    public static Place stopSelected;

    public static Place initStopSelected;

    public static ArrayList<LineHint> lineHints = new ArrayList<>();

    public static PlanTrip planTripSelected;

    public static LineHint lineHintSelected;

    public static boolean clickedPlanRouteDetailsList;

    public static GoogleMap mMap;

    public static void showCalculatedTrip ()
    {
        ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        LinearLayout loadingLayout = mFragment.getView().findViewById(R.id.bottom_sheet_loading);

        // Removes every marker and polyline from the map, including the user and selected-stop
        // markers. The static Marker fields still point at those removed markers.
        mMap.clear();

        ArrayList<Marker> planTripsMarkers = new ArrayList<>();
        Marker departureMarker;
        Marker arrivalMarker;

        // Needs at least one calculated trip. Only the first trip's origin and destination get
        // markers. coordX is used as latitude and coordY as longitude.
        LatLng departurePoint = new LatLng(calculatedTrips.get(0).getOrigin().getCoordX(), calculatedTrips.get(0).getOrigin().getCoordY());
        LatLng arrivalPoint = new LatLng(calculatedTrips.get(0).getDestination().getCoordX(), calculatedTrips.get(0).getDestination().getCoordY());

        departureMarker  = mMap.addMarker(new MarkerOptions().position(departurePoint)
                .title(calculatedTrips.get(0).getOrigin().getName())
                .icon(BitmapDescriptorFactory.fromBitmap(departureBitmap))
                .anchor(0.5f,0.5f).zIndex(15f));

        planTripsMarkers.add(departureMarker);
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

            PlanTrip trip = calculatedTrips.get(i);

            for (int j = 0; j < trip.getSegments().size(); j++) {
                auxPoints = new ArrayList<>();

                SubPlanTrip subPlanTrip = trip.getSegments().get(j);

                for (int k = 0; k < subPlanTrip.getPassings().size(); k++)
                {
                    PassingInfo passInfo = subPlanTrip.getPassings().get(k);

                    // Passing coordinates arrive as text that may use a decimal comma, e.g.
                    // "41,55" becomes "41.55" before parsing. Any other non-numeric text throws
                    // NumberFormatException.
                    double xPosition = Double.parseDouble(passInfo.getX().replace(",","."));
                    double yPosition = Double.parseDouble(passInfo.getY().replace(",","."));

                    auxPoints.add(new LatLng(xPosition, yPosition));

                }

                // One polyline per segment, so a trip with three segments adds three polylines to
                // calculatedTripsPolyLines.
                PolylineOptions opts = new PolylineOptions().addAll(auxPoints).clickable(true);

                Polyline polyline = mMap.addPolyline(opts);

                // The first trip is red with z-index 999, and every other trip is gray. Drawing it
                // last and giving it a high z-index both keep it above the gray routes.
                if(i == 0)
                {
                    polyline.setColor(mFragment.getResources().getColor(R.color.opt_red));
                    polyline.setZIndex(999);
                }
                else
                    polyline.setColor(Color.GRAY);

                calculatedTripsPolyLines.add(polyline);

            }

        }

        // The bounds cover only the departure and arrival markers, not the polyline points in
        // between.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : planTripsMarkers) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();

        // Padding is 10% of the screen width, e.g. a 1080 px wide screen gives 108 px. Passing
        // explicit width and height lets the bounds update run before the map view has been laid
        // out.
        int padding = (int) (mFragment.getResources().getDisplayMetrics().widthPixels * 0.1);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mFragment.getResources().getDisplayMetrics().widthPixels, mFragment.getResources().getDisplayMetrics().heightPixels, padding);

        showLine = true;

        mMap.animateCamera(cameraUpdate);

        // Set before inflating so the next layout pass hides the spinner and loading panel exactly
        // once.
        isLoadingLayout = true;
        bottomSheetContentInflator();

        RecyclerView result = mFragment.getView().findViewById(R.id.plan_route_recyclerView);
        // The list is absent when the plan-route content was not inflated. In that case only the
        // spinner is hidden, and the state controller is not called.
        if(result != null) {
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
                // Forces a full rebind regardless of what diffing submitList performs.
                planRouteResultAdapter.notifyDataSetChanged();
            }



            result.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {


                    if(isLoadingLayout) {
                        progressBar.setVisibility(View.INVISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        isLoadingLayout = false;
                    }

                    // One-shot listener: it removes itself after the first layout pass.
                    result.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            stateController.controlState();

        }
        else
            progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Always two entries, in this order: "my location", then "choose in map". My location falls
     * back to the city location when there is no user fix.
     */
    public static void setInitialStops() {

        initialStops = new ArrayList<>();

        myLocationPlace = new MyLocationPlace(mFragment.getString(R.string.my_location), userLocation != null ? userLocation : userCityLocation);
        initialStops.add(myLocationPlace);

        ChooseMapPlace chooseMapPlace = new ChooseMapPlace(mFragment.getString(R.string.choose_in_map));
        initialStops.add(chooseMapPlace);


    }

    /**
     * Builds a new list rather than clearing the old one. setInitialStops must have run first, or
     * addAll receives null.
     */
    public static void resetPlanRouteAutoCompleteList()
    {
        searchedStops = new ArrayList<>();
        searchedStops.addAll(initialStops);
    }

    public static void onPlanRouteMarkersDetailsClick()
    {

        if(planTripSelected != null && planTripSelected.getSegments().size() > 0) {
            for (int i = 0; i < planTripSelected.getSegments().size(); i++) {
                // -1 means no marker was clicked, so each segment's own marker gets its title.
                planRouteMarkersDetails(i, -1);

            }
        }
    }

    /**
     * position indexes both the trip's segments and planTripMarkers, so planTripMarkers needs at
     * least position + 1 entries.
     */
    public static void planRouteMarkersDetails (int position, int pointClickedByUser)
    {

        SubPlanTrip subPlanTrip = planTripSelected.getSegments().get(position);
        String stopName = subPlanTrip.getPassings().get(0).getName();
        String infoWindowRouteDisplayed;

        if(subPlanTrip.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking)
        {
            // Walking time is the last passing's duration minus the first's, rounded, e.g. 4.6 -
            // 0.2 rounds to 4 min. A result of 0 or below shows "less than 1 min".
            int walkingTime = Math.round(subPlanTrip.getPassings().get(subPlanTrip.getPassings().size()-1).getDuration() -
                    subPlanTrip.getPassings().get(0).getDuration());

            if(walkingTime > 0)
                infoWindowRouteDisplayed = "Ir a pé cerca de " + walkingTime + " min, " + subPlanTrip.getDistance() + "m";
            else
                infoWindowRouteDisplayed = "Ir a pé menos de 1 min, " + subPlanTrip.getDistance() + "m";

            planTripMarkers.get(position).setTitle(stopName + " - " + infoWindowRouteDisplayed);
        }
        else
        {
            String lineDestination = subPlanTrip.getPassings().get(0).getDestination();
            String lineCode = subPlanTrip.getPassings().get(0).getLineCode();

            infoWindowRouteDisplayed = lineCode + " " + lineDestination;
            planTripMarkers.get(position).setTitle(stopName + " - " + infoWindowRouteDisplayed);
        }

        // The info window opens only when the details-list flag is set. The flag is then cleared,
        // so later calls only update titles.
        if(clickedPlanRouteDetailsList) {
            if(pointClickedByUser == -1)
                planTripMarkers.get(position).showInfoWindow();
            else
                planTripMarkers.get(pointClickedByUser).showInfoWindow();

            clickedPlanRouteDetailsList = false;
        }
    }

    @Override
    public void onNearStopListItemClick(int nearStopsPosition) {

        if (nearStopsPosition >= 0) {
            if(!mapPassingInfos.isEmpty() && mapPassingInfos != null) {
                mPrevTab = mCurrentTab;
                mCurrentTab = "PassingTimes";
                bottomSheetContentInflator();

                MapPassingInfo selecStopMapPassingInfo = mapPassingInfos.get(nearStopsPosition);
                isFromFav = true;

                ArrayList<Marker> passingInfosMarkers = new ArrayList<>();
                if (userPositionMapPoint.getPosition().latitude <= 0 && userPositionMapPoint.getPosition().longitude <= 0) {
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

                // z-index 1000 keeps the selected stop above route markers but below the user
                // marker at 1002.
                selectedStopMapPoint = mMap.addMarker(new MarkerOptions().position(new LatLng(selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected))
                        .anchor(0.5f, 0.5f).zIndex(1000f));

                passingInfosMarkers.add(selectedStopMapPoint);

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude));
                mMap.animateCamera(cameraUpdate);

                // Rebuilds a Stop-type Place from the map passing info so loadPassingTimes gets
                // the same shape as a searched stop.
                Place stopSelectedPlace = new Place(selecStopMapPassingInfo.getStopId(), selecStopMapPassingInfo.getStopName(), selecStopMapPassingInfo.getStopCode(),
                        Place.TypeOfPlace.Stop, selecStopMapPassingInfo.getStopCoords().latitude, selecStopMapPassingInfo.getStopCoords().longitude, selecStopMapPassingInfo.getProvider());

                loadPassingTimes(stopSelectedPlace);
            }
        }
    }

    @Override
    public void onPassingInfoByStopClick(int position) {

        if (position >= 0 && !stopPassingInfos.isEmpty()){

            isToMoveOnMap = false;

            mPrevTab = "PassingTimes";
            mCurrentTab = "Line";
            bottomSheetContentInflator();

            // The camera target and zoom are stored before the line is shown, so the view can be
            // restored when leaving it.
            mapZoomBeforeLine = mMap.getCameraPosition().zoom;
            centerPositionBeforeLine = mMap.getCameraPosition().target;

            PassingInfo auxPassingInfo = stopPassingInfos.get(position);

            // If no near stop has a matching code, stopSelected keeps its previous value.
            for(Place stop : MapsFragment.nearStops)
            {
                if(auxPassingInfo.getStopCode().equals(stop.getCode()))
                {
                    stopSelected = stop;
                    break;
                }
            }

            for(LineHint lineHint : lineHints)
            {
                // An id of 0 means the passing info has no own id, so the hint is matched by stop
                // id and line id instead. Otherwise the hint's passingInfoId must parse as an int.
                if(auxPassingInfo.getId() == 0)
                {
                    if(auxPassingInfo.getStopId() == lineHint.getStopId() && auxPassingInfo.getLineId() == lineHint.getLineId()) {
                        lineHintSelected = lineHint;
                        break;
                    }
                }
                else
                {
                    if(auxPassingInfo.getId() == Integer.parseInt(lineHint.getPassingInfoId()))
                    {
                        lineHintSelected = lineHint;
                        break;
                    }
                }

            }

            // lineHintSelected keeps its previous value when no hint matched.
            loadPathsByLine(lineHintSelected.getLineId(), lineHintSelected.getLineCode(), lineHintSelected.getDirection(),
                    lineHintSelected.getDestination(), lineHintSelected.getProviderName());


        }
    }

    public static void onStopsInLineClick(int stopsInLinePosition) {

        PassingInfo selecStopPassingInfo = stopsInLine.get(stopsInLinePosition);

        // Searches only the first path. There is no break, so the last place with a matching code
        // wins.
        for(Place pathPoint : paths.get(0).getPlaces())
        {
            if (selecStopPassingInfo.getStopCode().equals(pathPoint.getCode())) {
                stopSelected = pathPoint;
            }
        }

        for(PassingInfo passingInfo : stopsInLine)
        {
            // Exactly the clicked entry is marked selected, and all others are cleared.
            passingInfo.setSelected(passingInfo.equals(selecStopPassingInfo));
        }

        for(Marker marker : selectedLineStops)
        {
            Bitmap b =((BitmapDrawable)mFragment.getResources().getDrawable(R.drawable.stop_in_line_white_center)).getBitmap();
            Bitmap resizedB = Bitmap.createScaledBitmap(b, 30,
                    30, false);
            // Opens the info window of the line-stop marker at the selected stop's exact
            // coordinates.
            if(marker.getPosition().equals(new LatLng(stopSelected.getCoordX(), stopSelected.getCoordY())))
                marker.showInfoWindow();

        }

        RecyclerView stopsInLineList = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);
        // A new adapter on every click rebinds the list with the updated selection flags.
        PathPassingTimesAdapter pathPassingTimesAdapter = new PathPassingTimesAdapter(new PathPassingTimesAdapter.PathPassingTimesDiff());
        pathPassingTimesAdapter.submitList(stopsInLine);
        stopsInLineList.setAdapter(pathPassingTimesAdapter);
        pathPassingTimesAdapter.notifyDataSetChanged();

        stopsInLineList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Stays 0 when no row matches the selected stop, so the list scrolls to the top.
                int clickePosition = 0;

                for (int i = 0; i < MapsFragment.stopsInLine.size(); i++) {
                    if(MapsFragment.stopsInLine.get(i).getStopCode().equals(MapsFragment.stopSelected.getCode())) {

                        clickePosition = i;

                        // For rows away from both ends, scroll three rows further so a few stops
                        // after the selection stay in view. For example, with 20 stops and the
                        // selection at 5, it scrolls to 8. The first three and last three rows
                        // scroll to themselves, which keeps the target in range.
                        if(i >= 3 && i <= MapsFragment.stopsInLine.size() - 4)
                            clickePosition = i + 3;

                        break;

                    }
                }
                stopsInLineList.scrollToPosition(clickePosition);
                stopsInLineList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    public static void onStopsInLineMoreSchedsClick(int stopsInLinePosition) {

        if (stopsInLinePosition >= 0){
            PassingInfo stopPassInfo = stopsInLine.get(stopsInLinePosition);
            // Extra schedules open only for the stop the line was opened from. Codes are compared
            // ignoring case.
            if (initStopSelected.getCode().equalsIgnoreCase(stopPassInfo.getStopCode())) {
                StopPassingTimes.stopSelected = stopPassInfo;
                showStopPassingTimes();
            }
        }
    }

    @Override
    public void onPlanRoutesListItemClick(int position) {
        onRouteDetailsClick(position);
    }
}
