// Stand-in for the ad SDK's ResultCallback, which no registry serves.
package sdk.meta.ad.client.core.common.net;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String errorInfo);
}
