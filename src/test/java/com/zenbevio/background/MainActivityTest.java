/*
 * Starts MainActivity against the test server and checks start-up: it logs in at /stat/enter,
 * registers, posts the ad key to /ad/verify and logs the ad init success.
 */
package com.zenbevio.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestServer.idleUntil;
import static standin.TestServer.sawLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLogsInRegistersAndInitsTheAdBridge() throws Exception {
        StandInServer server = TestServer.start("com.zenbevio.background", MainActivity.APP_KEY);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Login, registration and the key check all answer asynchronously. This waits for the
            // registration line and the first log line, and gives up after five seconds.
            idleUntil(() -> sawLine(server, "/registered") && !ShadowLog.getLogsForTag("MainActivity").isEmpty());
            assertTrue(server.lines.toString(), sawLine(server, "/stat/enter"));
            assertTrue(server.lines.toString(), sawLine(server, "/ad/verify"));
            assertEquals("ad init onSuccess", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
        } finally {
            server.stop();
        }
    }
}
