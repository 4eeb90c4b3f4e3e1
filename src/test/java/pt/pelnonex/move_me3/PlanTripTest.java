package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

/** Planning a trip: its ends, time and options, the results on the list and the map, and a result's details. */
@RunWith(RobolectricTestRunner.class)
public class PlanTripTest {

    private static final LatLng ME = new LatLng(41.4415, -8.2960);
    private static final LatLng TOURAL = new LatLng(41.4416, -8.2964), MUMADONA = new LatLng(41.4442, -8.2958);
    private static final LatLng UNIVERSIDADE = new LatLng(41.4519, -8.2933);

    private static MainActivity planRoute() throws Exception {
        AppRun.prepare(ME.latitude, ME.longitude);
        MainActivity main = AppRun.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.planRoute, 0);
        AppRun.idle();
        return main;
    }

    /** Types the word in the field and picks the stop with the code from its dropdown. */
    private static void search(AutoCompleteTextView field, String word, String code) {
        field.performClick();
        field.setText(word);
        AppRun.waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0
                && code.equals(((Place) field.getAdapter().getItem(0)).getCode()));
        field.setListSelection(0);
        field.performCompletion();
        AppRun.idle();
    }

    /** Picks "choose on the map" in the field's dropdown and confirms the point at the map's centre. */
    private static void pickOnMap(MainActivity main, AutoCompleteTextView field, LatLng at) {
        field.performClick();
        AppRun.idle();
        assertEquals(main.getString(R.string.choose_in_map), ((Place) field.getAdapter().getItem(1)).getName());
        field.setListSelection(1);
        field.performCompletion();
        AppRun.idle();
        assertTrue(main.findViewById(R.id.select_plan_route_button).isShown());
        MapsFragment.mMap.moveCamera(CameraUpdateFactory.newLatLng(at));
        AppRun.idle();
        main.findViewById(R.id.select_plan_route_button).performClick();
        AppRun.idle();
    }

    /** How many searches by word the map screen has sent. */
    private static long searches() {
        return ShadowLog.getLogsForTag("MapsActivity").stream().filter(log -> log.msg.equals("loadStopsAndPoisByWord")).count();
    }

    private static String firstResult(MainActivity main) {
        String[] text = {""};
        AppRun.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.plan_route_recyclerView);
            RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(0);
            return row != null && !(text[0] = AppRun.shownText(row.itemView)).isEmpty();
        });
        return text[0];
    }

    /** Picks "define time" in the time list and sets today at the time in the dialog, as a departure or an arrival time. */
    private static void defineTime(MainActivity main, boolean arrival, int hour, int minute) {
        main.findViewById(R.id.plan_trip_time_filters_button).performClick();
        ((ListView) main.findViewById(R.id.time_filter_options_list)).performItemClick(null, 1, 1);
        AppRun.idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("planTripTimeFilterDialog")).requireView();
        if (arrival) {
            dialog.findViewById(R.id.plan_trip_time_filter_arrival_tab).performClick();
        }
        LocalDate today = LocalDate.now();
        ((DatePicker) dialog.findViewById(R.id.plan_trip_time_filter_date)).updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        TimePicker time = dialog.findViewById(R.id.plan_trip_time_filter_time);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.findViewById(R.id.plan_trip_time_filter_finish).performClick();
        AppRun.idle();
    }

    private static String chosenTime(MainActivity main) {
        return ((TextView) main.findViewById(R.id.plan_trip_time_filters_choosen)).getText().toString();
    }

    /** Where the first result's route, the red lines on the map, starts and ends. */
    private static List<LatLng> ends(MainActivity main) {
        List<List<LatLng>> route = MapAccess.polylines(MapsFragment.mMap, main.getColor(R.color.opt_red));
        List<LatLng> last = route.get(route.size() - 1);
        return List.of(route.get(0).get(0), last.get(last.size() - 1));
    }

    @Test
    public void fromMyLocationToASearchedStopAtAChosenTimeShowsTheResultsAndTheirDetails() throws Exception {
        MainActivity main = planRoute();
        assertEquals(main.getString(R.string.my_location), ((TextView) main.findViewById(R.id.departure_point)).getText().toString());
        search(main.findViewById(R.id.arrival_point), "universidade", "UNI");
        assertTrue(main.findViewById(R.id.plan_route_button).isShown());
        assertEquals(List.of(List.of(ME, UNIVERSIDADE)), MapAccess.polylines(MapsFragment.mMap, main.getColor(R.color.opt_red)));

        // Each time defined is listed, and picking it again chooses that time: today at 07:59 leaves from Toural at
        // 08:06 whatever the day type, as each has a line 1 run from Estação at 08:00.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        defineTime(main, true, 9, 0);
        assertEquals(main.getString(R.string.arrival_at_time) + " " + today + " 09:00", chosenTime(main));
        defineTime(main, false, 7, 59);
        String departure = main.getString(R.string.departure_at_time) + " " + today + " 07:59";
        assertEquals(departure, chosenTime(main));
        ListView times = main.findViewById(R.id.time_filter_options_list);
        times.performItemClick(null, 0, 0);
        times.performItemClick(null, 3, 3);
        assertEquals(departure, chosenTime(main));

        main.findViewById(R.id.plan_trip_filters_button).performClick();
        main.findViewById(R.id.filter_options_list_path_type).performClick();
        main.findViewById(R.id.filter_options_list_path_type_walking_path_layout).performClick();
        assertTrue(main.findViewById(R.id.filter_options_list_path_type_walking_path).isShown());
        assertTrue(new SharedPreferenceManager(main, KeyString.PREFERENCE_NAME).getValue(KeyString.FILTER_OPTIONS, "").contains("\"walkingPath\":true"));

        main.findViewById(R.id.plan_route_button).performClick();
        assertEquals("1\nUniversidade\n08:05\n - \n08:15\n", firstResult(main));
        assertEquals(List.of(List.of(ME, TOURAL), List.of(TOURAL, MUMADONA, UNIVERSIDADE)),
                MapAccess.polylines(MapsFragment.mMap, main.getColor(R.color.opt_red)));

        ((RecyclerView) main.findViewById(R.id.plan_route_recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.plan_route_details_recyclerView)).getChildCount() > 0);
        assertTrue(AppRun.shownText(main), AppRun.shownText(main).startsWith("1\nUniversidade\n9min\n1.32€\n"
                + "08:05 - A minha localização\n1 min, 35m\n08:06 - Toural\n1 Universidade\n08:15 - Universidade\n"));

        // Back twice to the planner: an origin picked on the map, one search for a typed word, and an arrival time
        // give the trip from that point that arrives by then, whatever the day type.
        main.getOnBackPressedDispatcher().onBackPressed();
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        pickOnMap(main, main.findViewById(R.id.departure_point), TOURAL);
        Thread.sleep(1100); // the search fields wait a second after a change before they search
        long before = searches();
        search(main.findViewById(R.id.arrival_point), "universidade", "UNI");
        assertEquals(before + 1, searches());
        defineTime(main, true, 8, 20);
        main.findViewById(R.id.plan_route_button).performClick();
        assertEquals("1\nUniversidade\n08:06\n - \n08:15\n", firstResult(main));
        assertEquals(List.of(TOURAL, UNIVERSIDADE), ends(main));
    }

    @Test
    public void anOriginPickedOnTheMapAndTheSwapPlanTheTripBetweenThem() throws Exception {
        MainActivity main = planRoute();
        AutoCompleteTextView from = main.findViewById(R.id.departure_point);
        AutoCompleteTextView to = main.findViewById(R.id.arrival_point);
        pickOnMap(main, from, TOURAL);
        String picked = "41,441600, -8,296400";
        assertEquals(picked, from.getText().toString());

        search(to, "universidade", "UNI");
        main.findViewById(R.id.plan_route_button).performClick();
        assertTrue(firstResult(main).contains("Universidade\n"));
        assertEquals(List.of(TOURAL, UNIVERSIDADE), ends(main));

        main.findViewById(R.id.switch_icon).performClick();
        assertEquals("Universidade", from.getText().toString());
        assertEquals(picked, to.getText().toString());
        AppRun.waitFor(() -> firstResult(main).contains(picked + "\n"));
        assertEquals(List.of(UNIVERSIDADE, TOURAL), ends(main));

        // Back to the planner, then to the map: the sheet lists the near stops again, not the results.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle();
        assertNull(main.findViewById(R.id.plan_route_recyclerView));
        AppRun.waitFor(() -> main.findViewById(R.id.near_stops_recyclerView).isShown()
                && ((RecyclerView) main.findViewById(R.id.near_stops_recyclerView)).getChildCount() > 0);
    }
}
