/*
 * Drives setlists from the main screen through ActionBarRepertorio. The first test makes setlist
 * Festa from a song row, fills a second one, Viagem, to the free plan's two-song limit through the
 * DAOs and checks that moving a song there is refused; then it plays, renames and deletes Festa.
 * The second test fills a setlist with seven entries, so one falls below the ad row, and checks
 * that its click opens the right song at the right position. Each screen is built by hand from the
 * intent the main activity started.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymetra.MainScreenStart;
import com.cymetra.VisualizadorActivityGratuito;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.dao.SongDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import app.dto.FullRepertorioItem;
import app.model.Repertoire;
import enums.SourceType;

/**
 * A setlist made from a song row of the main screen, opened from the setlists tab: it lists the
 * song, plays it in the viewer, is renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarRepertorioTest extends MainScreenStart {

    @Test
    public void createsPlaysRenamesAndDeletesASetlist() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView browser = main.findViewById(R.id.recyclerView);
        browser.getChildAt(0).performClick();
        idle(20);
        browser.getChildAt(0).performClick();
        idle(20);
        newSetlist(browser, "Festa");

        // another setlist, already at the free plan's two songs
        SetlistReorderDao setlistDao = new SetlistReorderDao(main);
        setlistDao.insert(new Repertoire(null, "Viagem"));
        Repertoire full = setlistDao.findByName("Viagem");
        for (int song = 2; song <= 3; song++) {
            // Songs 2 and 3 go in at positions 0 and 1 (song - 2), so Viagem already holds two
            // songs.
            new SetlistDao(main).insert(new FullRepertorioItem(null, full, new SongDao(main).getSong(song), SourceType.nativa, song - 2));
        }

        ListView setlists = myList(main, 3);
        setlists.performItemClick(setlists.getChildAt(0), 0, 0);
        idle(5);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActionBarRepertorio screen = Robolectric.buildActivity(ActionBarRepertorio.class, open).setup().get();
        idle(20);
        RecyclerView songs = screen.findViewById(R.id.musicas_recycler);
        // Each row shows its number, title and key, as in "1. Atirei o Pau no Gato (C)".
        assertEquals("1. Atirei o Pau no Gato (C)", ((TextView) songs.getChildAt(0).findViewById(R.id.infoText)).getText().toString());

        // moving the song there is refused by the limit, and the song stays in this setlist
        songs.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            // The move submenu is found by its group id 14 rather than by position, and its first
            // entry is clicked through the popup's listener.
            if (popup.getMenu().getItem(i).getGroupId() == 14) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i).getSubMenu().getItem(0));
            }
        }
        idle(10);
        // The refusal shows the AssinaturaDialog fragment, and Festa still counts one song, so
        // nothing was moved out of it.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
        assertEquals(1, new SetlistDao(main).countByRepertoire(setlistDao.findByName("Festa")).intValue());
        // Viagem is removed here so that, once Festa is deleted at the end, no setlist is left for
        // the final toast check.
        setlistDao.delete(full);

        shadowOf(screen).clickMenuItem(R.id.menu_play);
        idle(5);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VisualizadorActivityGratuito.class.getName(), play.getComponent().getClassName());
        // Playing opens the viewer on the setlist's only song, code 1.
        assertEquals(1, play.getIntExtra("codigoMusica", 0));

        shadowOf(screen).clickMenuItem(R.id.menu_rename);
        idle(2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Show");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Spinner spinner = screen.findViewById(R.id.repertorio_spinner);
        // The spinner reads the renamed setlist, so the rename must have been stored and the list
        // reloaded.
        assertEquals("Show", spinner.getSelectedItem().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        idle(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // With Viagem removed earlier and Festa now deleted, the screen reports that no setlist is
        // left.
        assertEquals(screen.getString(R.string.no_repertorios_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSongBelowTheAdRowOpensItself() throws Exception {
        Activity main = startToMainScreen();
        SetlistReorderDao setlistDao = new SetlistReorderDao(main);
        setlistDao.insert(new Repertoire(null, "Longa"));
        Repertoire longa = setlistDao.findByName("Longa");
        // the catalogue's six songs, then the second one again
        for (int song : new int[]{1, 2, 3, 4, 5, 6, 2}) {
            new SetlistDao(main).insert(new FullRepertorioItem(null, longa, new SongDao(main).getSong(song), SourceType.nativa, null));
        }
        ListView setlists = myList(main, 3);
        setlists.performItemClick(setlists.getChildAt(0), 0, 0);
        idle(5);
        ActionBarRepertorio screen = Robolectric.buildActivity(ActionBarRepertorio.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(20);

        // the free plan's ad row stands at index 6, so the seventh entry is row 7
        RecyclerView songs = screen.findViewById(R.id.musicas_recycler);
        // Scrolling lays out row 7, so findViewHolderForAdapterPosition returns its holder instead
        // of null.
        songs.scrollToPosition(7);
        idle(2);
        songs.findViewHolderForAdapterPosition(7).itemView.performClick();
        idle(5);
        Intent play = shadowOf(screen).getNextStartedActivity();
        // Adapter row 7 maps back to list index 6 once the ad row is skipped, and the song there
        // is the repeated code 2.
        assertEquals(6, play.getIntExtra("posicaoRepertorio", -1));
        assertEquals(2, play.getIntExtra("codigoMusica", 0));
    }
}
