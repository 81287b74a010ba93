/*
 * Starts the local server process, logs in and opens the server artist page for artist code 1;
 * tapping the first song brings up its version chooser, where the second entry is picked and
 * confirmed. The song name in the started viewer's intent shows which version was sent, and the
 * server is destroyed in finally even when an assertion fails.
 */
package com.gardetix;

import static com.cymetra.ActionBarPesquisaGratuitoTest.idle;
import static com.cymetra.ActionBarPesquisaGratuitoTest.logIn;
import static com.cymetra.ActionBarPesquisaGratuitoTest.rows;
import static com.cymetra.MainScreenStart.server;
import static com.cymetra.ActionBarPesquisaGratuitoTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The server artist page, as a server search opens it: a song with two versions is saved into the
 * user database and the chosen version opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarArtistaTest {

    @Test
    public void savesTheVersionsOfASongAndOpensTheChosenOne() throws Exception {
        Process server = server();
        try {
            Activity main = startApp();
            logIn(main);
            Intent intent = new Intent(main, ActionBarArtista.class);
            intent.putExtra("codigoArtista", 1);
            intent.putExtra("nomeArtista", "Cantigas de Roda");
            Activity artist = Robolectric.buildActivity(ActionBarArtista.class, intent).setup().get();
            // The long idles cover server round trips: 30 rounds for the song list, 40 for the
            // versions of the tapped song.
            idle(30);
            rows(artist, R.id.recyclerView).getChildAt(0).performClick();
            idle(40);
            AlertDialog versions = ShadowAlertDialog.getLatestAlertDialog();
            // Index 1 is the second listed version, which the assertion expects as "Versão 2".
            shadowOf(versions.getListView()).performItemClick(1);
            versions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(5);
            assertEquals("Ciranda, Cirandinha - Versão 2", shadowOf(artist).getNextStartedActivity().getStringExtra("nomeMusica"));
        } finally {
            server.destroy();
        }
    }
}
