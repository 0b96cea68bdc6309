/*
 * Renders the camera preview's OpenGL overlay, which consists only of the level indicator.
 * onSurfaceChanged sets the viewport, alpha blending and a perspective projection fitted to the
 * surface aspect ratio, and it builds a fresh indicator. onDrawFrame does nothing until that
 * indicator exists. After that, each frame clears the screen, combines view and projection into
 * one matrix and draws the indicator, which also advances its animation.
 */
package tech.cytetro.kit.ui.camera;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;
import static android.opengl.Matrix.frustumM;
import static android.opengl.Matrix.multiplyMM;
import static android.opengl.Matrix.setLookAtM;

import android.content.Context;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tech.cytetro.kit.ui.opengl.Renderer;

class PreviewRenderer extends Renderer {

    @NonNull
    private final Context context;
    @NonNull
    private final float[] mvpMatrix = new float[16];
    @NonNull
    private final float[] projectionMatrix = new float[16];
    @NonNull
    private final float[] viewMatrix = new float[16];
    @Nullable
    private LevelIndicator indicator;

    PreviewRenderer(@NonNull Context context) {
        // Keeps the application context, which outlives any single activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // Raises the priority of the GL thread that calls this method.
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        glViewport(0, 0, w, h);
        glDisable(GL_DEPTH_TEST);
        // Blending with source alpha lets the indicator's fading alpha show through.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // For example, 1080 × 1920 gives 0.5625, so the frustum spans x ±0.5625 and y ±1, with
        // near 2 and far 10.
        float ratio = (float) w / h;

        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 2, 10);

        // 2 × ratio is the visible width at the near plane. Because a new indicator is built on
        // every surface change, its animation restarts from frame 0.
        indicator = new LevelIndicator(context, (2.0f) * ratio);
    }

    public void onDrawFrame(GL10 gl) {
        if (indicator == null) {
            return;
        }

        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // Set the camera position (View matrix)
        setLookAtM(viewMatrix, 0, 0, 0, -2, 0, 0, 0, 0, 1, 0);

        // Calculate the projection and view transformation
        multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        indicator.draw(mvpMatrix);
    }
}
