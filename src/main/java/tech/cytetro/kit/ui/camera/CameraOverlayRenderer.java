/*
 * Renders the animated scanner bar with OpenGL ES 2.0. onSurfaceChanged sets the viewport, alpha
 * blending and a perspective projection, then builds a ScannerBar sized to the new aspect ratio.
 * Every onDrawFrame clears the buffers, combines the projection with a fixed camera into one
 * matrix and hands it to the bar. Frames draw nothing until the first surface change has created
 * the bar.
 */
package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tech.cytetro.kit.ui.opengl.Renderer;

class CameraOverlayRenderer extends Renderer {

	@NonNull
	private final float[] mMVPMatrix = new float[16];
	@NonNull
	private final float[] mProjectionMatrix = new float[16];
	@NonNull
	private final float[] mViewMatrix = new float[16];

	@NonNull
	private final Context mContext;

	@Nullable
	private ScannerBar mScannerBar;

	CameraOverlayRenderer(@NonNull final Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		GLES20.glViewport(0, 0, width, height);
		GLES20.glDisable(GL10.GL_DEPTH_TEST);
		// Alpha blending lets the bar's per-frame alpha mix with what is already in the buffer.
		GLES20.glEnable(GL10.GL_BLEND);
		GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// The eye sits at z=-2 looking at the origin, and the near plane is at distance 2, so the
		// z=0 plane shows x in [-ratio, ratio] and y in [-1, 1]. For 1080x1920, ratio=0.5625, so a
		// width of ratio*2=1.125 spans the whole view.
		final float ratio = (float) width / (float) height;
		Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio,
				-1, 1, 2, 10);
		// The bar is rebuilt on every surface change, so its width follows the new ratio and its
		// animation restarts.
		mScannerBar = new ScannerBar(mContext, ratio * 2);
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		if (mScannerBar == null) {
			return;
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -2, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		mScannerBar.drawScanner(mMVPMatrix);
	}

}
