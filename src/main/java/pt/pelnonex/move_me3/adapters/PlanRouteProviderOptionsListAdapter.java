/*
 * Builds the rows of a provider filter list, each showing a provider's name and a check box. The
 * checked state comes from filter options saved in shared preferences. That JSON holds an options
 * object with a providers array, and a row is checked when a saved provider has the same name.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class PlanRouteProviderOptionsListAdapter extends ArrayAdapter<Provider> {

    private Context mContext;
    private int mResource;

    public PlanRouteProviderOptionsListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Provider> providers) {
        super(context, resource, providers);
        mContext = context;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        Provider current = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // A new row is inflated on every call; the recycled convertView passed in is not reused.
        convertView = inflater.inflate(mResource, parent, false);

        TextView name = convertView.findViewById(R.id.filter_options_list_providers_provider_name);
        name.setText(current.getName());

        // When no filter options are saved, the check image is left as the layout defines it.
        SharedPreferenceManager spm = new SharedPreferenceManager(this.getContext(), KeyString.PREFERENCE_NAME);

        try {

            if (spm.containsKey(KeyString.FILTER_OPTIONS)) {
                JSONObject filterOptionsObject = new JSONObject(spm.getValue(KeyString.FILTER_OPTIONS, ""));

                JSONObject optionsObject = filterOptionsObject.getJSONObject("options");

                JSONArray providers = optionsObject.getJSONArray("providers");

                ImageView check = convertView.findViewById(R.id.filter_options_list_providers_provider_check);

                boolean isSelected = false;

                for (int i = 0; i < providers.length(); i++) {
                    // Each array entry is itself a JSON string, parsed into an object and then
                    // into a Provider.
                    JSONObject iJson = new JSONObject(providers.getString(i));

                    Provider iPrvd = new Provider(iJson);

                    // Names are compared exactly, case included, and the first match ends the
                    // search.
                    if (current.getName().equals(iPrvd.getName())) {
                        check.setImageResource(R.drawable.ic_check_box_24);
                        isSelected = true;
                        break;
                    }
                }

                if (!isSelected) {
                    check.setImageResource(R.drawable.ic_check_box_outline_blank_24);
                } else {
                    check.setImageResource(R.drawable.ic_check_box_24);

                }
            }
        } catch (Exception e) {
            // Any parse or missing-key error is printed, and the row is still returned with its
            // name set.
            e.printStackTrace();
        }

        return convertView;
    }
}
