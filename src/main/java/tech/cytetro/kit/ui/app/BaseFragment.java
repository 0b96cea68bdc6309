package tech.cytetro.kit.ui.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.trello.rxlifecycle.components.support.RxFragment;

import tech.cytetro.kit.App;
import tech.cytetro.kit.core.util.RunnableQueue;
import tech.cytetro.kit.ui.link.UriHandler;

/**
 * Base for the SDK's fragments: registers the fragment on the bus while it is resumed, hands on
 * the component's link handler, and runs posted work once the fragment is resumed.
 */
public abstract class BaseFragment extends RxFragment {

	protected com.squareup.otto.Bus bus;

	protected UriHandler uriHandler;

	@NonNull
	private final RunnableQueue mainThreadQueue = new RunnableQueue();

	public static void dismissDialog(@Nullable Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bus = App.getInstance().getComponent().getBus();
		uriHandler = App.getInstance().getComponent().getUriHandler();
	}

	@Override
	public void onResume() {
		super.onResume();

		bus.register(this);

		mainThreadQueue.runAll();
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.unregister(this);
	}

	/**
	 * Runs the runnable now if the fragment is resumed, else when it next resumes.
	 */
	public void postRunnable(@NonNull Runnable runnable) {
		mainThreadQueue.enqueue(runnable);

		if (isResumed()) {
			mainThreadQueue.runAll();
		}
	}
}
