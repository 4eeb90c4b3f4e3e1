/*
 * Shows the user's contracts in a list, together with a loading indicator, a result message and
 * pull-to-refresh. A load starts when the view is created and again on each swipe.
 * ContractsViewModel publishes the list through LiveData, which feeds the adapter. It separately
 * calls endLoading with an empty string on success or with a message to display. endLoading is
 * reached from a network thread, so all its view changes are posted to the UI thread.
 */
package pt.pelnonex.move_me3.ticketing.Contracts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.pelnonex.move_me3.R;

public class ContractsFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    // STATUS LOADING
    private View loadingIndicator;
    private TextView loadingResult;
    // CONTRACTS LIST VIEW
    private RecyclerView contractsRecyclerView;
    private ContractsAdapter contractsAdapter;

    public interface ContractsCallback {
        void onContractsDataReceived(String result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // LOADING INDICATOR
        loadingIndicator = view.findViewById(R.id.loading);
        loadingResult = view.findViewById(R.id.result_message);
        contractsRecyclerView = view.findViewById(R.id.tickets_contracts_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.tickets_contracts_swipe_refresh_layout);

        // Shown before the load starts so the list stays hidden until endLoading reports the
        // outcome.
        startLoading();

        // The factory is used only when no view model exists yet for this fragment; setCallback
        // then points a retained view model at this instance's endLoading.
        ContractsViewModel contractsViewModel = new ViewModelProvider(this, new ContractsViewModelFactory(this::endLoading)).get(ContractsViewModel.class);
        contractsViewModel.setCallback(this::endLoading);

        contractsViewModel.loadContracts(requireContext());

        contractsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // getValue is null before the first load completes; the adapter accepts null, and the
        // observer below supplies the list later.
        contractsAdapter = new ContractsAdapter(contractsViewModel.getListContent().getValue(), getActivity(), getLifecycle());
        contractsRecyclerView.setAdapter(contractsAdapter);

        contractsAdapter.setData(contractsViewModel.getListContent().getValue());

        // Bound to the view lifecycle, so updates stop once the view is destroyed and a new view
        // subscribes again.
        contractsViewModel.getListContent().observe(getViewLifecycleOwner(), data ->
                contractsAdapter.setData(data)
        );

        // SWIPE REFRESH
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Swipe refresh does not call startLoading, so the current list stays visible while
            // reloading.
            swipeRefreshLayout.setRefreshing(true);
            contractsViewModel.loadContracts(requireContext());
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the refresh spinner when the fragment pauses.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void startLoading() {
        // requireActivity throws once the fragment is detached; the catch then drops the update.
        try {
            requireActivity().runOnUiThread(() -> {
                loadingResult.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
                contractsRecyclerView.setVisibility(View.GONE);
            });
        } catch (Exception ignored) {}
    }

    private void endLoading(String result) {
        try {
            requireActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
            // An empty result means contracts were loaded; any other value is a message text such
            // as the timed-out or no-data string.
            if (result.compareTo("") == 0) {
                requireActivity().runOnUiThread(() -> {
                    contractsRecyclerView.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingResult.setVisibility(View.GONE);
                });
            } else {
                requireActivity().runOnUiThread(() -> {
                    loadingResult.setText(result);
                    loadingResult.setVisibility(View.VISIBLE);
                    contractsRecyclerView.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                });
            }
        }
        catch (Exception ignored) {}
    }
}
