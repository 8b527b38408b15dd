/*
 * Reads the Google Play install referrer and reports it to AppsFlyer as an install_referrer event.
 * start opens a connection on the shared InstallReferrerClient. On OK the setup callback calls
 * getArgs to read and send the referrer details, and on the failure codes it sends an error event.
 * Both the callback and getArgs close the client through end when they finish. Only one client is
 * held at a time, because start ends any earlier one first.
 */
package com.galtetec.appsflyersdk.referre;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.galtetec.appsflyersdk.init.AppsflyerInit;

import java.util.HashMap;
import java.util.Map;

public class GoogleReferrerHelper {
    /**
     * Created lazily by getInstance; this single instance owns mReferrerClient across start,
     * getArgs and end.
     */
    private static GoogleReferrerHelper instance = null;
    private static final String TAG = "galtetec_google";

    public static GoogleReferrerHelper getInstance() {
        if (instance == null) {
            instance = new GoogleReferrerHelper();
        }
        return instance;
    }

    /**
     * Null when no connection is held; end sets it back to null after closing it.
     */
    private InstallReferrerClient mReferrerClient;

    public void start(Context context) {
        // Closes a client left over from an earlier start, so a repeated call does not leave two
        // connections open.
        if (mReferrerClient != null) {
            end();
        }
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK reads the details. The two failure codes send an install_referrer event
                // with an error key, and any other code sends nothing. Every code but OK ends the
                // connection here.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        getArgs(context);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Map<String, Object> map = new HashMap<>();
                        map.put("error", " API not available on the current Play Store app.");
                        AppsflyerInit.getInstance().event(context, map, "install_referrer");
                        Log.e(TAG, "API not available on the current Play Store app.");
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Map<String, Object> maps = new HashMap<>();
                        maps.put("error", "  Connection couldn't be established.");
                        AppsflyerInit.getInstance().event(context, maps, "install_referrer");
                        Log.e(TAG, " Connection couldn't be established..");

                        // Connection couldn't be established.
                        break;
                }
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    end();
                }
            }

            // Only logged. The helper does not reconnect, and mReferrerClient stays set until end
            // runs.
            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }


    /**
     * Depends on start having connected. If mReferrerClient is null or the read fails, control
     * passes to the catch block, which sends an install_referrer event with an error key instead
     * of the details.
     */
    public void getArgs(Context context) {
        try {
            ReferrerDetails response = mReferrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long appInstallTime = response.getInstallBeginTimestampSeconds();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

            Map<String, Object> map = new HashMap<>();
            map.put("referrerUrl", referrerUrl);
            // The timestamps, in seconds, and the boolean are turned into strings, so 1234 becomes
            // "1234" and true becomes "true".
            map.put("appInstallTime", appInstallTime + "");
            map.put("referrerClickTime", referrerClickTime + "");
            map.put("instantExperienceLaunched", instantExperienceLaunched + "");
            AppsflyerInit.getInstance().event(context, map, "install_referrer");

            Log.e(TAG, "referrerUrl::" + referrerUrl + "::::::appInstallTime::" + appInstallTime + "::::::referrerClickTime::" + referrerClickTime + ":::::instantExperienceLaunched::" + instantExperienceLaunched);

            // The referrer is read once per start, so the connection is closed as soon as the
            // event is sent.
            end();
        } catch (Exception e) {
            e.printStackTrace();

            Map<String, Object> map = new HashMap<>();
            map.put("error", "try catsh");
            AppsflyerInit.getInstance().event(context, map, "install_referrer");
            end();
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

    }

    /**
     * Calling it again, or before start, does nothing, because the field is null after the first
     * close.
     */
    public void end() {
        if (mReferrerClient != null) {
            mReferrerClient.endConnection();
            mReferrerClient = null;
        }
    }
}
