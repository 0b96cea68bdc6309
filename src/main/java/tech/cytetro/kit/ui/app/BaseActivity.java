/*
 * Base for the app's activities that wires up shared lifecycle duties. onCreate pulls
 * collaborators from the App component, and onResume and onPause report each transition to them
 * and flip the resumed flag. onDestroy unsubscribes every Rx subscription registered through
 * addSubscription. Work posted with postRunnable waits in a queue that runAll processes on every
 * resume.
 */
package tech.cytetro.kit.ui.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import tech.cytetro.kit.App;
import tech.cytetro.kit.core.analytics.EventTracker;
import tech.cytetro.kit.core.util.ForegroundTracker;
import tech.cytetro.kit.core.util.RunnableQueue;

public abstract class BaseActivity extends RxAppCompatActivity {
	private ForegroundTracker foregroundTracker;

	private com.squareup.otto.Bus bus;

	@NonNull
	private final RunnableQueue mainThreadQueue = new RunnableQueue();

	/**
	 * True between onResume and onPause; isActivityResumed reads it.
	 */
	private boolean resumed;

	private boolean destroyed;

	@NonNull
	private final CompositeSubscription subscriptions = new CompositeSubscription();

	private EventTracker eventTracker;

	@Nullable
	private AlertDialog dialog;

	public boolean isActivityResumed() {
		return resumed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bus = App.getInstance().getComponent().getBus();
		foregroundTracker = App.getInstance().getComponent().getForegroundTracker();
		eventTracker = App.getInstance().getComponent().getEventTracker();

		// Window features must be requested before content is set, so this runs in onCreate,
		// before subclasses call setContentView after super.onCreate.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
	}

	@Override
	protected void onResume() {
		super.onResume();

		bus.register(this);

		resumed = true;

		foregroundTracker.activityStarted();

		// Queued runnables run only after the resumed flag and the foreground tracker are updated,
		// so they see isActivityResumed as true.
		mainThreadQueue.runAll();
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		foregroundTracker.activityStopped();

		bus.unregister(this);

		// Any dialog is dismissed when the activity leaves the foreground, so it does not outlive
		// the visible window.
		BaseFragment.dismissDialog(dialog);

		dialog = null;
	}

	@Override
	protected void onDestroy() {
		destroyed = true;

		// Unsubscribing before super.onDestroy keeps subscription callbacks from reaching a
		// torn-down activity.
		subscriptions.unsubscribe();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home item closes the activity through close, which subclasses may
		// override.
		if (item.getItemId() == android.R.id.home) {
			close();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void close() {
		finish();
	}

	protected void hideActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}
	}

	protected void showActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.show();
		}
	}

	protected final void addSubscription(@NonNull Subscription subscription) {
		subscriptions.add(subscription);
	}

	/**
	 * A true flag means full screen. For example, setFullScreen(true) calls
	 * setFullscreenFlag(false), which adds FLAG_FULLSCREEN, and then hides the action bar; false
	 * clears the flag and shows the bar.
	 */
	public void setFullScreen(boolean flag) {
		setFullscreenFlag(!flag);

		if (flag) {
			hideActionBar();
		}
		else {
			showActionBar();
		}
	}

	private void setFullscreenFlag(boolean enable) {
		if (enable) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Hands the runnable to the queue that onResume processes with runAll.
	 */
	public void postRunnable(@NonNull Runnable runnable) {
		mainThreadQueue.enqueue(runnable);
	}
}
