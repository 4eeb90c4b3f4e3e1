package pt.pelnonex.move_me3.ticketing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.ticketing.API.TokenProxy;

/**
 * Tells the user that the session ended and a new login is needed. The callback is told when the
 * dialog closes, however it is closed.
 */
public class SessionExpiredPopUpFragment extends DialogFragment {

    private final TokenProxy.PopUpCallback callback;

    public SessionExpiredPopUpFragment(TokenProxy.PopUpCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.session_expired_title);
        builder.setMessage(R.string.session_expired_message)
                .setPositiveButton(R.string.ok, (dialog, id) -> { });

        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        callback.closed();
    }
}
