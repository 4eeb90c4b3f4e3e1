/*
 * A location of one of the TypeOfPlace kinds, read from JSON under lower- or upper-case keys,
 * built from Google Places results or a bare name, and written back as JSON by toJSONObject.
 * equals compares name, code, type and provider but ignores id and coordinates. toString shows a
 * stop as name plus code, a point of interest by name, and every other kind as its two
 * coordinates. Constructors fill different subsets of fields, and the string getters hide the ones
 * left null.
 */
package pt.pelnonex.move_me3.datatypes;

import android.os.Message;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pt.pelnonex.move_me3.util.serialization.Exclude;

public class Place implements Serializable {

    /**
     * The names "0" to "5" match each constant's ordinal, which toJSONObject writes, so reading
     * and writing agree only while the constants keep their order.
     */
    public enum TypeOfPlace {

        @SerializedName("0")
        GPSCoordinates,
        @SerializedName("1")
        Stop,
        @SerializedName("2")
        PointOfInterest,
        @SerializedName("3")
        Event,
        @SerializedName("4")
        Options,
        @SerializedName("5")
        TicketOffice
    }

    /**
     * alternate lets either "id" or "Id" fill the field, as for every key below.
     */
    @SerializedName(value = "id", alternate = "Id")
    protected long id;
    @SerializedName(value = "name", alternate = "Name")
    protected String name;
    @SerializedName(value = "code", alternate = "Code")
    protected String code;
    @SerializedName(value = "type", alternate = "Type")
    protected TypeOfPlace type;
    @SerializedName(value = "coordX", alternate = "CoordX")
    protected double coordX;
    @SerializedName(value = "coordY", alternate = "CoordY")
    protected double coordY;
    @SerializedName(value = "provider", alternate = "Provider")
    protected String provider;

    /**
     * Holds android.os.Message objects; only the no-arg constructor creates the list, so getMsg
     * returns null for places built by the others.
     */
    @Exclude
    protected ArrayList<Message> msg;

    @SerializedName(value = "description", alternate = "Description")
    @Exclude(deserialize = false)
    protected String description = "";

    @Exclude
    public int waitingTime;

    /**
     * Defaults to a GPSCoordinates place at 0.0, 0.0 with provider "Google" and every string
     * empty.
     */
    public Place() {
        id = 0;
        name = "";
        code = "";
        type = TypeOfPlace.GPSCoordinates;
        coordX = 0.0;
        coordY = 0.0;
        provider = "Google";
        msg = new ArrayList<>();
        waitingTime = 0;
        description = "";
    }

    public Place(long id, String name, String code, TypeOfPlace type, double coordX, double coordY, String provider) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.type = type;
        this.coordX = coordX;
        this.coordY = coordY;
        this.provider = provider;
        this.waitingTime = 0;
    }

    /**
     * getPrimaryText(null) yields text without styling; code keeps the Google place id, and the
     * coordinates stay 0.0.
     */
    public Place(AutocompletePrediction prediction) {
        this.name = prediction.getPrimaryText(null).toString();
        this.code = prediction.getPlaceId();
        this.type = TypeOfPlace.PointOfInterest;
        this.provider = "Google";
        this.waitingTime = 0;
    }

    /**
     * requireNonNull throws NullPointerException when the place has no LatLng; latitude goes to
     * coordX and longitude to coordY.
     */
    public Place(com.google.android.libraries.places.api.model.Place place) {
        this.name = place.getName();
        this.code = place.getId();
        this.coordX = Objects.requireNonNull(place.getLatLng()).latitude;
        this.coordY = Objects.requireNonNull(place.getLatLng()).longitude;
        this.type = TypeOfPlace.PointOfInterest;
        this.provider = "Google";
        this.waitingTime = 0;
    }

    /**
     * Only name and type are set; code and provider stay null, so their getters return "" and
     * equals treats them as empty.
     */
    public Place(String placeName) {
        this.name = placeName;
        this.type = TypeOfPlace.PointOfInterest;
        this.waitingTime = 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public TypeOfPlace getType() {
        return type;
    }

    public void setType(TypeOfPlace type) {
        this.type = type;
    }

    public double getCoordX() {
        return coordX;
    }

    public void setCoordX(double coordX) {
        this.coordX = coordX;
    }

    public double getCoordY() {
        return coordY;
    }

    public void setCoordY(double coordY) {
        this.coordY = coordY;
    }

    public String getProvider() {
        return provider == null ? "" : provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public ArrayList<Message> getMsg() {
        return msg;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    /**
     * Writes the raw fields, not the null-safe getters, and writes type as its ordinal, so type
     * must be non-null here.
     */
    public JSONObject toJSONObject() throws JSONException {

        JSONObject placeJSON = new JSONObject();
        placeJSON.accumulate("id", id);
        placeJSON.accumulate("name", name);
        placeJSON.accumulate("code", code);
        placeJSON.accumulate("type", type.ordinal());
        placeJSON.accumulate("coordX", coordX);
        placeJSON.accumulate("coordY", coordY);
        placeJSON.accumulate("provider", provider);

        return placeJSON;
    }

    /**
     * Like PassingInfo's version but returns "" for null: "ABC_DEF" becomes "DEF", while "_X"
     * stays as is because an underscore at index 0 is ignored.
     */
    public String RemoveTagNames(String name) {
        if (name == null) return "";
        int pos = name.indexOf("_");
        if (pos > 0)
            name = name.substring(pos + 1);
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Name, code and provider go through the null-safe getters on both objects, so a missing
        // one reads as "". The type must be non-null on both.
        if (obj instanceof Place) {
            Place place = (Place) obj;
            return getName().equals(place.getName()) &&
                    getCode().equals(place.getCode()) &&
                    type.ordinal() == place.getType().ordinal() &&
                    getProvider().equals(place.getProvider());
        }
        return false;
    }

    /**
     * For a stop, the stripped name and code each get a capital first letter, so both must be
     * non-empty. Example: name "x_main" and code "x_m1" give "Main [M1]", and texts equal ignoring
     * case give the name alone. A TicketOffice at 1.5, 2.0 gives "1.5, 2.0".
     */
    @Override
    public String toString() {
        String tmpName = RemoveTagNames(name);
        if (tmpName == null) tmpName = "";
        String tmpCode = RemoveTagNames(code);
        if (type == TypeOfPlace.Stop) {
            tmpName = tmpName.substring(0, 1).toUpperCase() + tmpName.substring(1);
            if (tmpCode != null) tmpCode = tmpCode.substring(0, 1).toUpperCase() + tmpCode.substring(1);
        }
        if (type == TypeOfPlace.Stop && !tmpName.equalsIgnoreCase(tmpCode)) {
            return tmpName + " [" + tmpCode + "]";
        } else {
            return (type != TypeOfPlace.PointOfInterest && type != TypeOfPlace.Stop) ? coordX + ", " + coordY : tmpName;
        }
    }
}
