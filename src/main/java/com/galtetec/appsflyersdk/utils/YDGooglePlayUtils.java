/*
 * Asks PackageManager which store installed the running app, looked up by the app's own package
 * name.
 */
package com.galtetec.appsflyersdk.utils;

import android.content.Context;

public class YDGooglePlayUtils {

    /**
     * The package name of the store that installed this app, as PackageManager reports it.
     */
    public static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
