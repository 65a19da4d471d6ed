package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

import meta.ad.bridge.AdConfig;
import stat.client.StatConfig;

/**
 * Starts the stand-in server on a free loopback port and points both URL settings at it. The
 * statistics URL keeps the path of StatConfig.baseUrl.
 */
public final class TestServer {
    public static StandInServer start(String pkg, String key) throws IOException {
        StandInServer server = new StandInServer(0, Map.of(pkg, key));
        StatConfig.baseUrl = server.url() + URI.create(StatConfig.baseUrl).getPath();
        AdConfig.verifyUrl = server.url() + "/ad/verify";
        return server;
    }

    /** Runs the paused main looper until done holds or five seconds have passed. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    public static boolean sawLine(StandInServer server, String part) {
        synchronized (server.lines) {
            return server.lines.stream().anyMatch(line -> line.contains(part));
        }
    }
}
