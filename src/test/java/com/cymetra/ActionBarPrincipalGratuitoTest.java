package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the free plan the backup from the menu grid is behind a rewarded ad: watching it grants the
 * reward, and the backup goes on to ask where to write the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPrincipalGratuitoTest {

    @Test
    public void backupAfterTheRewardedAd() {
        ActionBarPrincipalGratuito main = Robolectric.buildActivity(ActionBarPrincipalGratuito.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView menu = main.findViewById(R.id.grade_menu);
        menu.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // the backup choice (full backup is preselected): export
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the offer: watch the ad
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivity().getAction());
    }
}
