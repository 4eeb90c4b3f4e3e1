/*
 * Fills a list with one row per transit line, showing its code and name in two text views of the
 * layout given to the constructor.
 */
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
import java.util.Objects;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Line;

public class SchedulesLinesListAdapter extends ArrayAdapter<Line> {

    private static final String TAG = "PassingInfoListAdapter";
    private Context mContext;
    private int mResource;

    public SchedulesLinesListAdapter(@NonNull Context context, int resource, @NonNull List<Line> lines) {
        super(context, resource, lines);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // requireNonNull turns a null item into a NullPointerException here, before any view is
        // touched.
        String lineCode = Objects.requireNonNull(getItem(position)).getCode();
        String lineName = Objects.requireNonNull(getItem(position)).getName();

        // A new row is inflated on each call; the recycled convertView is not reused.
        convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);

        TextView code = convertView.findViewById(R.id.scheds_list_line_code);
        TextView name = convertView.findViewById(R.id.scheds_list_line_name);

        code.setText(lineCode);
        name.setText(lineName);
        return convertView;
    }
}
