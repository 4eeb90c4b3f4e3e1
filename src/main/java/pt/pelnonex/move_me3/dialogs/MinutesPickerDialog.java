/*
 * Shows an alert dialog holding a number picker bounded by the constructor's values, and reports
 * the chosen number to the listener given to setValueChangeListener when OK is pressed. The
 * listener must be set before the dialog is shown, because onCreateDialog reads it. Cancel closes
 * the dialog without calling it.
 */
package pt.pelnonex.move_me3.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import pt.pelnonex.move_me3.R;

public class MinutesPickerDialog extends DialogFragment {

    /**
     * Called only from the OK button and never attached to the picker itself, so scrolling the
     * wheel reports nothing.
     */
    private NumberPicker.OnValueChangeListener valueChangeListener;

    private final int minVal;

    private final int maxVal;

    public MinutesPickerDialog(int minVal, int maxVal){
        this.minVal = minVal;
        this.maxVal = maxVal;
    }

    /**
     * Used by the system to recreate the dialog, e.g. on rotation. It then has no listener, so it
     * closes.
     */
    public MinutesPickerDialog(){
        this(0, 0);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (valueChangeListener == null) {
            dismiss();
        }
        // The bounds come from the constructor; NotificationFormDialog passes 1 and 60.
        NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(minVal);
        numberPicker.setMaxValue(maxVal);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.notification_dialog_title));
        builder.setMessage(getString(R.string.notification_dialog_message));

        // The current value is passed as both old and new value.
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> valueChangeListener.onValueChange(numberPicker, numberPicker.getValue(), numberPicker.getValue()));

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});

        builder.setView(numberPicker);
        return builder.create();
    }

    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
}
