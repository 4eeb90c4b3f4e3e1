/*
 * Shows the signed-in user's payment history in a list backed by a view model that loads it over
 * the network. The view model reports each load outcome through endLoading, where an empty string
 * reveals the list and any other text is shown in place of the list. Swipe-to-refresh asks the
 * view model to load again. Tapping a clickable row opens the invoice e-mail dialog, continues the
 * payment in a WebView, or shows the payment reference, depending on the entry's status. Each path
 * that needs an access token fetches it from the SessionController first and logs out when it
 * cannot get one.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.controllers.SessionController;
import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;
import pt.pelnonex.move_me3.manager.communication.CommunicationResult;
import pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo.BillingInfoFragment;

public class TicketsHistoryPaymentsFragment extends Fragment {

    private View loadingIndicator;
    private TextView loadingResult;

    /**
     * Displays the payment continuation page and is made visible only once that page has finished
     * loading.
     */
    private WebView webView;

    private TicketsPaymentsHistoryAdapter paymentsHistoryAdapter;
    private RecyclerView paymentsRecyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SessionController sessionController;

    /**
     * Lets the adapter hand a tapped row's entry back to this fragment.
     */
    public interface ContinuePaymentCallback {
        void onItemClicked(PaymentHistoryEntry entry);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tickets_history_payments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionController = new SessionController(requireContext());

        webView = view.findViewById(R.id.webview);
        loadingIndicator = view.findViewById(R.id.loading);
        loadingResult = view.findViewById(R.id.result_message);
        paymentsRecyclerView = view.findViewById(R.id.tickets_history_payments_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.tickets_history_payments_swipe_refresh_layout);
        // Loading is shown before the view model is obtained, because creating the view model
        // starts a load whose outcome calls endLoading.
        startLoading();

        // The factory runs only when this fragment has no ViewModel yet. A ViewModel kept from an
        // earlier fragment is handed this endLoading by setCallback.
        TicketsHistoryPaymentsViewModel viewModel = new ViewModelProvider(
                this,
                new TicketsHistoryPaymentsViewModelFactory(
                        getContext(),
                        this::endLoading
                )
        ).get(TicketsHistoryPaymentsViewModel.class);
        // setCallback replays the last stored outcome, so a view model that finished loading
        // before this view existed reveals the list or message at once.
        viewModel.setCallback(this::endLoading);

        paymentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The LiveData value is null until the first response arrives; the adapter's item count
        // treats a null list as empty.
        paymentsHistoryAdapter = new TicketsPaymentsHistoryAdapter(viewModel.getListContent().getValue(), this::entryClicked);
        paymentsRecyclerView.setAdapter(paymentsHistoryAdapter);

        paymentsHistoryAdapter.setData(viewModel.getListContent().getValue());
        // Observers bound to the view lifecycle owner are removed when the view is destroyed, so
        // they never update an adapter from a discarded view.
        viewModel.getListContent().observe(getViewLifecycleOwner(), listContent -> paymentsHistoryAdapter.setData(listContent));
        paymentsHistoryAdapter.notifyDataSetChanged();

        viewModel.getListContent().observe(getViewLifecycleOwner(), listContent -> {
            paymentsHistoryAdapter.setData(listContent);
            paymentsHistoryAdapter.notifyDataSetChanged();
        });

        // The spinner set here is stopped by endLoading once the view model reports the reload's
        // outcome.
        swipeRefreshLayout.setOnRefreshListener( () -> {
            swipeRefreshLayout.setRefreshing(true);
            viewModel.loadPaymentsHistory(requireContext());
        });
    }

    /**
     * Stops a refresh spinner left running when the fragment leaves the foreground; the null check
     * covers a pause before the view was created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Status 2 offers to e-mail the invoice, and status 4 continues the payment in the WebView.
     * Any other status shows the reference dialog only when the entry has a non-empty entity;
     * otherwise the tap does nothing.
     */
    private void entryClicked(PaymentHistoryEntry entry) {
        if (entry.getStatus() == 2) {
            showInvoicePopUp(entry);
        } else if (entry.getStatus() == 4) {
            continuePayment(entry);
        } else if (! entry.getMbEntity().isEmpty() ) {
            showPaymentReferencePopUp(entry);
        }
    }

    private void showPaymentReferencePopUp(PaymentHistoryEntry entry) {
        PaymentReferencePopUpFragment paymentPopUp = new PaymentReferencePopUpFragment(entry);
        paymentPopUp.show(getChildFragmentManager(), "PaymentPopUp");
    }

    private void showInvoicePopUp(PaymentHistoryEntry entry) {
        // The token arrives asynchronously; a failed lookup or an empty token logs the user out
        // instead of opening the dialog.
        sessionController.getCurrentAccessToken((result) -> {
            if (result.getStatus() == CommunicationResult.Status.Successful && ! result.getValue().isEmpty() ) {
                showInvoicePopUp(entry, result.getValue());
            } else {
                sessionController.logOut();
            }
        });
    }

    private void showInvoicePopUp(PaymentHistoryEntry entry, String accessToken) {
        SendByEmailPopUpFragment emailPopUp = new SendByEmailPopUpFragment(entry, accessToken);
        emailPopUp.show(getChildFragmentManager(), "EmailPopUp");
    }

    /**
     * The payment id is appended directly to the base URL from BillingInfoFragment to build the
     * continuation address.
     */
    private void continuePayment(PaymentHistoryEntry entry) {
        startLoading();

        displayWebView(BillingInfoFragment.paymentsURL + entry.getPaymentId());
    }

    private void displayWebView(final String urlToCall) {
        sessionController.getCurrentAccessToken((result) -> {
            try {
                if (result.getStatus() == CommunicationResult.Status.Successful && ! result.getValue().isEmpty() ) {
                    final String accessToken = result.getValue();
                    // WebView calls must run on the UI thread, and the token callback is not
                    // guaranteed to be on it.
                    requireActivity().runOnUiThread(() -> {
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setUseWideViewPort(true);

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                endLoadingWebView();
                            }
                        });
                        Map<String, String> headers = new HashMap<String, String>();
                        // Headers passed to loadUrl apply only to this request, so pages the
                        // WebView navigates to afterwards are loaded without the bearer token.
                        headers.put("Authorization", "Bearer " + accessToken);
                        webView.loadUrl(urlToCall, headers);
                    });
                } else {
                    sessionController.logOut();
                }
            } catch (Exception ex) { }
        });
    }

    /**
     * Hides the list and the message and shows the spinner; if the fragment is not attached,
     * requireActivity throws and the call does nothing.
     */
    private void startLoading() {
        try {
            requireActivity().runOnUiThread(() -> {
                loadingResult.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
                paymentsRecyclerView.setVisibility(View.GONE);
            });
        } catch (Exception ignored) { }
    }

    /**
     * The swipe spinner is always stopped. An empty result means the load succeeded and the list
     * is shown. Any other text, such as the timed-out or no-data message, replaces the list and
     * the spinner.
     */
    private void endLoading(String result) {
        try {
            requireActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
            if (result.compareTo("") == 0) {
                requireActivity().runOnUiThread(() -> {
                    paymentsRecyclerView.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                    loadingResult.setVisibility(View.GONE);
                });
            } else {
                requireActivity().runOnUiThread(() -> {
                    loadingResult.setText(result);

                    loadingResult.setVisibility(View.VISIBLE);
                    paymentsRecyclerView.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                });
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reveals the WebView from its onPageFinished hook; the call is ignored if the fragment is no
     * longer attached.
     */
    private void endLoadingWebView() {
        try {
            requireActivity().runOnUiThread(() -> {
                webView.setVisibility(View.VISIBLE);
            });
        } catch (Exception ignored) { }
    }
}
