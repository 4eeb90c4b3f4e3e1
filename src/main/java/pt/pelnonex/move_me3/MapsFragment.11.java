package pt.pelnonex.move_me3;

import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.Place;

/**
 * This fragment holds the map screen and its bottom sheet, which shows one tab at a time. The
 * current tab, map and markers live in static fields so the static inflator and its touch
 * listeners can reach them.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    /**
     * This is the marker of the stop whose passing times are shown. It is null when none is on the
     * map.
     */
    public static Marker selectedStopMapPoint;

    /**
     * Tab names are compared as plain strings by the inflator. mInitTab is where PassingTimes
     * returns on a swipe, and mPrevTab records the tab just left.
     */
    public static String mInitTab = "", mCurrentTab = "", mPrevTab = "";

    public static StateController stateController;

    public static Fragment mFragment;

    public static GoogleMap mMap;

    public static Place initStopSelected;

    public static boolean cameFromLine;

    /**
     * These lists are emptied whenever the user swipes back from route details to the route
     * results.
     */
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();

    /**
     * This formats the span from startDate to endDate as hours and minutes, dropping seconds.
     * Example: 5,400,000 ms gives "1h 30min", 7,200,000 ms gives "2h", and 2,700,000 ms gives
     * "45min".
     */
    private static String printDifferenceBetweenDates(Date startDate, Date endDate){
        long diff = endDate.getTime() - startDate.getTime();
        long diffHours = diff / (60 * 60 * 1000);
        // Minutes are the remainder after whole hours. A 90-minute span gives 1 hour and 30
        // minutes.
        long diffMinutes = diff / (60 * 1000) % 60;
        String res = "";
        // Under one minute, or when endDate is before startDate, neither part is positive and the
        // result is an empty string.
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
                res = "";
            }
        }
        return res;
    }

    /**
     * This rebuilds the bottom sheet for mCurrentTab and discards the previous content with its
     * listeners. It needs mFragment to be a MapsFragment whose view already exists. A tab name not
     * listed here leaves the container empty. Swipe handlers call it again to switch tabs.
     */
    public static void bottomSheetContentInflator() {
        LinearLayout bottomSheetLinearLayoutView = (LinearLayout) mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        bottomSheetLinearLayoutView.removeAllViews();

        switch (mCurrentTab) {
            case "NearStops":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_near_stops, bottomSheetLinearLayoutView, false));
                RecyclerView nearStopsRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                // With nested scrolling off, this list's scrolls are not passed on to enclosing
                // nested-scrolling parents.
                nearStopsRecycler.setNestedScrollingEnabled(false);
                nearStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


                nearStopsRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    // This is per-list gesture state. Positions are in pixels relative to the
                    // list, and times are event times in milliseconds. On the near-stops list, a
                    // right swipe goes to Favorites and a left swipe goes to Historic.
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

                                // A swipe counts only when all three hold: more than 30 px
                                // horizontally in this direction, less than 60 px of vertical
                                // drift, and under 300 ms from the first move to the release.
                                // Example: start at x=100, release at x=140, 20 px vertical drift,
                                // 250 ms apart gives a rightward swipe. A drift of 60 px or more
                                // rejects it.
                                if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                        Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                        (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        mPrevTab = "NearStops";
                                        mCurrentTab = "Favorites";
                                        // The tab fields are set before re-inflating because the
                                        // inflator switches on mCurrentTab. The call removes this
                                        // list and its listener from the sheet, so this listener's
                                        // state is not read again after a swipe.
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                    // Returning true makes the RecyclerView intercept the rest of
                                    // this gesture, so the release is not delivered to a list item
                                    // as a click.
                                    return true;

                                } else if((initialXPos - releaseXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                        Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                        (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE){

                                        mPrevTab = "NearStops";
                                        mCurrentTab = "Historic";
                                        bottomSheetContentInflator();
                                        stateController.controlState();
                                    return true;
                                }

                                // This is reached only when the movement was not a swipe.
                                // Resetting the flag lets the next gesture record a new start
                                // point.
                                isMoving = false;
                            }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The gesture start is taken from the first ACTION_MOVE, not from
                                // ACTION_DOWN, so distance and the 300 ms limit are measured from
                                // when the finger first moves. A tap with no movement leaves
                                // isMoving false, and its release is ignored here.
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

                SwipeRefreshLayout nearStopsSwipeLayout = (SwipeRefreshLayout) mFragment.getView().findViewById(R.id.near_stops_swipe_container);
                // The fragment itself receives onRefresh, which is one reason mFragment must be a
                // MapsFragment.
                nearStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                // Pull-to-refresh starts only when the list cannot scroll further up. The check is
                // made on the recycler itself rather than on the refresh layout's direct child.
                nearStopsSwipeLayout.setOnChildScrollUpCallback((parent, child) -> nearStopsRecycler.canScrollVertically(-1));
                break;
            case "Historic":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_historic_stops, bottomSheetLinearLayoutView, false));
                RecyclerView historicStopsRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.historic_stops_recyclerView);
                historicStopsRecycler.setNestedScrollingEnabled(false);
                historicStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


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

                                    // Historic reacts only to a rightward swipe, which leads back
                                    // to NearStops. Leftward swipes fall through to normal list
                                    // handling.
                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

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

                SwipeRefreshLayout historicStopsSwipeLayout = (SwipeRefreshLayout) mFragment.getView().findViewById(R.id.historic_stops_swipe_container);
                historicStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            case "Favorites":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_favorite_stops, bottomSheetLinearLayoutView, false));
                RecyclerView favoriteStopsRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);
                favoriteStopsRecycler.setNestedScrollingEnabled(false);
                favoriteStopsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));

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


                                    // Favorites reacts only to a leftward swipe, back to
                                    // NearStops, which mirrors Historic.
                                    if((initialXPos - releaseXPos) > MIN_POSITION_CHANGE_FOR_SWIPE&&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE){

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

                SwipeRefreshLayout favoriteStopsSwipeLayout = (SwipeRefreshLayout) mFragment.getView().findViewById(R.id.favorite_stops_swipe_container);
                favoriteStopsSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            case "PassingTimes":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_passing_infos, bottomSheetLinearLayoutView, false));
                RecyclerView passingInfosRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.passing_infos_recyclerView);
                passingInfosRecycler.setNestedScrollingEnabled(false);
                passingInfosRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));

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


                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        mPrevTab = "PassingTimes";
                                        // A rightward swipe returns to whichever tab is held in
                                        // mInitTab rather than to a fixed tab.
                                        mCurrentTab = mInitTab;
                                        // The selected-stop marker is taken off the map and the
                                        // reference is nulled, so it is not removed twice and no
                                        // marker from this stop outlives the tab change.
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

                SwipeRefreshLayout passingInfosSwipeLayout = (SwipeRefreshLayout) mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
                passingInfosSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
            case "PlanRouteResult":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_plan_route_result, bottomSheetLinearLayoutView, false));
                RecyclerView planRouteResultRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.plan_route_recyclerView);
                // The divider is added to a freshly inflated list on every call, so decorations do
                // not pile up. This tab has no swipe or refresh handling.
                planRouteResultRecycler.addItemDecoration(new PlanRouteResultAdapter.SimpleDividerItemDecoration(mFragment.requireContext()));
                planRouteResultRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));
                break;
            case "PlanRouteDetails":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_plan_route_details, bottomSheetLinearLayoutView, false));
                RecyclerView planRouteDetailsRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.plan_route_details_recyclerView);
                planRouteDetailsRecycler.setNestedScrollingEnabled(false);
                planRouteDetailsRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));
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


                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE&&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        mPrevTab = "PlanRouteDetails";
                                        mCurrentTab = "PlanRouteResult";
                                        // Both marker lists are emptied before the result tab is
                                        // rebuilt and showCalculatedTrip runs, so it starts from
                                        // empty lists.
                                        calculatedTripsSelectedLineStops.clear();
                                        planTripMarkers.clear();
                                        bottomSheetContentInflator();
                                        showCalculatedTrip();
                                        stateController.controlState();
                                        return true;
                                    }
                                    isMoving = false;
                                }
                                rv.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                // On touch down, the parent is asked not to intercept, so this
                                // list keeps the gesture instead of an enclosing view taking it.
                                // The request is lifted on release.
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
            case "Line":
                bottomSheetLinearLayoutView.addView(mFragment.getLayoutInflater().inflate(R.layout.bottomsheet_stops_in_line, bottomSheetLinearLayoutView, false));
                RecyclerView stopsInLineRecycler = (RecyclerView) mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);
                stopsInLineRecycler.setNestedScrollingEnabled(false);
                stopsInLineRecycler.setLayoutManager(new LinearLayoutManager(mFragment.requireContext()));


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


                                    if((releaseXPos - initialXPos) > MIN_POSITION_CHANGE_FOR_SWIPE &&
                                            Math.abs(releaseYPos-initialYPos) < MIN_POSITION_CHANGE_FOR_SWIPE*2 &&
                                            (releaseTime-initialTime) < MAX_TIME_FOR_SWIPE) {

                                        // Clearing the map removes every marker and drawn shape
                                        // before the camera moves to the selected stop.
                                        // cameFromLine is set before the PassingTimes tab is built
                                        // and loaded.
                                        mMap.clear();
                                        cameFromLine = true;
                                        //animar o mapa para o ponto selecionado
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                new LatLng(
                                                        initStopSelected.getCoordX(),
                                                        initStopSelected.getCoordY()),
                                                17 /*zoom level*/
                                        ));

                                        mPrevTab = "Line";
                                        mCurrentTab = "PassingTimes";
                                        bottomSheetContentInflator();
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

                SwipeRefreshLayout stopsInLineSwipeLayout = (SwipeRefreshLayout) mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
                stopsInLineSwipeLayout.setOnRefreshListener(((MapsFragment) mFragment));
                break;
        }
    }


}
