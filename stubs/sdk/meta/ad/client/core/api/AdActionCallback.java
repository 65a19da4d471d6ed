// Stand-in for the ad SDK's AdActionCallback, which no registry serves: only the members the
// project calls.
package sdk.meta.ad.client.core.api;

public interface AdActionCallback {
    void onError(int code, String message);

    interface BannerListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
