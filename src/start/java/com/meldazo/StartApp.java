// Starts the app in Robolectric, its host here; not a test, and not part of the test run. It starts
// the replacement server with stubs/survey.json, points the app's servers at it, finishes the
// start page and each page given in -Dpages, runs the main looper for a few seconds and prints
// what the screen shows and what the server received:
//   mvn -B -q test -Dtest=StartApp -Dpages="https://www.meldazo.example/cars https://www.meldazo.example/sell"
package com.meldazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.peltezo.owa.lib.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub is read whole and trimmed, so a trailing newline in the file does not reach the
        // server's answer.
        String survey = new String(Files.readAllBytes(Paths.get("stubs/survey.json")), StandardCharsets.UTF_8).trim();
        ReplacementServer server = new ReplacementServer(0, survey).start();
        // All three properties get the same URL, so one local server takes the measurements, the
        // next-check delays and the beacon events printed at the end.
        for (String setting : new String[] {"qsi.server", "spring.server", "kat.server"}) {
            System.setProperty(setting, server.url());
        }

        // Drives the activity through create, start and resume, by which point it has set up its
        // WebView.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The first child of the content view is taken as the WebView; another layout would make
        // this cast fail.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        // Robolectric's WebView performs no load, so the finished callback is called by hand,
        // first for the start page.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        // With no -Dpages the property is "", which splits into one empty string and is skipped;
        // "a b" gives two pages.
        for (String url : System.getProperty("pages", "").trim().split("\\s+")) {
            if (!url.isEmpty()) {
                webView.loadUrl(url);
                page.getWebViewClient().onPageFinished(webView, url);
            }
        }
        // Forty rounds of 100 ms give background work about 4 s, and each idle runs what it posted
        // on the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== screen");
        System.out.println("page: " + page.getLastLoadedUrl());
        // getLatestDialog is null when no dialog was created, and a dismissed one is not showing,
        // so only an open invitation is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("invitation dialog: " + text(dialog, R.id.invitationTitle) + " | " + text(dialog, R.id.invitationText)
                    + " | [" + text(dialog, R.id.participateButton) + "] [" + text(dialog, R.id.doNotParticipateButton) + "]");
        }
        // The overlay fragment sits in the content container; its view stays null until the
        // fragment has created it.
        Fragment overlay = activity.getFragmentManager().findFragmentById(android.R.id.content);
        if (overlay != null && overlay.getView() != null) {
            WebView overlayView = (WebView) overlay.getView().findViewById(de.daltalix.android.qdslib.R.id.libwebView);
            // Prints only the first script tag of the HTML the overlay loaded, or nothing when it
            // has none.
            Matcher script = Pattern.compile("<script[^>]*>").matcher(shadowOf(overlayView).getLastLoadData().data);
            System.out.println("overlay: " + (script.find() ? script.group() : ""));
        }
        System.out.println("== server received");
        System.out.println("measurements: " + server.measurements);
        System.out.println("next-check delays: " + server.deltas);
        System.out.println("beacon events: " + server.events);
        server.stop();
    }

    /**
     * Reads the text of a TextView found by id in the dialog's view tree.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
