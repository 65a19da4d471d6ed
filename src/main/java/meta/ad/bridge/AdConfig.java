package meta.ad.bridge;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AdConfig {
    /**
     * The key-verification server. AdVerifier posts to this value as it stands.
     */
    public  static String verifyUrl = "https://ads.example/verify";
    private static String packagePrefix = "com.meta";

    /**
     * Reads the package prefix from the manifest meta-data "mpg_cm_prefix", or "com.meta" without
     * it.
     */
    public static void init(Application app) {
        Bundle metaData = null;
        try {
            metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        packagePrefix = metaData == null ? "com.meta" : metaData.getString("mpg_cm_prefix", "com.meta");
    }

    public static String getPackagePrefix() {
        return packagePrefix;
    }
}
