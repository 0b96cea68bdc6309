/*
 * Robolectric tests for the search result screen, run against a local recognition service started
 * in setUp. search() looks up a trigger's barcode through the app's search service and waits for
 * the result. open() builds, resumes and idles SearchResultActivity on an intent. The helpers find
 * the result fragment by its simple class name and the notification dialog by its canonical name.
 * The web view is the first child of its container. Match logging is checked by polling the
 * service with real sleeps, while the dialog's timing advances the main looper's clock instead.
 */
package tech.cytetro.kit.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import recognition.RecognitionServer;
import tech.cytetro.kit.App;
import tech.cytetro.kit.R;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.core.model.SearchResult;
import tech.cytetro.kit.ui.web.WebFragment;
import tech.cytetro.kit.ui.web2.IQWebView;
import tech.cytetro.kit.ui.widget.FloatingActionsMenu;

@RunWith(RobolectricTestRunner.class)
public class SearchResultScreenTest {

	/**
	 * Set again before each test. Its triggers supply the barcodes, and its loggedMatches is
	 * polled for matches the app reports.
	 */
	private RecognitionServer server;

	@Before
	public void setUp() {
		TestKit.init(TestKit.startService());
		server = TestKit.service();
	}

	/** A search result from the service, opened as the scanner opens it. */
	@Test
	public void resultScreenShowsPayloadTitleAndLogsMatch() throws Exception {
		// search(0) is the first trigger, whose payload the assertions below expect to be the Red
		// Circle page.
		SearchResultActivity activity = open(SearchResultActivity.newIntentWithResult(app(), search(0)));

		assertEquals("https://www.example.com/red-circle", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("Red Circle", ((TextView) activity.findViewById(R.id.search_result_title)).getText().toString());
		assertEquals("Red Circle", dialog(activity).messageView.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_fab_action_favourite).getVisibility());

		// Polls for up to 10 s in 20 ms steps. The assertion after the loop fails if the match
		// entry never arrived.
		long end = System.currentTimeMillis() + 10000;
		while (!server.loggedMatches().contains("trg-red-circle/0") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(server.loggedMatches().contains("trg-red-circle/0"));
	}

	/** The favourite is toggled into SQLite and a second screen for the same trigger shows it. */
	@Test
	public void favouriteIsKeptAcrossScreens() {
		SearchResultActivity first = open(SearchResultActivity.newIntentWithResult(app(), search(0)));
		View favourite = first.findViewById(R.id.search_result_fab_action_favourite);
		assertEquals(app().getString(R.string.add_to_favourites), favourite.getContentDescription());
		// The click marks the result as a favourite, and the button switches to the filled heart.
		favourite.performClick();
		assertEquals(R.drawable.ic_hearts_filled, drawableRes(favourite));
		first.finish();

		// The second screen gets a new search result, so the filled heart and the "remove"
		// description must come from what was stored.
		SearchResultActivity second = open(SearchResultActivity.newIntentWithResult(app(), search(0)));
		favourite = second.findViewById(R.id.search_result_fab_action_favourite);
		assertEquals(app().getString(R.string.remove_from_favourites), favourite.getContentDescription());
		assertEquals(R.drawable.ic_hearts_filled, drawableRes(favourite));

		// The second click clears the favourite. The entry reloaded from the DAO by the result's
		// id confirms this.
		favourite.performClick();
		SearchResult stored = SearchResult.fromSearchEntry(App.getInstance().getComponent().getDaoSession()
				.getSearchEntryDao().load(search(0).getId()));
		assertFalse(stored.isFavourite());
	}

	/** The device's country picks the payload, else "def"; the "http://{" form is read too. */
	@Test
	public void regionPayloadFollowsCountry() {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM country SG, the second trigger's SG payload is chosen over its default.
		shadowOf(telephony).setSimCountryIso("SG");
		SearchResultActivity activity = open(SearchResultActivity.newIntentWithResult(app(), search(1)));
		assertEquals("https://www.example.com/sg/blue-square", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("Blue Square SG", ((TextView) activity.findViewById(R.id.search_result_title)).getText().toString());

		SearchResultFragment fragment = fragment(activity);
		// Swapping the result on the live fragment reloads the same web view with the new payload.
		fragment.setSearchResult(search(0));
		assertEquals("https://www.example.com/red-circle", shadowOf(webView(activity)).getLastLoadedUrl());

		fragment.setSearchResult(new SearchResult(Uri.parse("http://{\"def\":[{\"t\":\"Plain\",\"u\":\"www.example.com/plain\"}]}")));
		assertEquals("http://www.example.com/plain", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("Plain", ((TextView) activity.findViewById(R.id.search_result_title)).getText().toString());

		// Inline HTML is shown as it is: a "#" or "%" in it is not read as URL encoding.
		String html = "<p style=\"color:#f00\">100% sure</p>";
		// Parsed with the app's own Gson into a SearchResult, whose html field is loaded as data.
		// The plain Gson only quotes and escapes the HTML for the JSON text.
		fragment.setSearchResult(App.getInstance().getComponent().getGson()
				.fromJson("{\"payload\":\"https://www.example.com/html\",\"html\":" + new com.google.gson.Gson().toJson(html) + "}", SearchResult.class));
		assertEquals(html, shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
	}

	/** Menu, share, Back through the menu and web history, full-screen video, turning, close. */
	@Test
	public void menuShareBackVideoAndClose() throws Exception {
		// The controller is kept so that a configuration change can be applied to this same
		// activity later.
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
				SearchResultActivity.newIntentWithResult(app(), search(0))).setup();
		idle();
		SearchResultActivity activity = controller.get();
		FloatingActionsMenu menu = activity.findViewById(R.id.search_result_fab);
		IQWebView webView = webView(activity);

		// The last child of the menu is the button that expands it.
		menu.getChildAt(menu.getChildCount() - 1).performClick();
		assertTrue(menu.isExpanded());
		// Share collapses the menu and starts a chooser that wraps ACTION_SEND, with the page URL
		// as its text.
		activity.findViewById(R.id.search_result_fab_action_share).performClick();
		assertFalse(menu.isExpanded());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://www.example.com/red-circle", send.getStringExtra(Intent.EXTRA_TEXT));

		menu.expand();
		// With the menu open, Back only collapses it.
		activity.onBackPressed();
		assertFalse(menu.isExpanded());
		// With two entries in the web history, Back goes back in the page instead of finishing the
		// screen.
		shadowOf(webView).pushEntryToHistory("https://www.example.com/red-circle");
		shadowOf(webView).pushEntryToHistory("https://www.example.com/next");
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		boolean[] hidden = new boolean[1];
		assertTrue(activity.findViewById(R.id.search_result_title).isShown());
		// Showing a custom view puts it into the video container and hides the content. It also
		// makes the window full screen and unlocks the orientation. The callback records when the
		// app asks for the view to be hidden.
		chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
		assertTrue(fullScreen(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(View.GONE, activity.findViewById(R.id.search_result_content_view).getVisibility());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.search_result_video_view)).getChildCount());
		// The title is hidden only after idling, so it is done by work posted to the main looper.
		idle();
		assertFalse(activity.findViewById(R.id.search_result_title).isShown());

		// Turning the device during the video keeps the screen and its video, and logs no match again.
		int logged = settledLogCount();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame afterwards shows the activity survives the change rather than being
		// recreated, and the equal count shows no match was logged again.
		controller.configurationChange(turned);
		idle();
		assertSame(activity, controller.get());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.search_result_video_view)).getChildCount());
		assertEquals(logged, settledLogCount());
		// Hiding the video calls the callback, clears full screen, locks the screen back to sensor
		// portrait and shows the content again.
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertFalse(fullScreen(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_content_view).getVisibility());

		// The close button finishes the activity.
		activity.findViewById(R.id.ab_search_result_close).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Scrolling more than 20 px down hides the menu, more than 20 px up shows it. */
	@Test
	public void scrollThresholdHidesAndShowsMenu() {
		SearchResultActivity activity = open(SearchResultActivity.newIntentWithResult(app(), search(0)));
		View menu = activity.findViewById(R.id.search_result_fab);
		IQWebView webView = webView(activity);

		// Each step's change from the previous position: 100 down hides the menu. 20 up is not
		// more than 20, so it stays hidden. 21 up shows it. 20 down leaves it shown.
		webView.scrollTo(0, 100);
		assertEquals(View.GONE, menu.getVisibility());
		webView.scrollTo(0, 80);
		assertEquals(View.GONE, menu.getVisibility());
		webView.scrollTo(0, 59);
		assertEquals(View.VISIBLE, menu.getVisibility());
		webView.scrollTo(0, 79);
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	/** Close pages reload the current page; other schemes go to an app, or a toast. */
	@Test
	public void pageLinksCloseUrisAndOtherSchemes() {
		SearchResultActivity activity = open(SearchResultActivity.newIntentWithResult(app(), search(0)));
		IQWebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// The close URL is left to the WebView. When it finishes loading, the page goes back to
		// the result's payload URL.
		String close = "https://m.facebook.com/dialog/return/close?x=1";
		assertFalse(client.shouldOverrideUrlLoading(webView, close));
		webView.loadUrl(close);
		client.onPageFinished(webView, close);
		assertEquals("https://www.example.com/red-circle", shadowOf(webView).getLastLoadedUrl());

		// A dialog page without the close path stays loaded.
		String plain = "https://www.facebook.com/dialog/feed";
		assertFalse(client.shouldOverrideUrlLoading(webView, plain));
		webView.loadUrl(plain);
		client.onPageFinished(webView, plain);
		assertEquals(plain, shadowOf(webView).getLastLoadedUrl());

		// about:blank stays in the WebView. An unknown scheme goes out as a BROWSABLE view intent
		// for another app.
		assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "spotify:track:1"));
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("spotify:track:1"), external.getData());
		assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));

		// With checkActivities on, Robolectric fails any start that no activity resolves, so the
		// handler falls back to the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "spotify:track:2"));
		assertEquals(app().getString(R.string.iqnect_cannot_open_page), ShadowToast.getTextOfLatestToast());
	}

	/** A Uri opens the result screen with a WebFragment, and a later Uri replaces it. */
	@Test
	public void uriScreenShowsWebFragment() {
		// A Uri intent opens the screen with a WebFragment inside the result fragment.
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
				SearchResultActivity.newIntentWithUri(app(), Uri.parse("https://www.example.com/first"))).setup();
		idle();
		assertEquals("https://www.example.com/first", subPageUrl(controller.get()));

		// The new intent is delivered to the paused activity, which replaces its page with the
		// second Uri.
		controller.pause().newIntent(SearchResultActivity.newIntentWithUri(app(), Uri.parse("https://www.example.com/second"))).resume();
		idle();
		assertEquals("https://www.example.com/second", subPageUrl(controller.get()));
	}

	/** The title notification shows its image and goes after the computed delay. */
	@Test
	public void notificationDismissesAfterDelay() {
		SearchResultActivity activity = open(SearchResultActivity.newIntentWithResult(app(), search(0)));
		NotificationDialog dialog = dialog(activity);
		assertEquals(R.drawable.notification_success, shadowOf(dialog.imageView.getDrawable()).getCreatedFromResId());
		assertTrue(dialog.getDialog().isShowing());

		// "Red Circle": 1 + 0.06 * 10 = 1.6 s, cut to whole seconds: 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertNotNull(dialog(activity));
		// After 1200 ms in total, the delay is over and the dialog is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(dialog(activity));

		// A long title waits 5 s at most.
		String title = new String(new char[100]).replace('\0', 'x');
		// 100 characters give 1 + 0.06 * 100 = 7 s, which the 5 s limit cuts to 5 s.
		fragment(activity).setSearchResult(new SearchResult(Uri.parse("{\"def\":[{\"t\":\"" + title + "\",\"u\":\"www.example.com/x\"}]}")));
		idle();
		assertEquals(title, dialog(activity).messageView.getText().toString());
		// After 4800 ms the dialog is still showing. After 5200 ms it is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
		assertNotNull(dialog(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(dialog(activity));
	}

	/** The service's count of logged matches once no more arrive. */
	private int settledLogCount() throws InterruptedException {
		int count;
		// Reads the count, sleeps 300 ms and reads again. It returns once no new match arrived
		// during a sleep.
		do {
			count = server.loggedMatches().size();
			Thread.sleep(300);
		} while (count != server.loggedMatches().size());
		return count;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Blocks until the search for that trigger's barcode yields its first result.
	 */
	private SearchResult search(int trigger) {
		return App.getInstance().getSearchService().searchBarcode(server.triggers().get(trigger).barcode)
				.toBlocking().first();
	}

	/**
	 * setup() takes the activity through create, start and resume. The idle runs the work they
	 * posted.
	 */
	private static SearchResultActivity open(Intent intent) {
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SearchResultFragment fragment(SearchResultActivity activity) {
		return (SearchResultFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SearchResultFragment.class.getSimpleName());
	}

	private static IQWebView webView(SearchResultActivity activity) {
		return (IQWebView) ((ViewGroup) activity.findViewById(R.id.search_result_web_view_container)).getChildAt(0);
	}

	private static NotificationDialog dialog(SearchResultActivity activity) {
		return (NotificationDialog) activity.getSupportFragmentManager()
				.findFragmentByTag(NotificationDialog.class.getCanonicalName());
	}

	/**
	 * The WebFragment is looked up in the result fragment's child manager, under its full class
	 * name.
	 */
	private static String subPageUrl(SearchResultActivity activity) {
		WebFragment page = (WebFragment) fragment(activity).getChildFragmentManager()
				.findFragmentByTag(WebFragment.class.getName());
		return shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/**
	 * Gives the resource id the button's drawable was made from, so icons can be compared.
	 */
	private static int drawableRes(View button) {
		return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
	}

	private static boolean fullScreen(SearchResultActivity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
