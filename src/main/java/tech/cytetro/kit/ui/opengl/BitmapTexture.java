package tech.cytetro.kit.ui.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Where and how opaque one textured quad is drawn: a vertical translation and an alpha, both
 * applied by {@link BitmapTextureHelper#render}.
 */
public class BitmapTexture {

	private float mTranslationY;
	private float mAlpha = 1f;

	public void setTranslationY(final float translationY) {
		mTranslationY = translationY;
	}

	public void setAlpha(final float alpha) {
		mAlpha = alpha;
	}

	/**
	 * Owns the GL side of a quad: a width x height rectangle centred on the origin in the plane z,
	 * textured with a drawable, and the shader program that draws it. It must be created and used
	 * on the GL thread. The texture coordinates can be reloaded mirrored on either axis.
	 */
	public static class BitmapTextureHelper {

		private static final String VERTEX_SHADER =
				"uniform mat4 uMVPMatrix;\n"
						+ "attribute vec4 aPosition;\n"
						+ "attribute vec2 aTexCoord;\n"
						+ "varying vec2 vTexCoord;\n"
						+ "void main() {\n"
						+ "  gl_Position = uMVPMatrix * aPosition;\n"
						+ "  vTexCoord = aTexCoord;\n"
						+ "}\n";

		private static final String FRAGMENT_SHADER =
				"precision mediump float;\n"
						+ "uniform sampler2D uTexture;\n"
						+ "uniform float uAlpha;\n"
						+ "varying vec2 vTexCoord;\n"
						+ "void main() {\n"
						+ "  vec4 color = texture2D(uTexture, vTexCoord);\n"
						+ "  gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
						+ "}\n";

		// Corners in triangle-strip order: bottom left, bottom right, top left, top right. The
		// bitmap's first row is texture row 0, so the top corners take v = 0.
		private static final float[] TEXTURE_COORDINATES = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

		@NonNull
		private final FloatBuffer mVertexBuffer;
		@NonNull
		private final FloatBuffer mTextureBuffer;
		@NonNull
		private final float[] mModelMatrix = new float[16];
		@NonNull
		private final float[] mMatrix = new float[16];
		private final int mProgram;
		private final int mTextureId;
		private final int mPositionHandle;
		private final int mTexCoordHandle;
		private final int mMatrixHandle;
		private final int mAlphaHandle;
		private final int mTextureHandle;

		public BitmapTextureHelper(@NonNull final Context context, final float width, final float height,
								   final float z, @DrawableRes final int texture, final boolean flipVertical) {
			final float x = width / 2f;
			final float y = height / 2f;
			mVertexBuffer = newFloatBuffer(new float[]{-x, -y, z, x, -y, z, -x, y, z, x, y, z});
			mTextureBuffer = newFloatBuffer(new float[TEXTURE_COORDINATES.length]);
			reloadTextureBuffer(false, flipVertical);

			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(mProgram);
			mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
			mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
			mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "uAlpha");
			mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");

			final int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTextureId = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), texture);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}

		@NonNull
		private static FloatBuffer newFloatBuffer(@NonNull final float[] values) {
			final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			buffer.put(values).position(0);
			return buffer;
		}

		private static int loadShader(final int type, @NonNull final String source) {
			final int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		/**
		 * Rewrites the texture coordinates, mirrored left to right and/or top to bottom; the next
		 * preDraw hands them to GL.
		 */
		public void reloadTextureBuffer(final boolean flipHorizontal, final boolean flipVertical) {
			for (int i = 0; i < TEXTURE_COORDINATES.length; i += 2) {
				final float u = TEXTURE_COORDINATES[i];
				final float v = TEXTURE_COORDINATES[i + 1];
				mTextureBuffer.put(i, flipHorizontal ? 1f - u : u);
				mTextureBuffer.put(i + 1, flipVertical ? 1f - v : v);
			}
		}

		/** Selects the program, the quad's buffers and its texture. */
		public void preDraw() {
			GLES20.glUseProgram(mProgram);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
			GLES20.glEnableVertexAttribArray(mTexCoordHandle);
			GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			GLES20.glUniform1i(mTextureHandle, 0);
		}

		/** Draws the quad moved by the texture's translation and faded by its alpha. */
		public void render(@NonNull final BitmapTexture bitmapTexture, @NonNull final float[] mvpMatrix) {
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.translateM(mModelMatrix, 0, 0f, bitmapTexture.mTranslationY, 0f);
			Matrix.multiplyMM(mMatrix, 0, mvpMatrix, 0, mModelMatrix, 0);
			GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
			GLES20.glUniform1f(mAlphaHandle, bitmapTexture.mAlpha);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		public void postDraw() {
			GLES20.glDisableVertexAttribArray(mPositionHandle);
			GLES20.glDisableVertexAttribArray(mTexCoordHandle);
		}
	}
}
