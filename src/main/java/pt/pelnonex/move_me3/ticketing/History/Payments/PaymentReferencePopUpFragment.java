/*
 * Shows a dialog with the payment entity, the reference and the payment deadline of one history
 * entry. The entry travels in the fragment arguments, so it is still available after the framework
 * recreates the dialog. The single confirm button only closes the dialog.
 */
package pt.pelnonex.move_me3.ticketing.History.Payments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.PaymentHistoryEntry;

public class PaymentReferencePopUpFragment extends DialogFragment {

    // The framework recreates the dialog with this constructor; the entry comes back from the
    // arguments.
    public PaymentReferencePopUpFragment() {
    }

    public PaymentReferencePopUpFragment(PaymentHistoryEntry entry) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("entry", entry);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PaymentHistoryEntry entry = (PaymentHistoryEntry) requireArguments().getSerializable("entry");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inserts a space after every group of three characters, then trims the trailing space:
        // "123456789" becomes "123 456 789", and "1234567890" becomes "123 456 789 0".
        String mbReference = entry.getMbReference().replaceAll("(.{3})", "$1 ").trim();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The deadline is read as epoch milliseconds and formatted in the device's default time
        // zone and locale.
        String mbDateLimit = dateFormat.format(new Date(entry.getMbDateLimit()));

        String message = getContext().getString(R.string.payment_entity) + " " + entry.getMbEntity() + "\n"
                + getContext().getString(R.string.payment_reference) + " " + mbReference + "\n"
                + getContext().getString(R.string.payment_date_limit) + " " + mbDateLimit;

        builder.setTitle(R.string.payment_details);
        builder.setMessage(message)
                .setPositiveButton(R.string.confirm, (dialog, id) -> { });

        return builder.create();
    }
}
