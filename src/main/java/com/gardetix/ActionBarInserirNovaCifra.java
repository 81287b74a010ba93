/*
 * Activity that collects a new chord sheet from text fields and spinners and writes it through the
 * artist, song and chord DAOs. onCreate fills the key, capo and genre spinners; the save menu item
 * calls saveSongFull, which checks the names, finds or creates the artist, refuses a duplicate
 * title, then inserts the song and its chord. A successful save broadcasts atualizar_lista so open
 * lists can reload, then closes the screen.
 */
package com.gardetix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gardetix.modelo.CifraEventBroadcaster;

import org.apache.log4j.Logger;

import app.core.CifraUtils;
import app.dao.ChordDatabase;
import app.session.SpinnerBinder;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;

import entity.Chord;
import model.Artist;
import model.Song;

import enums.EventType;
import enums.SongKind;

/**
 * Screen to type a new chord sheet (artist, title, genre, key, capo, tuning and text) and store it
 * in the user database as a saved song.
 */
public class ActionBarInserirNovaCifra extends AppCompatActivity {

    private final Logger logger = Logger.getLogger(ActionBarInserirNovaCifra.class);
    private EditText artistEditor;
    private EditText songEditor;
    private EditText tuningEditor;
    private EditText chordEditor;
    private Spinner keySpinner;
    private Spinner capoSpinner;
    private Spinner genreSpinner;
    private Toast toast;

    /**
     * One Toast is kept and its text replaced, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    void showToast(String msg) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        }
        this.toast.setText(msg);
        this.toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(LayoutIds.nova_cifra);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(ResourceIds.nova_cifra_titulo));

            artistEditor = (EditText) findViewById(ViewIds.edit_text_artist);
            songEditor = (EditText) findViewById(ViewIds.edit_text_song);
            tuningEditor = (EditText) findViewById(ViewIds.edit_text_tuning);
            chordEditor = (EditText) findViewById(ViewIds.edit_text_chord);
            keySpinner = (Spinner) findViewById(ViewIds.spinner_key);
            CifraUtils.setupKeySpinner(keySpinner, this);
            capoSpinner = (Spinner) findViewById(ViewIds.spinner_capo);
            SpinnerBinder.fillCapoSpinner(capoSpinner, this);
            genreSpinner = (Spinner) findViewById(ViewIds.spinner_genre);
            SpinnerBinder.fillGenreSpinner(genreSpinner, this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_editar_cifra, menu);
        // menu_save_as is hidden, leaving save as the only way to store the sheet here.
        menu.findItem(ViewIds.menu_save_as).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == ViewIds.menu_save) {
            saveSongFull();
        }
        // Every item counts as handled, including ones not listed here.
        return true;
    }

    /**
     * The artist is found by name or created with the chosen genre; a title the artist already has
     * is refused.
     */
    public void saveSongFull() {
        try {
            String nameArtist = artistEditor.getText().toString().trim();
            String nameSong = songEditor.getText().toString().trim();
            // Names are trimmed first, so input made only of spaces counts as empty.
            if (nameArtist.equals("") || nameSong.equals("")) {
                showToast(getString(ResourceIds.empty_name));
                return;
            }
            // Carriage returns are dropped so lines are split by newlines alone.
            String chords = chordEditor.getText().toString().replace("\r", "");
            chords = CifraUtils.highlightBoldWords(chords, ChordDatabase.getInstance(this).getChordNames());

            dao.ArtistDao artistDao = new dao.ArtistDao(this);
            Artist artist = artistDao.findByName(nameArtist);
            if (artist == null) {
                // A new artist takes the genre found by the genre spinner's label, and the first
                // character of the trimmed name as its letter; the name is already known not to be
                // empty, so substring(0, 1) always has a character to take.
                artist = new Artist(null, new app.dao2.GenreDao(this).findByName(genreSpinner.getSelectedItem().toString()), nameArtist, nameArtist.substring(0, 1), 0);
                artistDao.insertArtist(artist);
            }
            app.dao2.SongDao songDao = new app.dao2.SongDao(this);
            // Titles are checked per artist, so the same title under another artist is allowed.
            if (songDao.findByNameAndArtist(nameSong, artist.getId()) != null) {
                showToast(getString(ResourceIds.name_already_exists));
                return;
            }
            Song song = new Song(null, artist, nameSong, SongKind.salva, 0);
            songDao.insert(song);
            // The capo is the spinner position, which SpinnerBinder makes equal to the fret; the
            // tuning is stored as typed, without trimming.
            new app.dao2.ChordDao(this).saveChord(new Chord(null, song, tuningEditor.getText().toString(), capoSpinner.getSelectedItemPosition(), keySpinner.getSelectedItem().toString(), chords));
            CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);
            showToast(getString(ResourceIds.chord_saved_message));
            finish();
        } catch (Exception e) {
            // Any failure is logged and shown as an error toast; the screen stays open with what
            // was typed.
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_saving_chord));
        }
    }
}
