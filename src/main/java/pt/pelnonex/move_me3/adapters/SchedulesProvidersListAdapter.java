/*
 * Builds one row of a provider list, showing the provider's name and, when a matching logo is
 * found, loading that logo from a server with Glide. The logo lookup reads two saved preferences:
 * a base URL, and a JSON object keyed by MapsFragment.userCity whose value is a JSON array of logo
 * file names. The first file name whose part between the first underscore and the first dot equals
 * the provider name, ignoring case and spaces, is loaded. If the lookup fails at any step, the row
 * is still returned with only its name set.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class SchedulesProvidersListAdapter extends ArrayAdapter<Provider> {
    private static final String TAG = "PassingInfoListAdapter";

    private Context mContext;
    private int mResource;

    public SchedulesProvidersListAdapter(Context context, int resource, ArrayList<Provider> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String providerName = Objects.requireNonNull(getItem(position)).getName();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call, so the convertView passed in is not reused.
        convertView = inflater.inflate(mResource, parent, false);

        ImageView logo = convertView.findViewById(R.id.scheds_list_provider_logo);
        TextView name = convertView.findViewById(R.id.scheds_list_provider_name);

        name.setText(providerName);
        try {
            // Getting logo
            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            String serverUrl = preferenceManager.getValue(KeyString.SERVER_LOGOS_URL, "");
            String jsonSystemLogoString = preferenceManager.getValue(KeyString.PROVIDERS_LOGOS, "");
            JSONObject jsonSystemLogo = new JSONObject(jsonSystemLogoString);

            // getString throws when the city has no entry, which jumps to the catch and leaves the
            // logo empty. The entry is itself a JSON array stored as a string, which is why it is
            // parsed a second time.
            String sysLogos = jsonSystemLogo.getString(MapsFragment.userCity);
            JSONArray systemLogos = new JSONArray(sysLogos);

            for (int i = 0; i < systemLogos.length(); i++) {
                String item = systemLogos.getString(i);
                // For "12_Bus Co.png" this gives "Bus Co", and both sides are compared as "busco".
                // A name with no dot, or with its dot before the first underscore, makes substring
                // throw, which ends the search through the catch.
                String itemName = item.substring(item.indexOf("_") + 1, item.indexOf("."));
                if (itemName.toLowerCase().replace(" ", "").equals(providerName.toLowerCase().replace(" ", ""))) {
                    // URLEncoder turns spaces into '+', and the replace changes them to %20, so
                    // "12_Bus Co.png" becomes "12_Bus%20Co.png". That is appended to the stored
                    // base URL with no separator added.
                    String uri = serverUrl + URLEncoder.encode(item, "utf-8").replace("+", "%20");
                    Glide.with(mContext).load(uri).into(logo);
                    break;
                }
            }
        } catch (Exception e) {
            // Any parse, lookup or encoding failure is only printed, so the row keeps its name and
            // shows no logo.
            e.printStackTrace();
        }

        return convertView;
    }

}
