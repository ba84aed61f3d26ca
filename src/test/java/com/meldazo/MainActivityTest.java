/*
 * Checks that the main activity opens the site's start page and that a finished page reaches the
 * measurement server with its category, site and app fields. The server starts before the activity
 * and is stopped in finally, so a failed assertion still frees it.
 */
package com.meldazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsStartPageAndTracksFinishedPages() throws Exception {
        ReplacementServer server = TestServer.start("");
        try {
            // setup() drives the activity through its whole lifecycle to a resumed, visible state.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ShadowWebView page = shadowOf(webView);
            assertEquals("https://www.meldazo.example/", page.getLastLoadedUrl());

            // Robolectric's WebView loads nothing, so the finish of a car page is signalled
            // directly; the measurement goes out in the background, hence the wait for one entry.
            page.getWebViewClient().onPageFinished(webView, "https://www.meldazo.example/cars/123");
            TestServer.await(server.measurements, 1);
            assertEquals("Service/Rubrikenmaerkte/Automarkt/meldazo-app", server.measurements.get(0).get("cp"));
            assertEquals("meldazo", server.measurements.get(0).get("site"));
            assertEquals("meldazo", server.measurements.get(0).get("app"));
        } finally {
            server.stop();
        }
    }
}
