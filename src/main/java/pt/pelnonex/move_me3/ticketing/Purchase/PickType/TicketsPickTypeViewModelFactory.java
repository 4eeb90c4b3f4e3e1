/*
 * Builds the pick type view model with the callbacks and mapper it was given, using a GsonMapper
 * when none is passed.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.PickType;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

public class TicketsPickTypeViewModelFactory implements ViewModelProvider.Factory {

    private final PurchaseFragment.UserInfoCallback callback;
    private final TicketsPickTypeFragment.LoadingCallback loadingCallback;
    private final Mapper mapper;

    public TicketsPickTypeViewModelFactory(PurchaseFragment.UserInfoCallback callback, TicketsPickTypeFragment.LoadingCallback loadingCallback, Mapper mapper) {
        this.callback = callback;
        this.loadingCallback = loadingCallback;
        this.mapper = mapper;
    }

    public TicketsPickTypeViewModelFactory(PurchaseFragment.UserInfoCallback callback, TicketsPickTypeFragment.LoadingCallback loadingCallback) {
        this.callback = callback;
        this.loadingCallback = loadingCallback;
        this.mapper = new GsonMapper();
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Ignores modelClass and always builds a TicketsPickTypeViewModel, so the cast holds only
        // when that class is requested, as the fragment does.
        return (T) new TicketsPickTypeViewModel(callback, loadingCallback, mapper);
    }
}
