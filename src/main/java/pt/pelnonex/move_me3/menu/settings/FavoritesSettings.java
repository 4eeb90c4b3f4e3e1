/*
 * Screen that lists the favorite stops saved for the user's current city and lets the user reorder
 * them by dragging. Favorites live in one preference value: a JSON object keyed by city, whose
 * values are strings of stop JSON objects joined by "//". onCreate parses the entry for
 * MapsFragment.userCity into the shared static list, and every drag writes the reordered list back
 * under the same key. Removals go through the static updateListAdapter, and leaving the screen
 * clears the list and may ask MapsFragment to reload its favorites.
 */
package pt.pelnonex.move_me3.menu.settings;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.adapters.ManageFavoritesRecyclerViewAdapter;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class FavoritesSettings extends AppCompatActivity {

    /**
     * Static list, so it outlives the activity. It is cleared and filled again in onCreate, so a
     * new launch or a recreation (e.g. a rotation) does not add the same stops again.
     */
    private static ArrayList<Place> favStopsList = new ArrayList<>();
    /**
     * Static so that updateListAdapter can reach the view and adapter; both are only valid after
     * onCreate has run.
     */
    public static RecyclerView mRecyclerView;
    public static RecyclerView.Adapter mAdapter;
    public RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_settings);

        LinearLayout backButton = findViewById(R.id.initial_page_settings_back_button);
        // The on-screen back button restores the previous MapsFragment tab and reloads favorites
        // only when that tab was "Favorites"; otherwise both tab fields are left unchanged.
        backButton.setOnClickListener(v -> {

            if (MapsFragment.mPrevTab.equals("Favorites")) {
                MapsFragment.mCurrentTab = MapsFragment.mPrevTab;
                MapsFragment.mPrevTab = "";
                MapsFragment.loadFavs();
            }
            favStopsList.clear();
            finish();
        });

        favStopsList.clear();
        try {
            SharedPreferenceManager mPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);
            // An empty or malformed preference, or a city with no entry, throws JSONException here
            // and leaves the list empty; a bad stop later in the loop keeps the stops parsed
            // before it.
            JSONObject allFavStops = new JSONObject(mPreferenceManager.getValue(KeyString.FAV_STOPS, ""));
            String userCityFavStops = allFavStops.getString(MapsFragment.userCity);
            String[] stops = userCityFavStops.split("//");

            // Splitting an empty city string yields a single empty element, which is how a city
            // with no favorites is recognized.
            if (!stops[0].equals("")) {
                for (String s : stops) {
                    JSONObject obj = new JSONObject(s);
                    Place stop;
                    // Entries without an "id" field get id 0; every other field is required.
                    if (obj.has("id")) {
                        stop = new Place(
                                obj.getLong("id"),
                                obj.getString("name"),
                                obj.getString("code"),
                                Place.TypeOfPlace.Stop,
                                obj.getDouble("coordX"),
                                obj.getDouble("coordY"),
                                obj.getString("provider"));
                    } else {
                        stop = new Place(
                                0,
                                obj.getString("name"),
                                obj.getString("code"),
                                Place.TypeOfPlace.Stop,
                                obj.getDouble("coordX"),
                                obj.getDouble("coordY"),
                                obj.getString("provider"));
                    }
                    favStopsList.add(stop);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = new ManageFavoritesRecyclerViewAdapter(this, favStopsList);

        mRecyclerView = findViewById(R.id.favorites_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        SharedPreferenceManager mPreferenceManager = new SharedPreferenceManager(this, KeyString.PREFERENCE_NAME);
        // Only vertical dragging is enabled; the swipe directions are 0, so onSwiped is never
        // called.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // ItemTouchHelper calls onMove repeatedly during one drag, so a long drag reaches
                // its target through a chain of swaps, and each swap is saved at once.
                Collections.swap(favStopsList, fromPosition, toPosition);
                mAdapter.notifyItemMoved(fromPosition, toPosition);

                try {
                    Gson gson = new Gson();

                    // The whole favorites object is re-read so that only this city's key is
                    // replaced and the stops of other cities stay as stored.
                    JSONObject allFavStops = new JSONObject(mPreferenceManager.getValue(KeyString.FAV_STOPS, ""));
                    StringBuilder userCityFavStops = new StringBuilder();

                    // Example: stops A, B and C are written as "A//B//C", the separator onCreate
                    // splits on.
                    boolean first = true;
                    for (Place favStop : favStopsList) {
                        if (first) {
                            first = false;
                            userCityFavStops.append(gson.toJson(favStop));
                        } else {
                            userCityFavStops.append("//").append(gson.toJson(favStop));
                        }
                    }

                    allFavStops.put(MapsFragment.userCity, userCityFavStops.toString());

                    mPreferenceManager.setValue(KeyString.FAV_STOPS, allFavStops.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        }).attachToRecyclerView(mRecyclerView);
    }


    /**
     * Removes the stop at pos from the shared list and the view; the range change after pos
     * rebinds the rows that shifted up, so removing pos 1 of 4 leaves 3 items and rebinds from 1.
     * It needs the view and adapter set by onCreate and writes nothing to preferences.
     */
    public static void updateListAdapter(int pos) {
        favStopsList.remove(pos);
        mRecyclerView.removeView(mRecyclerView.getLayoutManager().findViewByPosition(pos));
        mAdapter.notifyItemRemoved(pos);
        mAdapter.notifyItemRangeChanged(pos, favStopsList.size());
    }

    @Override
    public void onBackPressed() {
        // Unlike the on-screen back button, system back always restores the previous tab and
        // clears mPrevTab, then reloads favorites if the restored tab is "Favorites".
        MapsFragment.mCurrentTab = MapsFragment.mPrevTab;
        MapsFragment.mPrevTab = "";

        if (MapsFragment.mCurrentTab.equals("Favorites")) {
            MapsFragment.loadFavs();
        }
        favStopsList.clear();
        finish();
    }

}
