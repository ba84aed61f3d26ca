/*
 * Tests how the survey client sends next-check delays and reports errors against local HTTP
 * servers. Delays set while no server answers are kept in a persistent ring buffer in the app's
 * .surveyspring directory, and a client created later replays them with the time already spent
 * taken off. The tests open that buffer themselves, answer with a server that always fails, and
 * write a broken buffer file to reach the error paths. Clients are turned off with
 * setTracking(false) once a test is done with them.
 */
package de.ixravan.mobile.qsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import de.ixravan.util.android.BufferObject;
import de.ixravan.util.android.PersistentRingBuffer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class QSIClientImplTest {

    /**
     * Ranks every pair as equal; the buffer is opened only to count and peek at entries, so no
     * order is needed.
     */
    private static final Comparator<BufferObject> ANY = new Comparator<BufferObject>() {
        public int compare(BufferObject lhs, BufferObject rhs) {
            return 0;
        }
    };

    private static QSIClientImpl client(Context context) {
        QSIClientImpl client = new QSIClientImpl(context, "meldazo", "test");
        client.setAppInfo(new QSIClient.AppInfo() {
            public String getLibraryVersion() { return "1.0"; }
            public String getAppVersion() { return "1"; }
            public String getAppName() { return "meldazo"; }
            public String getSiteName() { return "meldazo"; }
            public String getProductName() { return "meldazo"; }
        });
        return client;
    }

    /** What each call hands its callback: the result, or the error's message. */
    private static class Results<T> extends LinkedBlockingQueue<Object> implements QSIClient.Callback<T> {
        /**
         * String.valueOf turns a null result into "null", which is what a successful setNextCheck
         * delivers in the last test.
         */
        public void success(T result) { add(String.valueOf(result)); }
        /**
         * Only the message is kept, so tests compare the client's error text directly.
         */
        public void error(Throwable t) { add(t.getMessage()); }
    }

    @Test
    public void nextCheckWhileOfflineIsKeptAndReplayedWithTheRestOfItsDelay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start("").stop();
        QSIClientImpl offline = client(context);
        // Right after a server was started and stopped, this delay has nowhere to go and is stored
        // instead.
        offline.setNextCheck(60000, null);
        PersistentRingBuffer kept = null;
        // Reopens the buffer every 50 ms, up to 100 times or about 5 s, until the stored entry
        // shows on disk.
        for (int i = 0; i < 100 && (kept == null || kept.size() == 0); i++) {
            Thread.sleep(50);
            kept = new PersistentRingBuffer(100, context.getDir(".surveyspring", Context.MODE_PRIVATE), ANY);
        }
        // Turning the offline client off before the next server starts leaves the replay to the
        // client created below.
        offline.setTracking(false);
        assertEquals(1, kept.size());
        // The stored map keeps the requested delay unchanged, 60000 ms.
        assertEquals(60000L, ((java.util.Map<?, ?>) kept.peek().getObject()).get("SURVEY_SETNEXTDELAY"));

        Thread.sleep(100);
        ReplacementServer server = TestServer.start("");
        try {
            // The timer replays at once; where that first tick comes before the app info is set,
            // it fails and the next tick, 10 s on, replays.
            client(context);
            TestServer.await(server.deltas, 1);
            long delta = server.deltas.get(0);
            // At least the 100 ms sleep has passed since storing, so at most 60000 − 100 = 59900
            // is sent; the 40000 floor leaves room for the 10 s retry tick and slow runs.
            assertTrue("sent " + delta, delta > 40000 && delta <= 59900);
        } finally {
            server.stop();
        }
    }

    @Test
    public void nextCheckWhileEarlierOnesWaitIsQueuedBehindThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start("").stop();
        QSIClientImpl offline = client(context);
        // One more than a replay tick sends.
        for (int i = 0; i < 6; i++) {
            offline.setNextCheck(60000, null);
        }
        PersistentRingBuffer kept = null;
        // Waits until all six delays are stored before the next server starts.
        for (int i = 0; i < 100 && (kept == null || kept.size() < 6); i++) {
            Thread.sleep(50);
            kept = new PersistentRingBuffer(100, context.getDir(".surveyspring", Context.MODE_PRIVATE), ANY);
        }
        offline.setTracking(false);

        ReplacementServer server = TestServer.start("");
        try {
            QSIClientImpl client = client(context);
            // Five arrive from the first replay tick; the sixth is still waiting.
            TestServer.await(server.deltas, 5);
            // This delay queues behind the stored one still waiting, so seven reach the server in
            // all: five, the remaining stored one, then this one.
            client.setNextCheck(30000, null);
            TestServer.await(server.deltas, 7);
            Thread.sleep(300);
            // The 30000 delay must arrive shortened by its time in the queue, so a value above
            // 15000 and at most 30000 is looked for among all sent delays.
            assertTrue("sent " + server.deltas, server.deltas.stream().anyMatch(d -> d > 15000 && d <= 30000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverErrorsReachTheCallbacksAndLeaveTheConnectionsFree() throws Exception {
        TestServer.start("").stop();
        // Binds to the port the qsi.server property names and answers every request with 503 and a
        // four-byte body.
        HttpServer failing = HttpServer.create(
                new InetSocketAddress("127.0.0.1", URI.create(System.getProperty("qsi.server")).getPort()), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, 4);
            exchange.getResponseBody().write("busy".getBytes());
            exchange.close();
        });
        failing.start();
        QSIClientImpl client = client(RuntimeEnvironment.getApplication());
        try {
            // More calls than the two connections the client keeps for one server.
            Results<QSIClient.Nextcheck> checks = new Results<QSIClient.Nextcheck>();
            for (int i = 0; i < 3; i++) {
                client.getNextCheck(checks);
                // Each call must fail with the status in its message within 4 s; the third can
                // only run once the earlier failed calls have given back their connections.
                assertEquals("NOT CORRECT RESPONDE: Statuscode: 503", checks.poll(4, TimeUnit.SECONDS));
            }
            Results<Void> set = new Results<Void>();
            client.setNextCheck(60000, set);
            assertEquals("NOT CORRECT RESPONDE: Statuscode: 503", set.poll(4, TimeUnit.SECONDS));
        } finally {
            // In finally so the client stops even when an assertion fails.
            client.setTracking(false);
            failing.stop(0);
        }
    }

    @Test
    public void nextCheckIsSentWhenTheKeptBufferCannotBeRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File kept = new File(context.getDir(".surveyspring", Context.MODE_PRIVATE), "ringbuffer");
        // A buffer file that cannot be read must not keep the delay from being sent.
        Files.write(kept.toPath(), "broken".getBytes());
        ReplacementServer server = TestServer.start("");
        try {
            Results<Void> set = new Results<Void>();
            client(context).setNextCheck(1000, set);
            assertEquals("null", set.poll(4, TimeUnit.SECONDS));
            // With nothing readable stored, the delay goes out unchanged as the first one.
            assertEquals(Long.valueOf(1000), server.deltas.get(0));
        } finally {
            server.stop();
        }
    }
}
