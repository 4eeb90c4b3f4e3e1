package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

import pt.pelnonex.move_me3.R;

/**
 * Plain list of names (directions or day types), one row per name, shown as given.
 */
public class SchedulesShowNamesListAdapter extends ArrayAdapter<String> {

    public SchedulesShowNamesListAdapter(@NonNull Context context, int resource, @NonNull List<String> names) {
        super(context, resource, R.id.scheds_list_show_name, names);
    }
}
