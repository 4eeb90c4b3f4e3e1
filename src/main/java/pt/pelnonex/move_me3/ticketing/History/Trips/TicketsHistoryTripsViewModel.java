package pt.pelnonex.move_me3.ticketing.History.Trips;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.TripHistoryEntry;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;
import pt.pelnonex.move_me3.ticketing.History.HistoryFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;

/**
 * ViewModel for the trips history page, calls to the API each time it's instantiated
 */
public class TicketsHistoryTripsViewModel extends ViewModel {
    /**
     * Holds the entries sorted newest first. It stays null until the first response is parsed.
     */
    private final MutableLiveData<List<TripHistoryEntry>> mListContent = new MutableLiveData<>();
    private HistoryFragment.HistoryCallback callback;
    private String result;
    private final Mapper mapper;

    private List<TripHistoryEntry> tripHistoryEntries;

    /**
     * Class constructor, loads the trips history on instantiation
     */
    public TicketsHistoryTripsViewModel(Context context, HistoryFragment.HistoryCallback callback,
                                        Mapper mapper) {
        this.callback = callback;
        this.mapper = mapper;
        // The load starts here, so it runs once for each ViewModel instance kept by the provider.
        // Later loads come only from loadTripsHistory calls.
        loadTripsHistory(context);
    }

    /**
     * Getter for the trips history data in order to bind it with the recycler view
     */
    public MutableLiveData<List<TripHistoryEntry>> getListContent() {
        return mListContent;
    }

    /**
     * A recreated fragment starts in its loading state: it takes over the reports and gets the
     * last one again.
     */
    public void setCallback(HistoryFragment.HistoryCallback callback) {
        this.callback = callback;
        if (result != null) callback.onHistoryDataReceived(result);
    }

    /**
     * Method that will call an API to retrieve the data needed
     * This starts the process by calling {@link TokenProxy}
     */
    public void loadTripsHistory(Context context) {
        // Reset so that a failed call is reported as a time-out and not with the previous list.
        tripHistoryEntries = null;
        TokenProxy.proxyCall(context, TicketsAPI::getTripsHistory, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(String response) throws JSONException {
                // Once a response arrives the list exists, so an empty payload is reported as "no
                // data" and not as a time-out.
                tripHistoryEntries = new ArrayList<>();

                JSONArray historyJsonArray = new JSONObject(response).getJSONArray("payload");
                for(int i=0 ; i<historyJsonArray.length() ; ++i) {
                    // Each payload element is mapped on its own to a TripHistoryEntry.
                    String jsonArrayElement = historyJsonArray.getString(i);
                    tripHistoryEntries.add(mapper.fromJson(jsonArrayElement, TripHistoryEntry.class));
                }

                // sort from newest to oldest
                tripHistoryEntries.sort((o1, o2) -> Long.compare(o2.getDate(), o1.getDate()) );

                // postValue can be called from any thread, and the response callback is not
                // assumed to run on the main thread.
                mListContent.postValue(tripHistoryEntries);
                endLoading(context);
            }

            @Override
            public void onFailure(Response response) {
                endLoading(context);
            }
        });
    }

    /**
     * Reports the loading result to the callback: an error message, or an empty string on success
     */
    private void endLoading(Context context) {
        // A null list gives the timed-out text, an empty list gives the no-data text, and any
        // other list gives "".
        String status;
        if(tripHistoryEntries == null)
            status = context.getString(R.string.tickets_timed_out);
        else
            status = tripHistoryEntries.isEmpty() ?
                    context.getString(R.string.tickets_trip_history_no_data) :
                    "";
        result = status;
        callback.onHistoryDataReceived(status);
    }
}
