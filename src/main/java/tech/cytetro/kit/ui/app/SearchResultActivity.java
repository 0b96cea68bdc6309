/*
 * Hosts one SearchResultFragment that shows a search result or a web URI. The static factories
 * build an in-package intent that can carry a Parcels-wrapped SearchResult or a Uri. onCreate
 * hands the result to the fragment after two deferrals, and onNewIntent routes a later Uri into
 * the fragment's sub fragment. The fragment is always looked up by its simple class name, which is
 * the tag used when it is added, so the two must stay in step.
 */
package tech.cytetro.kit.ui.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.parceler.Parcels;

import tech.cytetro.kit.R;
import tech.cytetro.kit.core.model.SearchResult;
import tech.cytetro.kit.ui.web.WebFragment;

public class SearchResultActivity extends BaseActivity {
	@NonNull
	public static Intent newIntent(@NonNull Context context) {
		Intent intent = new Intent("tech.cytetro.kit.core.action.ACTION_SEARCH_RESULT_ACTIVITY");

		// With SINGLE_TOP and CLEAR_TOP, an existing instance in the task is reused and gets the
		// intent in onNewIntent, instead of a second instance being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Limits resolution of the action string to this app's own package.
		intent.setPackage(context.getPackageName());

		return intent;
	}

	@NonNull
	public static Intent newIntentWithResult(@NonNull Context context, @NonNull SearchResult result) {
		return newIntent(context)
				.putExtra("searchResult", Parcels.wrap(SearchResult.class, result));
	}

	@NonNull
	public static Intent newIntentWithUri(@NonNull Context context, @NonNull Uri uri) {
		return newIntent(context)
				.putExtra("webUri", uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_result);

		final SearchResult searchResult = Parcels
				.unwrap(getIntent().getParcelableExtra("searchResult"));

		final SearchResultFragment fragment;

		// After recreation the fragment manager has already restored the fragment, so adding it
		// again would duplicate it; it is fetched by tag instead.
		if (savedInstanceState == null) {
			fragment = SearchResultFragment.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment, fragment, SearchResultFragment.class.getSimpleName())
					.commit();
		}
		else {
			fragment = (SearchResultFragment)getSupportFragmentManager()
					.findFragmentByTag(SearchResultFragment.class.getSimpleName());
		}

		findViewById(R.id.ab_search_result_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// setSearchResult is deferred through the activity's queue, which BaseActivity runs on
		// resume, and then again through the fragment's own postRunnable.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				fragment.postRunnable(new Runnable() {
					@Override
					public void run() {
						fragment.setSearchResult(searchResult);
					}
				});
			}
		});

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that later getIntent calls see this one.
		setIntent(intent);

		handleIntent(intent);
	}

	/**
	 * Called from onCreate and onNewIntent; a Uri extra is loaded through the activity queue, and
	 * an intent without one does nothing.
	 */
	public void handleIntent(@NonNull Intent intent) {
		final Uri uri = intent.getParcelableExtra("webUri");

		postRunnable(new Runnable() {
			@Override
			public void run() {
				if (uri != null) {
					loadUri(uri, null);
				}
			}
		});
	}

	/**
	 * Wraps the Uri and optional html in a new WebFragment, sets it as the fragment's sub fragment
	 * and shows it, replacing any earlier one.
	 */
	protected void loadUri(@NonNull Uri uri, @Nullable String html) {
		SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager()
				.findFragmentByTag(SearchResultFragment.class.getSimpleName());

		fragment.setSubFragment(WebFragment.newInstance(uri.toString(), html));

		fragment.showSubFragment();
	}

	@Override
	public void onBackPressed() {
		// attempt to go back in our subviews, else exit
		final SearchResultFragment fragment =
				(SearchResultFragment)getSupportFragmentManager()
						.findFragmentByTag(SearchResultFragment.class.getSimpleName());

		// The fragment gets first claim on Back, by collapsing its menu or going back in web
		// history; the activity finishes normally only when the fragment declines.
		if (!fragment.handleBackPress()) {
			super.onBackPressed();
		}
	}
}
