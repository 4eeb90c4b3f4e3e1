/*
 * Read-only record of one payment, mapped from JSON with two renamed keys, plus display helpers
 * for quantity, price and date and two status-driven flags, isClickable and hasIcon. String
 * getters return "" for null, and for status 0 the Multibanco entity alone decides both flags.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentHistoryEntry implements Serializable {

    private final String id;
    @SerializedName("productClassId")
    private final int classId;
    private final String productId;
    private final String paymentId;

    private final String product;
    private final double quantity;
    private final double price;

    /**
     * Seconds since the epoch, since getDateString multiplies by 1000 to get the milliseconds Date
     * expects.
     */
    private final long date; // data pagamento
    private final int status;

    // multibanco
    private final String mbEntity;
    @SerializedName("mbLimitDateTimestamp")
    private final long mbDateLimit;
    private final String mbReference;

    private final boolean canResendInvoice;

    public PaymentHistoryEntry(String id,
                               int classId,
                               String productId,
                               String paymentId,
                               String product,
                               double quantity,
                               double price,
                               long date,
                               int status,
                               String mbEntity,
                               long mbDateLimit,
                               String mbReference,
                               boolean canResendInvoice) {
        this.id = id;
        this.classId = classId;
        this.productId = productId;
        this.paymentId = paymentId;
        this.product = product;
        this.quantity = quantity;
        this.price = price;
        this.date = date;
        this.status = status;
        this.mbEntity = mbEntity;
        this.mbDateLimit = mbDateLimit;
        this.mbReference = mbReference;
        this.canResendInvoice = canResendInvoice;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public int getClassId() {
        return classId;
    }

    public String getProductId() {
        return productId == null ? "" : productId;
    }

    public String getPaymentId() {
        return paymentId == null ? "" : paymentId;
    }

    public String getProduct() {
        return product == null ? "" : product;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Rounds to a whole number using the default locale, e.g. 2.5 gives "3" and 1.4 gives "1".
     */
    public String getQuantityString() {
        return String.format("%.0f", quantity);
    }

    public double getPrice() {
        return price;
    }

    /**
     * Two decimals then a euro sign, e.g. 12.5 gives "12.50 €"; the decimal mark follows the
     * default locale.
     */
    public String getPriceString() {
        return String.format("%.2f", price) + " €";
    }

    public long getDate() {
        return date;
    }

    /**
     * Uses the device's default time zone and locale, so the same entry can print differently on
     * other devices.
     */
    public String getDateString() {
        Date date = new Date(this.date * 1000);
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(date);
    }

    public int getStatus() {
        return status;
    }

    public String getMbEntity() {
        return mbEntity == null ? "" : mbEntity;
    }

    public long getMbDateLimit() {
        return mbDateLimit;
    }

    public String getMbReference() {
        return mbReference == null ? "" : mbReference;
    }

    /**
     * True for status 2 only when an invoice can be resent, for status 4 always, and for status 0
     * only with a non-empty Multibanco entity; any other status gives false.
     */
    public boolean isClickable() {

        return (status == 2 && canResendInvoice) ||
                (status == 4) ||
                (status == 0 && !getMbEntity().isEmpty());
    }

    /**
     * Status 2 shows an icon even when canResendInvoice is false; otherwise a non-empty entity
     * plus clickability is needed, so status 4 with an entity gives true and status 4 without one
     * gives false.
     */
    public boolean hasIcon() {
        return status == 2 || (!getMbEntity().isEmpty() && isClickable());
    }
}
