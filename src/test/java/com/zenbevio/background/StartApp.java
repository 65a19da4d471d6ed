package com.zenbevio.background;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestServer.idleUntil;
import static standin.TestServer.sawLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.StandInServer;
import standin.TestServer;

/**
 * Starts the app as a device would, against the stand-in server, and prints the app's log and the
 * server's request lines. Not part of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = TestServer.start("com.zenbevio.background", MainActivity.APP_KEY);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> sawLine(server, "/registered") && !ShadowLog.getLogsForTag("MainActivity").isEmpty());
        System.out.println("-- 5 s after resume");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> server.lines.size() == 4);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("-- 2 s later: pause");
        app.pause();
        idleUntil(() -> server.lines.size() == 5);
        server.stop();
    }
}
