/*
 * Builds one row of the search dropdown from a Place, with a shortened label and an optional icon.
 * MyLocationPlace and ChooseMapPlace rows get a red label and a fixed icon, and they return before
 * any logo lookup. Every other row starts with its icon hidden. It then runs the same logo lookup
 * as the provider list: the base URL and a per-city JSON array of file names come from
 * preferences, and the file name is matched to the place's provider ignoring case and spaces. The
 * icon is shown only when a match is found. For stops, the label may also include the stop code,
 * controlled by the SHOW_STOP_CODES preference, which defaults to true.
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
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.ChooseMapPlace;
import pt.pelnonex.move_me3.datatypes.MyLocationPlace;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class SearchBarDropdownAdapter extends ArrayAdapter<Place> {
    private static final String TAG = "PassingInfoListAdapter";

    private Context mContext;
    private int mResource;

    public SearchBarDropdownAdapter(Context context, int resource, List<Place> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Place place = getItem(position);
        // If the list holds a null item, requireNonNull throws before any view is inflated.
        String providerName = Objects.requireNonNull(place).getProvider();
        String placeName = Objects.requireNonNull(place).getName();
        String placeCode = Objects.requireNonNull(place).getCode();
        Place.TypeOfPlace type = Objects.requireNonNull(place).getType();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        convertView = inflater.inflate(mResource, parent, false);

        ImageView logo = convertView.findViewById(R.id.search_bar_place_logo);
        TextView name = convertView.findViewById(R.id.search_bar_place_name);

        // Only the type is checked here, not the place. A null type would throw a
        // NullPointerException when the switch runs.
        switch (type) {
            case Stop: {
                SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
                boolean showStopCodes = preferenceManager.getValue(KeyString.SHOW_STOP_CODES, true);
                if (showStopCodes) {
                    // The code part, parentheses included, is limited to 15 characters. For a
                    // 16-character code, "(ABCDEFGHIJKLMNOP)" becomes "(ABCDEFGHIJK...", which
                    // drops the closing parenthesis. The whole label is then limited to 50
                    // characters.
                    String name_code = placeName + " " + StringUtils.abbreviate("(" + placeCode + ")", 15);
                    name.setText(StringUtils.abbreviate(name_code, 50));
                } else {
                    name.setText(StringUtils.abbreviate(placeName, 50));
                }
                break;
            }
            default:
                name.setText(StringUtils.abbreviate(placeName, 50));
                break;
        }

        // These two special rows return early, so they never get a provider logo even if their
        // provider is set.
        if (place instanceof MyLocationPlace){
            name.setTextColor(mContext.getResources().getColor(R.color.opt_red));
            logo.setImageResource(R.drawable.ic_my_location_24);
            logo.setVisibility(View.VISIBLE);
            return convertView;
        } else if (place instanceof ChooseMapPlace){
           name.setTextColor(mContext.getResources().getColor(R.color.opt_red));
        logo.setImageResource(R.drawable.ic_map_24);
        logo.setVisibility(View.VISIBLE);
        return convertView;
    }else {
            logo.setVisibility(View.GONE);
        }


        try {
            // Getting logo
            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            String serverUrl = preferenceManager.getValue(KeyString.SERVER_LOGOS_URL, "");
            String jsonSystemLogoString = preferenceManager.getValue(KeyString.PROVIDERS_LOGOS, "");
            JSONObject jsonSystemLogo = new JSONObject(jsonSystemLogoString);

            // A city with no entry throws here and reaches the catch, so the icon stays GONE.
            String sysLogos = jsonSystemLogo.getString(MapsFragment.userCity);
            JSONArray systemLogos = new JSONArray(sysLogos);

            for (int i = 0; i < systemLogos.length(); i++) {
                String item = systemLogos.getString(i);
                // The name between the first underscore and the first dot is matched, for example
                // "12_Bus Co.png" gives "Bus Co". A file name with no dot makes substring throw
                // and ends the search.
                String itemName = item.substring(item.indexOf("_") + 1, item.indexOf("."));
                if (itemName.toLowerCase().replace(" ", "").equals(providerName.toLowerCase().replace(" ", ""))) {
                    // Spaces are encoded as %20 instead of '+', and the result is appended
                    // directly to the stored base URL.
                    String uri = serverUrl + URLEncoder.encode(item, "utf-8").replace("+", "%20");
                    Glide.with(mContext).load(uri).into(logo);
                    logo.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and the text-only row is still returned.
            e.printStackTrace();
        }
        return convertView;
    }



}
