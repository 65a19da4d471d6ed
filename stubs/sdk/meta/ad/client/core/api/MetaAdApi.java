// Stand-in for the ad SDK's MetaAdApi, which no registry serves: only the methods that
// meta.ad.bridge.MetaAdApiImpl overrides.
package sdk.meta.ad.client.core.api;

import android.app.Application;

public interface MetaAdApi {
    void init(Application app, String appKey, InitCallback callback);

    boolean isSupported(int adType);

    void showInterstitialAd(int pos, AdActionCallback callback);

    void showBannerAd(int pos, AdActionCallback callback);

    void bindBannerListener(int pos, AdActionCallback.BannerListener listener);

    void closeBannerAd();
}
