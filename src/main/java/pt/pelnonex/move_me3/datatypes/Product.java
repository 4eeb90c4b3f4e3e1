/*
 * Describes one product that can be bought, with its purchase limits, unit price and validity
 * window. Two mutable fields, amountToBuy and isSelected, hold the user's current choice. Gson
 * maps the quantity, price and timestamp keys through SerializedName, and the fields without that
 * annotation use their own names. The ...String getters turn raw values into display text: the
 * label after the first hyphen, the price in whole currency units, and the validity instants as
 * day-month-year dates.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Product {
    private final int classId;
    private final String productId;
    private final String tariff;
    private final String origin;
    private final String destination;
    private final String zone;
    private final int currentQuantity;
    @SerializedName("minQuantity")
    private int buyMin;
    @SerializedName("maxQuantity")
    private int buyMax;
    @SerializedName("incQuantity")
    private int buyIncrement;
    @SerializedName("unitPrice")
    private double unitaryPrice;
    @SerializedName("fromTimestamp")
    private long validityStart;
    @SerializedName("toTimestamp")
    private long validityEnd;
    /**
     * Starts at buyMin when the object is built through the constructor. setAmountToBuy stores any
     * value as given and applies no buyMin, buyMax or buyIncrement rule.
     */
    private int amountToBuy;
    private boolean isSelected;

    public Product(int classId, String productId, String tariff, String origin, String destination, String zone, int currentQuantity, int buyMin, int buyMax, int buyIncrement, double unitaryPrice, long validityStart, long validityEnd) {
        this.classId = classId;
        this.productId = productId;
        this.tariff = tariff;
        this.origin = origin;
        this.destination = destination;
        this.zone = zone;
        this.currentQuantity = currentQuantity;
        this.buyMin = buyMin;
        this.buyMax = buyMax;
        this.buyIncrement = buyIncrement;
        this.unitaryPrice = unitaryPrice;
        this.validityStart = validityStart;
        this.validityEnd = validityEnd;
        this.amountToBuy = buyMin;
        this.isSelected = false;
    }

    public int getClassId() {
        return classId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTariff() {
        return tariff;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * Splits on "-" and returns the second piece, so "12-Lisboa" gives "Lisboa" and "A-B-C" gives
     * "B". A null value or one with no hyphen comes back unchanged. "X-" also comes back
     * unchanged, because split drops the trailing empty piece and leaves a length of 1.
     */
    public String getOriginString() {
        if (origin != null && origin.split("-").length > 1)
            return origin.split("-")[1];
        else
            return origin;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Applies the same hyphen rule as getOriginString to destination.
     */
    public String getDestinationString() {
        if (destination != null && destination.split("-").length > 1)
            return destination.split("-")[1];
        else
            return destination;
    }

    public String getZone() {
        return zone;
    }

    /**
     * Applies the same hyphen rule to zone.
     */
    public String getZoneString() {
        if (zone != null && zone.split("-").length > 1)
            return zone.split("-")[1];
        else
            return zone;
    }

    public int getCurrentQuantity() {
        return currentQuantity;
    }

    public String getCurrentQuantityString() {
        return String.valueOf(currentQuantity);
    }

    public int getBuyMin() {
        return buyMin;
    }

    public int getBuyMax() {
        return buyMax;
    }

    public int getBuyIncrement() {
        return buyIncrement;
    }

    public double getUnitaryPrice() {
        return unitaryPrice;
    }

    public String getPriceString() {
        // unitaryPrice is in hundredths, so 150 becomes "1.50". String.format uses the default
        // locale, so the decimal separator may be a comma.
        String price = String.format("%.2f", getUnitaryPrice() / (double) 100);
        // Appends a space and a currency sign.
        price = price + " \u20AC";
        return price;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public String getValidityStartString() {
        // validityStart is in seconds, and multiplying by 1000 in long arithmetic gives the
        // milliseconds Date expects. SimpleDateFormat uses the device's default time zone, so the
        // day shown depends on it.
        Date date = new Date(validityStart * 1000);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        return format.format(date);
    }

    public long getValidityEnd() {
        return validityEnd;
    }

    public String getValidityEndString() {
        // Uses the same seconds-to-milliseconds conversion and time-zone dependence as
        // getValidityStartString.
        Date date = new Date(validityEnd * 1000);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        return format.format(date);
    }

    public int getAmountToBuy() {
        return amountToBuy;
    }

    public void setAmountToBuy(int amountToBuy) {
        this.amountToBuy = amountToBuy;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
