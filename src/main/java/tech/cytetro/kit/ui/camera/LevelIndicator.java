/*
 * Animates a bar texture sweeping across the preview, one step for every frame drawn. Each sweep
 * takes 150 frames. The texture is then flipped and the direction reversed, and the bar fades
 * toward both ends of its travel.
 */
package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.support.annotation.NonNull;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.opengl.BitmapTexture;

class LevelIndicator {

    private static final int FRAMES_TO_LEVEL = 150;
    @NonNull
    private final BitmapTexture.BitmapTextureHelper bar;
    @NonNull
    private final BitmapTexture pose;
    private int frameCount;
    private boolean flipped;

    LevelIndicator(@NonNull Context context, float aspectRatio) {
        pose = new BitmapTexture();
        bar = new BitmapTexture.BitmapTextureHelper(context, aspectRatio, 0.5f, 0.0f, R.drawable.bar_texture, false);
    }

    private float getProgress() {
        // Runs from 0 up to just under 1. For example, frame 75 of 150 gives 0.5.
        return (float) (frameCount) / FRAMES_TO_LEVEL;
    }

    private void advance() {
        frameCount++;
        if (frameCount >= FRAMES_TO_LEVEL) {
            flipped = !flipped;
            // Reloads the bar's texture buffer with the new flip state, so the next sweep starts
            // from the opposite end.
            bar.reloadTextureBuffer(false, flipped);
            frameCount = 0;
        }
    }

    private float getDirection() {
        return flipped ? -1 : 1;
    }

    void draw(@NonNull float mvpMatrix[]) {

        // Unflipped, frame 0 gives 1 × 1 × -1.5 = -1.5, frame 75 gives 0, and the bar approaches
        // +1.5 by frame 149. When flipped, the sweep runs from +1.5 to -1.5.
        float position = getDirection() * (1.0f - 2.0f * getProgress()) * -1.5f;
        pose.setTranslationY(position);

        float absLocation = Math.abs(position);

        // fully opaque near the center, fading out towards the edges
        if (absLocation < 0.5f) {
            pose.setAlpha(1.0f);
        } else {
            // Fades linearly beyond 0.5. For example, |position| 1.0 gives alpha 0.5, and 1.5
            // gives 0.
            pose.setAlpha(1.f - ((absLocation - 0.5f) / 1.f));
        }

        bar.preDraw();
        bar.render(pose, mvpMatrix);
        bar.postDraw();

        advance();
    }
}
