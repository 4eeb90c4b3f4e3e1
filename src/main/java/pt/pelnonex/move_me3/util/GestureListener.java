/*
 * Turns horizontal flings into bottom-sheet tab changes in MapsFragment. It changes only that
 * fragment's static fields and calls its static methods. Each branch records the old tab in
 * mPrevTab, then sets mCurrentTab. It then calls bottomSheetContentInflator and
 * stateController.controlState, which take no arguments, so the new tab reaches them only through
 * those fields. A leftward fling moves from NearStops to Historic and from Favorites to NearStops.
 * A rightward fling goes the other way, and it also steps back from PassingTimes, Line and
 * PlanRouteDetails.
 */
package pt.pelnonex.move_me3.util;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import pt.pelnonex.move_me3.MapsFragment;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal travel, in pixels, for a fling to count.
     */
    private static final int SWIPE_MIN_DISTANCE = 30;

    /**
     * Minimum horizontal speed, in pixels per second, as onFling reports velocity.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without both events the distance cannot be measured, so the fling is ignored.
        if (e1 == null || e2 == null)
            return false;
        Log.d("GestureListener", "Entered Swipe Listener values e1:" + e1.getX() + "|e2:" + e2.getX());
        // Example: e1.x = 200 and e2.x = 150 gives 50 > 30; with velocityX = -400, |−400| > 100,
        // so this leftward branch runs. Vertical movement is not checked.
        if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            Log.d("GestureListener", "Swipe Right");
            if (MapsFragment.mCurrentTab.equals("NearStops")) {
                MapsFragment.mPrevTab = "NearStops";
                MapsFragment.mCurrentTab = "Historic";
                MapsFragment.bottomSheetContentInflator();

                MapsFragment.stateController.controlState();
            }else if(MapsFragment.mCurrentTab.equals("Favorites")){
                MapsFragment.mPrevTab = "Favorites";
                MapsFragment.mCurrentTab = "NearStops";
                MapsFragment.bottomSheetContentInflator();

                MapsFragment.stateController.controlState();
            }
            // Every branch returns false, so the fling is never reported as consumed.
            return false; // Right to left
        } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            Log.d("GestureListener", "Swipe Left");
            if (MapsFragment.mCurrentTab.equals("NearStops")) {
                MapsFragment.mPrevTab = "NearStops";
                MapsFragment.mCurrentTab = "Favorites";
                MapsFragment.bottomSheetContentInflator();

                MapsFragment.stateController.controlState();
            }else if(MapsFragment.mCurrentTab.equals("Historic")){
                MapsFragment.mPrevTab = "Historic";
                MapsFragment.mCurrentTab = "NearStops";
                MapsFragment.bottomSheetContentInflator();

                MapsFragment.stateController.controlState();
            }else if (MapsFragment.mCurrentTab.equals("PassingTimes")) {
                MapsFragment.mPrevTab = "PassingTimes";
                // Leaving PassingTimes returns to mInitTab.
                MapsFragment.mCurrentTab = MapsFragment.mInitTab;

                // Remove the stop's point marker from the map
                if (MapsFragment.selectedStopMapPoint != null) {
                    MapsFragment.selectedStopMapPoint.remove();
                    // The field is set to null after the marker is removed, so a later swipe does
                    // not remove it again.
                    MapsFragment.selectedStopMapPoint = null;
                }

                MapsFragment.bottomSheetContentInflator();

                MapsFragment.stateController.controlState();

            } else if(MapsFragment.mCurrentTab.equals("Line")){
                //Back to the initial state
                //Get passing times of the initial stop
                MapsFragment.mMap.clear();
                // The whole map is cleared first; then the camera centres on the initial stop,
                // with getCoordX as latitude and getCoordY as longitude, at zoom 17.
                MapsFragment.cameFromLine = true;

                // Zoom into selected stop point on the map
                MapsFragment.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(MapsFragment.initStopSelected.getCoordX(),MapsFragment.initStopSelected.getCoordY()),17));

                MapsFragment.mPrevTab = "Line";
                MapsFragment.mCurrentTab = "PassingTimes";
                MapsFragment.bottomSheetContentInflator();
                // Passing times for the initial stop are reloaded after the PassingTimes content
                // is inflated.
                MapsFragment.loadPassingTimes(MapsFragment.initStopSelected);
                MapsFragment.stateController.controlState();
            }else if(MapsFragment.mCurrentTab.equals("PlanRouteDetails")){
                MapsFragment.mPrevTab = "PlanRouteDetails";
                MapsFragment.mCurrentTab = "PlanRouteResult";
                // The selected line's stops and the trip markers are emptied before
                // showCalculatedTrip redraws the result.
                MapsFragment.calculatedTripsSelectedLineStops.clear();
                MapsFragment.planTripMarkers.clear();

                MapsFragment.bottomSheetContentInflator();
                MapsFragment.showCalculatedTrip();

                MapsFragment.stateController.controlState();
            }
            return false;
        }else{
            // A fling shorter than 30 px, or slower than 100 px/s, changes nothing.
            return false;
        }
    }
}
