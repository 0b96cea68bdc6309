package tech.cytetro.kit.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import tech.cytetro.kit.TestKit;

/** CameraView's preview-size choice and tap-to-focus rectangle, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    @Before
    public void setUp() {
        TestKit.init("http://localhost/");
    }

    /** A back camera mounted at the orientation, offering the preview sizes (width, height pairs). */
    private static void camera(int orientation, int... sizes) {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        camera.release();
    }

    /** A view of that size, started in portrait, once its surface texture is there. */
    private static CameraView started(int width, int height) {
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, width, height);
        view.start(Surface.ROTATION_0);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        return view;
    }

    private static String previewSize(CameraView view) {
        Camera camera = org.robolectric.util.ReflectionHelpers.getField(view, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    @Test
    public void previewSizeFollowsTheViewsShape() {
        // Same ratio and nearest long side; 1280x720 has the ratio but falls more than 30% short.
        camera(90, 1280, 720, 2560, 1440, 1920, 1080, 800, 600);
        assertEquals("1920x1080", previewSize(started(1080, 1920)));

        // No size within 0.05..0.15 of 16:9 is long enough; 1920x1200 (1.6) passes at 0.20.
        camera(90, 1280, 720, 1920, 1200, 1600, 1200);
        assertEquals("1920x1200", previewSize(started(1080, 1920)));

        // Nothing near a square: the least area difference times ratio deviation wins.
        camera(90, 1920, 1080, 640, 480);
        assertEquals("640x480", previewSize(started(1000, 1000)));
    }

    @Test
    public void tapFocusesOnASquareTurnedWithTheDisplay() {
        camera(90, 1920, 1080);
        CameraView view = started(1000, 2000);
        Camera camera = org.robolectric.util.ReflectionHelpers.getField(view, "camera");

        view.focusAt(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 1000, 0));
        assertEquals(new Rect(-75, -75, 75, 75), camera.getParameters().getFocusAreas().get(0).rect);

        // Top-left corner: clamped to -1000..-850 on both axes, then turned 90 degrees.
        view.focusAt(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(new Rect(-1000, 850, -850, 1000), camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(-1000, 850, -850, 1000), camera.getParameters().getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        // The point is the view's own: the view's centre, on a view 300 px down the screen.
        MotionEvent below = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 1300, 0);
        below.offsetLocation(0, -300);
        view.focusAt(below);
        assertEquals(new Rect(-75, -75, 75, 75), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void stoppedBeforeItsTextureTheViewOpensNoCamera() {
        camera(90, 1920, 1080);
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 2000);
        view.start(Surface.ROTATION_0);
        view.stop();
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 2000);
        assertNull(org.robolectric.util.ReflectionHelpers.getField(view, "camera"));

        view.start(Surface.ROTATION_0);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 2000);
        assertEquals("1920x1080", previewSize(view));
    }
}
