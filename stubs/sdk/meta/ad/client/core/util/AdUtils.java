// Stand-in for the ad SDK's AdUtils, which no registry serves: only the members the project calls.
package sdk.meta.ad.client.core.util;

import android.content.Context;
import android.content.Intent;

public final class AdUtils {
    public static String concat(String... parts) {
        return String.join("", parts);
    }

    /** True when an installed activity handles the action. */
    public static boolean isAvailable(String action, Context context) {
        return context != null
                && !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }
}
