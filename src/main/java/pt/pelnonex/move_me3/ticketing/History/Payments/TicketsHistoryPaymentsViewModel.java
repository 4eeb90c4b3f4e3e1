/*
 * Loads the user's payment history through TokenProxy and TicketsAPI.getPaymentsHistory as soon as
 * it is constructed, and again on each refresh. A successful response is mapped into a
 * PaymentHistoryEntryDTO, sorted newest first and posted to the LiveData the fragment observes.
 * Each load ends by sending a status string to the callback and storing it, so a later fragment
 * can receive it through setCallback.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;

import okhttp3.Response;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;
import pt.pelnonex.move_me3.ticketing.History.HistoryFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class TicketsHistoryPaymentsViewModel extends ViewModel {
    private HistoryFragment.HistoryCallback callback;
    /**
     * The last status sent to the callback; it stays null until the first load finishes.
     */
    private String result;
    private final MutableLiveData<List<PaymentHistoryEntry>> mListContent = new MutableLiveData<>();
    private final Mapper mapper;
    private List<PaymentHistoryEntry> paymentHistoryEntries;

    public MutableLiveData<List<PaymentHistoryEntry>> getListContent() { return mListContent; }

    // A recreated fragment starts in its loading state: it takes over the reports and gets the
    // last one again.
    public void setCallback(HistoryFragment.HistoryCallback callback) {
        this.callback = callback;
        if (result != null) callback.onHistoryDataReceived(result);
    }

    public TicketsHistoryPaymentsViewModel(final Context context, final HistoryFragment.HistoryCallback callback, final Mapper mapper) {
        this.callback = callback;
        this.mapper = mapper;
        loadPaymentsHistory(context);
    }

    public void loadPaymentsHistory(Context context) {
        // Clearing the list first makes a failed reload report the timed-out message rather than
        // the outcome of the previous data; the LiveData keeps showing the old list.
        paymentHistoryEntries = null;

        TokenProxy.proxyCall(context, TicketsAPI::getPaymentsHistory, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(final String responseBody) {
                PaymentHistoryEntryDTO responseDTO = mapper.fromJson(responseBody, PaymentHistoryEntryDTO.class);

                paymentHistoryEntries = responseDTO.getPayload();

                // Sorts the DTO's list in place by descending date, so an entry dated 9 comes
                // before one dated 5.
                Collections.sort(paymentHistoryEntries, (x, y) -> Long.compare(y.getDate(), x.getDate()));

                // postValue can be called from any thread and delivers the list to observers on
                // the main thread.
                mListContent.postValue(paymentHistoryEntries);

                endLoading(context);
            }

            @Override
            public void onFailure(final Response response) {
                endLoading(context);
            }
        });
    }

    /**
     * The outcome depends only on the list. A null list, meaning any failure, gives the timed-out
     * message, an empty list gives the no-data message, and any other list gives an empty string,
     * which the fragment treats as success.
     */
    private void endLoading(final Context context) {
        String message = "";

        if (paymentHistoryEntries == null) {
            message = context.getString(R.string.tickets_timed_out);
        }
        else if (paymentHistoryEntries.isEmpty()) {
            message = context.getString(R.string.tickets_payments_history_no_data);
        }

        result = message;
        // The callback runs on whatever thread delivered the response, which is why the fragment's
        // endLoading posts its UI changes to the UI thread.
        callback.onHistoryDataReceived(message);
    }
}
