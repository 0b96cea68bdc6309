/*
 * Animates a textured bar that sweeps up and down. Each drawScanner call places and fades the bar
 * from the frame count, renders it through the texture helper, then advances the count. After 150
 * draws the direction flips and the helper's texture buffer is reloaded with the new direction
 * flag. Timing counts frames, not time, so sweep speed follows the frame rate.
 */
package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.support.annotation.NonNull;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.opengl.BitmapTexture;

class ScannerBar {

	@NonNull
	private final BitmapTexture.BitmapTextureHelper mBitmapTextureHelper;
	@NonNull
	private final BitmapTexture mBar = new BitmapTexture();

	private static final int ANIMATION_DURATION_FRAMES = 150;

	private static final float FADE_IN_OFFSET = 0.5F;
	private static final float BAR_HEIGHT = 0.5F;
	private static final float BAR_TRAVEL = 1.5F;

	private int mFrame;
	private boolean mMovingDown;

	ScannerBar(@NonNull final Context context, final float width) {
		mBitmapTextureHelper = new BitmapTexture.BitmapTextureHelper(context, width, BAR_HEIGHT, 0f, R.drawable.bar_texture,
				false);
	}

	private float getScannerProgress() {
		return mFrame / (float) ANIMATION_DURATION_FRAMES;
	}

	private void bumpFrame() {
		mFrame++;
		if (mFrame >= ANIMATION_DURATION_FRAMES) {
			mMovingDown = !mMovingDown;
			mBitmapTextureHelper.reloadTextureBuffer(false, mMovingDown);
			mFrame = 0;
		}
	}

	private float getDirectionFactor() {
		return mMovingDown ? -1f : 1f;
	}

	void drawScanner(@NonNull final float[] mvpMatrix) {
		// Progress p runs from 0 to 1, so (1-2p) runs from 1 to -1. With mMovingDown false, y goes
		// -1.5, then 0 at p=0.5, then toward +1.5; with it true the path is reversed.
		final float translationY = BAR_TRAVEL * getDirectionFactor() * -1f * (1 - 2 * getScannerProgress());
		mBar.setTranslationY(translationY);
		final float translation = Math.abs(translationY);
		// Alpha stays 1 while |y|<0.5, then falls linearly to 0 at |y|=1.5; for example it is 0.5
		// at |y|=1.
		if (translation < FADE_IN_OFFSET) {
			mBar.setAlpha(1f);
		} else {
			mBar.setAlpha(1f - (translation - FADE_IN_OFFSET) / (BAR_TRAVEL - FADE_IN_OFFSET));
		}
		mBitmapTextureHelper.preDraw();
		mBitmapTextureHelper.render(mBar, mvpMatrix);
		mBitmapTextureHelper.postDraw();
		bumpFrame();
	}

}
