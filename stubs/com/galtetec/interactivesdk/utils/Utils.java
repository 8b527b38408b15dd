// Stand-in for the game SDK's Utils (com.galtetec.interactivesdk, not served here): only the
// log call this library makes.
package com.galtetec.interactivesdk.utils;

import android.util.Log;

public class Utils {
    private static final String TAG = "galtetec";

    public static void log(String msg) {
        Log.e(TAG, msg);
    }
}
