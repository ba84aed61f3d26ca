package de.ixravan.mobile.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import de.peltezo.owa.lib.OWASurveySession;
import de.peltezo.owa.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SpringMobileSurveyTest {

    static final String SURVEY = "{\"url\":\"https://survey.example.org/s\",\"title\":\"Survey title\","
            + "\"text\":\"Survey text\",\"participateButton\":\"Yes\",\"doNotParticipateButton\":\"No\","
            + "\"nc\":86400000,\"type\":\"user\",\"sid\":\"S1\"}";

    private ReplacementServer server;
    private Activity activity;
    private SpringMobileSurvey survey;

    @Before
    public void start() throws Exception {
        server = TestServer.start(SURVEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    private String measured() {
        return server.measurements.toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dueSampleShowsInvitationAndParticipateOpensSurvey() throws Exception {
        // With Play Services the advertising id becomes the device's identity.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        survey = new SpringMobileSurvey("meldazo", "meldazo", activity);
        Thread.sleep(1500);
        survey.checkSurvey();
        Dialog dialog = awaitDialog();
        assertEquals("Survey title", text(dialog, R.id.invitationTitle));
        assertEquals("Survey text", text(dialog, R.id.invitationText));
        assertEquals("Yes", text(dialog, R.id.participateButton));
        assertEquals("No", text(dialog, R.id.doNotParticipateButton));

        dialog.findViewById(R.id.participateButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.matches("https://survey\\.example\\.org/s\\?p8=app&p0=meldazo&p1=[0-9a-f-]{36}"
                + "&p2=\\d+&p3=S1&p4=meldazo&p5=meldazo&p6=1\\.0"));

        TestServer.await(server.measurements, 3);
        assertTrue(measured(), measured().contains("cp={Deliver : 1, "));
        assertTrue(measured(), measured().contains("cp={Show : 3, "));
        assertTrue(measured(), measured().contains("cp={Participate : 5, "));
        TestServer.await(server.deltas, 1);
        assertEquals(Long.valueOf(86400000), server.deltas.get(0));
    }

    @Test
    public void closedInvitationIsNotShownAgainUntilDueAndTrackingOffEndsSession() throws Exception {
        survey = new SpringMobileSurvey("meldazo", "meldazo", activity);
        survey.checkSurvey();
        Dialog dialog = awaitDialog();
        dialog.findViewById(R.id.doNotParticipateButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestServer.await(server.measurements, 3);
        assertTrue(measured(), measured().contains("cp={Close : 4, "));
        TestServer.await(server.deltas, 1);

        // The next check is a day ahead now, so no dialog follows.
        ShadowDialog.reset();
        survey.checkSurvey();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // Ending tracking clears the stored session data; starting then does nothing.
        survey.setTracking(false);
        assertEquals("", activity.getSharedPreferences("OWA_DATA", Context.MODE_PRIVATE).getString("appIdentifier", ""));
        int measured = server.measurements.size();
        OWASurveySession.startSession();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertSame(measured, server.measurements.size());
    }
}
