package tech.cytetro.kit.ui.web2;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The SDK's web view: scroll changes reach the listener only while tracking is switched on.
 */
public class IQWebView extends ObservableWebView {

	private boolean scrollTrackingEnabled;

	public IQWebView(Context context) {
		super(context);
	}

	public IQWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollTrackingEnabled(boolean enabled) {
		scrollTrackingEnabled = enabled;
	}

	@Override
	protected boolean isScrollTrackingEnabled() {
		return scrollTrackingEnabled;
	}
}
