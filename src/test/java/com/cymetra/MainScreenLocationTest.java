/*
 * Drives the app to its main screen while the local server runs only for that start, then reads
 * the app's log for the refused user-information request. It registers an observer on the cifra
 * event bus for usuario_informacao_inserido and starts a new server. It drops the cached Volley
 * client, logs in and reopens the main screen through the grid menu. Exactly one insert event is
 * expected, and its JSON must carry the city. The server is destroyed in finally, so a failed wait
 * leaves no process behind.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core.AppPreferences;
import app.core.LoginController;
import app.core.UserSession;
import enums.ConnectionState;
import enums.EventType;
import session.LoginTypes;

/**
 * The main screen sends the user's place, looked up for this machine's address on the replacement
 * server, to that server: refused (401, kept in the app's log in the data folder) before login,
 * saved after it, when "Mensagens" opens the main screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLocationTest extends MainScreenStart {

    @Test
    public void locationRefusedBeforeLoginSavedAfter() throws Exception {
        Activity main = startToMainScreen();
        // Both the failing request class and the Volley auth failure must appear somewhere in the
        // same log, not necessarily on one line.
        String log = new String(Files.readAllBytes(new File(AppPreferences.getDataDirectory(main), "cymetra.log").toPath()));
        assertTrue(log, log.contains("ERROR::com.gardetix.volley.UsuarioInformacaoVolley") && log.contains("AuthFailureError"));

        List<Object> saved = new ArrayList<>();
        // Registered before the new login so no insert event is missed; stopListening in
        // MainScreenStart removes it after the test.
        CifraEventBroadcaster.getInstance().addObserver((bus, event) -> {
            if (((ActionEvent) event).getType() == EventType.usuario_informacao_inserido) {
                saved.add(((ActionEvent) event).getTargets().get(0));
            }
        });
        // This server takes a fresh free port and rewrites the servidor.* properties, which is why
        // the cached client below must be cleared.
        Process server = server();
        try {
            // the app's server address is read once, when its client is made
            Field volley = ControlaVolley.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
            // logs in again with the user kept from an earlier Google sign-in
            Usuario ana = new Usuario();
            ana.setNome("Ana");
            ana.setRedeSocial(LoginTypes.google());
            UserSession.getInstance().setUser(ana);
            LoginController.getInstance().startLogin(main);
            // Polls up to 50 rounds of idle(1), about 5 s of looper time and 2.5 s of sleep, until
            // the state is conectado; the loop itself never fails, the final asserts do.
            for (int i = 0; i < 50 && LoginController.getInstance().getState() != ConnectionState.conectado; i++) {
                idle(1);
            }
            ((GridView) main.findViewById(R.id.grade_menu)).performItemClick(null, 4, 4);
            Robolectric.buildActivity(ActionBarPrincipalGratuito.class, shadowOf(main).getNextStartedActivity()).setup();
            for (int i = 0; i < 50 && saved.isEmpty(); i++) {
                idle(1);
            }
        } finally {
            server.destroy();
        }
        // One event across the whole wait, so a second save of the location fails the test.
        assertEquals(1, saved.size());
        assertTrue(new Gson().toJson(saved.get(0)).contains("\"nome\":\"Belo Horizonte\""));
    }
}
