/*
 * Signs in with Google against the local server. The Volley singleton is reset and the Facebook
 * provider started before the screen is built; then signInWithGoogle clicks the button, answers
 * the sign-in activity with a ready account and waits for the screen to finish. The assertions
 * after finally run once the server is gone and read only the state left in LoginController, Auth
 * and UserSession, where the session user's code must equal the token's user.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.internal.FacebookInitProvider;
import com.gardetix.modelo.token.Auth;
import com.gardetix.volley.ControlaVolley;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cymetra.MainScreenStart;

import java.lang.reflect.Field;

import app.core.LoginController;
import app.core.UserSession;
import enums.ConnectionState;

/**
 * Signing in with Google on the login screen logs in to the replacement server (stubs/server):
 * the session holds the server's token and user code, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void googleSignInLogsInToTheServer() throws Exception {
        Process server = MainScreenStart.server();
        try {
            // Nulling the static instance makes ControlaVolley get built again for this test
            // rather than reused from an earlier one.
            Field volley = ControlaVolley.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
            // On a device the Facebook SDK's provider starts it with the app.
            Robolectric.setupContentProvider(FacebookInitProvider.class);
            ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
            signInWithGoogle(login, "ana@example.com");
            // The screen finishing marks success, and signInWithGoogle stops waiting as soon as it
            // does.
            assertTrue(login.isFinishing());
        } finally {
            server.destroy();
            System.clearProperty("servidor.ip");
            System.clearProperty("servidor.porta");
        }
        assertEquals(ConnectionState.conectado, LoginController.getInstance().getState());
        assertNotNull(Auth.getInstance().getTokenUsuario().getUsuario());
        assertEquals(Auth.getInstance().getTokenUsuario().getUsuario(), UserSession.getInstance().getUser().getCodigo());
    }

    /** Taps Google's button; Google's sign-in screen answers with the account; waits for the server login. */
    public static void signInWithGoogle(ActivityLogin login, String email) throws Exception {
        // the button drawn inside Google's SignInButton
        ((ViewGroup) login.findViewById(R.id.googleSignInButton)).getChildAt(0).performClick();
        // The click started the sign-in activity for result; that same intent is handed back so
        // the result reaches the pending request.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The answer carries an account built from the given email and a success status under the
        // keys the sign-in result is read from.
        Intent answer = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, answer);
        // Up to 100 rounds of 100 ms; if the screen never finishes the method returns without
        // failing and leaves the check to the caller.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
