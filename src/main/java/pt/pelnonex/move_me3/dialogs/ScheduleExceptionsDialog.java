/*
 * Builds a one-button alert listing each schedule exception found in the trips passed as
 * arguments. Every trip's exception map is merged into a sorted map. Each identifier then becomes
 * a line "IDENTIFIER - text", and the lines are joined with a blank line between them.
 */
package pt.pelnonex.move_me3.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Trip;

/**
 * Legend of the notes marked over the timetable columns: each exception identifier with its text,
 * taken from the "trips" argument.
 */
public class ScheduleExceptionsDialog extends DialogFragment {

    public static final String TAG = "ScheduleExceptionsDialog";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The "trips" argument must be set; requireArguments throws IllegalStateException when the
        // fragment has no arguments at all.
        ArrayList<Trip> trips = requireArguments().getParcelableArrayList("trips");

        // The first text seen for each identifier is kept, sorted by identifier.
        TreeMap<String, String> exceptions = new TreeMap<>();
        for (Trip trip : trips) {
            for (Map.Entry<String, String> exception : trip.getExceptions().entrySet()) {
                exceptions.putIfAbsent(exception.getKey(), exception.getValue());
            }
        }

        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> exception : exceptions.entrySet()) {
            if (message.length() > 0) {
                message.append("\n\n");
            }
            // For example, key "s" with text "Saturdays only" gives "S - Saturdays only"; with no
            // exceptions the message stays empty.
            message.append(exception.getKey().toUpperCase()).append(" - ").append(exception.getValue());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.schedule_exceptions_title));
        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {});
        return builder.create();
    }
}
