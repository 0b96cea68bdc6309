/*
 * Displays a search result in an in-app web view, with a floating menu for favouriting and
 * sharing. setSearchResult picks the region-specific payload, then loadUri either shows inline
 * HTML or passes the URI to handleUri. handleUri decides whether the web view, another app or the
 * registered handler deals with it. setupWebView builds a fresh IQWebView for each HTML load but
 * reuses one web view client and one chrome client, whose listeners drive the progress bar and
 * menu visibility. currentUrl, webView and searchResult are shared by the click handlers, the load
 * path and the close-page reload.
 */
package tech.cytetro.kit.ui.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import tech.cytetro.kit.App;
import tech.cytetro.kit.R;
import tech.cytetro.kit.core.api.SearchResultRepository;
import tech.cytetro.kit.core.util.StringUtils;
import tech.cytetro.kit.core.model.SearchResult;
import tech.cytetro.kit.ui.util.DeviceUtils;
import tech.cytetro.kit.ui.util.ShareHelper;
import tech.cytetro.kit.ui.web2.IQWebChromeClient;
import tech.cytetro.kit.ui.web2.IQWebView;
import tech.cytetro.kit.ui.web2.IqWebViewClient;
import tech.cytetro.kit.ui.widget.FloatingActionButton;
import tech.cytetro.kit.ui.widget.FloatingActionsMenu;
import tech.cytetro.kit.ui.web2.ObservableWebView;

public class SearchResultFragment extends BaseFragment {
	private static final String LOG_TAG = "SearchResultFragment";

	/**
	 * The payload JSON is a map from region code to a list of payloads, for example keys such as
	 * "def" and a country code.
	 */
	private static final Type PAYLOAD_TYPE = new TypeToken<HashMap<String, List<SearchResult.RegionPayload>>>() {}.getType();

	SearchResultRepository searchResultStore;
	Gson gson;

	@Nullable
	private IQWebView webView;

	private ViewGroup webContainer;

	private ProgressBar progressBar;

	private IqWebViewClient webViewClient;

	private IQWebChromeClient chromeClient;

	private ViewGroup videoContainer;

	private ViewGroup contentContainer;

	private FloatingActionsMenu fabMenu;

	private FloatingActionButton favouriteButton;

	private FloatingActionButton shareButton;

	private View fabShim;

	private TextView titleView;

	// the url for the current page
	@Nullable
	private String currentUrl;

	/**
	 * Country code from DeviceUtils, set in onCreate and used by findRegionPayload to pick the
	 * payload list.
	 */
	@NonNull
	private String region;

	@Nullable
	private Fragment subFragment;

	@Nullable
	private SearchResult searchResult;

	public static SearchResultFragment newInstance() {
		return new SearchResultFragment();
	}

	/**
	 * Recognises pages that signal a popup should close. On a facebook.com authority these are
	 * paths containing dialog/return/close or plugins/close_popup; on cnn.com, any URI containing
	 * /bookmark.aspx?close=true. A URI with no authority, such as mailto:x, is never a close URI.
	 */
	private static boolean isCloseUri(@NonNull Uri uri) {
		String authority = uri.getAuthority();

		String path = uri.getEncodedPath();

		if (authority == null) {
			return false;
		}

		if (authority.contains("facebook.com") && path != null) {
			return path.contains("dialog/return/close") || path.contains("plugins/close_popup");
		}
		else if (authority.contains("cnn.com")) {
			return uri.toString().contains("/bookmark.aspx?close=true");
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchResultStore = App.getInstance().getComponent().getSearchResultRepository();
		gson = App.getInstance().getComponent().getGson();
		bus = App.getInstance().getComponent().getBus();
		region = DeviceUtils.getCountryCode(getContext());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.fragment_search_result, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views are looked up on the activity, not on this fragment's own view, so these ids must
		// exist in the activity's hierarchy.
		webContainer = (ViewGroup) getActivity().findViewById(R.id.search_result_web_view_container);
		progressBar = (ProgressBar) getActivity().findViewById(R.id.search_result_progress_bar);
		videoContainer = (ViewGroup) getActivity().findViewById(R.id.search_result_video_view);
		contentContainer = (ViewGroup) getActivity().findViewById(R.id.search_result_content_view);
		fabMenu = (FloatingActionsMenu) getActivity().findViewById(R.id.search_result_fab);
		favouriteButton = (FloatingActionButton) getActivity().findViewById(R.id.search_result_fab_action_favourite);
		shareButton = (FloatingActionButton) getActivity().findViewById(R.id.search_result_fab_action_share);
		fabShim = getActivity().findViewById(R.id.search_result_fab_shim);
		titleView = (TextView)getActivity().findViewById(R.id.search_result_title);

		Log.d(LOG_TAG, "view created, current url: " + currentUrl);

		// Builds the first web view now that webContainer is known; setupWebView returns early
		// while the container is null.
		setupWebView();

		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchResult != null) {
					// Toggles the flag and saves it, then refreshes the icon and title to match.
					searchResult.setFavourite(!searchResult.isFavourite());

					searchResultStore.saveResult(searchResult);

					updateFavouriteButton();
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentUrl is the last requested URL, which may differ from the page the web
				// view shows after navigation or redirects.
				if (currentUrl != null) {
					fabMenu.collapse();

					ShareHelper.shareUrl(getContext(), currentUrl);
				}
			}
		});

		fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded() {
				// While the menu is open the shim fades in and becomes clickable, so a tap outside
				// the menu collapses it; collapsing reverses both.
				fabShim.animate()
						.alpha(1)
						.withLayer()
						.start();

				fabShim.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fabMenu.collapse();
					}
				});

				fabShim.setClickable(true);
			}

			@Override
			public void onMenuCollapsed() {
				fabShim.animate()
						.alpha(0)
						.withLayer()
						.start();

				fabShim.setOnClickListener(null);
				fabShim.setClickable(false);
			}
		});

		// When the view is rebuilt without saved state but the fragment kept its fields, the last
		// requested URL is loaded again into the new web view.
		if (savedInstanceState == null && currentUrl != null) {
			loadUri(Uri.parse(currentUrl), null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateFavouriteButton() {
		final boolean isFavourite = searchResult != null && searchResult.isFavourite();

		favouriteButton.setIcon(isFavourite ? R.drawable.ic_hearts_filled : R.drawable.ic_hearts_empty);
		favouriteButton.setTitle(isFavourite ? R.string.remove_from_favourites : R.string.add_to_favourites);

		// Visibility changes only once a result exists; with no result the button keeps its
		// empty-heart state.
		if (searchResult != null) {
			// results without a trigger type can't be favourited
			final int visibility = searchResult.getTriggerType() == null ?
					View.GONE : View.VISIBLE;

			favouriteButton.setVisibility(visibility);
		}
	}

	public void setSearchResult(@Nullable SearchResult searchResult) {
		this.searchResult = searchResult;

		if (searchResult != null) {
			searchResultStore.restoreFavourite(this.searchResult);

			updateFavouriteButton();
		}

		Log.d(LOG_TAG, "load search result: " + searchResult);

		if (searchResult == null) {
			return;
		}

		// The region payload is resolved before getPayload and getHtml are read, since
		// updateResult may change them.
		searchResult.updateResult(findRegionPayload(searchResult));

		loadUri(Uri.parse(searchResult.getPayload()), searchResult.getHtml());

		showSearchbarTitle(searchResult);
	}

	@Nullable
	private SearchResult.RegionPayload findRegionPayload(@NonNull SearchResult searchResult) {
		String webPayload = searchResult.getPayload();
		SearchResult.RegionPayload regionPayload = null;

		if (webPayload == null) {
			return null;
		}

		final String CNN_SPECIAL_TOKEN = "http://{";
		final String CNN_SPECIAL_TOKEN_REPLACEMENT = "{";

		String jsonPayload = webPayload.replace(CNN_SPECIAL_TOKEN, CNN_SPECIAL_TOKEN_REPLACEMENT);

		try {
			HashMap<String, List<SearchResult.RegionPayload>> data =
					gson.fromJson(jsonPayload, PAYLOAD_TYPE);

			// Worked example: if the region "SG" is missing from the map, the "def" list is used
			// and its first entry wins. If neither key exists, the result stays null. Any parse
			// failure, including get(0) on an empty list, is logged and also gives null.
			List<SearchResult.RegionPayload> list = data.get(this.region);

			// fall back to the default region
			if (list == null) {
				list = data.get("def");
			}

			if (list != null) {
				regionPayload = list.get(0);
			}
		}
		catch (Throwable e) {
			Log.e(LOG_TAG, "error parsing payload " + jsonPayload + " " + e);
		}

		return regionPayload;
	}

	public void setSubFragment(@Nullable Fragment fragment) {
		subFragment = fragment;
	}

	public void showSubFragment() {
		if (subFragment == null) {
			return;
		}

		Log.d(LOG_TAG, "showing sub fragment: " + subFragment);

		// Tagged with the sub fragment's class name; replace removes whatever sat in sub_fragment
		// before.
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.sub_fragment, subFragment, subFragment.getClass().getName())
				.commitAllowingStateLoss();
	}

	private void showSearchbarTitle(@NonNull SearchResult searchResult) {
		// The match is logged for every result, before the early return.
		searchResultStore.logMatch(searchResult);
		String title = searchResult.getSearchbarTitle();

		// Results rendered from inline HTML, or with no title, get neither the title text nor the
		// notification dialog.
		if (!TextUtils.isEmpty(searchResult.getHtml()) || StringUtils.isNullOrEmpty(title)) {
			return;
		}

		if (titleView != null) {
			titleView.setText(title);
		}

		NotificationDialog dialog = new NotificationDialog();

		dialog.setMessage(title);
		dialog.show((AppCompatActivity) getActivity());
	}

	@Nullable
	public String getCurrentUrl() {
		// Reflects where the web view actually is, unlike currentUrl.
		return webView == null ? null : webView.getUrl();
	}

	/**
	 * Returns true when the URI was dealt with outside the web view and must not be loaded there;
	 * false lets the web view load it. The order is fixed: the registered handler first, then
	 * close pages, then plain web schemes, and anything else goes to another app.
	 */
	private boolean handleUri(@Nullable Uri uri) {
		if (uri == null) {
			return false;
		}

		if (uriHandler.handleUri(getActivity(), uri)) {
			return true;
		}

		if (isCloseUri(uri)) {
			// once the page has finished, clear the history and reload the current page
			webViewClient.addListener(new IqWebViewClient.NoOpPageListener() {
				@Override
				public void onPageFinished(WebView view, String url) {
					view.clearHistory();

					view.loadUrl(currentUrl);

					webViewClient.removeListener(this);
				}
			});

			// The close page still loads, so that its finish event triggers the reload.
			return false;
		}

		String scheme = uri.getScheme();

		if ("http".equals(scheme) || "https".equals(scheme) || "about".equals(scheme)) {
			return false;
		}

		// open other URIs in another app
		if (!openInExternalBrowser(uri)) {
			Toast.makeText(getActivity(), R.string.iqnect_cannot_open_page, Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	private boolean handleUrlString(@Nullable String url) {
		return url != null && this.handleUri(Uri.parse(url));
	}

	private boolean openInExternalBrowser(@NonNull Uri uri) {
		// BROWSABLE limits matches to activities that accept links from a browser. An
		// ActivityNotFoundException returns false silently; other failures are logged first.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);

			return true;
		}
		catch (ActivityNotFoundException e) {}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error opening browsable URL: " + uri + " " + e);
		}

		return false;
	}

	private void loadUri(@Nullable Uri uri, @Nullable String html) {
		String previousUrl = getCurrentUrl();
		String newUrl = uri == null ? null : uri.toString();
		// currentUrl is updated before handleUri, so it holds the new URL even when the URI is
		// handed to another app.
		currentUrl = newUrl;

		boolean hasHtml = !TextUtils.isEmpty(html);

		setContentVisibility(View.VISIBLE);

		if (hasHtml) {
			// Inline HTML always gets a fresh web view, and history is cleared so Back cannot
			// return to an earlier page.
			setupWebView();

			if (webView != null) {
				webViewClient.requestHistoryClear();

				String mimeType = "text/html; charset=UTF-8";
				webView.loadDataWithBaseURL(null, html, mimeType, "UTF-8", null);
				webView.requestFocus();
			}
		}
		else {
			boolean handled = handleUri(uri);

			if (handled) {
				return;
			}

			if (uri == null) {
				if (webView != null) {
					webViewClient.requestHistoryClear();
				}
			}
			else if (webView != null && previousUrl != newUrl && (previousUrl == null || !previousUrl.equals(newUrl))) {
				webViewClient.requestHistoryClear();
				webView.loadUrl(newUrl);
				webView.requestFocus();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// Before onViewCreated, or after onDestroyView, there is no container and no web view is
		// built.
		if (webContainer == null) {
			Log.e(LOG_TAG, "setupWebView -- web view container is null");
			return;
		}

		webContainer.removeAllViews();

		// Any previous web view is paused and destroyed before it is replaced.
		if (webView != null) {
			Log.d(LOG_TAG, "destroy old web view");
			webView.onPause();
			webView.destroy();
			webView = null;
		}

		Log.d(LOG_TAG, "initialising web view");
		webView = new IQWebView(getActivity());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);

		webView.setScrollTrackingEnabled(true);

		WebSettings webSettings = webView.getSettings();

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(getCachePath());

		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webContainer.addView(webView);

		// The clients are created once per fragment and shared by every web view built here, so
		// their listeners are registered only once.
		if (webViewClient == null) {
			webViewClient = new IqWebViewClient(getActivity());

			// keep the progress bar and the menu in step with page loads
			webViewClient.addListener(new IqWebViewClient.PageListener() {
				@Override
				public void onPageStarted(@NonNull WebView view, @NonNull String url) {
					setProgress(0);
					setProgressVisibility(View.VISIBLE);
					setFabVisible(false);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					setProgress(100);
					setProgressVisibility(View.GONE);
					setFabVisible(true);
				}

				@Override
				public boolean shouldOverrideUrl(String url) {
					// Delegates to handleUri; a true result means the URI was consumed elsewhere.
					return handleUrlString(url);
				}
			});
		}

		if (chromeClient == null) {
			chromeClient = new ProgressWebChromeClient(this, contentContainer, videoContainer);

			chromeClient.addListener(new IQWebChromeClient.OnFullScreenListener() {
				@Override
				public void onFullScreenChanged(boolean enable) {
					toggleFullScreen(enable);
				}
			});
		}

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);

		// hide the menu when scrolling down, show it when scrolling up
		webView.setScrollChangeListener(new ObservableWebView.OnScrollChangeListener() {
			@Override
			public void onScrollChanged(WebView view, int l, int t, int oldl, int oldt) {
				// Scroll moves larger than 20 px toggle the menu. Scrolling from t=100 to t=130
				// gives a diff of 30 and hides it; from 130 to 105 gives -25 and shows it; moves
				// within ±20 change nothing.
				int diff = t - oldt;

				final int threshold = 20;

				if (diff > threshold) {
					setFabVisible(false);
				} else if (diff < -threshold) {
					setFabVisible(true);
				}
			}
		});
	}

	private void toggleFullScreen(boolean enable) {
		// The cast requires the host to be SearchResultActivity. Entering full screen unlocks
		// orientation, and leaving it returns to sensor portrait.
		SearchResultActivity activity = (SearchResultActivity)getActivity();

		Log.d(LOG_TAG, "toggleFullScreenNoActionBar=" + enable);

		if (activity != null) {
			activity.setRequestedOrientation(
					enable ?
							ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			activity.setFullScreen(enable);
		}
	}

	private void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	private void setProgressVisibility(int visibility) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
	}

	// forwards page load progress to the fragment
	private static final class ProgressWebChromeClient extends IQWebChromeClient {
		/**
		 * A weak reference keeps this client, which outlives view rebuilds, from holding the
		 * fragment alive.
		 */
		private final WeakReference<SearchResultFragment> fragmentRef;

		ProgressWebChromeClient(@NonNull SearchResultFragment fragment, @Nullable View content, @Nullable ViewGroup container) {
			super(content, container);

			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			SearchResultFragment fragment = fragmentRef.get();

			if (fragment != null) {
				fragment.setProgress(newProgress);
			}
		}
	}

	private void setFabVisible(boolean visible) {
		if (fabMenu != null) {
			if (visible) {
				fabMenu.show();
			}
			else {
				fabMenu.hide();
			}
		}
	}

	@NonNull
	private String getCachePath() {
		return getActivity().getCacheDir().getAbsolutePath();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onDestroyView() {
		if (webContainer != null) {
			webContainer.removeAllViews();
			webContainer = null;
		}

		if (webView != null) {
			// Loading is stopped only for a web view that is not on screen. Both clients are
			// detached before destroy so no callbacks reach this fragment.
			if (!webView.isShown()) {
				webView.stopLoading();
			}

			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		// The chrome client outlives view rebuilds, so it is released only when the fragment
		// itself is destroyed.
		if (chromeClient != null) {
			chromeClient.release();
			chromeClient = null;
		}

		super.onDestroy();
	}

	public void setContentVisibility(int visibility) {
		// Acts only on a change and only while a web view exists; hiding the container also pauses
		// the web view, and showing it resumes it.
		if (webView != null && visibility != webContainer.getVisibility()) {
			webContainer.setVisibility(visibility);

			if (visibility != View.VISIBLE) {
				webView.onPause();
			}
			else {
				webView.onResume();
			}
		}
	}

	public boolean handleBackPress() {
		// Back first collapses an open menu, then steps back through web history; false tells the
		// activity to handle Back itself.
		if (fabMenu.isExpanded()) {
			fabMenu.collapse();

			return true;
		}
		else {
			if (webView == null || !webView.canGoBack()) {
				return false;
			}

			webView.goBack();
		}

		return true;
	}
}
