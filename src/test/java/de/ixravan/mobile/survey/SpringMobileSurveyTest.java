/*
 * Runs the survey flow end to end against a server that answers each check with SURVEY or another
 * payload. A check that brings a survey shows the invitation dialog; its buttons open the survey
 * URL or close it, each step is posted as a measurement, and the survey's next-check time is sent
 * as a delay. A closed invitation is not shown again before that time, setTracking(false) clears
 * the stored session and stops later starts, and answers without a survey leave the next check
 * free. URLBuilder's encoding is checked on its own.
 */
package de.ixravan.mobile.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import de.peltezo.owa.lib.OWASurveySession;
import de.peltezo.owa.lib.R;
import de.peltezo.owa.lib.utils.URLBuilder;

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

    /**
     * nc is 86400000 ms, that is 24 × 60 × 60 × 1000 or one day, and comes back as the first delay
     * the server receives.
     */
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

    /**
     * Polls every 50 ms for up to 300 rounds, about 15 s, idling the main looper so a dialog
     * posted from a background thread gets created; returns null if none appears.
     */
    private Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * All measurements as one string, for the contains checks and for failure messages.
     */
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

        // Participating starts an ACTION_VIEW intent on the activity for the survey URL.
        dialog.findViewById(R.id.participateButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // The URL carries fixed parameters: p0, p4 and p5 hold the names passed in, p1 an id of 36
        // hex digits and hyphens, p2 a number, p3 the sid S1 and p6 1.0.
        assertTrue(url, url.matches("https://survey\\.example\\.org/s\\?p8=app&p0=meldazo&p1=[0-9a-f-]{36}"
                + "&p2=\\d+&p3=S1&p4=meldazo&p5=meldazo&p6=1\\.0"));

        // The steps arrive as three measurements whose cp starts with a step name and number:
        // Deliver 1, Show 3, Participate 5.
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
        // Declining starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestServer.await(server.measurements, 3);
        // Closing posts step 4 where participating posted step 5.
        assertTrue(measured(), measured().contains("cp={Close : 4, "));
        TestServer.await(server.deltas, 1);

        // The next check is a day ahead now, so no dialog follows.
        ShadowDialog.reset();
        // The one-second wait and idle give a dialog time to appear; none may.
        survey.checkSurvey();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // Ending tracking clears the stored session data; starting then does nothing.
        survey.setTracking(false);
        // The stored identifier is gone; the default "" also covers a removed key.
        assertEquals("", activity.getSharedPreferences("OWA_DATA", Context.MODE_PRIVATE).getString("appIdentifier", ""));
        int measured = server.measurements.size();
        // With tracking off, a started session must show nothing and post no measurement.
        OWASurveySession.startSession();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertSame(measured, server.measurements.size());
    }

    @Test
    public void checkThatBringsNoInvitationLeavesTheNextCheckFree() throws Exception {
        survey = new SpringMobileSurvey("meldazo", "meldazo", activity);
        // Not in the sample, a payload that is not JSON, a payload without a survey.
        for (String answer : new String[] {"", "no json", "{}"}) {
            // Each round first uses a server that answers with the bad payload, then one that
            // answers with SURVEY.
            server.stop();
            server = TestServer.start(answer);
            survey.checkSurvey();
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertNull(answer, ShadowDialog.getLatestDialog());

            server.stop();
            server = TestServer.start(SURVEY);
            survey.checkSurvey();
            // The invitation must appear on the very next check, so the bad answer did not push
            // the next check into the future.
            assertNotNull(answer, awaitDialog());
            TestServer.await(server.deltas, 1);
            // Waiting for the delay and clearing the dialogs lets the next round start clean.
            ShadowDialog.reset();
        }
    }

    @Test
    public void surveyUrlKeepsReservedCharactersInsideTheirValues() {
        // The space in the app name and the ?, = and & inside the back link must be encoded so
        // parsing gets each value back whole.
        String built = new URLBuilder().setBaseUrl("https://survey.example.org/s").setAppName("meldazo app")
                .setBackLink("meldazo://back?page=1&tab=2").build();
        assertFalse(built, built.contains(" "));
        Uri url = Uri.parse(built);
        assertEquals("meldazo app", url.getQueryParameter("p5"));
        // The back link's own & does not split p7.
        assertEquals("meldazo://back?page=1&tab=2", url.getQueryParameter("p7"));
    }
}
