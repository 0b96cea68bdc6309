package tech.cytetro.kit.ui.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the overlay renderers: a new surface is cleared to fully transparent, so the camera
 * preview beneath shows through wherever nothing is drawn.
 */
public abstract class Renderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 0f);
	}

}
