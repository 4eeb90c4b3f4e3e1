package pt.pelnonex.move_me3.ticketing.Purchase.Purchase;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import pt.pelnonex.move_me3.datatypes.Product;

/** View Model usado no fragmento <code>TicketsPurchaseFragment</code> e que trata da lista com os tickets disponíveis para compra. */
public class TicketsPurchaseViewModel extends ViewModel {
    private final MutableLiveData<List<Product>> mListContent = new MutableLiveData<>();

    public TicketsPurchaseViewModel(List<Product> listContent) {
        // postValue publishes the list only after the main thread handles it, so getValue() right
        // after construction can return null.
        mListContent.postValue(listContent);
    }

    public MutableLiveData<List<Product>> getListContent() {
        return mListContent;
    }
}
