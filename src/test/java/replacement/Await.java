package replacement;

import static org.junit.Assert.fail;

import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Waits for what the app sends from its own threads to reach the replacement server. */
public final class Await {

    public static void size(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (list.size() < size) {
            fail("expected " + size + " entries, got " + list);
        }
    }
}
