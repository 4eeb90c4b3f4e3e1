package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import pt.pelnonex.move_me3.R;

/**
 * Plain list of the passing times ("HH:mm") of a stop, one row per time.
 */
public class StopPassingTimesListAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private int mResource;

    public StopPassingTimesListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<String> passingTimes) {
        super(context, resource, passingTimes);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);

        TextView time = convertView.findViewById(R.id.stop_sched_list_time);
        time.setText(getItem(position));
        return convertView;
    }
}
