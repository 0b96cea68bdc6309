/*
 * setUp initialises both components and takes each one's Gson. read parses JSON into Holder, and
 * reread writes that result back out, so a round trip shows what the writer emits. URIs, videos,
 * numbers, booleans and strings are checked against both Gson instances. Dates are checked apart,
 * because the kit reads a Joda DateTime and the other side a java.util.Date.
 */
package tech.cytetro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.cytetro.kit.core.model.YouTubeVideo;

/** The adapters KitComponent's and IQKitComponent's Gson register. */
@RunWith(RobolectricTestRunner.class)
public class GsonAdaptersTest {

    /**
     * Each field type picks one registered adapter. Fields absent from the JSON stay null, and
     * Gson leaves null fields out when it writes.
     */
    static class Holder {
        Uri uri;
        DateTime dateTime;
        Date date;
        Double number;
        Integer count;
        Boolean flag;
        String text;
        YouTubeVideo video;
    }

    private Gson kitGson;
    private Gson iqGson;

    @Before
    public void setUp() {
        TestKit.init("http://127.0.0.1:1/");
        IQKitComponent.init(RuntimeEnvironment.getApplication());
        kitGson = KitComponent.getInstance().getGson();
        iqGson = IQKitComponent.instance().getGson();
    }

    private static Holder read(Gson gson, String json) {
        return gson.fromJson(json, Holder.class);
    }

    private static String reread(Gson gson, String json) {
        return gson.toJson(read(gson, json));
    }

    @Test
    public void urisAndVideos() {
        for (Gson gson : Arrays.asList(kitGson, iqGson)) {
            // The Uri is read from a plain string and written back as the same string.
            assertEquals(Uri.parse("https://example.org/a?b=1"), read(gson, "{\"uri\":\"https://example.org/a?b=1\"}").uri);
            assertEquals("{\"uri\":\"https://example.org/a?b=1\"}", reread(gson, "{\"uri\":\"https://example.org/a?b=1\"}"));
            // The video id is taken from the nested id object and written back flat:
            // {"id":{"videoId":"v1"}} becomes {"videoId":"v1"}.
            assertEquals("{\"video\":{\"videoId\":\"v1\"}}", reread(gson, "{\"video\":{\"id\":{\"videoId\":\"v1\"}}}"));
            // A string where an object is expected gives a null video instead of a failed read.
            assertNull(read(gson, "{\"video\":\"v1\"}").video);
            // A channel or playlist entry has an id without a videoId: no video, the rest still read.
            assertNull(read(gson, "{\"video\":{\"id\":{\"channelId\":\"c1\"}},\"text\":\"t\"}").video);
        }
    }

    @Test
    public void datesInTheirZones() {
        // KitComponent: an offset keeps its instant and reads in UTC-4; plain text is in the default zone.
        final DateTime zoned = read(kitGson, "{\"dateTime\":\"2015-06-01T12:00:00.000+02:00\"}").dateTime;
        assertEquals(new DateTime(2015, 6, 1, 10, 0, DateTimeZone.UTC).getMillis(), zoned.getMillis());
        // 12:00 at +02:00 is 10:00 UTC, which the adapter presents at 06:00 in the -04:00 zone;
        // the written form below shows the same hour and offset.
        assertEquals(6, zoned.getHourOfDay());
        assertEquals("{\"dateTime\":\"2015-06-01T06:00:00.000-04:00\"}",
                reread(kitGson, "{\"dateTime\":\"2015-06-01T12:00:00.000+02:00\"}"));
        // Text without an offset is read in the JVM default zone, which the expected DateTime uses
        // too, so the check holds in any zone.
        assertEquals(new DateTime(2015, 6, 1, 12, 0, 5).getMillis(),
                read(kitGson, "{\"dateTime\":\"2015-06-01 12:00:05\"}").dateTime.getMillis());
        // Text that does not parse as a date gives null instead of an error.
        assertNull(read(kitGson, "{\"dateTime\":\"June\"}").dateTime);

        // IQKitComponent: java.util.Date with an RFC 822 offset, or plain text in the default zone.
        assertEquals(new DateTime(2015, 6, 1, 10, 0, DateTimeZone.UTC).toDate(),
                read(iqGson, "{\"date\":\"2015-06-01T12:00:00.000+0200\"}").date);
        // GregorianCalendar months count from 0, so 5 is June.
        final Date plain = new GregorianCalendar(2015, 5, 1, 12, 0, 5).getTime();
        assertEquals(plain, read(iqGson, "{\"date\":\"2015-06-01 12:00:05\"}").date);
        // Whatever format the writer uses, reading it again must give the same instant.
        assertEquals(plain, read(iqGson, reread(iqGson, "{\"date\":\"2015-06-01 12:00:05\"}")).date);
        assertNull(read(iqGson, "{\"date\":\"June\"}").date);
    }

    @Test
    public void numbersBooleansAndStrings() {
        for (Gson gson : Arrays.asList(kitGson, iqGson)) {
            // The JSON text holds a\\/b, which Gson decodes to a\/b, and the string adapter turns
            // that into a/b. The numeric strings and the number 1 become Double, Integer and true.
            Holder h = read(gson, "{\"number\":\"3.5\",\"count\":\"7\",\"flag\":1,\"text\":\"a\\\\/b\"}");
            assertEquals(Arrays.asList(3.5, 7, true, "a/b"), Arrays.asList(h.number, h.count, h.flag, h.text));
            // "TRUE" reads as true, so the case is ignored, and the text "null" becomes a null
            // String.
            h = read(gson, "{\"number\":2,\"count\":8,\"flag\":\"TRUE\",\"text\":\"null\"}");
            assertEquals(Arrays.asList(2.0, 8, true, null), Arrays.asList(h.number, h.count, h.flag, h.text));
            // Empty and "null" strings give null numbers, while a word other than true gives
            // false, not null. An empty text also reads as null.
            h = read(gson, "{\"number\":\"\",\"count\":\"null\",\"flag\":\"yes\",\"text\":\"\"}");
            assertEquals(Arrays.asList(null, null, false, null), Arrays.asList(h.number, h.count, h.flag, h.text));
            h = read(gson, "{\"flag\":0}");
            assertEquals(false, h.flag);
            assertEquals("{\"flag\":false,\"text\":\"<b>\"}", reread(gson, "{\"flag\":false,\"text\":\"<b>\"}"));
        }
    }
}
