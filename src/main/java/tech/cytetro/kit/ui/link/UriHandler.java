/*
 * Routes a URI to an action. A URI with the iqnect scheme, in any case, becomes an
 * InstructionChain whose instructions run one at a time. Each is matched against the handlers in
 * registration order; on success it is tracked, removed, and the next one is posted to the main
 * looper, while a failure or an unmatched instruction ends the chain. Other URIs are mapped by
 * prefix to a web, view or search-result Intent, or refused.
 */
package tech.cytetro.kit.ui.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;

import tech.cytetro.kit.core.analytics.EventTracker;
import tech.cytetro.kit.core.model.Event;
import tech.cytetro.kit.ui.app.SearchResultActivity;
import tech.cytetro.kit.ui.uri.Instruction;
import tech.cytetro.kit.ui.web.WebActivity;

public class UriHandler {

	private EventTracker tracker;
	private Collection<InstructionHandler> handlers;
	/**
	 * Opens the instruction's argument, parsed as a URI, in the web activity.
	 */
	private InstructionHandler fullScreenHandler = new NamedInstructionHandler("fullscreen") {
		@Override
		public Intent resolveIntent(Context context, Instruction instruction) {
			return webIntent(context, Uri.parse(instruction.getParam()));
		}
	};

	/**
	 * Matches "iq" and "url" but resolves no Intent, so handle reports failure and the chain stops
	 * at that instruction.
	 */
	private InstructionHandler iqHandler = new NamedInstructionHandler("iq") {
		@Override
		public boolean matches(Instruction instruction) {
			return "iq".equals(instruction.getMethod())
					|| "url".equals(instruction.getMethod());
		}

		@Override
		public Intent resolveIntent(Context context, Instruction instruction) {
			return null;
		}
	};

	/**
	 * The built-in handlers are registered first, so they take precedence over any added later for
	 * the same instruction.
	 */
	public UriHandler(EventTracker eventTracker, Gson gson) {
		this.handlers = new ArrayList<>();
		this.tracker = eventTracker;
		addHandler(fullScreenHandler);
		addHandler(iqHandler);
	}

	public boolean handleUri(@NonNull Context context, @NonNull Uri uri) {
		Log.d("UriHandler", "handleUri:uri=" + uri.toString());
		if ("iqnect".equalsIgnoreCase(uri.getScheme())) {
			InstructionChain chain = new InstructionChain(uri);
			executeChain(context, chain);
			// Returns true for every iqnect URI, even when no instruction runs.
			return true;
		}
		Intent i = resolveIntent(context, uri);
		if (i != null) {
			context.startActivity(i);
			return true;
		}
		return false;
	}

	private void executeChain(@NonNull final Context context, @NonNull final InstructionChain chain) {
		final Instruction current = chain.getFirst();
		final InstructionHandler handler = findHandler(current);
		// findHandler returns null for a null instruction, so an empty chain stops here.
		if (current == null || handler == null) return;
		Log.d("UriHandler", "executing instruction: " + current);

		handler.handle(context, current, new HandlerCallback() {
			@Override
			public void onSuccess() {
				tracker.trackEvent(Event.Category.IQNECT_UI_URL, current.getMethod(),
						current.getParam());
				// Removes the finished instruction so that getFirst gives the next one.
				chain.getInstructions().pollFirst();
				if (chain.getInstructions().size() == 0) {
					logFinished();
				} else {
					// Posting runs the next instruction in a later main-thread message instead of
					// inside this callback, whichever thread called onSuccess.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							executeChain(context, chain);
						}
					});
				}
			}

			@Override
			public void onFailure() {
				logFinished();
			}

			private void logFinished() {
				Log.d("UriHandler", "chain finished executing: " + chain);
			}
		});
	}

	private InstructionHandler findHandler(Instruction instruction) {
		if (instruction == null) {
			return null;
		}
		for (InstructionHandler handler : handlers) {
			if (handler.matches(instruction)) {
				return handler;
			}
		}
		Log.d("UriHandler", "no handler for instruction: " + instruction);
		return null;
	}

	private Intent resolveIntent(@NonNull Context context, @NonNull Uri uri) {
		// Order matters: this embed prefix is checked first, and the appGo prefix below is reached
		// only when neither earlier test matches.
		if (uri.toString().startsWith("http://embed.wirewax.com")) {
			Log.d("UriHandler", "full screen uri: " + uri);
			return webIntent(context, uri);

		} else if (isViewableUri(uri)) {
			Log.d("UriHandler", "viewable uri: " + uri);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			return i;

		} else if (uri.toString().startsWith("http://player.wirewax.com/appGo.php")) {
			Log.d("UriHandler", "wirewax info uri: " + uri);
			return SearchResultActivity.newIntentWithUri(context, uri);

		}
		return null;
	}

	/**
	 * Handlers are tried in insertion order, so a handler added later only sees instructions no
	 * earlier one matches.
	 */
	public void addHandler(InstructionHandler handler) {
		this.handlers.add(handler);
	}

	private boolean isViewableUri(Uri uri) {
		String uriString = uri.toString();
		// The prefix tests are case-sensitive.
		return uriString.startsWith("market://") || uriString.startsWith("tel:") || uriString.startsWith("mailto:");
	}

	@Nullable
	private Intent webIntent(Context context, Uri uri) {
		return WebActivity.createIntent(context, null, uri, true);
	}

}
