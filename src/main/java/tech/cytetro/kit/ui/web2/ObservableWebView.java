package tech.cytetro.kit.ui.web2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that reports its scroll changes to a listener.
 */
public class ObservableWebView extends WebView {

	public interface OnScrollChangeListener {
		void onScrollChanged(WebView view, int l, int t, int oldl, int oldt);
	}

	@Nullable
	private OnScrollChangeListener scrollChangeListener;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollChangeListener(@Nullable OnScrollChangeListener listener) {
		scrollChangeListener = listener;
	}

	/**
	 * Whether scroll changes are reported; always here, subclasses may switch it.
	 */
	protected boolean isScrollTrackingEnabled() {
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollChangeListener != null && isScrollTrackingEnabled()) {
			scrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
