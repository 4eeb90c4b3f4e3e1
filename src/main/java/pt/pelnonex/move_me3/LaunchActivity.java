/*
 * Runs the splash screen that prepares stored settings and refreshes saved stop and line
 * identifiers before opening the main screen. On creation it seeds missing preference keys. For
 * the per-city keys, which hold JSON objects keyed by city name, it normalises the stored value
 * through validateJsonCities, which reads the static server value, so that value must be set
 * first. On the first resume it checks Play services, the fine-location permission and the GPS
 * provider, and the permission and GPS branches lead to goToNextPage. After a 2000 ms delay a
 * fixed chain of requests runs, each Command callback starting the next: start messages, favourite
 * stops, historic stops, notification stops, notification lines, then MainActivity. Each step
 * rewrites its preference only for the current USER_CITY, and the chain moves on whether its
 * request succeeded or not.
 */
package pt.pelnonex.move_me3;

import static pt.pelnonex.move_me3.util.KeyString.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.controllers.LineController;
import pt.pelnonex.move_me3.controllers.MessageController;
import pt.pelnonex.move_me3.controllers.PlaceController;
import pt.pelnonex.move_me3.controllers.ServerControler;
import pt.pelnonex.move_me3.datatypes.Line;
import pt.pelnonex.move_me3.datatypes.Notification;
import pt.pelnonex.move_me3.datatypes.NotificationToken;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.datatypes.Server;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.LineModel;
import pt.pelnonex.move_me3.models.MessageModel;
import pt.pelnonex.move_me3.models.PlaceModel;
import pt.pelnonex.move_me3.util.Constants;
import pt.pelnonex.move_me3.util.KeyString;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * Shared startup state lives in the fields below: preferenceManager is set in onCreate and
 * placeController in the first onResume, both before any network step in the chain can run.
 */
public class LaunchActivity extends AppCompatActivity {

    /**
     * Used by the Log.e calls in this class and in the static validateJsonCities.
     */
    private static final String TAG = "MainActivity";
    /**
     * Opened on the PREFERENCE_NAME store; every chained step reads USER_CITY and its own key from
     * it and writes the result back.
     */
    private SharedPreferenceManager preferenceManager;

    // Contagem de cidades
    private static final ArrayList<String> cities = new ArrayList<>(Collections.singletonList("Ave"));
    /**
     * Static so that the static validateJsonCities can read it; onCreate assigns it before
     * checkPreferences runs, and it becomes the value stored for Ave under DEFAULT_SERVER.
     */
    private static String server;

    /**
     * Replaced with the server's answer in postLoadUpdatedFavStopIds and then scanned to copy ids
     * onto the stored favourite stops.
     */
    private List<Place> updatedFavStops = new ArrayList<>();
    /**
     * Replaced with the server's answer in postLoadUpdatedHistStopIds and then scanned to copy ids
     * onto the stored historic stops.
     */
    private List<Place> updatedHistStops = new ArrayList<>();
    /**
     * Holds the lines returned by the notification-line step, matched by code against each saved
     * notification.
     */
    private List<Line> updatedNotifLines = new ArrayList<>();
    /**
     * Created in the first onResume and shared by the three stop-id requests (favourite, historic,
     * notification).
     */
    private PlaceController placeController;


    /*------- NAVEGATION -------*/
    // Dealing with the communication with google maps services
    private boolean mLocationPermission = false;
    /**
     * Guards onResume, which runs again after the permission dialog or the location settings
     * screen returns; without it the controller would be rebuilt and the checks restarted each
     * time.
     */
    private boolean doOnce = false;
    /**
     * Limits the GPS prompt to one showing; once true, isLocationEnabled always proceeds to
     * goToNextPage even with GPS still off.
     */
    private boolean askOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        preferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);
        // Must come before checkPreferences, because validateJsonCities writes this value for Ave
        // into DEFAULT_SERVER.
        server = getString(R.string.server_ave);
        try {
            checkPreferences();
        } catch (Exception e) {
            // Any exception while seeding preferences is logged and swallowed, so the activity
            // still reaches onResume and the startup checks.
            Log.d("TAG", "onCreate: Error checking preferences");
        }
    }

    /**
     * Every per-city key follows one pattern: when absent it is written as a JSON object with an
     * Ave entry, and when present it is passed through validateJsonCities, which adds any missing
     * city and keeps existing entries. The server keys and USER_CITY are overwritten on every
     * start.
     */
    public void checkPreferences() {
        if (!preferenceManager.containsKey(TUTORIAL_PHASE)) {
            preferenceManager.setValue(TUTORIAL_PHASE, 1);
        }

        // USER_CITY is read here before it is overwritten near the end of this method, so on a
        // first install this branch is skipped and SHOW_STOP_CODES stays unset until a later
        // start.
        if (preferenceManager.containsKey(USER_CITY)) {
            String city = preferenceManager.getValue(USER_CITY, "");
            ImageView logo = findViewById(R.id.splash_city_logo);

            // For Ave the logo resource is set but the view is then hidden, so no city logo is
            // shown on the splash.
            if (city.equals("Ave")) {
                logo.setImageResource(R.drawable.logo);
                logo.setVisibility(View.GONE);

                // Written only when absent, so a value the user changed later is kept.
                if(!preferenceManager.containsKey(SHOW_STOP_CODES)){
                    preferenceManager.setValue(SHOW_STOP_CODES, true);
                }
            }
        }

        if (!preferenceManager.containsKey(FIRST_START)) {
            preferenceManager.setValue(FIRST_START, "true");
        }

        /* START FAVORITE STOPS */
        if (!preferenceManager.containsKey(FAV_STOPS)) {
            // Defaults use single-quoted JSON, which org.json parses; once validated, the stored
            // text is rewritten with double quotes by JSONObject.toString.
            preferenceManager.setValue(FAV_STOPS, "{'Ave':''}");

        } else {
            // If the stored text is not a JSON object, validateJsonCities returns it unchanged, so
            // the same text is written back.
            String favStops = preferenceManager.getValue(FAV_STOPS, "");
            // Verifica em todas as cidades se está presente
            preferenceManager.setValue(FAV_STOPS, validateJsonCities(favStops, FAV_STOPS));
        }

        /* BOTTOM SHEET TAB */
        if (!preferenceManager.containsKey(BOTTOM_SHEET_TAB)) {
            // Not per-city, so only a missing value is filled in.
            preferenceManager.setValue(BOTTOM_SHEET_TAB, "NearStops");
        }

		/* START HISTORIC STOPS */
        if (!preferenceManager.containsKey(HISTORIC)) {
            preferenceManager.setValue(HISTORIC, "{'Ave':''}");
        } else {
            String histStops = preferenceManager.getValue(HISTORIC, "");
            // Verifica em todas as cidades se está presente
            preferenceManager.setValue(HISTORIC, validateJsonCities(histStops, HISTORIC));
        }

		/* NOTIFICATION TOKEN */
        if (!preferenceManager.containsKey(NOTIFICATION_TOKEN)) {
            preferenceManager.setValue(NOTIFICATION_TOKEN, "{'Ave':''}");
        } else {
            String token = preferenceManager.getValue(NOTIFICATION_TOKEN, "");
            preferenceManager.setValue(NOTIFICATION_TOKEN, validateJsonCities(token, NOTIFICATION_TOKEN));
        }

        /* NOTIFICATIONS */
        if (!preferenceManager.containsKey(NOTIFICATIONS)) {
            preferenceManager.setValue(NOTIFICATIONS, "{'Ave':''}");
        } else {
            String notification = preferenceManager.getValue(NOTIFICATIONS, "");
            preferenceManager.setValue(NOTIFICATIONS, validateJsonCities(notification, NOTIFICATIONS));
        }

        /* NUMERO BILHETE */
        if (!preferenceManager.containsKey(TICKETS)) {
            // "-1" marks a city with no stored message id yet; postLoadGetStartMessages replaces
            // it with the first id from the server and leaves any other value alone.
            preferenceManager.setValue(TICKETS, "{'Ave':'-1'}");

        } else {
            String tickets = preferenceManager.getValue(TICKETS, "");
            preferenceManager.setValue(TICKETS, validateJsonCities(tickets, TICKETS));
        }

        /* OPÇÕES DE PROCURA DE COMO CHEGAR */
        if (!preferenceManager.containsKey(FILTER_OPTIONS)) {
            // Search option defaults are written once and never merged, so an existing stored
            // object is kept exactly as it is, even if it lacks some of these flags.
            preferenceManager.setValue(FILTER_OPTIONS, "{'options':{'favLines':false,'fastestPath':true,'walkingPath':false,'transhipment':false,'bus':true,'train':true,'subway':true,'ferry': true,'eletricRailway':false,'sharedCar':false,'bicycle':false,'eletricScooters':false,'providers':[]}}");
        }

        // URLS to the servers for the start
        preferenceManager.setValue(SERVER, getString(R.string.server_ave));
        preferenceManager.setValue(SERVER_AMI, getString(R.string.server_ave_ami));
        preferenceManager.setValue(SERVER_LOGOS_URL, getString(R.string.server_ave_logos_url));
        preferenceManager.setValue(SERVER_TIMEOUT, getString(R.string.server_timeout));
        preferenceManager.setValue(SERVER_NAMESPACE, getString(R.string.server_namespace));
        // Fixes the current city to the city_ave resource, which every later chained step uses as
        // the key into the per-city JSON objects.
        preferenceManager.setValue(USER_CITY, getString(R.string.city_ave));

        /* START DEFAULT HOSTSERVERLIST SERVER */
        if (!preferenceManager.containsKey(DEFAULT_SERVER)) {
            // On later starts validateJsonCities overwrites the Ave entry with the static server
            // value, so this literal is used only until the next launch.
            preferenceManager.setValue(DEFAULT_SERVER, "{'Ave':'http://203.0.113.10:35005/MOB'}");
        } else {
            String stopDefaultServer = preferenceManager.getValue(DEFAULT_SERVER, "");
            preferenceManager.setValue(DEFAULT_SERVER, validateJsonCities(stopDefaultServer, DEFAULT_SERVER));
        }

        /* START SESSION INFO */
        if (!preferenceManager.containsKey(SESSION_INFO)) {
            preferenceManager.setValue(SESSION_INFO, "{'Ave':''}");
        } else {
            String sessionInfo = preferenceManager.getValue(SESSION_INFO, "");
            preferenceManager.setValue(SESSION_INFO, validateJsonCities(sessionInfo, SESSION_INFO));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume builds the controller and starts the checks; resumes caused by the
        // permission dialog or settings screen are ignored here.
        if (!doOnce) {
            PlaceModel placeModel = new PlaceModel(this, new GsonMapper());
            // Must exist before checkMapServices, because the path through goToNextPage ends in
            // requests that use placeController.
            placeController = new PlaceController(this, placeModel);
            checkMapServices();
            doOnce = true;
        }
    }

    /*------- NAVEGATION -------*/
    // Dealing with the communication with google maps services

    private void checkMapServices() {
        // When isServicesOK returns false the startup stops here; goToNextPage is reached only
        // through the permission and GPS steps.
        if (isServicesOK(this)) {
            getLocationPermission();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the resolution
     * dialog (request code ERROR_DIALOG_REQUEST) or a toast and returns false, and
     * checkMapServices then does not go on to the permission step.
     */
    public static boolean isServicesOK(Activity activity) {
        // Check if google services is working
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (available == ConnectionResult.SUCCESS) {
            // Everything is fine and the user can make map requests
            return true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) {
            // An error occurred but we can resolve it
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, available, Constants.ERROR_DIALOG_REQUEST);
            // Clears the dialog window's own background drawable before showing it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } else {
            Toast.makeText(activity, "Pedido não processado.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }



    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The same request code is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            // Permission already held, so the flow skips the request and goes straight to the GPS
            // check.
            isLocationEnabled();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty result array (request interrupted) or a denial both take the else
                // branch, so the app continues without location rather than asking again.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    isLocationEnabled();
                } else {
                    goToNextPage();
                }
            }
        }
    }

    public void isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Example: on the first call with GPS off, askOnce is false, so the prompt is shown and
        // askOnce becomes true; on the call made after returning from settings with GPS still off,
        // askOnce is true and goToNextPage runs.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !askOnce) {
            buildAlertMessageNoGps();
            askOnce = true;

        } else {
            goToNextPage();
        }
    }

    private void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Esta aplicação necessita de localização GPS. Deseja activar?")
                .setPositiveButton("Sim", (dialog, id) -> {
                    // Opens the system location settings; its return is caught in onActivityResult
                    // with this request code.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.PERMISSIONS_REQUEST_ENABLE_GPS);
                    // Set so that the dismiss listener, which also fires when a button closes the
                    // dialog, does not restart the checks.
                    mLocationPermission = true;
                })
                .setNegativeButton("Não", (dialog, id) -> {
                    // As for settings, the dismiss listener must not run the checks again.
                    mLocationPermission = true;
                    goToNextPage();
                });
        final AlertDialog alertDialog = builder.create();
        // The dismiss listener is attached after show; it still applies to the dialog closing
        // later.
        alertDialog.show();

        // Whenever the dialog closes without a button's choice, the checks run again. Since
        // askOnce is already true, they end in goToNextPage rather than a second prompt.
        alertDialog.setOnDismissListener(dialogInterface -> {
            if (!mLocationPermission) {
                // Restarts from the Play services check; isLocationEnabled then takes the
                // goToNextPage branch because askOnce is set.
                checkMapServices();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PERMISSIONS_REQUEST_ENABLE_GPS is the settings request. askOnce is true by now, so this
        // proceeds to the next page.
        if (requestCode == Constants.PERMISSIONS_REQUEST_ENABLE_GPS) {
            isLocationEnabled();
        }
    }

    private void goToNextPage() {
        // The no-argument Handler posts to the current thread's looper, so after 2000 ms the
        // request chain starts on that thread while the splash layout stays visible.
        new Handler().postDelayed(() -> {

            new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);

            // Starts the chain; each step's callback calls the next load method, ending with
            // loadMainActivity.
            loadGetStartMessages();
        }, 2000);
    }

    /*------- REDIRECT -------*/
    public String updateCityServer(String city) {
        // Returns the Ave server resource for the exact string "Ave" and an empty string for any
        // other city name.
        if (city.equals("Ave")) {
            return getString(R.string.server_ave);
        }
        return "";
    }

    public String updateCityServerAMI(String city) {
        // Same mapping as updateCityServer but for the AMI server resource: "Ave" gives
        // server_ave_ami, anything else gives an empty string.
        if (city.equals("Ave")) {
            return getString(R.string.server_ave_ami);
        }
        return "";
    }

    /**
     * Takes a stored JSON object keyed by city and returns its text with every name in cities
     * present. A missing city gets "-1" for TICKETS, the static server value for DEFAULT_SERVER
     * (Ave only), and an empty string otherwise. For DEFAULT_SERVER the Ave entry is also
     * overwritten when present. Example: "{}" with TICKETS gives {"Ave":"-1"}; "{'Ave':'x'}" with
     * FAV_STOPS gives {"Ave":"x"}. Entries for other city names are kept. Any exception, such as
     * input that is not a JSON object, returns the input unchanged.
     */
    public static String validateJsonCities(String preferenceJson, String preferenceType) {
        try {
            JSONObject jsonObject = new JSONObject(preferenceJson);

            /* Contagem de cidades dentro da preference*/
            ArrayList cityPreference = new ArrayList<>();
            // Collects the existing top-level keys so each known city can be checked with
            // contains.
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                cityPreference.add(key);
            }

            /* TODO Completa com cidades disponíveis */
            for (String city : cities) {
                if (!cityPreference.contains(city)) {
                    if (preferenceType.equals(TICKETS)) {
                        jsonObject.put(city, "-1");

                    } else if (preferenceType.equals(DEFAULT_SERVER)) {
                        if (city.equals("Ave")) {
                            jsonObject.put(city, server);
                        }
                    } else {
                        jsonObject.put(city, "");
                    }

                    /** update server choice for each city in each json**/
                } else {
                    if (preferenceType.equals(DEFAULT_SERVER)) {
                        if (city.equals("Ave")) {
                            jsonObject.put(city, server);
                        }
                    }
                }
            }

            // Re-serialises with double quotes, which is why stored defaults written with single
            // quotes change form after one pass.
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "validateJsonCities: " + e.getMessage());
            return preferenceJson;
        }
    }

    /*------- TRANSITION -------*/
    private void loadMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this splash from the back stack, so pressing back in
        // MainActivity does not return here; finish ends this instance as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /*------- NETWORK -------*/

    // GET MENSAGENS START
    public void loadGetStartMessages() {
        // The command is the continuation: the controller calls execute with the result, which
        // runs postLoadGetStartMessages and so the next step.
        Command<List<Integer>> cmdPostGetStartMessages = new UpdateStartMessagesCommand();
        MessageModel model = new MessageModel(this, new GsonMapper());
        MessageController controller = new MessageController(this, model);
        controller.getStartMessage(cmdPostGetStartMessages);
    }

    /**
     * Stores the first returned message id in TICKETS for the current city, but only while that
     * entry is still "-1". Example: {"Ave":"-1"} with ids [42, 7] becomes {"Ave":"42"};
     * {"Ave":"42"} is left as it is. An empty id list or a missing city key throws inside the try,
     * is logged, and leaves TICKETS unchanged.
     */
    public void postLoadGetStartMessages(CommunicationResult<List<Integer>> startMessages) {

        String city = preferenceManager.getValue(USER_CITY, "");
        try {
            if (startMessages.getStatus() == CommunicationResult.Status.Successful) {

                List<Integer> messageIds = startMessages.getValue();
                JSONObject jsonObject = new JSONObject(preferenceManager.getValue(TICKETS, ""));
                String savedId = jsonObject.getString(city);

                if (savedId.equals("-1")) {
                    jsonObject.put(city, messageIds.get(0).toString());
                    preferenceManager.setValue(TICKETS, jsonObject.toString());
                }
            } else {
                Log.e(TAG, "postLoadGetStartMessages: " + startMessages.getStatusUserMessage(this));
            }
        } catch (Exception e) {
            Log.e(TAG, "postLoadGetStartMessages: " + e.getMessage());
        }
        // Outside the try, so the chain continues to the favourite stops whatever the result or
        // error above.
        loadUpdatedFavStopIds();
    }

    private class UpdateStartMessagesCommand implements Command<List<Integer>> {
        @Override
        public void execute(CommunicationResult<List<Integer>> startMessages) {
            postLoadGetStartMessages(startMessages);
        }
    }

    /*------- SERVER -------*/
    // GET Servers of the city
    private void loadGetServers() {
        // Its callback, postLoadGetServers, leads into loadUpdatedFavStopIds as well.
        Command<List<Server>> cmdPostGetServers = new UpdateServersCommand();
        ServerControler controller = new ServerControler(this);
        controller.getServers(cmdPostGetServers);

    }

    /**
     * On success the first server's mobile host becomes SERVER and its host server list is stored
     * under the current city in ALL_SERVERS_SERVER. If ALL_SERVERS_SERVER does not hold a JSON
     * object, the parse fails, the error is logged, and only SERVER is updated.
     */
    private void postLoadGetServers(CommunicationResult<List<Server>> servers) {

        if (servers.getStatus() == CommunicationResult.Status.Successful) {
            List<Server> serverList = servers.getValue();
            preferenceManager.setValue(SERVER, serverList.get(0).getHostMobile());
            try {
                String city = preferenceManager.getValue(USER_CITY, "");
                JSONObject jsonObject = new JSONObject(preferenceManager.getValue(ALL_SERVERS_SERVER, ""));
                jsonObject.put(city, serverList.get(0).getHostServerList());
                preferenceManager.setValue(ALL_SERVERS_SERVER, jsonObject.toString());

            } catch (Exception e) {
                Log.d("TAG", "postLoadGetServers: " + e.getMessage());
            }
        }
        // Runs after success or failure, moving the chain on to the favourite stops.
        loadUpdatedFavStopIds();
    }

    private class UpdateServersCommand implements Command<List<Server>> {
        @Override
        public void execute(CommunicationResult<List<Server>> servers) {
            postLoadGetServers(servers);
        }
    }

    /* --- Fav stops --- */

    private void loadUpdatedFavStopIds(){

        // The callback for this request runs postLoadUpdatedFavStopIds, which then starts the
        // historic step.
        Command<List<Place>> cmdPostFavStops = new UpdateSavedFavPlacesCommand();
        updatedFavStops = new ArrayList<>();

        // Groups saved stop codes by provider. Example: the stored text
        // {"provider":"A","code":"1",...}//{"provider":"A","code":"2",...}//{"provider":"B","code":"9",...}
        // becomes {A:[1,2], B:[9]}.
        HashMap<String, ArrayList<String>> favStopIds = new HashMap<>(); // <provider,savedstopcodes>

        // Get fav stops code dentro da cidade atual
        JSONObject jsonObject; // Json com todas as cidades
        try {
            jsonObject = new JSONObject(preferenceManager.getValue(FAV_STOPS, ""));
            // The current city's value is a single string of stop objects joined by "//", not a
            // JSON array.
            String favStops = jsonObject.getString(preferenceManager.getValue(USER_CITY, "")); // current city

            String[] auxJsonstops = favStops.split("//");

            // Splitting an empty string yields one empty element, so this test detects a city with
            // no saved stops and leaves the map empty.
            if(!auxJsonstops[0].equals("")){
                for (String saveStop : auxJsonstops) {

                    JSONObject stopJson = new JSONObject(saveStop);
                    String provider = stopJson.getString("provider");
                    String stopCode = stopJson.getString("code");

                    // Adds the code to the provider's existing list, or starts a new list for a
                    // provider seen for the first time.
                    ArrayList<String> stopCodes = favStopIds.get(provider);
                    if(stopCodes != null) {
                        stopCodes.add(stopCode);
                    }
                    else {
                        stopCodes = new ArrayList<>();
                        stopCodes.add(stopCode);
                        favStopIds.put(provider,stopCodes);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, but the request below is still sent with the codes
            // gathered so far.
            e.printStackTrace();
        }

        // The map is sent even when empty; the result arrives through UpdateSavedFavPlacesCommand.
        placeController.getUpdatedStopIds(favStopIds, cmdPostFavStops);
    }

    /**
     * Only a Successful result rewrites FAV_STOPS. Each stored stop is rebuilt as a Place, takes
     * the id of any returned place with the same provider and code (the last match wins), and is
     * re-serialised with toJSONObject. The stored string is rebuilt in its original order and
     * joined by "//". A stop with no match keeps its stored id, or 0 when it had none.
     */
    private void postLoadUpdatedFavStopIds(CommunicationResult<List<Place>> places){

        if (places.getStatus() == CommunicationResult.Status.Successful) {
            this.updatedFavStops = places.getValue();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(preferenceManager.getValue(FAV_STOPS, ""));
                String userCity = preferenceManager.getValue(USER_CITY, "");
                String favStops = jsonObject.getString(userCity);

                String[] auxJsonStops = favStops.split("//");
                // With no saved stops the value stays an empty string, and it is still written
                // back below.
                if (!auxJsonStops[0].equals("")) {
                    favStops = "";

                    for(String saveStop : auxJsonStops) {

                        JSONObject jsonStop = new JSONObject(saveStop);
                        Place storedStop;

                        storedStop = new Place(
                                jsonStop.has("id") ? jsonStop.getLong("id") : 0,
                                jsonStop.getString("name"),
                                jsonStop.getString("code"),
                                Place.TypeOfPlace.Stop,
                                jsonStop.getDouble("coordX"),
                                jsonStop.getDouble("coordY"),
                                jsonStop.getString("provider")
                        );
                        for (Place updatedStop : updatedFavStops) {
                            if (updatedStop.getProvider().equals(storedStop.getProvider()) && updatedStop.getCode().equals(storedStop.getCode())) {
                                // Only the id is taken from the server; name, code, coordinates
                                // and provider keep their stored values.
                                storedStop.setId(updatedStop.getId());
                            }
                        }

                        JSONObject jsonObj = storedStop.toJSONObject();

                        // The first stop is written without a separator, so the result keeps the
                        // "a//b//c" form that the load methods split on.
                        if(favStops.equals("")){
                            favStops = jsonObj.toString();
                        }
                        else {
                            favStops += "//" + jsonObj.toString();
                        }
                    }
                }

                // Atualizar preferências
                jsonObject.put(userCity, favStops);
                preferenceManager.setValue(FAV_STOPS, jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /* --- Historic stops --- */
        loadUpdatedHistStopIds();
    }


    /* --- Historic stops --- */

    private void loadUpdatedHistStopIds(){

        // The callback for this request runs postLoadUpdatedHistStopIds, which then starts the
        // notification-stop step.
        Command<List<Place>> cmdPostHistStops = new UpdateSavedHistPlacesCommand();
        updatedHistStops = new ArrayList<>();

        // Same grouping as for favourites, applied to the current city's HISTORIC string,
        // producing provider mapped to the list of stop codes.
        HashMap<String, ArrayList<String>> histStopIds = new HashMap<>(); // <provider,savedstopcodes>

        // Get historic stops code dentro da cidade atual
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(preferenceManager.getValue(HISTORIC, ""));
            String histStops = jsonObject.getString(preferenceManager.getValue(USER_CITY, ""));

            String[] auxJsonstops = histStops.split("//");
            // An empty history splits into a single empty element, so no codes are collected.
            if(!auxJsonstops[0].equals("")){
                for (String saveStop : auxJsonstops) {

                    JSONObject stopJson = new JSONObject(saveStop);
                    String provider = stopJson.getString("provider");
                    String stopCode = stopJson.getString("code");

                    ArrayList<String> stopCodes = histStopIds.get(provider);
                    if(stopCodes != null) {
                        stopCodes.add(stopCode);
                    }
                    else {
                        stopCodes = new ArrayList<>();
                        stopCodes.add(stopCode);
                        histStopIds.put(provider,stopCodes);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Result delivered through UpdateSavedHistPlacesCommand.
        placeController.getUpdatedStopIds(histStopIds, cmdPostHistStops);
    }

    /**
     * Mirrors the favourite rewrite for HISTORIC: on Successful only, each stored stop gets the id
     * of a returned place with the same provider and code, and the "//"-joined string is rebuilt
     * in order for the current city.
     */
    private void postLoadUpdatedHistStopIds(CommunicationResult<List<Place>> places){

        if (places.getStatus() == CommunicationResult.Status.Successful) {
            this.updatedHistStops = places.getValue();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(preferenceManager.getValue(HISTORIC, ""));
                String userCity = preferenceManager.getValue(USER_CITY, "");
                String histStops = jsonObject.getString(userCity);

                // Atualiza todas as paragens do historico dentro da cidade
                String[] auxJsonStops = histStops.split("//");

                if (!auxJsonStops[0].equals("")) {
                    histStops = "";
                    for(String saveStop : auxJsonStops){

                        JSONObject jsonStop = new JSONObject(saveStop);
                        Place storedStop;

                        storedStop = new Place(
                                jsonStop.has("id") ? jsonStop.getLong("id") : 0 ,
                                jsonStop.getString("name"),
                                jsonStop.getString("code"),
                                Place.TypeOfPlace.Stop,
                                jsonStop.getDouble("coordX"),
                                jsonStop.getDouble("coordY"),
                                jsonStop.getString("provider"));

                        // Update stops info
                        for(Place updatedStop: updatedHistStops) {
                            if (updatedStop.getProvider().equals(storedStop.getProvider()) && updatedStop.getCode().equals(storedStop.getCode())) {
                                storedStop.setId(updatedStop.getId());
                            }
                        }

                        JSONObject jsonObj = storedStop.toJSONObject();

                        if(histStops.equals("")){
                            histStops = jsonObj.toString();
                        }
                        else {
                            histStops += "//" + jsonObj.toString();
                        }
                    }
                }

                // Atualizar preferências
                jsonObject.put(userCity, histStops);
                // Only reached when every entry parsed; a JSONException leaves HISTORIC unchanged.
                preferenceManager.setValue(HISTORIC, jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /* --- Notification stops --- */
        loadUpdatedNotifStopIds();
    }

    /* --- Notification stops --- */

    private void loadUpdatedNotifStopIds(){

        // The callback for this request runs postLoadUpdatedNotifStopIds, which then starts the
        // notification-line step.
        Command<List<Place>> cmdPostNotifStops = new UpdateSavedNotifPlacesCommand();
        updatedHistStops = new ArrayList<>();

        // Reload all providers and related stops -> <provider,savedstopcodes>
        HashMap<String, ArrayList<String>> notifStopIds = new HashMap<>();

        // Get some stop code dentro da cidade atual
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(preferenceManager.getValue(NOTIFICATIONS, ""));
            String notifications = jsonObject.getString(preferenceManager.getValue(USER_CITY, ""));

            String[] auxJsonstops = notifications.split("//");
            if(!auxJsonstops[0].equals("")){
                for (String saveStop : auxJsonstops) {

                    JSONObject notificationJson = new JSONObject(saveStop);
                    String provider = notificationJson.getString("provider");
                    // Saved notifications keep their stop under "stopCode" rather than the "code"
                    // used by saved stops.
                    String stopCode = notificationJson.getString("stopCode");

                    ArrayList<String> stopCodes = notifStopIds.get(provider);
                    if(stopCodes != null) {
                        stopCodes.add(stopCode);
                    }
                    else {
                        stopCodes = new ArrayList<>();
                        stopCodes.add(stopCode);
                        notifStopIds.put(provider,stopCodes);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Result delivered through UpdateSavedNotifPlacesCommand.
        placeController.getUpdatedStopIds(notifStopIds, cmdPostNotifStops);
    }

    /**
     * On Successful only, each saved notification is parsed into a Notification, its stopId is
     * replaced by the id of a returned place with the same provider and stop code, and it is
     * re-serialised into the "//"-joined string for the current city.
     */
    private void postLoadUpdatedNotifStopIds(CommunicationResult<List<Place>> places){

        if (places.getStatus() == CommunicationResult.Status.Successful) {
            List<Place> notifPlaces = places.getValue();

            JSONObject jsonObject;
            try {
                Gson gson = new Gson();

                //Get preferencia notificações
                String jsonString = preferenceManager.getValue(NOTIFICATIONS, "");
                jsonObject = new JSONObject(jsonString);
                String userCity = preferenceManager.getValue(USER_CITY, "");
                String notifications = jsonObject.getString(userCity);

                // Verifica se possui notificações guardadas
                String[] auxJsonStops = notifications.split("//");
                if (!auxJsonStops[0].equals("")) {
                    notifications = "";

                    // Atualizar todas as notificações guardadas
                    for(String saveStop : auxJsonStops){
                        //Guarda as notificações como json
                        JSONObject notifObj = new JSONObject(saveStop);

                        //Converte as notificações json num objecto de notificação
                        long idNotification = notifObj.getLong("id");
                        // The token is stored as a JSON string inside the notification object, so
                        // it is decoded separately with Gson.
                        NotificationToken notifToken = gson.fromJson(notifObj.getString("notificationToken"), NotificationToken.class);
                        String provider = notifObj.getString("provider");
                        long lineID = notifObj.has("lineId") ? notifObj.getLong("lineId") : 0;
                        String lineCode;
                        // Entries may carry the line code under lineCode or under line; lineCode
                        // takes precedence, and with neither the code is an empty string.
                        if(notifObj.has("lineCode")){
                            lineCode = notifObj.getString("lineCode");
                        }else{
                            lineCode = notifObj.has("line") ? notifObj.getString("line") : "";
                        }
                        // Optional ids default to 0 when absent; a later match can overwrite
                        // stopId.
                        long stopId = notifObj.has("stopId") ? notifObj.getLong("stopId") : 0;
                        String stopCode = notifObj.getString("stopCode");
                        String stopName = notifObj.getString("stopName");
                        String dayType = notifObj.getString("dayType");
                        // Read as an int and widened to long; endTime, warningTime and direction
                        // stay int.
                        long startTime = notifObj.getInt("startTime");
                        int endTime = notifObj.getInt("endTime");
                        int warningTime = notifObj.getInt("warningTime");
                        int direction = notifObj.getInt("direction");

                        Notification notification = new Notification(idNotification,notifToken, provider, lineID, lineCode,
                                stopId, stopCode, stopName, dayType, startTime, endTime, warningTime, direction);

                        // Update stops info
                        for(Place notifStop: notifPlaces) {
                            // The stop is matched on both provider and stop code; with several
                            // matches the last one sets the id.
                            if (notifStop.getProvider().equals(notification.getProvider()) && notifStop.getCode().equals(notification.getStopCode())) {
                                notification.setStopId(notifStop.getId());
                            }
                        }

                        JSONObject jsonObj = notification.toJSONObject();

                        if(notifications.equals("")){
                            notifications = jsonObj.toString();
                        }
                        else {
                            notifications += "//" + jsonObj.toString();
                        }
                    }
                }

                // Atualizar preferências
                jsonObject.put(userCity, notifications);
                // A JSONException from any entry skips this write, leaving NOTIFICATIONS as it
                // was.
                preferenceManager.setValue(NOTIFICATIONS, jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /* --- Notification lines --- */
        loadUpdatedNotifLineIds();
    }


    /* --- Notification lines --- */
    private void loadUpdatedNotifLineIds() {

        // The callback runs postLoadUpdatedNotifLineIds, which is the last request before
        // MainActivity opens.
        Command<List<Line>> cmdPostNotifLines = new UpdateSavedNotifLinesCommand();
        LineModel lineModel = new LineModel(this, new GsonMapper());
        // Built locally for this single request, unlike placeController, which is shared by the
        // stop steps.
        LineController lineController = new LineController(this, lineModel);
        updatedNotifLines = new ArrayList<>();


        // <provider, lineCodes>
        HashMap<String, ArrayList<String>> lineIds = new HashMap<>();

        // Get line codes dentro da cidade atual
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(preferenceManager.getValue(NOTIFICATIONS, ""));

            String userCity = preferenceManager.getValue(USER_CITY, "");
            String notifications = jsonObject.getString(userCity);

            String[] auxJsonstops = notifications.split("//");
            if(!auxJsonstops[0].equals("")){
                for (String saveStop : auxJsonstops) {

                    JSONObject notificationJson = new JSONObject(saveStop);
                    String provider = notificationJson.getString("provider");
                    String lineCode;

                    // Prefers lineCode and falls back to line; an entry with neither makes
                    // getString throw, which ends the loop, so the map holds only the earlier
                    // entries.
                    if (notificationJson.has("lineCode")) {
                        lineCode = notificationJson.getString("lineCode");
                    } else {
                        lineCode = notificationJson.getString("line");
                    }

                    ArrayList<String> lineCodes = lineIds.get(provider);
                    if(lineCodes != null) {
                        lineCodes.add(lineCode);
                    }
                    else {
                        lineCodes = new ArrayList<>();
                        lineCodes.add(lineCode);
                        lineIds.put(provider,lineCodes);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The map is sent even when empty or partial; the result arrives through
        // UpdateSavedNotifLinesCommand.
        lineController.getUpdatedLineIds(lineIds, cmdPostNotifLines);
    }

    private void postLoadUpdatedNotifLineIds(CommunicationResult<List<Line>> lines) {

        // Unlike the stop steps, a NoResults status also leads to the rewrite, using whatever list
        // the result holds.
        if (lines.getStatus() == CommunicationResult.Status.Successful || lines.getStatus() == CommunicationResult.Status.NoResults) {
            this.updatedNotifLines = lines.getValue();

            JSONObject jsonObject;
            try {
                Gson gson = new Gson();

                //Get preferencia notificações
                jsonObject = new JSONObject(preferenceManager.getValue(NOTIFICATIONS, ""));
                String userCity = preferenceManager.getValue(USER_CITY, "");
                String notifications = jsonObject.getString(userCity);

                // Verifica se possui notificações guardadas
                String[] auxJsonStops = notifications.split("//");
                if (!auxJsonStops[0].equals("")) {
                    notifications = "";

                    // Atualizar todas as notificações guardadas
                    for (String saveStop : auxJsonStops) {
                        // Guarda as notificações como json
                        JSONObject notifObj = new JSONObject(saveStop);

                        //Converte as notificações json num objecto de notificação
                        long idNotification =  notifObj.getLong("id");
                        // The token round-trips the same way as in the stop step: decoded with
                        // Gson here and written again by toJSONObject.
                        NotificationToken notifToken = gson.fromJson(notifObj.getString("notificationToken"), NotificationToken.class);
                        String provider = notifObj.getString("provider");
                        long lineID = notifObj.has("lineId") ? notifObj.getLong("lineId") : 0;
                        String lineCode;
                        if (notifObj.has("lineCode")) {
                            lineCode = notifObj.getString("lineCode");
                        } else {
                            lineCode = notifObj.has("line") ? notifObj.getString("line") : "";
                        }
                        long stopId = notifObj.has("stopId") ? notifObj.getLong("stopId") : 0;
                        String stopCode = notifObj.getString("stopCode");
                        String stopName = notifObj.getString("stopName");
                        String dayType = notifObj.getString("dayType");
                        long startTime = notifObj.getInt("startTime");
                        int endTime = notifObj.getInt("endTime");
                        int warningTime = notifObj.getInt("warningTime");
                        int direction = notifObj.getInt("direction");

                        Notification notification = new Notification(idNotification,notifToken, provider, lineID, lineCode,
                                stopId, stopCode, stopName, dayType, startTime, endTime, warningTime, direction);

                        // Update lines info
                        for (Line notifline : updatedNotifLines) {
                            // Lines are matched on code only, without the provider; if codes
                            // repeat across providers, the last match sets lineId.
                            if (notifline.getCode().equals(notification.getLineCode())) {
                                notification.setLineId(notifline.getID());
                            }
                        }

                        JSONObject jsonObj = notification.toJSONObject();

                        if (notifications.equals("")) {
                            notifications = jsonObj.toString();
                        } else {
                            notifications += "//" + jsonObj.toString();
                        }
                    }
                }

                // Atualizar preferências
                jsonObject.put(userCity, notifications);
                // Rewrites only the current city's notifications; a parse error above skips this
                // and keeps the old text.
                preferenceManager.setValue(NOTIFICATIONS, jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Always reached, so MainActivity opens after this step whether or not any of the requests
        // succeeded.
        loadMainActivity();
    }

    /**
     * Adapter that feeds the favourite-stop result to postLoadUpdatedFavStopIds; as an inner class
     * it calls the activity's private methods directly.
     */
    private class UpdateSavedFavPlacesCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> places) {
            postLoadUpdatedFavStopIds(places);
        }
    }

    /**
     * Adapter that feeds the historic-stop result to postLoadUpdatedHistStopIds.
     */
    private class UpdateSavedHistPlacesCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> places) {
            postLoadUpdatedHistStopIds(places);
        }
    }

    /**
     * Adapter that feeds the notification-stop result to postLoadUpdatedNotifStopIds.
     */
    private class UpdateSavedNotifPlacesCommand implements Command<List<Place>> {
        @Override
        public void execute(CommunicationResult<List<Place>> places) {
            postLoadUpdatedNotifStopIds(places);
        }
    }

    /**
     * Adapter that feeds the notification-line result to postLoadUpdatedNotifLineIds, the step
     * that opens MainActivity.
     */
    private class UpdateSavedNotifLinesCommand implements Command<List<Line>> {
        @Override
        public void execute(CommunicationResult<List<Line>> lines) {
            postLoadUpdatedNotifLineIds(lines);
        }
    }

}
