/*
 * Checks that SpringMobile posts each committed map to the measurement server with its site and
 * app names, and that setTracking(false) stops later commits. Each test gets a fresh server before
 * it runs and stops it afterwards.
 */
package de.ixravan.mobile;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import replacement.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SpringMobileTest {

    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start("");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void commitsReachTheServerOnlyWhileTracking() throws Exception {
        SpringMobile spring = new SpringMobile("meldazo", "meldazo-app", RuntimeEnvironment.getApplication());
        spring.commit(Collections.<String, Object>singletonMap("cp", "Service/one"));
        // Waiting after each commit keeps the two measurements in a known order for the index
        // checks below.
        TestServer.await(server.measurements, 1);
        spring.commit(Collections.<String, Object>singletonMap("cp", "Service/two"));
        TestServer.await(server.measurements, 2);

        spring.setTracking(false);
        spring.commit(Collections.<String, Object>singletonMap("cp", "Service/off"));
        // A commit that must not arrive cannot be awaited, so 300 ms is allowed for it before
        // counting.
        Thread.sleep(300);

        assertEquals(2, server.measurements.size());
        assertEquals("Service/one", server.measurements.get(0).get("cp"));
        assertEquals("Service/two", server.measurements.get(1).get("cp"));
        assertEquals("meldazo", server.measurements.get(1).get("site"));
        assertEquals("meldazo-app", server.measurements.get(1).get("app"));
    }
}
