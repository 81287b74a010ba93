/*
 * Robolectric tests of SplashScreenDownloader on a fresh install. Each test starts the activity
 * and pumps the main looper until the activity opens the next screen or shows a dialog. The
 * download test runs a server program in a separate JVM on a free local port and passes that
 * address through the servidor.download system property. The failure test passes a port that
 * nothing listens on.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gardetix.modelo.IdLabelPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import app.core.SettingsHolder;
import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import app.db.ChordDao;
import app.db.ChordVariationGuitarDao;
import chord.theory.ChordShapeFull;
import music.StringState;

/**
 * The setup screen on a fresh install: chord database copied, song database downloaded from the
 * replacement server (stubs/server, serving target/server-files), checked, next screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenDownloaderTest {

    @Before
    public void freshInstall() throws Exception {
        // Static fields outlive a test in Robolectric, while the files folder is new for each
        // test. Nulling instance in both classes keeps a test from reusing whatever the previous
        // test left there. setAccessible allows the write even if the field is private.
        for (Class<?> dao : new Class<?>[]{DatabaseHelper2.class, ChordDatabase.class}) {
            Field instance = dao.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A mounted external storage (the data and OBB folders) with free space, fresh for each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard").getPath());
        // StatFs on that directory now reports 100000 blocks, all of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void downloadsTheSongDatabaseOnceThenUsesTheLocalCopy() throws Exception {
        int port = freePort();
        // Runs the source file with the java launcher of the JVM that runs the tests; inheritIO
        // puts the server's output in the test log.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/ServidorCifras.java", String.valueOf(port), "target/server-files").inheritIO().start();
        Intent next;
        try {
            // Waits at most 100 × 100 ms for the server to accept connections; if it never does,
            // the test still goes on and fails in startAndWait.
            for (int i = 0; i < 100 && !listening(port); i++) {
                Thread.sleep(100);
            }
            System.setProperty("servidor.download", "http://127.0.0.1:" + port + "/redir/main.3200000.com.cymetra.obb");
            next = startAndWait(false);
        } finally {
            // This is in finally so the server process stops even when startAndWait throws.
            server.destroy();
        }
        assertEquals(SettingsHolder.getInstance().get().getUpgradeActivity().getName(), next.getComponent().getClassName());

        ChordDao chords = new ChordDao(RuntimeEnvironment.getApplication());
        // Reading back the first guitar variation of C shows that the chord database is in place
        // and readable after the start.
        IdLabelPair c = chords.findByName("C");
        ChordShapeFull shape = (ChordShapeFull) new ChordVariationGuitarDao(RuntimeEnvironment.getApplication()).findVariations(c).get(0);
        assertEquals(Integer.valueOf(0), shape.getString3Fret());
        assertEquals(Integer.valueOf(2), shape.getString4Fret());
        assertEquals(StringState.baixo, shape.getString5State());
        assertEquals(StringState.nao_tocar, shape.getString6State());

        // A second start, with the server stopped, finds the downloaded copy.
        next = startAndWait(false);
        assertEquals(SettingsHolder.getInstance().get().getUpgradeActivity().getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsTheDownloadFailedDialogWithoutTheServer() throws Exception {
        // freePort has already closed its socket, so the connection is refused and the download
        // fails.
        System.setProperty("servidor.download", "http://127.0.0.1:" + freePort() + "/redir/main.3200000.com.cymetra.obb");
        startAndWait(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_download_failed), shadowOf(dialog).getTitle().toString());
    }

    private static Intent startAndWait(boolean dialog) throws Exception {
        SplashScreenDownloader screen = Robolectric.buildActivity(SplashScreenDownloader.class).setup().get();
        Intent next = null;
        // Each round runs what is queued on the main looper, gives background work 100 ms, then
        // takes the next started activity. The loop stops after 100 rounds, on an activity, or,
        // when dialog is true, as soon as an AlertDialog exists.
        for (int i = 0; i < 100 && next == null && (!dialog || ShadowAlertDialog.getLatestAlertDialog() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            next = shadowOf(screen).getNextStartedActivity();
        }
        // Without dialog, an activity must have started; with it, nothing is checked here and the
        // caller inspects the dialog.
        assertTrue(dialog || next != null);
        return next;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; closing the socket frees it, and only the
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        // Any failure to connect, such as a refused connection, counts as not listening; a socket
        // that does connect is closed at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
