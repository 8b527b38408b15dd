// Stand-in for the game SDK's GameConfig (com.galtetec.interactivesdk, not served here): holds
// the activity the game hands it, with only the members this library and the game call.
package com.galtetec.interactivesdk.config;

import android.app.Activity;

public class GameConfig {
    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        GameConfig.activity = activity;
    }
}
