/*
 * Exercises the free edition's search screen from a freshly launched app, and doubles as a helper
 * library for other tests. startApp walks the launch chain to the main screen; logIn, openSearch,
 * query and rows repeat the same steps elsewhere; idle advances both the main looper's clock and
 * real time. A server process is started before each test and destroyed after it. The test
 * searches the downloaded catalogue locally and opens the hit in the viewer, then logs in, accepts
 * the ad offer, searches the server and picks the second of two versions of the song found.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.R;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.core.LoginController;
import app.core.UserSession;
import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import app.dao2.DatabaseFactory;
import session.LoginTypes;

/**
 * Search from the main screen's menu: a local search finds a song of the downloaded catalogue and
 * opens it; a server search (logged in, behind the free plan's rewarded ad) offers its versions.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarPesquisaGratuitoTest {

    private Process server;

    @Before
    public void startServer() throws Exception {
        server = MainScreenStart.server();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void findsSongsLocallyAndOnTheServer() throws Exception {
        Activity main = startApp();
        Activity search = openSearch(main, 0);
        query(search, "atirei");
        RecyclerView list = rows(search, R.id.listaResultados);
        assertEquals("Atirei o Pau no Gato", ((TextView) list.getChildAt(0).findViewById(R.id.infoText)).getText().toString());
        // Tapping the local hit starts the viewer with the song's catalogue code in codigoMusica.
        list.getChildAt(0).performClick();
        Intent viewer = shadowOf(search).getNextStartedActivity();
        assertEquals(VisualizadorActivityGratuito.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("codigoMusica", 0));

        logIn(main);
        search = openSearch(main, 1);
        query(search, "ciranda");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Thirty steps give 3 seconds of looper time and 3 seconds of real time for the server to
        // answer.
        idle(30);
        list = rows(search, R.id.listaResultados);
        assertEquals("Ciranda, Cirandinha", ((TextView) list.getChildAt(0).findViewById(R.id.infoText)).getText().toString());
        // Tapping a server hit fetches that song's versions and lists them in a dialog; two are
        // expected.
        list.getChildAt(0).performClick();
        idle(30);
        AlertDialog versions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, versions.getListView().getCount());
        // Index 1 selects the second version, which the viewer receives as versaoCifra "2" in the
        // key of G.
        shadowOf(versions.getListView()).performItemClick(1);
        versions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        viewer = shadowOf(search).getNextStartedActivity();
        assertEquals("2", viewer.getStringExtra("versaoCifra"));
        assertEquals("G", viewer.getStringExtra("tom"));
    }

    /** Launcher to the main screen of a fresh install, with the song database downloaded. */
    public static Activity startApp() throws Exception {
        // Five singletons are cleared so that a new launch builds them again for this test's
        // application and server, and does not reuse those of an earlier test.
        for (Class<?> single : new Class<?>[]{DatabaseHelper2.class, ChordDatabase.class, DatabaseFactory.class, ControlaVolley.class, LoginController.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Mounted external storage with StatFs figures of 100000 total, free and available blocks
        // lets the app see room to download the song database.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(new File(context.getFilesDir(), "sdcard").getPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Starting from the launcher intent, each screen is built and given up to 150 idle steps
        // (15 seconds of looper time plus 15 of sleep) to start the next one; the loop stops at
        // the intent for ActionBarPrincipalGratuito, which is built after it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null && !ActionBarPrincipalGratuito.class.getName().equals(intent.getComponent().getClassName())) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (int i = 0; i < 150 && intent == null; i++) {
                idle(1);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        // The main screen is built from the intent the previous screen sent, so it keeps that
        // intent's extras.
        return Robolectric.buildActivity(ActionBarPrincipalGratuito.class, intent).setup().get();
    }

    /** Logs in to the server as the login screen does after a Google sign-in. */
    public static void logIn(Activity activity) throws Exception {
        // Only the user object goes into the session, with Google as its network; startLogin then
        // performs the server login, and 30 idle steps wait for the answer.
        Usuario usuario = new Usuario();
        usuario.setNome("Maria");
        usuario.setRedeSocial(LoginTypes.google());
        UserSession.getInstance().setUser(usuario);
        LoginController.getInstance().startLogin(activity);
        idle(30);
    }

    /**
     * Each tenth runs the main looper's tasks due within 100 ms of simulated time, then sleeps 100
     * ms of real time so background work such as network calls can post results; idle(30) thus
     * gives 3 seconds of each.
     */
    public static void idle(int tenths) throws Exception {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The menu's search item, then the search mode, asked again when the search field opens. */
    static Activity openSearch(Activity main, int mode) throws Exception {
        GridView menu = main.findViewById(R.id.grade_menu);
        // Grid position 1 is the search entry.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(ActionBarPesquisaGratuito.class, intent).setup().get();
        idle(3);
        // The search screen asks for a mode as soon as it opens; the first choice is taken here,
        // and the mode wanted is picked when the search field opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        search.findViewById(R.id.action_search).performClick();
        idle(3);
        // Mode 0 is the local catalogue search and 1 the server search, as the tests use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(mode);
        return search;
    }

    static void query(Activity search, String text) throws Exception {
        ((SearchView) search.findViewById(R.id.search_bar).getParent()).setQuery(text, true);
        idle(15);
    }

    /** The list laid out, so that its rows are there to tap. */
    public static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // An explicit measure and layout at exactly 480 by 800 pixels makes the RecyclerView bind
        // the rows that fit, so getChildAt finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
