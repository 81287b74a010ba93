/*
 * Shared base for the main-screen tests. startToMainScreen resets the DAO singletons, mounts fake
 * external storage, starts the local server and follows each started activity from the launcher
 * until it reaches ActionBarPrincipalGratuito. idle advances Robolectric's main looper and the
 * wall clock together, because the app also runs work on real threads. server runs the server as a
 * separate JVM on a free port and points the app at it through system properties. The remaining
 * helpers navigate the browser list, the setlist menu and the my-lists tabs, and stopListening
 * clears both event buses after each test.
 */
package com.cymetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CifraEventBroadcaster;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import app.dao2.DatabaseFactory;

/** Starts the app from its launcher up to the main screen, for the tests of the screens it leads to. */
public abstract class MainScreenStart {

    /** The screens a test leaves behind no longer hear the app's buses. */
    @After
    public void stopListening() {
        // Both buses are process-wide singletons, so observers left by one test's activities would
        // otherwise receive the next test's events.
        CifraEventBroadcaster.getInstance().deleteObservers();
        AppEventBus.getInstance().deleteObservers();
    }

    /** Starts the launcher and follows the screens, with the song database served on a free port. */
    public Activity startToMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a fresh install: no database left open by an earlier test in this JVM (stopListening has
        // removed its screens from the buses; what this start's Application subscribed stays)
        for (Class<?> dao : new Class<?>[]{DatabaseHelper2.class, ChordDatabase.class, DatabaseFactory.class}) {
            // Each class keeps its singleton in a static field named instance; clearing it drops
            // the handle opened under an earlier test's application.
            Field instance = dao.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(context.getFilesDir(), "sdcard").getPath());
        // The arguments are block count, free blocks and available blocks, so a free-space check
        // on the fake storage sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The server lives only for this start; destroy in finally stops it even when a step
        // throws, and later code starts its own.
        Process server = server();
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Each pass builds the activity named by the last recorded intent; the loop ends only
            // on reaching the main screen or on the assertion below.
            while (true) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                if (activity instanceof ActionBarPrincipalGratuito) {
                    // Twenty rounds, 2 s of looper time and 1 s of sleep, let the main screen
                    // finish loading before the test inspects it.
                    idle(20);
                    return activity;
                }
                intent = null;
                // Waits up to 200 rounds, 20 s of looper time and 10 s of sleep, for this screen
                // to start the next one.
                for (int i = 0; i < 200 && intent == null; i++) {
                    idle(1);
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                // A screen that starts nothing fails here instead of looping forever.
                assertTrue(intent != null);
            }
        } finally {
            server.destroy();
        }
    }

    /** Taps the row of the browser's list that shows the text, and waits for what it opens. */
    public static void tapRow(RecyclerView list, String text) throws Exception {
        // Only attached children are searched, so the row must already be laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.infoText);
            if (title != null && title.getText().toString().equals(text)) {
                list.getChildAt(i).performClick();
                idle(20);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Each round runs 100 ms of the main looper's scheduled work, then sleeps 50 ms so wall-clock
     * threads can post back; idle(10) is 1 s of looper time and 0.5 s of real time.
     */
    public static void idle(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The server replacement on a free port, and the app pointed at it. */
    public static Process server() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the Java source file directly with the current JVM's java binary, passing the port
        // and the folder it serves files from; inheritIO sends its output to the test's console.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/ServidorCifras.java", String.valueOf(port), "target/server-files").inheritIO().start();
        // Polls up to 100 times, about 10 s; if the server never listens, the method still returns
        // and later requests to it fail.
        for (int i = 0; i < 100 && !listening(port); i++) {
            Thread.sleep(100);
        }
        // Set after every start, so the address, download link and location lookup always point at
        // the latest port.
        System.setProperty("servidor.ip", "127.0.0.1");
        System.setProperty("servidor.porta", String.valueOf(port));
        System.setProperty("servidor.download", "http://127.0.0.1:" + port + "/redir/main.3200000.com.cymetra.obb");
        System.setProperty("servidor.localizacao", "http://127.0.0.1:" + port + "/localizacao");
        return server;
    }

    /**
     * Any failure to connect, refused or otherwise, counts as not listening yet.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself, then its children in order; null when nothing in the tree
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Makes a setlist from the menu of the first song row of the browser, and names it. */
    public static void newSetlist(RecyclerView browser, String name) throws Exception {
        browser.getChildAt(0).findViewById(R.id.itemMenu).performClick();
        // Robolectric does not click popup menu items, so the listener is called directly with the
        // chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(-1));
        idle(2);
        // The naming dialog is the latest one shown; its first EditText takes the name before the
        // positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** The list of a tab of "my lists" (recents, artists, songs, setlists) on the main screen. */
    public static ListView myList(Activity main, int tab) throws Exception {
        ((ViewPager2) main.findViewById(R.id.principal_pager)).setCurrentItem(1, false);
        idle(5);
        ViewPager2 tabs = main.findViewById(R.id.viewPager);
        tabs.setCurrentItem(tab, false);
        idle(10);
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; the layout manager
        // returns the page at position tab, and that page's android.R.id.list is the list. The
        // result is null if the page is not laid out.
        return ((ViewGroup) ((RecyclerView) tabs.getChildAt(0)).getLayoutManager().findViewByPosition(tab)).findViewById(android.R.id.list);
    }
}
