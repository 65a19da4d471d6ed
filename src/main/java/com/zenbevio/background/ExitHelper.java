/*
 * Hooks memory-trim callbacks so one trim level triggers ExitRunnable; the configuration and
 * low-memory callbacks are left empty.
 */
package com.zenbevio.background;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public class ExitHelper {
    /**
     * Ends the process through ExitRunnable once the app's whole UI has gone into the background.
     */
    public static void init(Context context) {
        // Registered on the application context, so the callback is not tied to any one activity.
        context.getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Only the exact UI-hidden level exits; every other trim level is ignored.
                if (level == TRIM_MEMORY_UI_HIDDEN) {
                    new ExitRunnable().run();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
    }
}
