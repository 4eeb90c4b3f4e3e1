/*
 * Collects billing details for one product, starts a payment through the ticketing API and shows
 * the resulting checkout page in a WebView. onViewCreated looks up the views, fills hints from the
 * client info and shows the product through BillingInfoAdapter. Confirming runs a NIF check, which
 * may go through a pop-up. makePayment then fetches an access token, posts the order and, on
 * success, loads the checkout URL with a token as a bearer header. startLoading and endLoading
 * swap the buttons for a progress bar and choose between the form and the WebView.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.datatypes.ClientInfo;
import pt.pelnonex.move_me3.datatypes.Product;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;
import pt.pelnonex.move_me3.ticketing.Purchase.PurchaseFragment;

public class BillingInfoFragment extends Fragment {
    
    private final PurchaseFragment.CancelClickedCallback callback;

    private EditText nameInput;
    private EditText nifInput;
    private EditText addressInput;
    private EditText zipCodeInput;

    private View dataView;
    private WebView webView;
    private View bottomButtons;
    private View bottomProgressBar;
    private final ClientInfo clientInfo;
    private SessionController sessionController;
    private final Product selectedProduct;
    
    /**
     * Base checkout address, which the move_me3.paymentsURL system property can override. The
     * payment id returned by the API is appended to it.
     */
    public static String paymentsURL = System.getProperty("move_me3.paymentsURL", "https://ticketing.operator.example/sibs/checkout/");

    public BillingInfoFragment(Product product, ClientInfo info, PurchaseFragment.CancelClickedCallback cancelClickedCallback) {
        callback = cancelClickedCallback;
        clientInfo = info;
        selectedProduct = product;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_billing_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sessionController = new SessionController(requireContext());

        webView = getView().findViewById(R.id.webview);
        dataView = getView().findViewById(R.id.dataview);
        bottomButtons = view.findViewById(R.id.buttons);
        bottomProgressBar = view.findViewById(R.id.progress_bar);

        // Runs before the click listeners are set so the input fields get looked up. If clientInfo
        // is null, it returns early without looking them up.
        setBillingInfo();

        TextView cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(v -> {
            callback.onCancelClicked();
        });

        TextView confirm = view.findViewById(R.id.confirm_button);
        confirm.setOnClickListener(v -> {
            beginPayment();
        });

        /* Shopping Card items */
        RecyclerView recycler = getView().findViewById(R.id.billing_card_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        BillingInfoAdapter adapter = new BillingInfoAdapter();

        recycler.setAdapter(adapter);

        adapter.setData(selectedProduct);
    }

    private void startLoading() {
        try {
            // View changes are posted with runOnUiThread so they run on the UI thread from any
            // callback thread. If the fragment is detached, requireActivity throws and the catch
            // drops the update.
            requireActivity().runOnUiThread(() -> {
                bottomButtons.setVisibility(View.GONE);
                bottomProgressBar.setVisibility(View.VISIBLE);
            });
        } catch (Exception e) {
        }
    }

    /**
     * Called with false after a failed payment request, which brings back the form. It is called
     * with true from the WebView once the checkout page finishes loading, which shows the WebView
     * and hides the form.
     */
    private void endLoading(boolean errorFree) {
        try {
            requireActivity().runOnUiThread(() -> {
                bottomButtons.setVisibility(View.VISIBLE);
                bottomProgressBar.setVisibility(View.GONE);
                webView.setVisibility(errorFree ? View.VISIBLE : View.GONE);
                dataView.setVisibility(errorFree ? View.GONE : View.VISIBLE);
            });
        } catch (Exception e) {
        }
    }

    private boolean arrayContains(String[] array, String target) {

        for(String str: array)
        {
            // compareTo returns 0 only for equal strings, so this is an exact-match test.
            if(str.compareTo(target) == 0)
                return true;
        }
        return false;

    }

    private void beginPayment() {
        // An invalid NIF does not stop the payment outright: the pop-up is given the no-argument
        // makePayment so it can still go on.
        if (!validateNif(nifInput.getText().toString())) {
            showNifPopUp();
        } else {
            makePayment();
        }
    }

    private void showNifPopUp() {
        NifPopUpFragment fragment = new NifPopUpFragment(this::makePayment);
        fragment.show(getChildFragmentManager(), "PopUp");
    }

    private boolean validateNif(String toBeVal) {

        // An empty field counts as valid, since makePayment then sends the NIF from clientInfo
        // instead.
        if (toBeVal == null || toBeVal.length() == 0)
            return true;

        // CHECK 1 - If the NIF has 9 digits
        if (toBeVal.length() != 9)
            return false;

        // CHECK 2 - If the first one or two digits are among the accepted prefixes
        final String[] validNifStartDigits = {"1", "2", "3", "5", "6", "8"};
        final String[] validNifStartTwoDigits = {"45", "70", "71", "72", "77", "79",
                "90", "91", "98", "99"};

        // Passes when either the first character or the first two characters are in the accepted
        // lists. For "451234567", "4" is not listed but "45" is.
        if (!arrayContains(validNifStartDigits, toBeVal.substring(0, 1))
         && !arrayContains(validNifStartTwoDigits, toBeVal.substring(0, 2))) {
            return false;
        }

        // CHECK 3 - Modulo 11 to verify the last digit
        final double lastDigit = Double.parseDouble(String.valueOf(toBeVal.charAt(8)));

        // Weights 9 down to 2 are applied to the first eight characters. A remainder of 0 or 1
        // leaves the expected check digit at 0; otherwise it is 11 minus the remainder.
        double value = toBeVal.charAt(0) * 9 + toBeVal.charAt(1) * 8 + toBeVal.charAt(2) * 7
                + toBeVal.charAt(3) * 6 + toBeVal.charAt(4) * 5 + toBeVal.charAt(5) * 4
                + toBeVal.charAt(6) * 3 + toBeVal.charAt(7) * 2;

        double moduleVal = value % 11;

        double checkDigit = 0.0;

        if (moduleVal != 1 && moduleVal != 0)
            checkDigit = 11 - moduleVal;

        if (checkDigit != lastDigit)
            return false;

        return true;
    }

    private void makePayment(String accessToken) {
        JSONObject object = new JSONObject();

        try {
            object.put("accessToken", accessToken);
            object.put("productID", selectedProduct.getProductId());
            object.put("originCode", selectedProduct.getOrigin());
            object.put("destinationCode", selectedProduct.getDestination());
            object.put("quantity", "" + selectedProduct.getAmountToBuy());
            
            // Each billing field falls back to the matching clientInfo value when its input is
            // empty; these are the same values setBillingInfo shows as hints. The quantity is sent
            // as a string.
            object.put("name", nameInput.getText().toString().isEmpty() ?
                    clientInfo.getName() : nameInput.getText().toString());
            object.put("nif", nifInput.getText().toString().isEmpty() ?
                    ""+clientInfo.getNif() : nifInput.getText().toString());
            object.put("address", addressInput.getText().toString().isEmpty() ?
                    ""+clientInfo.getAddress() : addressInput.getText().toString());
            object.put("zipCode", zipCodeInput.getText().toString().isEmpty() ?
                    ""+clientInfo.getZipCode() : zipCodeInput.getText().toString());

        } catch (Exception e) {
        }

        // TokenProxy.proxyCall runs TicketsAPI.makePayment with this body. On success, the id
        // under payload is appended to paymentsURL and the page is opened, and the progress bar
        // stays up until that page finishes.
        TokenProxy.proxyCall(requireContext(), TicketsAPI::makePayment, object, new TicketsAPI.ResponseCallback() {
            @Override
            public void onResponse(String result) throws JSONException {
                String id = (String) new JSONObject(result).getJSONObject("payload").get("id");
                displayWebView(paymentsURL + id);
            }

            @Override
            public void onFailure(Response response) {
                try {
                    // Only the first message of the errors array is shown. If the body can't be
                    // read or parsed, the pop-up is skipped, and endLoading(false) still restores
                    // the form.
                    String body = response.body().string();
                    JSONObject object = new JSONObject(body);
                    String error = object.getJSONArray("errors").getString(0);
                    ErrorPopUpFragment fragment = new ErrorPopUpFragment(error);
                    fragment.show(getChildFragmentManager(), "PopUp");
                } catch (Exception e) {
                }
                endLoading(false);
            }
        });
    }

    private void makePayment() {
        // Loading starts before the token request, which hides the buttons while it runs. A failed
        // or empty token logs the session out instead of paying.
        startLoading();
        sessionController.getCurrentAccessToken(result -> {
            if (result.getStatus() != CommunicationResult.Status.Successful ||
                    result.getValue().isEmpty()) {
                sessionController.logOut();
                return;
            }
            makePayment(result.getValue());
        });
    }

    private void displayWebView(String url) {
        // A token is fetched again here and sent as a bearer Authorization header with the
        // checkout page request. A failed or empty token logs out instead.
        sessionController.getCurrentAccessToken(result -> {
            if (result.getStatus() != CommunicationResult.Status.Successful ||
                    result.getValue().isEmpty()) {
                sessionController.logOut();
                return;
            }

            try {
                requireActivity().runOnUiThread(() -> {
                    // JavaScript and a wide viewport are turned on for the checkout page. The
                    // client's onPageFinished ends loading in the success state.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            endLoading(true);
                        }
                    });

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + result.getValue());

                    webView.loadUrl(url, headers);
                });
            } catch (Exception e) {
            }
        });
    }

    private void setBillingInfo() {
        if (clientInfo == null)
            return;

        TextView email = getView().findViewById(R.id.billing_email_input);
        nameInput = getView().findViewById(R.id.billing_name_input);
        nifInput = getView().findViewById(R.id.billing_nif_input);
        addressInput = getView().findViewById(R.id.billing_address_input);
        zipCodeInput = getView().findViewById(R.id.billing_postal_code_input);

        if (email == null || nameInput == null || nifInput == null
                || addressInput == null || zipCodeInput == null)
            return;

        email.setText(clientInfo.getEmail());
        // Values go in as hints rather than text, so the inputs stay empty unless the user types,
        // and makePayment then falls back to clientInfo.
        nameInput.setHint(clientInfo.getName());
        nifInput.setHint(""+clientInfo.getNif());
        addressInput.setHint(clientInfo.getAddress());
        zipCodeInput.setHint(""+clientInfo.getZipCode());
    }

    public interface PopUpCallback {
        void onNifConfirmed();
    }
}
