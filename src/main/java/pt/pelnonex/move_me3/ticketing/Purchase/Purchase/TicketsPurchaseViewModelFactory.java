/*
 * Lets a ViewModelProvider build a TicketsPurchaseViewModel around a given product list.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.Purchase;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import pt.pelnonex.move_me3.datatypes.Product;

/**
 * Supplies the products that TicketsPurchaseViewModel needs in its constructor.
 */
public class TicketsPurchaseViewModelFactory implements ViewModelProvider.Factory {

    private final List<Product> listContent;

    public TicketsPurchaseViewModelFactory(List<Product> listContent) {
        this.listContent = listContent;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Returns a TicketsPurchaseViewModel for whatever class is asked, so the factory suits
        // only that view model; the same list object is handed over.
        return (T) new TicketsPurchaseViewModel(listContent);
    }
}
