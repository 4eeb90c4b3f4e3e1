/*
 * Shows the products available for purchase as a vertical list. The constructor stores the product
 * list and the selection callback. onActivityCreated builds a ViewModel seeded with that list and
 * attaches a TicketsPurchaseAdapter that forwards product selections to the callback. The adapter
 * is given the LiveData's current value once, then again on every later change while the view
 * lifecycle is active.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.Purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

/** Fragment que trata de criar a RecyclerView para os tickets a serem comprados. É usado dentro da compra. */
public class TicketsPurchaseFragment extends Fragment {
    public TicketsPurchaseFragment(List<Product> dataList, PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback) {
        this.selectedProductChangedCallback = selectedProductChangedCallback;
        this.dataList = dataList;
    }

    private TicketsPurchaseViewModel mViewModel;

    private PurchaseFragment.SelectedProductChangedCallback selectedProductChangedCallback;
    private List<Product> dataList;
    private TicketsPurchaseAdapter purchaseAdapter;
    private RecyclerView purchaseRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_purchase, container, false);
    }

    /** Após a atividade se criar, <code>attach</code> as suas UI */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The factory hands dataList to the ViewModel only when this fragment has no ViewModel
        // yet; an existing one for the same owner is returned as is.
        mViewModel = new ViewModelProvider(this, new TicketsPurchaseViewModelFactory(dataList)).get(TicketsPurchaseViewModel.class);

        purchaseRecyclerView = getView().findViewById(R.id.tickets_purchase_purchase_recycler_view);
        purchaseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        purchaseAdapter = new TicketsPurchaseAdapter(mViewModel.getListContent().getValue(), selectedProductChangedCallback);
        purchaseRecyclerView.setAdapter(purchaseAdapter);
        // The ViewModel posts its initial list with postValue, which is delivered later, so this
        // value may still be null; the adapter then reports zero items until the observer below
        // supplies the list.
        purchaseAdapter.setData(mViewModel.getListContent().getValue());

        // Tied to the view lifecycle, so updates stop once the fragment's view is destroyed.
        mViewModel.getListContent().observe(getViewLifecycleOwner(), (List<Product> list) -> purchaseAdapter.setData(list));
    }
}
