/*
 * Runs the statistics client against the test server on Robolectric's paused main looper, so its
 * timers move only under idleFor and idleUntil. It covers login and registration with the bearer
 * token, the five-second retry of a failed or token-less login, online-time uploads, and
 * HttpClient.post's callbacks. setUp resets StatReporter's static counter and upload flag so that
 * one test's state does not reach the next.
 */
package stat.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestServer.idleUntil;
import static standin.TestServer.sawLine;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {
    private StandInServer server;
    private Context context;
    private String account;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("unused", "unused");
        context = RuntimeEnvironment.getApplication();
        // The client sends this device id as account, so the expected server lines are built from
        // it.
        account = DeviceIdUtil.getDeviceId(context);
        StatReporter.onlineSeconds = 0;
        StatReporter.uploading = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(StatConfig.logTag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private void login() throws InterruptedException {
        StatReporter.init(context, "game", 7);
        idleUntil(() -> logged("token received"));
    }

    @Test
    public void loginThenRegisterSendsTheFieldsAndTheToken() throws Exception {
        login();
        // The server prints the form as a sorted map, hence the alphabetical field order.
        String fields = "{account=" + account + ", gameid=7, gamename=game}";
        assertTrue(server.lines.toString(), sawLine(server, "/stat/enter " + fields + " token="));

        StatReporter.register();
        idleUntil(() -> logged("registered resp:"));
        // token=matched means the Authorization header was "bearer " plus a token the server
        // issued at /enter.
        assertTrue(server.lines.toString(), sawLine(server, "/stat/registered " + fields + " token=matched"));
    }

    /** Logs in at baseUrl + suffix, waits until the retry is queued, then restores baseUrl. */
    private void loginFailsAt(String suffix, String error) throws InterruptedException {
        String good = StatConfig.baseUrl;
        // Appending "?path=" makes what the client adds after baseUrl part of the query, so the
        // path no longer ends in /enter and the server answers 404. "/registered?path=" reaches
        // the registration path instead, and that answer has no token.
        StatConfig.baseUrl = good + suffix;
        StatReporter.init(context, "game", 7);
        // Waits for the queued retry rather than for the log; the error line is expected to be
        // there by then.
        idleUntil(() -> StatReporter.handler.hasCallbacks(StatReporter.loginRetryRunnable));
        assertTrue(logged("login err:" + error));
        // Restored while the retry waits, so the retry goes to the working URL.
        StatConfig.baseUrl = good;
    }

    @Test
    public void failedLoginIsTriedAgainFiveSecondsLater() throws Exception {
        loginFailsAt("?path=", "Error: response is404");

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        // At 4.9 s only the failed login has reached the server. The remaining 100 ms complete the
        // 5 s delay.
        assertEquals(1, server.lines.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        idleUntil(() -> logged("token received"));
        assertTrue(server.lines.toString(), sawLine(server, "/stat/enter {account="));
    }

    @Test
    public void loginAnswerWithoutATokenIsAFailedLogin() throws Exception {
        loginFailsAt("/registered?path=", "{\"code\":200,\"registered\":1}");

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> logged("token received"));
        assertTrue(server.lines.toString(), sawLine(server, "/stat/enter {account="));
    }

    @Test
    public void onlineTimeIsUploadedAfterFiveSecondsAndOnStop() throws Exception {
        login();
        StatReporter.startTimer();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The upload 5 s after startTimer carries 4 seconds, so the server's per-account sum is 4.
        idleUntil(() -> logged("onlineTime resp:{\"code\":200,\"total\":4}"));
        // The fifth second ticked after the upload was sent, and it is kept.
        assertEquals(1, StatReporter.onlineSeconds);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, StatReporter.onlineSeconds);
        StatReporter.stop();
        // stop uploads those 3 seconds, and the server's sum becomes 4 + 3 = 7.
        idleUntil(() -> logged("\"total\":7}"));
        assertTrue(server.lines.toString(), sawLine(server, "/stat/onlineTime {account=" + account + ", gameid=7, gamename=game, onlineTime=3} token=matched"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The count is 0 after that upload and stays there for 3 s, so no timer is left ticking.
        assertEquals(0, StatReporter.onlineSeconds);
    }

    @Test
    public void postDeliversSuccessOnTheCallersLooperAndFailureForNon200() throws Exception {
        final Map<String, Object> got = new HashMap<>();
        HttpClient.HttpCallback callback = new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                got.put("success", data);
                got.put("onMain", Looper.myLooper() == getMainLooper());
            }

            @Override
            public void onFailure(String errorMessage) {
                got.put("failure", errorMessage);
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("account", "a b");
        // Two posts in a row on one client: each goes to its own url.
        HttpClient client = new HttpClient();
        client.post(server.url() + "/enter", params, callback);
        client.post(server.url() + "/unknown", params, callback);
        idleUntil(() -> got.containsKey("success") && got.containsKey("failure"));
        assertTrue(String.valueOf(got.get("success")).startsWith("{\"token\":\""));
        assertEquals(true, got.get("onMain"));
        assertTrue(sawLine(server, "/enter {account=a b}"));
        // A non-200 status reaches onFailure as "Error: response is" followed by the status.
        assertEquals("Error: response is404", got.get("failure"));

        // A server that can't be reached also ends in onFailure.
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that is likely free, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        got.clear();
        client.post("http://127.0.0.1:" + closedPort + "/enter", params, callback);
        idleUntil(() -> got.containsKey("failure"));
        // Failures of the connection itself arrive as "Error: " plus the exception.
        assertTrue(String.valueOf(got.get("failure")), String.valueOf(got.get("failure")).startsWith("Error: java.net.ConnectException"));
    }
}
