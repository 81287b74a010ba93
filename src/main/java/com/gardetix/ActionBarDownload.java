/*
 * Lets the user search a chord server for artists, browse one artist's songs, open a song's chord
 * sheet, and save an artist's or a song's chord sheets into the local database. Each server step
 * is a DownloadTask. Its onPreExecute shows a dialog and enqueues a request. Its doInBackground
 * then polls the static busy and hasError flags until update(), which observes
 * CifraEventBroadcaster, stores the response in the artistas, musicas or cifras field and clears
 * busy or sets hasError. For the save modes the background thread then writes genre, artist, song
 * and chord rows through DAOs chosen by the edition's access level, and onPostExecute hands the
 * outcome to handleResult, which fills the spinner or list, opens the sheet viewer or reports
 * counts. Free-plan users may be sent through a rewarded ad before a search, and a native ad sits
 * in the layout.
 */
package com.gardetix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.SubscriptionManager;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ConnectionStatus;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SongRowHolder;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.RetornoArtista;
import com.gardetix.modelo.volley.RetornoMusica;
import com.gardetix.volley.ControlaVolley;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.core.InterstitialAdManager;
import app.core.AnalyticsLogger;
import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.LoginController;
import app.core.RemoteConfigManager;
import app.core.SettingsHolder;

import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.GenreDao;
import app.dao.SongDao;

import model.Artist;
import entity.Chord;
import entity.Genre;
import model.Song;

import enums.AccessLevel;
import enums.AnalyticsEvent;
import enums.ConnectionState;
import enums.EventType;
import enums.ItemKind;
import enums.PlanType;
import enums.SongKind;

import listeners.ListCallback;

import res.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Activity that acts both as the ListCallback for song rows (onItemClick) and as an Observer of
 * CifraEventBroadcaster and ConnectionStatus. Server data is not taken from the enqueue calls; it
 * reaches this class only through update(), which fills the result fields the tasks and
 * handleResult read.
 */
public class ActionBarDownload extends AppCompatActivity implements ListCallback, Observer {
    private final Logger logger = Logger.getLogger(ActionBarDownload.class);

    protected TextView titleView;
    /**
     * Shared ConnectionStatus instance; onCreate and update() read its offline flag to enable or
     * disable the search controls.
     */
    private ConnectionStatus subscriptionState;
    private TextView messageView;
    private ImageView leftIcon;
    private ImageView rightIcon;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    protected RecyclerView resultsList;
    protected Spinner artistSpinner;
    private TextView resultsLabel;
    private ImageButton downloadButton;
    private EditText searchInput;
    /**
     * Raw list of Cifra objects written by update() from either the by-song or the by-artist
     * event. It is read by the save methods in modes 3 and 4 and by handleResult in mode 2, and
     * stays null until the first such event.
     */
    private List cifras;
    /**
     * RetornoMusica list from the latest songs-by-artist event; read by handleResult mode 1, and
     * indexed by downloadMusica.
     */
    private List musicas;
    /**
     * RetornoArtista list from the latest artist-search event; the spinner positions index into it
     * in loadArtistaCifras and downloadSelectedArtista.
     */
    private List artistas;
    /**
     * Wait dialog for DownloadTask modes 0, 1, 2 and 4 and for SearchDialogTask mode 0. It is
     * static so that whichever task's onPostExecute runs can dismiss the one that is showing.
     */
    private static androidx.appcompat.app.AlertDialog loadingDialog;
    /**
     * Handshake flag between the UI side and the polling background thread: a new DownloadTask
     * sets it, and update() clears it when a response event arrives. It is volatile because it is
     * written and read on different threads. It is static and shared by every task, so any
     * arriving response ends whichever wait is running.
     */
    private static volatile boolean busy = false;
    /**
     * Ends the background wait as a failure. It is set by a failed network check in onPreExecute,
     * a Volley error event or an unauthenticated-user event, and each new DownloadTask clears it.
     */
    private static volatile boolean hasError = false;

    /**
     * Holds only the most recently started DownloadTask; every start overwrites it.
     */
    private static DownloadTask currentTask = null;
    /**
     * Horizontal progress dialog used only by mode 3. The artist-save methods size it to the
     * number of song groups and advance it once per group; onPostExecute dismisses it and sets it
     * back to null.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Zero-based index of the version picked in the mode 2 chooser; the OK handler reads it to
     * pick the sheet and sends it plus one as the version label.
     */
    protected int selectedVersion;
    /**
     * Rewarded ad once loaded; set to null again when it goes on screen or when a load fails, so a
     * stale ad object is never shown twice from the prompt.
     */
    private RewardedAd rewardedAd;
    /**
     * Records that the user tapped the watch button before the ad had loaded, so onAdLoaded shows
     * the ad as soon as it arrives. Each reward flow starts with it cleared.
     */
    private boolean rewardEarned;
    protected Button searchButton;
    /**
     * Guard read by the spinner listener before loading songs. searchByName sets it only around
     * starting the artist-search task, and execute returns at once, so it does not span the
     * request itself.
     */
    protected boolean fetching;
    private TemplateView adView;
    protected Context context;
    private RelativeLayout adContainer;
    protected boolean ready;
    protected boolean pendingSearch;
    /**
     * Last SearchDialogTask started for the blocking no-connection notice.
     */
    private SearchDialogTask dialogTask;

    /**
     * One server round trip plus, for modes 3 and 4, a database save. Call order: the constructor
     * resets the shared flags; onPreExecute, on the UI thread, shows a dialog and enqueues the
     * request; doInBackground waits for update() and then saves if needed; onPostExecute closes
     * the dialogs and passes the result to handleResult.
     */
    public class DownloadTask extends AsyncTask {
        private ActionBarDownload activity;
        private Object param;
        private int mode;  //0 -> busca de artistas, 1 -> músicas do artista, 2 -> cifras da música, 3 -> cifras do artista, 4 -> baixar cifras da música
        /**
         * Set when the wait ended through hasError; onPostExecute then drops modes 0 to 2 without
         * calling handleResult.
         */
        private boolean failed;

        /**
         * Runs on the calling thread before execute, so busy is already true when doInBackground
         * begins polling. Clearing hasError here keeps an error left over from an earlier task
         * from ending this task's wait at once.
         */
        private DownloadTask(ActionBarDownload activity, Object param, int mode) {
            this.activity = activity;
            this.mode = mode;
            this.param = param;
            busy = true;
            hasError = false;
            // Drops the reference so that the null check in onPreExecute lets this task create its
            // own wait dialog.
            loadingDialog = null;
        }

        /**
         * LIGHT-edition save of one song's sheets. Returns how many new song rows were inserted,
         * or null when the list is empty or any step throws; a null list also throws inside the
         * try and ends the same way. Artist, letter and genre come from the first sheet only, so
         * every sheet is stored under that artist.
         */
        private Integer saveLightCifras(List cifras) {
            try {
                // An empty list returns null rather than 0, which handleResult mode 4 reports as
                // not saved instead of as nothing saved.
                if (cifras.size() == 0) return null;

                ArtistDao artistDao = new ArtistDao(activity);
                String artistName = ((Cifra) cifras.get(0)).getMusica().getArtista().getNome();
                String artistLetter = ((Cifra) cifras.get(0)).getMusica().getArtista().getLetra();
                // The genre name is null when the artist has no genre, and a new artist is then
                // stored without one.
                String genreName = (((Cifra) cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra) cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                // The artist is matched by name. A genre is looked up, or inserted when missing,
                // only when the artist itself is new, so an existing artist keeps the genre it
                // already has.
                Artist artist = artistDao.findArtistByName(artistName);

                if (artist == null) {
                    Genre genre = null;
                    if (genreName != null) {
                        GenreDao genreDao = new GenreDao(this.activity);
                        genre = genreDao.findByName(genreName);

                        if (genre == null) {
                            genre = new Genre(null, genreName);
                            genreDao.insert(genre);
                        }
                    }

                    artist = new Artist();
                    artist.setName(artistName);
                    artist.setLetter(artistLetter);
                    artist.setGenre(genre);
                    artistDao.insertArtist(artist);
                }

                SongDao songDao = new SongDao(this.activity);
                ChordDao chordDao = new ChordDao(this.activity);

                // Names already stored for this artist, read once before the inserts. Any
                // candidate name found here is skipped, so repeating the same download inserts
                // nothing and returns 0.
                List versions = songDao.getSongNamesByArtist(artist);

                int saved = 0;
                // A single sheet is stored under the plain song name; several sheets each become
                // their own song row with a numbered name.
                if (cifras.size() == 1) {
                    String name = ((Cifra) cifras.get(0)).getMusica().getNome();

                    if (!versions.contains(name)) {
                        Song newSong = new Song();
                        newSong.setArtist(artist);
                        newSong.setName(name);
                        newSong.setKind(SongKind.download);

                        // The song row is inserted first and then passed into the Chord together
                        // with the sheet's getAfinacao, getCapo, getTom and getCifra values, so
                        // each chord row is tied to the song just created.
                        songDao.insertSong(newSong);
                        saved++;

                        Chord chord = new Chord(null, newSong, ((Cifra) cifras.get(0)).getAfinacao(), ((Cifra) cifras.get(0)).getCapo(),
                                ((Cifra) cifras.get(0)).getTom(), ((Cifra) cifras.get(0)).getCifra());

                        chordDao.insertChord(chord);
                    }

                } else {
                    for (int i = 0; i < cifras.size(); i++) {
                        Cifra cifra = (Cifra) cifras.get(i);
                        // Numbered name: the song name, " - ", then the totalVersoes format filled
                        // with the loop index plus one. Three sheets for one song give names
                        // numbered 1, 2 and 3 in list order.
                        String name = cifra.getMusica().getNome() + " - " + String.format(getString(R.string.totalVersoes), i + 1);

                        if (!versions.contains(name)) {
                            Song newSong = new Song();
                            newSong.setArtist(artist);
                            newSong.setName(name);
                            newSong.setKind(SongKind.download);

                            songDao.insertSong(newSong);
                            songDao = new SongDao(this.activity);
                            saved++;

                            Chord chord = new Chord(null, newSong, cifra.getAfinacao(), cifra.getCapo(),
                                    cifra.getTom(), cifra.getCifra());

                            chordDao.insertChord(chord);
                        }
                    }
                }

                // Counts only inserted songs; when every candidate name already exists the result
                // is 0, which handleResult reports as no sheet saved.
                return saved;

            } catch (Exception e) {
                // Any failure is logged, a save-error toast is requested and null is returned;
                // rows inserted before the failure are not removed here.
                logger.error(e.getMessage(), e);
                CifraUtils.showToast(getString(R.string.erroGravacao), this.activity);
            }

            return null;
        }

        /**
         * LIGHT-edition save of every sheet of one artist. Sheets are grouped with
         * CifraUtils.groupCifrasByKey and numbered within each group. Returns the count of
         * inserted songs, or null for null or empty input or on any exception. Unlike
         * saveLightCifras, the genre is found or created before the artist lookup, even when the
         * artist already exists.
         */
        private Integer saveLightArtistaCifras(List cifras) {
            if (cifras == null) return null;

            try {
                if (cifras.size() == 0) return null;

                ArtistDao artistDao = new ArtistDao(this.activity);

                SongDao songDao;
                ChordDao chordDao;
                List versions;

                String artistName = ((Cifra) cifras.get(0)).getMusica().getArtista().getNome();
                String artistLetter = ((Cifra) cifras.get(0)).getMusica().getArtista().getLetra();
                String genreName = (((Cifra) cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra) cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Genre genre = null;
                if (genreName != null) {
                    GenreDao genreDao = new GenreDao(this.activity);
                    genre = genreDao.findByName(genreName);

                    if (genre == null) {
                        genre = new Genre(null, genreName);
                        genreDao.insert(genre);
                    }
                }

                Artist artist = artistDao.findArtistByName(artistName);

                if (artist == null) {
                    artist = new Artist();
                    artist.setName(artistName);
                    artist.setLetter(artistLetter);
                    artist.setGenre(genre);
                    artistDao.insertArtist(artist);
                }

                songDao = new SongDao(this.activity);
                chordDao = new ChordDao(this.activity);

                int saved = 0;
                // A group of one keeps the plain song name; the members of larger groups are
                // numbered from 1 with the totalVersoes2 format, which takes the song name and the
                // number.
                List<List<Cifra>> groupedCifras = CifraUtils.groupCifrasByKey(cifras);

                versions = songDao.getSongNamesByArtist(artist);
                // Progress counts groups, not sheets. Groups of sizes 1, 3 and 2 give a maximum of
                // 3 and steps 1, 2 and 3, while six names are checked. This needs the
                // progressDialog that mode 3's onPreExecute created; a null dialog throws here,
                // and the method returns null.
                progressDialog.setMax(groupedCifras.size());
                int current = 0;

                for (int i = 0; i < groupedCifras.size(); i++) {
                    // The counter moves before the group is processed, so the bar shows the group
                    // currently being saved.
                    current++;
                    progressDialog.setProgress(current);

                    List<Cifra> group = groupedCifras.get(i);

                    for (int j = 0; j < group.size(); j++) {
                        Cifra cifra = group.get(j);

                        String name = cifra.getMusica().getNome();
                        // For a group of three sheets the names are totalVersoes2 filled with the
                        // song name and 1, 2 and 3 in turn.
                        if (group.size() > 1)
                            name = String.format(getString(R.string.totalVersoes2), name, j + 1);

                        if (!versions.contains(name)) {
                            Song newSong = new Song();
                            newSong.setArtist(artist);
                            newSong.setName(name);
                            newSong.setKind(SongKind.download);

                            songDao.insertSong(newSong);
                            saved++;

                            Chord chord = new Chord(null, newSong, cifra.getAfinacao(), cifra.getCapo(),
                                    cifra.getTom(), cifra.getCifra());

                            chordDao.insertChord(chord);
                        }
                    }
                }

                return saved;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CifraUtils.showToast(getString(R.string.erroGravacao), this.activity);
            }

            return null;
        }

        /**
         * FULL-edition counterpart of saveLightArtistaCifras, with the same grouping, numbering
         * and progress steps. Genres, artists, songs and chords go through the dao and app.dao2
         * DAOs, a new artist starts with an access count of 0, and existing names come from
         * CifraUtils.listCifraVersions for the artist name.
         */
        private Integer saveFullArtistaCifras(List cifras) {
            if (cifras == null) return null;

            try {
                if (cifras.size() == 0) return null;

                ArtistDao artistDao = new ArtistDao(this.activity);
                dao.ArtistDao artistDao2 = new dao.ArtistDao(this.activity);
                app.dao2.SongDao songDao2 = new app.dao2.SongDao(this.activity);

                List versions;

                String artistName = ((Cifra) cifras.get(0)).getMusica().getArtista().getNome();
                String artistLetter = ((Cifra) cifras.get(0)).getMusica().getArtista().getLetra();
                String genreName = (((Cifra) cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra) cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Genre genre = null;
                if (genreName != null) {
                    app.dao2.GenreDao genreDao2 = new app.dao2.GenreDao(this.activity);
                    genre = genreDao2.findByName(genreName);

                    if (genre == null) {
                        genre = new Genre(null, genreName);
                        genreDao2.insert(genre);
                    }
                }

                Artist artist = artistDao.findArtistByName(artistName);
                // This lookup replaces the previous result, so whether a new artist is inserted
                // depends only on dao.ArtistDao.findByName.
                artist = artistDao2.findByName(artistName);

                if (artist == null) {
                    artist = new Artist();
                    artist.setName(artistName);
                    artist.setLetter(artistLetter);
                    artist.setGenre(genre);
                    artist.setAccessCount(0);
                    artistDao2.insertArtist(artist);
                }

                new SongDao(this.activity);

                int saved = 0;
                List<List<Cifra>> groupedCifras = CifraUtils.groupCifrasByKey(cifras);

                // Existing version names are fetched by artist name; candidates already listed are
                // skipped, so a repeated download adds nothing.
                versions = CifraUtils.listCifraVersions(artistName, this.activity);
                progressDialog.setMax(groupedCifras.size());
                int current = 0;

                for (int i = 0; i < groupedCifras.size(); i++) {
                    current++;
                    progressDialog.setProgress(current);

                    List<Cifra> group = groupedCifras.get(i);

                    for (int j = 0; j < group.size(); j++) {
                        Cifra cifra = group.get(j);

                        String name = cifra.getMusica().getNome();
                        if (group.size() > 1)
                            name = String.format(getString(R.string.totalVersoes2), name, j + 1);

                        if (!versions.contains(name)) {
                            Song newSong = new Song();
                            newSong.setArtist(artist);
                            newSong.setName(name);
                            newSong.setKind(SongKind.download);

                            songDao2.insert(newSong);
                            saved++;

                            // A new app.dao2.ChordDao is built for each inserted song and saves
                            // the chord tied to that song.
                            app.dao2.ChordDao chordDao2 = new app.dao2.ChordDao(this.activity);
                            Chord chord = new Chord(null, newSong, cifra.getAfinacao(), cifra.getCapo(),
                                    cifra.getTom(), cifra.getCifra());

                            chordDao2.saveChord(chord);
                        }
                    }
                }

                return saved;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CifraUtils.showToast(getString(R.string.erroGravacao), this.activity);
            }

            return null;
        }

        /**
         * FULL-edition counterpart of saveLightCifras: a single sheet keeps the plain song name,
         * several are numbered with totalVersoes, and the genre is created only for a new artist.
         * Writes go through dao.ArtistDao and the app.dao2 DAOs. Returns the inserted count, or
         * null on empty input or any exception.
         */
        private Integer saveFullCifras(List cifras) {
            try {
                if (cifras.size() == 0) return null;

                ArtistDao artistDao = new ArtistDao(this.activity);
                dao.ArtistDao artistDao2 = new dao.ArtistDao(this.activity);
                app.dao2.SongDao songDao2;
                List versions;

                String artistName = ((Cifra) cifras.get(0)).getMusica().getArtista().getNome();
                String artistLetter = ((Cifra) cifras.get(0)).getMusica().getArtista().getLetra();
                String genreName = (((Cifra) cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra) cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Artist artist = artistDao.findArtistByName(artistName);
                // As in saveFullArtistaCifras, only this second lookup decides whether the artist
                // is inserted.
                artist = artistDao2.findByName(artistName);

                if (artist == null) {
                    Genre genre = null;
                    if (genreName != null) {
                        app.dao2.GenreDao genreDao2 = new app.dao2.GenreDao(this.activity);
                        genre = genreDao2.findByName(genreName);

                        if (genre == null) {
                            genre = new Genre(null, genreName);
                            genreDao2.insert(genre);
                        }
                    }

                    artist = new Artist();
                    artist.setName(artistName);
                    artist.setLetter(artistLetter);
                    artist.setGenre(genre);
                    artist.setAccessCount(0);
                    artistDao2.insertArtist(artist);
                }

                new SongDao(this.activity);
                songDao2 = new app.dao2.SongDao(this.activity);

                int saved = 0;

                // Names already saved for the artist; matching candidates are skipped, so the
                // count only covers genuinely new versions.
                versions = CifraUtils.listCifraVersions(artistName, this.activity);

                if (cifras.size() == 1) {
                    String name = ((Cifra) cifras.get(0)).getMusica().getNome();

                    if (!versions.contains(name)) {
                        Song newSong = new Song();
                        newSong.setArtist(artist);
                        newSong.setName(name);
                        newSong.setKind(SongKind.download);

                        songDao2.insert(newSong);
                        saved++;

                        app.dao2.ChordDao chordDao2 = new app.dao2.ChordDao(this.activity);
                        Chord chord = new Chord(null, newSong, ((Cifra) cifras.get(0)).getAfinacao(), ((Cifra) cifras.get(0)).getCapo(),
                                ((Cifra) cifras.get(0)).getTom(), ((Cifra) cifras.get(0)).getCifra());

                        chordDao2.saveChord(chord);
                    }

                } else {
                    for (int i = 0; i < cifras.size(); i++) {
                        Cifra cifra = (Cifra) cifras.get(i);

                        // Same numbering as the LIGHT method: index plus one, after " - ", through
                        // the totalVersoes format.
                        String name = cifra.getMusica().getNome() + " - " + String.format(getString(R.string.totalVersoes), i + 1);
                        if (!versions.contains(name)) {
                            Song newSong = new Song();
                            newSong.setArtist(artist);
                            newSong.setName(name);
                            newSong.setKind(SongKind.download);

                            songDao2.insert(newSong);
                            saved++;

                            app.dao2.ChordDao chordDao2 = new app.dao2.ChordDao(this.activity);
                            Chord chord = new Chord(null, newSong, cifra.getAfinacao(), cifra.getCapo(),
                                    cifra.getTom(), cifra.getCifra());

                            chordDao2.saveChord(chord);
                        }
                    }
                }

                return saved;

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CifraUtils.showToast(getString(R.string.erroGravacao), this.activity);
            }

            return null;
        }

        /**
         * Forwards to handleResult on the activity the task was built with, passing this task's
         * mode; with a null activity the result is dropped.
         */
        private void notifyResult(Object result) {
            if (this.activity != null)
                this.activity.handleResult(result, this.mode);
        }

        /**
         * Runs off the UI thread. It first waits for the server response, then for modes 3 and 4
         * saves the received sheets with the method matching the edition's access level. Modes 0
         * to 2 always return null here, because handleResult reads their data from the activity's
         * fields. Any access level other than LIGHT or FULL also yields null.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Aguarda a resposta do servidor
                while (busy && !hasError) {
                    try {
                        // An interrupt is only logged and the loop continues; the wait ends only
                        // when busy goes false or hasError goes true. A 50 ms sleep per pass keeps
                        // the poll from spinning.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // After an error onPostExecute still runs; only modes 3 and 4 then reach
                // handleResult, with null.
                if (hasError) {
                    failed = true;
                    return null;
                }

                // The sheets saved here are whatever update() last stored in cifras: the by-artist
                // event for mode 3 and the by-song event for mode 4.
                if (this.mode == 3) {
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        return saveLightArtistaCifras(cifras);
                    }
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        return saveFullArtistaCifras(cifras);
                    }

                } else if (this.mode == 4) {
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        return saveLightCifras(cifras);
                    }
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        return saveFullCifras(cifras);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            return null;
        }

        /**
         * Runs on the UI thread after the wait and any save. Both shared dialogs are dismissed and
         * nulled first, so the next task starts with neither showing.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A failed wait in modes 0 to 2 ends here and leaves the spinner and the song list as
            // they were.
            if (failed && this.mode < 3) return;
            this.notifyResult(result);
        }

        /**
         * Runs on the UI thread before doInBackground. After the network check it shows the dialog
         * for the mode and enqueues the matching request, with a TokenFiltro carrying the user's
         * token and this task's parameter. The reply later arrives through update().
         */
        @Override
        protected void onPreExecute() {
            try {
                // With no network the notice is shown, no loading dialog appears and no request is
                // enqueued: the task ends as a failed one.
                if (!CifraUtils.isNetworkAvailable(this.activity)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);

                    dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                    dialogBuilder.setTitle(getString(R.string.semConexao));
                    dialogBuilder.setMessage(getString(R.string.msgSemConexao))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    dialogBuilder.show();
                    hasError = true;
                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // The constructor nulled loadingDialog, and every caller executes a task right after
            // building it, so this block runs for each task.
            if (loadingDialog == null) {
                // The parameter depends on the mode: 0 gets the trimmed search text, 1 and 3 an
                // artist code, 2 the number parsed from a song row, and 4 a song code.
                switch (this.mode) {
                    case 0:
                        loadingDialog = CifraUtils.showCustomDialog(getString(R.string.aguarde), getString(R.string.buscandoArtista), getLayoutInflater(), context);

                        try {
                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), param);
                            // Enqueue failures are only logged. busy then stays true, and the
                            // background wait lasts until a later event clears it or sets
                            // hasError.
                            ControlaVolley.getInstance().enqueueArtistaRequest(filtro, this.activity);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        break;
                    case 1:
                        loadingDialog = CifraUtils.showCustomDialog(getString(R.string.aguarde), getString(R.string.buscandoRepertorio), getLayoutInflater(), context);

                        try {
                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), param);
                            ControlaVolley.getInstance().enqueueMusicaRequest(filtro, this.activity);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        break;
                    case 2:
                        try {
                            loadingDialog = CifraUtils.showCustomDialog(getString(R.string.aguarde), getString(R.string.cifraBaixada), getLayoutInflater(), context);

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), param);
                            // Modes 2 and 4 send the same by-song request. They differ afterwards:
                            // mode 2 opens a sheet in handleResult, and mode 4 saves the sheets in
                            // doInBackground.
                            ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, this.activity);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        break;
                    case 3:
                        try {
                            // Mode 3 uses a non-cancelable horizontal ProgressDialog instead of
                            // the wait dialog so the artist-save loop can report progress for each
                            // song group.
                            progressDialog = new ProgressDialog(this.activity);
                            progressDialog.setMessage(getString(R.string.mensagemCarregando));
                            progressDialog.setTitle(getString(R.string.aguarde));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), param);
                            ControlaVolley.getInstance().enqueueCifrasByArtista(filtro, this.activity);

                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        break;
                    case 4:
                        try {
                            loadingDialog = CifraUtils.showCustomDialog(getString(R.string.aguarde), getString(R.string.baixandoCifra), getLayoutInflater(), context);

                            TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), param);
                            ControlaVolley.getInstance().enqueueCifrasByMusica(filtro, this.activity);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        break;
                }
            }

        }
    }


    /**
     * Shows a modal notice. In mode 1 it keeps a background thread spinning until the user presses
     * OK, so onPostExecute runs only after the notice is acknowledged. Mode 0 shows the shared
     * wait dialog, mode 2 builds an options list from the first execute argument, and mode 3 shows
     * a notice with a checkbox that stores the download-tip preference.
     */
    public class SearchDialogTask extends AsyncTask {
        private ActionBarDownload activity;
        private String message;
        private int mode;
        /**
         * True from onPreExecute until an OK button in the mode 1 or mode 3 notice clears it;
         * doInBackground spins on it in modes 0 and 1.
         */
        private boolean waiting;
        private AlertDialog.Builder dialogBuilder;

        /**
         * Only stores its arguments; the dialog work happens in onPreExecute and doInBackground.
         */
        private SearchDialogTask(ActionBarDownload activity, String message, int mode) {
            this.activity = activity;
            this.message = message;
            this.mode = mode;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Case 0 has no break, so it continues into case 1's wait on waiting. Mode 3 returns
            // at once, without waiting for its OK button.
            switch (this.mode) {
                case 0: {
                }
                case 1: {
                    while (waiting) ;
                    break;
                }

                case 2:
                    // Mode 2 expects params[0] to be a CharSequence array; tapping an entry shows
                    // that entry's text in a toast.
                    dialogBuilder.setTitle(getString(R.string.textoOpcoes));
                    dialogBuilder.setItems((CharSequence[]) params[0], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showToast(String.valueOf(((CharSequence[]) params[0])[which]));
                        }
                    });

                    dialogBuilder.create().show();

                    break;
                case 3:
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Mode 0 closes both shared dialogs. Case 1 falls through into case 2, so modes 1 and
            // 2 both drop the builder. Mode 3 does nothing here.
            switch (this.mode) {
                case 0: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    break;
                }
                case 1: {
                }
                case 2: {
                    if (dialogBuilder != null) dialogBuilder = null;
                    break;
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // Set before the switch, so the spin in doInBackground, which starts after this method
            // returns, sees true until OK is pressed.
            this.waiting = true;
            switch (this.mode) {
                case 0: {
                    // Mode 0 reuses a wait dialog that is already showing instead of stacking a
                    // second one.
                    if (loadingDialog == null) {
                        loadingDialog = CifraUtils.showCustomDialog(getString(R.string.aguarde), this.message, getLayoutInflater(), this.activity);
                    }

                    break;
                }
                case 1: {
                    // The mode 1 notice cannot be dismissed by back or by an outside touch; only
                    // OK releases the background wait.
                    dialogBuilder = new AlertDialog.Builder(this.activity);

                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setMessage(this.message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    waiting = false;
                                }
                            });

                    dialogBuilder.show();
                    break;
                }
                case 2:
                    // Mode 2 only prepares a non-cancelable builder here; its title and items are
                    // added in doInBackground from the execute arguments.
                    dialogBuilder = new AlertDialog.Builder(this.activity);
                    dialogBuilder.setCancelable(false);
                    break;
                case 3:
                    dialogBuilder = new AlertDialog.Builder(this.activity);
                    dialogBuilder.setCancelable(false);

                    View checkBoxView = View.inflate(this.activity, R.layout.check_box, null);

                    CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                    // Each change of the checkbox is written at once through AppPreferences,
                    // whether or not OK is pressed afterwards.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            AppPreferences.setShowDownloadTip(isChecked, activity);
                        }
                    });

                    dialogBuilder.setMessage(this.message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    waiting = false;
                                }
                            });

                    dialogBuilder.setMessage(this.message);


                    dialogBuilder.setView(checkBoxView);
                    dialogBuilder.setIcon(R.drawable.ic_launcher_lista);

                    dialogBuilder.setTitle(getString(R.string.aviso));
                    dialogBuilder.show();
                    break;
            }
        }
    }

    /**
     * Starts loading a rewarded ad and at the same time shows a non-cancelable prompt offering to
     * watch it, go to the start screen or cancel. The load and the tap can finish in either order.
     * If watch is tapped while rewardedAd is still null, rewardEarned is set and onAdLoaded shows
     * the ad when it arrives; if the ad has already loaded, it is shown at once. A reward whose
     * type equals Reward_Pesquisa_Servidor, ignoring case, stores the reference date as the
     * server-search release date and runs search().
     */
    private void loadRewardAdFlow() {
        try {
            // Cleared so that a watch request left from an earlier prompt cannot make this load
            // show the ad without a new tap.
            rewardEarned = false;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(ActionBarDownload.this, getString(R.string.adUnitRecompensa),
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {

                            rewardedAd = ad;
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    logger.error(adError.getMessage());
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Cleared once the ad is on screen so the prompt button cannot
                                    // show the same ad object again.
                                    rewardedAd = null;
                                }
                            });

                            // True only when the user tapped watch before this load completed;
                            // otherwise the ad waits for the prompt button.
                            if (rewardEarned) {
                                AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, getString(R.string.adUnitRecompensa));
                                rewardedAd.show(ActionBarDownload.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                        try {
                                            // The release date is stored before search() runs, so
                                            // later gating checks that read it through
                                            // AppPreferences see the new value.
                                            if (rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")) {
                                                AppPreferences.setServerSearchReleaseDate(CifraUtils.getReferenceDate(), context);
                                                search();
                                            }
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            try {
                                // A failed load clears any earlier ad. A no-connection dialog is
                                // shown only when the device is offline; other load failures show
                                // nothing beyond the prompt already on screen.
                                rewardedAd = null;

                                if (!CifraUtils.isNetworkAvailable(context)) {
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                                    builder.setIcon(R.drawable.ic_launcher_lista);
                                    builder.setTitle(getString(R.string.semConexao));
                                    builder.setCancelable(false);
                                    builder.setMessage(getString(R.string.msgSemConexao)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                                    builder.show();
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    });

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.mensagemRecompensa).setPositiveButton(getString(R.string.verAnuncio), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Ad ready: show it and clear the pending flag. Not ready yet: the else
                        // branch sets rewardEarned so onAdLoaded shows it on arrival.
                        if (rewardedAd != null) {
                            AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, getString(R.string.adUnitRecompensa));
                            rewardedAd.show(ActionBarDownload.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    try {
                                        if (rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")) {
                                            AppPreferences.setServerSearchReleaseDate(CifraUtils.getReferenceDate(), context);
                                            search();
                                        }
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }
                            });
                            rewardEarned = false;
                        } else
                            rewardEarned = true;

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

            });

            builder.setNeutralButton(getString(R.string.irInicio), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Leaves for the main activity through CifraUtils and closes the prompt.
                        CifraUtils.startMainActivity(context);
                        dialog.cancel();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setIcon(R.drawable.ic_launcher_lista);
            builder.setTitle(getString(R.string.infoRespostaV4));
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Hides the soft keyboard bound to the search field's window before a search starts.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
    }

    /**
     * Runs on the UI thread, from onPostExecute. Modes 0 to 2 ignore result and read the artistas,
     * musicas and cifras fields that update() filled. Modes 3 and 4 read the inserted-song count
     * returned by doInBackground. Each branch catches its own exceptions, so a malformed response
     * ends in a log entry or an error toast.
     */
    private void handleResult(Object result, int mode) {
        switch (mode) {
            case 0: {
                try {
                    List<String> nomeArtistas = new ArrayList<String>();
                    // A null artistas list throws here, and the branch ends in the catch with only
                    // a log entry.
                    for (RetornoArtista artista : (List<RetornoArtista>) this.artistas) {
                        nomeArtistas.add(artista.getNome());
                    }

                    // Adapter that applies the bundled font to both the closed spinner and each
                    // drop-down row; the font is loaded from assets for every view it returns.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, nomeArtistas) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                            ((TextView) view).setTypeface(font);
                            return view;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
                            ((TextView) view).setTypeface(font);
                            return view;
                        }
                    };

                    dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                    // Setting the adapter normally makes Android report position 0 through
                    // onItemSelected, which loads the first artist's songs without a tap.
                    this.artistSpinner.setAdapter(dataAdapter);

                    // An empty result shows the no-results toast and keeps the results area
                    // hidden; one or more artists make every result view visible.
                    if (dataAdapter.getCount() == 0) {
                        showToast(getString(R.string.semResultados));
                    }

                    if (dataAdapter.getCount() > 0) {
                        this.setResultsVisible(true);
                    } else this.setResultsVisible(false);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                break;
            }

            case 1: {
                try {
                    String message;
                    // Null musicas, or an empty list, stops here with a toast and leaves the
                    // previous song list on screen.
                    if (this.musicas == null) {
                        CifraUtils.showToast(getString(R.string.erroBuscaMusicas), this.context);
                        return;

                    } else if (this.musicas.size() == 0) {
                        CifraUtils.showToast(getString(R.string.artistaNaoEncontraMusicas), this.context);
                        return;

                    } else if (this.musicas.size() == 0) {
                        message = getString(R.string.demais);
                    } else if (this.musicas.size() != 1) {
                        message = String.format(getString(R.string.artistaSucessoVarios), this.musicas.size());
                    } else {
                        message = getString(R.string.artistaSucessoUnico);
                    }

                    CifraUtils.showToast(message, this.context);

                    List<ListItem> dataset = new ArrayList<ListItem>();

                    for (Object obj : this.musicas) {
                        RetornoMusica musica = (RetornoMusica) obj;
                        // Each row carries the song's server code together with its name and the
                        // download label. Rows use the musica_download kind, and taps come back to
                        // onItemClick because this activity is passed as the callback.
                        dataset.add(new ListItem(5, musica.getNome(), getString(R.string.download), ItemKind.musica_download, musica.getCodigo()));
                    }

                    ItemListAdapter2 adapter = new ItemListAdapter2(this, dataset, false, true, false, this, getString(R.string.tooltipBaixarCifra));

                    this.resultsList.setAdapter(adapter);

                    // 1 is LinearLayoutManager.VERTICAL passed as a plain int, which is what the
                    // lint suppression covers; the list scrolls vertically and is not reversed.
                    @SuppressLint("WrongConstant") RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, 1, false);
                    this.resultsList.setLayoutManager(recyclerViewLayoutManager);

                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                break;
            }

            case 2: {
                try {
                    // cifras is shared with the save modes; here it holds the sheets from the
                    // latest by-song event.
                    if (this.cifras == null) {
                        CifraUtils.showToast(getString(R.string.erroBuscaCifras), this);
                        return;
                    }

                    // One sheet opens directly with an empty version label, several open a chooser
                    // first, and an empty list does nothing.
                    if (this.cifras.size() == 1) {
                        Cifra cifra = (Cifra) this.cifras.get(0);

                        // The viewer class comes from SettingsHolder. The sheet travels as intent
                        // extras, and the genre name is added only when the artist has one.
                        Intent cifrasIntent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                        cifrasIntent.putExtra("nomeArtista", cifra.getMusica().getArtista().getNome());
                        cifrasIntent.putExtra("nomeMusica", cifra.getMusica().getNome());
                        cifrasIntent.putExtra("letraArtista", cifra.getMusica().getArtista().getLetra());
                        cifrasIntent.putExtra("cifra", cifra.getCifra());
                        cifrasIntent.putExtra("versaoCifra", "");
                        if (cifra.getMusica().getArtista().getGenero() != null)
                            cifrasIntent.putExtra("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
                        cifrasIntent.putExtra("afinacao", cifra.getAfinacao());
                        cifrasIntent.putExtra("tom", cifra.getTom());
                        cifrasIntent.putExtra("capo", cifra.getCapo());
                        startActivity(cifrasIntent);

                    } else if (this.cifras.size() > 1) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                        dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                        dialogBuilder.setTitle(getString(R.string.textoOpcoes));
                        dialogBuilder.setCancelable(false);
                        // The labels are numbered from 1: three sheets give the versao format
                        // filled with 1, 2 and 3.
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice);

                        for (int i = 0; i < this.cifras.size(); i++) {
                            arrayAdapter.add(String.format(getString(R.string.versao), (i + 1)));
                        }

                        // A primeira versão vem marcada
                        selectedVersion = 0;
                        // Checked item 0 matches selectedVersion set just above, so pressing OK
                        // without touching the list opens the first version.
                        dialogBuilder.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int selected) {
                                selectedVersion = selected;
                            }
                        });

                        dialogBuilder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();

                                // The index is read when OK is pressed; the version extra below is
                                // that index plus one, so choosing the third entry sends "3".
                                Cifra cifra = (Cifra) cifras.get(selectedVersion);

                                Intent cifrasIntent = new Intent(ActionBarDownload.this, SettingsHolder.getInstance().get().getCifraActivity());
                                cifrasIntent.putExtra("nomeArtista", cifra.getMusica().getArtista().getNome());
                                cifrasIntent.putExtra("nomeMusica", cifra.getMusica().getNome());
                                cifrasIntent.putExtra("letraArtista", cifra.getMusica().getArtista().getLetra());
                                cifrasIntent.putExtra("cifra", cifra.getCifra());
                                cifrasIntent.putExtra("versaoCifra", String.valueOf(selectedVersion + 1));
                                if (cifra.getMusica().getArtista().getGenero() != null)
                                    cifrasIntent.putExtra("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
                                cifrasIntent.putExtra("afinacao", cifra.getAfinacao());
                                cifrasIntent.putExtra("tom", cifra.getTom());
                                cifrasIntent.putExtra("capo", cifra.getCapo());
                                startActivity(cifrasIntent);

                                showToast(getResources().getString(R.string.cifraBaixada));
                            }
                        });

                        dialogBuilder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        });

                        dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.create().show();
                    }
                } catch (Exception e) {
                    CifraUtils.showToast(getString(R.string.erroBuscaCifras), this);
                    logger.error(e.getMessage(), e);
                }

                break;
            }

            case 3: {
                try {
                    // Null means the wait failed, or the save got an empty list or threw.
                    if (result == null) {
                        CifraUtils.showAlertDialog(getString(R.string.cifrasNaoSalvas), getString(R.string.titulo), this);
                        return;
                    }

                    // The count picks the message: 0 reports nothing saved, 1 the single-sheet
                    // text, and more the totalCifras2 format, so 5 inserted songs fill it with 5.
                    Integer total = (Integer) result;

                    if (total == 0) {
                        CifraUtils.showAlertDialog(getString(R.string.nenhumaCifraSalva), getString(R.string.titulo), this);
                    }

                    if (total == 1) {
                        CifraUtils.showAlertDialog(getString(R.string.totalCifras), getString(R.string.titulo), this);
                    }

                    if (total > 1) {
                        CifraUtils.showAlertDialog(String.format(getString(R.string.totalCifras2), total), getString(R.string.titulo), this);
                    }

                    // Only a positive count broadcasts atualizar_lista, so other observers reload
                    // their lists only when rows were added.
                    if (total > 0)
                        CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);

                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                break;
            }

            case 4: {
                try {
                    // Casting null to Integer is allowed, so the null check that follows still
                    // catches a failed wait or save and shows the single-sheet not-saved alert.
                    Integer total = (Integer) result;

                    if (total == null) {
                        CifraUtils.showAlertDialog(getString(R.string.cifraNaoSalva), getString(R.string.titulo), this);
                        return;
                    }

                    if (total == 0) {
                        CifraUtils.showAlertDialog(getString(R.string.nenhumaCifraSalva), getString(R.string.titulo), this);
                    } else if (total == 1) {
                        CifraUtils.showAlertDialog(getString(R.string.totalCifras), getString(R.string.titulo), this);
                    } else if (total > 1) {
                        CifraUtils.showAlertDialog(String.format(getString(R.string.totalCifras2), total), getString(R.string.titulo), this);
                    }

                    // As in mode 3, observers are told to refresh only when at least one song row
                    // was inserted.
                    if (total > 0)
                        CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);

                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                break;
            }
        }
    }

    /**
     * Validates and starts an artist search from the text field. Offline, it shows the blocking
     * notice through SearchDialogTask mode 1; with empty text, it asks for a name; otherwise it
     * hides the keyboard and searchByName starts a mode 0 task. A successful reward in
     * loadRewardAdFlow also calls this.
     */
    private void search() {
        try {
            if (!CifraUtils.isNetworkAvailable(this)) {
                dialogTask = new SearchDialogTask(this, getString(R.string.msgSemConexao), 1);
                dialogTask.execute(null, null, null);
                return;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Only the exact empty string is rejected here; text made of spaces passes and is trimmed
        // to empty in searchByName.
        if (this.searchInput.getText().toString().equals("") || this.searchInput.getText().toString() == null) {
            showToast(getString(R.string.msgNomeBusca));
            return;
        } else {
            this.hideKeyboard();

            try {
                if (!CifraUtils.isNetworkAvailable(this)) {
                    this.showToast(getString(R.string.msgSemConexao));
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                    dialogBuilder.setTitle(getString(R.string.semConexao));
                    dialogBuilder.setMessage(getString(R.string.msgSemConexao))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // The raw field text is passed on; trimming happens in searchByName.
            this.searchByName(this.searchInput.getText().toString());
            this.pendingSearch = true;
        }
    }

    /**
     * Refuses the search while LoginController reports offline mode or disconnected, offering a
     * login screen that replaces this activity, or a later option. Otherwise it starts a mode 0
     * DownloadTask with the trimmed name as the request parameter.
     */
    protected void searchByName(String name) {
        try {
            // Both of these states block every server search from this screen until the user logs
            // in.
            if (LoginController.getInstance().getState() == ConnectionState.modo_offline || LoginController.getInstance().getState() == ConnectionState.desconectado) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
                dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                dialogBuilder.setTitle(this.context.getString(R.string.tituloNaoLogado));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(this.context.getString(R.string.naoLogado))
                        .setPositiveButton(this.context.getString(R.string.entrar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    Intent loginIntent = new Intent(ActionBarDownload.this, ActivityLogin.class);
                                    startActivity(loginIntent);
                                    finish();

                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        })
                        .setNegativeButton(this.context.getString(R.string.depois), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                dialogBuilder.setCancelable(false);
                dialogBuilder.show();

                return;
            }

            this.fetching = true;

            String trimmedName = name.trim();

            currentTask = new DownloadTask(this, trimmedName, 0);
            // The untrimmed name passed to execute is never read, because doInBackground ignores
            // its arguments; the request uses the trimmed constructor parameter.
            currentTask.execute(name, null, null);

            this.fetching = false;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Enables or disables the song list, the text field and downloadButton together. onCreate and
     * update() call it with the inverse of ConnectionStatus offline mode.
     */
    public void setControlsEnabled(boolean enabled) {
        this.resultsList.setEnabled(enabled);
        this.searchInput.setEnabled(enabled);
        this.downloadButton.setEnabled(enabled);
    }

    /**
     * Shows or hides the whole results area as one unit, icons included; the text field and
     * downloadButton keep their state either way.
     */
    protected void setResultsVisible(boolean visible) {
        if (visible) {
            this.resultsLabel.setVisibility(View.VISIBLE);
            this.messageView.setVisibility(View.VISIBLE);
            this.artistSpinner.setVisibility(View.VISIBLE);
            this.resultsList.setVisibility(View.VISIBLE);
            this.searchButton.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);

        } else {
            this.resultsLabel.setVisibility(View.GONE);
            this.messageView.setVisibility(View.GONE);
            this.artistSpinner.setVisibility(View.GONE);
            this.resultsList.setVisibility(View.GONE);
            this.searchButton.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the toast on first use, then sets the text and a long duration before each show, so
     * quick successive messages replace one another.
     */
    public void showToast(String message) {
        if (this.toast == null) {
            this.toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        }

        this.toast.setText(message);
        this.toast.setDuration(Toast.LENGTH_LONG);
        this.toast.show();
    }

    /**
     * Called by ItemListAdapter2 for a song row. The text of the row holder's getArtist view is
     * parsed as an integer and sent as the mode 2 parameter. Non-numeric text throws
     * NumberFormatException, which is caught here and shown as the sheet-search error toast.
     */
    @Override
    public void onItemClick(View item, int position) {
        try {
            SongRowHolder holder = new SongRowHolder(item);

            currentTask = new DownloadTask(this, Integer.parseInt(holder.getArtist().getText().toString()), 2);
            currentTask.execute(null, null, null);

        } catch (Exception e) {
            CifraUtils.showToast(getString(R.string.erroBuscaCifras), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * On a configuration change delivered to the activity, the native ad is reloaded for free-plan
     * users without a recent purchase and hidden for everyone else.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                loadNativeAd();
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the screen, wires the controls and registers as observer of CifraEventBroadcaster and
     * ConnectionStatus. The whole setup sits in one try, so an exception part way leaves later
     * listeners unset and is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            EdgeToEdge.enable(this);
            this.setContentView(R.layout.baixar_cifra);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(getResources().getString(R.string.menuCifra2));
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            // Registered before any task can start, so responses to requests made from this screen
            // reach update().
            CifraEventBroadcaster.getInstance().addObserver(this);
            this.context = this;

            adContainer = findViewById(R.id.adContainer2);

            // Applies the system bar insets as margins of the ad container and consumes them, so
            // its children receive no insets of their own.
            ViewCompat.setOnApplyWindowInsetsListener(adContainer, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.topMargin = insets.top;
                mlp.rightMargin = insets.right;
                v.setLayoutParams(mlp);

                return WindowInsetsCompat.CONSUMED;
            });

            this.searchInput = (EditText) findViewById(R.id.nomeArtista);
            this.titleView = (TextView) findViewById(R.id.buscaLabel2);
            this.resultsLabel = (TextView) findViewById(R.id.artistaLabel2);
            this.messageView = (TextView) findViewById(R.id.tituloApp2);
            this.leftIcon = (ImageView) findViewById(R.id.leftIcon);
            this.rightIcon = (ImageView) findViewById(R.id.rigthIcon);

            this.artistSpinner = (Spinner) findViewById(R.id.resultadosBusca);

            Typeface fonts = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            this.titleView.setTypeface(fonts, Typeface.BOLD);
            this.resultsLabel.setTypeface(fonts, Typeface.BOLD);
            this.messageView.setTypeface(fonts, Typeface.BOLD);
            this.searchInput.setTypeface(fonts);

            adView = findViewById(R.id.my_template2);
            this.resultsList = (RecyclerView) findViewById(R.id.listViewResultadosBusca);
            // searchButton is bound to downloadArtistaBtn; it saves every sheet of the artist
            // selected in the spinner through mode 3.
            this.searchButton = (Button) findViewById(R.id.downloadArtistaBtn);
            this.searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        downloadSelectedArtista();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });

            DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            Drawable divider = ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider);
            itemDecoration.setDrawable(divider);
            this.resultsList.addItemDecoration(itemDecoration);

            // Free plan without a recent purchase shows the native ad; otherwise the template
            // keeps its layout visibility.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                InterstitialAdManager.getInstance();
                adView.setVisibility(View.VISIBLE);
                loadNativeAd();
            }

            this.searchInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacts only on key down, so the matching key up does not start a second
                    // search.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        search();
                        return true;
                    }
                    return false;
                }
            });

            // Picking an artist loads that artist's songs through mode 1. This does not happen
            // when offline or while fetching is set. It also does not happen when the free-plan
            // gate applies: remote flag on, isBeforeDate false for the stored release date and
            // hasSavedCifras true. Then the results are hidden and the reward prompt appears
            // instead, and a granted reward runs search(), not the song load.
            this.artistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        if (!CifraUtils.isNetworkAvailable(context)) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                            dialogBuilder.setIcon(R.drawable.ic_launcher_lista);
                            dialogBuilder.setTitle(getString(R.string.semConexao));
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage(getString(R.string.msgSemConexao))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            dialogBuilder.show();
                            return;
                        }

                        if (!fetching) {
                            // The gate needs all three: free plan, no recent purchase and the
                            // remote welcome-message flag enabled; paying users always go straight
                            // to the song load.
                            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && RemoteConfigManager.getInstance().fetchWelcomeMessage().isEnabled()) {
                                if (!CifraUtils.isBeforeDate(AppPreferences.getServerSearchReleaseDate(context)) && CifraUtils.hasSavedCifras()) {
                                    setResultsVisible(false);
                                    loadRewardAdFlow();
                                } else loadArtistaCifras(pos);
                            } else loadArtistaCifras(pos);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            this.ready = false;
            this.pendingSearch = false;

            // downloadButton is bound to searchButton2; it starts a search through the same
            // free-plan reward gate the spinner uses.
            this.downloadButton = (ImageButton) findViewById(R.id.searchButton2);
            this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With the gate active and the date check failing while saved sheets
                        // exist, the reward prompt replaces the search; in every other case
                        // search() runs directly.
                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && RemoteConfigManager.getInstance().fetchWelcomeMessage().isEnabled()) {
                            if (!CifraUtils.isBeforeDate(AppPreferences.getServerSearchReleaseDate(context)) && CifraUtils.hasSavedCifras()) {
                                loadRewardAdFlow();
                            } else search();
                        } else {
                            search();
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });

            try {
                // At start-up, an offline device gets both a toast and the blocking notice from
                // SearchDialogTask mode 1.
                if (!CifraUtils.isNetworkAvailable(this)) {
                    this.showToast(this.getString(R.string.msgSemConexao));
                    this.dialogTask = new SearchDialogTask(this, this.getString(R.string.msgSemConexao), 1);
                    this.dialogTask.execute(null, null, null);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // Results stay hidden until a search returns at least one artist.
            this.setResultsVisible(false);

            this.subscriptionState = ConnectionStatus.getInstance();
            this.subscriptionState.addObserver(this);

            // Controls follow offline mode only when ConnectionStatus reports a network; without
            // one they keep their layout state until a ConnectionStatus update arrives.
            if (this.subscriptionState.isNetworkAvailable()) {
                this.setControlsEnabled(!this.subscriptionState.isOfflineMode());
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Unregisters from the broadcaster so events no longer reach this finished activity.
     */
    @Override
    protected void onDestroy() {
        try {
            CifraEventBroadcaster.getInstance().deleteObserver(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        super.onDestroy();
    }

    /**
     * The action bar's up arrow simply closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Entry point for server responses and state changes, called by the observed objects on their
     * notifying thread. data is cast to ActionEvent before the source is checked. For broadcaster
     * events, each response type stores getTargets().get(0) in the matching field and clears busy,
     * which releases the waiting DownloadTask.
     */
    @Override
    public void update(Observable obs, Object data) {
        try {
            ActionEvent action = (ActionEvent) data;

            if (obs instanceof ConnectionStatus) {
                // Any ConnectionStatus notification re-derives control state from the current
                // offline flag.
                this.setControlsEnabled(!this.subscriptionState.isOfflineMode());

            } else if (obs instanceof CifraEventBroadcaster) {
                // An error event sets only hasError; busy stays true, but the background poll ends
                // on either flag.
                if (action.getType() == EventType.volley_on_error_response) {
                    hasError = true;
                    CifraUtils.showToast(getString(R.string.serverError), this);

                } else if (action.getType() == EventType.volley_musicas_by_artista) {
                    // The list is stored before busy is cleared, so by the time the poll sees busy
                    // false the field already holds the response.
                    this.musicas = (List<RetornoMusica>) action.getTargets().get(0);
                    busy = false;

                } else if (action.getType() == EventType.volley_cifras_by_musica) {
                    this.cifras = (List<Cifra>) action.getTargets().get(0);
                    busy = false;

                } else if (action.getType() == EventType.volley_cifras_by_artista) {
                    this.cifras = (List<Cifra>) action.getTargets().get(0);
                    busy = false;

                } else if (action.getType() == EventType.volley_artistas_filtro) {
                    this.artistas = (List<RetornoArtista>) action.getTargets().get(0);
                    busy = false;

                } else if (action.getType() == EventType.usuario_nao_autenticado) {
                    // An unauthenticated user ends the wait as a failure: modes 0 to 2 stop
                    // quietly, and modes 3 and 4 report not saved.
                    busy = false;
                    hasError = true;

                } else if (action.getType() == EventType.assinatura_ativa) {
                    // Hiding the ad is posted to the UI thread because the event may arrive on
                    // another thread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.GONE);
                        }
                    });

                } else if (action.getType() == EventType.sem_assinatura_ativa) {
                    // A lapsed subscription shows the template again and requests a fresh native
                    // ad.
                    adView.setVisibility(View.VISIBLE);
                    loadNativeAd();
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Requests one native ad and shows it in the template with default styles; load failures leave
     * the template as it is. It is called on creation, on configuration changes and when a
     * no-subscription event arrives.
     */
    protected void loadNativeAd() {
        try {
            new AdLoader.Builder(context, getString(R.string.adUnitNativo))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadedListener implementation.
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // A default NativeTemplateStyle is applied before the ad so the
                                // template renders with its built-in look.
                                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                                adView.setStyles(styles);
                                adView.setNativeAd(nativeAd);

                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Failures are ignored, so no retry or hiding happens here.
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build()).build()
                    .loadAd(new AdRequest.Builder().build());

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Uses the spinner's current position as the index into artistas. With nothing selected the
     * position is -1, and the lookup throws, which is only logged.
     */
    public void downloadSelectedArtista() {
        try {
            currentTask = new DownloadTask(this, ((RetornoArtista) this.artistas.get(this.artistSpinner.getSelectedItemPosition())).getCodigo(), 3);
            currentTask.execute(null, null, null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Starts mode 1 for the artist at pos in the last search result; the spinner listener supplies
     * pos, either directly or after the reward gate passes.
     */
    public void loadArtistaCifras(int pos) {
        try {
            currentTask = new DownloadTask(this, ((RetornoArtista) this.artistas.get(pos)).getCodigo(), 1);
            currentTask.execute(null, null, null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Starts mode 4 to save the sheets of the song at pos in the current musicas list; an
     * out-of-range pos or a null list is only logged.
     */
    public void downloadMusica(int pos) {
        try {
            currentTask = new DownloadTask(this, ((RetornoMusica) this.musicas.get(pos)).getCodigo(), 4);
            currentTask.execute(null, null, null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
