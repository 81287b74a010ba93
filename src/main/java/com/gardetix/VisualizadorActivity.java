/*
 * Activity built around one text field, cifraAtual, that every display path fills: onCreate picks
 * loadRepertorio, loadSong or the intent's own text, and each ends in showCifra, which cleans the
 * text and calls render to fit it to the screen and draw chord diagrams. Transposing rewrites
 * cifraAtual in place, so printing, PDF and saving use the transposed sheet. Per-song scroll
 * speed, font size and video are read in loadSong and written back by saveSettings and
 * changeFontSize, to ViewerDao on FULL editions and SessionStore otherwise. Broadcast events bring
 * the video player's state and the swipes that move through the setlist.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.GestureScrollView;
import com.gardetix.modelo.IdLabelPair;
import com.gardetix.modelo.SessionHolder;
import com.gardetix.service.FloatingViewYoutubeService;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import org.apache.log4j.Logger;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.PagePrinter;
import app.core.PdfExporter;
import app.core.YoutubeSearchTask;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SessionStore;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import app.dao2.ViewerDao;
import app.db.ChordVariationBaseDao;
import app.db.ChordVariationBassDao;
import app.db.ChordVariationGuitarDao;
import app.db.ChordVariationUkuleleDao;
import app.dto.FullRepertorioItem;
import app.enums.CifraAction;
import app.model.FullFile;
import app.model.LightRepertorioItem;
import app.model.Repertoire;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;

import chord.theory.ChordView;
import chord.theory.InstrumentFactory;

import entity.Chord;
import entity.Genre;
import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import model.Artist;
import model.Instrument;
import model.Song;

import shape.ChordSequence;

import enums.AccessLevel;
import enums.EventKind;
import enums.EventType;
import enums.RepertorioAction;
import enums.SongKind;
import enums.SourceType;

/**
 * Shows one chord sheet: a stored song (codigoMusica + tipoBase), a setlist position
 * (codigoRepertorio + acaoRepertorio) or the text sent in the intent (cifraItem stays null). It
 * transposes, scrolls by itself, moves through the setlist by swipe, and adds the song to setlists
 * and favourites. FULL setlists are kept in songs, LIGHT ones in chordNames.
 */
public class VisualizadorActivity extends AppCompatActivity implements Observer {

    protected final Logger logger = Logger.getLogger(VisualizadorActivity.class);
    protected Activity hostActivity;
    protected View vBottomPanel;
    protected SlidingDrawer mDrawer;
    /**
     * Stays null for text that came in the intent; the menu, saveSettings and the library actions
     * depend on that.
     */
    protected Song cifraItem;
    private GestureScrollView lyricsScroll;
    private TextView lyricsView;
    private TextView toneView;
    private TextView nextHintView;
    private View backButton;
    private View chordContainer;
    private Toast toast;
    private boolean autoplay;
    private Timer autoScrollTimer;
    /**
     * Null unless a setlist was loaded; a null setlist hides the bottom panel and makes swipes do
     * nothing.
     */
    private List songs;
    private List chordNames;
    /**
     * Index of the song shown within the setlist; the back button, swipes and auto scroll move it
     * by one.
     */
    private int position;
    /**
     * Source of cifraItem; together with the song id it keys viewer settings, favourites and
     * setlist entries.
     */
    private SourceType origem;
    /**
     * Null until the song has a stored viewer row or saveSettings creates one.
     */
    private FullFile settings;
    /**
     * Auto-scroll speed; changeSpeed keeps it at 1 or more, and it divides 1000 to give the timer
     * period.
     */
    private int rolagem;
    /**
     * Text size in sp, applied by render.
     */
    private int tamanhoFonte;
    /**
     * Kept from the player's events, so loading another song doesn't cue its video over one
     * already showing.
     */
    private boolean videoExibindo;
    /**
     * True only between this viewer's video search and the first video id that arrives, so ids
     * arriving at other times are ignored.
     */
    private boolean buscandoVideo;
    /**
     * The cleaned, possibly transposed sheet text that render, print, PDF and saving all read.
     */
    private String cifraAtual;
    private String nomeArtista;
    private String letraArtista;
    private String nomeMusica;
    private String nomeGenero;
    private String afinacao;
    private String tom;
    private Integer capo;

    /**
     * Static accessors that take the activity, giving other classes of the package its private
     * scroll and setlist state.
     */
    static boolean isAutoplay(VisualizadorActivity activity) {
        return activity.autoplay;
    }

    static Timer getAutoScrollTimer(VisualizadorActivity activity) {
        return activity.autoScrollTimer;
    }

    static void setScrollTimer(VisualizadorActivity activity, Timer timer) {
        activity.autoScrollTimer = timer;
    }

    static ScrollView getLyricsScroll(VisualizadorActivity activity) {
        return activity.lyricsScroll;
    }

    static List getSongs(VisualizadorActivity activity) {
        return activity.songs;
    }

    static List getChordNames(VisualizadorActivity activity) {
        return activity.chordNames;
    }

    static int getPosition(VisualizadorActivity activity) {
        return activity.position;
    }

    public View getBottomLayout() {
        return vBottomPanel;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getChordContainer() {
        return chordContainer;
    }

    /**
     * Reuses one Toast so messages replace each other; onDestroy cancels it.
     */
    protected void showToast(String msg) {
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
            this.hostActivity = this;
            setContentView(LayoutIds.visualizador);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Added here and removed in onDestroy, so a closed viewer gets no more events.
            CifraEventBroadcaster.getInstance().addObserver(this);

            lyricsScroll = (GestureScrollView) findViewById(ViewIds.lyricsScroll);
            lyricsScroll.setVisualizadorActivity(this);
            lyricsView = (TextView) findViewById(ViewIds.lyricsText);
            // Monospace keeps chords lined up over the letters below them.
            lyricsView.setTypeface(Typeface.MONOSPACE, AppPreferences.isChordBold(this) ? Typeface.BOLD : Typeface.NORMAL);
            toneView = (TextView) findViewById(ViewIds.toneText);
            vBottomPanel = findViewById(ViewIds.bottomPanel);
            nextHintView = (TextView) findViewById(ViewIds.nextHintText);
            backButton = findViewById(ViewIds.backButton);
            chordContainer = findViewById(ViewIds.chordContainer);
            mDrawer = (SlidingDrawer) findViewById(ViewIds.slidingDrawer);

            // The back button loads the previous setlist song; showCifra only shows it when
            // position is above 0.
            backButton.setOnClickListener(v -> showSetlistSong(position - 1));
            findViewById(ViewIds.toneDownButton).setOnClickListener(v -> transpose(CifraAction.menosMeioTom));
            findViewById(ViewIds.toneUpButton).setOnClickListener(v -> transpose(CifraAction.maisMeioTom));
            findViewById(ViewIds.scrollButton).setOnClickListener(v -> {
                if (autoplay) {
                    stopAutoScroll();
                } else {
                    startAutoScroll();
                }
            });
            findViewById(ViewIds.slowerButton).setOnClickListener(v -> changeSpeed(-1));
            findViewById(ViewIds.fasterButton).setOnClickListener(v -> changeSpeed(1));
            findViewById(ViewIds.fontSmallerButton).setOnClickListener(v -> changeFontSize(-1));
            findViewById(ViewIds.fontLargerButton).setOnClickListener(v -> changeFontSize(1));
            // Defaults for the intent text, which has no stored settings; loadSong replaces them
            // per song.
            rolagem = AppPreferences.getDefaultScrollSpeed(this);
            tamanhoFonte = fontSizeFor(null);

            Intent intent = getIntent();
            // Zero means the extra is absent; a setlist wins over a single song, and without
            // either the intent's text is shown.
            int codigoRepertorio = intent.getIntExtra("codigoRepertorio", 0);
            int codigoMusica = intent.getIntExtra("codigoMusica", 0);
            // LIGHT editions keep every song in the native database.
            SourceType fonte = AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT ? SourceType.nativa : CifraUtils.toFileSource(intent.getIntExtra("tipoBase", -1));

            if (codigoRepertorio != 0) {
                // acaoRepertorio is an ordinal of RepertorioAction, defaulting to its first
                // constant; posicaoRepertorio is only used for selecao_usuario.
                loadRepertorio(codigoRepertorio, RepertorioAction.values()[intent.getIntExtra("acaoRepertorio", 0)], intent.getIntExtra("posicaoRepertorio", 0));
            } else if (codigoMusica != 0) {
                loadSong(codigoMusica, fonte);
            } else {
                // Fields the intent carries for a sheet not stored in any database.
                nomeArtista = intent.getStringExtra("nomeArtista");
                letraArtista = intent.getStringExtra("letraArtista");
                nomeMusica = intent.getStringExtra("nomeMusica");
                // A server sheet chosen among several versions keeps its version in the name.
                String versao = intent.getStringExtra("versaoCifra");
                if (versao != null && !versao.equals("")) {
                    // For example, nomeMusica "Song" with versaoCifra "2" becomes "Song - versão
                    // 2".
                    nomeMusica = nomeMusica + " - versão " + versao;
                }
                nomeGenero = intent.getStringExtra("nomeGenero");
                afinacao = intent.getStringExtra("afinacao");
                tom = intent.getStringExtra("tom");
                // A missing capo becomes 0.
                capo = intent.getIntExtra("capo", 0);
                showCifra(intent.getStringExtra("cifra"));
            }
            // Skipped if any step above throws, since the catch follows it.
            showTips();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    @Override
    protected void onDestroy() {
        try {
            CifraEventBroadcaster.getInstance().deleteObserver(this);
            // Cancels the timer so no scroll tick runs after the screen is gone.
            stopAutoScroll();
            if (this.toast != null) {
                this.toast.cancel();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rendering again keeps cifraAtual, so a transposed sheet stays transposed after rotation.
        super.onConfigurationChanged(newConfig);
        // The line width follows the screen width.
        render();
    }

    /**
     * Picks the list of the current edition level; null when no setlist was loaded.
     */
    private List getSetlist() {
        return AppEdition.getInstance2().getLevel() == AccessLevel.FULL ? songs : chordNames;
    }

    private void loadRepertorio(Integer codigo, RepertorioAction acao, int posicao) throws Exception {
        // Both branches offer the same three orders: by song name, by artist then song, or the
        // setlist's own order for every other action.
        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
            Repertoire repertorio = new SetlistReorderDao(this).findById(codigo);
            SetlistDao dao = new SetlistDao(this);
            songs = acao == RepertorioAction.musicas_ordenadas ? dao.listSortedByMusic(repertorio)
                    : acao == RepertorioAction.artistas_musicas_ordenadas ? dao.listSortedByMusicAndArtist(repertorio) : dao.listByRepertoire(repertorio);
        } else {
            Repertoire repertorio = new RepertorioDao(this).findById(codigo);
            RepertorioMusicaDao dao = new RepertorioMusicaDao(this);
            chordNames = acao == RepertorioAction.musicas_ordenadas ? dao.listSortedByName(repertorio)
                    : acao == RepertorioAction.artistas_musicas_ordenadas ? dao.listSortedByArtist(repertorio) : dao.findByRepertorio(repertorio);
        }
        if (acao == RepertorioAction.aleatorio) {
            // The list held in the field is shuffled in place, so swipes and auto scroll follow
            // the shuffled order.
            Collections.shuffle(getSetlist());
        }
        // Only selecao_usuario opens at the given position; every other action starts at the first
        // song.
        showSetlistSong(acao == RepertorioAction.selecao_usuario ? posicao : 0);
    }

    private void showSetlistSong(int p) {
        try {
            // Set before loading, so showCifra computes the back button and next-song hint from
            // the new index.
            position = p;
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                // An index beyond either end throws and ends in the error toast.
                FullRepertorioItem item = (FullRepertorioItem) songs.get(p);
                loadSong(item.getSong().getId(), item.getSourceType());
            } else {
                // LIGHT setlist entries always come from the native database.
                loadSong(((LightRepertorioItem) chordNames.get(p)).getSong().getId(), SourceType.nativa);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    /**
     * Accepts items of either edition, for the next-song hint.
     */
    private Song songAt(int p) {
        Object item = getSetlist().get(p);
        return item instanceof FullRepertorioItem ? ((FullRepertorioItem) item).getSong() : ((LightRepertorioItem) item).getSong();
    }

    /**
     * Loads the song, its chord and its settings, records it as recent, then shows it; the order
     * matters because showCifra reads the name fields and render reads the tamanhoFonte set here.
     */
    private void loadSong(Integer id, SourceType fonte) throws Exception {
        origem = fonte;
        cifraItem = CifraUtils.getCifraByType(id, fonte, this);
        if (cifraItem == null) {
            // A missing song keeps the previous sheet on screen.
            showToast(getString(ResourceIds.song_not_found));
            return;
        }
        // Songs of the extra source are read through app.dao2.ChordDao, the DAO that saveCifra and
        // the new-sheet screen write with.
        Chord chord = fonte == SourceType.extra ? new app.dao2.ChordDao(this).loadChord(cifraItem) : new app.dao.ChordDao(this).loadChord(cifraItem);
        nomeArtista = cifraItem.getArtist().getName();
        letraArtista = cifraItem.getArtist().getLetter();
        nomeMusica = cifraItem.getName();
        // An artist without a genre leaves nomeGenero null, which saveCifra later accepts.
        nomeGenero = cifraItem.getArtist().getGenre() != null ? cifraItem.getArtist().getGenre().getName() : null;
        afinacao = chord.getTuning();
        tom = chord.getKey();
        // Tuning, key and capo come from the chord row, not the song.
        capo = chord.getCapo();

        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
            // FULL editions key viewer rows by song id and source.
            settings = new ViewerDao(this).getViewer(id, fonte);
            app.dao2.RecentDao recentDao = new app.dao2.RecentDao(this);
            // The recents entry is replaced and the list trimmed, then forcar_refresh_recente
            // tells the recents list to reload.
            recentDao.replace(cifraItem.getArtist(), cifraItem, fonte);
            recentDao.trim();
        } else {
            // LIGHT editions key viewer rows by song id only.
            settings = new SessionStore(this).getViewerSettings(id);
            app.dao.RecentDao recentDao = new app.dao.RecentDao(this);
            recentDao.replaceRecent(cifraItem.getArtist(), cifraItem);
            recentDao.trimRecents();
        }
        CifraEventBroadcaster.getInstance().broadcast(EventType.forcar_refresh_recente);
        // A stored speed of null or 0 falls back to the default speed preference.
        rolagem = settings != null && settings.getScroll() != null && settings.getScroll() > 0 ? settings.getScroll() : AppPreferences.getDefaultScrollSpeed(this);
        tamanhoFonte = fontSizeFor(settings);
        showCifra(chord.getText());
        // play false cues the stored video without playing it, and not while one is already
        // showing.
        if (settings != null && settings.getVideo() != null && !videoExibindo) {
            startVideo(settings.getVideo(), false);
        }
    }

    /**
     * Used by both the intent text and loadSong; the setlist parts run only when a setlist is
     * loaded.
     */
    private void showCifra(String texto) {
        // Null text keeps the previous sheet and shows the loading error.
        if (texto == null) {
            showToast(getString(ResourceIds.error_loading_chord));
            return;
        }
        // Carriage returns and the #t1#, #t2# markers with their closing forms are removed before
        // removeStrings.
        cifraAtual = CifraUtils.removeStrings(texto.replace("\r", "").replace("#t1#", "").replace("#t2#", "").replace("#/t1#", "").replace("#/t2#", ""));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(nomeMusica);
        actionBar.setSubtitle(nomeArtista);
        // Redoes the menu so the save and library items follow whether cifraItem is set.
        invalidateOptionsMenu();
        render();

        List lista = getSetlist();
        if (lista != null) {
            backButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
            // With five songs at position 2, the hint names the song at 3; on the last song, or
            // with the preference off, it is empty.
            nextHintView.setText(position < lista.size() - 1 && AppPreferences.isShowNextSong(this) ? String.format(getString(ResourceIds.proxima_musica_format), songAt(position + 1).getName()) : "");
            showNextHint();
        } else {
            hideBottomPanel();
        }
    }

    /**
     * Rebuilds the displayed text from cifraAtual each time, so font size, width and transposition
     * changes all come through here.
     */
    private void render() {
        try {
            // Nothing to draw before a sheet has been set, which a configuration change can cause.
            if (cifraAtual == null) {
                return;
            }
            // The size is applied before getMaxCharsPerLine reads the same view.
            lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanhoFonte);
            String texto = CifraUtils.formatCifra(CifraUtils.splitIntoBlocks(cifraAtual), CifraUtils.getMaxCharsPerLine(lyricsView, this));
            // Chords stay bold; spaces are kept so that they stand over their syllables.
            lyricsView.setText(Html.fromHtml(texto.replace(" ", "&nbsp;").replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
            // A missing key shows the format with an empty key.
            toneView.setText(String.format(getString(ResourceIds.keyFormat), tom != null ? tom : ""));
            showChordDiagrams();
            // Told whether the formatted text has any characters.
            onRenderFinished(texto.length() > 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_loading_chord));
        }
    }

    /**
     * Subclasses can override this; here every render returns the scroll to the top, transposing
     * and resizing included.
     */
    protected void onRenderFinished(boolean hasAd) {
        lyricsScroll.scrollTo(0, 0);
    }

    /**
     * Any failure leaves the text as it was and is only logged.
     */
    private void transpose(CifraAction acao) {
        try {
            // transposeChords maps each bold chord name to its shifted name, and replaceBoldTerms
            // writes those back into the text, so only marked chords change.
            cifraAtual = CifraUtils.replaceBoldTerms(CifraUtils.transposeChords(CifraUtils.extractBoldTerms(cifraAtual), acao), cifraAtual);
            if (tom != null && !tom.trim().equals("")) {
                // The key is shifted alone and read back by its old name; a blank key is left as
                // it is.
                tom = (String) CifraUtils.transposeChords(Collections.singletonList(tom), acao).get(tom);
            }
            render();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void startAutoScroll() {
        autoplay = true;
        // Each start makes a new Timer whose period is 1000 / rolagem ms, so 20 gives 50 ms; the
        // first ScrollTask callback only clears autoplay, the second opens the next setlist song
        // and starts scrolling again.
        autoScrollTimer = new Timer();
        // rolagem is the speed in pixels per second.
        autoScrollTimer.schedule(new ScrollTask(this, () -> autoplay = false, () -> {
            showSetlistSong(position + 1);
            startAutoScroll();
        }), 0, 1000 / rolagem);
    }

    private void stopAutoScroll() {
        autoplay = false;
        // The null check lets this run when no scroll was started, as onDestroy does.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }

    /**
     * Every step also saves the speed for the song shown.
     */
    private void changeSpeed(int passo) {
        try {
            // Floored at 1, so a step down from 1 stays at 1 and the period's divisor stays
            // positive.
            rolagem = Math.max(1, rolagem + passo);
            if (autoplay) {
                // Restarting applies the new period at once.
                stopAutoScroll();
                startAutoScroll();
            }
            // A null video keeps whatever video is stored.
            saveSettings(null);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Stores the speed and the video of the stored song shown in its row of the viewer table.
     */
    private void saveSettings(String video) throws Exception {
        // Text that came in the intent has no stored song, so nothing is saved.
        if (cifraItem == null) {
            return;
        }
        // A first save creates the row's object, keyed by song id and source.
        if (settings == null) {
            settings = new FullFile();
            settings.setSongId(cifraItem.getId());
            settings.setSourceType(origem);
        }
        settings.setScroll(rolagem);
        if (video != null) {
            settings.setVideo(video);
        }
        // Insert or update is chosen by whether the song already has a row in the edition's store.
        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
            ViewerDao dao = new ViewerDao(this);
            if (dao.getViewer(cifraItem.getId(), origem) == null) {
                dao.insert(settings);
            } else {
                dao.update(settings);
            }
        } else {
            SessionStore dao = new SessionStore(this);
            if (dao.getViewerSettings(cifraItem.getId()) == null) {
                dao.insert(settings);
            } else {
                dao.update(settings);
            }
        }
    }

    /**
     * The song's own size, else the size the user chose for the sheets, else the default.
     */
    private int fontSizeFor(FullFile viewer) {
        // For a song stored with size 0 and a chosen sheet size of 18, the result is 18.
        if (viewer != null && viewer.getFontSize() != null && viewer.getFontSize() > 0) {
            return viewer.getFontSize();
        }
        return AppPreferences.getChordFontSize(this) > 0 ? AppPreferences.getChordFontSize(this) : AppPreferences.getDefaultFontSize(this);
    }

    /**
     * The new size applies to every sheet.
     */
    private void changeFontSize(int passo) {
        try {
            // Floored at 1, like the speed.
            tamanhoFonte = Math.max(1, tamanhoFonte + passo);
            // Drawn first, so the change shows even if storing it fails.
            render();
            AppPreferences.setChordFontSize(tamanhoFonte, this);
            if (settings != null) {
                // Keeps the in-memory settings in step with the rows updated below.
                settings.setFontSize(tamanhoFonte);
            }
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                // Both stores take only the size, with no song id.
                new ViewerDao(this).updateFontSize(tamanhoFonte);
            } else {
                new SessionStore(this).setFontSizeForAll(tamanhoFonte);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Draws the sheet's chords for the current instrument, as the dictionary draws them.
     */
    private void showChordDiagrams() {
        ViewGroup container = (ViewGroup) chordContainer;
        container.removeAllViews();
        try {
            Instrument instrumento = SessionHolder.getSession();
            // Keyboard gets no diagrams; cavaco uses the bass variations, ukulele its own, every
            // other instrument the guitar ones.
            if (AppPreferences.isShowChords(this) && instrumento != Instrument.teclado) {
                ChordVariationBaseDao variacoes = instrumento == Instrument.cavaco ? new ChordVariationBassDao(this)
                        : instrumento == Instrument.ukulele ? new ChordVariationUkuleleDao(this) : new ChordVariationGuitarDao(this);
                app.db.ChordDao acordes = new app.db.ChordDao(this);
                for (Object nome : CifraUtils.extractBoldTerms(cifraAtual)) {
                    IdLabelPair acorde = acordes.findByName((String) nome);
                    // Chords not found by name, or without variations, are skipped; a found chord
                    // shows its first variation only.
                    List formas = acorde != null ? variacoes.findVariations(acorde) : null;
                    ChordView desenho = formas != null && formas.size() > 0
                            ? InstrumentFactory.createInstrumentWithFlag(instrumento, (ChordSequence) formas.get(0), this, CifraUtils.getScreenSize(this), true) : null;
                    if (desenho != null) {
                        // Each diagram is rendered to an image that fills the container's height.
                        ImageView imagem = (ImageView) CifraUtils.renderChordImage(desenho, this);
                        imagem.setAdjustViewBounds(true);
                        container.addView(imagem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Hidden when nothing was added, including when the preference is off or a lookup failed
        // before the first image.
        chordContainer.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The viewer's tips, once: the swipe, the drawer's handle, then the drawer.
     */
    private void showTips() {
        // The flag is cleared before the first tip shows, so the tips don't come back even if
        // closed early.
        if (!AppPreferences.isShowViewerTip(this)) {
            return;
        }
        AppPreferences.setShowViewerTip(false, this);
        final ShowcaseView dica = showTip(lyricsScroll, ResourceIds.dica_visualizador);
        // Each tip's button hides it, clears the next tip's flag and shows that tip; the last one
        // closes by a touch outside it.
        dica.overrideButtonClick(v -> {
            dica.hide();
            AppPreferences.setShowHandleTip(false, this);
            final ShowcaseView dicaHandle = showTip(findViewById(ViewIds.drawerHandle), ResourceIds.dica_handle);
            dicaHandle.overrideButtonClick(w -> {
                dicaHandle.hide();
                AppPreferences.setShowViewerDrawerTip(false, this);
                showTip(mDrawer, ResourceIds.dica_gaveta).setHideOnTouchOutside(true);
            });
        });
    }

    /**
     * Every tip shares the title and button text; only the target and the message differ.
     */
    private ShowcaseView showTip(View alvo, int texto) {
        ShowcaseView dica = new ShowcaseView.Builder(this).setTarget(new ViewTarget(alvo)).setContentTitle(getString(ResourceIds.info_tips)).setContentText(getString(texto)).build();
        dica.setButtonText(getString(ResourceIds.botao_tip));
        return dica;
    }

    /**
     * Opens the video in the floating player; play false only cues it.
     */
    private void startVideo(String video, boolean play) {
        Intent intent = new Intent(this, FloatingViewYoutubeService.class);
        // The video id is sent as the intent's action.
        intent.setAction(video);
        intent.putExtra("play", play);
        startService(intent);
    }

    public void showNextHint() {
        vBottomPanel.setVisibility(View.VISIBLE);
    }

    public void hideBottomPanel() {
        vBottomPanel.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_visualizador, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Text sent by the server is stored first; the library actions need a stored song.
        menu.findItem(ViewIds.menu_save).setVisible(cifraItem == null);
        menu.findItem(ViewIds.menu_add_setlist).setVisible(cifraItem != null);
        menu.findItem(ViewIds.menu_favorite_artist).setVisible(cifraItem != null);
        menu.findItem(ViewIds.menu_favorite_song).setVisible(cifraItem != null);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every item counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.menu_save) {
            startLoadTask();
        } else if (id == ViewIds.menu_save_as) {
            // Save-as copies under the current artist name.
            showSaveDialog(nomeArtista);
        } else if (id == ViewIds.menu_add_setlist) {
            showSetlistDialog();
        } else if (id == ViewIds.menu_favorite_artist) {
            addToLibrary();
        } else if (id == ViewIds.menu_favorite_song) {
            addSongToLibrary();
        } else if (id == ViewIds.menu_print) {
            // Prints the text as shown, transposition included, inside a pre block so spacing is
            // kept.
            PagePrinter.getInstance(this).loadHtml(nomeMusica, "<h3>" + nomeArtista + "</h3><pre>" + cifraAtual + "</pre>");
        } else if (id == ViewIds.menu_pdf) {
            // The PDF gets the sheet fields as last loaded, with the current key and text.
            PdfExporter.exportSheet(nomeMusica, nomeArtista, afinacao, tom, capo, cifraAtual, this);
        } else if (id == ViewIds.menu_video) {
            // Marks the search as this viewer's, so update keeps the id that comes back.
            buscandoVideo = true;
            new YoutubeSearchTask(nomeArtista, nomeMusica, this).execute();
        }
        return true;
    }

    private void showSetlistDialog() {
        try {
            final List repertorios = CifraUtils.listRepertorios();
            List<String> nomes = new ArrayList<String>();
            // Row 0 creates a new setlist; row i adds to repertorios.get(i - 1), so tapping row 2
            // picks the second setlist.
            nomes.add(getString(ResourceIds.newRepertorioTitle));
            for (Object repertorio : repertorios) {
                nomes.add(((Repertoire) repertorio).getName());
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(ResourceIds.addToRepertorio));
            dialog.setItems(nomes.toArray(new String[0]), (di, i) -> {
                if (i > 0) {
                    // cifraItem is set here, because the setlist item only shows with a stored
                    // song.
                    saveCifraToList((Repertoire) repertorios.get(i - 1), cifraItem.getId(), origem);
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    CifraUtils.criarRepertorio(cifraItem, origem, this);
                } else {
                    CifraUtils.criarRepertorio(cifraItem.getId(), nomeMusica, this);
                }
            });
            dialog.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected void saveCifraToList(Repertoire item, Integer codigoMusica, SourceType fonte) {
        try {
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                // FULL reloads the song by id and source; LIGHT stores only the id and name.
                CifraUtils.adicionarMusicaRepertorio(item, CifraUtils.getCifraByType(codigoMusica, fonte, this), fonte, this);
            } else {
                CifraUtils.adicionarMusicaRepertorio(item, codigoMusica, nomeMusica, this);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Asks for the name of a copy of the sheet as shown, stored under the artist in the user
     * database.
     */
    protected void showSaveDialog(String artista) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(ResourceIds.save_as_title));
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefilled with the current name, to be edited into the copy's name.
            input.setText(nomeMusica);
            dialog.setView(input);
            // The copy is stored as salva_como, the server's own sheet as salva.
            dialog.setPositiveButton(getString(ResourceIds.ok), (di, i) -> saveCifra(artista, input.getText().toString(), SongKind.salva_como));
            dialog.setNegativeButton(getString(ResourceIds.button_cancel), null);
            dialog.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Stores the sheet received from the server in the user database.
     */
    protected void startLoadTask() {
        saveCifra(nomeArtista, nomeMusica, SongKind.salva);
    }

    /**
     * Both save entry points end here; on success the viewer switches to the stored copy.
     */
    private void saveCifra(String artista, String nome, SongKind tipo) {
        try {
            // Blank or null names are refused before any lookup.
            if (nome == null || nome.trim().equals("")) {
                showToast(getString(ResourceIds.empty_name));
                return;
            }
            dao.ArtistDao artistDao = new dao.ArtistDao(this);
            // The artist is matched by name; a new one takes the genre found by nomeGenero, or
            // none, and letraArtista.
            Artist artist = artistDao.findByName(artista);
            if (artist == null) {
                Genre genre = nomeGenero != null ? new app.dao2.GenreDao(this).findByName(nomeGenero) : null;
                artist = new Artist(null, genre, artista, letraArtista, 0);
                artistDao.insertArtist(artist);
            }
            app.dao2.SongDao songDao = new app.dao2.SongDao(this);
            // Duplicate titles are refused per artist.
            if (songDao.findByNameAndArtist(nome, artist.getId()) != null) {
                showToast(getString(ResourceIds.name_already_exists));
                return;
            }
            Song song = new Song(null, artist, nome, tipo, 0);
            songDao.insert(song);
            // Stores the current tuning, capo, key and text, so a transposed sheet is saved
            // transposed.
            new app.dao2.ChordDao(this).saveChord(new Chord(null, song, afinacao, capo, tom, cifraAtual));
            CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);
            // From here on the stored copy is shown.
            cifraItem = song;
            // settings is cleared so the next saveSettings creates a row for the new song rather
            // than reusing the source's.
            origem = SourceType.extra;
            settings = null;
            nomeMusica = nome;
            getSupportActionBar().setTitle(nome);
            invalidateOptionsMenu();
            showToast(getString(ResourceIds.chord_saved_message));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.error_saving_chord));
        }
    }

    protected void addToLibrary() {
        try {
            FavoriteArtistDao dao = new FavoriteArtistDao(this);
            // Favourite artists are unique per artist id and source.
            if (dao.exists(cifraItem.getArtist().getId(), origem)) {
                showToast(getString(ResourceIds.artist_already_favorite));
                return;
            }
            dao.insert(new FavoriteArtist(null, cifraItem.getArtist(), origem));
            // This refresh goes through AppEventBus rather than CifraEventBroadcaster.
            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
            showToast(getString(ResourceIds.artist_added_to_favorites));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.errorMessage));
        }
    }

    /**
     * Returns true only when a new favourite was inserted.
     */
    protected boolean addSongToLibrary() {
        try {
            FavoriteMusicDao dao = new FavoriteMusicDao(this);
            if (dao.exists(cifraItem.getId(), origem)) {
                showToast(getString(ResourceIds.song_already_favorite));
                return false;
            }
            // The favourite keeps the song's artist too.
            dao.insert(new FavoriteMusic(null, cifraItem.getArtist(), cifraItem, origem));
            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
            showToast(getString(ResourceIds.song_added_to_favorites));
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(getString(ResourceIds.errorMessage));
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            ActionEvent event = (ActionEvent) data;
            // The video chosen in this viewer's search is kept with the stored song, which reopens
            // with it.
            if (event.getType() == EventType.video_identificador && buscandoVideo) {
                // Cleared first, so only the first id after a search is used.
                buscandoVideo = false;
                String video = (String) event.getTargets().get(0);
                saveSettings(video);
                startVideo(video, true);
                // Returns early; a video event is never a swipe.
                return;
            } else if (event.getType() == EventType.video_exibindo) {
                // Set from the player's own events; loadSong reads it before cueing a video.
                videoExibindo = true;
            } else if (event.getType() == EventType.video_fechando) {
                videoExibindo = false;
            } else if (event.getType() == EventType.video_erro) {
                videoExibindo = false;
                showToast(getString(ResourceIds.video_erro_mensagem));
            }
            // The other video events fall through to here, where the swipe checks do nothing for
            // them.
            List lista = getSetlist();
            if (lista == null) {
                return;
            }
            // A swipe to the left opens the next song of the setlist, one to the right the previous.
            if (event.getType() == EventType.onSwipeLeft && position < lista.size() - 1) {
                // With three songs, position 2 is the last, so a left swipe there does nothing.
                showSetlistSong(position + 1);
            } else if (event.getType() == EventType.onSwipeRight && position > 0) {
                showSetlistSong(position - 1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
