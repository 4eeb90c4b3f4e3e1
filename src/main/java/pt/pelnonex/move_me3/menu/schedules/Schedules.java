/*
 * Shows a bus line's timetable as a grid. The user picks a line, then a direction, then a day type
 * from three dropdown lists, and the resulting trips are laid out with stops as rows and trips as
 * columns. Each load method hands a controller a Command inner class whose execute forwards the
 * CommunicationResult to the matching postLoad method, which fills the next dropdown or the grid.
 * The chosen line, direction and sched IDs are kept in fields that later steps read, so choices
 * must be made in that order. cleanListsOnNewSelection resets later choices when an earlier one
 * changes, and both back paths return from the grid or the no-results view to the dropdowns before
 * closing the activity.
 */
package pt.pelnonex.move_me3.menu.schedules;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.SchedulesLinesListAdapter;
import pt.pelnonex.move_me3.adapters.SchedulesShowNamesListAdapter;
import pt.pelnonex.move_me3.controllers.LineController;
import pt.pelnonex.move_me3.controllers.ProviderController;
import pt.pelnonex.move_me3.controllers.SchedController;
import pt.pelnonex.move_me3.controllers.TripController;
import pt.pelnonex.move_me3.datatypes.Line;
import pt.pelnonex.move_me3.datatypes.PassingInfo;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.Sched;
import pt.pelnonex.move_me3.datatypes.Trip;
import pt.pelnonex.move_me3.dialogs.ScheduleExceptionsDialog;
import pt.pelnonex.move_me3.manager.Command;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.models.LineModel;
import pt.pelnonex.move_me3.models.TripModel;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * Activity that owns all selection state and both result tables; the Command classes below are
 * non-static inner classes, so they reach its fields and methods directly.
 */
public class Schedules extends AppCompatActivity {

    private final String TAG = "SchedulesActivity";
    /**
     * Left table of stop names and right table of passing times; both are looked up only when trip
     * results arrive, so they stay null until the first successful postLoadTripsByLine.
     */
    private TableLayout stopNameTl, passingTimesTl;

    // Activity
    public Activity mSchedsActivity;

    // Controllers
    public ProviderController providerController;
    public LineController lineController;
    public SchedController schedController;
    public TripController tripController;

    // Providers
    public List<Provider> providers = new ArrayList<>();

    // Lines
    public List<Line> lines = new ArrayList<>();
    /**
     * Line picked in the lines list; the direction header ignores taps while this is null.
     */
    public Line lineSelected;

    // Scheds
    public List<Sched> scheds = new ArrayList<>();
    /**
     * Comma-separated sched IDs of the chosen day type, e.g. "10,11"; rebuilt from empty on each
     * day-type tap and passed to loadTripsByLine.
     */
    public String schedsSelected = "";

    // Directions
    public String directionSelected;

    // View
    public boolean isLinesListOpen;
    /**
     * Open flags let each header tap toggle its list; opening an earlier list clears the flags of
     * the later lists it hides.
     */
    public boolean isDirectionsListOpen;
    public boolean isDayTypeListOpen;
    /**
     * Static, so the value is shared by every instance of this activity; true while the grid or
     * the no-results view is up, which makes the system back return to the dropdowns instead of
     * finishing.
     */
    private static boolean showResults;

    // ListViews
    public ListView schedsLinesListView;
    public ListView schedsDirectionsListView;
    public ListView schedsDayTypesListView;

    // Data
    public List<Trip> trips = new ArrayList<>();

    /**
     * Builds the models and controllers, wires the back arrow and the three header taps, then
     * requests the lines so the first list can be filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedules);

        // One mapper instance is shared by both models.
        GsonMapper gsonMapper = new GsonMapper();

        // Kept so handlers and postLoad methods look up views and build adapters through one
        // activity reference.
        mSchedsActivity = this;

        LineModel lineModel = new LineModel(this, gsonMapper);
        TripModel tripModel = new TripModel(this, gsonMapper);

        providerController = new ProviderController(this);
        lineController = new LineController(this, lineModel);
        schedController = new SchedController(this);
        tripController = new TripController(this,tripModel);

        // The three dropdown ListViews are kept in fields because the postLoad methods replace
        // their adapters and click listeners.
        schedsLinesListView = mSchedsActivity.findViewById(R.id.scheds_lines_dropdown_list);
        schedsDirectionsListView = mSchedsActivity.findViewById(R.id.scheds_directions_dropdown_list);
        schedsDayTypesListView = mSchedsActivity.findViewById(R.id.scheds_dayTypes_dropdown_list);

        ImageView backButton = findViewById(R.id.scheds_back_button);
        // The on-screen back arrow decides by whether trips holds results: if so it clears both
        // tables and shows the dropdowns again, otherwise it closes the activity. It does not
        // change showResults, which the system back key reads.
        backButton.setOnClickListener(v -> {
            if(!trips.isEmpty()) {
                LinearLayout contentLayout = mSchedsActivity.findViewById(R.id.dropdown_content_layout);
                contentLayout.setVisibility(View.VISIBLE);
                LinearLayout resultsLayout = mSchedsActivity.findViewById(R.id.listview_content_layout);
                resultsLayout.setVisibility(View.GONE);
                stopNameTl.removeAllViews();
                passingTimesTl.removeAllViews();
                trips = new ArrayList<>();
            } else {
                finish();
            }
        });

        ImageView lineDropdownButton = findViewById(R.id.scheds_line_dropdown_buttom);
        LinearLayout linesListLayout = findViewById(R.id.scheds_line_dropdown_header);
        // The lines list starts open, so the first header tap closes it.
        isLinesListOpen = true;
        linesListLayout.setOnClickListener(v -> {
            // Opening the lines list hides the direction and day-type lists and clears their flags
            // so that their next tap opens them.
            if(!isLinesListOpen) {
                lineDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                schedsLinesListView.setVisibility(View.VISIBLE);
                schedsDirectionsListView.setVisibility(View.GONE);
                schedsDayTypesListView.setVisibility(View.GONE);
                isLinesListOpen = true;
                isDirectionsListOpen = false;
                isDayTypeListOpen = false;
            } else {
                lineDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                schedsLinesListView.setVisibility(View.GONE);
                isLinesListOpen = false;
            }
        });

        ImageView directionDropdownButton = findViewById(R.id.scheds_direction_dropdown_buttom);
        LinearLayout directionsListLayout = findViewById(R.id.scheds_direction_dropdown_header);
        directionsListLayout.setOnClickListener(v -> {
            // Taps do nothing until a line is chosen.
            if(lineSelected != null) {
                if (!isDirectionsListOpen) {
                    try {
                        // Directions are rebuilt from lineSelected on each opening, which also
                        // replaces the list's click listener.
                        loadDirectionsOfLine(lineSelected);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    directionDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                    schedsDirectionsListView.setVisibility(View.VISIBLE);
                    schedsDayTypesListView.setVisibility(View.GONE);
                    isDirectionsListOpen = true;
                    isDayTypeListOpen = false;
                } else {
                    directionDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                    schedsDirectionsListView.setVisibility(View.GONE);
                    isDirectionsListOpen = false;
                }
            }
        });

        ImageView dayTypeDropdownButton = findViewById(R.id.scheds_dayType_dropdown_buttom);
        LinearLayout dayTypeListLayout = findViewById(R.id.scheds_dayType_dropdown_header);
        dayTypeListLayout.setOnClickListener(v -> {
            // Taps do nothing until a direction is chosen.
            if(directionSelected != null) {
                if (!isDayTypeListOpen) {
                    dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                    schedsDayTypesListView.setVisibility(View.VISIBLE);
                    isDayTypeListOpen = true;
                } else {
                    dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                    schedsDayTypesListView.setVisibility(View.GONE);
                    isDayTypeListOpen = false;
                }
            }
        });

        // The lines list is requested once, for a fixed provider name; its result arrives in
        // postLoadGetLinesByProvider.
        loadGetLinesByProvider("Ave Mobilidade"); // load on startup of activity
    }

    /**
     * Each command class only forwards the controller's result to the postLoad method of the same
     * name, so a controller call and its follow-up stay paired.
     */
    public class UpdateLinesCommand implements Command<List<Line>> {
        @Override
        public void execute(CommunicationResult<List<Line>> element) {
            postLoadGetLinesByProvider(element);
        }
    }
    public class UpdateSchedsByLineCommand implements Command<List<Sched>> {
        @Override
        public void execute(CommunicationResult<List<Sched>> element) {
            postLoadSchedsByLine(element);
        }
    }
    public class UpdateSchedsByLineGroupByDayTypeCommand implements Command<List<Sched>> {
        @Override
        public void execute(CommunicationResult<List<Sched>> element) {
            postLoadSchedsByLineGroupByDayType(element);
        }
    }
    public class UpdateSchedsByLineAndDateCommand implements Command<List<Sched>> {
        @Override
        public void execute(CommunicationResult<List<Sched>> element) {
            postLoadSchedsByLineAndDate(element);
        }
    }
    public class UpdateTripsByLineCommand implements Command<List<Trip>> {
        @Override
        public void execute(CommunicationResult<List<Trip>> element) {
            postLoadTripsByLine(element);
        }
    }

    // loaders before controller:
    public void loadGetLinesByProvider(String provider){
        // The result reaches postLoadGetLinesByProvider through this command.
        UpdateLinesCommand updateLinesCommand = new UpdateLinesCommand();
        lineController.getLinesByProvider(provider, updateLinesCommand);
    }
    /**
     * Fills the directions list with one label per entry of line.getDirections(): "R" shows
     * "Volta" and any other value shows "Ida". List positions match getDirections indexes, which
     * the click handler relies on to read back the raw code.
     */
    public void loadDirectionsOfLine(Line line) throws JSONException {
        List<String> directions = new ArrayList<>();
        for(int i = 0; i < line.getDirections().size(); i++) {
            if (line.getDirections().get(i).equals("R"))
                directions.add("Volta");
            else
                directions.add("Ida");
        }
        SchedulesShowNamesListAdapter adapter = new SchedulesShowNamesListAdapter(mSchedsActivity, R.layout.schedules_show_names_list_layout, directions);
        schedsDirectionsListView.setAdapter(adapter);

        ImageView directionDropdownButton = mSchedsActivity.findViewById(R.id.scheds_direction_dropdown_buttom);
        directionDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

        // Picking a direction clears the day-type choice, stores the raw code rather than the
        // label in directionSelected, closes the list and asks for the line's scheds grouped by
        // day type.
        schedsDirectionsListView.setOnItemClickListener((adapterView, v, i, l) -> {
            CharSequence direcao;
            // Level 3 clears only the day-type label and the sched IDs chosen before, keeping line
            // and direction.
            cleanListsOnNewSelection(3);

            // Index i is valid in getDirections because the adapter was built from it in the same
            // order.
            directionSelected = lineSelected.getDirections().get(i).toString();
            if(directionSelected.equals("R")) {
                direcao = "Volta";
            }
            else {
                direcao = "Ida";
            }
            TextView t = mSchedsActivity.findViewById(R.id.selected_direction_name);
            t.setVisibility(View.VISIBLE);
            t.setText(direcao);
            directionDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
            schedsDirectionsListView.setVisibility(View.GONE);
            isDirectionsListOpen = false;
            // The request uses only the line ID; the direction is kept for the later trips
            // request.
            loadSchedsByLineGroupByDayType(lineSelected.getID());

        });

    }
    /**
     * The result goes to postLoadSchedsByLine, whose list shows raw day-type codes.
     */
    public void loadSchedsByLine(long line){
        UpdateSchedsByLineCommand updateSchedsByLineCommand = new UpdateSchedsByLineCommand();
        schedController.getSchedsByLine(line, updateSchedsByLineCommand);
    }
    /**
     * The result goes to postLoadSchedsByLineGroupByDayType, which shows readable day-type names.
     */
    public void loadSchedsByLineGroupByDayType(long line){
        UpdateSchedsByLineGroupByDayTypeCommand updateSchedsByLineGroupByDayTypeCommand = new UpdateSchedsByLineGroupByDayTypeCommand();
        schedController.getSchedsByLineGroupByDayType(line, updateSchedsByLineGroupByDayTypeCommand);
    }
    /**
     * The result goes to postLoadSchedsByLineAndDate; date is handed to the controller as given.
     */
    public void loadSchedsByLineAndDate(long line, String date){
        UpdateSchedsByLineAndDateCommand updateSchedsByLineAndDateCommand = new UpdateSchedsByLineAndDateCommand();
        schedController.getSchedsByLineAndDate(line, date, updateSchedsByLineAndDateCommand);
    }
    /**
     * scheds is the comma-separated ID string from schedsSelected; the trips arrive in
     * postLoadTripsByLine.
     */
    public void loadTripsByLine(long line, String direction, String scheds){
        UpdateTripsByLineCommand updateTripsByLineCommand = new UpdateTripsByLineCommand();
        tripController.getTripsByLine(line, direction, scheds, updateTripsByLineCommand);
    }

    // post loaders, called with the controller results:
    public void postLoadGetLinesByProvider(CommunicationResult<List<Line>> element){
        // On any other status nothing changes, and the lines list stays empty.
        if(element.getStatus() == CommunicationResult.Status.Successful) {
            lines = element.getValue();
            SchedulesLinesListAdapter adapter = new SchedulesLinesListAdapter(mSchedsActivity, R.layout.schedules_lines_list_layout, lines);
            schedsLinesListView.setAdapter(adapter);
            // A tapped line resets direction and day type, shows its name, closes the lines list
            // and at once fills the directions list.
            schedsLinesListView.setOnItemClickListener((parent, view, position, id) -> {
                Object listItem = parent.getItemAtPosition(position);
                // Items come from the adapter; anything that is not a Line is only logged.
                if (listItem instanceof Line) {
                    lineSelected = (Line) listItem;

                    // Level 2 clears direction and day type so that no choice made for the
                    // previous line remains.
                    cleanListsOnNewSelection(2);

                    TextView t = mSchedsActivity.findViewById(R.id.selected_line_name);
                    t.setVisibility(View.VISIBLE);
                    t.setText(lineSelected.getName());

                    ImageView lineDropdownButton = mSchedsActivity.findViewById(R.id.scheds_line_dropdown_buttom);
                    lineDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                    schedsLinesListView.setVisibility(View.GONE);
                    isLinesListOpen = false;

                    try {
                        loadDirectionsOfLine(lineSelected);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else
                    Log.d(TAG, "postLoadGetLinesByProvider: Error getting selected line");
            });

            // The arrow points up because the lines list is open after startup.
            ImageView lineDropdownButton = mSchedsActivity.findViewById(R.id.scheds_line_dropdown_buttom);
            lineDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
        }
    }
    /**
     * Builds a list of distinct raw day-type codes in first-seen order; a tap collects the IDs of
     * every sched with that code and requests the trips.
     */
    public void postLoadSchedsByLine(CommunicationResult<List<Sched>> element){
        if(element.getStatus() == CommunicationResult.Status.Successful) {
            scheds = element.getValue();

            List<String> dayTypeList = new ArrayList<>();
            // contains keeps only the first occurrence, so each day type appears once.
            for(Sched s: scheds){
                if(!dayTypeList.contains(s.getDayType()))
                    dayTypeList.add(s.getDayType());
            }


            SchedulesShowNamesListAdapter schedulesAdapter = new SchedulesShowNamesListAdapter(mSchedsActivity, R.layout.schedules_show_names_list_layout, dayTypeList);
            schedsDayTypesListView.setAdapter(schedulesAdapter);

            ImageView dayTypeDropdownButton = mSchedsActivity.findViewById(R.id.scheds_dayType_dropdown_buttom);
            dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

            schedsDayTypesListView.setOnItemClickListener((adapterView, view, i, l) -> {
                // The tapped row's first child holds the shown text, matched directly against
                // getDayType because this list shows raw codes.
                LinearLayout itemLayout = (LinearLayout) view;
                TextView selectedSchedName = (TextView) itemLayout.getChildAt(0);

                schedsSelected = "";

                // With scheds (S,"10"), (S,"11"), (23456,"12"), a tap on S yields "10,11".
                for(Sched s : scheds){
                    if(s.getDayType().equals(selectedSchedName.getText().toString())){
                        if(schedsSelected.equals(""))
                            schedsSelected = s.getSchedId();
                        else
                            schedsSelected = schedsSelected + "," + s.getSchedId();
                    }
                }

                TextView t = mSchedsActivity.findViewById(R.id.selected_dayType_name);
                t.setVisibility(View.VISIBLE);
                t.setText(selectedSchedName.getText());
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                schedsDayTypesListView.setVisibility(View.GONE);


                loadTripsByLine(lineSelected.getID(), directionSelected, schedsSelected);



            });



        }else{
            // A failed result replaces the dropdowns with the no-results view.
            showNoResults();
        }
    }
    /**
     * Same flow as postLoadSchedsByLine, but the list shows readable names from nameScheds and a
     * tap maps the name back with getSchedsCode before matching.
     */
    public void postLoadSchedsByLineGroupByDayType(CommunicationResult<List<Sched>> element){
        if(element.getStatus() == CommunicationResult.Status.Successful) {
            scheds = element.getValue();

            List<String> list = new ArrayList<>();
            for(Sched s: scheds){
                // The list shows each day type's name, e.g. "Sábados" for "S".
                if(!list.contains(nameScheds(s.getDayType())))
                    list.add(nameScheds(s.getDayType()));
            }

            SchedulesShowNamesListAdapter adapter = new SchedulesShowNamesListAdapter(mSchedsActivity, R.layout.schedules_show_names_list_layout, list);
            schedsDayTypesListView.setAdapter(adapter);

            ImageView dayTypeDropdownButton = mSchedsActivity.findViewById(R.id.scheds_dayType_dropdown_buttom);
            dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

            schedsDayTypesListView.setOnItemClickListener((adapterView, view, i, l) -> {
                LinearLayout itemLayout = (LinearLayout) view;
                TextView selectedSchedName = (TextView) itemLayout.getChildAt(0);

                // Reset first so that a new tap replaces, rather than appends to, the previous
                // IDs.
                schedsSelected = "";

                for(Sched s : scheds){
                    // Tapping "Sábados" gives code "S"; with scheds (S,"10"), (23456,"12"),
                    // (S,"11") the result is "10,11".
                    if(s.getDayType().equals(getSchedsCode(selectedSchedName.getText().toString()))){
                        if(schedsSelected.equals(""))
                            schedsSelected = s.getSchedId();
                        else
                            schedsSelected = schedsSelected + "," + s.getSchedId();
                    }
                }

                TextView t = mSchedsActivity.findViewById(R.id.selected_dayType_name);
                t.setVisibility(View.VISIBLE);
                t.setText(selectedSchedName.getText());
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                schedsDayTypesListView.setVisibility(View.GONE);
                // Clearing the flag here makes the next header tap open the list again.
                isDayTypeListOpen = false;


                loadTripsByLine(lineSelected.getID(), directionSelected, schedsSelected);

            });

        }else{
            showNoResults();
        }
    }
    /**
     * Same flow as postLoadSchedsByLine: raw codes are shown and matched as they are.
     */
    public void postLoadSchedsByLineAndDate(CommunicationResult<List<Sched>> element){
        if(element.getStatus() == CommunicationResult.Status.Successful) {
            scheds = element.getValue();

            List<String> list = new ArrayList<>();
            for(Sched s: scheds){
                if(!list.contains(s.getDayType()))
                    list.add(s.getDayType());
            }

            SchedulesShowNamesListAdapter adapter = new SchedulesShowNamesListAdapter(mSchedsActivity, R.layout.schedules_show_names_list_layout, list);
            schedsDayTypesListView.setAdapter(adapter);

            ImageView dayTypeDropdownButton = mSchedsActivity.findViewById(R.id.scheds_dayType_dropdown_buttom);
            dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

            schedsDayTypesListView.setOnItemClickListener((adapterView, view, i, l) -> {
                LinearLayout itemLayout = (LinearLayout) view;
                TextView selectedSchedName = (TextView) itemLayout.getChildAt(0);

                schedsSelected = "";

                for(Sched s : scheds){
                    if(s.getDayType().equals(selectedSchedName.getText().toString())){
                        if(schedsSelected.equals(""))
                            schedsSelected = s.getSchedId();
                        else
                            schedsSelected = schedsSelected + "," + s.getSchedId();
                    }
                }

                TextView t = mSchedsActivity.findViewById(R.id.selected_dayType_name);
                t.setVisibility(View.VISIBLE);
                t.setText(selectedSchedName.getText());
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_down_24);
                schedsDayTypesListView.setVisibility(View.GONE);


                loadTripsByLine(lineSelected.getID(), directionSelected, schedsSelected);


            });

        }else{
            showNoResults();
        }
    }
    /**
     * Builds the timetable: merges every trip's stops into one ordered stop list, picks a
     * reference stop order to sort the trips, then draws one stop-name row and one row of times
     * per merged stop, with an optional notes row on top.
     */
    public void postLoadTripsByLine(CommunicationResult<List<Trip>> element){
        if(element.getStatus() == CommunicationResult.Status.Successful) {
            trips = element.getValue();

            LinearLayout contentLayout = mSchedsActivity.findViewById(R.id.dropdown_content_layout);
            contentLayout.setVisibility(View.GONE);
            LinearLayout resultsLayout = mSchedsActivity.findViewById(R.id.listview_content_layout);
            resultsLayout.setVisibility(View.VISIBLE);

            List<String> stopNames = new ArrayList<>();
            List<Long> stopIds = new ArrayList<>();
            List<String> stopCodes = new ArrayList<>();
            List<Integer> stopOrders = new ArrayList<>();

            // Keeps the first value seen for each exception key across all trips.
            TreeMap<String, String> globalExceptions = new TreeMap<>();

            boolean hasExceptions = false;
            // Merged stop list across trips; each entry is a new PassingInfo whose order comes
            // from the trip that added it.
            List<PassingInfo> tempPassingList = new ArrayList<>();

            // The first trip in this order seeds the merged list, and later trips are fitted
            // around it.
            trips.sort(Trip::compareToByPassingsDescending);

            int lastIndex;
            for(Trip trip: trips) {
                // The copy is sorted without reordering the trip's own list, but it holds the same
                // PassingInfo objects, so setOrder below changes the trip's passings.
                List<PassingInfo> passingList = new ArrayList<>(trip.getPassingInfos());
                passingList.sort(PassingInfo::compareToByOrder);

                // lastIndex is the merged-list position of this trip's previous stop, and
                // currentPassing stays null until this trip's first stop is placed.
                lastIndex = 0;
                PassingInfo currentPassing = null;

                // Merge each trip's stops into a single ordered list of stops
                for(PassingInfo passing : passingList) {
                    PassingInfo lastPassing = null;
                    // First look anywhere in the merged list for the same stop whose order is
                    // within one of this passing's order.
                    for(int i = 0, tempPassingListSize = tempPassingList.size(); i < tempPassingListSize; i++) {
                        PassingInfo tempPassing = tempPassingList.get(i);

                        if (tempPassing.getStopId() == passing.getStopId()) {
                            if (Math.abs(tempPassing.getOrder() - passing.getOrder()) <= 1) {
                                lastPassing = tempPassing;
                                lastIndex = i;
                                break;
                            }
                        }
                    }
                    // Example: a first trip A1,B2,C3 gives [A1,B2,C3]. A second trip A1,X2,C3
                    // matches A at index 0; X is new, so it goes in at index 1, giving
                    // [A1,X2,B2,C3]; C then matches at index 3.
                    if (lastPassing == null) {
                        // Fallback: search from lastIndex up to, but not including, the last
                        // merged entry for the same stop at any order; lastIndex += i turns the
                        // sublist index back into a merged-list index.
                        int listLimiter = 0;
                        if (tempPassingList.size() > 0)
                            listLimiter = tempPassingList.size() - 1;

                        List<PassingInfo> listSublist = new ArrayList<>();

                        listSublist.addAll(tempPassingList.subList(lastIndex, listLimiter));

                        for(int i = 0, listSublistSize = listSublist.size(); i < listSublistSize; i++) {
                            PassingInfo pass = listSublist.get(i);
                            if (pass.getStopId() == passing.getStopId()) {
                                lastIndex += i;
                                lastPassing = pass;
                                break;
                            }
                        }
                        // Still unknown: a copy is inserted at the front when it is this trip's
                        // first stop, otherwise right after this trip's previous stop.
                        if (lastPassing == null) {
                            lastPassing = new PassingInfo(passing.getStopId(), passing.getStopCode(), passing.getName(), passing.getOrder());
                            if(currentPassing == null) {
                                tempPassingList.add(0, lastPassing);
                            }else {
                                lastIndex++;
                                tempPassingList.add(lastIndex, lastPassing);
                            }
                            currentPassing = lastPassing;
                        } else {
                            currentPassing = lastPassing;
                        }
                    }else {
                        currentPassing = lastPassing;
                    }
                    // The trip's passing takes the merged entry's order, so the time lookup below,
                    // which matches on order and stop ID, puts it in the right row.
                    passing.setOrder(currentPassing.getOrder());

                }

                // Any trip with exceptions makes the notes row appear.
                if(trip.hasExceptions()) {
                    for(Map.Entry<String,String> entry : trip.getExceptions().entrySet()) {
                        if(!globalExceptions.containsKey(entry.getKey())) {
                            globalExceptions.put(entry.getKey(), entry.getValue());
                        }
                    }
                    hasExceptions = true;
                }
            }

            // Sorted by order; if two entries have equal order, like X2 and B2 above, List.sort is
            // stable and keeps their merged-list order.
            tempPassingList.sort(PassingInfo::compareToByOrder);

            // The four lists are parallel: index i describes the same merged stop.
            for(PassingInfo tempPassing: tempPassingList) {
                stopNames.add(tempPassing.getName());
                stopIds.add(tempPassing.getStopId());
                stopCodes.add(tempPassing.getStopCode());
                stopOrders.add(tempPassing.getOrder());
            }

            // First stop order that every trip passes through
            int largerTripStopOrder = 0;
            // Walks the merged orders and stops at the first one that every trip has a passing
            // for; if none qualifies, the last order in the list is kept, or 0 when the list is
            // empty. With orders 1,2,2,3 where one trip lacks 1 but all have 2, the result is 2.
            for(int i : stopOrders) {
                largerTripStopOrder = i;
                int tripCount = 0;
                for(Trip t : trips) {
                    for(PassingInfo pi : t.getPassingInfos()) {
                        if(pi.getOrder() == largerTripStopOrder) {
                            tripCount++;
                            break;
                        }
                    }
                }

                if(tripCount == trips.size()){
                    break;
                }
            }

            int finalLargerTripStopOrder = largerTripStopOrder;
            // Trips, and so the time columns, are ordered by compareToByStopOrder at that shared
            // stop order.
            trips.sort((t1,t2) -> t1.compareToByStopOrder(t2, finalLargerTripStopOrder));

            // Looked up here, once results exist, and kept in fields so both back paths can clear
            // them.
            stopNameTl = findViewById(R.id.scheds_list_stops);
            passingTimesTl = findViewById(R.id.scheds_list_times);

            //Layout Parameters used in every view
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // The one-pixel bottom margin leaves a thin gap between rows.
            layoutParams.setMargins(0, 0, 0, 1);

            // The notes row has a fixed height of 170 in both tables so the stop names stay level
            // with the time rows.
            if(hasExceptions) {
                TableRow r = new TableRow(this);
                Button notesButton = new Button(this);
                notesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                notesButton.setText(" " + getText(R.string.see_notes));
                notesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_info_24_alt, 0, 0, 0);
                notesButton.setTypeface(Typeface.DEFAULT);
                notesButton.setPadding(20, 20, 20, 20);
                notesButton.setIncludeFontPadding(true);
                notesButton.setAllCaps(false);
                notesButton.setBackgroundResource(0);
                notesButton.setBackgroundColor(Color.rgb(250,250,250));
                notesButton.setHeight(170);
                notesButton.setStateListAnimator(null);
                notesButton.setOnClickListener((view) -> {
                    ScheduleExceptionsDialog dialog = new ScheduleExceptionsDialog();
                    Bundle b = new Bundle();

                    // Hands the trips list to the dialog under the key "trips"; the cast needs
                    // trips to be an ArrayList of Parcelable items.
                    b.putParcelableArrayList("trips", (ArrayList<? extends Parcelable>) trips);
                    dialog.setArguments(b);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), ScheduleExceptionsDialog.TAG);
                });
                stopNameTl.addView(notesButton, layoutParams);
                // One cell per trip, in column order, showing its exception keys in upper case,
                // each after a space: keys a and b give " A B".
                for(Trip t : trips) {
                    TextView textView = new TextView(this);
                    StringBuilder exceptions = new StringBuilder();
                    for(String st : t.getExceptions().keySet()) {
                        exceptions.append(" ").append(st.toUpperCase());
                    }
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(13);
                    textView.setPadding(15, 50, 15, 50);
                    //Uses the application background to show same color
                    textView.setBackgroundResource(getThemeBackgroundColor());
                    textView.setText(exceptions.toString());
                    textView.setHeight(170);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0,0,0,1);
                    textView.setLayoutParams(lp);
                    r.addView(textView, lp);
                }

                passingTimesTl.addView(r);
            }

            // Both sizes are converted from dp to pixels with the display density; at density 2.0
            // the row height is 120 px.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.5f, this.getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, this.getResources().getDisplayMetrics());

            // One row per merged stop: a name cell in the left table and, in the right table, one
            // time cell per trip.
            for(int i = 0; i < stopNames.size(); i++) {
                TableRow row = new TableRow(this);
                TextView stopNameTV = new TextView(this);
                stopNameTV.setText(stopNames.get(i));

                stopNameTV.setPadding(25,0,25,0);
                stopNameTV.setBackgroundColor(getColor(R.color.grey_F5));
                stopNameTV.setTypeface(null, Typeface.BOLD);
                stopNameTV.setTextSize(textSize);
                stopNameTV.setIncludeFontPadding(true);
                stopNameTV.setTextColor(getColor(R.color.text_grey));
                stopNameTV.setSingleLine(true);
                stopNameTV.setHeight(height);
                stopNameTV.setGravity(Gravity.CENTER_VERTICAL);
                stopNameTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                stopNameTV.setLayoutParams(layoutParams);

                stopNameTl.addView(stopNameTV, layoutParams);

                //Add Time View for each bus
                for(Trip t : trips) {
                    TextView time = new TextView(this);
                    time.setGravity(Gravity.CENTER);
                    // Placeholder kept when this trip does not pass this stop.
                    time.setText("--:--");
                    time.setIncludeFontPadding(true);
                    time.setTextSize(textSize);
                    time.setHeight(height);

                    for(PassingInfo pi : t.getPassingInfos()) {
                        // Both order and stop ID must match, because two merged entries can share
                        // an order, as X2 and B2 do.
                        if(pi.getOrder() == stopOrders.get(i) && pi.getStopId() == stopIds.get(i)) {
                            // getTimeStamp is treated as minutes and formatted in UTC so no zone
                            // offset shifts it: 450 gives 27000 s, shown as 07:30; values past
                            // 1440 wrap, so 1500 shows 01:00.
                            int seconds = pi.getTimeStamp() * 60;

                            TimeZone tz = TimeZone.getTimeZone("UTC");
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            sdf.setTimeZone(tz);

                            time.setText(sdf.format(new Date( ( long) seconds*1000)));
                        }
                    }

                    time.setPadding(25,0,25,0);
                    time.setBackgroundResource(getThemeBackgroundColor());

                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0,0,0,1);
                    time.setLayoutParams(lp);
                    row.addView(time, lp);
                }

                passingTimesTl.addView(row);
            }

            // Lets the system back return to the dropdowns.
            showResults = true;

        }else{
            showNoResults();
        }
    }


    /**
     * System back first leaves the grid or the no-results view and clears the tables; a press with
     * neither shown finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(showResults) {
            LinearLayout contentLayout = mSchedsActivity.findViewById(R.id.dropdown_content_layout);
            contentLayout.setVisibility(View.VISIBLE);
            LinearLayout resultsLayout = mSchedsActivity.findViewById(R.id.listview_content_layout);
            resultsLayout.setVisibility(View.GONE);
            LinearLayout noResultsLayout = mSchedsActivity.findViewById(R.id.no_scheds_result_layout);
            noResultsLayout.setVisibility(View.GONE);
            // The null checks matter because showNoResults sets showResults even before any table
            // has been looked up.
            if (stopNameTl != null)
                stopNameTl.removeAllViews();
            if (passingTimesTl != null)
                passingTimesTl.removeAllViews();
            trips = new ArrayList<>();
            showResults = false;
        }else {
            finish();
        }
    }

    /**
     * Turns a day-type code into its display name, e.g. "DF" into "Domingos e Feriados"; any other
     * code yields an empty string.
     */
    private String nameScheds(String schedName) {
        String nName = "";
        switch(schedName){
            case "S":
                nName = "Sábados";
                break;
            case "D":
                nName = "Domingos";
                break;
            case "DF":
                nName = "Domingos e Feriados";
                break;
            case "F":
                nName = "Feriados";
                break;
            case "23456":
                nName = "Dias Úteis";
                break;
        }

        return nName;
    }

    /**
     * Inverse of nameScheds; the two switches must list the same pairs, or a tapped name maps to a
     * code that matches no sched.
     */
    private String getSchedsCode(String nName) {
        String code = "";
        switch(nName) {
            case "Sábados":
                code = "S";
                break;
            case "Domingos":
                code = "D";
                break;
            case "Domingos e Feriados":
                code = "DF";
                break;
            case "Feriados":
                code = "F";
                break;
            case "Dias Úteis":
                code = "23456";
                break;
        }
        return code;
    }

    /**
     * Resolves the theme's windowBackground attribute and returns the resource ID it points to,
     * which callers pass to setBackgroundResource so the cells match the screen background.
     */
    private int getThemeBackgroundColor(){
        TypedValue typedValue = new TypedValue();
        mSchedsActivity.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Resets the choices from the given level onward: 1 clears from the line down, 2 from the
     * direction down, 3 only the day type. Labels go back to their placeholders and the arrows
     * point up again.
     */
    private void cleanListsOnNewSelection(int level) {
        ImageView lineDropdownButton = mSchedsActivity.findViewById(R.id.scheds_line_dropdown_buttom);
        TextView lineName = mSchedsActivity.findViewById(R.id.selected_line_name);


        ImageView directionDropdownButton = mSchedsActivity.findViewById(R.id.scheds_direction_dropdown_buttom);
        TextView direction = mSchedsActivity.findViewById(R.id.selected_direction_name);

        ImageView dayTypeDropdownButton = mSchedsActivity.findViewById(R.id.scheds_dayType_dropdown_buttom);
        TextView dayTypeName = mSchedsActivity.findViewById(R.id.selected_dayType_name);

        switch(level) {
            case 1:
                lines = new ArrayList<>();

                lineSelected = null;

                lineName.setText(mSchedsActivity.getString(R.string.place_holder_scheds_line));
                lineDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

                directionSelected = null;

                direction.setText(mSchedsActivity.getString(R.string.place_holder_scheds_direction));
                directionDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

                scheds = new ArrayList<>();

                schedsSelected = "";

                dayTypeName.setText(mSchedsActivity.getString(R.string.place_holder_scheds_day_type));
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                break;
            case 2:
                directionSelected = null;

                direction.setText(mSchedsActivity.getString(R.string.place_holder_scheds_direction));
                directionDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);

                scheds = new ArrayList<>();

                schedsSelected = "";

                dayTypeName.setText(mSchedsActivity.getString(R.string.place_holder_scheds_day_type));
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                break;
            case 3:
                scheds = new ArrayList<>();

                schedsSelected = "";

                dayTypeName.setText(mSchedsActivity.getString(R.string.place_holder_scheds_day_type));
                dayTypeDropdownButton.setImageResource(R.drawable.ic_arrow_up_24);
                break;
        }
    }

    /**
     * Shows the no-results view in place of the dropdowns and the grid; showResults is set so the
     * next system back restores the dropdowns.
     */
    private void showNoResults() {
        LinearLayout noResultsLayout = mSchedsActivity.findViewById(R.id.no_scheds_result_layout);
        noResultsLayout.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = mSchedsActivity.findViewById(R.id.dropdown_content_layout);
        contentLayout.setVisibility(View.GONE);
        LinearLayout resultsLayout = mSchedsActivity.findViewById(R.id.listview_content_layout);
        resultsLayout.setVisibility(View.GONE);
        showResults = true;
    }
}
