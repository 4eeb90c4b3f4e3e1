/*
 * Fetches the product catalogue and the client info through TokenProxy, publishes the products and
 * the distinct ticket types derived from them as LiveData, and passes client info to the purchase
 * flow's callback. The two requests finish independently; each sets its received flag and calls
 * endLoading, which reports to the loading callback only once both flags are set. The result is
 * empty when products arrived, or a message when they did not or the list was empty.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.PickType;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.ClientInfo;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.datatypes.TicketType;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;
import pt.pelnonex.move_me3.util.serialization.Mapper;

public class TicketsPickTypeViewModel extends ViewModel {

    private final MutableLiveData<List<Product>> mListContent;
    private final MutableLiveData<ClientInfo> mClientInfo;
    private final MutableLiveData<List<TicketType>> mTypesListContent;
    private final PurchaseFragment.UserInfoCallback userInfoCallback;
    /**
     * Not final, because a recreated fragment replaces it through setLoadingCallback.
     */
    private TicketsPickTypeFragment.LoadingCallback loadingCallback;
    private final Mapper mapper;
    private List<Product> productEntries;
    private List<TicketType> typesEntries;
    /**
     * Both flags start false and are reset by their load method; endLoading waits for both.
     */
    private boolean clientInfoReceived;
    private boolean productsReceived;
    private ClientInfo clientInfo;

    public TicketsPickTypeViewModel(PurchaseFragment.UserInfoCallback callback, TicketsPickTypeFragment.LoadingCallback loadingCallback, Mapper mapper) {
        mListContent = new MutableLiveData<>();
        mClientInfo = new MutableLiveData<>();
        mTypesListContent = new MutableLiveData<>();

        this.userInfoCallback = callback;
        this.loadingCallback = loadingCallback;
        this.mapper = mapper;
    }

    public MutableLiveData<List<Product>> getListContent() { return mListContent; }
    // A recreated fragment takes over the reports of the view model it finds.
    public void setLoadingCallback(TicketsPickTypeFragment.LoadingCallback loadingCallback) { this.loadingCallback = loadingCallback; }
    public MutableLiveData<List<TicketType>> getTypesListContent() { return mTypesListContent; }

    public void loadProducts(Context context) {
        // Entries stay null until a response arrives, so a failed request leaves productEntries
        // null and endLoading reports a timeout.
        productsReceived = false;
        productEntries = null;
        typesEntries = null;

        TokenProxy.proxyCall(context, TicketsAPI::getProducts, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(String response) throws JSONException {
                productEntries = new ArrayList<>();
                typesEntries = new ArrayList<>();
                JSONArray array = new JSONObject(response).getJSONArray("payload");
                for (int i = 0; i < array.length(); ++i) {
                    Product entry = mapper.fromJson(array.getJSONObject(i).toString(), Product.class);
                    // Each product starts with its minimum purchase amount preselected.
                    entry.setAmountToBuy(entry.getBuyMin());
                    productEntries.add(entry);

                    boolean skipAddingEntry = false;
                    // Keeps one TicketType per class id in first-seen order: class ids 3, 1, 3
                    // give types 3 and 1. The scan is linear in the number of types found so far.
                    for (int j = 0; j < typesEntries.size(); ++j) {
                        if (typesEntries.get(j).getClassId() == entry.getClassId()) {
                            skipAddingEntry = true;
                            break;
                        }
                    }

                    if (!skipAddingEntry) {
                        typesEntries.add(new TicketType(entry.getClassId(), getClassIdName(context, entry.getClassId())));
                    }
                }
                // postValue can be called from any thread, and the fragment's observers then
                // update the adapter on the main thread.
                mListContent.postValue(productEntries);
                mTypesListContent.postValue(typesEntries);
                // The flag is set after posting, so when endLoading fires the lists are already
                // queued for observers.
                productsReceived = true;
                endLoading(context);
            }

            @Override
            public void onFailure(Response response) {
                // A failure still counts as received so the screen leaves the loading state;
                // productEntries stays null.
                productsReceived = true;
                endLoading(context);
            }
        });
    }

    public void loadClientInfo(Context context) {
        clientInfoReceived = false;
        clientInfo = null;

        TokenProxy.proxyCall(context, TicketsAPI::getClientInfo, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                ClientInfoDTO dto = mapper.fromJson(response, ClientInfoDTO.class);
                // Only the first entry of the data list is used. An empty list leaves no client
                // info, as a failure does.
                if (!dto.getData().isEmpty()) {
                    clientInfo = dto.getData().get(0);
                    mClientInfo.postValue(clientInfo);
                    userInfoCallback.onUserInfoReceived(clientInfo);
                }
                clientInfoReceived = true;
                endLoading(context);
            }

            @Override
            public void onFailure(Response response) {
                // A failed client info request does not change the result shown; only the products
                // decide it.
                clientInfoReceived = true;
                endLoading(context);
            }
        });
    }

    private void endLoading(Context context) {
        if (clientInfoReceived && productsReceived) {
            String result = "";
            // For example, an empty product payload gives the no-data message, while a product
            // failure gives the timeout message even if client info succeeded.
            if (productEntries == null)
                result = context.getString(R.string.tickets_timed_out);
            else if (productEntries.isEmpty())
                result = context.getString(R.string.tickets_products_no_data);
            loadingCallback.onEndLoading(result);
        }
    }

    private String getClassIdName(Context context, int classId) {
        switch (classId) {
            case 1:
                return context.getString(R.string.tickets_ticket);
            case 2:
                return context.getString(R.string.tickets_monthly);
            case 3:
                return context.getString(R.string.tickets_pre_paid);
            case 10:
                return context.getString(R.string.tickets_virtual_card);
            default:
                return context.getString(R.string.tickets_unknown);
        }
    }
}
