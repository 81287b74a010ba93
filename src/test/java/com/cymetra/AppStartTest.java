/*
 * Launches the app to the main screen through the base class and checks what the launch leaves
 * behind: a log file in the data directory, a request for the notification permission, no dialog
 * or promotion fragment showing, and, on the free plan, native ads turned back on once the tips
 * tour gets past the artist tips. closeTip presses the close button of the newest ShowcaseView on
 * the window and idles.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.core.AppPreferences;
import app.core.NativeAdCache;

/**
 * From the launcher: the app writes its log in its data folder and the main screen asks for the
 * notification permission, with no message or promotion under the default remote config; on the
 * free plan the ads that the browser's tips turn off come back when the artist tips end.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends MainScreenStart {

    @Test
    public void startLogsAndAsksForNotifications() throws Exception {
        ActionBarPrincipalGratuito main = (ActionBarPrincipalGratuito) startToMainScreen();
        String log = new String(Files.readAllBytes(new File(AppPreferences.getDataDirectory(main), "cymetra.log").toPath()));
        // The log must contain at least one error entry; the log text is the failure message, so
        // its content shows when the check fails.
        assertTrue(log, log.contains("[ERROR::"));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        // Every dialog shown during the launch must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!dialog.isShowing());
        }
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("PromocaoDialog"));
    }

    @Test
    public void adsComeBackAfterTheArtistTips() throws Exception {
        ActionBarPrincipalGratuito main = (ActionBarPrincipalGratuito) startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        closeTip(main);
        tapRow(list, "C");
        closeTip(main);
        tapRow(list, "Cantigas de Roda");
        // the artist tips: its menu, then the download button
        assertTrue(!NativeAdCache.getInstance().isEnabled());
        closeTip(main);
        closeTip(main);
        assertTrue(NativeAdCache.getInstance().isEnabled());
        // the ad row after the artist's songs
        assertEquals(View.VISIBLE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.adTemplate).getVisibility());
    }

    private static void closeTip(ActionBarPrincipalGratuito main) throws Exception {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The tip is the decor view's last child; child 1 inside it holds the buttons, and child 2
        // of that box closes the tip.
        ShowcaseView tip = (ShowcaseView) decor.getChildAt(decor.getChildCount() - 1);
        ViewGroup box = (ViewGroup) tip.getChildAt(1);
        ((Button) box.getChildAt(2)).performClick();
        idle(5);
    }
}
