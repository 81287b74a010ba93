/*
 * Logs in on the download screen against the local server, searches for an artist, accepts the
 * free plan's rewarded-ad dialog and downloads the first listed song through its row menu. The
 * server process is destroyed in finally whatever happens inside download. Success is judged in
 * the user database, where a name search must find the downloaded song.
 */
package com.gardetix;

import static com.cymetra.ActionBarPesquisaGratuitoTest.idle;
import static com.cymetra.ActionBarPesquisaGratuitoTest.logIn;
import static com.cymetra.ActionBarPesquisaGratuitoTest.rows;
import static com.cymetra.MainScreenStart.server;
import static com.cymetra.ActionBarPesquisaGratuitoTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.SettingsHolder;
import app.dao2.SongDao;

/**
 * The download screen, logged in: finds an artist on the server, lists its songs and downloads a
 * chord sheet into the user database.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDownloadTest {

    @Test
    public void downloadsAChordSheetIntoTheUserDatabase() throws Exception {
        Process server = server();
        try {
            download();
        } finally {
            server.destroy();
        }
    }

    private static void download() throws Exception {
        Activity main = startApp();
        Activity download = Robolectric.buildActivity(ActionBarDownload.class,
                new Intent(main, SettingsHolder.getInstance().get().getEmptyListActivity())).setup().get();
        logIn(download);
        ((EditText) download.findViewById(R.id.nomeArtista)).setText("gonzaga");
        download.findViewById(R.id.searchButton2).performClick();
        idle(5);
        // the free plan's rewarded ad
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fifty rounds leave time for the server's artist search and song list to arrive after the
        // ad dialog is accepted.
        idle(50);
        // The typed term "gonzaga" is only part of a name; the spinner must select the artist's
        // full name from the results.
        assertEquals("Chiquinha Gonzaga", ((Spinner) download.findViewById(R.id.resultadosBusca)).getSelectedItem().toString());
        RecyclerView songs = rows(download, R.id.listViewResultadosBusca);
        assertEquals("Ó Abre Alas", ((TextView) songs.getChildAt(0).findViewById(R.id.infoText)).getText().toString());

        songs.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // In this row menu, the item with id menuRemove is the one whose action puts the song into
        // the user database, as the assertion checks; its listener is called directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuRemove));
        idle(40);
        // The search term is only part of the listed title "Ó Abre Alas", so the check relies on
        // searchByName matching part of a name.
        assertTrue(new SongDao(download).searchByName("Abre Alas").size() > 0);
    }
}
