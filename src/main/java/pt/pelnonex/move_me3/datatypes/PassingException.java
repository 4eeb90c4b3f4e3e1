/*
 * Read-only identifier and text pair, filled from the JSON keys "Identifier" and "Text" or rebuilt
 * from a Parcel, and carried inside PassingInfo's exceptions list.
 */
package pt.pelnonex.move_me3.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PassingException implements Parcelable {

    @SerializedName("Identifier")
    private final String identifier;

    @SerializedName("Text")
    private final String text;

    /**
     * Reads identifier then text, the order writeToParcel writes them; changing one side alone
     * would swap the two values. No other constructor exists, so apart from unparcelling,
     * instances come from reflective JSON mapping.
     */
    protected PassingException(Parcel in) {
        identifier = in.readString();
        text = in.readString();
    }

    public static final Creator<PassingException> CREATOR = new Creator<PassingException>() {
        @Override
        public PassingException createFromParcel(Parcel in) {
            return new PassingException(in);
        }

        @Override
        public PassingException[] newArray(int size) {
            return new PassingException[size];
        }
    };

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(text);
    }
}
