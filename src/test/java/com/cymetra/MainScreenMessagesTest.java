/*
 * Publishes a welcome message and an active promotion valid ten days ahead, starts to the main
 * screen, and checks the promotion dialog's price, renewal text and layout. It then dismisses the
 * message and reopens the main screen twice through the grid. openMessages tears down the old
 * activity before building the new one, and messageShown scans Robolectric's shown dialogs for the
 * one whose text is the message plus the link. The AppEventBus observer count must not grow across
 * a reopen, and after the checkbox is ticked the message must no longer show.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gardetix.modelo.AppEventBus;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * With a message and a promotion published in remote config, the main screen shows both; the
 * message shows again through "Mensagens" until it is marked not to show again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenMessagesTest extends MainScreenStart {

    /**
     * The message dialog's text is MESSAGE and LINK joined by a newline; messageShown matches
     * exactly that.
     */
    private static final String MESSAGE = "Novas cifras de carnaval";
    private static final String LINK = "https://cymetra.example/carnaval";

    @Test
    public void publishedMessageAndPromotionShow() throws Exception {
        FirebaseRemoteConfig.publish("boas_vindas_exibir", "true");
        FirebaseRemoteConfig.publish("boas_vindas_codigo", "2");
        FirebaseRemoteConfig.publish("boas_vindas_mensagem", MESSAGE);
        FirebaseRemoteConfig.publish("boas_vindas_link", LINK);
        FirebaseRemoteConfig.publish("promocao_ativa", "true");
        // The same Date feeds both the published validity and the expected renewal text, so only
        // the date pattern differs between them.
        Date ahead = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10));
        // Published day first, while the dialog is expected to show it year first.
        FirebaseRemoteConfig.publish("promocao_validade", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ahead));

        ActionBarPrincipalGratuito main = (ActionBarPrincipalGratuito) startToMainScreen();
        DialogFragment promotion = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PromocaoDialog");
        // shown once the store's prices are in
        assertEquals("R$ 89.90", ((TextView) promotion.requireView().findViewById(R.id.preco)).getText().toString());
        // the device's language is English here: year first
        TextView renewal = promotion.requireView().findViewById(R.id.renovacao);
        assertEquals("Renovação em " + new SimpleDateFormat("yyyy/MM/dd").format(ahead), renewal.getText().toString());
        // wide enough to read on one line
        assertEquals(1, renewal.getLineCount());
        // messageShown returns null when no live dialog matches, so a missing message fails here
        // with a NullPointerException on the click.
        AlertDialog message = messageShown();
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the new main screen replaces the old one, whose lists no longer hear the buses
        int listening = AppEventBus.getInstance().countObservers();
        main = openMessages(main);
        // Equal counts mean the destroyed screen took its observers off the bus as the new one
        // added its own.
        assertEquals(listening, AppEventBus.getInstance().countObservers());
        message = messageShown();
        ((CheckBox) message.findViewById(R.id.checkbox)).setChecked(true);
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        openMessages(main);
        // After the checkbox choice, a reopen finds no live dialog with that text.
        assertEquals(null, messageShown());
    }

    /**
     * Returns the new activity; the caller must use it from then on, because the old one is
     * destroyed.
     */
    private static ActionBarPrincipalGratuito openMessages(ActionBarPrincipalGratuito main) throws Exception {
        ((GridView) main.findViewById(R.id.grade_menu)).performItemClick(null, 4, 4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // CLEAR_TOP closes the main screen it replaces
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(main), "controller")).pause().stop().destroy();
        // setup drives the activity through create, start and resume; ten idle rounds give its
        // dialogs time to post.
        main = Robolectric.buildActivity(ActionBarPrincipalGratuito.class, intent).setup().get();
        idle(10);
        return main;
    }

    /**
     * getShownDialogs also holds dialogs already dismissed, hence the isShowing check. The inner
     * assert fails if two live dialogs carry the message, which catches a duplicate show after a
     * reopen.
     */
    private static AlertDialog messageShown() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(MESSAGE + "\n" + LINK)) {
                assertEquals(null, found);
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }
}
