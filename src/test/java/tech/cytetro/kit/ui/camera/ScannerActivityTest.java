/*
 * Drives the scanner screen end to end under Robolectric. open builds the screen from the intent
 * AIQKit.startScanner sends and attaches the shadow camera. Tests then push NV21 preview frames,
 * accelerometer readings and touch events into it, and pump the main looper until a result screen
 * starts or a view changes. The recognition service started in setUp supplies the catalogue
 * triggers whose barcodes and pictures the frames show. Tests that use await, awaitStarted, frame
 * or tapScan call open first, since these read the activity and camera fields it sets.
 */
package tech.cytetro.kit.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import recognition.RecognitionServer;
import tech.cytetro.kit.AIQKit;
import tech.cytetro.kit.R;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.core.model.SearchResult;

/** The scanner screen as AIQKit.startScanner opens it, with Robolectric's camera as the device. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * The recognition service TestKit started for this test; its triggers list is the catalogue
     * that frames and picked images are matched against.
     */
    private RecognitionServer service;
    private IqKitScannerActivity activity;
    /**
     * Read from CameraView's own field by reflection, so frames fed here go through the same
     * camera the screen uses.
     */
    private Camera camera;

    @Before
    public void setUp() {
        // Camera and storage permissions are granted before any screen is built, so the scanner's
        // permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // TestKit is initialised with a freshly started service, and the service field then refers
        // to that same instance.
        TestKit.init(TestKit.startService());
        service = TestKit.service();
    }

    /** Opens the screen with a back camera (or none) and hands its preview the surface texture. */
    private void open(boolean withCamera) {
        // Camera info is cleared first so a back camera registered by an earlier test cannot carry
        // into open(false); when asked for, camera id 0 is the only camera registered.
        ShadowCamera.clearCameraInfo();
        if (withCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }
        // A plain host activity launches the scanner through the public entry point, and the
        // intent it records is what builds the scanner, so any extras the kit adds are present.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AIQKit.startScanner(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<IqKitScannerActivity> controller = Robolectric.buildActivity(IqKitScannerActivity.class, intent).create();
        activity = controller.get();
        // The accelerometer is registered after create but before start and resume, so it exists
        // when those later lifecycle steps run.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.start().postCreate(null).resume().visible();
        CameraView cameraView = activity.findViewById(R.id.cameraView);
        // Robolectric never makes a TextureView's surface available on its own, so the callback is
        // called by hand with the view's current size; the camera is read only afterwards.
        cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), cameraView.getWidth(), cameraView.getHeight());
        camera = ReflectionHelpers.getField(cameraView, "camera");
    }

    /** Runs the main looper (animations, Rx, barcode results) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds, about 20 s of looper time. Each round advances the main looper by
        // 100 ms and sleeps 20 ms of real time, so work on background threads can post its
        // results. The final assert turns a timeout into a failure rather than a quiet return.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Feeds the preview frame, if any (CameraView passes at most one each 500 ms to the decoder), and
     * runs the main looper until a screen starts.
     */
    private Intent awaitStarted(byte[] frame) throws Exception {
        // The frame is fed again every round because one frame may be dropped by the 500 ms limit.
        // Only the next started activity is checked; 200 rounds without one fail the test.
        for (int i = 0; i < 200; i++) {
            if (frame != null) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        throw new AssertionError("no screen started");
    }

    /**
     * A recognised item opens the search result screen, with the SearchResult as a Parceler parcel
     * under searchResult; its trigger id names the catalogue entry that matched.
     */
    private static String shownTrigger(Intent intent) {
        assertEquals("tech.cytetro.kit.core.action.ACTION_SEARCH_RESULT_ACTIVITY", intent.getAction());
        SearchResult result = Parcels.unwrap(intent.getParcelableExtra("searchResult"));
        return result.getTriggerId();
    }

    /** An NV21 frame of the preview size showing the picture. */
    private byte[] frame(Bitmap picture) {
        // The frame has the preview size the camera parameters report: width*height luminance
        // bytes, then width*height/2 chroma bytes. For a 640x480 preview that is 307200 + 153600 =
        // 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] pixels = new int[w * h];
        // The picture is scaled to the preview size and read as ARGB ints, row by row.
        Bitmap.createScaledBitmap(picture, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Luminance uses the integer BT.601 formula. White (255,255,255) gives
                // ((220*255+128)>>8)+16 = 219+16 = 235, and black gives 16.
                int c = pixels[j * w + i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                nv21[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // NV21 keeps one chroma pair per 2x2 block, taken here from the block's top-left
                // pixel. Rows j and j+1 share the chroma row that starts at w*h + (j>>1)*w.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int k = w * h + (j >> 1) * w + i;
                    // V comes before U in each pair, as NV21 orders them. A grey pixel gives 128
                    // for both; for white, (0*255+128)>>8 = 0, plus 128.
                    nv21[k] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[k + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /** An accelerometer reading; SensorObserver skips the first one after it starts. */
    private void accelerate(long timestamp, float x) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The reading goes to every listener registered with the shadow SensorManager. z carries
        // gravity, so only x differs between steady and unsteady readings.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(timestamp).setValues(new float[]{x, 0f, SensorManager.GRAVITY_EARTH}).build());
    }

    private void tapScan() {
        View scan = activity.findViewById(R.id.ibScan);
        long now = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart at (5,5), sent as touch events, go through the button's
        // touch handling as a finger would. The cancel test replaces the up with ACTION_CANCEL.
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void barcodeInPreviewOpensResult() throws Exception {
        open(true);
        // The first trigger's barcode is drawn as a 400x200 EAN-13 in the middle of a frame of the
        // preview size.
        RecognitionServer.Trigger red = service.triggers().get(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix bars = new MultiFormatWriter().encode(red.barcode, BarcodeFormat.EAN_13, 400, 200);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // bx and by are the pixel's position inside the centred symbol. For a 640x480
                // preview the symbol spans x 120..519 and y 140..339; everything outside it stays
                // white.
                int bx = x - (size.width - 400) / 2, by = y - (size.height - 200) / 2;
                boolean black = bx >= 0 && by >= 0 && bx < 400 && by < 200 && bars.get(bx, by);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        }
        // Chroma bytes of 128 carry no colour, so the frame is pure grey luminance.
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);

        // The same frame is fed every round until the result screen starts, and that screen must
        // name the red trigger.
        assertEquals(red.id, shownTrigger(awaitStarted(frame)));
    }

    @Test
    public void tappedScanFindsCataloguePictureAndUnknownShowsNotFound() throws Exception {
        open(true);
        final SearchingOverlayLayout searching = activity.findViewById(R.id.searchingOverlayLayout);
        RecognitionServer.Trigger blue = service.triggers().get(1);

        // The tap arms one scan. awaitStarted then feeds the blue trigger's catalogue picture
        // until its result screen opens, after which the searching animation must be over.
        tapScan();
        assertEquals(blue.id, shownTrigger(awaitStarted(frame(TestKit.picture(blue)))));
        assertFalse(searching.isShowingAnimation());

        // A second scan uses a picture that matches no trigger. One frame is enough: the not-found
        // layout shows with its title, and no screen starts.
        tapScan();
        shadowOf(camera).invokePreviewCallback(frame(TestKit.unknownPicture()));
        final View notFound = activity.findViewById(R.id.llErrorLayout);
        await(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.scanner_not_found_title),
                ((TextView) activity.findViewById(R.id.txtSearching)).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Back from not-found stops the animation and hides the error layout again.
        activity.findViewById(R.id.btnBack).performClick();
        assertFalse(searching.isShowingAnimation());
        assertEquals(View.GONE, notFound.getVisibility());
    }

    @Test
    public void noFrameIsTakenWhileTheDeviceIsUnsteady() {
        open(true);
        SearchingOverlayLayout searching = activity.findViewById(R.id.searchingOverlayLayout);
        byte[] frame = frame(TestKit.unknownPicture());
        // The reading at 1 is the one SensorObserver skips; the 30 m/s² reading at 2 marks the
        // device unsteady.
        accelerate(1, 0f);
        accelerate(2, 30f);
        // The tap happens while the device is unsteady, so the frame that follows starts no
        // search.
        tapScan();
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(searching.isShowingAnimation());

        // A steady reading lets the next frame through. The tap made while unsteady is still
        // pending, so the search starts without another tap.
        accelerate(3, 0f);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(searching.isShowingAnimation());
    }

    /** A cancelled press, or a press on the button in tutorial mode, starts no scan. */
    @Test
    public void cancelledPressAndTutorialModeScanNothing() {
        open(true);
        SearchingOverlayLayout searching = activity.findViewById(R.id.searchingOverlayLayout);
        View scan = activity.findViewById(R.id.ibScan);
        byte[] frame = frame(TestKit.unknownPicture());
        long now = SystemClock.uptimeMillis();
        // ACTION_CANCEL ends the press instead of an up. A second of looper time then passes, so
        // any delayed work from the press has run before the frame arrives.
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        scan.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(searching.isShowingAnimation());

        ((ScannerOverlayLayout) activity.findViewById(R.id.scannerOverlayLayout)).setTutorialMode();
        tapScan();
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(searching.isShowingAnimation());
    }

    /**
     * Runs the main looper's messages in order for that long: idleFor goes on for as long as any
     * animation runs.
     */
    private static void runFor(long millis) {
        // For runFor(100) with a task due at 40 ms, runOneTask runs that task. With nothing due
        // before 100 ms (a next time of 0 means nothing is queued), idleFor covers the rest of the
        // time in one step.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) {
                main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            } else {
                main.runOneTask();
            }
        }
    }

    /** Torn down, or started anew, before its search, the searching animation asks for none, or one. */
    @Test
    public void searchingAnimationStoppedMidwayAsksForNoExtraSearch() {
        open(true);
        SearchingOverlayLayout searching = activity.findViewById(R.id.searchingOverlayLayout);
        // A one-element array lets the anonymous listener count searches.
        final int[] searches = {0};
        SearchingOverlayLayout.SearchingOverlayLayoutInterface listener = new SearchingOverlayLayout.SearchingOverlayLayoutInterface() {
            @Override
            public void onShouldStartSearchAPI() {
                searches[0]++;
            }

            @Override
            public void onBackFromSearchingView() {
            }
        };
        // Torn down in the flash (its first 400 ms) or the shrink (the 300 ms after); the search
        // would start when the shrink ends.
        for (int millis : new int[] {100, 550}) {
            searching.startSearchingAnimation(TestKit.unknownPicture(), listener);
            runFor(millis);
            // The layout is torn down mid-animation, then a full second passes so any leftover
            // callback has time to fire.
            searching.destroyLayout();
            runFor(1000);
        }
        assertEquals(0, searches[0]);

        // Starting again 100 ms into a run replaces that run. Only one of the two runs reaches the
        // end of its shrink, so exactly one search is asked for.
        searching.startSearchingAnimation(TestKit.unknownPicture(), listener);
        runFor(100);
        searching.startSearchingAnimation(TestKit.unknownPicture(), listener);
        runFor(1000);
        assertEquals(1, searches[0]);
        searching.destroyLayout();
    }

    /** The newest MediaStore image, for the gallery thumbnail. */
    public static class Media extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query reads it on every call.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row of five values, in the order of the projection the screen asks for.
            // MatrixCursor.addRow rejects a row whose length differs from the projection, so a
            // change to that projection must be matched here.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, image.getPath(), "Camera", 1L, "image/png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type and write methods return null or 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryThumbnailShowsAndPickIsSearched() throws Exception {
        // The red trigger's image becomes the newest MediaStore image, giving the gallery
        // thumbnail a file to show.
        RecognitionServer.Trigger red = service.triggers().get(0);
        Media.image = red.image;
        // Registering under MediaStore.AUTHORITY sends the screen's MediaStore queries to Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        open(true);
        // Idling lets the thumbnail load finish before its drawable is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) activity.findViewById(R.id.civGallery)).getDrawable());

        RecognitionServer.Trigger green = service.triggers().get(2);
        // Tapping the thumbnail asks for a picked image of any type from the external images
        // collection.
        activity.findViewById(R.id.civGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        // The pick returns the green trigger's picture as a content URI. No preview frames are
        // needed, so awaitStarted gets null and only pumps the looper.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(TestKit.contentUri(TestKit.picture(green))));
        assertEquals(green.id, shownTrigger(awaitStarted(null)));
    }

    @Test
    public void flashCyclingSkipsAutoOnAndRedEye() {
        open(true);
        // The supported modes are set after open, so the flash cycle is worked out from this list.
        // Clicks then go off, torch, off, never landing on auto, on or red-eye.
        shadowOf(camera.getParameters()).setSupportedFlashModes("auto", "on", "off", "torch", "red-eye");
        View flash = activity.findViewById(R.id.btnFlash);

        flash.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraErrorIsShown() {
        // With no camera registered, open leaves an error dialog showing the camera error message,
        // and the activity stays open behind it.
        open(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.scanner_camera_error), message.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
