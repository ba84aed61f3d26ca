/*
 * Puts the survey overlay fragment into a bare activity and drives it through the JavaScript
 * interface the fragment registers on its WebView as "Android". Each test starts from the overlay
 * loaded with a script URL, then checks how a message from the page closes the overlay or opens a
 * browser.
 */
package de.daltalix.android.qdslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QdsInappFragmentTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private QdsInappJsInterfaceClass page;

    @Before
    public void showOverlay() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // commit() is asynchronous; idling the main looper runs the transaction so the fragment's
        // view exists before it is looked up.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, QdsInappFragment.newInstance(activity, "https://survey.example.org/q.js"))
                .commit();
        ShadowLooper.idleMainLooper();
        WebView webView = (WebView) activity.findViewById(R.id.libwebView);
        // The fragment loads HTML data rather than a URL, with the given address as its script
        // source.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("<script src=\"https://survey.example.org/q.js\"></script>"));
        page = (QdsInappJsInterfaceClass) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Idles first so a removal asked for by the page has run before the container is read; null
     * means the overlay is gone.
     */
    private Object overlay() {
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void laterClosesOverlay() {
        assertNotNull(overlay());
        // "LATER" closes the overlay without starting any activity.
        page.showAlert("LATER");
        assertNull(overlay());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void participateOpensUrlAndClosesOverlay() {
        // The text after "---" becomes the data of an ACTION_VIEW intent, and the overlay is
        // removed as well.
        page.showAlert("PARTICIPATE---https://survey.example.org/take");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://survey.example.org/take", intent.getDataString());
        assertNull(overlay());
    }

    @Test
    public void rotationWhileTheOverlayIsShownRecreatesTheActivity() {
        // recreate() destroys and rebuilds the activity as a rotation would; the new instance must
        // differ and must not be finishing.
        controller.recreate();
        assertTrue(controller.get() != activity && !controller.get().isFinishing());
    }
}
