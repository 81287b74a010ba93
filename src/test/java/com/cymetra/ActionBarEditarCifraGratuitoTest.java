/*
 * Tests the free edition's chord editor against a catalogue seeded in @Before: one artist, one
 * downloaded song and its chord sheet, written through the app.dao layer into a fresh database
 * under the files folder. A saved edit must land in the user's data as an edited song, with chord
 * names wrapped in bold tags, and its id must go back to the caller. With three edited songs
 * already stored, the free plan shows the subscription dialog on opening, and saving copies
 * nothing. open() builds the same intent the song list sends, filled from the stored chord sheet.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import app.core.SettingsHolder;
import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import app.dao2.DatabaseFactory;
import app.res.ViewIds;
import entity.Chord;
import enums.SongKind;
import enums.SourceType;
import model.Artist;
import model.Song;
import settings.DefaultSettings;

/** The chord editor of the free edition, opened on a catalogue song as the song list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarEditarCifraGratuitoTest {
    private Context context;
    /**
     * The seeded catalogue song; open() reads its chord sheet to fill the intent.
     */
    private Song song;

    @Before
    public void catalogueWithOneSong() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The three database singletons are cleared first, so the next database access starts from
        // the settings written below and not from an earlier test's connections.
        for (Class<?> db : new Class<?>[]{DatabaseHelper2.class, DatabaseFactory.class, ChordDatabase.class}) {
            Field instance = db.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The systemconfig preferences set the data folder to the files folder and name the
        // catalogue database file; commit() writes them synchronously, before any DAO reads them.
        context.getSharedPreferences("systemconfig", 0).edit().putString("diretorioDados", context.getFilesDir() + "/").putString("nomeDatabase", "nativa.obb").commit();
        // DefaultSettings provides the song activity class that open() launches.
        SettingsHolder.getInstance().set(new DefaultSettings());
        // The genre is looked up by name, so the catalogue must already hold "samba".
        Artist artist = new Artist(null, new app.dao.GenreDao(context).findByName("samba"), "Cartola", "C", 0);
        new app.dao.ArtistDao(context).insertArtist(artist);
        song = new Song(null, artist, "O Sol Nascerá", SongKind.download, 0);
        new app.dao.SongDao(context).insertSong(song);
        // The stored sheet marks chord names with <b> tags, the same form the editor is expected
        // to write back.
        new app.dao.ChordDao(context).insertChord(new Chord(null, song, "E A D G B E", 0, "A", "\n<b>A</b>  <b>E</b>\nA sorrir eu pretendo levar a vida\n"));
    }

    @Test
    public void savesTheEditedSongInTheUserDatabase() throws Exception {
        ActionBarEditarCifraGratuito editor = open();
        ((EditText) editor.findViewById(ViewIds.edit_text_chord)).setText("A  D  E\nA sorrir eu pretendo levar a vida\n");
        shadowOf(editor).clickMenuItem(ViewIds.menu_save);
        // Draining the main looper lets the save and its confirmation dialog finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.chord_saved_message), shadowOf(saved).getMessage().toString());
        // The copy is looked up on the user side (app.dao2 and dao), by song name and the artist's
        // id there; its kind must have become edicao.
        Song edited = new app.dao2.SongDao(context).findByNameAndArtist("O Sol Nascerá", new dao.ArtistDao(context).findByName("Cartola").getId());
        assertEquals(SongKind.edicao, edited.getKind());
        assertEquals("<b>A</b>  <b>D</b>  <b>E</b>\nA sorrir eu pretendo levar a vida\n", new app.dao2.ChordDao(context).loadChord(edited).getText());

        // Confirming the dialog ends the editor with RESULT_OK, flags the change and passes the id
        // the song has in the user database.
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(result.getBooleanExtra("alterouCifra", false));
        assertEquals(edited.getId().intValue(), result.getIntExtra("codigoMusicaEditada", 0));
    }

    @Test
    public void freePlanStopsAtThreeEditedSongs() throws Exception {
        // Three edited songs under another artist fill the free plan's allowance of three before
        // the editor opens.
        Artist other = new Artist(null, null, "Noel Rosa", "N", 0);
        new dao.ArtistDao(context).insertArtist(other);
        for (String name : new String[]{"Feitiço", "Palpite", "Conversa"}) {
            new app.dao2.SongDao(context).insert(new Song(null, other, name, SongKind.edicao, 0));
        }
        ActionBarEditarCifraGratuito editor = open();
        // The subscription dialog is already showing right after opening, before any save.
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("AssinaturaDialog"));
        shadowOf(editor).clickMenuItem(ViewIds.menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        // Saving anyway copies nothing: the song's artist never reaches the user database.
        assertNull(new dao.ArtistDao(context).findByName("Cartola"));
    }

    private ActionBarEditarCifraGratuito open() throws Exception {
        Chord chord = new app.dao.ChordDao(context).loadChord(song);
        // The activity class comes from the settings and is cast to ActionBarEditarCifraGratuito
        // below, so with DefaultSettings it must be that class or a subclass of it.
        Intent intent = new Intent(context, SettingsHolder.getInstance().get().getSongActivity());
        intent.putExtra("codigoMusica", song.getId());
        intent.putExtra("nomeArtista", "Cartola");
        intent.putExtra("letraArtista", "C");
        intent.putExtra("nomeMusica", song.getName());
        // tipoBase carries the enum's ordinal, so its value changes if SourceType's constants are
        // reordered.
        intent.putExtra("tipoBase", SourceType.nativa.ordinal());
        intent.putExtra("nomeGenero", "Samba");
        intent.putExtra("afinacao", chord.getTuning());
        intent.putExtra("tom", chord.getKey());
        intent.putExtra("capo", chord.getCapo());
        intent.putExtra("cifra", chord.getText());
        ActionBarEditarCifraGratuito editor = (ActionBarEditarCifraGratuito) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }
}
