/*
 * Animator listener adapter that ignores start and repeat and sends both end and cancel to
 * onAnimationDone, so a subclass gets a single completion hook.
 */
package tech.cytetro.kit.ui.util;

import android.animation.Animator;

public abstract class AnimationEndListener implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animator) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		onAnimationDone(animator);
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		onAnimationDone(animator);
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	/**
	 * Override either onAnimationEnd or this method, not both.
	 */
	public void onAnimationDone(Animator animation) {
	}
}
