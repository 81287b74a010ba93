/*
 * Provides an Android screen for editing a song's chord sheet, key, capo and tuning, and for
 * saving it in place or as a named copy. onCreate reads the launching Intent and cleans the chord
 * text it carries. It then either loads a stored song (loadMusic at the FULL access level,
 * loadLightMusic at the LIGHT level) or shows the passed text through showPlainChords. Each of
 * these paths records the bold terms in listBoldChords and strips the bold tags for editing. The
 * save methods read the widgets back into the shared fields, re-apply bold markup, write songs and
 * chords through DAOs, and finish by opening ExitConfirmTask in its saved mode, which returns the
 * changed flag and any copy's id to the caller.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;

import app.session.CifraSaveTask;
import app.session.SpinnerBinder;
import app.session.SubscriptionManager;

import model.Artist;
import entity.Chord;
import entity.Genre;
import model.Song;

import enums.AccessLevel;
import enums.EventType;
import enums.LimitMessages;
import enums.PlanType;
import enums.SongKind;
import enums.SourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.dao.ChordDatabase;

import org.apache.log4j.Logger;

import app.res.DrawableIds;
import app.res.FontRes;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.SubscriptionDialog;
import app.res.ViewIds;

import app.core.CifraUpdateTask;
import app.core.CifraUtils;

/**
 * Observes the CifraEventBroadcaster singleton. The fields nativeMusic and extraMusic record which
 * stored song is being edited, and so decide which branch each save takes; when both are null, the
 * text came only from the Intent.
 */
public class ActionBarEditarCifra extends AppCompatActivity implements Observer {

    private final Logger logger = Logger.getLogger(ActionBarEditarCifra.class);
    private Spinner keySpinner;
    private EditText tuningEditor;
    private EditText chordEditor;
    private TextView artistView;
    private TextView songView;
    private TextView labelBoldOne;
    private TextView labelBoldTwo;
    private Spinner capoSpinner;
    private Spinner genreSpinner;
    private Toast toast;
    /**
     * Song read through app.dao. In the full edition it is cleared once a save copies it into the
     * app.dao2 store; the light edition keeps every save in app.dao through this field.
     */
    private Song nativeMusic;
    /**
     * Song held in the app.dao2 store. When it is non-null, a full-edition save updates it in
     * place, and ExitConfirmTask returns its id to the caller as codigoMusicaEditada.
     */
    private Song extraMusic;
    private String nameArtist;
    private String nameSong;
    private String nameGenre;
    /**
     * Working chord text. When the Intent supplies it, it wins over the stored text during
     * loading, because the loaders read the database text only while this is still null.
     */
    private String chords;
    private String artistLyrics;
    private String tuning;
    /**
     * Capo value, used directly as the capo spinner position when shown and read back from
     * getSelectedItemPosition when saved, so capo 3 selects position 3 and saving at position 3
     * stores 3.
     */
    private Integer capo;
    private String key;
    /**
     * Becomes true once a save succeeds; it picks the exit message and is returned to the caller
     * as alterouCifra.
     */
    private boolean changed;
    private CifraEventBroadcaster broadcaster;
    /**
     * Store the current song was loaded from; saveChordsFull switches it to extra once a native
     * song has been copied.
     */
    private SourceType fonte;
    /**
     * Line indexes that markBoldLines fills in while loading.
     */
    private List<Integer> boldLines;
    /**
     * Terms that CifraUtils.extractBoldTerms found in the loaded text before the tags were
     * stripped; every save passes them back to highlightBoldWords to restore the bold markup the
     * editor does not show.
     */
    private List listBoldChords;
    private TextView labelLyrics;
    private TextView labelGenre;
    private TextView labelKey;
    private TextView labelSource;
    /**
     * Save-as entry, hidden by onCreateOptionsMenu when no stored song is loaded.
     */
    private MenuItem editMenuItem;
    private RelativeLayout rootLayout;

    /**
     * Keeps one Toast and reuses it, so a new message replaces the text of the one already on
     * screen instead of queuing another; every error path in this class reports through here.
     */
    void showToast(String msg) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        }
        this.toast.setText(msg);
        this.toast.setDuration(Toast.LENGTH_LONG);
        this.toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and reported as error_opening_editor instead of
        // ending the activity, which can leave the screen partly filled.
        try {
            EdgeToEdge.enable(this);
            setContentView(LayoutIds.activity_action_bar_write);

            // barra superior customizada da atividade
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(ResourceIds.edit_chord_title));
            actionBar.setHomeButtonEnabled(true);

            // Starts unchanged, so leaving without saving shows exit_unchanged_message and returns
            // alterouCifra as false.
            this.changed = false;

            // onDestroy undoes this registration with the singleton broadcaster, so the singleton
            // does not keep a reference to a finished activity.
            this.broadcaster = CifraEventBroadcaster.getInstance();
            this.broadcaster.addObserver(this);

            this.rootLayout = findViewById(ViewIds.relative_layout);
            // keeps the layout clear of the system bars
            ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, (view, windowInsetsCompat) -> {

                Insets innerPadding = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.leftMargin = innerPadding.left;
                params.bottomMargin = innerPadding.bottom;
                params.topMargin = innerPadding.top;
                params.rightMargin = innerPadding.right;
                view.setLayoutParams(params);
                // Returning CONSUMED stops the insets from being passed on to child views, so they
                // do not apply the same system bar space a second time.
                return WindowInsetsCompat.CONSUMED;
            });

            chordEditor = (EditText) findViewById(ViewIds.edit_text_chord);
            // Long chord lines scroll sideways instead of wrapping, and the monospaced font set
            // next keeps characters in fixed columns, so chords stay above the same lyric
            // positions.
            chordEditor.setHorizontallyScrolling(true);

            chordEditor.setTypeface(ResourcesCompat.getFont(this, FontRes.roboto_mono));

            keySpinner = (Spinner) findViewById(ViewIds.spinner_key);
            CifraUtils.setupKeySpinner(keySpinner, this);
            tuningEditor = (EditText) findViewById(ViewIds.edit_text_tuning);
            capoSpinner = (Spinner) findViewById(ViewIds.spinner_capo);
            SpinnerBinder.fillCapoSpinner(capoSpinner, this);
            genreSpinner = (Spinner) findViewById(ViewIds.spinner_genre);
            // The genre is shown but cannot be changed here; showSaveDialogLight still reads its
            // selection to give a newly created artist a genre.
            genreSpinner.setEnabled(false);
            SpinnerBinder.fillGenreSpinner(genreSpinner, this);
            artistView = (TextView) findViewById(ViewIds.text_view_artist);
            songView = (TextView) findViewById(ViewIds.text_view_song);
            labelBoldOne = (TextView) findViewById(ViewIds.label_notes);
            labelBoldTwo = (TextView) findViewById(ViewIds.label_tuning);
            labelLyrics = (TextView) findViewById(ViewIds.label_lyrics);
            labelGenre = (TextView) findViewById(ViewIds.label_genre);
            labelKey = (TextView) findViewById(ViewIds.label_key);
            labelSource = (TextView) findViewById(ViewIds.label_source);
            // One font from the app assets is applied in bold to the labels and in regular weight
            // to the artist and song names.
            Typeface fonte = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            labelBoldOne.setTypeface(fonte, Typeface.BOLD);
            labelBoldTwo.setTypeface(fonte, Typeface.BOLD);
            artistView.setTypeface(fonte);
            songView.setTypeface(fonte);
            labelSource.setTypeface(fonte, Typeface.BOLD);
            labelLyrics.setTypeface(fonte, Typeface.BOLD);
            labelGenre.setTypeface(fonte, Typeface.BOLD);
            labelKey.setTypeface(fonte, Typeface.BOLD);
            Intent intent = getIntent();
            // An id of 0, which is also the default when the extra is missing, selects the
            // plain-text path below that uses only the Intent values.
            Integer musicId = intent.getIntExtra("codigoMusica", 0);
            int sourceValue = intent.getIntExtra("tipoBase", -1);
            this.fonte = CifraUtils.toFileSource(sourceValue);
            this.nameArtist = intent.getStringExtra("nomeArtista");
            this.artistLyrics = intent.getStringExtra("letraArtista");
            this.nameSong = intent.getStringExtra("nomeMusica");
            this.nameGenre = intent.getStringExtra("nomeGenero");
            this.tuning = intent.getStringExtra("afinacao");
            this.key = intent.getStringExtra("tom");
            // Defaults to capo 0 when the caller sends none.
            this.capo = intent.getIntExtra("capo", 0);
            this.chords = intent.getStringExtra("cifra");
            // Cleans a second copy of the passed chord text: carriage returns and the four marker
            // tags are removed between two removeStrings passes, and the result replaces chords.
            // When the extra is missing, chords stays null and the loaders fall back to the stored
            // text.
            String decoded = intent.getStringExtra("cifra");

            if (decoded != null) {
            decoded = CifraUtils.removeStrings(decoded);
            decoded = decoded.replace("\r", "");
            decoded = decoded.replace("#t1#", "");
            decoded = decoded.replace("#t2#", "");
            decoded = decoded.replace("#/t1#", "");
            decoded = decoded.replace("#/t2#", "");
            decoded = CifraUtils.removeStrings(decoded);
            this.chords = decoded;
            }

            // With a stored song, the access level chooses the loader: FULL reads from the store
            // named by fonte, and LIGHT always reads from app.dao. Any other level loads nothing
            // and leaves the widgets in their initial state.
            if (musicId != 0) {

                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    loadMusic(musicId, this.fonte);
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    loadLightMusic(musicId);
                }
            } else {
                showPlainChords(this.chords);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_opening_editor));
        }
    }

    /**
     * Fills the editor from the store named by fonte, reading nativa through app.dao and extra
     * through app.dao2. It clears both song fields and sets only the one for the store it read.
     * Key and chord text already taken from the Intent are kept, while tuning, capo and genre
     * always come from the stored chord and artist. showSaveDialogFull also calls it after saving
     * a copy.
     */
    private void loadMusic(Integer id, SourceType fonte) {

        try {

            this.extraMusic = null;
            this.nativeMusic = null;
            app.dao.SongDao nativeSongDao = new app.dao.SongDao(this);
            app.dao2.SongDao extraSongDao = new app.dao2.SongDao(this);
            Song song = null;

            if (fonte == SourceType.nativa) {

                song = nativeSongDao.getSong(id);
                this.nativeMusic = song;
                this.nameArtist = this.nativeMusic.getArtist().getName();
                this.nameSong = this.nativeMusic.getName();
                app.dao.ChordDao nativeChordDao = new app.dao.ChordDao(this);
                Chord chord = nativeChordDao.loadChord(this.nativeMusic);
                this.tuning = chord.getTuning();
                // Example: an Intent with tom set to D keeps D even when the stored chord says C.
                this.key = this.key == null ? chord.getKey() : this.key;
                this.capo = chord.getCapo();

                if ((this.nativeMusic.getArtist().getGenre() != null)) {

                    this.nameGenre = this.nativeMusic.getArtist().getGenre().getName();
                } else {

                    this.nameGenre = null;
                }

                this.chords = this.chords == null ? chord.getText() : this.chords;
            } else if (fonte == SourceType.extra) {

                song = extraSongDao.findById(id);
                this.extraMusic = song;
                this.nameArtist = this.extraMusic.getArtist().getName();
                this.nameSong = this.extraMusic.getName();
                app.dao2.ChordDao extraChordDao = new app.dao2.ChordDao(this);
                Chord chord = extraChordDao.loadChord(this.extraMusic);
                this.tuning = chord.getTuning();
                this.key = this.key == null ? chord.getKey() : this.key;
                this.capo = chord.getCapo();

                if (this.extraMusic.getArtist().getGenre() != null) {

                    this.nameGenre = this.extraMusic.getArtist().getGenre().getName();
                } else {

                    this.nameGenre = null;
                }
                this.chords = this.chords == null ? chord.getText() : this.chords;

            }

            // When fonte is neither nativa nor extra, no branch runs, song stays null and
            // song_not_found is shown.
            if (song == null) {

                showToast(getString(ResourceIds.song_not_found));
                return;
            }
            if (this.chords == null) {

                showToast(getString(ResourceIds.error_loading_chord));
                return;
            }
            // The same cleanup as in onCreate, so text read from the database reaches the editor
            // without carriage returns or marker tags.
            this.chords = this.chords.replace("\r", "");
            this.chords = this.chords.replace("#t1#", "");
            this.chords = this.chords.replace("#t2#", "");
            this.chords = this.chords.replace("#/t1#", "");
            this.chords = this.chords.replace("#/t2#", "");
            this.chords = CifraUtils.removeStrings(this.chords);
            this.boldLines = new ArrayList<Integer>();
            // Bold terms must be collected before markBoldLines strips the tags, because the saves
            // need them to put the markup back.
            this.listBoldChords = CifraUtils.extractBoldTerms(this.chords);
            this.chordEditor.setText(markBoldLines(this.chords, this.boldLines));
            this.artistView.setText(this.nameArtist);
            this.songView.setText(this.nameSong);
            this.tuningEditor.setText(this.tuning);
            // The key is selected by looking up its text in the spinner's adapter, which matches
            // how the saves read it back as the selected item's string.
            this.keySpinner.setSelection(((ArrayAdapter<String>) this.keySpinner.getAdapter()).getPosition(this.key));
            this.capoSpinner.setSelection(this.capo);

            // An artist without a genre selects the adapter's no_genre entry.
            if (song.getArtist().getGenre() != null) {
                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(song.getArtist().getGenre().getName()));
            } else {

                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(getString(ResourceIds.no_genre)));
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    /**
     * Shows the chord sheet passed in the Intent when no stored song id was given. Both song
     * fields stay null, which hides Save as and sends the saves down their new-song branches.
     */
    private void showPlainChords(String chordsText) {

        try {

            // Null here means the Intent carried no cifra extra; the error toast is shown and the
            // widgets keep their defaults.
            if (chordsText == null) {

                showToast(getString(ResourceIds.error_loading_chord));
                return;
            }

            this.boldLines = new ArrayList<Integer>();
            this.listBoldChords = CifraUtils.extractBoldTerms(chordsText);
            chordsText = this.markBoldLines(chordsText, this.boldLines);
            this.chordEditor.setText(chordsText);
            this.artistView.setText(this.nameArtist);
            this.songView.setText(this.nameSong);
            this.tuningEditor.setText(this.tuning);
            this.keySpinner.setSelection(((ArrayAdapter<String>) this.keySpinner.getAdapter()).getPosition(this.key));
            this.capoSpinner.setSelection(this.capo);

            // The genre comes from the Intent's nomeGenero here, because no artist record is
            // loaded on this path.
            if (this.nameGenre != null) {
                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(this.nameGenre));
            } else {

                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(getString(ResourceIds.no_genre)));
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    /**
     * Light-edition loader. It reads song, artist and chord only through app.dao and clears
     * extraMusic. It also takes artistLyrics from the stored artist, which a later save-as uses if
     * it has to create an artist.
     */
    private void loadLightMusic(Integer id) {

        try {

            this.genreSpinner.setEnabled(false);
            this.extraMusic = null;
            app.dao.SongDao nativeSongDao = new app.dao.SongDao(this);
            this.nativeMusic = nativeSongDao.getSong(id);
            this.nameArtist = this.nativeMusic.getArtist().getName();
            this.artistLyrics = this.nativeMusic.getArtist().getLetter();
            this.nameSong = this.nativeMusic.getName();
            app.dao.ChordDao nativeChordDao = new app.dao.ChordDao(this);
            Chord chord = nativeChordDao.loadChord(this.nativeMusic);
            this.tuning = chord.getTuning();
            // As in loadMusic, a key and chord text from the Intent, or set by a save just before
            // reloading, take priority over the stored values.
            this.key = this.key == null ? chord.getKey() : this.key;
            this.capo = chord.getCapo();

            if ((this.nativeMusic.getArtist().getGenre() != null)) {

                this.nameGenre = this.nativeMusic.getArtist().getGenre().getName();
            } else {

                this.nameGenre = null;
            }
            this.chords = this.chords == null ? chord.getText() : this.chords;

            if (this.chords == null) {

                showToast(getString(ResourceIds.error_loading_chord));
                return;
            }

            this.chords = this.chords.replace("\r", "");
            this.chords = this.chords.replace("#t1#", "");
            this.chords = this.chords.replace("#t2#", "");
            this.chords = this.chords.replace("#/t1#", "");
            this.chords = this.chords.replace("#/t2#", "");
            this.chords = CifraUtils.removeStrings(this.chords);
            this.boldLines = new ArrayList<Integer>();
            this.listBoldChords = CifraUtils.extractBoldTerms(this.chords);
            String chordLines = this.chords;
            chordLines = this.markBoldLines(this.chords, this.boldLines);
            this.chordEditor.setText(chordLines);
            this.artistView.setText(this.nameArtist);
            this.songView.setText(this.nameSong);
            // Tuning is shown straight from the stored chord; the field set above holds the same
            // value.
            this.tuningEditor.setText(chord.getTuning());
            this.keySpinner.setSelection(((ArrayAdapter<String>) this.keySpinner.getAdapter()).getPosition(this.key));
            this.capoSpinner.setSelection(this.capo);

            if (this.nativeMusic.getArtist().getGenre() != null) {

                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(this.nativeMusic.getArtist().getGenre().getName()));
            } else {

                this.genreSpinner.setSelection(((ArrayAdapter<String>) this.genreSpinner.getAdapter()).getPosition(getString(ResourceIds.no_genre)));
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    // records the lines holding bold markers and returns the text without the tags
    private String markBoldLines(String originalChord, List<Integer> boldIndexes) {

        String result = null;

        try {

            int i = 0;
            // Line indexes follow the split on newline, and they line up with the editor's lines
            // because callers remove carriage returns first. Example: "Intro\nA <b>G</b>" records
            // index 1 and returns "Intro\nA G".
            String[] array = originalChord.split("\n");

            for (i = 0; i < array.length; i++) {

                // A line is recorded when indexOf finds the opening tag at a position above zero.
                if (array[i].indexOf("<b>") > 0) {

                    boldIndexes.add(i);
                }
            }
            result = originalChord.replace("<b>", "");
            result = result.replace("</b>", "");
            return result;
        } catch (Exception e) {

            // On failure, such as a null input that makes split throw, the error is logged and
            // null is returned; callers place that result into the editor as it is.
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Android builds the options menu after onCreate, whose loads run synchronously, so
            // the song fields already show whether a stored song was loaded. With neither set,
            // only plain text is being edited and Save as is hidden.
            getMenuInflater().inflate(MenuRes.menu_editar_cifra, menu);
            this.editMenuItem = menu.findItem(ViewIds.menu_save_as);

            if (nativeMusic == null && extraMusic == null) {

                this.editMenuItem.setVisible(false);
            } else {

                this.editMenuItem.setVisible(true);
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        try {

            // Removing the observer and cancelling the reused toast stop the singleton from
            // holding this activity and stop a message from appearing after the screen closes.
            CifraEventBroadcaster.getInstance().deleteObserver(this);

            if (this.toast != null) {

                this.toast.cancel();
            }
            super.onDestroy();
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit confirmation and consumes the key. Other keys go to the default
        // handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Mode 0 is the leave-confirmation dialog; ExitConfirmTask builds it in onPreExecute,
            // which runs on the UI thread.
            ExitConfirmTask task = new ExitConfirmTask(this, 0);
            task.execute(null, null, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Comparing the Integer id with int constants unboxes it, so each comparison is by value.
        Integer id = item.getItemId();
        if (id == android.R.id.home) {

            ExitConfirmTask task = new ExitConfirmTask(this, 0);
            task.execute(null, null, null);
        } else if (id == ViewIds.menu_save) {

            // Saving follows the access level read at click time; a level other than FULL or LIGHT
            // does nothing.
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                saveChordsFull();
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                saveChordsLight();
            }
        } else if (id == ViewIds.menu_save_as) {

            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                showSaveDialogFull(this.nameSong);
            } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                showSaveDialogLight(this.nameSong);
            }
        }
        // Returns true for every item, including any not handled above.
        return true;
    }

    /**
     * Shows the leave or saved dialog through AsyncTask callbacks: all the work happens in
     * onPreExecute on the UI thread, doInBackground does nothing, and onPostExecute drops the
     * builder. Mode 0 asks the user to confirm leaving, and mode 1 reports a finished save. In
     * both modes the positive button returns RESULT_OK and finishes the activity.
     */
    public class ExitConfirmTask extends AsyncTask<Object, Object, Object> {

        private AlertDialog.Builder dialogBuilder;
        private int mode;
        private Activity activity;

        public ExitConfirmTask(Activity pActivity, int pMode) {

            this.activity = pActivity;
            this.mode = pMode;
        }

        @Override
        protected void onPreExecute() {

            dialogBuilder = new AlertDialog.Builder(this.activity);
            dialogBuilder.setTitle(getString(ResourceIds.edit_chord_title));
            dialogBuilder.setIcon(DrawableIds.dialog_icon);
            // The dialog cannot be dismissed by back or an outside tap, so it closes only through
            // one of its buttons.
            dialogBuilder.setCancelable(false);
            // The No button is added in every mode and only closes the dialog, leaving the editor
            // open.
            dialogBuilder.setNegativeButton(
                    getString(ResourceIds.button_no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The message follows the value of changed at the moment the dialog is built.
            if (this.mode == 0) {

                if (changed) {

                    dialogBuilder.setMessage(getString(ResourceIds.exit_changed_message));
                } else {

                    dialogBuilder.setMessage(getString(ResourceIds.exit_unchanged_message));
                }
                dialogBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Result for the caller: the id of extraMusic, only when a copy exists in
                        // app.dao2, plus whether anything was saved. In the light edition
                        // extraMusic stays null, so only alterouCifra is sent.
                        Intent resultData = new Intent();

                        if (extraMusic != null) {

                            resultData.putExtra("codigoMusicaEditada", extraMusic.getId());
                        }

                        resultData.putExtra("alterouCifra", changed);
                        setResult(Activity.RESULT_OK, resultData);
                        ExitConfirmTask.this.activity.finish();
                    }
                });
            } else if (this.mode == 1) {

                dialogBuilder.setMessage(getString(ResourceIds.chord_saved_message));
                dialogBuilder.setPositiveButton(getString(ResourceIds.button_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent resultData = new Intent();

                                if (extraMusic != null) {

                                    resultData.putExtra("codigoMusicaEditada", extraMusic.getId());
                                }
                                resultData.putExtra("alterouCifra", changed);
                                setResult(Activity.RESULT_OK, resultData);
                                ExitConfirmTask.this.activity.finish();
                            }
                        });
            }
            // Any other mode value gets neither a message nor a positive button.
            dialogBuilder.show();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Drops the builder reference after the dialog has been shown; the dialog itself stays
            // open.
            if (dialogBuilder != null) {
                dialogBuilder = null;
            }
        }
    }

    /**
     * Full-edition save. It reads text, capo, key and tuning from the widgets into the fields,
     * restores bold markup, and then picks a branch from the song fields. A native song is copied
     * into app.dao2 as an edicao song, an existing copy is updated, and plain text is stored as a
     * new song or into an existing one found by name and artist. Failures are logged and shown as
     * error_saving_chord.
     */
    protected void saveChordsFull() {

        Chord chord;
        Song song;
        Artist artist;
        dao.ArtistDao artistDao;
        app.dao2.SongDao songDao;

        try {

            app.dao2.ChordDao dbCifra = new app.dao2.ChordDao(this);
            songDao = new app.dao2.SongDao(this);
            chords = chordEditor.getText().toString();
            chords = chords.replace("\r", "");
            // Bold markup is restored in two passes: first the terms found at load time, then the
            // chord names that ChordDatabase provides.
            chords = CifraUtils.highlightBoldWords(chords, this.listBoldChords);
            chords = CifraUtils.highlightBoldWords(chords, ChordDatabase.getInstance(this).getChordNames());
            capo = capoSpinner.getSelectedItemPosition();
            key = this.keySpinner.getSelectedItem().toString();
            tuning = this.tuningEditor.getText().toString();

            // First save of a native song; from here on, edits live in app.dao2.
            if (extraMusic == null && nativeMusic != null) {

                artistDao = new dao.ArtistDao(this);
                // An artist with this name is reused when one exists; otherwise one is created
                // with the native artist's genre and lyrics field.
                artist = artistDao.findByName(this.nameArtist);

                if (artist == null) {

                    artist = new Artist(null, nativeMusic.getArtist().getGenre(), nameArtist, nativeMusic.getArtist().getLetter(), 0);
                    artistDao.insertArtist(artist);
                }
                song = new Song(null, artist, nameSong, SongKind.edicao, 0);
                extraMusic = song;
                songDao.insert(song);
                chord = new Chord(null, extraMusic, tuning, capo, key, chords);
                dbCifra.saveChord(chord);
                changed = true;
                fonte = SourceType.extra;
                // Passes both songs, each with its store, to CifraUpdateTask, and then tells
                // listeners to refresh the current artist with a null parameter.
                CifraUpdateTask task = new CifraUpdateTask(this, nativeMusic, SourceType.nativa, extraMusic, fonte, false);
                task.execute(null, null, null);
                List<Object> parameters = new ArrayList<Object>();
                parameters.add(null);
                broadcaster.broadcastList(EventType.refresh_artista_atual, parameters);
                // Clearing nativeMusic makes the next save take the extraMusic branch and update
                // the copy instead of making another one.
                nativeMusic = null;
            } else if (extraMusic != null) {
                nativeMusic = null;
                chord = new Chord(null, extraMusic, tuning, capo, key, chords);
                dbCifra.updateChord(chord);
                // A copy created by Save as, with kind salva_como, becomes edicao after its first
                // plain save.
                extraMusic.setKind(SongKind.edicao);
                songDao.update(extraMusic);
                changed = true;
            } else if (extraMusic == null && nativeMusic == null) {

                // Plain text from the Intent: the artist is found by name or created with the
                // genre named by nameGenre, looked up through app.dao2, and with the Intent's
                // artist lyrics.
                artistDao = new dao.ArtistDao(getApplicationContext());
                artist = artistDao.findByName(nameArtist);

                if (artist == null) {

                    app.dao2.GenreDao generoDb = new app.dao2.GenreDao(getApplicationContext());
                    Genre genre = this.nameGenre != null ? generoDb.findByName(nameGenre) : null;
                    artist = new Artist(null, genre, nameArtist, this.artistLyrics, 0);
                    artistDao.insertArtist(artist);
                }
                // If a song with this name already exists for the artist, its chord is updated and
                // the saved dialog opens early, so the shared ending below is skipped. Otherwise a
                // new edicao song and its chord are inserted.
                extraMusic = songDao.findByNameAndArtist(nameSong, artist.getId());

                if (extraMusic != null) {
                    chord = new Chord(null, extraMusic, tuning, capo, key, chords);
                    dbCifra.updateChord(chord);
                    changed = true;
                    ExitConfirmTask task = new ExitConfirmTask(this, 1);
                    task.execute(null, null, null);
                    return;
                } else {

                    song = new Song(null, artist, nameSong, SongKind.edicao, 0);
                    extraMusic = song;
                    songDao.insert(song);
                    app.dao2.ChordDao extraChordDao = new app.dao2.ChordDao(getApplicationContext());
                    chord = new Chord(null, extraMusic, tuning, capo, key, chords);
                    extraChordDao.saveChord(chord);
                    // Tells list listeners that a new song exists.
                    CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);
                    changed = true;
                }
            }
            // Every successful branch other than the early return above ends here with the mode 1
            // saved dialog.
            ExitConfirmTask task = new ExitConfirmTask(this, 1);
            task.execute(null, null, null);
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_saving_chord));
        }
    }

    /**
     * Asks for a name and saves the edited sheet as a new salva_como song in app.dao2 under the
     * same artist, leaving the source song unchanged. On success, the editor reloads from the new
     * copy, CifraUpdateTask receives the source and the copy, the saved dialog opens, and
     * listeners refresh the artist by its id. Exceptions inside the click handler show
     * error_saving_as.
     */
    protected void showSaveDialogFull(String version) {

        AlertDialog.Builder dialog;

        try {
            dialog = new AlertDialog.Builder(this);

            dialog.setTitle(getString(ResourceIds.save_as_title));
            dialog.setIcon(DrawableIds.dialog_icon);
            dialog.setCancelable(false);
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(version);
            dialog.setView(input);

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface di, int i) {

                    Artist ar = null;
                    Song s = null;
                    SourceType origem = null;

                    try {

                        // The source song and its store come from whichever song field is set,
                        // with nativeMusic checked first.
                        if (nativeMusic != null) {

                            s = nativeMusic;
                            origem = SourceType.nativa;

                        } else if (extraMusic != null) {

                            s = extraMusic;
                            origem = SourceType.extra;
                        }

                        String novoNomeCifra = input.getText().toString();

                        // Blankness is judged after trim, so a name of only spaces counts as
                        // empty. The dialog then reopens with the name it was opened with.
                        if (novoNomeCifra.trim().equals("")) {

                            showToast(getString(ResourceIds.empty_name));
                            di.cancel();
                            showSaveDialogFull(version);
                        } else {

                            dao.ArtistDao artistDb = new dao.ArtistDao(ActionBarEditarCifra.this);
                            // The artist is looked up by the current artist name, so the copy
                            // always lands under the same artist as the source.
                            ar = artistDb.findByName(nameArtist);

                            if (ar == null) {

                                ar = new Artist(null, nativeMusic.getArtist().getGenre(), ActionBarEditarCifra.this.nameArtist, ActionBarEditarCifra.this.nativeMusic.getArtist().getLetter(), 0);
                                artistDb.insertArtist(ar);
                            }
                            app.dao2.SongDao songDb = new app.dao2.SongDao(getApplicationContext());
                            Song music = songDb.findByNameAndArtist(novoNomeCifra, ar.getId());

                            if (music == null) {

                                // The widgets are read only once the name is accepted, so a
                                // rejected name changes no field.
                                ActionBarEditarCifra.this.chords = ActionBarEditarCifra.this.chordEditor.getText().toString();
                                ActionBarEditarCifra.this.chords = ActionBarEditarCifra.this.chords.replace("\r", "");
                                ActionBarEditarCifra.this.chords = CifraUtils.highlightBoldWords(ActionBarEditarCifra.this.chords, ActionBarEditarCifra.this.listBoldChords);
                                ActionBarEditarCifra.this.chords = CifraUtils.highlightBoldWords(ActionBarEditarCifra.this.chords, ChordDatabase.getInstance(ActionBarEditarCifra.this).getChordNames());
                                Song newMusic = new Song(null, ar, novoNomeCifra, SongKind.salva_como, 0);
                                // The new song is inserted before the chord that refers to it.
                                songDb.insert(newMusic);
                                ActionBarEditarCifra.this.capo = ActionBarEditarCifra.this.capoSpinner.getSelectedItemPosition();
                                ActionBarEditarCifra.this.key = keySpinner.getSelectedItem().toString();
                                ActionBarEditarCifra.this.tuning = tuningEditor.getText().toString();
                                Chord novaCifra = new Chord(null, newMusic, ActionBarEditarCifra.this.tuning, ActionBarEditarCifra.this.capo, key, ActionBarEditarCifra.this.chords);
                                app.dao2.ChordDao dbCifra = new app.dao2.ChordDao(getApplicationContext());
                                dbCifra.saveChord(novaCifra);
                                // Reloading keeps the chords and key just set, because loadMusic
                                // reads them from the database only when they are null. It also
                                // sets extraMusic to the new copy and nativeMusic to null, so
                                // later saves update the copy.
                                loadMusic(newMusic.getId(), SourceType.extra);
                                changed = true;
                                CifraUpdateTask task = new CifraUpdateTask(ActionBarEditarCifra.this, s, origem, newMusic, SourceType.extra, false);
                                task.execute(null, null, null);
                                ExitConfirmTask exitTask = new ExitConfirmTask(ActionBarEditarCifra.this, 1);
                                exitTask.execute(null, null, null);
                                List<Object> parameters = new ArrayList<Object>();
                                // Listeners receive the artist's id here, unlike the first native
                                // copy in saveChordsFull, which sends null.
                                parameters.add(ar.getId());
                                broadcaster.broadcastList(EventType.refresh_artista_atual, parameters);
                            } else {

                                showToast(getString(ResourceIds.name_already_exists));
                                di.cancel();
                                // On a name clash, the dialog reopens with the typed name so it
                                // can be adjusted.
                                showSaveDialogFull(novoNomeCifra);
                            }
                        }
                    } catch (Exception e) {

                        logger.error(e.getMessage(), e);
                        showToast(getString(ResourceIds.error_saving_as));
                    }
                }
            });

            dialog.setNegativeButton(getString(ResourceIds.button_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                }
            });

            dialog.show();
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Light-edition Save as. It works like showSaveDialogFull but stays in app.dao. A missing
     * artist is created with the genre selected in the disabled genre spinner and with
     * artistLyrics. The ids of the source song and the new song go to CifraSaveTask.
     */
    protected void showSaveDialogLight(String nomeCifra) {

        AlertDialog.Builder dialog;

        try {

            dialog = new AlertDialog.Builder(this);

            // The limit message replaces the dialog only when all three conditions hold: free
            // plan, no recent purchase, and no edition quota left. On a paid plan the other checks
            // are not evaluated.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.isEditionQuotaAvailable(ActionBarEditarCifra.this)) {

                SubscriptionDialog.showMessage(getString(ResourceIds.feature_limit_message), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
            } else {

                dialog.setTitle(getString(ResourceIds.save_as_title));
                dialog.setIcon(DrawableIds.dialog_icon);
                dialog.setCancelable(false);
                final EditText input = new EditText(ActionBarEditarCifra.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(nomeCifra);
                dialog.setView(input);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int i) {

                        Artist artist = null;
                        Song originalMusic = null;

                        try {

                            String newChordName = input.getText().toString();

                            if (newChordName.trim().equals("")) {

                                showToast(getString(ResourceIds.empty_name));
                                di.cancel();
                                // An empty name reopens the dialog with the name it was opened
                                // with; a clash below reopens it with the typed name.
                                showSaveDialogLight(nomeCifra);
                            } else {

                                // With plain text nativeMusic is null, so CifraSaveTask receives a
                                // null source id.
                                if (nativeMusic != null) {

                                    originalMusic = nativeMusic;
                                }

                                app.dao.ArtistDao artistDb = new app.dao.ArtistDao(ActionBarEditarCifra.this);
                                artist = artistDb.findArtistByName(nameArtist);

                                if (artist == null) {

                                    app.dao.GenreDao generoDb = new app.dao.GenreDao(ActionBarEditarCifra.this);
                                    Genre novoGenero = generoDb.findByName(genreSpinner.getSelectedItem().toString());
                                    artist = new Artist(null, novoGenero, nameArtist, artistLyrics, 0);
                                    artistDb.insertArtist(artist);
                                }
                                app.dao.SongDao songDb = new app.dao.SongDao(getApplicationContext());
                                // The clash check looks up the typed name within this artist only,
                                // so the same name under another artist is accepted.
                                Song music = songDb.findSong(newChordName, artist.getId());

                                if (music != null) {

                                    showToast(getString(ResourceIds.name_already_exists));
                                    di.cancel();
                                    showSaveDialogLight(newChordName);
                                } else {
                                    chords = chordEditor.getText().toString();
                                    chords = chords.replace("\r", "");
                                    chords = CifraUtils.highlightBoldWords(chords, listBoldChords);
                                    chords = CifraUtils.highlightBoldWords(chords, ChordDatabase.getInstance(ActionBarEditarCifra.this).getChordNames());
                                    Song newMusic = new Song(null, artist, newChordName, SongKind.salva_como, 0);
                                    songDb.insertSong(newMusic);
                                    // Capo and tuning locals shadow the fields until loadLightMusic
                                    // reloads them. The key field is set so the saved key reappears.
                                    Integer capo = capoSpinner.getSelectedItemPosition();
                                    key = keySpinner.getSelectedItem().toString();
                                    String tuning = tuningEditor.getText().toString();
                                    Chord novaCifra = new Chord(null, newMusic, tuning, capo, key, chords);
                                    app.dao.ChordDao dbCifra = new app.dao.ChordDao(getApplicationContext());
                                    dbCifra.insertChord(novaCifra);
                                    // Reloading makes the new song nativeMusic, so a later Save
                                    // updates this copy instead of the original.
                                    loadLightMusic(newMusic.getId());
                                    changed = true;
                                    CifraSaveTask task = new CifraSaveTask(ActionBarEditarCifra.this, originalMusic != null ? originalMusic.getId() : null, newMusic.getId(), false);
                                    task.execute(null, null, null);
                                    ExitConfirmTask childTask = new ExitConfirmTask(ActionBarEditarCifra.this, 1);
                                    childTask.execute(null, null, null);
                                    List<Object> parameters = new ArrayList<Object>();
                                    // Listeners refresh the artist the copy was saved under,
                                    // identified by its id.
                                    parameters.add(artist.getId());
                                    broadcaster.broadcastList(EventType.refresh_artista_atual, parameters);
                                }
                            }
                        } catch (Exception e) {

                            logger.error(e.getMessage(), e);
                            showToast(getString(ResourceIds.error_saving_as));
                        }
                    }
                });
                dialog.setNegativeButton(getString(ResourceIds.button_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Light-edition save, done entirely through app.dao. After the same quota check as Save as, it
     * reads the widgets into the fields and restores bold markup. A loaded song has its chord
     * updated, while plain text becomes a new edicao song unless its name is already taken for the
     * artist. Success ends with the saved dialog, and errors show error_saving_chord.
     */
    protected void saveChordsLight() {

        Chord chord;
        Song song;
        Artist artist;
        app.dao.ArtistDao artistDao;
        app.dao.SongDao songDao;

        try {

            // Blocks the save only when the plan is free, there is no recent purchase and no
            // edition quota remains; the limit message is shown and nothing is written.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.isEditionQuotaAvailable(this)) {

                SubscriptionDialog.showMessage(getString(ResourceIds.feature_limit_message), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
                return;
            }
            app.dao.ChordDao dbCifra = new app.dao.ChordDao(this);
            songDao = new app.dao.SongDao(this);
            this.chords = this.chordEditor.getText().toString();
            this.chords = this.chords.replace("\r", "");
            this.chords = CifraUtils.highlightBoldWords(this.chords, listBoldChords);
            this.chords = CifraUtils.highlightBoldWords(this.chords, ChordDatabase.getInstance(this).getChordNames());
            this.capo = this.capoSpinner.getSelectedItemPosition();
            this.key = this.keySpinner.getSelectedItem().toString();
            this.tuning = this.tuningEditor.getText().toString();

            // nativeMusic is set both for a song loaded at start and for one created by an earlier
            // plain save, so a second save updates instead of inserting.
            if (this.nativeMusic != null) {

                chord = new Chord(null, this.nativeMusic, this.tuning, this.capo, this.key, this.chords);
                dbCifra.updateChord(chord);
                this.changed = true;
            } else {

                artistDao = new app.dao.ArtistDao(getApplicationContext());
                artist = artistDao.findArtistByName(this.nameArtist);

                if (artist == null) {

                    app.dao.GenreDao generoDb = new app.dao.GenreDao(getApplicationContext());
                    // A missing artist is created with the genre named by nameGenre when there is
                    // one, and with no genre otherwise.
                    Genre genre = this.nameGenre != null ? generoDb.findByName(nameGenre) : null;
                    artist = new Artist(null, genre, this.nameArtist, this.artistLyrics, 0);
                    artistDao.insertArtist(artist);
                }
                song = songDao.findSong(this.nameSong, artist.getId());

                // A name clash opens the Save as dialog with the current name and returns without
                // the saved dialog and without changing the changed flag.
                if (song != null) {

                    showToast(getString(ResourceIds.name_already_exists));
                    showSaveDialogLight(this.nameSong);
                    return;
                } else {

                    // The new song becomes nativeMusic so that the next save takes the update
                    // branch above.
                    this.nativeMusic = new Song(null, artist, this.nameSong, SongKind.edicao, 0);
                    songDao.insertSong(this.nativeMusic);
                    app.dao.ChordDao extraCifra = new app.dao.ChordDao(getApplicationContext());
                    chord = new Chord(null, this.nativeMusic, this.tuning, this.capo, this.key, this.chords);
                    extraCifra.insertChord(chord);
                    CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);
                    changed = true;
                }
            }
            // Reached after an update or an insert; the mode 1 dialog confirms the save and offers
            // to leave.
            ExitConfirmTask task = new ExitConfirmTask(this, 1);
            task.execute(null, null, null);
        } catch (Exception e) {

            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_saving_chord));
        }
    }

    @Override
    public void update(Observable observable, Object object) {

    }
}
