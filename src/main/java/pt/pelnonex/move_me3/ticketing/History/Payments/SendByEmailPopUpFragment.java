/*
 * Asks the user to confirm re-sending a payment's invoice by email. On confirm, a JSON body
 * holding the access token and the entry's transaction id is passed through TokenProxy to
 * TicketsAPI.resendPaymentInvoice. A toast then reports success or failure. Cancel just closes the
 * dialog. The entry and the token are kept in the fragment arguments so a recreated dialog can
 * still send the request.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import okhttp3.Response;

import org.json.JSONObject;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;
import pt.pelnonex.move_me3.ticketing.API.TicketsAPI;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;

public class SendByEmailPopUpFragment extends DialogFragment {

    // The framework recreates the dialog with this constructor; the entry and token come back
    // from the arguments.
    public SendByEmailPopUpFragment() {
    }

    public SendByEmailPopUpFragment(PaymentHistoryEntry entry, String accessToken) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("entry", entry);
        arguments.putString("accessToken", accessToken);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PaymentHistoryEntry entry = (PaymentHistoryEntry) requireArguments().getSerializable("entry");
        String accessToken = requireArguments().getString("accessToken");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.tickets_history_send_by_email)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JSONObject requestBody = new JSONObject();
                        // JSONObject.put declares a checked JSONException; it is ignored here, so
                        // a failed put would send the body without that field.
                        try {
                            requestBody.put("accessToken", accessToken);
                            requestBody.put("transactionId", entry.getId());
                        } catch (Exception ex) { }
                        // The activity is captured when the user clicks, because the response can
                        // arrive after the dialog is dismissed, when getActivity would return
                        // null; both callbacks then return without showing anything.
                        final Activity activity = getActivity();
                        TokenProxy.proxyCall(requireContext(), TicketsAPI::resendPaymentInvoice, requestBody, new TicketsAPI.ResponseCallback() {
                            @Override
                            public void onResponse(String responseBody) {
                                if (activity == null) {
                                    return;
                                }
                                // The toast is posted to the UI thread because the shown code does
                                // not guarantee which thread TicketsAPI calls back on.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity,R.string.tickets_invoice_resent, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.tickets_invoice_not_resent, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
