/*
 * Shows the user's trip history as a list that can be refreshed by swiping. On view creation it
 * enters the loading state, gets the ViewModel (which starts a load when first created) and hands
 * it endLoading as its report callback. The ViewModel's list LiveData feeds the adapter.
 * endLoading receives a status string and shows either the list or a message. A swipe asks the
 * ViewModel for a new load, which reports back through the same endLoading.
 */
package pt.pelnonex.move_me3.ticketing.History.Trips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.pelnonex.move_me3.R;

/**
 * Fragment that serves the page with the history of the trips made by the user
 */
public class TicketsHistoryTripsFragment extends Fragment {

    private TicketsHistoryTripsViewModel tripsHistory;

    private View loadingIndicator;
    private TextView loadingResult;
    private RecyclerView tripsRecyclerView;
    private TicketsTripsHistoryAdapter tripsHistoryAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tickets_history_trips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingIndicator = view.findViewById(R.id.loading);
        loadingResult = view.findViewById(R.id.result_message);
        tripsRecyclerView = view.findViewById(R.id.tickets_history_trips_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.tickets_history_trips_swipe_refresh_layout);

        // Hides the message and the list until the first report. If the ViewModel already holds a
        // result, setCallback below reports it at once and ends this state.
        startLoading();
        // The factory is used only when no ViewModel exists yet for this fragment. A reused
        // ViewModel keeps its data and starts no new load; setCallback hands it this endLoading.
        tripsHistory = new ViewModelProvider(this,
                new TicketsHistoryTripsViewModelFactory(getContext(), this::endLoading)).
                get(TicketsHistoryTripsViewModel.class);
        tripsHistory.setCallback(this::endLoading);

        tripsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The value is null until a load finishes, and the adapter then counts zero rows.
        tripsHistoryAdapter = new TicketsTripsHistoryAdapter(tripsHistory.getListContent().getValue());
        tripsRecyclerView.setAdapter(tripsHistoryAdapter);

        tripsHistoryAdapter.setData(tripsHistory.getListContent().getValue());
        // Join the recycler view with the fragment and bind all data
        tripsHistory.getListContent().observe(getViewLifecycleOwner(),
                data -> { tripsHistoryAdapter.setData(data); });

        // A swipe does not go through startLoading, so the views keep their current state and only
        // the spinner shows until endLoading clears it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            tripsHistory.loadTripsHistory(requireContext());
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // This field is set only in onViewCreated, so it is null if no view was made.
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    private void startLoading() {
        try {
            requireActivity().runOnUiThread(() -> {
                loadingResult.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
                tripsRecyclerView.setVisibility(View.GONE);
            });
        } catch (Exception ignored) {}
    }

    /**
     * Every view change is posted with runOnUiThread, so this can be called from any thread. An
     * empty status means entries were loaded and the list is shown. Any other status is a message,
     * such as a time-out or no data, shown in place of the list. Once the fragment is detached,
     * requireActivity throws and the catch drops the report.
     */
    private void endLoading(String status) {
        try {
            requireActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
            if(status.compareTo("") == 0) {
                requireActivity().runOnUiThread(() -> {
                    tripsRecyclerView.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingResult.setVisibility(View.GONE);
                });
            } else {
                requireActivity().runOnUiThread(() -> {
                    loadingResult.setText(status);
                    loadingResult.setVisibility(View.VISIBLE);
                    tripsRecyclerView.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                });
            }
        } catch (Exception ignored) {}
    }
}
