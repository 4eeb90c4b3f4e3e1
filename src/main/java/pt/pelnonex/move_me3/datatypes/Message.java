/*
 * Message record that Gson fills from capitalised JSON keys, passing the three date strings
 * through DateStringDeserializer. It can be passed between Android components as a Parcelable:
 * writeToParcel writes fields in a fixed order and the Parcel constructor reads them back in that
 * same order. compare orders messages newest first by parsing the creation dates back.
 */
package pt.pelnonex.move_me3.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.pelnonex.move_me3.util.serialization.gson.DateStringDeserializer;

public class Message implements Parcelable {
    @SerializedName(value = "Id")
    private final long id;

    @SerializedName(value = "Provider")
    private final long provider;

    @SerializedName(value = "Line")
    private final long line;

    @SerializedName(value = "Stop")
    private final long stop;

    /**
     * The only field left out of the Parcel, so a Message rebuilt through CREATOR has an empty
     * list here.
     */
    @SerializedName(value = "Platforms")
    private final List<String> platforms = new ArrayList<>();

    @SerializedName(value = "Text")
    private String text;

    @SerializedName(value = "StartDate")
    @JsonAdapter(DateStringDeserializer.class)
    private final String startDate;

    @SerializedName(value = "EndDate")
    @JsonAdapter(DateStringDeserializer.class)
    private final String endDate;

    @SerializedName(value = "CreationDate")
    @JsonAdapter(DateStringDeserializer.class)
    private final String creationDate;

    @SerializedName(value = "Version")
    private final String version;

    @SerializedName(value = "Type")
    private final String type;

    @SerializedName(value = "CreatedBy")
    private final String createdBy;

    @SerializedName(value = "CoordX")
    private final double coordX;

    @SerializedName(value = "CoordY")
    private final double coordY;

    @SerializedName(value = "Radius")
    private final double radius;

    @SerializedName(value = "HttpLink")
    private final String httpLink;

    /**
     * The only constructor reads a Parcel. Each read must match writeToParcel one-to-one in type
     * and position, or every later field shifts.
     */
    protected Message(Parcel in) {
        id = in.readLong();
        provider = in.readLong();
        line = in.readLong();
        stop = in.readLong();
        text = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        creationDate = in.readString();
        version = in.readString();
        type = in.readString();
        createdBy = in.readString();
        coordX = in.readDouble();
        coordY = in.readDouble();
        radius = in.readDouble();
        httpLink = in.readString();
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public long getId() {
        return id;
    }

    public long getProvider() {
        return provider;
    }

    public long getLine() {
        return line;
    }

    public long getStop() {
        return stop;
    }

    public String getText() {
        return text;
    }

    public void setText(String _text) {
        text = _text;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public double getCoordX() {
        return coordX;
    }

    public double getCoordY() {
        return coordY;
    }

    public double getRadius() {
        return radius;
    }

    public String getHttpLink() {
        return httpLink;
    }

    /**
     * Reverses the order of creation dates, read back in the format they were deserialised to, so
     * sorting with it puts the newest first. A null creation date throws.
     */
    public int compare(Message message2) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // The negation flips the order. If this message's date is an earlier day than message2's,
        // compareTo gives a negative number, the negation makes it positive, and the later one
        // sorts first.
        return -df.parse(getCreationDate(), new ParsePosition(0)).compareTo(df.parse(message2.getCreationDate(), new ParsePosition(0)));
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the read contract: long ids, then strings, then doubles, then httpLink.
        // Any change here must be mirrored in the Parcel constructor.
        dest.writeLong(id);
        dest.writeLong(provider);
        dest.writeLong(line);
        dest.writeLong(stop);
        dest.writeString(text);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(creationDate);
        dest.writeString(version);
        dest.writeString(type);
        dest.writeString(createdBy);
        dest.writeDouble(coordX);
        dest.writeDouble(coordY);
        dest.writeDouble(radius);
        dest.writeString(httpLink);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            // Returns an array whose slots are all null, for the framework to fill.
            return new Message[size];
        }
    };

}
