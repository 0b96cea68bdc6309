package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A translucent GL surface laid over the camera preview that draws the animated scanner bar with
 * CameraOverlayRenderer. CameraView calls onResume and onPause as it starts and stops. Its surface
 * sits above the window (media overlay) with an alpha channel, so the preview shows through.
 */
public class CameraOverlayView extends GLSurfaceView {

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
        setRenderer(new CameraOverlayRenderer(context));
    }
}
