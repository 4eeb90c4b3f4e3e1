/*
 * Shows the ticket type list for the purchase flow, hiding it behind a loading indicator until the
 * view model reports both of its requests done. Once its view exists, the fragment gets or builds
 * the view model, starts the product and client info requests, and binds the adapter to the view
 * model's LiveData so posted lists reach the rows. The view model reports through endLoading,
 * which shows the list on an empty result or the result text otherwise.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.PickType;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

public class TicketsPickTypeFragment extends Fragment {

    private TicketsPickTypeViewModel mViewModel;
    private TicketsPickTypeAdapter pickTypeAdapter;
    private RecyclerView pickTypeRecyclerView;
    private PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback;
    private PurchaseFragment.UserInfoCallback userInfoChangedCallback;
    private TextView loadingResult;
    private View loadingIndicator;

    /**
     * The callbacks are passed on, the product one to the adapter and the user info one to the
     * view model factory.
     */
    public TicketsPickTypeFragment(PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback, PurchaseFragment.UserInfoCallback userInfoCallback) {
        this.selectedProductChangedCallback = selectedProductChangedCallback;
        this.userInfoChangedCallback = userInfoCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_pick_type, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up before startLoading, which switches their visibility.
        loadingIndicator = getView().findViewById(R.id.loading);
        loadingResult = getView().findViewById(R.id.result_message);
        pickTypeRecyclerView = getView().findViewById(R.id.tickets_purchase_pick_type_recycler_view);
        startLoading();
        // The factory passes this::endLoading to the view model as its LoadingCallback.
        // ViewModelProvider reuses a view model already stored for this fragment and then does not
        // call the factory, so setLoadingCallback hands it this endLoading.
        mViewModel = new ViewModelProvider(this, new TicketsPickTypeViewModelFactory(userInfoChangedCallback, this::endLoading)).get(TicketsPickTypeViewModel.class);
        mViewModel.setLoadingCallback(this::endLoading);
        // Both requests run on every call, even when a stored view model is reused, so each new
        // view reloads its data.
        mViewModel.loadProducts(requireActivity());
        mViewModel.loadClientInfo(requireActivity());

        pickTypeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        PurchaseFragment parent = (PurchaseFragment) getParentFragment();
        // The LiveData values may still be null here; the adapter treats a null type list as empty
        // and the observers below fill it in once the view model posts. The cast above requires
        // the parent fragment to be a PurchaseFragment.
        pickTypeAdapter = new TicketsPickTypeAdapter(mViewModel.getTypesListContent().getValue(), mViewModel.getListContent().getValue(), parent, selectedProductChangedCallback);
        pickTypeRecyclerView.setAdapter(pickTypeAdapter);
        pickTypeAdapter.setData(mViewModel.getTypesListContent().getValue());
        // Observers use the view lifecycle owner, so they stop when the view is destroyed rather
        // than the fragment.
        mViewModel.getTypesListContent().observe(getViewLifecycleOwner(), entries -> pickTypeAdapter.setData(entries));
        mViewModel.getListContent().observe(getViewLifecycleOwner(), entries -> pickTypeAdapter.setProductList(entries));
    }

    private void startLoading() {
        Activity act = requireActivity();
        if (act == null)
            return;

        act.runOnUiThread(() -> {
            loadingResult.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            pickTypeRecyclerView.setVisibility(View.GONE);
        });
    }

    private void endLoading(String result) {
        // requireActivity throws once the fragment is detached; the catch drops that, so a result
        // arriving after the screen is gone changes nothing.
        try {
            if (result.compareTo("") == 0) {
                requireActivity().runOnUiThread(() -> {
                    pickTypeRecyclerView.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingResult.setVisibility(View.GONE);
                });
            } else {
                requireActivity().runOnUiThread(() -> {
                    loadingResult.setText(result);
                    loadingResult.setVisibility(View.VISIBLE);
                    pickTypeRecyclerView.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                });
            }
        } catch (Exception ex) {

        }
    }

    public interface LoadingCallback {
        void onEndLoading(String result);
    }
}
