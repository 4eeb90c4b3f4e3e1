/*
 * Builds the payments history view model with the given context, status callback and JSON mapper,
 * using a GsonMapper when no mapper is passed. ViewModelProvider calls create only when the
 * fragment has no view model yet, and building one starts the first load.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import pt.pelnonex.move_me3.ticketing.History.HistoryFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

public class TicketsHistoryPaymentsViewModelFactory implements ViewModelProvider.Factory {
    private Context context;
    private HistoryFragment.HistoryCallback callback;
    private Mapper mapper;

    public TicketsHistoryPaymentsViewModelFactory(final Context context, final HistoryFragment.HistoryCallback callback) {
        this.context = context;
        this.callback = callback;
        mapper = new GsonMapper();
    }

    public TicketsHistoryPaymentsViewModelFactory(final Context context, final HistoryFragment.HistoryCallback callback, final Mapper mapper) {
        this.context = context;
        this.callback = callback;
        this.mapper = mapper;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull final Class<T> modelClass) {
        // modelClass is ignored, so this factory may only be asked for
        // TicketsHistoryPaymentsViewModel; any other type would fail with a ClassCastException
        // where the result is used.
        return (T) new TicketsHistoryPaymentsViewModel(context, callback, mapper);
    }
}
