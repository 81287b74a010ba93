/*
 * Opens the chord dictionary and the chord builder as a fresh install would, through the main
 * screen's menu grid, once with guitar and once with keyboard as instrument. Before each test both
 * database singletons are cleared and the systemconfig preferences point the data directory at the
 * app's files directory, so each test opens its databases anew. openInstrumentScreen sets the
 * instrument in the session, clicks the grid's third cell and builds whatever activity that click
 * started, so the instrument alone decides which screen is tested.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetix.modelo.MultiSpinner;
import com.gardetix.modelo.SessionHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.core.SettingsHolder;
import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import app.res.ViewIds;
import model.Instrument;
import settings.DefaultSettings;

/** The chord dictionary and the chord builder, opened from the main screen's menu grid. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDicionarioTest {
    private Context context;

    @Before
    public void freshInstall() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both database classes hold a static instance; nulling it makes the next access open the
        // databases under the paths written just below.
        for (Class<?> db : new Class<?>[]{DatabaseHelper2.class, ChordDatabase.class}) {
            Field instance = db.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // commit writes synchronously, so the paths are in place before any activity reads them.
        context.getSharedPreferences("systemconfig", 0).edit().putString("diretorioDados", context.getFilesDir() + "/").putString("nomeDatabase", "nativa.obb").commit();
        SettingsHolder.getInstance().set(new DefaultSettings());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guitarDictionaryShowsTheShapesOfC() throws Exception {
        Activity dictionary = openInstrumentScreen(Instrument.violao);
        assertEquals(ActionBarDicionario.class, dictionary.getClass());
        Spinner chords = dictionary.findViewById(ViewIds.chordSpinner);
        // C is looked up by name rather than by a fixed index, so the check does not depend on the
        // list's order.
        for (int i = 0; i < chords.getCount(); i++) {
            if (chords.getItemAtPosition(i).equals("C")) {
                chords.setSelection(i);
            }
        }
        idle();
        assertEquals("C", chords.getSelectedItem());
        // the type row shows the chosen chord's name whole
        TextView chosen = (TextView) chords.getSelectedView();
        // The selected row must be at least one line plus its top and bottom padding tall, so the
        // chord name is not clipped.
        assertTrue(chosen.getHeight() >= chosen.getLineHeight() + chosen.getPaddingTop() + chosen.getPaddingBottom());
        // The expected count comes from the same databases the screen reads, so the gallery must
        // show exactly every stored variation of C.
        int shapes = new app.db.ChordVariationGuitarDao(context).findVariations(new app.db.ChordDao(context).findByName("C")).size();
        assertEquals(shapes, ((Gallery) dictionary.findViewById(ViewIds.chordGallery)).getAdapter().getCount());
        RelativeLayout preview = dictionary.findViewById(ViewIds.chordContainer);
        assertTrue(((BitmapDrawable) ((ImageView) preview.getChildAt(0)).getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("encontrada"));
    }

    @Test
    public void keyboardBuilderShowsTheNotesOfAMinorSeventh() throws Exception {
        Activity builder = openInstrumentScreen(Instrument.teclado);
        assertEquals(ActionBarDicionarioDinamico.class, builder.getClass());
        Spinner root = builder.findViewById(ViewIds.spinnerRoot);
        // Root position 9 must be A, as asserted below; with quality position 1 and the extension
        // 7 the result must read A - C - E - G.
        root.setSelection(9);
        ((Spinner) builder.findViewById(ViewIds.spinnerQuality)).setSelection(1);
        idle();
        MultiSpinner extensions = builder.findViewById(ViewIds.multiSpinnerExtensions);
        extensions.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The extension's index is found by its label "7", so the click follows the item even if
        // the list's order changes.
        shadowOf(dialog).clickOnItem(extensions.getItems().indexOf("7"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("A", root.getSelectedItem());
        assertEquals("A - C - E - G", ((TextView) builder.findViewById(ViewIds.textResult)).getText().toString());
    }

    private Activity openInstrumentScreen(Instrument instrument) throws Exception {
        SessionHolder.setSession(instrument);
        Activity main = Robolectric.buildActivity(SettingsHolder.getInstance().get().getNoDatabaseActivity().asSubclass(Activity.class)).setup().get();
        idle();
        GridView menu = main.findViewById(com.cymetra.R.id.grade_menu);
        // Position 2 is clicked with its own view, and the started intent's class name decides
        // which activity is built.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return screen;
    }

    private static void idle() throws Exception {
        // Twenty rounds of idling with 50 ms sleeps, about one second, let work posted from
        // background threads reach the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
