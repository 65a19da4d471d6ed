package meta.ad.bridge;

import java.util.HashMap;
import java.util.Map;

import sdk.meta.ad.client.core.common.net.ResultCallback;
import sdk.meta.ad.client.core.common.net.ResultData;
import stat.client.HttpClient;
import stat.client.JsonUtil;

public class AdVerifier {
    /**
     * Posts pkg and key to AdConfig.verifyUrl. {"code":200} is success, any other code goes to
     * onFailure with that code and msg, and an answer that is not 200 or not JSON gives code 1000.
     */
    public static void verify(String packageName, String appKey, final ResultCallback<ResultData<Object>> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pkg", packageName);
        params.put("key", appKey);
        new HttpClient().post(AdConfig.verifyUrl, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Map<String, Object> result = JsonUtil.parseJson(data);
                Object code = result == null ? null : result.get("code");
                if (!(code instanceof Integer)) {
                    callback.onFailure(1000, "bad response: " + data);
                } else if ((Integer) code == 200) {
                    callback.onSuccess(new ResultData<Object>());
                } else {
                    callback.onFailure((Integer) code, String.valueOf(result.get("msg")));
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(1000, errorMessage);
            }
        });
    }
}
