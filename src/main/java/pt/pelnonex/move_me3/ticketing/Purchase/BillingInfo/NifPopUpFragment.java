package pt.pelnonex.move_me3.ticketing.Purchase.BillingInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import pt.pelnonex.move_me3.R;

/**
 * Warns that the NIF typed is not valid. Continuing goes on with the payment anyway; cancelling
 * goes back to the form.
 */
public class NifPopUpFragment extends DialogFragment {

    private final BillingInfoFragment.PopUpCallback callback;

    public NifPopUpFragment(BillingInfoFragment.PopUpCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.nif_invalid_title);
        builder.setMessage(R.string.nif_invalid_message)
                .setPositiveButton(R.string.nif_invalid_continue, (dialog, id) -> callback.onNifConfirmed())
                .setNegativeButton(R.string.cancel, (dialog, id) -> { });

        return builder.create();
    }
}
