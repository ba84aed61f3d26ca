/*
 * Posts an audience conclude payload through KATPostReqAsync to the events server and checks which
 * callback each answer reaches. post() builds the payload, sends it to the base URL plus a path,
 * and returns "success" or "failed" with the status code. The body, prefixed by its token, must
 * carry the app's base fields before the concludes and urls set here.
 */
package io.garleren.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.garleren.sdk.audience.KATRequestConcludePayload;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class KATPostReqAsyncTest {

    private ReplacementServer server;
    /**
     * Holds the single outcome; a second callback would make add throw.
     */
    private final BlockingQueue<String> outcome = new ArrayBlockingQueue<String>(1);

    @Before
    public void start() throws Exception {
        server = TestServer.start("");
    }

    @After
    public void stop() {
        server.stop();
    }

    private String post(String path) throws InterruptedException {
        KATRequestConcludePayload payload = new KATRequestConcludePayload(RuntimeEnvironment.getApplication());
        HashMap<String, Boolean> concludes = new HashMap<String, Boolean>();
        concludes.put("sport", true);
        payload.setConcludes(concludes);
        HashMap<String, Float> urls = new HashMap<String, Float>();
        urls.put("https://www.meldazo.example/cars", 0.5f);
        payload.setUrls(urls);
        new KATPostReqAsync("token-2", new KATRequestDone() {
            public void KATRequestSuccess(KATResponse response) {
                outcome.add("success " + response.getStatusCode());
            }

            public void KATRequestFailed(int responseCode, String errorMessage) {
                outcome.add("failed " + responseCode);
            }
        }).execute(new KATRequest(payload, KATEndPoints.baseURL(RuntimeEnvironment.getApplication()) + path, null));
        // Waits up to 100 × 50 ms, about 5 s, idling the main looper each round so a callback
        // posted there runs.
        for (int i = 0; i < 100 && outcome.isEmpty(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // null when no callback came within that time.
        return outcome.poll();
    }

    @Test
    public void concludePayloadArrivesWithBaseFields() throws Exception {
        assertEquals("success 200", post("/collect/event/"));
        String event = server.events.get(0);
        assertTrue(event, event.startsWith("Token token-2 {"));
        // The base fields come from the application context, so the package is com.meldazo.
        assertTrue(event, event.contains("\"package\":\"com.meldazo\",\"platform\":\"android\",\"osVersion\":"));
        assertTrue(event, event.contains("\"concludes\":{\"sport\":true},\"urls\":{\"https://www.meldazo.example/cars\":0.5}"));
    }

    @Test
    public void answerThatIsNot2xxFails() throws Exception {
        // A path the server does not serve answers 404, which must reach KATRequestFailed with
        // that code.
        assertEquals("failed 404", post("/no-such-endpoint/"));
    }
}
