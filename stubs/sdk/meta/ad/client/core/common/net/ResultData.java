// Stand-in for the ad SDK's ResultData, which no registry serves: the project only creates it.
package sdk.meta.ad.client.core.common.net;

public class ResultData<T> {
}
