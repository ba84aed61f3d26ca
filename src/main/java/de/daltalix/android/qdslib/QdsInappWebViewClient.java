package de.daltalix.android.qdslib;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The overlay's web view client: the page's own links stay in the overlay.
 */
public class QdsInappWebViewClient extends WebViewClient {

	public QdsInappWebViewClient(Context context) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// false lets the web view load the url itself, so links open inside the overlay and not in
		// another app.
		return false;
	}
}
