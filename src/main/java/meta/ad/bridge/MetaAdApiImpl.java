/*
 * Bridges an app to an ad service reached through Android intents. init stores the Application and
 * key, loads the package prefix from AdConfig and asks AdVerifier to confirm them. Only a
 * successful answer sets the initialized flag and starts AdReporter. The show and close methods
 * then build intents carrying the host package, key and position: interstitials launch an activity
 * and banners are sent as broadcasts. Failures in the show methods go back to the caller's
 * AdActionCallback as a numeric code and message, and one shared instance is reached through
 * getInstance.
 */
package meta.ad.bridge;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import sdk.meta.ad.client.core.common.log.Logger;
import sdk.meta.ad.client.core.common.net.ResultCallback;
import sdk.meta.ad.client.core.common.net.ResultData;
import sdk.meta.ad.client.core.api.AdActionCallback;
import sdk.meta.ad.client.core.api.InitCallback;
import sdk.meta.ad.client.core.api.MetaAdApi;
import sdk.meta.ad.client.core.util.AdUtils;
import sdk.meta.ad.client.core.bridge.report.AdReporter;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MetaAdApiImpl implements MetaAdApi {
    /**
     * Set only by init, before verification answers. Later calls use it as the Context for every
     * intent.
     */
    private Application app;
    private String appKey;
    /**
     * Loaded from AdConfig in initConfig and used to form the interstitial and wrapper actions; it
     * stays null until init has run.
     */
    private String packagePrefix;
    /**
     * True only after AdVerifier reports success. checkReady and closeBannerAd gate on it, and a
     * later failed verification sets it back to false.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Returns the one instance held by SingletonHolder, which the JVM creates on the first call.
     */
    public static MetaAdApi getInstance() {
        return SingletonHolder.instance;
    }

    private MetaAdApiImpl() {
    }

    /**
     * Starts the activity named by the intent's action from the given context. A successful start
     * returns without calling the callback, while a null context or intent, or any exception from
     * startActivity, ends in error 10004.
     */
    private void startActivityByAction(Context context, AdActionCallback callback, Intent intent) {
        Logger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.context: ", context);
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.startActivity.ErrorInfo: ", e.getMessage());
            }
        }
        if (callback != null) {
            callback.onError(10004, "params invalid");
        }
    }

    /**
     * Initialization is checked first, so before a successful init the caller gets 20003 even when
     * the context is also null. Otherwise a null context gives 10004.
     */
    private boolean checkReady(Context context, AdActionCallback callback) {
        if (!this.initialized.get()) {
            if (callback != null) {
                callback.onError(20003, "uninitialized verification");
            }
            return false;
        }
        if (context == null) {
            if (callback != null) {
                callback.onError(10004, "params invalid");
            }
            return false;
        }
        return true;
    }

    /**
     * Must run after app is assigned, since it passes the Application to AdConfig.init, and before
     * any action is built from packagePrefix.
     */
    private void initConfig() {
        AdConfig.init(this.app);
        this.packagePrefix = AdConfig.getPackagePrefix();
    }

    /**
     * Same contract as startActivityByAction, but the intent is delivered with sendBroadcast.
     * closeBannerAd passes a null callback, so its failures are only logged.
     */
    private void broadcastAdAction(Context context, AdActionCallback callback, Intent intent) {
        Logger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.context: " + context);
        if (context != null && intent != null) {
            try {
                context.sendBroadcast(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().log("MetaAdApiImpl", "startAdActivityByAction.startActivity.ErrorInfo: " + e.getMessage());
            }
        }
        if (callback != null) {
            callback.onError(10004, "params invalid");
        }
    }

    /**
     * Called only from the verification success path, so AdReporter is not started for a key that
     * failed verification.
     */
    private void reportInit() {
        AdReporter.init(this.app);
    }

    @Override
    public void showInterstitialAd(int pos, AdActionCallback callback) {
        Logger.getInstance().log("MetaAdApiImpl", String.format(Locale.getDefault(), "showInterstitialAd: pos:%1d", pos));
        // Capability is checked before readiness, so an unsupported host gets 30007 even when init
        // has not run.
        if (!isSupported(3)) {
            if (callback != null) {
                callback.onError(30007, "version not support");
            }
            return;
        }
        if (checkReady(this.app, callback)) {
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", this.app.getPackageName());
            intent.putExtra("mpg_cm_key", this.appKey);
            intent.putExtra("mpg_cm_pos", pos);
            // Starting an activity from the Application context, which is not an Activity,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The action is the configured prefix plus ".interstitial.ad", the same string
            // isSupported(3) checks.
            intent.setAction(AdUtils.concat(this.packagePrefix, ".interstitial.ad"));
            AdReporter.setInterstitialCallback(callback);
            startActivityByAction(this.app, callback, intent);
        }
    }

    @Override
    public boolean isSupported(int adType) {
        // Any adType other than 1 or 3 reports false. Type 1 accepts either the fixed wrapper name
        // or the prefix plus ".mpg.cm.wrapper", and type 3 checks the interstitial action.
        boolean supported = false;
        switch (adType) {
            case 1:
                String action = AdUtils.concat(this.packagePrefix, ".mpg.cm.wrapper");
                if (AdUtils.isAvailable("com.meta.mpg.cm.wrapper", this.app) || AdUtils.isAvailable(action, this.app)) {
                    supported = true;
                }
                break;
            case 3:
                supported = AdUtils.isAvailable(AdUtils.concat(this.packagePrefix, ".interstitial.ad"), this.app);
                break;
        }
        return supported;
    }

    @Override
    public void init(Application app, String appKey, InitCallback callback) {
        // A null app, or a null or empty key, fails at once with 10004 and leaves all state
        // unchanged.
        if (app != null && !TextUtils.isEmpty(appKey)) {
            this.app = app;
            this.appKey = appKey;
            // A repeated init replaces app, key and prefix immediately, while initialized keeps
            // its previous value until the new verification answers.
            initConfig();
            AdVerifier.verify(app.getPackageName(), appKey, new ResultCallback<ResultData<Object>>() {
                @Override
                public void onSuccess(ResultData<Object> resultData) {
                    MetaAdApiImpl.this.initialized.set(true);
                    Logger.getInstance().log("MetaAdApiImpl", "init-->onSuccess");
                    MetaAdApiImpl.this.reportInit();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(int code, String errorInfo) {
                    MetaAdApiImpl.this.initialized.set(false);
                    Logger.getInstance().log("MetaAdApiImpl", "init-->onFail");
                    if (callback != null) {
                        // Every verification failure is reported as 10001. The message singles out
                        // code 1000 as a network error and calls all other codes a verification
                        // failure.
                        callback.onFailure(10001, code == 1000 ? "network error" : "verification failed");
                    }
                }
            });
        } else if (callback != null) {
            callback.onFailure(10004, "params invalid");
        }
    }

    @Override
    public void showBannerAd(int pos, AdActionCallback callback) {
        Logger.getInstance().log("MetaAdApiImpl", "showBannerAd: pos:" + pos);
        if (checkReady(this.app, callback)) {
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", this.app.getPackageName());
            intent.putExtra("mpg_cm_key", this.appKey);
            intent.putExtra("mpg_cm_pos", pos);
            // Unlike the interstitial action, the banner action is built from the host package
            // name rather than packagePrefix, and the intent goes out as a broadcast.
            intent.setAction(AdUtils.concat(this.app.getPackageName(), ".banner.ad"));
            AdReporter.setBannerCallback(callback);
            broadcastAdAction(this.app, callback, intent);
        }
    }

    @Override
    public void bindBannerListener(int pos, AdActionCallback.BannerListener listener) {
        listener.onAdShow();
        listener.onAdClick();
        listener.onAdClose();
    }

    @Override
    public void closeBannerAd() {
        Logger.getInstance().log("MetaAdApiImpl", "closeBannerAd");
        // Before a successful init this does nothing and reports nothing. Afterwards it broadcasts
        // operation 1 to the host package's ".banner.ad.operation" action.
        if (this.initialized.get()) {
            Intent intent = new Intent();
            intent.putExtra("mpg_cm_pkg", this.app.getPackageName());
            intent.putExtra("mpg_cm_banner_operation", 1);
            intent.setAction(AdUtils.concat(this.app.getPackageName(), ".banner.ad.operation"));
            broadcastAdAction(this.app, null, intent);
        }
    }

    /**
     * Holder idiom: the instance is created when this nested class is first loaded, which happens
     * on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final MetaAdApi instance = new MetaAdApiImpl();
    }
}
