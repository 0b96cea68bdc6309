package tech.cytetro.kit.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GL scanner bar, followed through the code where GL itself does nothing (Robolectric): the
 * bar sweeps from y=-1.5 through 0 to 1.5 in 150 frames, opaque within 0.5 of the middle and
 * fading outside, then the texture is flipped and the sweep runs back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerBarTest {

    /** Draws frames; the bar's translation, alpha and first texture row (v) after them. */
    private static String draw(GLSurfaceView.Renderer renderer, int frames, String bar, String texture, String helper) {
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
        Object drawn = getField(renderer, bar);
        Object quad = getField(drawn, texture);
        FloatBuffer coordinates = getField(getField(drawn, helper), "mTextureBuffer");
        return String.format("%.2f %.2f %.0f", (float) getField(quad, "mTranslationY") + 0f,
                (float) getField(quad, "mAlpha"), coordinates.get(1));
    }

    @Test
    public void barSweepsFadesAndFlips() {
        CameraOverlayRenderer overlay = new CameraOverlayRenderer(RuntimeEnvironment.getApplication());
        overlay.onSurfaceCreated(null, null);
        overlay.onSurfaceChanged(null, 1080, 1920);
        assertEquals("-1.50 0.00 1", draw(overlay, 1, "mScannerBar", "mBar", "mBitmapTextureHelper"));
        assertEquals("0.00 1.00 1", draw(overlay, 75, "mScannerBar", "mBar", "mBitmapTextureHelper"));
        assertEquals("0.90 0.60 1", draw(overlay, 45, "mScannerBar", "mBar", "mBitmapTextureHelper"));
        assertEquals("1.50 0.00 0", draw(overlay, 30, "mScannerBar", "mBar", "mBitmapTextureHelper"));
        assertEquals("1.48 0.02 0", draw(overlay, 1, "mScannerBar", "mBar", "mBitmapTextureHelper"));

        // The older level indicator (PreviewRenderer) draws the same sweep through the same quad.
        PreviewRenderer preview = new PreviewRenderer(RuntimeEnvironment.getApplication());
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 1080, 1920);
        assertEquals("-1.50 0.00 1", draw(preview, 1, "indicator", "pose", "bar"));
        assertEquals("0.90 0.60 1", draw(preview, 120, "indicator", "pose", "bar"));
        assertEquals("1.48 0.02 0", draw(preview, 31, "indicator", "pose", "bar"));
    }
}
