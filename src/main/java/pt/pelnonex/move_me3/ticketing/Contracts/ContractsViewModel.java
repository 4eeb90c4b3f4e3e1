/*
 * Fetches the contracts through TokenProxy with TicketsAPI.getContracts, parses the body with a
 * Mapper into ContractDTO and publishes the list through LiveData. After each answer it derives a
 * status string from contractEntries and reports it through the fragment's callback.
 */
package pt.pelnonex.move_me3.ticketing.Contracts;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Contract;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class ContractsViewModel extends ViewModel {
    //content of the list
    private final MutableLiveData<List<Contract>> mListContent = new MutableLiveData<>();
    //updates the list
    private List<Contract> contractEntries;
    //callback for data received
    private ContractsFragment.ContractsCallback callback;
    private final Mapper mapper;

    public ContractsViewModel(ContractsFragment.ContractsCallback callback, Mapper mapper){
        this.callback = callback;
        this.mapper = mapper;
    }
    // A recreated fragment takes over the reports of the view model it finds.
    public void setCallback(ContractsFragment.ContractsCallback callback) {
        this.callback = callback;
    }

    public MutableLiveData<List<Contract>> getListContent() {
        return mListContent;
    }

    public void loadContracts(Context context) {
        // Cleared first so a failed request is reported as a timeout rather than reusing the
        // previous result.
        contractEntries = null;

        TokenProxy.proxyCall(context, TicketsAPI::getContracts, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(String responseObject) throws JSONException {
                // Set before parsing: if the mapper throws JSONException or JsonParseException,
                // makeRequest calls onFailure, endLoading sees an empty list and the no-data
                // message is shown.
                contractEntries = new ArrayList<>();

                ContractDTO dto = mapper.fromJson(responseObject, ContractDTO.class);

                contractEntries.addAll(dto.getPayload());

                // postValue is used because this runs on an OkHttp worker thread, and setValue
                // needs the main thread.
                mListContent.postValue(contractEntries);
                endLoading(context);
            }

            @Override
            public void onFailure(Response response) {
                endLoading(context);
            }
        });
    }

    private void endLoading(Context context){
        // A null list means no answer (timed-out message), and an empty list means no contracts
        // (no-data message). Otherwise the empty string signals success.
        String result = (contractEntries == null)
                ? context.getString(R.string.tickets_timed_out)
                : contractEntries.isEmpty()
                ? context.getString(R.string.tickets_contracts_no_data)
                : "";

        callback.onContractsDataReceived(result);
    }
}
