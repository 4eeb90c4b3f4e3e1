/*
 * Gson maps the JSON keys Name and Symbol onto two fields that are exposed only through getters.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

public final class Currency {
    @SerializedName(value = "Name")
    private String name;

    @SerializedName(value = "Symbol")
    private String symbol;

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }
}
