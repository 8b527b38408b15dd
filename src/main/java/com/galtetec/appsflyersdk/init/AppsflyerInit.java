/*
 * Sets up the AppsFlyer library for an app and forwards events to it. init registers a
 * purchase-validation listener, starts the library, starts the Play install-referrer lookup and
 * sends an install_pkname event. event, playValidation and purchase then pass their data to
 * AppsFlyerLib. The listener registered in init reads the shared playCallback field, so validation
 * results reach a caller only if init ran before playValidation.
 */
package com.galtetec.appsflyersdk.init;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.galtetec.appsflyersdk.callback.PlayCallback;
import com.galtetec.appsflyersdk.referre.GoogleReferrerHelper;
import com.galtetec.appsflyersdk.utils.YDGooglePlayUtils;
import com.galtetec.interactivesdk.config.GameConfig;
import com.galtetec.interactivesdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerInit {
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static AppsflyerInit appsflyerInit;

    public static AppsflyerInit getInstance() {
        if (null == appsflyerInit) {
            appsflyerInit = new AppsflyerInit();
        }
        return appsflyerInit;
    }

    public void init(Application application, String appKey) {
        // Successful conversion data and app-open attribution data are ignored; only the two
        // failure callbacks log their message.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {

            }

            @Override
            public void onConversionDataFail(String s) {
                Utils.log("af初始化失败message：：：" + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {
                Utils.log("af初始化失败：：：" + s);
            }
        };
        // Registered before init and startTracking. It forwards results to whatever playCallback
        // holds when the result arrives, and drops them while that field is null.
        AppsFlyerLib.getInstance().registerValidatorListener(application, new AppsFlyerInAppPurchaseValidatorListener() {

            @Override
            public void onValidateInApp() {
                if (null != playCallback) {
                    playCallback.onValidateInApp();
                }

            }

            @Override
            public void onValidateInAppFailure(String error) {
                if (null != playCallback) {
                    playCallback.onValidateInAppFailure(error);
                }

            }
        });
        AppsFlyerLib.getInstance().init(appKey, conversionListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(application.getApplicationContext());

        GoogleReferrerHelper.getInstance().start(application);//这个是google的安装归因
        // Any exception here is swallowed, so a failure to read or report the installer package
        // never stops init from returning.
        try {
            String installerPackageName = YDGooglePlayUtils.getInstallerPackageName(application);

            Log.e("galtetec_admob", installerPackageName);
            Map<String, Object> map = new HashMap<>();
            map.put("pkname", installerPackageName);
            AppsflyerInit.getInstance().event(GameConfig.getActivity(), map, "install_pkname");
        } catch (Exception e) {

        }


    }

    public void event(Context context, Map<String, Object> map, String event) {
        AppsFlyerLib.getInstance().trackEvent(context, event, map);

    }

    /**
     * Set by playValidation and read by the validator listener. A second playValidation call
     * replaces it, so a pending result from the first call goes to the newer callback.
     */
    public PlayCallback playCallback;

    public void playValidation(Context context, String publickey, String signString, String productId, String price, String currencyId, Map<String, String> map, PlayCallback callback) {
        this.playCallback = callback;
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(context, publickey, signString, productId, price, currencyId, map);

    }

    /**
     * Sends an af_purchase event with the four arguments under af_ keys; for example purchase(ctx,
     * 0.99f, "gem", "pack1", "USD") sends af_revenue as a boxed Float 0.99 and af_currency "USD".
     */
    public void purchase(Context context, float revenue, String contentType, String contentId, String currency) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", contentType);
        eventValue.put("af_content_id", contentId);
        eventValue.put("af_currency", currency);
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
    }


}
