/*
 * Gson adapter for Joda DateTime that holds an ordered list of formatters. The first formatter is
 * used for all writing and is tried first when reading, and the second is a fallback. Input that
 * cannot be read or parsed is logged and becomes null instead of failing the whole document.
 */
package tech.cytetro.kit.core.converter;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Gson TypeAdapter for Joda-Time
 * DateTime
 */
public final class DateTimeTypeAdapter extends TypeAdapter<DateTime> {

    private final List<DateTimeFormatter> formatters;

    public DateTimeTypeAdapter() {
        final List<DateTimeFormatter> formatters = new ArrayList<>();
        // withZone fixes the UTC-4 offset: printed values are shifted to it before formatting, and
        // parsed values keep the instant given by the text's own offset but come back in this
        // zone.
        formatters.add(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
                .withZone(DateTimeZone.forOffsetHours(-4)));
        // This pattern carries no zone, so such text is read in Joda's default zone.
        formatters.add(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
        this.formatters = Collections.unmodifiableList(formatters);
    }

    @Override public void write(JsonWriter out, DateTime value) throws IOException {
        // A null DateTime is written as JSON null.
        out.value(value == null ? null : formatters.get(0).print(value));
    }

    @Override public DateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final String raw;
        try {
            // Only IOExceptions from reading are caught here and turned into a null result.
            raw = in.nextString();
        } catch (IOException e) {
            Log.e("DateTimeTypeAdapter", "could not read date");
            return null;
        }
        for (DateTimeFormatter formatter : formatters) {
            try {
                // The first formatter that parses the whole string wins, and a failure simply
                // falls through to the next one.
                return formatter.parseDateTime(raw);
            } catch (Exception e) {
                // try the next format
            }
        }
        Log.e("DateTimeTypeAdapter", "could not parse date '" + raw + "'");
        return null;
    }
}
