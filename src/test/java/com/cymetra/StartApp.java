/*
 * Walks the app from its launcher for up to ten screens, building each started activity in
 * Robolectric and waiting up to 10 s for it to start another. After each wait it draws the
 * window's decor view to a PNG. It draws the newest dialog too, if that dialog is showing and
 * differs from the last one saved. The walk stops when no intent comes, when an intent has no
 * component, or after ten screens. The app's log is then copied next to the images.
 */
package com.cymetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import app.core.AppPreferences;

/**
 * Starts the app from the manifest's launcher activity, follows the activities it starts and
 * writes a PNG of each screen and a copy of the app's log under target/screens. Not a test: its name keeps it out of the
 * normal test run; run it with mvn -B -o test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a mounted shared storage with free space, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(context.getFilesDir(), "sdcard").getPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        Dialog saved = null;
        Activity activity = null;
        // Ends after ten screens, when a screen starts nothing within the wait, or when the intent
        // names no component.
        for (int screen = 1; intent != null && intent.getComponent() != null && screen <= 10; screen++) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen " + screen + ": " + activity.getClass().getName());
            // Timers run on the wall clock, so the main looper is driven alongside it, 10 s at most.
            intent = null;
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // The two-digit prefix sorts files in visit order, e.g. screen 3 of
            // SplashScreenGratuito becomes 03-SplashScreenGratuito.png.
            String name = String.format("%02d-%s", screen, activity.getClass().getSimpleName());
            save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the newest dialog is checked, so if a screen showed two, only the last is
            // saved; saved keeps a dialog left open from being written again under the next
            // screen.
            if (dialog != null && dialog != saved && dialog.isShowing()) {
                save(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
                saved = dialog;
            }
        }
        // An intent without a component, such as an implicit one, ended the loop rather than
        // running out of screens.
        if (intent != null && intent.getComponent() == null) {
            System.out.println("Leaves the app: " + intent);
        }
        System.out.println("Reached: " + (activity == null ? "nothing" : activity.getClass().getName()));
        // the app's log, from its data folder
        File log = new File(AppPreferences.getDataDirectory(context), "cymetra.log");
        if (log.exists()) {
            Files.copy(log.toPath(), new File(dir, "cymetra.log").toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("  " + new File(dir, "cymetra.log").getPath());
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that was never laid out has zero size, which createBitmap rejects; the minimum of
        // 1 keeps it valid.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  " + file.getPath());
    }
}
