package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pt.pelnonex.move_me3.R;

/**
 * Plain list of the passing times ("HH:mm") of a stop, one row per time.
 */
public class StopPassingTimesListAdapter extends ArrayAdapter<String> {

    public StopPassingTimesListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> passingTimes) {
        super(context, resource, R.id.stop_sched_list_time, passingTimes);
    }
}
