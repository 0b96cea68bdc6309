/*
 * Packs a title, a page URI and a full-screen flag into an Intent in createIntent, and onCreate
 * reads the same three extras back under the same keys, so the keys and their value types must
 * agree between the two methods. The title is applied only when one was given, and the page
 * reaches the WebFragment as a URL string with no inline HTML.
 */
package tech.cytetro.kit.ui.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.app.BaseActivity;

/**
 * Shows one web page in a WebFragment, with the given title, full screen when asked.
 */
public class WebActivity extends BaseActivity {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_FULL_SCREEN = "fullScreen";

	@NonNull
	public static Intent createIntent(@NonNull Context context, @Nullable String title, @NonNull Uri uri, boolean fullScreen) {
		return new Intent(context, WebActivity.class)
				.putExtra(EXTRA_TITLE, title)
				.putExtra(EXTRA_URI, uri)
				.putExtra(EXTRA_FULL_SCREEN, fullScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);

		if (title != null) {
			setTitle(title);
		}

		// An Intent without this extra gives false, so the activity is not full screen by default.
		setFullScreen(intent.getBooleanExtra(EXTRA_FULL_SCREEN, false));

		// After recreation the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			// onCreate calls toString on this value with no null check, so every launching Intent
			// must carry the URI extra.
			Uri uri = intent.getParcelableExtra(EXTRA_URI);

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.web_fragment, WebFragment.newInstance(uri.toString(), null), WebFragment.class.getSimpleName())
					.commit();
		}
	}
}
