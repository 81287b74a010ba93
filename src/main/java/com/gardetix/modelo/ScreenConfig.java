/*
 * Sets the requested orientation of the given activity. applyDefaults hands the choice back to the
 * system and lockPortrait forces portrait; the later call wins.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Screen orientation of the setup screens: the system default, or portrait when the user asks
 * for it.
 */
public class ScreenConfig {

    public static void applyDefaults(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
