/*
 * Shows a short message with a status icon as a dialog fragment that dismisses itself. setMessage
 * may be called before or after show, because updateViews does nothing until the view exists and
 * onViewCreated calls it again. Once the view is ready, the text, the icon and a single delayed
 * dismissal are applied.
 */
package tech.cytetro.kit.ui.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.widget.IQTextView;

public class NotificationDialog extends BaseDialogFragment {
	private static final String TAG = NotificationDialog.class.getCanonicalName();

	IQTextView messageView;

	ImageView imageView;

	private String message;

	private boolean success = true;

	/**
	 * Keeps more than one auto-dismiss from being queued for the same showing; show resets it.
	 */
	private boolean dismissScheduled = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
		return layoutInflater.inflate(R.layout.notification_dialog, viewGroup, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		messageView = (IQTextView)getView().findViewById(R.id.notification_dialog_text);
		imageView = (ImageView)getView().findViewById(R.id.notification_dialog_image);

		updateViews();
	}

	public void show(AppCompatActivity activity) {
		if (activity.isFinishing()) {
			return;
		}

		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state, but the dialog is then not restored.
		fragmentTransaction.add(this, TAG).commitAllowingStateLoss();

		dismissScheduled = false;
	}

	public void setMessage(String message) {
		this.message = message;

		updateViews();
	}

	private void updateViews() {
		if (getView() == null) {
			return;
		}

		int resId = success ? R.drawable.notification_success : R.drawable.notification_error;

		Drawable image = ResourcesCompat.getDrawable(getResources(), resId, null);

		messageView.setText(message);
		imageView.setImageDrawable(image);

		getView().requestLayout();

		// Dismiss after delay
		if (message != null && getView() != null && !dismissScheduled) {
			// The duration grows by 0.06 s per character and is capped at 5 s, and the cast
			// truncates to whole seconds before scaling. A 20-character message gives 2.2, then 2,
			// then 2000 ms; a 100-character message gives 5000 ms.
			long delay = (long) Math.min(1.0 + 0.06 * message.length(), 5.0) * 1000;

			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Allowing state loss keeps the delayed dismissal from throwing if the
					// activity has saved its state in the meantime.
					dismissAllowingStateLoss();
				}
			}, delay);

			dismissScheduled = true;
		}
	}
}
