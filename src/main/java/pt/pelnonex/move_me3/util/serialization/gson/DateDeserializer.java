/*
 * Reads Gson strings of the form "/Date(ms)/", with an optional zone offset, into a Date at those
 * epoch milliseconds.
 */
package pt.pelnonex.move_me3.util.serialization.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String dateString = json.getAsString();
        // "/Date(1700000000000+0000)/": the milliseconds, without the time zone offset that may follow
        String timeString = dateString.substring(dateString.indexOf("(")+1, dateString.indexOf(")"));
        // Requiring offset > 0 keeps a leading minus as the sign: "-86400000+0100" is cut at index
        // 9 to -86400000, while "-5000" stays whole.
        int offset = Math.max(timeString.lastIndexOf("+"), timeString.lastIndexOf("-"));
        if (offset > 0) {
            timeString = timeString.substring(0, offset);
        }
        try {
            return new Date(Long.parseLong(timeString));
        } catch (NumberFormatException e) {
            // Only a non-numeric millisecond part becomes JsonParseException, carrying the whole
            // original string.
            throw new JsonParseException(dateString, e);
        }
    }
}
