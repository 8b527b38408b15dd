/*
 * Two callbacks through which a purchase validation reports either success or failure with its
 * error text.
 */
package com.galtetec.appsflyersdk.callback;

/**
 * Implemented by the game; receives AppsFlyer's verdict on the latest playValidation call.
 */
public interface PlayCallback {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
