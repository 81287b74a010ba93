/*
 * Drives the main menu's profile entry end to end against the server process the base class
 * starts. With nobody logged in, the profile screen finishes and hands over to the login screen;
 * after a login it shows the user's name and a photo read from a local PNG; signing out finishes
 * it again. After that a server search asks to log in, and a Google sign-in on the login screen
 * the profile opened lets the same search return results. The server is destroyed in finally, so a
 * failed assertion does not leave the process running.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.internal.FacebookInitProvider;
import com.gardetix.ActionBarPerfil;
import com.gardetix.ActivityLogin;
import com.gardetix.ActivityLoginTest;
import com.gardetix.volley.ControlaVolley;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.core.UserSession;

/**
 * The menu's profile entry: the login screen with nobody logged in, the profile with a user (name
 * and photo). Signing out there makes a server search ask to log in again, and a new login lets it
 * search.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MainScreenStart {

    @Test
    public void profileSignOutAndLoginAgain() throws Exception {
        Activity main = startToMainScreen();
        Process server = server();
        try {
            // Clearing the static "instance" field drops any ControlaVolley left from an earlier
            // test in the same JVM, so this run does not reuse it.
            Field volley = ControlaVolley.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
            // On a device the SDKs' providers start them with the app.
            Robolectric.setupContentProvider(FacebookInitProvider.class);
            Robolectric.setupContentProvider(PicassoProvider.class);

            // With no user, the profile finishes itself in onCreate and starts ActivityLogin
            // instead of showing anything.
            Activity profile = openProfile(main);
            assertTrue(profile.isFinishing());
            assertEquals(ActivityLogin.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

            // the photo that the Google account names, as a file here
            File photo = new File(main.getCacheDir(), "foto.png");
            // A 16 by 16 PNG in the cache folder gives the profile a photo that loads from disk,
            // with no network involved.
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            UserSession.getInstance().setNickname("file://" + photo.getPath());
            ActionBarPesquisaGratuitoTest.logIn(main);
            profile = openProfile(main);
            // The name shown is the one logIn put in the session.
            assertEquals("Maria", ((TextView) profile.findViewById(R.id.name)).getText().toString());
            ImageView thumbnail = profile.findViewById(R.id.thumbnail);
            // downloaded, saved as the user's photo file, then shown
            for (int i = 0; i < 50 && UserSession.getInstance().getEmail() == null; i++) {
                idle(1);
            }
            // Two more steps let the decoded bitmap reach the ImageView.
            idle(2);
            // getCreatedFromPath is the path Robolectric recorded when the bitmap was decoded,
            // which ties the thumbnail to the saved file.
            assertEquals(UserSession.getInstance().getEmail(), shadowOf(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getCreatedFromPath());

            // Logout does not finish the screen at once, so the test polls up to 50 idle steps for
            // isFinishing.
            profile.findViewById(R.id.logout).performClick();
            for (int i = 0; i < 50 && !profile.isFinishing(); i++) {
                idle(1);
            }
            // The intent is kept so the login screen can later be built from exactly what the
            // profile started.
            Intent loginIntent = shadowOf(profile).getNextStartedActivity();
            assertEquals(ActivityLogin.class.getName(), loginIntent.getComponent().getClassName());

            // Mode 1 is the server search, which needs a logged-in user.
            Activity search = ActionBarPesquisaGratuitoTest.openSearch(main, 1);
            ActionBarPesquisaGratuitoTest.query(search, "ciranda");
            // Logged out, the query brings up the not-connected dialog instead of running; its
            // negative button dismisses it.
            android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.titulo_nao_conectado), shadowOf(ask).getTitle().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            // the login screen the profile opened: Google answers with the account
            ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup().get();
            ActivityLoginTest.signInWithGoogle(login, "maria@example.com");
            assertTrue(login.isFinishing());

            search = ActionBarPesquisaGratuitoTest.openSearch(main, 1);
            ActionBarPesquisaGratuitoTest.query(search, "ciranda");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Thirty idle steps leave time for the server round trip that fills the results list.
            idle(30);
            assertEquals("Ciranda, Cirandinha", ((TextView) ActionBarPesquisaGratuitoTest.rows(search, R.id.listaResultados).getChildAt(0).findViewById(R.id.infoText)).getText().toString());
        } finally {
            server.destroy();
        }
    }

    /** Menu grid position 0, and the screen it opens. */
    private static Activity openProfile(Activity main) throws Exception {
        GridView menu = main.findViewById(R.id.grade_menu);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActionBarPerfil.class.getName(), intent.getComponent().getClassName());
        // Only create() runs here, so a screen that finishes in onCreate stops at that point.
        ActivityController<ActionBarPerfil> profile = Robolectric.buildActivity(ActionBarPerfil.class, intent).create();
        // as on a device, a screen finished in onCreate goes no further
        if (!profile.get().isFinishing()) {
            profile.start().postCreate(null).resume().visible();
        }
        // Two idle steps let posted work, such as loading the photo, settle before the caller
        // looks at the screen.
        idle(2);
        return profile.get();
    }
}
