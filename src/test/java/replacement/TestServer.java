package replacement;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Starts the replacement server for a test and waits for what the app sends to reach it. */
public final class TestServer {

    /**
     * One port for the whole run, since the QSI client reads its server setting once; the three
     * settings point at it.
     */
    public static ReplacementServer start(String survey) throws IOException {
        String url = System.getProperty("qsi.server");
        if (url == null) {
            ServerSocket socket = new ServerSocket(0);
            url = "http://127.0.0.1:" + socket.getLocalPort();
            socket.close();
            System.setProperty("qsi.server", url);
            System.setProperty("spring.server", url);
            System.setProperty("kat.server", url);
        }
        return new ReplacementServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), survey).start();
    }

    public static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 300 && list.size() < size; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (list.size() < size) {
            fail("expected " + size + " entries, got " + list);
        }
    }
}
