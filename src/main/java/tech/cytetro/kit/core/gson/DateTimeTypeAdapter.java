/*
 * Converts between Date and JSON strings. It writes with the first pattern and reads by trying
 * each pattern in order until one parses. Text that cannot be read is logged and becomes null, so
 * one bad date does not fail the whole parse.
 */
package tech.cytetro.kit.core.gson;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class DateTimeTypeAdapter extends TypeAdapter<Date> {
    private static final String TAG = "DateTimeTypeAdapter";

    /**
     * The formats are built without a locale or time zone, so they use the device defaults. Order
     * matters because index 0 is also the write format.
     */
    private final List<SimpleDateFormat> mFormatters;

    public DateTimeTypeAdapter() {
        final List<SimpleDateFormat> formatters = new ArrayList<>();
        formatters.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
        formatters.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        mFormatters = Collections.unmodifiableList(formatters);
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        // Writes yyyy-MM-dd'T'HH:mm:ss.SSS followed by a numeric offset such as +0100, taken from
        // the default time zone.
        out.value(value == null ? null : mFormatters.get(0).format(value));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        String stringDate;
        try {
            stringDate = in.nextString();

        } catch (IOException e) {
            Log.e(TAG, "could not read date");
            return null;
        }

        // A value with a space instead of the T, and with no milliseconds or offset, fails the
        // first pattern and is parsed by the second.
        for (SimpleDateFormat format : mFormatters) {
            try {
                return format.parse(stringDate);

            } catch (Exception ignore) {
                // we do not fail here
            }
        }

        Log.e(TAG, "could not parse date '" + stringDate + '\'');
        return null;
    }
}
