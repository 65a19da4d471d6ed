/*
 * Drives MetaAdApiImpl against the test server and Robolectric's package manager. It covers init
 * outcomes, the errors that shows give without verification or a host activity, the intent and
 * broadcasts that show ads, the manifest prefix and banner listener binding. Init results and ad
 * errors gather in results as text, in arrival order.
 */
package meta.ad.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestServer.idleUntil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import sdk.meta.ad.client.core.api.AdActionCallback;
import sdk.meta.ad.client.core.api.InitCallback;
import sdk.meta.ad.client.core.api.MetaAdApi;
import standin.StandInServer;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MetaAdApiImplTest {
    private static final String KEY = "good-key";
    private final MetaAdApi api = MetaAdApiImpl.getInstance();
    private final List<String> results = new ArrayList<>();
    private final InitCallback initCallback = new InitCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure(int code, String message) {
            results.add(code + " " + message);
        }
    };
    private final AdActionCallback adCallback = (code, message) -> results.add(code + " " + message);
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app.getPackageName(), KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Inits with the key and returns what the callback got. */
    private String init(String key) throws InterruptedException {
        // Cleared first so that remove(0) returns this init's answer. If no callback comes within
        // idleUntil's five seconds, remove(0) throws IndexOutOfBoundsException.
        results.clear();
        api.init(app, key, initCallback);
        idleUntil(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Adds a host activity with an intent filter for the action, so a package manager query for
     * that action finds one. isSupported and interstitial shows depend on this.
     */
    private void installActivity(String action) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName host = new ComponentName("com.meta.host", "com.meta.host.AdActivity");
        pm.addActivityIfNotPresent(host);
        pm.addIntentFilterForActivity(host, new IntentFilter(action));
    }

    @Test
    public void initVerifiesTheKey() throws Exception {
        assertEquals("success", init(KEY));
        assertEquals("10004 params invalid", init(""));
        // The server's 403 answer reaches the caller as 10001 verification failed.
        assertEquals("10001 verification failed", init("wrong-key"));
        // /nothing gets a 404, which HttpClient reports as a failure. Init then ends in 10001
        // network error, the same code as a wrong key with another message.
        AdConfig.verifyUrl = server.url() + "/nothing";
        assertEquals("10001 network error", init(KEY));
    }

    @Test
    public void withoutInitOrAdHostShowsGiveErrors() throws Exception {
        init("wrong-key");
        api.showBannerAd(1, adCallback);
        assertFalse(api.isSupported(3));
        api.showInterstitialAd(1, adCallback);
        // The banner fails on the missing verification (20003) while the interstitial fails on the
        // missing host activity (30007), even though both follow the same failed init.
        assertEquals("[20003 uninitialized verification, 30007 version not support]", results.toString());
        api.closeBannerAd();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void interstitialStartsTheAdHostActivity() throws Exception {
        installActivity("com.meta.interstitial.ad");
        init(KEY);
        assertTrue(api.isSupported(3));
        // Type 1 is false here, with no activity for the wrapper action; the prefix test installs
        // one and gets true.
        assertFalse(api.isSupported(1));
        api.showInterstitialAd(4, adCallback);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meta.interstitial.ad", started.getAction());
        // Exactly FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity from an
        // Application context rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals(app.getPackageName(), started.getStringExtra("mpg_cm_pkg"));
        assertEquals(KEY, started.getStringExtra("mpg_cm_key"));
        assertEquals(4, started.getIntExtra("mpg_cm_pos", 0));
        // A show that starts the activity reports nothing to the callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void prefixFromMetaDataAndWrapperForBanner() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("mpg_cm_prefix", "com.other");
        // Set before init so that the bridge reads com.other in place of the com.meta default.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        installActivity("com.other.interstitial.ad");
        // The wrapper action keeps com.meta although the prefix is com.other, and installing it is
        // what makes type 1 supported.
        installActivity("com.meta.mpg.cm.wrapper");
        init(KEY);
        assertTrue(api.isSupported(1));
        api.showInterstitialAd(2, adCallback);
        assertEquals("com.other.interstitial.ad", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void bannerBroadcastsAfterInit() throws Exception {
        init(KEY);
        // The banner needs no host activity. After a good init it is a broadcast whose action
        // starts with the app's package name, not the prefix.
        api.showBannerAd(3, adCallback);
        api.closeBannerAd();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String pkg = app.getPackageName();
        assertEquals(pkg + ".banner.ad", sent.get(0).getAction());
        assertEquals(pkg, sent.get(0).getStringExtra("mpg_cm_pkg"));
        assertEquals(KEY, sent.get(0).getStringExtra("mpg_cm_key"));
        assertEquals(3, sent.get(0).getIntExtra("mpg_cm_pos", 0));
        assertEquals(pkg + ".banner.ad.operation", sent.get(1).getAction());
        assertEquals(1, sent.get(1).getIntExtra("mpg_cm_banner_operation", 0));
        assertTrue(results.isEmpty());
    }

    @Test
    public void bannerListenerGetsShowClickAndClose() {
        // No init runs here. Binding alone makes the listener get show, click and close, in that
        // order, before bindBannerListener returns.
        api.bindBannerListener(1, new AdActionCallback.BannerListener() {
            @Override
            public void onAdShow() {
                results.add("show");
            }

            @Override
            public void onAdClick() {
                results.add("click");
            }

            @Override
            public void onAdClose() {
                results.add("close");
            }
        });
        assertEquals("[show, click, close]", results.toString());
    }
}
