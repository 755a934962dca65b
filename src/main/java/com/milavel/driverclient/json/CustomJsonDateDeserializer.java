/*
 * Turns JSON text into java.util.Date values for Jackson 1.x, accepting either a whole number read
 * as epoch milliseconds or a formatted timestamp. The Jackson hook delegates to the zone-free
 * parser, and a sibling method handles strings that carry a numeric zone offset.
 */
package com.milavel.driverclient.json;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CustomJsonDateDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // For a numeric JSON token this yields its digits, so it takes the epoch path.
        final String text = jsonParser.getText();
        return getDateFromStringExcludeTimezone(text);
    }

    public static Date getDateFromStringWithTimezone(String val) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;
        try {
            // Numeric text is tried first, so "1500" becomes 1500 ms after the epoch and only
            // non-numbers reach the pattern.
            long timestamp = Long.parseLong(val);
            date = new Date(timestamp);
        } catch (NumberFormatException ex) {
            try {
                date = sdf.parse(val);
            } catch (ParseException e) {
                // Unparseable text escapes unchecked, wrapping the ParseException.
                throw new RuntimeException(e);
            }
        }
        return date;

    }

    public static Date getDateFromStringExcludeTimezone(String val) {
        // With no zone in the pattern, parsing uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            long timestamp = Long.parseLong(val);
            date = new Date(timestamp);
        } catch (NumberFormatException ex) {
            try {
                date = sdf.parse(val);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return date;

    }

}
