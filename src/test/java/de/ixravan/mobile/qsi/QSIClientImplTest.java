package de.ixravan.mobile.qsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.ixravan.util.android.BufferObject;
import de.ixravan.util.android.PersistentRingBuffer;

import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class QSIClientImplTest {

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

    @Test
    public void nextCheckWhileOfflineIsKeptAndReplayedWithTheRestOfItsDelay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start("").stop();
        QSIClientImpl offline = client(context);
        offline.setNextCheck(60000, null);
        PersistentRingBuffer kept = null;
        for (int i = 0; i < 100 && (kept == null || kept.size() == 0); i++) {
            Thread.sleep(50);
            kept = new PersistentRingBuffer(100, context.getDir(".surveyspring", Context.MODE_PRIVATE), ANY);
        }
        offline.setTracking(false);
        assertEquals(1, kept.size());
        assertEquals(60000L, ((java.util.Map<?, ?>) kept.peek().getObject()).get("SURVEY_SETNEXTDELAY"));

        Thread.sleep(100);
        ReplacementServer server = TestServer.start("");
        try {
            // The timer replays at once; where that first tick comes before the app info is set,
            // it fails and the next tick, 10 s on, replays.
            client(context);
            TestServer.await(server.deltas, 1);
            long delta = server.deltas.get(0);
            assertTrue("sent " + delta, delta > 40000 && delta <= 59900);
        } finally {
            server.stop();
        }
    }
}
