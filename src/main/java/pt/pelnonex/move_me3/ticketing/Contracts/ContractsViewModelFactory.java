/*
 * Supplies ContractsViewModel instances to ViewModelProvider with their callback and Mapper,
 * defaulting the mapper to GsonMapper when none is given.
 */
package pt.pelnonex.move_me3.ticketing.Contracts;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import pt.pelnonex.move_me3.util.serialization.Mapper;
import pt.pelnonex.move_me3.util.serialization.gson.GsonMapper;

public class ContractsViewModelFactory implements ViewModelProvider.Factory {
    private final ContractsFragment.ContractsCallback callback;
    private final Mapper mapper;

    public ContractsViewModelFactory(
            ContractsFragment.ContractsCallback callback,
            Mapper mapper) {
        this.callback = callback;
        this.mapper = mapper;
    }

    public ContractsViewModelFactory(ContractsFragment.ContractsCallback callback) {
        this.callback = callback;
        this.mapper = new GsonMapper();
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The requested class is not checked, so this factory fits only lookups of
        // ContractsViewModel.
        return (T) new ContractsViewModel(callback, mapper);
    }
}
