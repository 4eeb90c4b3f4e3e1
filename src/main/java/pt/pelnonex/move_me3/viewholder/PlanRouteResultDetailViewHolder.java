/*
 * Fills one leg of a planned route from a SubPlanTrip. It shows a header with the departure time
 * and start name, then a content line with a transport icon plus either walking time and distance
 * or the provider logo, line and destination. When enabled at construction, a footer shows the
 * arrival time and end name. The logo lookup reads stored preferences keyed by
 * MapsFragment.userCity and the icon choice scans MapsFragment.providers, so both static values
 * must be set before binding. The passings list must hold at least one entry.
 */
package pt.pelnonex.move_me3.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Provider;
import pt.pelnonex.move_me3.datatypes.SubPlanTrip;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.util.KeyString;

public class PlanRouteResultDetailViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout layout;
    private final ImageView headerIcon;
    private final ImageView transportType;
    private final ImageView providerIcon;
    private final TextView headerText;
    private final TextView contentText;
    private final LinearLayout header;
    private final LinearLayout content;
    /**
     * The footer views are assigned only when showFooter is true and stay null otherwise, so they
     * may only be touched behind that flag.
     */
    private LinearLayout footer;
    private ImageView footerIcon;
    private TextView footerText;
    private Context context;
    private boolean showFooter;

    public PlanRouteResultDetailViewHolder(View itemView, boolean showFooter, Context context) {
        super(itemView);

        this.context = context;
        this.showFooter = showFooter;

        layout = itemView.findViewById(R.id.layout);
        header = itemView.findViewById(R.id.header);
        content = itemView.findViewById(R.id.content);
        headerIcon = itemView.findViewById(R.id.header_icon);
        transportType = itemView.findViewById(R.id.content_icon);
        providerIcon = itemView.findViewById(R.id.content_provider);
        headerText = itemView.findViewById(R.id.header_text);
        contentText = itemView.findViewById(R.id.content_text);

        if (this.showFooter) {
            footer = itemView.findViewById(R.id.footer);
            footerIcon = itemView.findViewById(R.id.footer_icon);
            footerText = itemView.findViewById(R.id.footer_text);
        }
    }

    public void bind(SubPlanTrip subPlanTrip){
        String providerLogoUrl = getLogoUrl(subPlanTrip);
        headerText.setText(getHeaderText(subPlanTrip));
        transportType.setImageResource(determineTransportIcon(subPlanTrip));

        // This is the minutes between the first and the last passing, rounded: 3.2 and 10.9 give
        // 7.7, shown as 8. With a single passing it is 0.
        int duration = Math.round(subPlanTrip.getPassings().get(subPlanTrip.getPassings().size() - 1).getDuration() - subPlanTrip.getPassings().get(0).getDuration());

        if (subPlanTrip.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking)
        {
            providerIcon.setVisibility(View.GONE);

            // A duration that rounds to zero or below reads as under a minute, so a 0.4 difference
            // on a 120 m walk shows "< 1 min, 120m".
            if(duration > 0)
                contentText.setText(duration + " min, " + subPlanTrip.getDistance() + "m");
            else
                contentText.setText("< 1 min, " + subPlanTrip.getDistance() + "m");
        }
        else
        {
            Glide.with(context).load(providerLogoUrl).into(providerIcon);
            String destination = subPlanTrip.getPassings().get(0).getDestination();
            String lineName = subPlanTrip.getPassings().get(0).getLineCode();
            contentText.setText(lineName + " " + destination);
        }

        // showFooter is fixed at construction, so a holder built without a footer never shows one,
        // even when reused.
        if(showFooter)
        {
            footer.setVisibility(View.VISIBLE);
            footerText.setText(getFooterText(subPlanTrip));
        }
    }

    /**
     * Builds the provider logo URL by matching the trip's provider against logo file names stored
     * per city. It returns "" when nothing matches or when any step throws, such as on a missing
     * city key or malformed JSON.
     */
    private String getLogoUrl(SubPlanTrip subPlanTrip) {
        String providerLogoUrl = "";

        try {
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context, KeyString.PREFERENCE_NAME);
            String logoUrl = sharedPreferenceManager.getValue(KeyString.SERVER_LOGOS_URL, "");
            String logosString = sharedPreferenceManager.getValue(KeyString.PROVIDERS_LOGOS, "");
            JSONObject obj = new JSONObject(logosString);
            // The logos preference is a JSON object keyed by city, and the current city's value is
            // parsed again as a JSON array of file names.
            String cityLogos = obj.getString(MapsFragment.userCity);
            JSONArray providerLogosArray = new JSONArray(cityLogos);

            for(int i = 0; i < providerLogosArray.length(); i++)
            {
                String logoName = providerLogosArray.getString(i);
                // Keeps the text between the first "_" and the first ".", lowercased with spaces
                // removed, so "7_Some Line.png" becomes "someline". With no "_" it starts from the
                // beginning. With no "." substring throws, and the catch ends the search with "".
                String name = logoName.substring(logoName.indexOf("_") + 1, logoName.indexOf(".")).toLowerCase().replace(" ", "");

                if(name.equals(subPlanTrip.getProviderName().toLowerCase().replace(" ", "")))
                {
                    // URLEncoder encodes spaces as "+", so they are turned into "%20" for a URL
                    // path: "7_Some Line.png" becomes "7_Some%20Line.png".
                    providerLogoUrl = logoUrl + URLEncoder.encode(logoName, "utf-8").replace("+", "%20");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return providerLogoUrl;
    }

    //Create directions section header
    private String getHeaderText(SubPlanTrip subPlanTrip) {
        // HH:mm gives 24-hour time such as 14:05, formatted in the default locale and time zone.
        String time = new SimpleDateFormat("HH:mm").format(subPlanTrip.getDeparture().getTime());
        String locationName = subPlanTrip.getPassings().get(0).getName();

        String name;
        // A name of two comma-decimal numbers, such as "38,7,-9,1" or "38,7, -9,1", is shown as
        // the R.string.selected_in_map text instead.
        if (locationName.matches("^-?\\d+,\\d+,\\s?-?\\d+,\\d+$"))
            name = content.getResources().getString(R.string.selected_in_map);
        else {
            name = locationName;
        }

        return time + " - " + name;
    }

    //Create directions section footer
    private String getFooterText(SubPlanTrip subPlanTrip)
    {
        String time = new SimpleDateFormat("HH:mm").format(subPlanTrip.getArrival().getTime());
        String locationName = subPlanTrip.getPassings().get(subPlanTrip.getPassings().size() - 1).getName();

        String name;
        // This is the header's rule applied to the last passing's name and the arrival time.
        if (locationName.matches("^-?\\d+,\\d+,\\s?-?\\d+,\\d+$"))
            name = content.getResources().getString(R.string.selected_in_map);
        else
            name = locationName;

        return time + " - " + name;
    }

    /**
     * Picks the walk icon for walking legs. Otherwise it uses the transport type of the first
     * provider in MapsFragment.providers whose name equals the trip's provider, ignoring case.
     * Tram, train and ferry types map to their own icons, and anything else, including no matching
     * provider, keeps the bus icon.
     */
    private int determineTransportIcon(SubPlanTrip subPlanTrip) {

        int transportIcon = R.drawable.ic_directions_bus_24;

        if (subPlanTrip.getMeanOfTransp() == SubPlanTrip.MeansOfTransport.Walking)
            transportIcon =  R.drawable.ic_directions_walk_24;

        else {
            for (Provider provider : MapsFragment.providers) {

                if (provider.getName().equalsIgnoreCase(subPlanTrip.getProviderName())) {
                    switch (provider.getTransportType())
                    {
                        case Metropolitano:
                            transportIcon =  R.drawable.ic_directions_tram_24;
                            break;

                        case Comboios:
                            transportIcon =  R.drawable.ic_directions_train_24;
                            break;

                        case Ferries:
                            transportIcon =  R.drawable.ic_directions_ferry_24;
                            break;

                        default:
                            transportIcon =  R.drawable.ic_directions_bus_24;
                    }

                    break;
                }
            }
        }

        return transportIcon;
    }
}
