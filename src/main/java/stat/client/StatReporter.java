/*
 * Reports a game's logins, registrations and online time to the stats server, identifying the
 * player by the device id from DeviceIdUtil. All state is static, and init must run first to store
 * the context, game name and id and to start login. The token from login becomes the shared
 * client's authorization. startTimer counts seconds on the handler and schedules an upload, stop
 * cancels both and uploads at once, and uploadOnlineTime subtracts only the seconds the server
 * acknowledged.
 */
package stat.client;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatReporter {
    /**
     * One client serves all calls, so the login token set on it goes with every later POST.
     * Requests sent before the token arrives carry no Authorization header.
     */
    private static HttpClient client = new HttpClient();
    static Context context;

    static int gameId;
    static String gameName;
    static int onlineSeconds = 0;

    static boolean uploading = false;
    /**
     * Created when the class loads, so it runs its tasks on the Looper of the thread that first
     * uses StatReporter.
     */
    static Handler handler = new Handler();
    /**
     * Adds one per second while the timer runs. The uploaded seconds are taken off only after a
     * successful upload.
     */
    static Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onlineSeconds++;
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Posted after a failed login and never removed, so retries continue until a token arrives.
     */
    static Runnable loginRetryRunnable = new Runnable() {
        @Override
        public void run() {
            StatReporter.login();
        }
    };
    /**
     * This task does not repost itself, so each startTimer call leads to one upload after 5 s, and
     * stop triggers another.
     */
    static Runnable onlineTimeRunnable = new Runnable() {
        @Override
        public void run() {
            uploadOnlineTime();
        }
    };

    private static void login() {
        Map<String, Object> params = new HashMap<String, Object>();
        String account = DeviceIdUtil.getDeviceId(context);
        params.put("gameid", gameId);
        params.put("gamename", gameName);
        params.put("account", account);
        client.post(StatConfig.baseUrl + "/enter", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Log.i(StatConfig.logTag, "login resp received");
                Map<String, Object> response = JsonUtil.parseJson(data);
                if (response == null || response.get("token") == null) {
                    // An answer without a token is a failed login.
                    onFailure(data);
                    return;
                }
                client.authorization = "bearer " + response.get("token").toString();
                Log.i(StatConfig.logTag, "token received");
            }

            @Override
            public void onFailure(String s) {
                Log.i(StatConfig.logTag, "login err:" + s);
                // Retries every 5 s until an answer with a token arrives. This callback runs on the
                // worker thread, or on the handler's thread for an answer without a token, and
                // posting to the handler runs the retry on the handler's thread.
                handler.postDelayed(loginRetryRunnable, 5000);
            }
        });
    }

    /**
     * Must be called before any other method, since they all read context, gameId and gameName
     * from these fields.
     */
    public static void init(Context context, String gameName, int gameId) {
        StatReporter.gameName = gameName;
        StatReporter.gameId = gameId;
        StatReporter.context = context;
        StatReporter.login();
    }

    public static void stop() {
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(onlineTimeRunnable);
        uploadOnlineTime();
    }

    /**
     * Call once per stop: a second call without stop queues another tick chain, and seconds would
     * then count twice.
     */
    public static void startTimer() {
        handler.postDelayed(tickRunnable, 1000);
        handler.postDelayed(onlineTimeRunnable, 5000);
    }


    /**
     * Reports the device account as registered for this game. The answer is only logged and
     * failures are not retried.
     */
    public static void register() {
        Map<String, Object> params = new HashMap<String, Object>();
        Log.d(StatConfig.logTag, "registered:" + params);
        String account = DeviceIdUtil.getDeviceId(context);

        params.put("gameid", gameId);
        params.put("gamename", gameName);
        params.put("account", account);

        client.post(StatConfig.baseUrl + "/registered", params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Log.i(StatConfig.logTag, "registered resp:" + data);
            }

            @Override
            public void onFailure(String s) {
                Log.i(StatConfig.logTag, "registered err:" + s);
            }
        });
    }


    private static void uploadOnlineTime() {
        // Only one upload is in flight at a time. A call made while one is pending is dropped, and
        // its seconds stay in onlineSeconds for the next upload.
        if (uploading) {
            return;
        }
        uploading = true;

        // Snapshot of the count sent with this request; ticks during the request keep adding to
        // onlineSeconds.
        final int seconds = onlineSeconds;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("onlineTime", seconds);
        String account = DeviceIdUtil.getDeviceId(context);

        params.put("gameid", gameId);
        params.put("gamename", gameName);
        params.put("account", account);

        Log.d(StatConfig.logTag, "upload account:" + account);
        Log.d(StatConfig.logTag, "upload params:" + params);
        client.post(StatConfig.baseUrl + "/onlineTime", params, new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(String data) {
                Log.i(StatConfig.logTag, "onlineTime resp:" + data);
                // Example: 12 seconds sent and 3 more ticked before success leaves 15 - 12 = 3 for
                // the next upload.
                onlineSeconds -= seconds;
                uploading = false;
            }

            @Override
            public void onFailure(String s) {
                Log.i(StatConfig.logTag, "onlineTime err:" + s);
                // Nothing is subtracted on failure, so the unsent seconds are included in the next
                // upload.
                uploading = false;
            }
        });
    }

}
