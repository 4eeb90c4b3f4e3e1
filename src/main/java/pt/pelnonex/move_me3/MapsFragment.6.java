package pt.pelnonex.move_me3;

import android.content.Intent;
import android.net.Uri;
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
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.MultiStopPassingInfoAdapter;
import pt.pelnonex.move_me3.adapters.PlanRouteResultAdapter;
import pt.pelnonex.move_me3.adapters.SingleStopPassingInfoAdapter;
import pt.pelnonex.move_me3.controllers.PassingInfoController;
import pt.pelnonex.move_me3.datatypes.LineHint;
import pt.pelnonex.move_me3.datatypes.MapPassingInfo;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Path;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.dialogs.NotificationFormDialog;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.util.KeyString;

/**
 * Maps fragment class
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback,
        LocationListener, SwipeRefreshLayout.OnRefreshListener,
        MultiStopPassingInfoAdapter.NearStopsListItemClickListener,
        SingleStopPassingInfoAdapter.PassingInfoByStopClickListener,
        PlanRouteResultAdapter.PlanRoutesListItemClickListener,
        MainActivity.BackPressedListener {

    /**
     * The post* callbacks are static and receive no instance, so they reach the fragment and its
     * state only through these static fields.
     */
    public static GoogleMap mMap;

    public static List<PassingInfo> stopPassingInfos = new ArrayList<>();

    public static String mCurrentTab = "";

    public static String mPrevTab = "";

    public static ArrayList<LineHint> lineHints = new ArrayList<>();

    public static ArrayList<MapPassingInfo> mapPassingInfos = new ArrayList<>();

    /**
     * This is cast to MapsFragment whenever an adapter is built, so it must hold this fragment
     * before any post* callback runs.
     */
    public static Fragment mFragment;

    public static boolean refresh;

    public static boolean cameFromShare;

    public static int notificationImageID = 0;

    public static StateController stateController;

    public static Place initStopSelected;

    public static boolean isToMoveOnMap;

    public static LineHint lineHintSelected;

    public static String userCity;
    private static boolean isLoadingLayout = true;
    private static ImageView notificationImageView;
    public static List<MapPassingInfo> mapPassingInfo = new ArrayList<>();
    public static List<Path> paths = new ArrayList<>();

    public static void postLoadPassingTimesForNearStop(CommunicationResult<List<MapPassingInfo>> mapPassingInfoCommunicationResult) {
        Log.d("MapsActivity", "postLoadPassingTimesForNearStop");
        // Every later step looks up views, so the method returns before touching anything when the
        // fragment has no view.
        if (mFragment.getView() == null) return;


        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        // Only one loading indicator is active: the swipe-refresh spinner when refresh is set,
        // otherwise the progress bar.
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        if (mapPassingInfoCommunicationResult.getStatus() == CommunicationResult.Status.Successful) {
            mapPassingInfo = mapPassingInfoCommunicationResult.getValue();
            // Only element 0 of the received list is read; any further elements are ignored.
            if (!mapPassingInfo.isEmpty()) {
                // Entries are matched by stop code. Every listed entry with the same code gets the
                // received times, entries with no match are left as they were, and each listed
                // entry's stop code must be non-null for equals to be called on it.
                if (mapPassingInfos.size() > 0) {
                    //Updates the listed stop that matches the received passing times
                    for (MapPassingInfo item : mapPassingInfos) {
                        if (item.getStopCode().equals(mapPassingInfo.get(0).getStopCode())) {
                            item.setFirst_line(mapPassingInfo.get(0).getFirst_line());
                            item.setFirst_destination(mapPassingInfo.get(0).getFirst_destination());
                            item.setFirst_duration(mapPassingInfo.get(0).getFirst_duration());
                            item.setFirst_line_direction(mapPassingInfo.get(0).getFirst_line_direction());
                            item.setFirst_duration_isRealTime(mapPassingInfo.get(0).isFirst_duration_isRealTime());
                            item.setSecond_line(mapPassingInfo.get(0).getSecond_line());
                            item.setSecond_destination(mapPassingInfo.get(0).getSecond_destination());
                            item.setSecond_duration(mapPassingInfo.get(0).getSecond_duration());
                            item.setSecond_line_direction(mapPassingInfo.get(0).getSecond_line_direction());
                            item.setSecond_duration_isRealTime(mapPassingInfo.get(0).isSecond_duration_isRealTime());
                            item.setHasPassingTimes(true);
                        }
                    }
                } else {
                    MapPassingInfo mapPassingInformation = new MapPassingInfo();
                    mapPassingInformation.setFirst_line(mapPassingInfo.get(0).getFirst_line());
                    mapPassingInformation.setFirst_destination(mapPassingInfo.get(0).getFirst_destination());
                    mapPassingInformation.setFirst_duration(mapPassingInfo.get(0).getFirst_duration());
                    mapPassingInformation.setFirst_line_direction(mapPassingInfo.get(0).getFirst_line_direction());
                    mapPassingInformation.setFirst_duration_isRealTime(mapPassingInfo.get(0).isFirst_duration_isRealTime());
                    mapPassingInformation.setSecond_line(mapPassingInfo.get(0).getSecond_line());
                    mapPassingInformation.setSecond_destination(mapPassingInfo.get(0).getSecond_destination());
                    mapPassingInformation.setSecond_duration(mapPassingInfo.get(0).getSecond_duration());
                    mapPassingInformation.setSecond_line_direction(mapPassingInfo.get(0).getSecond_line_direction());
                    mapPassingInformation.setSecond_duration_isRealTime(mapPassingInfo.get(0).isSecond_duration_isRealTime());
                }

                isLoadingLayout = true;

                // Any tab value other than "Historic" or "Favorites" falls through to the
                // near-stops list, including the initial empty string.
                switch (mCurrentTab) {
                    case "NearStops":
                    default:
                        //Passing information in the Main Tab
                        RecyclerView nearStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.near_stops_recyclerView);
                        if (nearStopPassingInformationRecyclerView != null) {
                            // The adapter is created once per list and reused for later results.
                            // The same mapPassingInfos instance is resubmitted with its items
                            // edited in place, so notifyDataSetChanged makes the rows rebind
                            // whatever the diff reports.
                            if (nearStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                nearStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) nearStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case "Historic":
                        //Passing information in the Historic Tab
                        RecyclerView historicalStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.historic_stops_recyclerView);
                        if (historicalStopPassingInformationRecyclerView != null) {
                            if (historicalStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                historicalStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) historicalStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    case "Favorites":
                        //Passing information in the Favorite Tab
                        RecyclerView favoriteStopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.favorite_stops_recyclerView);
                        if (favoriteStopPassingInformationRecyclerView != null) {
                            if (favoriteStopPassingInformationRecyclerView.getAdapter() == null) {
                                MultiStopPassingInfoAdapter adapter = new MultiStopPassingInfoAdapter(new MultiStopPassingInfoAdapter.MapPassingInfoDiff(), mFragment.requireContext(), (MapsFragment) mFragment);
                                adapter.submitList(mapPassingInfos);
                                favoriteStopPassingInformationRecyclerView.setAdapter(adapter);
                            } else {
                                MultiStopPassingInfoAdapter adapter = (MultiStopPassingInfoAdapter) favoriteStopPassingInformationRecyclerView.getAdapter();
                                adapter.submitList(mapPassingInfos);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }

                //Redirects the user to the line if it came from a deep link
                if (cameFromShare) {
                    mCurrentTab = "PassingTimes";
                    loadPathsByLine(lineHintSelected.getLineId(), lineHintSelected.getLineCode(), lineHintSelected.getDirection(), lineHintSelected.getDestination(), lineHintSelected.getProviderName());
                    cameFromShare = false;
                }

            } else bar.setVisibility(View.INVISIBLE);
        } else bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Stale-result guard. A successful result for a stop other than initStopSelected is dropped
     * before any view changes, so a slow reply for an earlier stop cannot overwrite the one now
     * shown. Failed or empty results are never filtered, and every result is accepted while
     * initStopSelected is null.
     */
    public static void postLoadPassingTimes(CommunicationResult<PassingInfoController.PassingInfoControllerResponse> passingInfos) {
        Log.d("MapsActivity", "postLoadPassingTimes");

//        Verification to see if the result is for the place clicked
        if (passingInfos.getStatus() == CommunicationResult.Status.Successful) {
            if (initStopSelected != null) {
                if (initStopSelected.getId() != passingInfos.getValue().requested.getId())
                    return;
            }
        }
        // getView() is dereferenced here without a check, so this callback must only arrive while
        // the fragment has a view.
        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        RecyclerView stopPassingInformationRecyclerView = mFragment.getView().findViewById(R.id.passing_infos_recyclerView);
        SwipeRefreshLayout stopPassingInfoContainer = mFragment.getView().findViewById(R.id.passing_infos_swipe_container);
        LinearLayout stopPassingInfoLoading = mFragment.getView().findViewById(R.id.passing_infos_bottom_sheet_loading);


        switch (passingInfos.getStatus()) {
            case Successful: {


                stopPassingInfos = passingInfos.getValue().value;
                // lineHints is cleared on every outcome: success, no results or any other status.
                lineHints.clear();

                if (stopPassingInformationRecyclerView != null) {
                    if (stopPassingInformationRecyclerView.getAdapter() == null) {
                        SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                        adapter.submitList(stopPassingInfos);
                        stopPassingInformationRecyclerView.setAdapter(adapter);
                    } else {
                        SingleStopPassingInfoAdapter adapter = (SingleStopPassingInfoAdapter) stopPassingInformationRecyclerView.getAdapter();
                        adapter.submitList(stopPassingInfos);
                        adapter.notifyDataSetChanged();
                    }

                    // isToMoveOnMap is set only when a successful result reached an existing list
                    // view.
                    isToMoveOnMap = true;
                    stopPassingInfoLoading.setVisibility(View.GONE);
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);

                } else bar.setVisibility(View.INVISIBLE);
                break;
            }
            // One empty PassingInfo is appended so the list shows a single placeholder row. A new
            // adapter replaces any existing one.
            case NoResults: {
                bar.setVisibility(View.INVISIBLE);

                if (stopPassingInfoContainer != null)
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);
                if (stopPassingInfoLoading != null)
                    stopPassingInfoLoading.setVisibility(View.GONE);

                if (stopPassingInformationRecyclerView != null) {
                    PassingInfo passingInfo = new PassingInfo();
                    stopPassingInfos.add(passingInfo);
                    SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                    adapter.submitList(stopPassingInfos);
                    stopPassingInformationRecyclerView.setAdapter(adapter);
                }

                lineHints.clear();
                break;
            }
            // Any other status reveals the sheet and hides its loading layout, the same way as
            // NoResults.
            default: {
                bar.setVisibility(View.INVISIBLE);

                if (stopPassingInfoContainer != null)
                    stopPassingInfoContainer.setVisibility(View.VISIBLE);
                if (stopPassingInfoLoading != null)
                    stopPassingInfoLoading.setVisibility(View.GONE);

                if (stopPassingInformationRecyclerView != null) {
                    PassingInfo passingInfo = new PassingInfo();
                    stopPassingInfos.add(passingInfo);
                    SingleStopPassingInfoAdapter adapter = new SingleStopPassingInfoAdapter(new SingleStopPassingInfoAdapter.SingleStopPassingInfoDiff(), (MapsFragment) mFragment, mFragment.requireContext());
                    adapter.submitList(stopPassingInfos);
                }

                lineHints.clear();
                break;
            }
        }
    }

    public static void postLoadPathsByLine(CommunicationResult<List<Path>> result) {
        Log.d("MapsActivity", "postLoadPathsByLine");
        ProgressBar bar = mFragment.getView().findViewById(R.id.progress_bar);
        if (refresh)
            turnOffRefresh();
        else
            bar.setVisibility(View.INVISIBLE);

        if (result.getStatus() == CommunicationResult.Status.Successful) {
            paths = result.getValue();

            //Clears the map
            mMap.clear();
            // The current tab is copied into mPrevTab before being set to "Line". Reversing these
            // two lines would lose the tab the user came from.
            mPrevTab = mCurrentTab;
            mCurrentTab = "Line";

            // Both calls run after mCurrentTab has become "Line", so they see the new tab.
            bottomSheetContentInflator();

            stateController.controlState();

            //Show the stops in line loading layout
            ((LinearLayout) mFragment.getView().findViewById(R.id.bottom_sheet_loading_stops_in_line)).setVisibility(View.VISIBLE);
//            Hide the stops in line list
            ((SwipeRefreshLayout) mFragment.getView().findViewById(R.id.stops_in_line_swipe_container)).setVisibility(View.GONE);

            //Loads the trip when a trip id is known, otherwise the estimated trip
            if (!lineHintSelected.getPassingInfoId().equals("0"))
                loadTrip(lineHintSelected.getPassingInfoId());
            else
                loadEstimatedTrip(lineHintSelected.getProviderName(), lineHintSelected.getLineId(), lineHintSelected.getDirection(), lineHintSelected.getStopId());

            //Set header content
            ImageView stopHeaderProviderLogo = mFragment.getView().findViewById(R.id.passing_times_stop_header_provider_logo);
            TextView stopHeaderStopName = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_name);
            TextView stopHeaderStopCode = mFragment.getView().findViewById(R.id.passing_times_stop_header_stop_code);
            ImageView stopHeaderStopShare = mFragment.getView().findViewById(R.id.passing_times_stop_header_share);
            ImageView stopHeaderNotification = mFragment.getView().findViewById(R.id.passing_times_stop_header_notification);

            //Gets line info and stop info
            String lineCode = paths.get(0).getLineCode();
            String providerLineHeader = paths.get(0).getPlaces().get(0).getProvider();
            String stopHeaderName = paths.get(0).getPlaces().get(0).getName();
            // Only the text before the first "-" is kept and trimmed, e.g. "Braga - Centro" gives
            // "Braga". A destination without "-" is kept whole.
            String firstDestination = paths.get(0).getDestination().split("-")[0].trim();

            //Set the texts
            stopHeaderStopName.setText(String.format("%s %s", providerLineHeader, lineCode));
            stopHeaderStopCode.setText(String.format("%s > %s", stopHeaderName, firstDestination));

            // Any failure while reading the stored logo JSON, finding the user's city key or
            // parsing a file name is caught and printed. The header is then left without a logo
            // and the rest of the setup still runs.
            try {
                //Gets server URL
                SharedPreferenceManager preferencesManager = new SharedPreferenceManager(mFragment.requireContext(), KeyString.PREFERENCE_NAME);
                String serverLogos = preferencesManager.getValue(KeyString.SERVER_LOGOS_URL, "");

                //Gets provider logos JSON
                String jsonProviders = preferencesManager.getValue(KeyString.PROVIDERS_LOGOS, "");
                JSONObject providers = new JSONObject(jsonProviders);

                String citySelectedProviders = providers.getString(userCity);
                JSONArray citySelectedProvidersObject = new JSONArray(citySelectedProviders);


                //loops providers
                for (int i = 0; i < citySelectedProvidersObject.length(); i++) {
                    String providerLogo = citySelectedProvidersObject.getString(i);

                    // The provider is taken from the logo file name as the text between the first
                    // "_" and the first ".", lowercased with spaces removed. For example "12_Bus
                    // Co.png" gives "busco", which is compared with the selected stop's provider
                    // normalised the same way. With no "_" the text starts at index 0; with no "."
                    // substring throws and the catch below handles it.
                    String stopHeaderMultiStopProviderToCompare = providerLogo.substring(providerLogo.indexOf("_") + 1, providerLogo.indexOf(".")).toLowerCase().replace(" ", "");
                    if (stopHeaderMultiStopProviderToCompare.equals(initStopSelected.getProvider().toLowerCase().replace(" ", ""))) {
                        // URLEncoder turns spaces into "+", which is swapped for "%20" for the
                        // URL, e.g. "Bus Co.png" becomes "Bus%20Co.png". The loop stops at the
                        // first matching logo.
                        String providerLogoCompleteUrl = serverLogos + URLEncoder.encode(providerLogo, "utf-8").replace("+", "%20");
                        Glide.with(mFragment)
                                .load(providerLogoCompleteUrl)
                                .into(stopHeaderProviderLogo);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            //Set notification icon
            setNotificationIcon(stopHeaderNotification);

            //Set onClick event
            stopHeaderNotification.setOnClickListener(v -> {
                //Global variables
                notificationImageView = (ImageView) v;
                // The clicked view and its tag are stored in static fields so the dialog can reach
                // them. The tag must hold an Integer or this cast throws.
                notificationImageID = (int) v.getTag();

                new NotificationFormDialog().show(mFragment.getParentFragmentManager(), "notificationFormDialog");
            });

//            Configure Firebase Dynamic Links to share the trip info
            stopHeaderStopShare.setOnClickListener(v -> {
                FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(Uri.parse("https://transit-app.example/?type=trip" +
                                "&lineCode=" + lineHintSelected.getLineCode() +
                                "&lineId=" + lineHintSelected.getLineId() +
                                "&direction=" + (lineHintSelected.getDirection().equals("G") ? "1" : "2") +
                                "&destination=" + lineHintSelected.getDestination() +
                                "&stopId=" + lineHintSelected.getStopId() +
                                "&stopCode=" + lineHintSelected.getStopCode() +
                                "&stopLat=" + initStopSelected.getCoordX() +
                                "&stopLng=" + initStopSelected.getCoordY() +
                                "&provider=" + lineHintSelected.getProviderName() +
                                ((!lineHintSelected.getPassingInfoId().equals("0")) ? "&tripId=" + lineHintSelected.getPassingInfoId() : ""))
                        )
                        .setDomainUriPrefix("https://transit-app.example")
                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                        .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").build())
                        .buildShortDynamicLink()
                        .addOnCompleteListener(mFragment.requireActivity(), task1 -> {
                            if (task1.isSuccessful()) {
                                // Date and time are formatted at the moment the link is ready, in
                                // the device's default time zone. The message is the shared-trip
                                // text, the date, the "at" text and the time, followed by the link
                                // on a new line.
                                Date today = new Date();
                                SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
                                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
                                String date = formatDate.format(today);
                                String time = formatTime.format(today);

                                Uri mInvitationUrl = task1.getResult().getShortLink();
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Transit App");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, mFragment.getString(R.string.trip_shared) + " " + date + " " + mFragment.getString(R.string.at) + " " + time + ".\n" + mInvitationUrl);
                                mFragment.startActivity(Intent.createChooser(sendIntent, mFragment.getString(R.string.choose_one)));
                            }
                        }).addOnFailureListener(mFragment.requireActivity(), Throwable::getMessage);
            });
        } else bar.setVisibility(View.INVISIBLE);
    }

}
