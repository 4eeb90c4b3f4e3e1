package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import pt.pelnonex.move_me3.R;

/**
 * Plain list of names (directions or day types), one row per name, shown as given.
 */
public class SchedulesShowNamesListAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private int mResource;

    public SchedulesShowNamesListAdapter(@NonNull Context context, int resource, @NonNull List<String> names) {
        super(context, resource, names);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);

        TextView name = convertView.findViewById(R.id.scheds_list_show_name);
        name.setText(getItem(position));
        return convertView;
    }
}
