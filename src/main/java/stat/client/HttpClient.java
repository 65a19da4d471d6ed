/*
 * Sends form-encoded HTTP requests, starting a new thread for each call, and returns the response
 * body through HttpCallback. post records the method and url in instance fields, sendAsync
 * captures the url and a Handler, and doRequest builds the query, opens the connection and reads
 * the body. The worker reads method, timeout, cache setting and authorization from shared instance
 * state when it runs. A change made after post therefore still affects a request that has not
 * reached those reads.
 */
package stat.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
    /**
     * Sent as the Authorization header on POST requests, and only when non-null; callers set it
     * directly.
     */
    public String authorization;
    private String method;
    private String charset;
    private boolean useCaches;
    private int timeoutMs;
    private String url;

    /**
     * Starts as GET with a 3000 ms connect timeout, caches off and charset utf-8.
     */
    public HttpClient() {

        this.resetDefaults();
    }

    /**
     * Collects the stream in 1024-byte chunks and decodes it with the platform default charset. A
     * read error ends the loop and returns the bytes gathered so far.
     */
    private static String readStream(InputStream in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new String(bos.toByteArray());
    }

    /**
     * Joins entries as key=value&... and drops the final '&'; keys are appended as given and
     * values go through Uri.encode. An empty map makes deleteCharAt(-1) throw, which is caught,
     * leaving an empty query; a null value stops the loop and keeps the part built so far.
     */
    private static StringBuffer buildQuery(Map<String, Object> params, String charset) {
        StringBuffer query = new StringBuffer();

        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.append(entry.getKey()).append("=")
                        .append(Uri.encode(entry.getValue().toString(), charset)).append("&");
            }
            query.deleteCharAt(query.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }


    /**
     * Runs the request on a worker thread and delivers a successful response on the handler's thread.
     **/
    private void sendAsync(final Map<String, Object> params, final HttpCallback callback) {
        // The worker takes the url of this post, because the next post overwrites the field
        // before the worker may read it.
        final String url = this.url;
        // The no-argument Handler binds to the Looper of the calling thread. So post must be
        // called from a thread that has one, and onSuccess runs there.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message message) {
                super.handleMessage(message);

                callback.onSuccess((String) message.obj);
            }
        };

        // Each request gets its own thread, and nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(url, params, callback, handler);
            }
        }).start();
    }

    private void resetDefaults() {
        this.method = "GET";
        this.useCaches = false;
        this.timeoutMs = 3000;
        this.charset = "utf-8";
    }

    /**
     * onSuccess is delivered through the handler, while onFailure runs on this worker thread.
     * Exceptions, including a null params map on POST, reach onFailure.
     */
    private void doRequest(String url, Map<String, Object> params, HttpCallback callback, Handler handler) {
        String urlParams = null;

        if (params != null) {
            urlParams = buildQuery(params, charset).toString();
        }

        try {
            // Only GET appends the query to the url; POST sends it as the body instead.
            if (this.method.equals("GET") && urlParams != null) {
                url = url + "?" + urlParams;
            }

            URL mURL = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();

            urlConnection.setRequestMethod(this.method);
            urlConnection.setConnectTimeout(this.timeoutMs);

            if (this.method.equals("POST")) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setUseCaches(this.useCaches);


                if (this.authorization != null) {
                    urlConnection.setRequestProperty("Authorization", authorization);
                }

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length and the written body come from the same default-charset bytes, so
                // the two agree.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(urlParams.getBytes().length));

                urlConnection.getOutputStream().write(urlParams.getBytes());
            }

            int code = urlConnection.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, goes to
            // onFailure with the code appended.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();

                Message msg = new Message();
                msg.obj = readStream(in);
                handler.sendMessage(msg);
            } else {
                callback.onFailure("Error: response is" + code);
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure("Error: " + e);
        }
    }

    /**
     * Sets the method to POST for this and all later requests on this instance, since only the
     * constructor calls resetDefaults.
     */
    public void post(String url, Map<String, Object> params, HttpCallback callback) {
        this.method = "POST";
        this.url = url;
        this.sendAsync(params, callback);
    }


    public interface HttpCallback {
        void onSuccess(String data);

        void onFailure(String errorMessage);
    }

}
