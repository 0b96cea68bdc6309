/*
 * Runs AIQKit.matchImage against a local recognition service started through TestKit, whose
 * triggers supply pictures with known titles and payloads. await subscribes a TestSubscriber and
 * blocks until the call ends, so each test inspects a finished stream. The tests cover a bitmap
 * match with its upload size, a content URI hit and miss, null results before init, and the
 * headers and cookies sent with requests.
 */
package tech.cytetro.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.net.HttpCookie;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.ISODateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recognition.RecognitionServer;
import rx.Observable;
import rx.observers.TestSubscriber;
import tech.cytetro.kit.core.api.NotFoundException;
import tech.cytetro.kit.core.model.ApiError;

@RunWith(RobolectricTestRunner.class)
public class MatchImageTest {

    private List<RecognitionServer.Trigger> triggers;

    @Before
    public void startLibrary() {
        // Each test starts from a fresh service and an initialised kit, and triggers is read from
        // that service.
        TestKit.init(TestKit.startService());
        triggers = TestKit.service().triggers();
    }

    private static TestSubscriber<AIQKit.MatchResult> await(Observable<AIQKit.MatchResult> call) {
        TestSubscriber<AIQKit.MatchResult> subscriber = new TestSubscriber<>();
        call.subscribe(subscriber);
        // Blocking here, up to 30 seconds, lets the assertions run after the call has ended.
        subscriber.awaitTerminalEvent(30, TimeUnit.SECONDS);
        return subscriber;
    }

    @Test
    public void bitmapIsScaledTo640AndMatchesItsTrigger() {
        RecognitionServer.Trigger trigger = triggers.get(1);
        // 1200 x 900 is 4:3, so scaling its longer side to 640 gives the 640 x 480 checked below.
        Bitmap large = Bitmap.createScaledBitmap(TestKit.picture(trigger), 1200, 900, true);

        TestSubscriber<AIQKit.MatchResult> result = await(AIQKit.matchImage(large));

        result.assertNoErrors();
        AIQKit.MatchResult match = result.getOnNextEvents().get(0);
        assertEquals(trigger.title, match.getTitle());
        assertEquals(trigger.payload, match.getPayload());
        // The matched image is the service base URL plus /triggers/ and the trigger image's file
        // name.
        assertEquals(TestKit.startService() + "/triggers/" + trigger.image.getName(), match.getMatchedImage());
        // the JPEG written for the upload has 640 px on its longest side
        File[] uploads = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("bitmap"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the bounds are decoded, so the size is read without loading any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploads[0].getPath(), bounds);
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
    }

    @Test
    public void contentUriMatchesOrEndsInNotFound() {
        RecognitionServer.Trigger trigger = triggers.get(3);
        TestSubscriber<AIQKit.MatchResult> hit = await(AIQKit.matchImage(TestKit.contentUri(TestKit.picture(trigger))));
        hit.assertNoErrors();
        assertEquals(trigger.title, hit.getOnNextEvents().get(0).getTitle());

        TestSubscriber<AIQKit.MatchResult> miss = await(AIQKit.matchImage(TestKit.contentUri(TestKit.unknownPicture())));
        // An unknown picture ends the stream with NotFoundException, which ApiError.fromError
        // turns into an error object.
        miss.assertError(NotFoundException.class);
        ApiError error = ApiError.fromError(miss.getOnErrorEvents().get(0));
        assertNotNull(error);
        assertTrue(error.isError());
    }

    @Test
    public void noCallBeforeInit() {
        TestKit.reset();
        // After reset, both overloads return null instead of an Observable, so no request is made.
        assertNull(AIQKit.matchImage(TestKit.unknownPicture()));
        assertNull(AIQKit.matchImage(TestKit.contentUri(TestKit.unknownPicture())));
    }

    @Test
    public void requestsCarryHeadersAndKeptCookies() {
        // The Android id set here must come back as the IQ-DEVICE-ID header.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        TestKit.init(TestKit.startService());
        await(AIQKit.matchImage(TestKit.unknownPicture()));
        Headers first = TestKit.service().lastHeaders();
        assertEquals("test-app", first.getFirst("IQ-APP-ID"));
        assertEquals("device-42", first.getFirst("IQ-DEVICE-ID"));
        assertEquals(RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.toString(),
                first.getFirst("IQ-LOCALE"));
        // parseDateTime throws if IQ-ISO-DATE is not an ISO date, so this line works as an
        // assertion.
        ISODateTimeFormat.dateTimeParser().parseDateTime(first.getFirst("IQ-ISO-DATE"));
        List<HttpCookie> kept = App.getInstance().getComponent().getCookieStore().getCookies();
        // The first response must leave exactly one cookie in the component's store.
        assertEquals(1, kept.size());

        // after a restart the cookie the service set comes back from PersistentCookieStore
        TestKit.init(TestKit.startService());
        await(AIQKit.matchImage(TestKit.picture(triggers.get(0))));
        // String.valueOf turns the Cookie header list, or null, into text, and the check is a
        // substring match on the first kept cookie.
        assertTrue(String.valueOf(TestKit.service().lastHeaders().get("Cookie")).contains(kept.get(0).toString()));
    }
}
