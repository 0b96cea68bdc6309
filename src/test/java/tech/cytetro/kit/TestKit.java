package tech.cytetro.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import recognition.RecognitionServer;

/**
 * Test helper: the library keeps its component in statics that live as long as Robolectric's
 * sandbox, so each test starts the library anew for its own application.
 */
public final class TestKit {

    private static RecognitionServer service;
    private static int uris;

    private TestKit() {
    }

    /** Starts the recognition stand-in (stubs/recognition) on a free port once per sandbox; its URL. */
    public static String startService() {
        return service().url();
    }

    /** The running stand-in: triggers(), lastHeaders(), loggedMatches(). */
    public static synchronized RecognitionServer service() {
        if (service == null) {
            service = RecognitionServer.start(0);
        }
        return service;
    }

    /** The catalogue picture of a trigger, as the camera or gallery would hand it over. */
    public static Bitmap picture(RecognitionServer.Trigger trigger) {
        return BitmapFactory.decodeFile(trigger.image.getPath());
    }

    /** A picture that matches no trigger: grey with an orange band across its middle. */
    public static Bitmap unknownPicture() {
        int[] pixels = new int[120 * 90];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i / 120 >= 30 && i / 120 < 60) ? 0xffffa500 : Color.GRAY;
        }
        return Bitmap.createBitmap(pixels, 120, 90, Bitmap.Config.ARGB_8888);
    }

    /** A content Uri whose stream (each time it is opened) is the bitmap as a PNG. */
    public static Uri contentUri(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://tech.cytetro.kit.test/images/" + (++uris));
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    public static void reset() {
        clear(App.class, "instance");
        clear(KitComponent.class, "instance");
        clear(IQKitComponent.class, "sInstance");
        clear(AIQKit.class, "mContext");
    }

    /** Starts the library as an app does, against the given service URL. */
    public static void init(String apiUrl) {
        reset();
        AIQKit.init(RuntimeEnvironment.getApplication(), "test-app", "test-key", apiUrl);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
