/*
 * Builds an alert with the payment error title and the given text as its message; its OK button
 * only closes it.
 */
package pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import pt.pelnonex.move_me3.R;

/**
 * Shows the error message the server gave for a payment that was not created.
 */
public class ErrorPopUpFragment extends DialogFragment {

    private final String error;

    /**
     * The text is held in a field, not in the fragment's arguments, and is read when the dialog is
     * created.
     */
    public ErrorPopUpFragment(String error) {
        this.error = error;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_error_title);
        builder.setMessage(error)
                .setPositiveButton(R.string.ok, (dialog, id) -> { });

        return builder.create();
    }
}
