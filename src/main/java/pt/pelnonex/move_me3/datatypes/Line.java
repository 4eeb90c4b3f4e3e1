/*
 * Gson maps a line's Id, Name, Code, Directions and ReturnName. The getters replace a null name,
 * code or returnName with "", so the comparators never see null strings.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Line {
    @SerializedName(value = "Id")
    private long id;

    @SerializedName(value = "Name")
    private String name;

    @SerializedName(value = "Code")
    private String code;

    @SerializedName(value = "Directions")
    private List<String> directions;

    @SerializedName(value = "ReturnName")
    private String returnName;

    public int compare(Line line2) {
        // Case-insensitive lexical order, so "bus 10" sorts before "Bus 2" because '1' < '2'.
        return getName().compareToIgnoreCase(line2.getName());
    }

    public int compareCode(Line line2) {
        // Same ordering applied to codes: "10" comes before "2".
        return getCode().compareToIgnoreCase(line2.getCode());
    }

    public long getID(){
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getCode() {
        return code == null ? "" : code;
    }

    public List<String> getDirections() {
        // Unlike the string getters, this can return null when the key was absent.
        return directions;
    }

    public String getReturnName() {
        return returnName == null ? "" : returnName;
    }
}
