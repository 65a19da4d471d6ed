/*
 * Turns a JSON object string into a map of its top-level keys, keeping nested objects and arrays
 * as their JSON values.
 */
package stat.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Returns null for text that is not a JSON object, which callers must check.
     */
    public static Map<String, Object> parseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            Map<String, Object> params = new HashMap<String, Object>();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, jsonObject.get(key));
            }
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
