/*
 * Holds one contract read from JSON, where Gson maps fromTimestamp and toTimestamp onto the two
 * validity fields. It also turns raw values into display text: dash-prefixed names are trimmed to
 * their second segment, and second-based timestamps are formatted as day-month-year. The qrCode
 * string is rendered into a QR bitmap on first request and then cached.
 */
package pt.pelnonex.move_me3.datatypes;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Contract {
    private int classId;
    private String tariff;
    private String origin;
    private String destination;
    private String zone;
    private int currentQuantity;
    @SerializedName("fromTimestamp")
    private long validityStart;
    @SerializedName("toTimestamp")
    private long validityEnd;
    private String qrCode;
    /**
     * Kept as an int, not a boolean; the getter hands back the raw number.
     */
    private int isDisabled;
    private boolean isOpen;
    /**
     * Cache filled lazily by getQrCodeBitmap; it stays null until the first successful encode.
     */
    private Bitmap qrCodeBitmap;

    public int getClassId() {
        return classId;
    }

    public String getTariff() {
        return tariff;
    }

    public String getOrigin() {
        return origin;
    }

    public String getOriginString(){
        // Splits on "-" and returns only the second piece: "12-Centre" gives "Centre", and "A-B-C"
        // gives "B". Null, or a value with no dash, is returned unchanged.
        if(origin==null || origin.split("-").length<=1){
            return origin;
        }
        return origin.split("-")[1];
    }

    public String getDestination() {
        return destination;
    }

    public String getDestinationString(){
        // Same trimming rule as getOriginString, applied to destination.
        if(destination==null || destination.split("-").length<=1){
            return destination;
        }
        return destination.split("-")[1];
    }

    public String getZone() {
        return zone;
    }

    public String getZoneString(){
        // Same trimming rule again, applied to zone.
        if(zone==null || zone.split("-").length<=1){
            return zone;
        }
        return zone.split("-")[1];
    }

    public int getCurrentQuantity() {
        return currentQuantity;
    }

    public long getValidityStart() {
        return validityStart;
    }

    public String getValidityStartString() {
        // Timestamps are in seconds, and multiplying by 1000L gives the milliseconds Date expects,
        // so 86400 becomes 86400000, one day after the epoch. The formatter uses the default time
        // zone, so the printed day depends on it.
        Date date = new Date(validityStart*1000L);
        // A new formatter on each call means no SimpleDateFormat instance is shared between calls.
        SimpleDateFormat simple_date_format = new SimpleDateFormat("dd-MM-yyyy");

        return simple_date_format.format(date);
    }

    public long getValidityEnd() {
        return validityEnd;
    }

    public String getValidityEndString() {
        Date date = new Date(validityEnd*1000L);
        SimpleDateFormat simple_date_format = new SimpleDateFormat("dd-MM-yyyy");

        return simple_date_format.format(date);
    }

    public String getQrCode() {
        return qrCode;
    }

    public int getIsDisabled() {
        return isDisabled;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public Bitmap getQrCodeBitmap() {
        // If an earlier encode failed, the field is still null, so every call tries encoding
        // again.
        if(qrCodeBitmap == null)
            encodeQrCode();
        return qrCodeBitmap;
    }

    private void encodeQrCode() {
        try{
            BarcodeEncoder enc = new BarcodeEncoder();
            // Encodes a 230 by 230 pixel QR image. Any exception the encoder throws is caught and
            // discarded, leaving qrCodeBitmap null.
            qrCodeBitmap=enc.encodeBitmap(qrCode, BarcodeFormat.QR_CODE, 230, 230);
        }
        catch(Exception ignored){ }
    }
}
