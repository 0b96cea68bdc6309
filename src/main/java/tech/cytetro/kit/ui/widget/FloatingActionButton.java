/*
 * Every button gets the same background drawable in the two-argument constructor, which the
 * one-argument one chains to. setIcon and setTitle set the image and the content description from
 * resources.
 */
package tech.cytetro.kit.ui.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import tech.cytetro.kit.R;

/**
 * A round action button with an icon; its title is the action's description.
 */
public class FloatingActionButton extends AppCompatImageButton {

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(R.drawable.fab_background);
	}

	public void setIcon(@DrawableRes int icon) {
		setImageResource(icon);
	}

	public void setTitle(@StringRes int title) {
		// getText keeps any styling the string resource carries.
		setContentDescription(getResources().getText(title));
	}
}
