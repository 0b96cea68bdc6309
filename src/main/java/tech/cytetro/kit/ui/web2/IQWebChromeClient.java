package tech.cytetro.kit.ui.web2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a page's custom view (a full-screen video) in the video container in place of the
 * content, and tells the listeners when full screen starts and ends.
 */
public class IQWebChromeClient extends WebChromeClient {

	public interface OnFullScreenListener {
		void onFullScreenChanged(boolean enable);
	}

	@NonNull
	private final Collection<OnFullScreenListener> listeners = new CopyOnWriteArrayList<>();

	@Nullable
	private View content;

	@Nullable
	private ViewGroup videoContainer;

	@Nullable
	private View customView;

	@Nullable
	private CustomViewCallback customViewCallback;

	public IQWebChromeClient(@Nullable View content, @Nullable ViewGroup videoContainer) {
		this.content = content;
		this.videoContainer = videoContainer;
	}

	public void addListener(@NonNull OnFullScreenListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second custom view while one is shown is refused, as the platform expects.
		if (customView != null || videoContainer == null) {
			callback.onCustomViewHidden();
			return;
		}

		customView = view;
		customViewCallback = callback;

		videoContainer.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		videoContainer.setVisibility(View.VISIBLE);

		if (content != null) {
			content.setVisibility(View.GONE);
		}

		notifyFullScreen(true);
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}

		if (videoContainer != null) {
			videoContainer.removeView(customView);
			videoContainer.setVisibility(View.GONE);
		}

		if (content != null) {
			content.setVisibility(View.VISIBLE);
		}

		CustomViewCallback callback = customViewCallback;

		customView = null;
		customViewCallback = null;

		if (callback != null) {
			callback.onCustomViewHidden();
		}

		notifyFullScreen(false);
	}

	/**
	 * Leaves any full screen view and lets go of the views and listeners.
	 */
	public void release() {
		listeners.clear();

		onHideCustomView();

		content = null;
		videoContainer = null;
	}

	private void notifyFullScreen(boolean enable) {
		for (OnFullScreenListener listener : listeners) {
			listener.onFullScreenChanged(enable);
		}
	}
}
