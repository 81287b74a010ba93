package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gardetix.modelo.CifraEventBroadcaster;

/**
 * On the free plan the backup from the menu grid is behind a rewarded ad: watching it grants the
 * reward, and the backup goes on to ask where to write the file. A subscriber goes there at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPrincipalGratuitoTest {

    // screens left by other tests in this JVM still observe the app's bus
    @Before
    public void forgetOtherScreens() {
        CifraEventBroadcaster.getInstance().deleteObservers();
    }

    @Test
    public void backupAfterTheRewardedAd() {
        ActionBarPrincipalGratuito main = Robolectric.buildActivity(ActionBarPrincipalGratuito.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView menu = main.findViewById(R.id.grade_menu);
        menu.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // the backup choice (full backup is preselected): export
        latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the offer: watch the ad
        latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void backupWithoutTheAdForASubscriber() throws Exception {
        // the store holds the user's subscription
        BillingClient.setPurchase(new Purchase("{\"productId\":\"assinatura_mensal\",\"purchaseState\":1,\"acknowledged\":true}", ""));
        try {
            ActionBarPrincipalGratuito main = Robolectric.buildActivity(ActionBarPrincipalGratuito.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((GridView) main.findViewById(R.id.grade_menu)).performItemClick(null, 5, 5);
            shadowOf(Looper.getMainLooper()).idle();
            latestDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).getNextStartedActivity().getAction());
        } finally {
            BillingClient.setPurchase(null);
        }
    }

    // The latest dialog open on this screen (screens left by other tests still hear the app's events).
    private static AlertDialog latestDialog(Activity activity) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity && dialog.isShowing()) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
