/*
 * newInstance stores a URL and optional HTML in the fragment's arguments. onViewCreated sets up
 * the IQWebView and installs a client whose listener offers each URL to uriHandler, then loads the
 * content. The view reference exists only from onViewCreated to onDestroyView, so the pause and
 * resume calls check it for null before forwarding to it.
 */
package tech.cytetro.kit.ui.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import tech.cytetro.kit.R;
import tech.cytetro.kit.ui.app.BaseFragment;
import tech.cytetro.kit.ui.web2.IQWebView;
import tech.cytetro.kit.ui.web2.IqWebViewClient;

/**
 * Shows a URL, or inline HTML with the URL as its base, in a web view. Links the link handler
 * takes (iqnect:, tel:, mailto:, market:, wirewax) leave the page to it.
 */
public class WebFragment extends BaseFragment {
	private static final String ARG_URL = "url";
	private static final String ARG_HTML = "html";

	@Nullable
	private IQWebView webView;

	public static WebFragment newInstance(@Nullable String url, @Nullable String html) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();

		args.putString(ARG_URL, url);
		args.putString(ARG_HTML, html);
		fragment.setArguments(args);

		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		webView = (IQWebView) view.findViewById(R.id.web_view);

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		IqWebViewClient client = new IqWebViewClient(getActivity());

		client.addListener(new IqWebViewClient.NoOpPageListener() {
			@Override
			public boolean shouldOverrideUrl(String url) {
				// A null URL gives false without reaching uriHandler; otherwise the handler's
				// answer is returned as it is.
				return url != null && uriHandler.handleUri(getActivity(), Uri.parse(url));
			}
		});
		webView.setWebViewClient(client);

		String url = getArguments().getString(ARG_URL);
		String html = getArguments().getString(ARG_HTML);

		// Non-empty HTML wins over the URL, which then serves only as its base URL. With no HTML
		// and no URL, nothing is loaded.
		if (!TextUtils.isEmpty(html)) {
			webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
		}
		else if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.onResume();
		}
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
		if (webView != null) {
			// The client is detached before destroy, so the destroyed view no longer refers to the
			// client or the activity it was built with.
			webView.setWebViewClient(null);
			webView.destroy();
			// Clearing the field makes later onResume and onPause calls skip the destroyed view.
			webView = null;
		}

		super.onDestroyView();
	}
}
