// Stand-in for the ad SDK's AdReporter, which no registry serves: it only keeps what it is given.
package sdk.meta.ad.client.core.bridge.report;

import android.app.Application;

import sdk.meta.ad.client.core.api.AdActionCallback;

public final class AdReporter {
    static Application app;
    static AdActionCallback interstitialCallback;
    static AdActionCallback bannerCallback;

    public static void init(Application app) {
        AdReporter.app = app;
    }

    public static void setInterstitialCallback(AdActionCallback callback) {
        interstitialCallback = callback;
    }

    public static void setBannerCallback(AdActionCallback callback) {
        bannerCallback = callback;
    }
}
