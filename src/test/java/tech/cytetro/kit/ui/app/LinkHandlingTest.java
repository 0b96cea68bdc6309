/*
 * Robolectric tests for how iqnect links and plain links are routed to screens. setUp starts the
 * test recognition service, searches the barcode of its first trigger and opens
 * SearchResultActivity on that result. The tests drive either the result page's WebViewClient or
 * IQKitComponent's UriHandler and then read the intents the activity started, through next().
 * Those intents are consumed in the order they were started, so every intent a step starts has to
 * be taken before the next step, or later assertions read the wrong intent.
 */
package tech.cytetro.kit.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.cytetro.kit.App;
import tech.cytetro.kit.IQKitComponent;
import tech.cytetro.kit.R;
import tech.cytetro.kit.TestKit;
import tech.cytetro.kit.ui.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkHandlingTest {

	/**
	 * A has a query, so its "?" and "=" must survive Uri.encode into a single path segment and
	 * come back whole from the chain.
	 */
	private static final String A = "https://www.example.com/a?x=1";
	private static final String B = "https://www.example.com/b";

	/**
	 * Built again before each test, so the queue of started intents starts empty for every test.
	 */
	private SearchResultActivity activity;

	@Before
	public void setUp() {
		String url = TestKit.startService();
		TestKit.init(url);
		// IQKitComponent must be initialised here, because the test later reads it through
		// IQKitComponent.instance().
		IQKitComponent.init(RuntimeEnvironment.getApplication());
		// toBlocking().first() waits for the first search result, so the screen is built from a
		// real result of the service.
		activity = Robolectric.buildActivity(SearchResultActivity.class, SearchResultActivity.newIntentWithResult(
				RuntimeEnvironment.getApplication(), App.getInstance().getSearchService()
						.searchBarcode(TestKit.service().triggers().get(0).barcode).toBlocking().first()))
				.setup().get();
		// Runs the work posted to the main thread, so the fragment and its web view exist before
		// any test looks them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Links in the result page (ui.link, as BaseFragment hands it on) and through IQKitComponent (ui.uri). */
	@Test
	public void linksOpenTheirScreens() {
		SearchResultFragment fragment = (SearchResultFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SearchResultFragment.class.getSimpleName());
		// An identity check: the fragment must hold the very handler the App component hands out,
		// not a copy of it.
		assertTrue(fragment.uriHandler == App.getInstance().getComponent().getUriHandler());
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.search_result_web_view_container)).getChildAt(0);
		// The same link as if it were tapped in the page; the predicate gives back whether the
		// client took over the load.
		Predicate<String> page = url -> shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		// The same link handed straight to IQKitComponent's handler.
		Predicate<String> iqkit = url -> IQKitComponent.instance().getUriHandler().handleUri(activity, Uri.parse(url));

		// Every assertion below runs once for each entry point, so both entry points must route
		// every link the same way.
		for (Predicate<String> handler : java.util.Arrays.asList(page, iqkit)) {
			// A chain runs in order; an iq/url instruction ends it.
			assertTrue(handler.test("iqnect://fullscreen/" + Uri.encode(A) + "/fullscreen/" + Uri.encode(B)
					+ "/url/x/fullscreen/" + Uri.encode(A)));
			assertWebActivity(A, next());
			assertNull(next());
			// The next instruction is posted to the main looper, so B appears only after idling.
			// After url/x the chain stops, and the trailing fullscreen/A is never started.
			shadowOf(Looper.getMainLooper()).idle();
			assertWebActivity(B, next());
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(next());

			// With no authority (one slash) the first name is null: no handler takes it.
			assertTrue(handler.test("iqnect:/fullscreen/" + Uri.encode(B)));
			// The handler still reports the link as handled, yet it starts no screen.
			assertNull(next());

			// Each of these goes out as a plain ACTION_VIEW intent carrying the URI unchanged.
			for (String viewable : new String[] {"tel:12345", "mailto:a@example.com", "market://details?id=x"}) {
				assertTrue(handler.test(viewable));
				Intent intent = next();
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals(Uri.parse(viewable), intent.getData());
			}

			// A wirewax embed link opens WebActivity full screen on the link itself.
			assertTrue(handler.test("http://embed.wirewax.com/8000"));
			assertWebActivity("http://embed.wirewax.com/8000", next());

			// The appGo player link opens the search result action instead and carries the URI in
			// the "webUri" extra.
			String info = "http://player.wirewax.com/appGo.php?vid=1";
			assertTrue(handler.test(info));
			Intent result = next();
			assertEquals("tech.cytetro.kit.core.action.ACTION_SEARCH_RESULT_ACTIVITY", result.getAction());
			assertEquals(Uri.parse(info), result.getParcelableExtra("webUri"));
		}
		// A plain https link is taken by neither entry point, so the page loads it itself and
		// nothing is queued.
		assertFalse(iqkit.test(B));
		assertFalse(page.test(B));
		assertNull(next());
	}

	/** The full-screen link's intent opens WebActivity full screen on the URL. */
	@Test
	public void webActivityShowsUrlFullScreen() {
		App.getInstance().getComponent().getUriHandler()
				.handleUri(activity, Uri.parse("iqnect://fullscreen/" + Uri.encode(A)));
		// The intent the handler queued is launched for real here, so the test checks how the
		// screen looks, not only the intent.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, next()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(web.getSupportActionBar().isShowing());
		assertEquals(A, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// With false as the last argument, createIntent gives a normal window that shows the given
		// title.
		WebActivity plain = Robolectric.buildActivity(WebActivity.class,
				WebActivity.createIntent(activity, "Title", Uri.parse(B), false)).setup().get();
		assertEquals(0, plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals("Title", plain.getTitle().toString());
	}

	/** Both InstructionChains read name/argument pairs, decode arguments and drop a lone name. */
	@Test
	public void instructionChainsParsePairs() {
		// "b+c" has to decode to "b c", with the plus read as a space. "lone" has no argument
		// after it and must be dropped.
		Uri uri = Uri.parse("iqnect://fullscreen/" + Uri.encode(A) + "/url/b+c/lone");
		tech.cytetro.kit.ui.link.InstructionChain link = new tech.cytetro.kit.ui.link.InstructionChain(uri);
		tech.cytetro.kit.ui.uri.InstructionChain chain = new tech.cytetro.kit.ui.uri.InstructionChain(uri);

		// Both chain classes print the same name/argument pairs, so they parse the link alike.
		assertEquals("[fullscreen/" + A + ", url/b c]", link.getInstructions().toString());
		assertEquals("[fullscreen/" + A + ", url/b c]", chain.getInstructions().toString());
		assertEquals("fullscreen", link.getFirst().getMethod());
		assertEquals(A, chain.first().getParam());

		// A name with no argument yields an empty chain, so the first instruction is null.
		Uri bare = Uri.parse("iqnect://fullscreen");
		assertNull(new tech.cytetro.kit.ui.link.InstructionChain(bare).getFirst());
		assertNull(new tech.cytetro.kit.ui.uri.InstructionChain(bare).first());
	}

	/**
	 * Each call removes and returns the oldest intent this activity started, or null when none is
	 * left.
	 */
	private Intent next() {
		return shadowOf((Activity) activity).getNextStartedActivity();
	}

	/**
	 * The fullScreen extra defaults to false here, so an intent that lacks the extra fails the
	 * check.
	 */
	private static void assertWebActivity(String url, Intent intent) {
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.parse(url), intent.getParcelableExtra("uri"));
		assertTrue(intent.getBooleanExtra("fullScreen", false));
	}
}
