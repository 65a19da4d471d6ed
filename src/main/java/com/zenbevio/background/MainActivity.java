/*
 * Starts the app's services in onCreate: the exit helper, the statistics client, which logs in
 * under the game name and id and registers, and the ad bridge, whose key check uses APP_KEY. The
 * statistics timer runs between onResume and onPause.
 */
package com.zenbevio.background;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import meta.ad.bridge.MetaAdApiImpl;
import sdk.meta.ad.client.core.api.InitCallback;
import stat.client.StatReporter;

/**
 * The launcher activity: joins the exit helper, the statistics client and the ad bridge.
 */
public class MainActivity extends Activity {
    static final String GAME_NAME = "background";
    static final int GAME_ID = 1001;
    static final String APP_KEY = "zenbevio-background-key";
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitHelper.init(this);
        StatReporter.init(this, GAME_NAME, GAME_ID);
        StatReporter.register();
        // The ad bridge gets the Application, not the activity. Its callback only logs, and
        // MainActivityTest reads that first log line under this tag.
        MetaAdApiImpl.getInstance().init(getApplication(), APP_KEY, new InitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "ad init onSuccess");
            }

            @Override
            public void onFailure(int code, String message) {
                Log.i(TAG, "ad init onFailure " + code + " " + message);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.stop();
    }
}
