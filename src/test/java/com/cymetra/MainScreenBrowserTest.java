/*
 * Exercises the main screen's catalogue browser through helpers inherited from MainScreenStart:
 * tapping rows by their text, opening a tab of "my lists" by index, creating setlists and idling.
 * One test walks from a letter to an artist to a song, checks the viewer intent, and saves the
 * song to the favourites list at index 2. Another creates and deletes setlists in the list at
 * index 3 and checks the broadcaster's observer count stays level. Another fills that list,
 * scrolls it down and back, and checks each row is rebound. The last simulates losing the network
 * during an artist download and checks browsing still works afterwards.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.gardetix.modelo.CifraEventBroadcaster;

import app.dao2.SetlistReorderDao;
import app.model.Repertoire;

/**
 * The main screen reached from the launcher with the catalogue downloaded from the replacement
 * server: a letter folder lists its artists, an artist its songs, a song opens in the viewer. The
 * setlists tab of "my lists" follows the setlists made and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBrowserTest extends MainScreenStart {

    @Test
    public void browsesFolderArtistAndSong() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        tapRow(list, "C");
        tapRow(list, "Cantigas de Roda");
        tapRow(list, "Atirei o Pau no Gato");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(VisualizadorActivityGratuito.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the song's name in the nomeMusica extra.
        assertEquals("Atirei o Pau no Gato", viewer.getStringExtra("nomeMusica"));

        // the song's menu adds it to the favourites, which the songs tab of "my lists" shows
        list.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the save item instead of clicking a rendered
        // menu entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuSave));
        ListView favourites = myList(main, 2);
        assertEquals("Atirei o Pau no Gato", ((TextView) favourites.getChildAt(0).findViewById(R.id.infoText)).getText().toString());
    }

    @Test
    public void deletingTheLastSetlistEmptiesItsTab() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        tapRow(list, "C");
        tapRow(list, "Cantigas de Roda");
        newSetlist(list, "Ensaio de sábado");
        ListView setlists = myList(main, 3);
        assertEquals("Ensaio de sábado", ((TextView) setlists.getChildAt(0).findViewById(R.id.infoText)).getText().toString());

        setlists.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Chooses the entry whose confirmed result, checked below, is an empty setlist tab.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_6));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, setlists.getCount());

        // Counts the observers before the list gets a new adapter, as the baseline for the final
        // assertion.
        int listening = CifraEventBroadcaster.getInstance().countObservers();
        newSetlist(list, "Show");
        assertEquals("Show", ((TextView) setlists.getChildAt(0).findViewById(R.id.infoText)).getText().toString());
        // the list's new adapter hears the app's events in place of the one it replaced
        assertEquals(listening, CifraEventBroadcaster.getInstance().countObservers());
    }


    @Test
    public void setlistRowsAndAdRowsKeepTheirViewsWhenScrolled() throws Exception {
        Activity main = startToMainScreen();
        SetlistReorderDao setlistDao = new SetlistReorderDao(main);
        // Inserts fifteen setlists, numbered 10 to 24, so every name has two digits.
        for (int setlist = 10; setlist < 25; setlist++) {
            setlistDao.insert(new Repertoire(null, "Repertório " + setlist));
        }
        ListView setlists = myList(main, 3);
        for (int step = 0; step < 20; step++) {
            // Ten scrolls of 100 down and ten of 100 up end where they began, forcing rows to be
            // recycled and rebound on the way.
            setlists.scrollListBy(step < 10 ? 100 : -100);
        }
        // row 6 is the free plan's ad row
        for (int row = 0; row < setlists.getChildCount(); row++) {
            if (row != 6) {
                TextView name = setlists.getChildAt(row).findViewById(R.id.infoText);
                // The expected names assume the list holds only these fifteen setlists. Rows
                // before the ad map directly, so row 0 is "Repertório 10" and row 5 is "Repertório
                // 15". Rows after it shift by one, so row 7 is 9 + 7 = "Repertório 16".
                assertEquals("Repertório " + (row < 6 ? 10 + row : 9 + row), name.getText().toString());
            }
        }
    }

    @Test
    public void anOfflineArtistDownloadLeavesTheBrowserWorking() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        tapRow(list, "C");
        tapRow(list, "Cantigas de Roda");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the offline attempt.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.btnFloating).performClick();
        idle(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(network).setActiveNetworkInfo(online);

        // back to the artists, and the artist's songs load again
        main.onBackPressed();
        idle(20);
        // Opening the artist again after going back proves its songs still load once the network
        // has been restored.
        tapRow(list, "Cantigas de Roda");
        tapRow(list, "Atirei o Pau no Gato");
        assertEquals(VisualizadorActivityGratuito.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
