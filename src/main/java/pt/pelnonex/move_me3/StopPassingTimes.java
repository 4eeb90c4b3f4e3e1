/*
 * Shows the times at which trips of one line pass a selected stop, with the provider logo and the
 * chosen date. onCreate reads the stop, paths and city from static MapsFragment fields, draws the
 * header and asks for schedules of the first path's line starting now. Each network answer comes
 * back through a Command inner class to a postLoad method, which joins schedule ids with commas
 * and asks for the trips that use them. postLoadTripsByLine then takes each trip's first passing
 * at stopSelected, sorts them, formats them as HH:mm and fills the list. The public static filter
 * fields hold state that these later steps read; the date button clears the hour bounds before
 * opening its dialog.
 */
package pt.pelnonex.move_me3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.adapters.StopPassingTimesListAdapter;
import pt.pelnonex.move_me3.controllers.SchedController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Sched;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.dialogs.StopPassingTimesDialog;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.TripModel;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

public class StopPassingTimes extends AppCompatActivity {

    /**
     * Stop whose code is matched against every trip's passings in postLoadTripsByLine, so it must
     * be set before a trip result arrives.
     */
    public static PassingInfo stopSelected;
    /**
     * Filter hour bounds as strings parsed with Integer.parseInt; null counts as hour 0.
     */
    public static String filterStartHour;
    public static String filterEndHour;
    /**
     * Only its day of week is read, in postLoadSchedsByLine, to pick which schedules apply.
     */
    public static Calendar filterCalendar = Calendar.getInstance();
    /**
     * Makes the next trip result keep only passings inside the hour bounds; postLoadTripsByLine
     * sets it back to false after filling the list.
     */
    public static boolean isToFilter = false;
    private SchedController schedController;
    private TripController tripController;
    private Activity mStopPassingTimesActivity;
    private TextView dateTv;
    /**
     * Distinct two-digit hour labels of the listed passings, plus one label for the hour after the
     * last passing; rebuilt on each trip result.
     */
    public ArrayList<String> passingInfoHours = new ArrayList<>();
    private List<Sched> scheds = new ArrayList<>();
    private RelativeLayout dataLayout;
    private RelativeLayout noDataLayout;
    private ProgressBar mStopPassingTimesProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_passing_times);

        GsonMapper mapper = new GsonMapper();
        this.mStopPassingTimesActivity = this;
        TripModel tripModel = new TripModel(this, mapper);
        this.schedController = new SchedController(this);
        this.tripController = new TripController(this, tripModel);
        mStopPassingTimesProgressBar = findViewById(R.id.stop_passing_times_progress_bar);

        LinearLayout backButton = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_back_button);
        backButton.setOnClickListener(view -> finish());

        LinearLayout showDatePickerButton = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_date_picker_button);
        showDatePickerButton.setOnClickListener(v -> {
            filterStartHour = null;
            filterEndHour = null;
            new StopPassingTimesDialog(this)
                    .show(getSupportFragmentManager(), "stopPassingTimesDialog");
        });

        // fill the info
        Place stop = MapsFragment.initStopSelected;
        ImageView stopPassingLogoView = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_provider_logo);
        TextView stopPassingLineName = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_line_name);
        TextView stopPassingStopName = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_stop_name);
        dateTv = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_date);
        dataLayout = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_data_layout);
        noDataLayout = mStopPassingTimesActivity.findViewById(R.id.stop_passing_times_no_data_layout);

        try {
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);

            String logosBaseUrl = sharedPreferenceManager.getValue(KeyString.SERVER_LOGOS_URL, "");
            String logos = sharedPreferenceManager.getValue(KeyString.PROVIDERS_LOGOS, "");

            JSONObject logoJson = new JSONObject(logos);
            String userCityLogos = logoJson.getString(MapsFragment.userCity);
            JSONArray userCityLogosArray = new JSONArray(userCityLogos);

            for (int i = 0; i < userCityLogosArray.length(); i++) {
                String fullProviderLogoWithProvider = userCityLogosArray.getString(i);
                // Takes the text between the first "_" and the first "."; for "3_City Bus.png"
                // this is "City Bus". A name lacking "." makes substring throw, which the catch
                // below absorbs.
                String providerLogoWithProvider = fullProviderLogoWithProvider.substring(fullProviderLogoWithProvider.indexOf("_") + 1, fullProviderLogoWithProvider.indexOf("."));

                // Compares ignoring case and spaces, so "City Bus" matches a provider of
                // "citybus".
                if (providerLogoWithProvider.toLowerCase().replace(" ", "").equals(stop.getProvider().toLowerCase().replace(" ", ""))) {
                    // URLEncoder encodes spaces as "+", which is only valid in query strings, so
                    // each "+" is turned into "%20" before the name is added to the base URL.
                    String formattedLogo = URLEncoder.encode(fullProviderLogoWithProvider, "utf-8");
                    formattedLogo = formattedLogo.replace("+", "%20");
                    Glide.with(this)
                            .load(logosBaseUrl+formattedLogo)
                            .into(stopPassingLogoView);
                    // Only the first matching logo is loaded.
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Line code, destination and line id all come from the first path.
        String lineCode = (MapsFragment.paths.get(0).getLineCode());
        stopPassingStopName.setText(MapsFragment.paths.get(0).getPlaces().get(0).getProvider() + " " + lineCode);
        stopPassingLineName.setText(lineCode + " " + MapsFragment.paths.get(0).getDestination().split("-")[0]);
        stopPassingStopName.setText(stop.getName());

        // Today's date in UTC as dd/MM/yyyy; fillDateTextView sees it equals its own today and
        // shows the "today" label.
        Calendar stopPassingTimesCalendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        simpleDateFormat.setTimeZone(timeZone);
        String dateForTextView = simpleDateFormat.format(stopPassingTimesCalendar.getTime());
        fillDateTextView(dateForTextView);
        // The start sent is the current time in epoch milliseconds, as a string.
        loadSchedsByLineAndDate(MapsFragment.paths.get(0).getLineId(), String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    /**
     * Shows the progress bar; the answer reaches postLoadSchedsByLine through
     * UpdateSchedsByLineCommand, which hides it again.
     */
    public void loadSchedsByLine(final long lineId) {
        mStopPassingTimesProgressBar.setVisibility(View.VISIBLE);
        UpdateSchedsByLineCommand updateSchedsByLineCommand = new UpdateSchedsByLineCommand();
        schedController.getSchedsByLine(lineId, updateSchedsByLineCommand);
    }

    /**
     * scheds is the comma-joined list of schedule ids built by a postLoad method; the answer goes
     * to postLoadTripsByLine.
     */
    public void loadTripsByLine(final long lineId, final String direction, String scheds) {
        mStopPassingTimesProgressBar.setVisibility(View.VISIBLE);
        UpdateTripsByLineCommand updateTripsByLineCommand = new UpdateTripsByLineCommand();
        tripController.getTripsByLine(lineId, direction, scheds, updateTripsByLineCommand);
    }

    public void loadSchedsByLineAndDate(final long lineId, final String start) {
        mStopPassingTimesProgressBar.setVisibility(View.VISIBLE);
        UpdateSchedsByLineAndDateCommand updateSchedsByLineAndDateCommand = new UpdateSchedsByLineAndDateCommand();
        schedController.getSchedsByLineAndDate(lineId, start, updateSchedsByLineAndDateCommand);
    }

    /**
     * Keeps only schedules whose day type fits the weekday of filterCalendar, then asks for trips
     * of the first path's line and direction with those ids.
     */
    public void postLoadSchedsByLine(CommunicationResult<List<Sched>> result) {
        mStopPassingTimesProgressBar.setVisibility(View.INVISIBLE);
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            scheds = result.getValue();
            dataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            StringBuilder schedsIds = new StringBuilder();
            String filterDay = "";
            // Sunday maps to "D", Monday to Friday to "2" to "6", Saturday to "S"; a day type of
            // "23456" thus matches on Wednesday through "4".
            switch (filterCalendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    filterDay = "D";
                    break;
                case Calendar.MONDAY:
                    filterDay = "2";
                    break;
                case Calendar.TUESDAY:
                    filterDay = "3";
                    break;
                case Calendar.WEDNESDAY:
                    filterDay = "4";
                    break;
                case Calendar.THURSDAY:
                    filterDay = "5";
                    break;
                case Calendar.FRIDAY:
                    filterDay = "6";
                    break;
                case Calendar.SATURDAY:
                    filterDay = "S";
                    break;
            }
            for (Sched sched : scheds) {
                if (sched.getDayType().contains(filterDay)) {
                    // The first matching id starts the builder and later ones follow a comma, so
                    // the list has no leading comma; with no match an empty string is still sent.
                    if (schedsIds.toString().equals(""))
                        schedsIds = new StringBuilder(sched.getSchedId());
                    else
                        schedsIds.append(",").append(sched.getSchedId());
                }
            }

            loadTripsByLine(MapsFragment.paths.get(0).getLineId(), MapsFragment.paths.get(0).getDirection(), schedsIds.toString());
        }
        else{
            dataLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the passing list for stopSelected from the trip answer and fills the list view with
     * its times.
     */
    public void postLoadTripsByLine(CommunicationResult<List<Trip>> result) {
        mStopPassingTimesProgressBar.setVisibility(View.INVISIBLE);
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            List<Trip> trips = result.getValue();
            dataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            ArrayList<PassingInfo> list = new ArrayList<>();
            passingInfoHours = new ArrayList<>();

            // keep only the first passing of each trip at the selected stop
            for (Trip trip : trips) {

                // The break keeps only the first passing of a trip at this stop, even if the trip
                // reaches it more than once.
                for (PassingInfo passingInfo : trip.getPassingInfos()) {
                    if (passingInfo.getStopCode().equals(stopSelected.getStopCode())) {
                        list.add(passingInfo);
                        break;
                    }
                }
            }


            list.sort(PassingInfo::compareToByTimeStamp);
            ArrayList<String> passingTimes = new ArrayList<>();
            // Bounds stay 0 when the filter strings are null.
            int startTime = 0;
            int endTime = 0;
            if (filterStartHour != null)
                startTime = Integer.parseInt(filterStartHour);
            if (filterEndHour != null)
                endTime = Integer.parseInt(filterEndHour);

            for (PassingInfo passingInfo : list) {
                // Passings with a time stamp of 0 or below are neither shown nor counted in the
                // hour labels.
                if (passingInfo.getTimeStamp() > 0) {
                    // time stamp is in minutes
                    int timeStampSeconds = passingInfo.getTimeStamp() * 60;
                    TimeZone timeZone_GMT = TimeZone.getTimeZone("GMT");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    simpleDateFormat.setTimeZone(timeZone_GMT);
                    // Hour label from the minutes: 495 / 60 = 8 gives "08"; 1500 / 60 = 25 gives
                    // 25 - 24 = 1 and "01".
                    int timeToShow = passingInfo.getTimeStamp() / 60;
                    String timeToSend = "";
                    if (timeToShow < 10)
                        timeToSend = "0" + timeToShow;
                    else if (timeToShow >= 24) {
                        timeToShow = timeToShow - 24;
                        timeToSend = "0" + timeToShow;
                    } else
                        timeToSend = String.valueOf(timeToShow);
                    if (isToFilter) {
                        // Inclusive range in minutes: start "7" and end "9" keep 420 to 540, so
                        // 09:00 is shown and 09:01 is not. The hour label below is added whether
                        // or not the time passes the filter.
                        if (passingInfo.getTimeStamp() >= startTime * 60 && passingInfo.getTimeStamp() <= endTime * 60) {
                            passingTimes.add(simpleDateFormat.format(new Date(timeStampSeconds * 1000L)));
                        }
                    } else {
                        passingTimes.add(simpleDateFormat.format(new Date(timeStampSeconds * 1000L)));
                    }
                    // Adds the hour label only if it is not already in the list, keeping one entry
                    // per hour.
                    if (passingInfoHours.size() != 0) {
                        if (!passingInfoHours.contains(timeToSend)) {
                            passingInfoHours.add(timeToSend);
                        }
                    } else {
                        passingInfoHours.add(timeToSend);
                    }
                }

            }

            // Appends the hour after the last, latest passing: a last stamp of 1290 (21:30) gives
            // 1350 / 60 = 22 and "22".
            if (!list.isEmpty()) {
                int max = list.get(list.size() - 1).getTimeStamp() + 60;
                int maxInt = max / 60;
                if (maxInt < 10)
                    passingInfoHours.add("0" + maxInt);
                else if (maxInt >= 24)
                    passingInfoHours.add("0" + (maxInt - 24));
                else
                    passingInfoHours.add(String.valueOf(maxInt));
            }

            StopPassingTimesListAdapter spa = new StopPassingTimesListAdapter(mStopPassingTimesActivity, R.layout.stop_sched_list_layout, passingTimes);
            ListView listView = mStopPassingTimesActivity.findViewById(R.id.stop_sched_list);
            listView.setAdapter(spa);
            isToFilter = false;
        }
        else{
            dataLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike postLoadSchedsByLine, uses every returned schedule without a weekday filter before
     * asking for trips.
     */
    public void postLoadSchedsByLineAndDate(CommunicationResult<List<Sched>> result) {
        mStopPassingTimesProgressBar.setVisibility(View.INVISIBLE);
        if (result.getStatus() == CommunicationResult.Status.Successful) {
            scheds = result.getValue();
            dataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            StringBuilder schedsIds = new StringBuilder();
            for (Sched sched : scheds) {
                if (schedsIds.toString().equals(""))
                    schedsIds = new StringBuilder(sched.getSchedId());
                else
                    schedsIds.append(",").append(sched.getSchedId());
            }

            loadTripsByLine(MapsFragment.paths.get(0).getLineId(), MapsFragment.paths.get(0).getDirection(), schedsIds.toString());
        }
        else{
            dataLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the localized "today" string when the given dd/MM/yyyy date equals today's date in
     * UTC, and the date itself otherwise.
     */
    public void fillDateTextView(String dateToShow) {
        Calendar stopPassingTimesCalendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        simpleDateFormat.setTimeZone(timeZone);
        String dateForTextView = simpleDateFormat.format(stopPassingTimesCalendar.getTime());
        if (dateForTextView.equals(dateToShow))
            dateTv.setText(mStopPassingTimesActivity.getString(R.string.today));
        else
            dateTv.setText(dateToShow);
    }

    /**
     * Inner classes, so each callback holds this activity and forwards the result to the matching
     * postLoad method.
     */
    public class UpdateSchedsByLineCommand implements Command<List<Sched>> {

        @Override
        public void execute(CommunicationResult<List<Sched>> data) {
            postLoadSchedsByLine(data);
        }
    }

    public class UpdateTripsByLineCommand implements Command<List<Trip>> {

        @Override
        public void execute(CommunicationResult<List<Trip>> data) {
            postLoadTripsByLine(data);
        }
    }

    public class UpdateSchedsByLineAndDateCommand implements Command<List<Sched>> {

        @Override
        public void execute(CommunicationResult<List<Sched>> data) {
            postLoadSchedsByLineAndDate(data);
        }
    }

}
