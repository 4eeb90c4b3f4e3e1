/*
 * Builds the trips history ViewModel with the context and report callback given here and a
 * Gson-backed mapper, so creating the model starts the history load at once.
 */
package pt.pelnonex.move_me3.ticketing.History.Trips;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import pt.pelnonex.move_me3.ticketing.History.HistoryFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

/**
 * Class responsible to give the linked {@link TicketsHistoryTripsFragment} a ViewModel ready to be read
 */
public class TicketsHistoryTripsViewModelFactory implements ViewModelProvider.Factory {

    private final Context context;
    private final Mapper mapper;
    private final HistoryFragment.HistoryCallback callback;

    public TicketsHistoryTripsViewModelFactory(Context context, HistoryFragment.HistoryCallback callback) {
        this.context = context;
        this.mapper = new GsonMapper();
        this.callback = callback;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A TicketsHistoryTripsViewModel is built whatever class is asked for, so the provider
        // must only request that class.
        return (T)new TicketsHistoryTripsViewModel(context, callback, mapper);
    }
}
