// Stand-in for the ad SDK's InitCallback, which no registry serves.
package sdk.meta.ad.client.core.api;

public interface InitCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
