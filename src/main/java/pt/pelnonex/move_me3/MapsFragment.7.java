package pt.pelnonex.move_me3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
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
import com.google.android.gms.maps.model.PolylineOptions;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PathPassingTimesAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * Map screen whose static post* methods receive communication results and update the map and
 * bottom sheet through mFragment. Every post* method except postGetVehicle needs mFragment to be
 * attached and to have a view.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener
        ,MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener, PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener{

    public static Fragment mFragment;

    //Map Marker variables
    private static Marker busPositionMarker;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    private static final Handler busPositionHandler = new Handler();
    public static Place initStopSelected;
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> selectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();
    public static ArrayList<PassingInfo> stopsInLine = new ArrayList<>();

    //Controller for when the map can be used and when can not
    public static StateController stateController;

    public static boolean showLine = false;
    public static boolean refresh;

    //Selected line
    public static LineHint lineHintSelected;

    //Auxiliary variables
    public static Vehicle vehicle;
    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();
    public static List<Trip> trips = new ArrayList<>();

    //Google Maps
    public static GoogleMap mMap;
    //Notification variables
    public static Notification notification;
    private static ImageView notificationImageView;
    public static List<Integer> notificationInsertedId = new ArrayList<>();

    //Plan a Trip variables
    public static List<PlanTrip> calculatedTrips = new ArrayList<>();

    //Current Tab variables
    public static String mCurrentTab = "";

    /**
     * Merges estimated passing times into stopsInLine by stop code. The first matching code wins.
     * Stops with no match keep their previous real-time flag and duration. initStopSelected must
     * be non-null.
     */
    public static void postLoadEstimatedTrip(CommunicationResult<List<PassingInfo>> result) {
        Log.d("MapsActivity", "postLoadEstimatedTrip");

        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        final SwipeRefreshLayout stops_in_line_swipe_container = mFragment.getView().findViewById(R.id.stops_in_line_swipe_container);
        LinearLayout bottom_sheet_no_results_container = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottom_sheet_no_results = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);
        LinearLayout bottom_sheet_loading = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        // During a swipe refresh the spinner is turned off instead of the progress bar.
        if (refresh) {
            turnOffRefresh();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            stopPassingInfos = result.getValue();

            for (PassingInfo stop : stopsInLine) {
                for (PassingInfo stopPassingInfo : stopPassingInfos) {
                    if (stop.getStopCode().equals(stopPassingInfo.getStopCode())) {
                        stop.setIsRealTime(stopPassingInfo.getIsRealTime());
                        stop.setDuration(stopPassingInfo.getDuration());
                        break;
                    }
                }

                // Exactly the stops whose code equals the selected stop's code are flagged, and
                // all others are cleared.
                stop.setSelected(stop.getStopCode().equals(initStopSelected.getCode()));
            }

            final RecyclerView stopsInLineRecyclerView = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);

            PathPassingTimesAdapter adapter = new PathPassingTimesAdapter(new PathPassingTimesAdapter.PathPassingTimesDiff());
            adapter.submitList(stopsInLine);

            if (stopsInLineRecyclerView != null) {
                // Both branches install the new adapter. The existing one is replaced rather than
                // updated.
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

                // Scrolling waits for the first layout pass so the list has its rows. The listener
                // removes itself, so it scrolls only once.
                stopsInLineRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // If the selected stop is not in the list, the list stays at row 0.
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
     * Draws the first trip's stops and path, computes the delay label, may start vehicle polling,
     * then rebuilds the stop list. The result must hold at least one trip.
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

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            trips = result.getValue();

            selectedLineStops = new ArrayList<>();
            ArrayList<LatLng> polylinePoints = new ArrayList<>();

            // Only the first trip is drawn.
            for (PassingInfo stop : trips.get(0).getPassingInfos()) {
                try {
                    // ENGLISH uses '.' as the decimal separator, so coordinates parse the same on
                    // any device locale. X is used as latitude and Y as longitude.
                    NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
                    double x = numberFormat.parse(stop.getX()).doubleValue();
                    double y = numberFormat.parse(stop.getY()).doubleValue();

                    LatLng latLng = new LatLng(x, y);
                    polylinePoints.add(latLng);

                    Bitmap stopIcon = ((BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.stop_in_line_white_center)).getBitmap();
                    int stopWidth = 30;
                    int stopHeight = 30;
                    Bitmap stopMarkerSized = Bitmap.createScaledBitmap(stopIcon, stopWidth, stopHeight, false);

                    SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

                    Marker marker = null;

                    // The selected stop is found by exact coordinate equality with
                    // initStopSelected, not by stop code.
                    if (latLng.equals(new LatLng(initStopSelected.getCoordX(), initStopSelected.getCoordY()))) {
                        Bitmap stopSelectedIcon = ((BitmapDrawable) AppCompatResources.getDrawable(mFragment.requireContext(), R.drawable.ic_stop_selected)).getBitmap();
                        int stopSelectedWidth = 30;
                        int stopSelectedHeight = 30;
                        Bitmap stopSelectedMarkerSized = Bitmap.createScaledBitmap(stopSelectedIcon, stopSelectedWidth, stopSelectedHeight, false);

                        // Stop codes appear in the title unless the preference is set to false.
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

                    // Each marker carries its stop code as tag, in the same order as the trip's
                    // stops.
                    marker.setTag(stop.getStopCode());
                    selectedLineStops.add(marker);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            TextView passingTimesStopHeaderLayoutDelay = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_delay);
            // The label stays hidden unless a real-time selected stop crosses a threshold below.
            passingTimesStopHeaderLayoutDelay.setVisibility(View.GONE);
            // This reads stopsInLine before it is replaced further down, so the durations are the
            // ones merged by postLoadEstimatedTrip.
            for (PassingInfo stop : stopsInLine) {
                if (stop.getStopCode().equals(initStopSelected.getCode()) && stop.getIsRealTime()) {
                    Date currentDate = new Date();
                    try {
                        // This gives midnight today in the device time zone.
                        String stopDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        Date stopDateResult = new SimpleDateFormat("yyyy-MM-dd").parse(stopDate);
                        // The timestamp is treated as minutes after midnight. For example, 510
                        // minutes is 30600 s, which is 08:30.
                        int timeStamp = stop.getTimeStamp() * 60;
                        Date stopDateTime = new Date(stopDateResult.getTime() + timeStamp * 1000L);

                        // Duration is minutes from now. At 08:20 with a duration of 17, arrival is
                        // 08:37.
                        Date arrivingAtStopEstimation = new Date(currentDate.getTime() + (long) (stop.getDuration() * 60000.0F));

                        long timeDifference = arrivingAtStopEstimation.getTime() - stopDateTime.getTime();
                        // The difference is estimated minus scheduled, truncated toward zero. With
                        // 08:37 against 08:30, diffMin is 7, which shows "delayed 7min".
                        long diffMin = TimeUnit.MINUTES.convert(timeDifference, TimeUnit.MILLISECONDS);

                        // Only 2 or more minutes early, or 5 or more minutes late, is shown.
                        // Values from -1 to 4 show nothing.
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

            // Polling starts at once only when the line has a vehicle and a non-empty vehicle
            // trip.
            if(lineHintSelected.getNrVehicle() != 0 && !lineHintSelected.getVehicleTrip().equals("")){
                vehicle = new Vehicle();
                busPositionHandler.postDelayed(getVehicle, 0);
            }

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();

            for (Marker m : selectedLineStops) {
                bounds.include(m.getPosition());
            }

            PolylineOptions polyLineOptions = new PolylineOptions().addAll(polylinePoints).clickable(true);
            polyLineOptions.color(mFragment.getResources().getColor(R.color.opt_red));

            mMap.addPolyline(polyLineOptions);

            // build() throws IllegalStateException when nothing was included, so at least one stop
            // must have parsed.
            LatLngBounds bound = bounds.build();

            int width = mFragment.getResources().getDisplayMetrics().widthPixels;
            int height = mFragment.getResources().getDisplayMetrics().heightPixels;
            // Padding is 10% of the screen width, e.g. 108 px on a 1080 px screen. Passing width
            // and height lets this run before the map is laid out.
            int padding = (int) (width * 0.10);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bound, width, height, padding);
            // showLine is set before the camera moves.
            showLine = true;
            mMap.animateCamera(cu);

            // The list shown is replaced by the first trip's stops, with selection recomputed.
            stopsInLine = trips.get(0).getPassingInfos();

            for (PassingInfo stop : stopsInLine) {
                stop.setSelected(stop.getStopCode().equals(initStopSelected.getCode()));
            }

            final RecyclerView stopsInLineRecyclerView = mFragment.getView().findViewById(R.id.stops_in_line_recyclerView);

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
     * The first returned id must be positive for the save to count. That id is stored on
     * notification before manageNotifications runs. A successful result must hold at least one id.
     */
    public static void postSaveNotification(CommunicationResult<List<Integer>> result) {
        Log.d("MapsActivity", "postSaveNotification");

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            notificationInsertedId = result.getValue();

            if(notificationInsertedId.get(0)>0) {
                notification.setId(notificationInsertedId.get(0));
                manageNotifications(notificationImageView);
            } else {
                Toast.makeText(mFragment.requireContext(), "Ocorreu um erro ao guardar a notificação!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mFragment.requireContext(), "Ocorreu um erro ao guardar a notificação!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marker lists are emptied before the result is checked, so they are empty on failure too.
     */
    public static void postCalculateTrip(CommunicationResult<List<PlanTrip>> result) {
        Log.d("MapsActivity", "postCalculateTrip");

        final ProgressBar progressBar = mFragment.getView().findViewById(R.id.progress_bar);
        final LinearLayout bottom_sheet_loading = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        LinearLayout bottom_sheet_no_results_container = mFragment.getView().findViewById(R.id.bottom_sheet_no_results_container);
        TextView bottom_sheet_no_results = mFragment.getView().findViewById(R.id.bottom_sheet_no_results);

        calculatedTripsSelectedLineStops.clear();
        planTripMarkers.clear();

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            calculatedTrips = result.getValue();
            showCalculatedTrip();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            bottom_sheet_loading.setVisibility(View.GONE);
            bottom_sheet_no_results_container.setVisibility(View.VISIBLE);
            bottom_sheet_no_results.setText(mFragment.getString(R.string.noTrips));
            // controlState runs here only on failure. On success, showCalculatedTrip takes over.
            stateController.controlState();
        }
    }

    /**
     * Any previous bus marker is removed on every call, including failures, so at most one bus
     * marker is drawn. A new one is drawn only while the "Line" tab is current.
     */
    public static void postGetVehicle(CommunicationResult<Vehicle> result) {
        Log.d("MapsActivity", "postGetVehicle");

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            vehicle = result.getValue();

            if (busPositionMarker != null) {
                busPositionMarker.remove();
            }

            if(mCurrentTab.equals("Line")) {
                LatLng location = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());

                // The bus icon is scaled to 89x50 px.
                int markerWidth = 89;
                int markerHeight = 50;
                Bitmap busBitmap = ((BitmapDrawable) mFragment.getResources().getDrawable(R.drawable.bus)).getBitmap();
                Bitmap busMarkerSized = Bitmap.createScaledBitmap(busBitmap, markerWidth, markerHeight, false);

                // A zIndex of 1003 keeps the bus above stop markers, which have no zIndex set.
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
     * With no focused view, a new View is used so there is always a view to take the window token
     * from.
     */
    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if(view == null)
            view = new View(activity);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
