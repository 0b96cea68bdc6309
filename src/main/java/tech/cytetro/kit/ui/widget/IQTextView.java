package tech.cytetro.kit.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The SDK's text view, used in layouts (the notification dialog's message).
 */
public class IQTextView extends AppCompatTextView {

	public IQTextView(Context context) {
		super(context);
	}

	public IQTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IQTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
