/*
 * Runs on an 800 dp tall screen and browses from the main screen to a catalogue song, checking its
 * viewer. It adds that song to a new setlist named Roda, then adds a second song to the same
 * setlist. It then plays the setlist from the setlists tab with ads on and waits for the scroll
 * button to move it to the second song. Last, it swipes right to return to the first song. open
 * builds each viewer from the intent the main screen recorded, and addToSetlist picks an entry in
 * the viewer's setlist dialog.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.NativeAdCache;

/**
 * The viewer reached from the main screen: a catalogue song with its chord diagrams, and a setlist
 * of two songs shorter than the screen that advances by itself and by swipe, with the ads off and on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class VisualizadorActivityGratuitoTest extends MainScreenStart {

    @Test
    public void showsTheSheetAndPlaysASetlist() throws Exception {
        Activity main = startToMainScreen();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        tapRow(list, "C");
        tapRow(list, "Cantigas de Roda");
        // Set before the tap, so the viewer built from it starts with the ad cache off.
        NativeAdCache.getInstance().setEnabled(false);
        tapRow(list, "Atirei o Pau no Gato");
        // The main screen only records the viewer's intent, so open builds the activity from it.
        Activity song = open(shadowOf(main).getNextStartedActivity());
        assertTrue(song.findViewById(R.id.lyricsScroll).getHeight() > 0);
        assertEquals(3, ((ViewGroup) song.findViewById(R.id.chordContainer)).getChildCount());
        // the drawer's three rows of tools show whole: the font buttons as tall as the tone buttons
        assertEquals(song.findViewById(R.id.toneUpButton).getHeight(), song.findViewById(R.id.fontLargerButton).getHeight());
        // Choice 0 asks for a name; that dialog is an AppCompat one, unlike the platform
        // AlertDialog the choice came from.
        addToSetlist(song, 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Roda");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tapRow(list, "O Cravo e a Rosa");
        // Choice 1 adds the second song to the first listed setlist, the one just made.
        addToSetlist(open(shadowOf(main).getNextStartedActivity()), 1);

        // the setlists tab plays it from its first song, with the ads on
        NativeAdCache.getInstance().setEnabled(true);
        // Tab 3 is setlists, and its first row is the setlist just made.
        ListView setlists = myList(main, 3);
        setlists.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_0));
        NativeAdCache.getInstance().setEnabled(true);
        AppCompatActivity player = (AppCompatActivity) open(shadowOf(main).getNextStartedActivity());
        assertTrue(player.findViewById(R.id.bottomAdTemplate).isShown());
        assertTrue(player.findViewById(R.id.lyricsScroll).getHeight() > 0);
        // Starts the automatic scroll; with both songs shorter than the screen, it moves on to the
        // next song, polled for up to 50 rounds.
        player.findViewById(R.id.scrollButton).performClick();
        for (int i = 0; i < 50 && !"O Cravo e a Rosa".equals(player.getSupportActionBar().getTitle()); i++) {
            idle(1);
        }
        assertEquals("O Cravo e a Rosa", player.getSupportActionBar().getTitle());
        // a swipe to the right goes back to the previous song
        View scroll = player.findViewById(R.id.lyricsScroll);
        long start = SystemClock.uptimeMillis();
        // Four points make a rightward swipe of 260 px in 45 ms: DOWN at 40, MOVE at 120 and 220,
        // UP at 300.
        float[] xs = {40, 120, 220, 300};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y stays at 100, so the gesture is purely horizontal; each event is 15 ms after the
            // last, all on one down time.
            scroll.dispatchTouchEvent(MotionEvent.obtain(start, start + 15 * i, action, xs[i], 100, 0));
        }
        idle(3);
        assertEquals("Atirei o Pau no Gato", player.getSupportActionBar().getTitle());
    }

    /**
     * Five idle rounds let the viewer lay out before its views are measured.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity viewer = Robolectric.buildActivity(VisualizadorActivityGratuito.class, intent).setup().get();
        idle(5);
        return viewer;
    }

    /** The viewer's "add to setlist": 0 makes a new setlist, n adds to the n-th. */
    private static void addToSetlist(Activity viewer, int choice) throws Exception {
        // clickMenuItem runs the activity's options item handler for that id, and the choice
        // dialog it shows is a platform AlertDialog.
        shadowOf(viewer).clickMenuItem(R.id.menu_add_setlist);
        idle(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(choice);
        idle(5);
    }
}
