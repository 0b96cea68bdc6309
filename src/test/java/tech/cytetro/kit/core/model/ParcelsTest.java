/*
 * Checks that model classes survive Parceler wrapping and an Android Parcel round trip with their
 * fields intact. roundTrip wraps a value, writes it to a Parcel, rewinds, rebuilds it through the
 * wrapper's CREATOR and unwraps it, insisting the result is a distinct object. Several values are
 * built from JSON with Gson so their serialized field names are exercised too, and fields outside
 * the JSON are set by hand.
 */
package tech.cytetro.kit.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    /** Wraps with Parcels, writes to an Android Parcel, reads through the CREATOR and unwraps. */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws Exception {
        final Parcelable wrapped = Parcels.wrap(value);
        final Parcel parcel = Parcel.obtain();
        wrapped.writeToParcel(parcel, 0);
        // Reading must start from the beginning; without the rewind createFromParcel would read
        // from the end of the written data.
        parcel.setDataPosition(0);
        // The wrapper's concrete class is not named here, so its CREATOR is fetched by reflection.
        final Object creator = wrapped.getClass().getField("CREATOR").get(null);
        final T copy = (T) Parcels.unwrap((Parcelable) ((Parcelable.Creator<?>) creator).createFromParcel(parcel));
        parcel.recycle();
        // Proves the value was rebuilt from the parcel rather than handed back.
        assertNotSame(value, copy);
        return copy;
    }

    @Test
    public void searchResult() throws Exception {
        final SearchResult result = new Gson().fromJson("{\"payload\":\"p\",\"html\":\"<p>\",\"matched_url\":\"m\","
                + "\"searchbar_title\":\"T\",\"trigger_id\":\"t1\",\"frame\":3,\"trigger_type\":\"6\"}", SearchResult.class);
        result.setFavourite(true);
        // Favourite and last-updated date are not in the JSON, so setting them checks that
        // hand-set fields travel as well.
        result.setLastUpdatedDate(new Date(1000L));

        final SearchResult copy = roundTrip(result);
        assertEquals(Arrays.asList("p", "<p>", "m", "T", "t1", 3, SearchResult.TriggerType.PDF, true, new Date(1000L)),
                Arrays.asList(copy.getPayload(), copy.getHtml(), copy.getMatchedUrl(), copy.getSearchbarTitle(),
                        copy.getTriggerId(), copy.getFrame(), copy.getTriggerType(), copy.isFavourite(), copy.mLastUpdatedDate));
        // An empty SearchResult keeps frame and trigger type null after the round trip instead of
        // taking defaults.
        final SearchResult bare = roundTrip(new SearchResult());
        assertNull(bare.getFrame());
        assertNull(bare.getTriggerType());
    }

    @Test
    public void eventAndEventList() throws Exception {
        final Event event = new Event("iqnect_ui", "tap", "scan", 4L);
        final Event copy = roundTrip(event);
        assertEquals(Arrays.asList("iqnect_ui", "tap", "scan", 4L, event.getDate()),
                Arrays.asList(copy.getCategory(), copy.getAction(), copy.getLabel(), copy.getValue(), copy.getDate()));
        // An event built from category and action alone has a null value, and that null survives.
        assertNull(roundTrip(new Event("c", "a")).getValue());

        // The same event twice comes back as one shared instance.
        final EventList list = new EventList();
        list.addEvent(event);
        list.addEvent(event);
        list.addEvent(new Event("c", "a"));
        final EventList listCopy = roundTrip(list);
        // All three entries come back, the repeated one included, so the list is not deduplicated.
        assertEquals(3, listCopy.mEvents.size());
        assertSame(listCopy.mEvents.get(0), listCopy.mEvents.get(1));
        assertEquals("tap", listCopy.mEvents.get(0).getAction());
        assertEquals("a", listCopy.mEvents.get(2).getAction());
    }

    @Test
    public void regionAndCoupon() throws Exception {
        final Region region = new Gson().fromJson("{\"regionID\":\"r1\",\"UUID\":\"u1\"}", Region.class);
        // Region.toString joins regionID and UUID with a colon, so r1 and u1 give "r1:u1".
        assertEquals("r1:u1", roundTrip(region).toString());

        final Coupon coupon = new Gson().fromJson("{\"coupon_id\":1,\"coupon_user_id\":2,\"title\":\"T\",\"subtitle\":\"S\","
                + "\"url\":\"u\",\"img_preview\":\"p\",\"img_fullsize\":\"f\"}", Coupon.class);
        final Coupon copy = roundTrip(coupon);
        // The two ids come back as Integer 1 and 2, matching the boxed values in the expected
        // list.
        assertEquals(Arrays.asList(1, 2, "T", "S", "u", "p", "f"), Arrays.asList(copy.getId(), copy.getCouponUserId(),
                copy.getTitle(), copy.getSubtitle(), copy.getUrl(), copy.getImagePreview(), copy.getImageFullsize()));
    }
}
