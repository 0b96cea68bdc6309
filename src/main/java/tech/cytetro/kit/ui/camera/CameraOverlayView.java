package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A translucent GL surface laid over the camera preview that draws the animated scanner bar with
 * CameraOverlayRenderer. CameraView calls onResume and onPause as it starts and stops. Its surface
 * has an alpha channel and sits on top of the window: a surface behind it would punch a hole
 * through the TextureView's preview, so the bar is also drawn over the screen's other views.
 */
public class CameraOverlayView extends GLSurfaceView {

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setRenderer(new CameraOverlayRenderer(context));
    }
}
