package pt.pelnonex.move_me3;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.PassingInfoController;
import pt.pelnonex.move_me3.controllers.PathController;
import pt.pelnonex.move_me3.controllers.PlaceController;
import pt.pelnonex.move_me3.controllers.ProviderController;
import pt.pelnonex.move_me3.controllers.ProvidersLogosController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * Fragment whose loaders and callbacks are all static and share the static fields below. Every
 * loader looks up views through mFragment.getView(), so it must only run while that fragment is
 * set and its view exists; otherwise the first lookup throws.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback,
        LocationListener, SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener,
        SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener,
        MainActivity.BackPressedListener {

    public static StateController stateController;
    public static GoogleMap mMap;
    public static List<Place> nearStops = new ArrayList<>();
    public static List<Place> nearTOs = new ArrayList<>();
    public static List<Place> searchedStops = new ArrayList<>();
    public static PlaceController placeController;
    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();
    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();
    public static List<Path> paths = new ArrayList<>();
    public static List<Trip> trips = new ArrayList<>();
    public static PassingInfoController passingInfoController;
    public static PathController pathController;
    public static TripController tripController;
    public static Fragment mFragment;
    public static String mCurrentTab = "";
    public static boolean refresh;
    public static String passingInfoId = "0";
    public static boolean isDeparture;
    public static boolean isArrival;
    public static Place initStopSelected;
    public static Place initTOSelected;
    public static ProviderController providerController;
    public static ProvidersLogosController providersLogosController;
    public static String userCity;
    public static LatLng lastNearStopsSearchCoords;

    /**
     * Each command only forwards its network result to the matching static postLoad handler of
     * this fragment.
     */
    public static class UpdateSearchedStopsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> data) {
            postLoadStopsAndPoisByWord(data);
        }
    }

    public static class UpdateProvidersLogosCommand implements Command<List<String>> {

        @Override
        public void execute(CommunicationResult<List<String>> result) {
            postLoadProvidersLogos(result);
        }
    }

    public static class UpdateAllProvidersCommand implements Command<List<Provider>>{

        @Override
        public void execute(CommunicationResult<List<Provider>> result) {
            postLoadAllProviders(result);
        }

    }

    public static class UpdateNearStopsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> result) {
            postLoadNearStops(result);
        }
    }

    public static class UpdateNearPOIsCommand implements Command<List<Place>> {

        @Override
        public void execute(CommunicationResult<List<Place>> result) {
            postLoadNearPOIs(result);
        }
    }

    public static class UpdatePassingTimesForNearStopsAsyncCommand implements Command<List<MapPassingInfo>> {

        @Override
        public void execute(final CommunicationResult<List<MapPassingInfo>> result) {
            postLoadPassingTimesForNearStop(result);
        }
    }

    public static class UpdatePassingTimesCommand implements Command<PassingInfoController.PassingInfoControllerResponse>{

        @Override
        public void execute(final CommunicationResult<PassingInfoController.PassingInfoControllerResponse> result) {
            postLoadPassingTimes(result);
        }
    }

    public static class UpdatePathsByLineCommand implements Command<List<Path>>{

        @Override
        public void execute(final CommunicationResult<List<Path>> result) {
            postLoadPathsByLine(result);
        }
    }

    public static class UpdateEstimatedTripCommand implements Command<List<PassingInfo>>{

        @Override
        public void execute(final CommunicationResult<List<PassingInfo>> result) {
            postLoadEstimatedTrip(result);
        }
    }

    public static class UpdateTripCommand implements Command<List<Trip>>{

        @Override
        public void execute(final CommunicationResult<List<Trip>> result) {
            postLoadTrip(result);
        }
    }

    public static void loadProvidersLogos () {
        Log.d("MapsActivity", "loadProvidersLogos");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        // During a swipe refresh the global progress bar stays hidden. The refresh indicator is
        // turned off instead (see turnOffRefresh below).
        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        UpdateProvidersLogosCommand command = new UpdateProvidersLogosCommand();
        SharedPreferenceManager sharedPreferences = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);

        if(!sharedPreferences.containsKey(KeyString.PROVIDERS_LOGOS)){
            // The first run stores a placeholder before asking for every logo from id 0. Later
            // runs find the key and take the else branch. org.json accepts the single-quoted keys
            // in this placeholder.
            sharedPreferences.setValue(KeyString.PROVIDERS_LOGOS, "{'Ave':''}");
            providersLogosController.getProvidersLogos(0, command);
        } else {

            try {
                JSONObject jsonObj = new JSONObject(sharedPreferences.getValue(KeyString.PROVIDERS_LOGOS, ""));
                JSONObject validatedObj = new JSONObject(LaunchActivity.validateJsonCities(jsonObj.toString(), KeyString.PROVIDERS_LOGOS));

                if(!validatedObj.equals(jsonObj)){
                    sharedPreferences.setValue(KeyString.PROVIDERS_LOGOS, validatedObj.toString());
                }
                String providers = validatedObj.getString(userCity);

                // An empty string for the city means no logo has been stored yet, so the request
                // starts from 0.
                if(!providers.equals("")){
                    JSONArray array = new JSONArray (providers);
                    // Highest numeric prefix among the stored logo file names
                    int idNo = Integer.parseInt(array.getString(0).split("_")[0]);

                    // Turns the newest stored logo into a starting id. For ["3_A.png", "12_B.png",
                    // "7_C.png"] the prefixes are 3, 12 and 7, so idNo is 12 and only logos after
                    // 12 are asked for. An empty array, a prefix that is not a number, or a city
                    // missing from the JSON throws, and the catch below only logs it, so no logos
                    // request is sent on that path.
                    for(int i=1; i<array.length(); i++){
                        if(Integer.parseInt(array.getString(i).split("_")[0]) > idNo){
                            idNo = Integer.parseInt(array.getString(i).split("_")[0]);
                        }
                    }

                    providersLogosController.getProvidersLogos(idNo, command);
                }else{
                    providersLogosController.getProvidersLogos(0, command);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadAllProviders() {
        Log.d("MapsActivity", "loadAllProviders");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        UpdateAllProvidersCommand command = new UpdateAllProvidersCommand();

        providerController.getProviders(command);

    }


    public static void loadNearStops(LatLng coords, int mapRadius) {
        Log.d("MapsActivity", "loadNearStops");
        // The request covers twice the given radius. A radius of 500 is sent as 1000.
        int newMapRadius = mapRadius * 2;

        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.near_stops_bottom_sheet_loading);

        // These bottom sheet views are null-checked because the sheet layout may not be present.
        // The shared progress_bar below is not checked and must exist.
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

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        UpdateNearStopsCommand command = new UpdateNearStopsCommand();
        // These lists and the map markers are cleared before either request goes out, so the stop
        // and POI callbacks both fill empty lists. Latitude and longitude are sent as float, which
        // keeps about seven significant digits.
        nearStops = new ArrayList<>();
        mapPassingInfos = new ArrayList<>();

        // Stored as a new LatLng so later code can compare against the point of this search.
        lastNearStopsSearchCoords = new LatLng(coords.latitude, coords.longitude);
        mMap.clear();

        placeController.getNearStops((float) coords.latitude, (float) coords.longitude, newMapRadius, command);

        UpdateNearPOIsCommand command2 = new UpdateNearPOIsCommand();
        nearTOs = new ArrayList<>();

        placeController.getNearPOIs((float) coords.latitude, (float) coords.longitude, newMapRadius, command2);
    }

    public static void loadStopsAndPoisByWord(String wordTyped) {
        Log.d("MapsActivity", "loadStopsAndPoisByWord");

        UpdateSearchedStopsCommand command = new UpdateSearchedStopsCommand();

        // The previous search results are kept while a departure or arrival is being chosen. They
        // are reset only for a plain search.
        if (!isDeparture && !isArrival) {
            searchedStops = new ArrayList<>();
        }

        placeController.getStopsAndPoisByWord(wordTyped, command);
    }

    /**
     * Sends one request per stop. Each reply arrives through its own command call, so results can
     * come back in any order. An empty list sends nothing and shows the empty message for the
     * current tab instead.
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

        if (!stops.isEmpty()) {

            for (final Place stop : stops) {
                passingInfoController.getMapPassingTimes(stop, command);
            }

        } else {
            if (!refresh) {
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                turnOffRefresh();
            }

            switch (mCurrentTab) {
                // "NearStops" shares the default branch, so any other tab name, including the
                // initial empty string, shows the near-stops message.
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
     * Shows a ticket office without any request. The loading view and the passing-times list are
     * hidden and the description is shown. Logo, code and favourite icon are hidden here;
     * loadPassingTimes shows the logo and favourite icon again.
     */
    public static void showTicketOffice (Place ticketOffice){
        Log.d("MapsActivity", "showTicketOffice");

        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);
        final SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);

        mProgressBarHolder.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);

        final LinearLayout mDescriptionLayout = mFragment.getView().findViewById(R.id.bottom_sheet_description_container);
        mDescriptionLayout.setVisibility(View.VISIBLE);

        initTOSelected = ticketOffice;

        final ImageView providerLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
        final TextView stopTitle = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
        final TextView stopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
        final ImageView isFavorite = mFragment.getView().findViewById(R.id.passing_times_stop_header_favorite);

        final TextView stopDescription = mFragment.getView().findViewById(R.id.bottom_sheet_description);
        stopDescription.setText(initTOSelected.getDescription());

        stopTitle.setText(initTOSelected.getName());
        providerLogo.setVisibility(View.GONE);
        stopCode.setVisibility(View.GONE);
        isFavorite.setVisibility(View.GONE);

        stateController.controlState();
    }

    public static void loadPassingTimes(Place stop) {
        Log.d("MapsActivity", "loadPassingTimes");

        ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout mProgressBarHolder = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);
        final SwipeRefreshLayout mSwipeRefreshLayout = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
        final LinearLayout mDescriptionLayout = mFragment.getView().findViewById(R.id.bottom_sheet_description_container);

        mSwipeRefreshLayout.setVisibility(View.GONE);
        mDescriptionLayout.setVisibility(View.GONE);

        // Set before the header code below, which reads initStopSelected rather than the stop
        // argument.
        initStopSelected = stop;
        addStopsToHistoric();

        UpdatePassingTimesCommand command = new UpdatePassingTimesCommand();
        // Cleared before the request so the callback fills a fresh list.
        stopPassingInfos = new ArrayList<>();

        passingInfoController.getPassingTimes(stop, command);

        final ImageView providerLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
        final TextView stopTitle = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
        final TextView stopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
        final ImageView isFavorite = mFragment.getView().findViewById(R.id.passing_times_stop_header_favorite);

        providerLogo.setVisibility(View.VISIBLE);
        isFavorite.setVisibility(View.VISIBLE);

        try {

            SharedPreferenceManager sharedPreferences = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
            String url = sharedPreferences.getValue(KeyString.SERVER_LOGOS_URL, "");
            JSONObject jsonObj = new JSONObject (sharedPreferences.getValue(KeyString.PROVIDERS_LOGOS, ""));
            String providers = jsonObj.getString(userCity);
            JSONArray array = new JSONArray (providers);

            for(int i=0; i<array.length(); i++){
                String logoFile = array.getString(i);
                // Logo file names are read as "<number>_<provider>.<ext>". The provider part sits
                // between the first "_" and the first ".", and is compared lowercased with spaces
                // removed. For example, "7_Bus Line.png" gives "busline", which matches a stop
                // provider of "Bus Line".
                String provider = logoFile.substring(logoFile.indexOf("_")+1,logoFile.indexOf(".")).toLowerCase().replace(" ","");

                if(provider.equals(initStopSelected.getProvider().toLowerCase().replace(" ", ""))){
                    // URLEncoder encodes a space as "+", which a URL path would keep as a literal
                    // plus. Replacing it gives "7_Bus%20Line.png". Only the first matching file is
                    // loaded.
                    String fileUrl =  url + URLEncoder.encode(logoFile, "utf-8").replace("+", "%20");

                    Glide.with(mFragment)
                            .load(fileUrl)
                            .into(providerLogo);

                    break;
                }
            }


            // Stop codes are shown unless the preference is set to false. INVISIBLE keeps the
            // code's space in the header. If anything above throws, this step is skipped and the
            // code keeps its previous visibility.
            if (sharedPreferences.getValue(KeyString.SHOW_STOP_CODES, true)){
                stopCode.setVisibility(View.VISIBLE);
            }else{
                stopCode.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Title and code are set outside the try, so they still appear when the logo lookup fails.
        stopTitle.setText(initStopSelected.getName());
        stopCode.setText(initStopSelected.getCode());

        setFavoriteIcon(isFavorite);

        // The listener casts the icon's tag to Integer and its content description to String at
        // click time. Both must hold those types before the user taps.
        isFavorite.setOnClickListener(v -> manageStopToFavorites((ImageView) v, (Integer) v.getTag(), (String) v.getContentDescription()));

        // The loading holder is shown last, after the request has been sent. The passing-times
        // list stays hidden until the callback runs.
        mProgressBarHolder.setVisibility(View.VISIBLE);

        stateController.controlState();
    }

    /**
     * Hides the sheet content behind its loading view until the paths arrive. The paths list is
     * reset before the request.
     */
    public static void loadPathsByLine(long lineId, String lineCode, String direction, String destination,String provider) {
        Log.d("MapsActivity", "loadPathsByLine");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout progressBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);

        progressBar.setVisibility(View.VISIBLE);
        mContainer.setVisibility(View.GONE);

        UpdatePathsByLineCommand command = new UpdatePathsByLineCommand();

        paths = new ArrayList<>();

        pathController.getPathsByLine(lineId, lineCode, direction, destination,provider, command);
    }

    public static void loadEstimatedTrip(String providerName, long lineId, String direction, long initStopId) {
        Log.d("MapsActivity", "loadEstimatedTrip");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout progressBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        final LinearLayout mBottomBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        // Unlike loadPathsByLine, the sheet content stays visible. Only the bottom "loading stops
        // in line" bar shows while the trip loads.
        progressBar.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);

        UpdateEstimatedTripCommand command = new UpdateEstimatedTripCommand();

        // Shares stopPassingInfos with loadPassingTimes, so this replaces any stop's passing times
        // already held there.
        stopPassingInfos = new ArrayList<>();
        passingInfoController.getEstimatedTrip(providerName, lineId, direction, initStopId, command);
    }

    public static void loadTrip(String id) {
        Log.d("MapsActivity", "loadTrip");

        final ProgressBar mProgressBar = mFragment.getView().findViewById(R.id.progress_bar);

        if (!refresh) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        final LinearLayout progressBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading);
        final LinearLayout mContainer = mFragment.getView().findViewById(R.id.bottom_sheet_content_container);
        final LinearLayout mBottomBar = mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line);

        progressBar.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);

        UpdateTripCommand command = new UpdateTripCommand();

        // Stored in the static field before the request; its initial value is "0".
        passingInfoId = id;

        trips = new ArrayList<>();

        tripController.getTrip(id, command);
    }
}
