// Stand-in for the ad SDK's Logger, which no registry serves: joins its parts into one
// android.util.Log line.
package sdk.meta.ad.client.core.common.log;

import android.util.Log;

public final class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String tag, Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(part);
        }
        Log.d(tag, line.toString());
    }
}
