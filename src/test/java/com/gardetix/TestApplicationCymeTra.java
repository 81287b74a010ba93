/*
 * Test Application that sets up the process name and mounted storage the app's onCreate relies on,
 * then runs that onCreate.
 */
package com.gardetix;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The app's Application in the tests (robolectric.properties). As on a device, shared storage is
 * mounted before the app starts, so the start finds its data folder (the log file goes there), and
 * the app's process is named after its package (WorkManager runs work in that process only).
 */
public class TestApplicationCymeTra extends ApplicationCymeTra {

    @Override
    public void onCreate() {
        // Both steps must come before super.onCreate(), since that is the start which needs them
        // already in place.
        getApplicationInfo().processName = getPackageName();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(getFilesDir(), "sdcard").getPath());
        super.onCreate();
    }
}
