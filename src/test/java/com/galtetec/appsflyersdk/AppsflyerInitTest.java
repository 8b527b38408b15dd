/*
 * Robolectric tests that put a RecordingLib in place of the AppsFlyer library instance, drive
 * AppsflyerInit and GoogleReferrerHelper, and check what reaches the library: call order, event
 * names, contexts and value maps. Validation verdicts are checked through Verdicts, which records
 * each callback it receives. The referrer tests fake an installed Play Store whose bound service
 * answers with fixed install details. This lets the helper's success and failure paths run without
 * a device. Every test relies on setUp swapping the static instance and ending the helper first.
 */
package com.galtetec.appsflyersdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerLibCore;
import com.galtetec.appsflyersdk.callback.PlayCallback;
import com.galtetec.appsflyersdk.init.AppsflyerInit;
import com.galtetec.appsflyersdk.referre.GoogleReferrerHelper;
import com.galtetec.interactivesdk.config.GameConfig;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerInitTest {
    /**
     * Intent action the helper binds with; playStore registers the fake service under it, and the
     * failure test makes it unbindable.
     */
    private static final String PLAY_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Takes AppsFlyerLib.getInstance()'s place and records what the library hands the SDK. */
    static class RecordingLib extends AppsFlyerLibCore {
        /**
         * calls gets every overridden method in order, but contexts and values grow only on
         * trackEvent, so their indexes count tracked events alone.
         */
        final List<String> calls = new ArrayList<>();
        final List<Context> contexts = new ArrayList<>();
        final List<Map<String, Object>> values = new ArrayList<>();
        /**
         * Keeps the listener AppsflyerInit registers, so tests can fire verdicts as if the library
         * had answered.
         */
        AppsFlyerInAppPurchaseValidatorListener validator;

        @Override
        public void trackEvent(Context context, String name, Map<String, Object> map) {
            calls.add(name);
            contexts.add(context);
            values.add(map);
        }

        @Override
        public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
            calls.add("init " + key);
            return this;
        }

        @Override
        public void startTracking(Context context) {
            calls.add("startTracking");
        }

        @Override
        public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
            calls.add("registerValidatorListener");
            validator = listener;
        }

        @Override
        public void validateAndTrackInAppPurchase(Context context, String key, String signature, String id,
                                                  String price, String currency, Map<String, String> extra) {
            // Folds all validation arguments into one string, so a single assertEquals checks both
            // their order and their values.
            calls.add(String.join(" ", "validate", key, signature, id, price, currency, extra.toString()));
        }
    }

    static class Verdicts implements PlayCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void onValidateInApp() {
            got.add("ok");
        }

        @Override
        public void onValidateInAppFailure(String error) {
            got.add(error);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingLib lib;

    @Before
    public void setUp() {
        // A fresh recorder per test keeps earlier calls out of the asserted lists. Storing it in
        // the static AppsFlyerLibCore.instance is what routes the SDK's calls here.
        lib = new RecordingLib();
        AppsFlyerLibCore.instance = lib;
        // Ends the referrer helper so each test starts from that state rather than from whatever
        // an earlier test left.
        GoogleReferrerHelper.getInstance().end();
    }

    @Test
    public void initStartsTrackingAndReportsInstaller() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // install_pkname is tracked with this activity, not with the app passed to init.
        GameConfig.setActivity(activity);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        AppsflyerInit.getInstance().init(app, "KEY");

        // registerValidatorListener comes before init. install_referrer comes from the referrer
        // lookup that init starts; with no Play Store installed here, it is recorded before
        // install_pkname without idling the looper.
        assertEquals(Arrays.asList("registerValidatorListener", "init KEY", "startTracking", "install_referrer",
                "install_pkname"), lib.calls);
        // Index 1 is the install_pkname event, because contexts only holds trackEvent calls.
        assertEquals(activity, lib.contexts.get(1));
        assertEquals("{pkname=com.android.vending}", lib.values.get(1).toString());
    }

    @Test
    public void eventAndPurchaseReachAppsFlyer() {
        Map<String, Object> map = new HashMap<>();
        map.put("level", 3);
        // Neither call needs init, and each produces exactly one trackEvent.
        AppsflyerInit.getInstance().event(app, map, "level_up");
        AppsflyerInit.getInstance().purchase(app, 1.99f, "gems", "gem_100", "USD");

        assertEquals(Arrays.asList("level_up", "af_purchase"), lib.calls);
        assertEquals(map, lib.values.get(0));
        Map<String, Object> purchase = lib.values.get(1);
        // The float literal matters: af_revenue is a boxed Float, and a Double 1.99 would not be
        // equal.
        assertEquals(1.99f, purchase.get("af_revenue"));
        assertEquals("gems", purchase.get("af_content_type"));
        assertEquals("gem_100", purchase.get("af_content_id"));
        assertEquals("USD", purchase.get("af_currency"));
    }

    @Test
    public void validationVerdictReachesLatestCallback() {
        AppsflyerInit init = AppsflyerInit.getInstance();
        // With no callback set, the verdict fired below must be dropped without throwing.
        init.playCallback = null;
        init.init(app, "KEY");
        lib.validator.onValidateInApp();

        Verdicts first = new Verdicts();
        Verdicts latest = new Verdicts();
        Map<String, String> extra = new HashMap<>();
        extra.put("order", "7");
        init.playValidation(app, "pub", "sig", "gem_100", "1.99", "USD", extra, first);
        // This call replaces the earlier callback instead of queueing it, so first receives
        // nothing.
        init.playValidation(app, "pub", "sig", "gem_200", "2.99", "EUR", extra, latest);
        lib.validator.onValidateInApp();
        // The callback stays in place after a verdict, so a success and a later failure both reach
        // latest.
        lib.validator.onValidateInAppFailure("no host");

        assertEquals("validate pub sig gem_200 2.99 EUR {order=7}", lib.calls.get(lib.calls.size() - 1));
        assertEquals(Arrays.asList(), first.got);
        assertEquals(Arrays.asList("ok", "no host"), latest.got);
    }

    @Test
    public void referrerOkSendsDetails() {
        playStore();
        GoogleReferrerHelper.getInstance().start(app);
        // The service connection is delivered on the main looper, so nothing is tracked until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("install_referrer"), lib.calls);
        Map<String, Object> map = lib.values.get(0);
        assertEquals("utm_source=ads", map.get("referrerUrl"));
        // The Bundle's second-based longs arrive as Strings: install_begin_timestamp_seconds
        // becomes appInstallTime and the click timestamp becomes referrerClickTime.
        assertEquals("1700000100", map.get("appInstallTime"));
        assertEquals("1700000000", map.get("referrerClickTime"));
        assertEquals("true", map.get("instantExperienceLaunched"));
        // A single unbound connection shows the helper released the service after reading the
        // details.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void referrerFailuresSendErrorAndStartClosesHeldClient() {
        GoogleReferrerHelper helper = GoogleReferrerHelper.getInstance();
        // No store is installed yet, so this start gives the API-not-available error checked as
        // values[0].
        helper.start(app);
        playStore();
        // The looper is never idled, so this bind is still held when the next start runs.
        helper.start(app);
        shadowOf(app).declareActionUnbindable(PLAY_ACTION);
        helper.start(app);
        // The second client is closed by the third start, the third by its SERVICE_UNAVAILABLE.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        helper.getArgs(app);
        helper.end();

        // Exactly three events are tracked, and their error texts are matched in order with their
        // leading spaces kept.
        assertEquals(3, lib.calls.size());
        assertEquals(" API not available on the current Play Store app.", lib.values.get(0).get("error"));
        assertEquals("  Connection couldn't be established.", lib.values.get(1).get("error"));
        assertEquals("try catsh", lib.values.get(2).get("error"));
    }

    /**
     * Installs a store package whose service matches PLAY_ACTION and binds that service to a stub
     * with fixed install details.
     */
    private void playStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(PLAY_ACTION));
        // Every bind returns this stub, whose c answers each request with the same Bundle.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ads");
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                details.putBoolean("google_play_instant", true);
                return details;
            }
        });
    }
}
