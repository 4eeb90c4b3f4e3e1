package pt.pelnonex.move_me3;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.NotificationController;
import pt.pelnonex.move_me3.controllers.PassingInfoController;
import pt.pelnonex.move_me3.controllers.PathController;
import pt.pelnonex.move_me3.controllers.PlaceController;
import pt.pelnonex.move_me3.controllers.ProviderController;
import pt.pelnonex.move_me3.controllers.ProvidersLogosController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.controllers.VehicleController;
import pt.pelnonex.move_me3.datatypes.FilterOptions;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.MyLocationPlace;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.PlanTrip;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Request;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.datatypes.Vehicle;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.serialization.Mapper;

/**
 * Nearly all state and controllers are static, so they are shared by every instance of this
 * fragment and stay set after the fragment is recreated. Values from an earlier screen are still
 * present unless they are reset.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback, LocationListener, SwipeRefreshLayout.OnRefreshListener, MultiStopPassingInfoAdapter.NearStopsListItemClickListener, SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener, MainActivity.BackPressedListener {

    /**
     * Being static, this callback holds no reference to a fragment instance, so it can be built
     * from the static getVehicle Runnable. It only forwards the result to postGetVehicle.
     */
    public static class UpdateVehicleCommand implements Command<Vehicle>{
        @Override
        public void execute(CommunicationResult<Vehicle> vehicle) {
            postGetVehicle(vehicle);
        }

    }

    private static ImageView notificationImageView;

    private static boolean isLoadingLayout = true;
    protected static final String TAG = "MapsActivity";

    //MAP POINTS
    public static Marker userPositionMapPoint;
    public static Marker tempDepartureMapPoint;
    public static Marker tempArrivalMapPoint;
    public static Marker selectedStopMapPoint;
    public static Marker selectedTicketOfficeMapPoint;

    //DATA
    public static LatLng userCityLocation;
    public static String userCity;
    public static LatLng userLocation;
    public static boolean useUserLocation;
    public static MyLocationPlace myLocationPlace;
    public static boolean isInit = true;
    public static String notificationFormStartTime;
    public static String notificationFormEndTime;
    public static String notificationFormDayTypes;
    public static int notificationFormMinutesToTrip;
    /**
     * This is set once, when the class is initialized, not each time a trip is planned, so it
     * holds that moment until something assigns it again.
     */
    public static Date planTripDateTime = new Date();
    public static Notification notification;
    public static List<Integer> notificationInsertedId = new ArrayList<>();
    public static int notificationImageID = 0;
    /**
     * The id is kept as a string, with "0" as its starting value.
     */
    public static String passingInfoId = "0";
    public static Request request;
    public static FilterOptions filterOptions;
    public static List<Provider> providers = new ArrayList<>();
    public static List<Path> paths = new ArrayList<>();
    public static List<Trip> trips = new ArrayList<>();
    public static Vehicle vehicle;

    //CONTROLLERS
    public static NotificationController notificationController;
    public static PassingInfoController passingInfoController;
    public static PathController pathController;
    public static PlaceController placeController;
    public static ProviderController providerController;
    public static ProvidersLogosController providersLogosController;
    public static TripController tripController;
    public static VehicleController vehicleController;
    public static StateController stateController;

    //MAP
    public static GoogleMap mMap;
    public static LatLngBounds mapBounds;
    public static int mapRadius;
    public static DrawerLayout mDrawer;
    public static Fragment mFragment;
    public static PlacesClient placesClient;
    public static AutocompleteSessionToken autocompleteSessionToken;
    public static List<MapPassingInfo> mapPassingInfo = new ArrayList<>();
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();

    //LINE STOPS
    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();
    private static List<Place> initialStops;
    public static Place stopSelected;
    public static Place initStopSelected;
    public static Place initTOSelected;
    public static Place centerPlace;
    public static LatLng lastNearStopsSearchCoords;
    public static List<Place> nearStops = new ArrayList<>();
    public static List<Place> nearTOs = new ArrayList<>();
    public static List<Place> searchedStops = new ArrayList<>();
    public static ArrayList<PassingInfo> stopsInLine = new ArrayList<>();
    public static float mapZoomBeforeLine;
    public static LatLng centerPositionBeforeLine;
    public static ArrayList<Marker> selectedLineStops = new ArrayList<>();
    public static boolean showLine;
    public static boolean cameFromLine;
    public static boolean cameFromShare;
    public static LineHint lineHintSelected;
    public static ArrayList<LineHint> lineHints = new ArrayList<>();

    //BUS POSITION
    private static final Handler busPositionHandler = new Handler();
    private static Marker busPositionMarker;
    // Requests the selected vehicle's position and repeats every 20 seconds while the line tab is shown
    private static final Runnable getVehicle = new Runnable() {
        @Override
        public void run() {
            UpdateVehicleCommand c =new MapsFragment.UpdateVehicleCommand();
            // lineHintSelected and vehicleController are read on every run, so both must be set
            // before the first post; a null in either throws here on the handler's thread.
            vehicleController.getVehicle(lineHintSelected.getProviderName(), lineHintSelected.getNrVehicle(), lineHintSelected.getVehicleTrip(), c);

            // mCurrentTab starts as "" rather than null, so this equals call is valid before any
            // tab has been chosen.
            if(mCurrentTab.equals("Line"))
                busPositionHandler.postDelayed(this, 20000);
        }
    };

    public static List<PlanTrip> calculatedTrips = new ArrayList<>();
    public static PlanTrip planTripSelected;
    public static boolean clickedPlanRouteDetailsList;
    public static ArrayList<Polyline> calculatedTripsPolyLines = new ArrayList<>();
    public static ArrayList<Marker> calculatedTripsSelectedLineStops = new ArrayList<>();
    public static ArrayList<Marker> planTripMarkers = new ArrayList<>();
    public static ArrayList<String> planTripMarkersDetails = new ArrayList<>();

    //TUTORIAL
    public static int tutorialPhase;

    public static boolean isPlanTrip;
    public static boolean refresh;
    /**
     * The tab names default to "" so string comparisons against them never see null.
     */
    public static String mInitTab = "";
    public static String mCurrentTab = "";

    public static String mPrevTab = "";
    public static String searchText = "";

    public static boolean isDeparture;
    public static boolean isArrival;
    public static boolean isFromFav;
    public static boolean isFromHist;
    public static boolean isSearchingInGoogle;
    public static boolean isToLoadOnMap;
    public static boolean isToMoveOnMap;
    public static boolean isToSearch;

    public static Marker departureMapPoint;
    public static Marker arrivalMapPoint;
    public static Bitmap departureBitmap;
    public static Bitmap arrivalBitmap;
    public static Place departurePlaceSelected;
    public static Place arrivalPlaceSelected;


    public static Place searchPlaceSelected;

    public static ArrayList<Date> valuesForTimeFilter = new ArrayList<>();
    public static ArrayList<String> contentForTimeFilter = new ArrayList<>();

    private Mapper mapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would add it twice.
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

}
