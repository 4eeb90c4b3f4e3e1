/*
 * Gson deserializer that turns a JSON string holding epoch milliseconds inside parentheses into a
 * medium-style date string in the device's default locale.
 */
package pt.pelnonex.move_me3.util.serialization.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateStringDeserializer implements JsonDeserializer<String> {
    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String dateString = json.getAsString();
        // Takes the text between the first "(" and the first ")", so "x(1500)" yields "1500". With
        // no ")" substring throws, and text that is not all digits makes parseLong throw.
        String timeString = dateString.substring(dateString.indexOf("(")+1, dateString.indexOf(")"));
        long timeL = Long.parseLong(timeString);
        Date timeD = new Date(timeL);
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return df.format(timeD);
    }
}
