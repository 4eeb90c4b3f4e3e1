/*
 * Binds each favorite stop to a row showing its provider logo, name, code and a filled star. Logo
 * file names stored in preferences for MapsFragment.userCity are compared with the place's
 * provider, and the matching logo is loaded from the logos server with Glide. The star holds the
 * place as Gson JSON in its content description. A click hands that JSON to
 * MapsFragment.manageStopToFavorites and then tells FavoritesSettings the row's current position.
 * The SHOW_STOP_CODES preference decides whether the stop code shows, and codes show when it is
 * unset.
 */
package pt.pelnonex.move_me3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.pelnonex.move_me3.MapsFragment;
import pt.pelnonex.move_me3.R;
import pt.pelnonex.move_me3.datatypes.Place;
import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.FavoritesSettings;
import pt.pelnonex.move_me3.util.KeyString;

public class ManageFavoritesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as given, not copied, so changes made elsewhere appear on the next
     * bind or count.
     */
    private final ArrayList<Place> places;
    private Context mContext;
    /**
     * One Gson instance serves every bind, turning a Place into the JSON stored on the star.
     */
    private Gson gson;
    public ManageFavoritesRecyclerViewAdapter(Context context, ArrayList<Place> places){
        mContext = context;
        this.places = places;
        gson = new Gson();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.favorites_order_list,parent,false);
        return new Item(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An exception in the outer try is only printed and stops binding at that step, so the row
        // can keep values from the view it was recycled from.
        try{
            Place place = places.get(position);

            SharedPreferenceManager preferenceManager = new SharedPreferenceManager(mContext, KeyString.PREFERENCE_NAME);
            // A failure while finding the logo, such as missing or malformed logo data in
            // preferences or no entry for MapsFragment.userCity, only leaves the logo unset. The
            // rest of the row is still bound.
            try {
                String logosUrl = preferenceManager.getValue(KeyString.SERVER_LOGOS_URL,"");
                JSONObject providers = new JSONObject(preferenceManager.getValue(KeyString.PROVIDERS_LOGOS,""));
                JSONArray logos = new JSONArray(providers.getString(MapsFragment.userCity));
                for(int i = 0; i < logos.length(); i++){
                    String logo = logos.getString(i);
                    // The provider is the text between the first underscore and the first dot of
                    // the file name, lowercased with spaces removed; "3_Metro do Porto.png" gives
                    // "metrodoporto". The place's provider is normalized the same way so the two
                    // can be compared.
                    String provider = logo.substring(logo.indexOf("_") + 1, logo.indexOf(".")).toLowerCase().replace(" ","");
                    String providerInSystem = place.getProvider().toLowerCase().replace(" ", "");
                    if(provider.equals(providerInSystem)){
                        String encodedImageURL = URLEncoder.encode(logo, "utf-8"); //Necessary for special characters like "ã"
                        encodedImageURL = encodedImageURL.replace("+", "%20"); //Spaces are sent as %20 instead of +
                        Glide.with(mContext)
                                .load(logosUrl + encodedImageURL)
                                .into(((Item) holder).providerLogoIv);
                        // Only the first matching logo is loaded.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((Item) holder).stopNameTv.setText(place.getName());
            ((Item) holder).stopCodeTv.setText(place.getCode());
            ((Item) holder).favoriteIv.setImageResource(R.drawable.filled_star);
            ((Item) holder).favoriteIv.setContentDescription(gson.toJson(place));
            ((Item) holder).favoriteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filled drawable is passed as the star's current state, matching the
                    // image set on every bind.
                    MapsFragment.manageStopToFavorites((ImageView) v,R.drawable.filled_star,(String)v.getContentDescription());
                    // The row's position is read at click time, as a drag moves rows without
                    // binding them again.
                    FavoritesSettings.updateListAdapter(holder.getAdapterPosition());
                }
            });
            // Hidden codes use INVISIBLE, which keeps their space so the row layout does not
            // shift.
            if(preferenceManager.getValue(KeyString.SHOW_STOP_CODES,true)){
                ((Item) holder).stopCodeTv.setVisibility(View.VISIBLE);
            } else {
                ((Item) holder).stopCodeTv.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    /**
     * Holds the four views of one favorites_order_list row, looked up once when the holder is
     * created.
     */
    public class Item extends RecyclerView.ViewHolder{

        ImageView providerLogoIv;
        TextView stopNameTv;
        TextView stopCodeTv;
        ImageView favoriteIv;
        public Item(View itemView) {
            super(itemView);
            providerLogoIv = itemView.findViewById(R.id.favorites_order_list_provider_logo);
            stopNameTv = itemView.findViewById(R.id.favorites_order_list_stop_name);
            stopCodeTv = itemView.findViewById(R.id.favorites_order_list_stop_code);
            favoriteIv = itemView.findViewById(R.id.favorites_order_list_favorites);
        }
    }


}
