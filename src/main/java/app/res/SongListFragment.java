package app.res;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.ActivityLogin;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CacheUpdateTask;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SongRowHolder;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.volley.ControlaVolley;
import com.google.android.gms.ads.nativead.NativeAd;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.LoginController;
import app.core.LogoutTask;
import app.core.NativeAdCache;
import app.core.NavigationStack;
import app.core.ProgressTask;
import app.core.RateAppTask;
import app.core.SettingsHolder;
import app.core.UserSession;

import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.LightCifraStorage;
import app.dao.GenreDao;
import app.dao.NativaRegistro;
import app.dao.RecentDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;

import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistDao;

import model.Artist;
import app.model.ArtistaItem;
import entity.Chord;
import entity.Genre;
import app.model.MusicaItem;
import entity.RecentItem;
import model.Song;

import enums.AccessLevel;
import enums.ArtistDisplayMode;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.LimitMessages;
import enums.PlanType;
import enums.SongKind;
import enums.SourceType;

import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import entity.RecentItem;

import listeners.ItemActionListener;
import listeners.ListCallback;

import app.session.SubscriptionManager;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class SongListFragment extends Fragment implements Observer, ItemActionListener, ListCallback {

    /**
     * Logger for the fragment and its inner tasks; the catch blocks in this class log exceptions
     * here and carry on instead of rethrowing.
     */
    protected final static Logger log = Logger.getLogger(SongListFragment.class);

    /**
     * Static, so one loading dialog is shared by every instance of this fragment and by the
     * download task; CifraDownloadTask clears it in its constructor and dismisses it when done,
     * and the usuario_nao_autenticado event dismisses it too.
     */
    private static androidx.appcompat.app.AlertDialog loadingDialog;
    /**
     * Horizontal progress dialog of the chord download, created in CifraDownloadTask.onPreExecute;
     * it is dismissed by that task, by ListLoadTask.onPostExecute and by the
     * usuario_nao_autenticado event, each of which also sets it back to null so a later check sees
     * no dialog.
     */
    private static ProgressDialog progressDialog;

    /**
     * Handshake flags between CifraDownloadTask and update(): the task's constructor sets busy to
     * true and error to false, update() clears busy when the chord list event arrives or sets
     * error on a failed or unauthenticated request, and the task's background loop waits until one
     * of those happens.
     */
    private static boolean volleyError = false;
    private static boolean volleyBusy = false;

    /**
     * Package-level static accessors so the inner task classes and anonymous listeners reach the
     * shared dialog and flag fields.
     */
    static androidx.appcompat.app.AlertDialog getLoadingDialog(){
        return loadingDialog;
    }

    static ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    static void setVolleyError(boolean v){
        volleyError = v;
    }

    static void setVolleyBusy(boolean v){
        volleyBusy = v;
    }

    /**
     * Checked by onListLoaded: while it is false, loading a folder or artist list may show
     * first-run tips, a progress task or the rating prompt. onActivityCreated and the OK button of
     * the download result dialog set it back to false.
     */
    public boolean tipDisplayed;

    /**
     * Host activity captured in onActivityCreated; methods that build DAOs, dialogs or intents
     * from it expect that call to have happened first.
     */
    protected Activity activity;

    /**
     * Holds the list; in FULL, onActivityCreated lays it out under the anchor view.
     */
    protected RelativeLayout containerLayout;
    /**
     * Adapter currently shown. Root list builders, goBack and reloadCurrentList replace it on the
     * main thread, while ListLoadTask assigns it from its background thread before handing it to
     * onListLoaded. Row positions passed to the action methods index into this adapter.
     */
    protected ItemListAdapter2 adapter;
    private RecyclerView recyclerView;
    /**
     * Bound to R.id.emptyText: setListAdapter shows it for an empty adapter and hides it
     * otherwise, and tapping it opens the configured empty-list activity.
     */
    private TextView currentPosition;
    /**
     * Shown while a list loads and also tappable as a back control: a tap cancels the toast and
     * calls goBack when at least two stack entries exist.
     */
    protected ImageView loadingIcon;

    /**
     * Floating button that downloads the selected artist's chords via downloadCurrentCifras(true).
     * It is made visible when an artist's song list opens, and hidden when the root is rebuilt,
     * when a search runs and when goBack restores a list whose title lacks the songs title text.
     */
    private ImageButton btnFloating;
    /**
     * Handler bound to the thread that created it, used to post the first-run tips so they run
     * after the current work on that thread.
     */
    private Handler handler;
    /**
     * True while a ShowcaseView tip is on screen; the tip button handlers reset it.
     */
    private boolean tipShowing;
    /**
     * The "songs not downloaded" confirmation, kept so its own Yes handler can dismiss it.
     */
    private AlertDialog confirmDialog;
    /**
     * Index checked in the genre chooser of showArtistChooser; it starts at the preselected index
     * and follows each tap, and the OK handler reads it through getSelectedIndex.
     */
    private int selectedIndex;
    /**
     * Reference point for tip placement: its on-screen rectangle gives the coordinates of the
     * PointTarget tips.
     */
    private ImageView anchorView;
    /**
     * Native ad released in onDestroy when present.
     */
    private NativeAd nativeAd;
    /**
     * Single reusable toast managed by showToast; back handling cancels it and sets it to null so
     * the next showToast creates a fresh one.
     */
    private Toast toast;
    /**
     * Static, so this title view is shared by all instances; each list build writes the current
     * list title into it, and tapping it goes back like the loading icon.
     */
    protected static TextView titleView;
    /**
     * Chord list from the last network response, written by update() on volley_cifras_by_artista
     * and read by CifraDownloadTask.doInBackground after the busy flag clears.
     */
    private List cifrasByArtist;
    /**
     * Bar shown during multi-select, with a download button that passes the adapter's selected
     * items to CacheUpdateTask and a cancel button that leaves selection mode.
     */
    private LinearLayout selectionBar;
    private Button btnDownload;
    private Button btnCancelSelection;
    /**
     * Set and cleared within the same song-row tap in onItemClick.
     */
    private boolean loadingMusic;
    /**
     * Last search filters from the filtrar_registro event, kept so reloadCurrentList can rerun a
     * search, whose stack entry has no kind.
     */
    private String searchNomeFiltro;
    private String searchLetraFiltro;
    /**
     * Row last tapped in onItemClick; reloadCurrentList passes it as the position of the rebuilt
     * entry for artist and song lists so going back still scrolls to it.
     */
    protected int clickedPosition;
    /**
     * Row that goBack scrolls to after restoring a list; set from the stack's top id, and on each
     * row tap.
     */
    protected int lastPosition;
    /**
     * Inflated in onCreateView; onActivityCreated looks up further views in it, so it relies on
     * onCreateView having succeeded.
     */
    private View rootView;

    /**
     * Static accessors taking the fragment let anonymous listeners and inner classes read and
     * write these private fields.
     */
    static AlertDialog getConfirmDialog(SongListFragment songListFragment) {
        return songListFragment.confirmDialog;
    }

    static ImageButton getBtnFloating(SongListFragment songListFragment) {
        return songListFragment.btnFloating;
    }

    static List getCifrasByArtist(SongListFragment songListFragment) {
        return songListFragment.cifrasByArtist;
    }

    static Toast getToast(SongListFragment songListFragment) {
        return songListFragment.toast;
    }

    static Handler getHandler(SongListFragment songListFragment) {
        return songListFragment.handler;
    }

    static ImageView getAnchorView(SongListFragment songListFragment) {
        return songListFragment.anchorView;
    }

    static int getSelectedIndex(SongListFragment songListFragment) {
        return songListFragment.selectedIndex;
    }

    static LinearLayout getSelectionBar(SongListFragment songListFragment) {
        return songListFragment.selectionBar;
    }

    static RecyclerView getRecyclerView(SongListFragment songListFragment) {
        return songListFragment.recyclerView;
    }

    static void setToast(SongListFragment songListFragment, Toast toast) {
        songListFragment.toast = toast;
    }

    static void setSelectedIndex(SongListFragment songListFragment, int i) {
        songListFragment.selectedIndex = i;
    }

    static void setTipShowing(SongListFragment songListFragment, boolean b) {
        songListFragment.tipShowing = b;
    }

    static void setLoadingDialog(androidx.appcompat.app.AlertDialog d){
        loadingDialog = d;
    }

    static void setProgressDialog(ProgressDialog d){
        progressDialog = d;
    }

    static boolean isVolleyError() {
        return volleyError;
    }

    static boolean isVolleyBusy() {
        return volleyBusy;
    }

    /**
     * Returns one level. The list below the top of the stack is rebuilt and shown, scrolled to the
     * row that opened the current list, and then the top entry is removed from all four stacks.
     * With fewer than two entries there is nowhere to go, so only the loading icon is hidden.
     */
    public void goBack(){
        try {
            // Any back step leaves multi-select.
            selectionBar.setVisibility(View.GONE);
            if(NavigationStack.getInstance().getSectionCount().intValue()>=2) {

                // Index count-2 is the list under the current one. Example: with entries [letters,
                // artists of B, songs of X], count is 3, so index 1 (artists of B) and its title
                // are restored.
                List array= NavigationStack.getInstance().getSection(NavigationStack.getInstance().getSectionCount().intValue()-2);
                String mensagemInicial=NavigationStack.getInstance().getName(NavigationStack.getInstance().getNameCount().intValue()-2);
                // The restored list gets the per-row download flag only when its title contains
                // the download menu text.
                boolean mostrarBotaoDownload= mensagemInicial.contains(getString(R.string.menuDownloadAlt));

                try {
                    // The fourth adapter argument is true unless the restored list is the root at
                    // index 0: count 3 restores index 1 and passes true, count 2 restores index 0
                    // and passes false. ListLoadTask passes true for every list it builds, so the
                    // flag matches the list as first shown.
                    if(NavigationStack.getInstance().getSectionCount().intValue()>2)
                        adapter=new ItemListAdapter2(SongListFragment.this,array,mostrarBotaoDownload,true, false, this, getString(R.string.tituloCantor));
                    else
                        adapter=new ItemListAdapter2(SongListFragment.this,array,mostrarBotaoDownload,false, false, this, getString(R.string.tituloCantor));
                } catch (Exception ex) {
                    // A failed adapter build is only logged, and the previous adapter value is
                    // installed below.
                    log.error(ex.getMessage(), ex);
                }

                setListAdapter(adapter);

                // The download button comes back only for lists whose title contains the songs
                // title text.
                if (mensagemInicial.contains(getString(R.string.tituloMusicas)))
                    btnFloating.setVisibility(View.VISIBLE);
                else
                    btnFloating.setVisibility(View.GONE);

                // peekId must run before popId. It holds the row of the restored list
                // that was clicked to open the list now being left.
                lastPosition=NavigationStack.getInstance().peekId();

                //scroll position
                recyclerView.post(new Runnable() {
                    public void run() {
                        // Posted to the RecyclerView so scrolling runs after the new adapter and
                        // layout manager are in place; a stored row beyond the item count is
                        // clamped to the last item, e.g. lastPosition 12 in a list of 10 scrolls
                        // to 9.
                        if(adapter.getItemCount()<lastPosition)
                            getRecyclerView(SongListFragment.this).getLayoutManager().scrollToPosition(adapter.getItemCount()-1);
                        else
                            getRecyclerView(SongListFragment.this).getLayoutManager().scrollToPosition(lastPosition);
                    }
                });

                // The four stacks are popped together so they keep the same depth, just as
                // saveListState pushes them together.
                NavigationStack.getInstance().popSection();

                NavigationStack.getInstance().popId();

                NavigationStack.getInstance().popName();

                NavigationStack.getInstance().popType();

                // The title shown is the one read from index count-2 before popping.
                titleView.setText(mensagemInicial);

                // One entry left means the root list is showing, so the loading/back icon has no
                // further use and is hidden on the UI thread.
                if(NavigationStack.getInstance().getSectionCount().intValue() ==1)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });

            } else
                loadingIcon.setVisibility(View.GONE);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }

    }

    /**
     * Starts AddToListTask for the given row, which in the background deletes the row's artist or
     * song together with its favorites, setlist entries and recents and then reloads the list; a
     * failure to start shows erro8.
     */
    public void addArtistToRecent(Integer posicao){
        try {
            // The three nulls fill the AsyncTask varargs; the task works only from its constructor
            // fields.
            new AddToListTask(adapter,posicao,this.getContext()).execute(null,null,null);

        }catch (Exception ex){
            showToast(getString(R.string.erro8));
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * Adds the row's artist or song to the user's favorites, choosing the store by row kind and
     * edition. A duplicate shows an "already exists" toast and returns before the success toast;
     * any exception, such as a lookup that returns null, ends in the generic add error.
     */
    public void addItemToLibrary(Integer posicao){

        try {
            // An empty adapter has no row to read, so nothing happens.
            if (adapter.getItemCount()> 0) {
                ListItem item = (ListItem) adapter.getItemAt(posicao);
                // On the GRATUITA plan without a recent purchase, CifraUtils.canAddToList
                // caps each item kind. Over the cap, the subscription dialog opens instead.
                if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.canAddToList(item.getKind(),this.getActivity())){
                    SubscriptionDialog.showMessage(getString(R.string.dialog_title_limit_mode),false, LimitMessages.mensagem_limite_funcionalidade,SongListFragment.this.getChildFragmentManager());
                    return;
                }

                // FULL artist: a copy of the base artist is placed in dao.ArtistDao when that
                // store has no artist of the same name, then the base artist is favorited with
                // SourceType.nativa.
                if (item.getKind() == ItemKind.artista) {

                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        dao.ArtistDao artistDao = new dao.ArtistDao(activity);
                        ArtistDao daoArtista = new ArtistDao(activity);
                        Artist cantor = daoArtista.findArtistByName(item.getTitle());

                        // Copies only when the base lookup found the artist and the extra store
                        // lacks it, so repeated adds do not create duplicates there.
                        if(artistDao.findByName(item.getTitle())==null && cantor!=null) {
                            Artist artistaExtra = new Artist(null,  cantor.getGenre(), cantor.getName(), cantor.getLetter(),0);
                            artistDao.insertArtist(artistaExtra);
                        }

                        FavoriteArtistDao artistFavoriteDao = new FavoriteArtistDao(activity);
                        // The duplicate check uses the row's id (getCount) with the nativa source.
                        if(artistFavoriteDao.exists(item.getCount(),SourceType.nativa)){
                            showToast(getString(R.string.erroArtistaJaExiste));
                            return;
                        }else {
                            artistFavoriteDao.insert(new FavoriteArtist(null, cantor, SourceType.nativa));
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        }
                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        // LIGHT artist: favorites are kept in NativaRegistro, keyed by the row's
                        // id.
                        ArtistDao artistDao = new ArtistDao(activity);
                        Artist cantor = artistDao.findArtistByName(item.getTitle());

                        NativaRegistro nativaReg = new NativaRegistro(activity);

                        if(nativaReg.exists(item.getCount())){
                            showToast(getString(R.string.erroArtistaJaExiste));
                            return;
                        }else {
                            nativaReg.insert(new ArtistaItem(null,cantor));
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        }

                    }

                    showToast(getString(R.string.msgSucessoArtistaAdicionado));

                } else if (item.getKind() == ItemKind.artista_extra) {

                    // Extra artist rows favorite the dao.ArtistDao artist, looked up by the row's
                    // id, with SourceType.extra.
                    FavoriteArtistDao artistFavoriteDao = new FavoriteArtistDao(activity);
                    if(artistFavoriteDao.exists(item.getCount(),SourceType.extra)){
                        showToast(getString(R.string.erroArtistaJaExiste));
                        return;
                    }else {
                        Artist artistaExtra = new dao.ArtistDao(activity).findById(item.getCount());
                        artistFavoriteDao.insert(new FavoriteArtist(null,artistaExtra,SourceType.extra));
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        showToast(getString(R.string.msgSucessoArtistaAdicionado));
                    }

                } else if (item.getKind() == ItemKind.musica) {

                    // FULL song: the base song is loaded by the row's id, its artist is mirrored
                    // into dao.ArtistDao by name if missing, and the song is favorited with
                    // SourceType.nativa unless already there.
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
                        FavoriteMusic favoriteMusic = new FavoriteMusic();
                        Song musicaBase = new SongDao(activity).getSong(item.getCount());

                        dao.ArtistDao artistDao = new dao.ArtistDao(activity);
                        if(artistDao.findByName(musicaBase.getArtist().getName())==null) {
                            Artist artistaExtra = new Artist(null,  musicaBase.getArtist().getGenre(), musicaBase.getArtist().getName(), musicaBase.getArtist().getLetter(),0);
                            artistaExtra.setAccessCount(0);
                            artistDao.insertArtist(artistaExtra);
                        }

                        // Deduplicated by the loaded song's id with the nativa source.
                        if(favoriteMusicDao.exists(musicaBase.getId(),SourceType.nativa)){
                            showToast(getString(R.string.info_erro_cifra_exists_favorites));
                            return;
                        }else {
                            favoriteMusic.setSong(musicaBase);
                            favoriteMusic.setArtist(musicaBase.getArtist());
                            favoriteMusic.setSourceType(SourceType.nativa);
                            favoriteMusicDao.insert(favoriteMusic);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        }

                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        // LIGHT song: the song goes into LightCifraStorage inside a MusicaItem
                        // that also carries its artist, deduplicated by song id.
                        LightCifraStorage cifraDao = new LightCifraStorage(activity);
                        MusicaItem itemBanco = new MusicaItem();
                        Song cifra=new SongDao(activity).getSong(item.getCount());

                        if(cifraDao.exists(cifra.getId())){
                            showToast(getString(R.string.info_erro_cifra_exists_favorites));
                            return;
                        }else {
                            itemBanco.setSong(cifra);
                            itemBanco.setArtist(cifra.getArtist());
                            cifraDao.insert(itemBanco);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        }

                    }

                    showToast(getString(R.string.msgSucessoCifraAdicionada));

                } else if (item.getKind() == ItemKind.musica_extra) {

                    // Extra song rows come from app.dao2.SongDao and are favorited with
                    // SourceType.extra, deduplicated by song id under that source.
                    FavoriteMusicDao favoriteMusicDao = new FavoriteMusicDao(activity);
                    FavoriteMusic favoriteMusic = new FavoriteMusic();
                    Song musicaBase = new app.dao2.SongDao(activity).findById(item.getCount());

                    if(favoriteMusicDao.exists(musicaBase.getId(),SourceType.extra)){
                        showToast(getString(R.string.info_erro_cifra_exists_favorites));
                        return;
                    }else {
                        favoriteMusic.setSong(musicaBase);
                        favoriteMusic.setArtist(musicaBase.getArtist());
                        favoriteMusic.setSourceType(SourceType.extra);
                        favoriteMusicDao.insert(favoriteMusic);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        showToast(getString(R.string.msgSucessoCifraAdicionada));
                    }
                }
            }

        }catch (Exception ex2){
            showToast(getString(R.string.erroAdicionar));
            log.error(ex2.getMessage(),ex2);
        }
    }

    /**
     * Favorites the artist of a song row rather than the song. Base songs use the FULL or LIGHT
     * favorite store; extra songs prefer a base artist with the same name and fall back to the
     * extra artist. Duplicates and failures behave as in addItemToLibrary.
     */
    public void addSongArtistToLibrary(Integer posicao){

        try {
            if (adapter.getItemCount()> 0) {
                ListItem item = (ListItem) adapter.getItemAt(posicao);
                // The plan limit is checked for the artist kind whatever the row kind, because an
                // artist is what gets added.
                if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && !CifraUtils.canAddToList(ItemKind.artista,this.getActivity())){
                    SubscriptionDialog.showMessage(getString(R.string.dialog_title_limit_mode),false, LimitMessages.mensagem_limite_funcionalidade,SongListFragment.this.getChildFragmentManager());
                    return;
                }

                if (item.getKind() == ItemKind.musica) {

                    // FULL: the song's artist is mirrored into dao.ArtistDao when missing, then
                    // favorited as nativa, keyed by the artist's id.
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        FavoriteArtistDao artistFavoriteDao = new FavoriteArtistDao(activity);
                        Song musicaBase = new SongDao(activity).getSong(item.getCount());

                        dao.ArtistDao artistDao = new dao.ArtistDao(activity);
                        if(artistDao.findByName(musicaBase.getArtist().getName())==null) {
                            Artist artistaExtra = new Artist(null,  musicaBase.getArtist().getGenre(), musicaBase.getArtist().getName(), musicaBase.getArtist().getLetter(),0);
                            artistDao.insertArtist(artistaExtra);
                        }

                        if(artistFavoriteDao.exists(musicaBase.getArtist().getId(),SourceType.nativa)){
                            showToast(getString(R.string.erroArtistaJaExiste));
                            return;
                        }else {
                            artistFavoriteDao.insert(new FavoriteArtist(null, musicaBase.getArtist(), SourceType.nativa));
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        }

                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                        // LIGHT: the song's artist is registered in NativaRegistro unless its id
                        // is already there.
                        NativaRegistro nativaReg = new NativaRegistro(activity);
                        Song musicaBase = new SongDao(activity).getSong(item.getCount());
                        new ArtistDao(activity).findArtistByName(musicaBase.getArtist().getName());

                        if(nativaReg.exists(musicaBase.getArtist().getId())){
                            showToast(getString(R.string.erroArtistaJaExiste));
                            return;
                        }else {
                            nativaReg.insert(new ArtistaItem(null,musicaBase.getArtist()));
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        }
                    }

                    showToast(getString(R.string.msgSucessoArtistaAdicionado));

                } else if (item.getKind() == ItemKind.musica_extra) {

                    app.dao2.SongDao extraSongDao = new app.dao2.SongDao(activity);
                    FavoriteArtistDao artistFavoriteDao = new FavoriteArtistDao(activity);
                    Song musicaExtra = extraSongDao.findById(item.getCount());
                    Artist cantor = new ArtistDao(activity).findArtistByName(musicaExtra.getArtist().getName());

                    // prefer the artist of the base collection when it exists
                    if (cantor != null) {
                        // A base artist of the same name is favorited under the nativa source and
                        // the method returns, so the extra artist is not favorited as well.
                        if(artistFavoriteDao.exists(cantor.getId(),SourceType.nativa)){
                            showToast(getString(R.string.erroArtistaJaExiste));
                            return;
                        }
                        artistFavoriteDao.insert(new FavoriteArtist(null, cantor, SourceType.nativa));
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        showToast(getString(R.string.msgSucessoArtistaAdicionado));
                        return;
                    }

                    // No base artist with that name, so the extra artist itself is favorited under
                    // SourceType.extra, again refusing duplicates.
                    if(artistFavoriteDao.exists(musicaExtra.getArtist().getId(),SourceType.extra)){
                        showToast(getString(R.string.erroArtistaJaExiste));
                        return;
                    }
                    artistFavoriteDao.insert(new FavoriteArtist(null, musicaExtra.getArtist(), SourceType.extra));
                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                    showToast(getString(R.string.msgSucessoArtistaAdicionado));
                }
            }

        }catch (Exception ex2){
            showToast(getString(R.string.erroAdicionar));
            log.error(ex2.getMessage(),ex2);
        }
    }

    /**
     * Installs an adapter and a fresh vertical LinearLayoutManager, which starts at the top, so
     * callers that need a scroll position set it afterwards. The empty text toggles only for a
     * non-null adapter; passing null, as the genre builders do first, clears the list and leaves
     * the empty text as it was.
     */
    protected void setListAdapter(ItemListAdapter2 adapter){

        try {
            if(adapter!=null && adapter.getItemCount()>0){
                currentPosition.setVisibility(View.GONE);
            }else if(adapter!=null && adapter.getItemCount()==0){
                currentPosition.setVisibility(View.VISIBLE);
            }

            this.recyclerView.setAdapter(adapter);

            LinearLayoutManager llm = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
            this.recyclerView.setLayoutManager(llm);
        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * Starts a chord download for the given artist id and kind; afterActionRefreshList decides
     * whether the result reloads the list or clears the artist selection.
     */
    public void downloadArtistCifras(Integer artistId, ItemKind kind, boolean afterActionRefreshList){
        try{
            new CifraDownloadTask(this.getContext(),artistId,kind,afterActionRefreshList).execute(null,null,null);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            showToast(getString(R.string.erro7));
        }
    }

    /**
     * Opens an artist's song list by id, as the carregar_musica_artista event asks. Artist rows
     * read the base store and extra rows dao.ArtistDao; the id and name go into NavigationStack so
     * downloads and refresh events target this artist, and a ListLoadTask in mode 0 with clicked
     * position 0 builds the list. For any other kind the id stays null.
     */
    protected void loadArtistSongs(Integer objetoId, ItemKind kind){
        try{
            String artistaFiltro=null;
            Integer artistaFiltroId = null;

            if(kind==ItemKind.artista){

                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    // A missing artist throws here, which is logged and shown as
                    // erroCarregarArtista.
                    Artist artista = new ArtistDao(getActivity()).findArtistById(objetoId);
                    artistaFiltroId = artista.getId();
                    artistaFiltro = artista.getName();
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    Artist artista = new ArtistDao(getActivity()).findArtistById(objetoId);
                    artistaFiltroId = artista.getId();
                    artistaFiltro = artista.getName();
                }

            }else if(kind==ItemKind.artista_extra){

                Artist artista = new dao.ArtistDao(getActivity()).findById(objetoId);
                artistaFiltroId = artista.getId();
                artistaFiltro = artista.getName();

            }

            // The selection is recorded before the task starts, so later downloads and refresh
            // events use this artist.
            NavigationStack.getInstance().setSelectedId(artistaFiltroId);
            NavigationStack.getInstance().setSelectedName(artistaFiltro);

            btnFloating.setVisibility(View.VISIBLE);
            loadingIcon.setVisibility(View.VISIBLE);

            // The title is the artist-search criterion text formatted with the artist name.
            new ListLoadTask(getContext(),artistaFiltroId,kind,0,0,null,null,String.format(getString(R.string.criterio_busca_pesquisartodoartista),artistaFiltro)).execute(null,null,null);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            CifraUtils.showToast(getString(R.string.erroCarregarArtista),getContext());
        }
    }

    /**
     * Receives a finished ListLoadTask result on the main thread: the adapter and title are shown,
     * then the follow-up depends on kind. An empty artist list asks whether to download its songs
     * and skips the count toast; an empty folder list rebuilds the letter root; otherwise, while
     * tipDisplayed is false, folder and artist lists may show one-time tips and periodic prompts.
     */
    public void onListLoaded(ItemListAdapter2 arrayAdapter, String mensagem, String mensagemInicial, ItemKind kind){
        try {
            setListAdapter(arrayAdapter);
            titleView.setText(mensagemInicial);

            // Returns before the count toast, so the download question is the only feedback for an
            // empty artist.
            if (arrayAdapter.getItemCount() == 0 && (kind == ItemKind.artista || kind==ItemKind.artista_extra)) {
                showUpdateSongsDialog();
                return;
            }

            // The count message computed by ListLoadTask for this list.
            showToast(mensagem);

            // An empty folder list is replaced by a freshly built letter root, which starts by
            // clearing navigation.
            if (arrayAdapter.getItemCount() == 0 && kind == ItemKind.pasta) {
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    loadLetterList();
                    return;
                }
                if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    loadLetterListLight();
                    return;
                }
            } else if(!tipDisplayed){

                // The tips and prompts below apply only to folder lists and base artist song
                // lists; other kinds get just the toast.
                if(kind==ItemKind.pasta) {

                    try{
                        if(AppPreferences.isShowDisplayModeSelection(activity)){

                            // Remainder of the app access count by 5: the progress task runs when
                            // it is 0, e.g. count 10 runs it and count 12 (remainder 2) does not.
                            int qtdVersoesAbertas=AppPreferences.getAppAccessCount()%5;

                            if(qtdVersoesAbertas==0)
                                new ProgressTask(activity,getString(R.string.msg_progress_default)).execute(null,null,null);
                        }
                    }catch (Exception ex){
                        log.error(ex.getMessage(), ex);
                    }

                    // One-time tip: the preference is turned off right after the tip is built, so
                    // it is not shown again even if dismissed by touching outside.
                    if (AppPreferences.isShowArtistLyricsTip(this.getActivity())) {

                        tipShowing=true;

                        // For a free plan without a recent purchase, native ads are disabled while
                        // the tip is up and re-enabled from its button.
                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                            NativeAdCache.getInstance().setEnabled(false);
                        }

                        Rect outRect = new Rect();
                        anchorView.getGlobalVisibleRect(outRect);
                        // The tip points 50 px left of the anchor's right edge and 60 px below its
                        // top; with an anchor rectangle right=1000, top=200 the target is (950,
                        // 260).
                        final ShowcaseView tip5 = new ShowcaseView.Builder(this.getActivity()).setTarget(new PointTarget(outRect.right-50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip5)).withMaterialShowcase().build();
                        tip5.setHideOnTouchOutside(true);
                        tip5.overrideButtonClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipShowing=false;
                                tip5.hide();

                                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                    NativeAdCache.getInstance().setEnabled(true);
                                }
                            }
                        });
                        AppPreferences.setShowArtistLyricsTip(false, this.getActivity());
                    }

                } else if(kind==ItemKind.artista) {

                    // Rating prompt on every third access: a count of 9 runs RateAppTask and 10
                    // does not; it is skipped when the package name equals the pacote_baseplus2
                    // string.
                    if(AppPreferences.isShowLightVersionInfo(activity)) {

                        int qtdVersoesAbertas=AppPreferences.getAppAccessCount();

                        if (qtdVersoesAbertas%3==0) {
                            if(!activity.getPackageName().equalsIgnoreCase(getString(R.string.pacote_baseplus2)))
                                new RateAppTask(activity).execute(null, null, null);
                        }
                    }

                    // Two-step artist tip: its button hides it and shows a second tip on the
                    // floating download button, whose button clears tipShowing and broadcasts
                    // exibir_dica_pesquisar.
                    if (AppPreferences.isShowArtistTip(this.getActivity())) {
                        tipShowing=true;

                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                            NativeAdCache.getInstance().setEnabled(false);
                        }

                        Rect outRect = new Rect();
                        anchorView.getGlobalVisibleRect(outRect);
                        final ShowcaseView showcaseView6 = new ShowcaseView.Builder(this.getActivity()).setTarget(new PointTarget(outRect.right-50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip1_fragment6)).build();
                        showcaseView6.setButtonText(getString(R.string.botao_tip));
                        // Turned off before the button is wired, so this tip is shown once.
                        AppPreferences.setShowArtistTip(false, this.getActivity());
                        showcaseView6.overrideButtonClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseView6.hide();

                                final ShowcaseView tip7 = new ShowcaseView.Builder(activity).setTarget(new ViewTarget(getBtnFloating(SongListFragment.this))).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip2_fragment6)).build();
                                tip7.setHideOnTouchOutside(true);
                                tip7.setButtonText(getString(R.string.botao_tip));

                                tip7.overrideButtonClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipShowing=false;
                                        tip7.hide();
                                        CifraEventBroadcaster.getInstance().broadcastWithType(EventType.exibir_dica_pesquisar, getClass());
                                    }
                                });

                            }
                        });

                    }
                }
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Renames extra artists and extra songs; other kinds reach the OK handler and change nothing.
     * A name already in use shows an error and reopens this dialog for the same row, so the user
     * retries until the name is free or cancels.
     */
    public void renameItem(final int posicao){
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        final EditText input = new EditText(this.getActivity());
        try {
            if (adapter.getItemCount() > 0) {
                final ListItem item = (ListItem) adapter.getItemAt(posicao);

                // Not cancelable: the user must choose OK or Cancel.
                alert.setTitle(getString(R.string.menuRenomearArtista));
                alert.setIcon(R.drawable.appIcon);
                alert.setCancelable(false);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(item.getTitle());
                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The typed text is used as it is; an empty name is not rejected here
                            // and goes through the same clash checks.
                            final String novoNome = input.getText().toString();
                            ArtistDao artistaDao = new ArtistDao(activity);
                            dao.ArtistDao extraArtistDao = new dao.ArtistDao(activity);
                            app.dao2.SongDao extraSongDao = new app.dao2.SongDao(activity);

                            if (item.getKind() == ItemKind.artista_extra) {

                                // An extra artist's new name must be free in both the base store
                                // and dao.ArtistDao.
                                if (artistaDao.findArtistByName(novoNome) != null) {
                                    showToast(getString(R.string.erro5));
                                    // Reopens the dialog for the same row; it starts again from
                                    // the row's stored title.
                                    renameItem(posicao);
                                    return;
                                } else if (extraArtistDao.findByName(novoNome) != null) {
                                    showToast(getString(R.string.erro5));
                                    renameItem(posicao);
                                    return;
                                }

                                // After the rename, each of the artist's extra songs has its chord
                                // file updated with the new name through app.dao2.ChordDao.
                                Artist extraArtist = extraArtistDao.findById(item.getCount());
                                if (extraArtist != null) {
                                    extraArtist.setName(novoNome);
                                    extraArtistDao.updateArtist(extraArtist);

                                    // The artist refresh event is posted before the songs' chord
                                    // files are rewritten.
                                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                                    List<Song> cifras = extraSongDao.listByArtist(extraArtist);
                                    app.dao2.ChordDao chordDao = new app.dao2.ChordDao(activity);
                                    for (Song musicaBase : cifras) {
                                        chordDao.updateChordFile(musicaBase, novoNome);
                                    }
                                }

                                showToast(getString(R.string.msgSucessoRenomear));
                                // The list is rebuilt so the row shows the new name.
                                reloadCurrentList();

                            } else if (item.getKind() == ItemKind.musica_extra) {

                                SongDao songDao = new SongDao(activity);
                                String artistName = extraSongDao.findById(item.getCount()).getArtist().getName();

                                // A song name must be free within its artist in both stores: the
                                // base artist of the same name is checked through SongDao.findSong
                                // and the extra artist through findByNameAndArtist.
                                Artist cantor = artistaDao.findArtistByName(artistName);

                                if (cantor != null && songDao.findSong(novoNome, cantor.getId()) != null) {
                                    showToast(getString(R.string.erro6));
                                    renameItem(posicao);
                                    return;
                                }

                                Artist artistaExtra = extraArtistDao.findByName(artistName);
                                if (artistaExtra != null && extraSongDao.findByNameAndArtist(novoNome, artistaExtra.getId()) != null) {
                                    showToast(getString(R.string.erro6));
                                    renameItem(posicao);
                                    return;
                                }

                                // The song is loaded again by id so the update writes the stored
                                // row with only the name changed.
                                Song musicaBase = extraSongDao.findById(item.getCount());
                                musicaBase.setName(novoNome);
                                extraSongDao.update(musicaBase);

                                // Song views that listen for forcar_refresh_musicas refresh after
                                // the rename.
                                AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);

                                showToast(getString(R.string.msgSucessoRenomear));
                                reloadCurrentList();

                                showToast(getString(R.string.msgSucessoCifraAdicionada));
                            }

                        } catch (Exception ex) {
                            showToast(getString(R.string.erro2));
                            log.error(ex.getMessage(), ex);
                        }
                    }
                });

                alert.setNegativeButton(getString(R.string.termo_cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();

            }
        } catch (Exception ex2) {
            showToast(getString(R.string.erro2));
            log.error(ex2.getMessage(), ex2);
        }
    }

    /**
     * Dialog for changing an artist's genre. The choices are every base genre name followed by the
     * dropdown_todos entry; the artist's genre is preselected, or the final entry when it has
     * none. For example genres [Rock, Pop] give three choices and an artist without a genre starts
     * at index 2. A genre name not in the list gives -1 from getPosition, so nothing is
     * preselected.
     */
    public void showArtistChooser(final int posicao) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(R.drawable.appIcon);
            builder.setTitle(getString(R.string.msgSelecione));
            builder.setCancelable(false);
            // Each choice row uses R.layout.list_item.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.list_item);

            final GenreDao genreDAO = new GenreDao(getContext());
            List<Genre> generos = (List<Genre>) genreDAO.listAll();
            for (Genre genero : generos) {
                arrayAdapter.add(genero.getName());
            }

            // Last choice, which is also the preselection for an artist without a genre.
            arrayAdapter.add(getString(R.string.dropdown_todos));

            builder.setNegativeButton(getString(R.string.termo_cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Stays -1 when the adapter is empty or the row is neither artist kind, so nothing is
            // preselected.
            int indiceGenero = -1;

            if (adapter.getItemCount() > 0) {
                final ListItem item = (ListItem) adapter.getItemAt(posicao);

                if (item.getKind() == ItemKind.artista) {
                    Artist artista = new ArtistDao(activity).findArtistByName(item.getTitle());
                    if (artista.getGenre() != null) {
                        // getPosition matches the genre name against the labels just added.
                        indiceGenero = arrayAdapter.getPosition(artista.getGenre().getName());
                    } else
                        indiceGenero = arrayAdapter.getCount() - 1;

                } else if (item.getKind() == ItemKind.artista_extra) {
                    Artist artista = new dao.ArtistDao(activity).findByName(item.getTitle());
                    if (artista.getGenre() != null) {
                        indiceGenero = arrayAdapter.getPosition(artista.getGenre().getName());
                    } else
                        indiceGenero = arrayAdapter.getCount() - 1;
                }
            }

            // selectedIndex starts at the preselection so OK without a tap keeps the current
            // genre.
            selectedIndex = indiceGenero;
            builder.setSingleChoiceItems(arrayAdapter, indiceGenero, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            });

            builder.setPositiveButton(getString(R.string.termo_ok_lowercase), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        if (adapter.getItemCount() > 0) {

                            final ListItem item = (ListItem) adapter.getItemAt(posicao);
                            // Base artist: the genre is taken from GenreDao by the chosen name and
                            // saved. In FULL the same name is looked up in app.dao2.GenreDao and
                            // applied to the dao.ArtistDao artist of the same name, creating that
                            // artist if missing, so both stores agree.
                            if (item.getKind() == ItemKind.artista) {
                                // The chosen label is read through getSelectedIndex at OK time,
                                // not at tap time.
                                Genre genero = genreDAO.findByName(arrayAdapter.getItem(getSelectedIndex(SongListFragment.this)).toString());
                                ArtistDao dao = new ArtistDao(activity);
                                Artist artista = dao.findArtistByName(item.getTitle());
                                artista.setGenre(genero);
                                dao.updateArtist(artista);

                                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                    app.dao2.GenreDao genreDao2 = new app.dao2.GenreDao(activity);
                                    genero = genreDao2.findByName(arrayAdapter.getItem(getSelectedIndex(SongListFragment.this)).toString());

                                    dao.ArtistDao artistDao2 = new dao.ArtistDao(activity);
                                    Artist extraArtist = artistDao2.findByName(item.getTitle());
                                    if (extraArtist != null) {
                                        extraArtist.setGenre(genero);
                                        artistDao2.updateArtist(extraArtist);
                                    } else {
                                        // The mirrored artist keeps the base artist's name and
                                        // letter with an access count of 0.
                                        Artist artistaExtra = new Artist(null, genero, artista.getName(), artista.getLetter(), 0);
                                        artistDao2.insertArtist(artistaExtra);
                                    }

                                }

                            } else if (item.getKind() == ItemKind.artista_extra) {
                                // Extra artist: only dao.ArtistDao is updated, using the app.dao2
                                // genre of that name.
                                app.dao2.GenreDao genreDao2 = new app.dao2.GenreDao(activity);
                                Genre genero = genreDao2.findByName(arrayAdapter.getItem(getSelectedIndex(SongListFragment.this)).toString());

                                dao.ArtistDao artistDao2 = new dao.ArtistDao(activity);
                                Artist extraArtist = artistDao2.findByName(item.getTitle());
                                extraArtist.setGenre(genero);
                                artistDao2.updateArtist(extraArtist);
                            }

                            // reload when the list is grouped by genre
                            if (AppPreferences.getArtistDisplayMode(activity) == ArtistDisplayMode.genero) {
                                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                    loadGenreList();
                                    return;
                                }
                                if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                    loadGenreListLight();
                                }
                            }
                        }

                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            });

            builder.show();

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Asks whether to download songs for an artist whose list came back empty. Yes dismisses the
     * stored dialog and broadcasts atualizar_musicas_artista, which update() turns into
     * downloadCurrentCifras(true) for the selected artist; No just closes.
     */
    protected void showUpdateSongsDialog(){
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(getString(R.string.alert_musica_artista_nao_baixada))

                    .setPositiveButton(getString(R.string.botao_sim), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored dialog is dismissed before broadcasting.
                            getConfirmDialog(SongListFragment.this).dismiss();
                            CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_musicas_artista);
                        }
                    });

            // A null listener lets No just close the dialog.
            alert.setNegativeButton(getString(R.string.botao_nao), null);
            alert.setCancelable(false);
            alert.setIcon(R.drawable.appIcon);

            alert.setTitle(getString(R.string.dialog_title));
            confirmDialog = alert.create();
            confirmDialog.show();
        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            showToast(getString(R.string.erro7));
        }
    }

    /**
     * Reports a chord download in a dialog and then updates navigation. objeto is the list of
     * newly saved song names: null means nothing came back or the download failed, empty means
     * every version already existed, and one name or several names get their own messages.
     */
    protected void showDownloadResult(List objeto, String artista,boolean afterActionRefreshList){

        try{

            // Each branch below overwrites this.
            String mensagem = "";

            if(objeto==null)
                mensagem = getString(R.string.msgSemCifras);
            else if (objeto.size() == 0)
                mensagem = getString(R.string.msgTodasMusicasDownloadeadas);
            else if (objeto.size() == 1)
                mensagem = String.format(getString(R.string.resultadoDownloadCifra), objeto.get(0), artista);
            else if (objeto.size() > 1) {
                // Several names are quoted and joined with commas and " e " before the last: A, B,
                // C become 'A', 'B' e 'C'; with two names the loop does nothing, giving 'A' e 'B'.
                String nomes = "\'" + objeto.get(0) + "\'";
                for (int i = 1; i < objeto.size() - 1; i++)
                    nomes += ", \'" + objeto.get(i) + "\'";

                nomes += " e \'" + objeto.get(objeto.size() - 1) + "\'";
                mensagem = String.format(getString(R.string.resultadoDownloadCifras), objeto.size(), artista, nomes);
            }

            // reload the current list when something was downloaded
            if(objeto!=null && afterActionRefreshList && objeto.size()>0)
                reloadCurrentList();

            // otherwise drop the artist filter
            if(!afterActionRefreshList){
                NavigationStack.getInstance().setSelectedId(null);
                NavigationStack.getInstance().setSelectedName(null);
            }

            // Not cancelable, so the user must tap OK, which sets tipDisplayed back to false.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle(getString(R.string.msg_batch_download_title));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.appIcon);
            builder.setMessage(mensagem);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    tipDisplayed=false;
                }
            });

            builder.setCancelable(false);
            builder.show();

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            showToast(getString(R.string.erro7));
        }
    }

    /**
     * Offers a row's options in a dialog: its title, rename and delete. The local adapter here is
     * an ArrayAdapter of choices that shadows the list adapter field, which was read first;
     * choices are handled by BackupPromptListener with this fragment and the row position.
     */
    public void showItemOptions(int posicao){
        try {
            final ListItem item = (ListItem) this.adapter.getItemAt(posicao);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
            alertDialogBuilder.setIcon(R.drawable.appIcon);

            alertDialogBuilder.setTitle(getString(R.string.menuMais));
            alertDialogBuilder.setCancelable(false);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity,  R.layout.list_item);
            adapter.add(item.getTitle());
            adapter.add(getString(R.string.opcaoRenomear));
            adapter.add(getString(R.string.opcaoApagar));

            alertDialogBuilder.setNegativeButton(getString(R.string.termo_cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The row index is bound into the listener, so the choice acts on the row this dialog
            // was opened for.
            alertDialogBuilder.setAdapter(adapter, new BackupPromptListener(this,posicao));
            alertDialogBuilder.show();

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            CifraUtils.showToast(this.activity.getString(R.string.erro11),this.activity);
        }
    }

    /**
     * Builds the FULL root list of first-character folders. It clears navigation, adds a folder
     * for each character for which existsByLetter reports an artist in the base store or, failing
     * that, in dao.ArtistDao, then shows the list and pushes it as the only stack entry. Each
     * folder's id is the character code, which ListLoadTask turns back into the character.
     */
    public void loadLetterList(){

        clearNavigation();

        List<ListItem> musicalList=new ArrayList<>();

        try {
            ArtistDao artistDao=null;
            dao.ArtistDao extraArtistDao=null;
            ArtistDao nativaReg = null;

            if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                artistDao = new ArtistDao(activity);
                extraArtistDao = new dao.ArtistDao(activity);
            }else if( AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                nativaReg = new ArtistDao(activity);
            }

            // Codes 65 to 90 are 'A' to 'Z', listed first; each character has its own try so one
            // failing lookup only drops that folder.
            for(int i=65;i<=90;i++) {

                try {
                    // If the level is neither FULL nor LIGHT, no DAO was created and no folder is
                    // added.
                    if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        if (artistDao.existsByLetter((char) i)) {
                            // The title comes from opcaoListaPastaExistente with the uppercase
                            // character; the row's value is the code i.
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                            musicalList.add(item);
                        } else if (extraArtistDao.existsByLetter((char) i)) {
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                            musicalList.add(item);
                        }
                    }else if( AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        if (nativaReg.existsByLetter((char) i)) {
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                            musicalList.add(item);
                        }
                    }
                }catch (Exception ex2){
                    log.error(ex2.getMessage(),ex2);
                }
            }

            // Then codes 48 to 64: the digits '0' to '9' followed by ':' through '@'. For example
            // an artist with letter '7' yields a folder with id 55.
            for(int i=48;i<65;i++) {

                try {
                    if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        if (artistDao.existsByLetter((char) i)) {
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i)), ItemKind.pasta, i);
                            musicalList.add(item);
                        } else if (extraArtistDao.existsByLetter((char) i)) {
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i)), ItemKind.pasta, i);
                            musicalList.add(item);
                        }
                    }else if( AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        if (nativaReg.existsByLetter((char) i)) {
                            ListItem item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                            musicalList.add(item);
                        }
                    }
                }catch (Exception ex){
                    log.error(ex.getMessage(),ex);
                }
            }

            try {
                // Root lists pass false for both the download flag and the fourth adapter
                // argument, unlike lists built by ListLoadTask.
                adapter = new ItemListAdapter2(this, musicalList,false,false, false, this, getString(R.string.tituloCantor));
            } catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

            this.setListAdapter(adapter);

            // Title and loading icon change on the UI thread; when already on it, runOnUiThread
            // runs the block at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getString(R.string.titulo_pastas));
                    loadingIcon.setVisibility(View.GONE);
                }
            });

            // Navigation was cleared at the start, so this push makes the folder list entry 0 with
            // position 0, the root where goBack stops.
            saveListState(musicalList, 0, getString(R.string.titulo_pastas), ItemKind.pasta);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * LIGHT version of the folder root: only the base ArtistDao is checked, for 'A' to 'Z' (65 to
     * 90) and then the digits (48 to 57), with the same row id, title and stack entry as the FULL
     * version.
     */
    public void loadLetterListLight() {

        clearNavigation();

        List<ListItem> musicalList=new ArrayList<>();

        try {
            ArtistDao nativeArtistDao = new ArtistDao(activity);

            for(int i=65;i<=90;i++) {

                try {
                    if (nativeArtistDao.existsByLetter((char) i)) {
                        ListItem item;
                        item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                        musicalList.add(item);
                    }
                }catch (Exception ex2){
                    log.error(ex2.getMessage(),ex2);
                }
            }

            for(int i=48;i<=57;i++) {

                try {
                    if (nativeArtistDao.existsByLetter((char) i)) {
                        ListItem item;
                        item = new ListItem(2, String.valueOf((char) i), String.format(getString(R.string.opcaoListaPastaExistente), String.valueOf((char) i).toUpperCase()), ItemKind.pasta, i);
                        musicalList.add(item);
                    }
                }catch (Exception ex){
                    log.error(ex.getMessage(),ex);
                }
            }

            try {
                adapter = new ItemListAdapter2(this, musicalList,false,false, false, this, getString(R.string.tituloCantor));
            } catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

            this.setListAdapter(adapter);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getString(R.string.titulo_pastas));
                    loadingIcon.setVisibility(View.GONE);
                }
            });

            saveListState(musicalList, 0, getString(R.string.titulo_pastas), ItemKind.pasta);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * Builds the FULL root list of genres. Each base genre gets a row when a base artist has it;
     * otherwise the app.dao2 genre of the same name gets a row, with its own id, when a
     * dao.ArtistDao artist has it. A last row for the dropdown_todos name with a null id is added
     * when existsByGenre accepts that genre, and the list becomes the single root entry.
     */
    public void loadGenreList(){

        clearNavigation();

        // Clears the old list while the genres are queried.
        this.setListAdapter(null);

        List<ListItem> musicalList=new ArrayList<>();

        try{

            ArtistDao daoCantor = new ArtistDao(activity);
            dao.ArtistDao daoCantorExtra = new dao.ArtistDao(activity);

            GenreDao generoDao = new GenreDao(activity);
            app.dao2.GenreDao extraGenreDao = new app.dao2.GenreDao(activity);
            List<Genre> generos = (List<Genre>)generoDao.listAll();

            for(Genre genero: generos) {

                try {

                    // The base store is checked first and the extra store only when no base artist
                    // has the genre, so each base genre adds at most one row.
                    if(daoCantor.existsByGenre(genero))
                        musicalList.add(new ListItem(2, genero.getName(), genero.getName(), ItemKind.genero, genero.getId()));
                    else {
                        // The extra genre is found by the base genre's name; a genre that exists
                        // only in the extra store is not listed.
                        Genre extraGenre = extraGenreDao.findByName(genero.getName());
                        if (daoCantorExtra.existsByGenre(extraGenre))
                            musicalList.add(new ListItem(2, extraGenre.getName(), extraGenre.getName(), ItemKind.genero, extraGenre.getId()));
                    }

                }catch (Exception ex2){
                    log.error(ex2.getMessage(),ex2);
                }
            }

            // The dropdown_todos row carries a null id; onItemClick maps its id text "null" to no
            // selected genre, and ListLoadTask then queries with Genre(null, null).
            Genre todos = new Genre(null,this.getString(R.string.dropdown_todos));
            if(daoCantor.existsByGenre(todos))
                musicalList.add(new ListItem(2, todos.getName(), todos.getName(), ItemKind.genero,todos.getId()));

            try {
                adapter=new ItemListAdapter2(this, musicalList,false, false, false, this, getString(R.string.tituloCantor));
            } catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

            this.setListAdapter(adapter);

            // Cleared again right before the push, so the genre list is the only entry.
            clearNavigation();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getString(R.string.dropdown_genero));
                    loadingIcon.setVisibility(View.GONE);
                }
            });

            saveListState(musicalList,0,getString(R.string.dropdown_genero),ItemKind.genero);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * LIGHT version of the genre root: only base genres and the base ArtistDao are checked, with
     * the same dropdown_todos row and single root entry.
     */
    public void loadGenreListLight() {

        clearNavigation();

        this.setListAdapter(null);

        List<ListItem> musicalList=new ArrayList<>();

        try{

            ArtistDao daoCantor = new ArtistDao(activity);

            GenreDao generoDao = new GenreDao(activity);
            List<Genre> generos = (List<Genre>)generoDao.listAll();

            for(Genre genero: generos) {

                try {

                    if(daoCantor.existsByGenre(genero))
                        musicalList.add(new ListItem(2, genero.getName(), genero.getName(), ItemKind.genero, genero.getId()));

                }catch (Exception ex2){
                    log.error(ex2.getMessage(),ex2);
                }
            }

            Genre todos = new Genre(null,this.getString(R.string.dropdown_todos));
            if(daoCantor.existsByGenre(todos))
                musicalList.add(new ListItem(2, todos.getName(), todos.getName(), ItemKind.genero,todos.getId()));

            try {
                adapter=new ItemListAdapter2(this, musicalList,false, false, false, this, getString(R.string.tituloCantor));
            } catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

            this.setListAdapter(adapter);

            clearNavigation();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(getString(R.string.dropdown_genero));
                    loadingIcon.setVisibility(View.GONE);
                }
            });

            saveListState(musicalList,0,getString(R.string.dropdown_genero),ItemKind.genero);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }

    }

    /**
     * Pushes one navigation entry: the list, the row tapped in the previous list, the title and
     * the kind. The four stacks are parallel and are popped together by goBack and
     * reloadCurrentList, so every push goes through here to keep their depths equal.
     */
    public void saveListState(List musicalList, int position, String message, ItemKind type){
        NavigationStack.getInstance().pushSection(musicalList);
        NavigationStack.getInstance().pushId(position);
        NavigationStack.getInstance().pushName(message);
        NavigationStack.getInstance().pushType(type);
    }

    /**
     * Refreshes the current list after data changes. The entry below the top is shown at once, the
     * top entry is popped, and a ListLoadTask rebuilds the current list from its kind and the
     * selected id and pushes a fresh entry, so the depth ends where it started. Example: with
     * [letters, artists of B], the letters show briefly, the artists entry is popped, and the task
     * reloads folder B and pushes it again.
     */
    public void reloadCurrentList(){

        try {

            // With fewer than two entries the root is showing and nothing is reloaded.
            if (NavigationStack.getInstance().getSectionCount().intValue()>=2){

                List ultimaLista5 = NavigationStack.getInstance().getSection(NavigationStack.getInstance().getSectionCount().intValue() - 2);

                List<ListItem> boasVindas2 = ultimaLista5;

                // For a free plan without a recent purchase, ads are inserted into the interim
                // list using the two ad count preferences.
                if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
                    boasVindas2=CifraUtils.insertAds(boasVindas2, AppPreferences.getRecentLargeAdInitialitemsCount().intValue(), AppPreferences.getRecentLargeAdItemsCount().intValue());

                // Read before popping: the current list's title, reused for the rebuilt list.
                String message=NavigationStack.getInstance().peekName();

                // Same fourth-argument rule as goBack: true unless the restored list is the root.
                if(NavigationStack.getInstance().getSectionCount().intValue()>2)
                    adapter=new ItemListAdapter2(SongListFragment.this,boasVindas2,false,true, false, this, getString(R.string.tituloCantor));
                else
                    adapter=new ItemListAdapter2(SongListFragment.this,boasVindas2,false,false, false, this, getString(R.string.tituloCantor));

                setListAdapter(adapter);
                // The top id goes into lastPosition before the pop.
                lastPosition=NavigationStack.getInstance().peekId();

                NavigationStack.getInstance().popSection();

                NavigationStack.getInstance().popId();

                NavigationStack.getInstance().popName();

                ItemKind tipo = NavigationStack.getInstance().peekType();

                NavigationStack.getInstance().popType();

                // Folder and genre lists reload at row 0 with the generic loading title, and a
                // search runs again with its last filters. Other kinds keep the last clicked row
                // and their original title.
                if(tipo == ItemKind.pasta) {

                    // Folder and genre lists reload with the selected id, which onItemClick set to
                    // the character code or genre id.
                    new ListLoadTask(getContext(),NavigationStack.getInstance().getSelectedId(),tipo,0,0,null,null, getString(R.string.info_load_artista)).execute(null,null,null);

                } else if(tipo == ItemKind.genero){

                    new ListLoadTask(getContext(),NavigationStack.getInstance().getSelectedId(),tipo,0,0,null,null, getString(R.string.info_load_artista)).execute(null,null,null);

                } else if(tipo == null){

                    // An entry without a kind is a search result (filtrar_registro loads with a
                    // null kind), so the search runs again in mode 1 with the stored filters.
                    new ListLoadTask(getContext(),null,null,0,1,searchNomeFiltro,searchLetraFiltro,message).execute(null,null,null);

                } else {

                    // Other kinds reload with clickedPosition, the row tapped to open the list, so
                    // the rebuilt entry keeps it for goBack.
                    new ListLoadTask(getContext(),NavigationStack.getInstance().getSelectedId(),tipo,clickedPosition,0,null,null,message).execute(null,null,null);

                }
            }
        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }

    }

    /**
     * Wires the views and listeners, registers for broadcaster events, builds the root list for
     * the chosen display mode and edition, and in FULL posts the first-run navigation tip. super
     * is called last, after the setup, even when setup failed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try{
            this.activity=getActivity();

            // Undone in onDestroy; from here on update() receives broadcaster events.
            CifraEventBroadcaster.getInstance().addObserver(this);

            loadingIcon = (ImageView)rootView.findViewById(R.id.loadingIcon);
            loadingIcon.setVisibility(View.GONE);

            // The loading icon doubles as a back control: it cancels the pending toast and goes
            // back when at least two entries exist, otherwise hides itself.
            loadingIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(getToast(SongListFragment.this)!=null) {
                        getToast(SongListFragment.this).cancel();
                        setToast(SongListFragment.this, null);
                    }

                    if(NavigationStack.getInstance().getSectionCount().intValue()>=2) {
                        goBack();
                    } else
                        loadingIcon.setVisibility(View.GONE);
                }
            });

            // A new view starts with tips allowed.
            tipDisplayed=false;

            // The static title field is rebound to this instance's view.
            titleView = (TextView)rootView.findViewById(R.id.titleView);

            // Cancel leaves multi-select: the bar hides and the adapter leaves selection mode.
            this.btnCancelSelection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        getSelectionBar(SongListFragment.this).setVisibility(View.GONE);
                        adapter.setSelectionMode(false);
                    }catch (Exception ex){
                        log.error(ex.getMessage(),ex);
                    }
                }

            });

            // Download passes the adapter's selected items to CacheUpdateTask and hides the bar;
            // failures show erro8.
            btnDownload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        new CacheUpdateTask(getContext(),adapter.getSelectedItems()).execute(null,null,null);
                        getSelectionBar(SongListFragment.this).setVisibility(View.GONE);

                    }catch (Exception ex){
                        showToast(getString(R.string.erro8));
                        log.error(ex.getMessage(),ex);
                    }
                }
            });

            currentPosition = (TextView) rootView.findViewById(R.id.emptyText);

            currentPosition.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the empty-list activity configured in SettingsHolder;
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes those
                    // above it.
                    Intent intent = new Intent(activity, SettingsHolder.getInstance().get().getEmptyListActivity());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            Typeface typefaceSF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/san_francisco.otf");

            // In FULL the empty text starts hidden and the list container is laid out below the
            // anchor view with a 10 px top margin.
            if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                currentPosition.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.anchorView);
                layoutParams.setMargins(0, 10, 0, 0);
                containerLayout.setLayoutParams(layoutParams);
            }

            // Bold typeface from fonts/san_francisco.otf in the app's assets.
            titleView.setTypeface(typefaceSF, Typeface.BOLD);

            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(getToast(SongListFragment.this)!=null) {
                        getToast(SongListFragment.this).cancel();
                        setToast(SongListFragment.this, null);
                    }

                    if(NavigationStack.getInstance().getSectionCount().intValue()>=2){
                        goBack();
                    } else
                        loadingIcon.setVisibility(View.GONE);
                }
            });

            btnFloating = (ImageButton) rootView.findViewById(R.id.btnFloating);
            // Hidden until an artist's song list opens.
            btnFloating.setVisibility(View.GONE);

            btnFloating.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadCurrentCifras(true);
                }
            });

            // The preference chooses letter folders or genres as the root; for any other mode no
            // root list is built here.
            if (AppPreferences.getArtistDisplayMode(this.getActivity()) == ArtistDisplayMode.letra) {
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                    loadLetterList();
                else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                    loadLetterListLight();
            }else if(AppPreferences.getArtistDisplayMode(this.getActivity()) == ArtistDisplayMode.genero){
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                    loadGenreList();
                else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                    loadGenreListLight();
            }

            // The new thread only posts back through the handler made on the calling thread, so
            // the tip code runs there after the current work. The posted block shows the
            // navigation tip once, as recorded by its preference.
            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL){
                handler = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        getHandler(SongListFragment.this).post(new Runnable() {
                            @Override
                            public void run() {
                                if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                    if (AppPreferences.isShowNavigationTip(activity)) {
                                        tipShowing=true;

                                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                            NativeAdCache.getInstance().setEnabled(false);
                                        }

                                        Rect outRect = new Rect();
                                        getAnchorView(SongListFragment.this).getGlobalVisibleRect(outRect);
                                        // The navigation tip points 50 px right of the anchor's
                                        // left edge and 60 px below its top, e.g. left 20 and top
                                        // 200 give (70, 260).
                                        final ShowcaseView tip4 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(outRect.left+50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip4)).build();
                                        AppPreferences.setShowNavigationTip(false, activity);
                                        tip4.setHideOnTouchOutside(true);
                                        tip4.overrideButtonClick(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tipShowing=false;
                                                tip4.hide();

                                                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                    NativeAdCache.getInstance().setEnabled(true);
                                                }
                                            }
                                        });
                                    }
                                }else if( AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                    if (AppPreferences.isShowMainDrawerTip(activity)) {
                                        tipShowing=true;

                                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                            NativeAdCache.getInstance().setEnabled(false);
                                        }

                                        Point p2 = CifraUtils.getScreenSize(activity);
                                        final ShowcaseView showcaseView5 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(p2.x-30, 30)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip3)).build();
                                        AppPreferences.setShowMainDrawerTip(false, activity);
                                        showcaseView5.setButtonText(getString(R.string.botao_tip));

                                        showcaseView5.overrideButtonClick(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showcaseView5.hide();

                                                Rect outRect = new Rect();
                                                getAnchorView(SongListFragment.this).getGlobalVisibleRect(outRect);
                                                final ShowcaseView tip4 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(outRect.left+50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip4)).build();
                                                AppPreferences.setShowNavigationTip(false, activity);
                                                tip4.setHideOnTouchOutside(true);
                                                tip4.overrideButtonClick(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tip4.hide();
                                                        tipShowing=false;
                                                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                            NativeAdCache.getInstance().setEnabled(true);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }

        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request code 0 is used by every song screen started from this fragment; when it reports an
     * edit through the alterouCifra extra, the current list is rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Any result without alterouCifra set to true leaves the list as it is.
            boolean resultado = data.getBooleanExtra("alterouCifra",false);
            if (resultado)
                reloadCurrentList();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets the shared NavigationStack; the root builders call it before pushing their list.
     */
    public void clearNavigation(){
        NavigationStack.getInstance().reset();
    }

    /**
     * Back key handling for the host: cancels the pending toast, then goes back one level, or at
     * the root runs LogoutTask. Returns true for any key code and false only when handling back
     * throws. The simular_back_lista event calls it with a null KeyEvent, which this method does
     * not read.
     */
    public boolean handleBack(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){

            try{

                if(toast!=null) {
                    toast.cancel();
                    toast = null;
                }

                // Two or more entries: go back a level; otherwise the root is showing.
                if(NavigationStack.getInstance().getSectionCount().intValue()>=2) {
                    this.goBack();
                } else {
                    new LogoutTask(this.getActivity()).execute(null,null,null);
                }

            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
                return false;
            }
        }

        return true;
    }

    /**
     * Reuses one Toast: when none exists it is created, and every call sets the new text and
     * duration and shows that same object.
     */
    public void showToast(String str){
        if(toast==null){
            toast=Toast.makeText(this.getActivity(), str, Toast.LENGTH_LONG);
        }

        toast.setText(str);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops receiving broadcaster events and frees the native ad; errors are logged so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            // Paired with addObserver in onActivityCreated so a destroyed fragment is no longer
            // called.
            CifraEventBroadcaster.getInstance().deleteObserver(this);

            if (nativeAd != null)
                nativeAd.destroy();

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
        super.onDestroy();
    }

    /**
     * Inflates the list layout and binds the views that onActivityCreated later uses. On failure
     * it logs and returns null, so the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated without a parent view group.
            rootView=inflater.inflate(R.layout.songList,null);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

            btnDownload=(Button)rootView.findViewById(R.id.btnDownload);
            btnCancelSelection=(Button)rootView.findViewById(R.id.btnCancelSelection);

            selectionBar = (LinearLayout) rootView.findViewById(R.id.selectionBar);
            selectionBar.setVisibility(View.GONE);

            // Vertical dividers between rows use R.drawable.divider.
            DividerItemDecoration divider = new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL);
            divider.setDrawable(ContextCompat.getDrawable(this.getActivity().getBaseContext(), R.drawable.divider));

            recyclerView.addItemDecoration(divider);

            containerLayout = (RelativeLayout)rootView.findViewById(R.id.containerLayout);
            anchorView = (ImageView)rootView.findViewById(R.id.anchorView);

            return rootView;

        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Reacts to CifraEventBroadcaster events; data must be an ActionEvent whose targets list holds
     * each type's arguments. The cast happens before the source check, so other data throws and is
     * only logged. Types without a case fall to the default and are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

        try {

            final ActionEvent actionEvent=(ActionEvent)data;

            if(observable instanceof CifraEventBroadcaster) {

                switch (actionEvent.getType()) {

                    case exibir_dica_inicial:

                        // Same first-run tip as in onActivityCreated, for either edition: a
                        // handler is made on the thread delivering the event and the tip code is
                        // posted to it. FULL shows the navigation tip; LIGHT first shows a drawer
                        // tip near the top-right corner of the screen and then the navigation tip,
                        // each only while its preference allows.
                        handler = new Handler();
                        new Thread(new Runnable() {
                            public void run() {
                                getHandler(SongListFragment.this).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if( AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                            if (AppPreferences.isShowNavigationTip(activity)) {
                                                tipShowing=true;

                                                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                    NativeAdCache.getInstance().setEnabled(false);
                                                }

                                                Rect outRect = new Rect();
                                                getAnchorView(SongListFragment.this).getGlobalVisibleRect(outRect);
                                                final ShowcaseView tip4 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(outRect.left+50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip4)).build();
                                                tip4.setHideOnTouchOutside(true);
                                                tip4.overrideButtonClick(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tipShowing=false;
                                                        tip4.hide();

                                                        if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                            NativeAdCache.getInstance().setEnabled(true);
                                                        }
                                                    }
                                                });

                                                AppPreferences.setShowNavigationTip(false, activity);
                                            }
                                        }else if( AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                            if (AppPreferences.isShowMainDrawerTip(activity)) {
                                                tipShowing=true;

                                                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                    NativeAdCache.getInstance().setEnabled(false);
                                                }

                                                Point p2 = CifraUtils.getScreenSize(activity);
                                                // The drawer tip sits 30 px in from the right edge
                                                // and 30 px down: a screen 1080 px wide gives (1050,
                                                // 30).
                                                final ShowcaseView showcaseView5 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(p2.x-30, 30)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip3)).build();
                                                AppPreferences.setShowMainDrawerTip(false, activity);
                                                showcaseView5.setButtonText(getString(R.string.botao_tip));

                                                showcaseView5.overrideButtonClick(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        showcaseView5.hide();

                                                        Rect outRect = new Rect();
                                                        getAnchorView(SongListFragment.this).getGlobalVisibleRect(outRect);
                                                        final ShowcaseView tip4 = new ShowcaseView.Builder(activity).setTarget(new PointTarget(outRect.left+50, outRect.top+60)).setContentTitle(getString(R.string.info_tips)).setContentText(getString(R.string.texto_tip4)).build();
                                                        AppPreferences.setShowNavigationTip(false, activity);

                                                        tip4.setHideOnTouchOutside(true);
                                                        tip4.overrideButtonClick(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                tipShowing=false;
                                                                tip4.hide();
                                                                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                                                                    NativeAdCache.getInstance().setEnabled(true);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });

                                            }
                                        }
                                    }
                                });
                            }
                        }).start();

                        break;
                    // Marks the request as failed so CifraDownloadTask's wait loop ends and its
                    // download returns null.
                    case volley_on_error_response:
                        volleyError=true;
                        CifraUtils.showToast(getString(R.string.erro_completar_assinatura),activity);
                        break;

                    // The server rejected the session: the wait loop is released through the error
                    // flag, both shared dialogs are closed, and then either login is restarted for
                    // a known user or the user is asked whether to open ActivityLogin.
                    case usuario_nao_autenticado:

                        volleyError=true;

                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // A stored user lets LoginController retry the login; without one the user
                        // chooses whether to open the login screen.
                        if(UserSession.getInstance().getUser()!=null){
                            LoginController.getInstance().startLogin(activity);
                        }else {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.drawable.appIcon);
                            builder.setTitle(activity.getString(R.string.alerta));
                            builder.setMessage(activity.getString(R.string.msgUsuarioNaoAutenticado));

                            builder.setPositiveButton(activity.getString(R.string.botao_sim), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        dialog.dismiss();
                                        Intent intent = new Intent(activity,ActivityLogin.class);
                                        startActivity(intent);
                                    } catch (Exception ex2) {
                                        log.error(ex2.getMessage(), ex2);
                                    }
                                }
                            });

                            builder.setNegativeButton(activity.getString(R.string.botao_nao), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.setIcon(R.drawable.appIcon);
                            builder.setCancelable(false);
                            builder.show();
                        }
                        break;

                    // Yes in showUpdateSongsDialog leads here: download the selected artist's
                    // chords and reload when done.
                    case atualizar_musicas_artista:
                        downloadCurrentCifras(true);
                        break;
                    case simular_back_lista:
                        this.handleBack(KeyEvent.KEYCODE_BACK, null);
                        break;
                    // Targets are [artist id, ItemKind].
                    case carregar_musica_artista:
                        loadArtistSongs((Integer)actionEvent.getTargets().get(0),(ItemKind)actionEvent.getTargets().get(1));
                        break;
                    // The list is stored before busy is cleared, since the waiting task reads it
                    // as soon as it sees busy become false.
                    case volley_cifras_by_artista:
                        this.cifrasByArtist=(List)actionEvent.getTargets().get(0);
                        volleyBusy=false;
                        break;
                    // Targets are [name filter, letra filter]; both are kept for
                    // reloadCurrentList, and the search runs in mode 1 with a null kind, so its
                    // stack entry has no kind.
                    case filtrar_registro:
                        String artistaFiltro= actionEvent.getTargets().get(0).toString();
                        String letraFiltro= actionEvent.getTargets().get(1).toString();
                        searchNomeFiltro = artistaFiltro;
                        searchLetraFiltro = letraFiltro;
                        btnFloating.setVisibility(View.GONE);
                        // Results get the info_resultado_pesquisa title, and the download button
                        // stays hidden since the results are not one artist's songs.
                        new ListLoadTask(getContext(),null,null,0,1,artistaFiltro,letraFiltro, getString(R.string.info_resultado_pesquisa)).execute(null,null,null);
                        break;
                    // Rebuilds the current list in place.
                    case atualizar_exibicao_atual:
                        reloadCurrentList();
                        break;
                    // Reloads only when the event's artist id (target 0) equals the selected
                    // artist.
                    case refresh_artista_atual:

                        // Without a selection no artist list is showing, so the event is ignored.
                        if(NavigationStack.getInstance().getSelectedId()!=null){
                            Integer codigo= (Integer)actionEvent.getTargets().get(0);
                            if(NavigationStack.getInstance().getSelectedId().equals(codigo)){
                                reloadCurrentList();
                            }
                        }

                        break;
                    // Target 0 is the edited song's Artist; the list reloads only when it is the
                    // selected one.
                    case editar_cifra:
                        if(NavigationStack.getInstance().getSelectedId()!=null){

                            Artist artista= (Artist)actionEvent.getTargets().get(0);
                            if(NavigationStack.getInstance().getSelectedId().equals(artista.getId())){
                                reloadCurrentList();
                            }
                        }
                        break;

                    // Back to a fresh root list: navigation is reset, the root for the current
                    // display mode is rebuilt and the download button hidden. ListLoadTask
                    // broadcasts this type when its load fails.
                    case atualizar_lista:
                        NavigationStack.getInstance().reset();

                        // Same root choice as onActivityCreated.
                        if (AppPreferences.getArtistDisplayMode(this.getActivity()) == ArtistDisplayMode.letra) {

                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                                loadLetterList();
                            else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                                loadLetterListLight();

                        }else if(AppPreferences.getArtistDisplayMode(this.getActivity()) == ArtistDisplayMode.genero){
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                                loadGenreList();
                            else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                                loadGenreListLight();
                        }

                        btnFloating.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

    /**
     * Downloads chords for the artist selected in NavigationStack, passing the kind of the top
     * stack entry so CifraDownloadTask knows which store holds that artist; without a selection
     * nothing happens.
     */
    public void downloadCurrentCifras(boolean atualizarAoCompletar){

        try{
            if(NavigationStack.getInstance().getSelectedId()!=null)
                new CifraDownloadTask(this.getActivity(),NavigationStack.getInstance().getSelectedId(),NavigationStack.getInstance().peekType(),atualizarAoCompletar).execute(null,null,null);

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
            showToast(getString(R.string.erro7));
        }
    }

    /**
     * Downloads an artist's chords from the server and saves the ones not yet stored. The
     * constructor resets the shared flags; onPreExecute checks the network, resolves the artist
     * name, opens the progress dialog and enqueues the request; doInBackground waits for update()
     * to signal the response and saves through the LIGHT or FULL path; onPostExecute closes the
     * dialogs and reports the saved names.
     */
    public class CifraDownloadTask extends AsyncTask{

        private Integer codigo;
        private Context context;
        private ItemKind tipo;
        private String mensagem;
        private boolean atualizar;
        /**
         * Names saved in this run; onPostExecute reports this field, so names saved before a
         * failure are still reported.
         */
        private List resultados;

        private CifraDownloadTask(Context context, Integer codigo, ItemKind tipo, boolean atualizar) {
            this.context = context;
            this.codigo = codigo;
            this.tipo = tipo;
            this.atualizar = atualizar;

            // Busy is set before the request is enqueued so the wait loop cannot pass before the
            // response arrives, and any error left from an earlier request is cleared.
            setVolleyBusy(true);
            setVolleyError(false);
            setLoadingDialog(null);
        }

        @Override
        protected void onPreExecute() {
            try {

                // Offline: an alert is shown and the task is cancelled before anything is
                // enqueued.
                if (!CifraUtils.isNetworkAvailable(context)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(R.drawable.appIcon);
                    builder.setTitle(getString(R.string.msgOffline2));
                    builder.setMessage(getString(R.string.msgOffline))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.show();
                    cancel(true);
                    return;
                }
            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

            // The constructor cleared loadingDialog, so this branch runs unless another path set
            // it in between.
            if(getLoadingDialog()==null) {
                try {

                    // The artist name that filters the request: LIGHT reads the base store; FULL
                    // reads the base store for artist and song kinds and dao.ArtistDao for their
                    // extra kinds. For any other kind the name stays null.
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT){
                        ArtistDao artistDao = new ArtistDao(context);
                        mensagem = artistDao.findArtistById(codigo).getName();

                    }else if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        if (tipo == ItemKind.artista) {
                            ArtistDao artistDao = new ArtistDao(context);
                            mensagem = artistDao.findArtistById(codigo).getName();

                        } else if (tipo == ItemKind.artista_extra) {
                            dao.ArtistDao artistExtraDao = new dao.ArtistDao(context);
                            mensagem = artistExtraDao.findById(codigo).getName();

                        } else if (tipo == ItemKind.musica) {
                            ArtistDao artistDao = new ArtistDao(context);
                            mensagem = artistDao.findArtistById(codigo).getName();

                        } else if (tipo == ItemKind.musica_extra) {
                            dao.ArtistDao artistExtraDao = new dao.ArtistDao(context);
                            mensagem = artistExtraDao.findById(codigo).getName();
                        }
                    }

                    // A loading dialog set by another path is closed before the progress dialog
                    // opens.
                    if(getLoadingDialog() != null) {
                        getLoadingDialog().dismiss();
                        setLoadingDialog(null);
                    }


                    // Any earlier progress dialog is closed before a new one replaces it in the
                    // shared field.
                    if(getProgressDialog() != null) {
                        getProgressDialog().dismiss();
                        setProgressDialog(null);
                    }

                    setProgressDialog(new ProgressDialog(context));
                    getProgressDialog().setMessage(String.format(getString(R.string.info_baixando_musicas), mensagem));
                    getProgressDialog().setTitle(getString(R.string.msgAguarde));
                    getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    getProgressDialog().setCancelable(false);
                    // Max stays 0 until the chords arrive; the save paths set it to the number of
                    // version groups.
                    getProgressDialog().setMax(0);
                    getProgressDialog().show();

                    // The request carries the user's token and the artist name; the response comes
                    // back as a volley_cifras_by_artista or error event handled in update().
                    TokenFiltro filtro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), mensagem);
                    ControlaVolley.getInstance().enqueueCifrasByNomeArtista(filtro,context);

                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        }

        @Override
        protected Object doInBackground(Object... objects) {

            try {

                // wait until the request answers or fails
                while(isVolleyBusy() && !isVolleyError()) {
                    try {
                        // Polls every 50 ms; the loop has no time limit and ends only when
                        // update() clears the busy flag or sets the error flag.
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        log.error(ex.getMessage(),ex);
                    }
                }

                // On error resultados stays null, so the result dialog shows the no-chords
                // message.
                if(isVolleyError())
                    return null;

                // The list read here was set by update() before it cleared the busy flag.
                if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
                    return downloadLightCifras(getCifrasByArtist(SongListFragment.this));
                else if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
                    return downloadFullCifras(getCifrasByArtist(SongListFragment.this));


            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }
            return null;
        }

        /**
         * LIGHT save into the base stores. The genre is created when missing, and the artist is
         * created, or its genre updated when the response has one. Chords are grouped by
         * CifraUtils.groupCifrasByKey and each version not already among the artist's song names
         * is saved as a download song with its chord. Returns the saved names, or null for a null
         * or empty list or on failure.
         */
        private List downloadLightCifras(List cifras){

            if(cifras==null)
                return null;

            try {

                if(cifras.size()==0)
                    return null;

                getProgressDialog().setMax(cifras.size());

                resultados = new ArrayList();

                ArtistDao artistDao = new ArtistDao(context);

                // Artist, letter and genre come from the first chord only, matching the single
                // artist name the request was made for.
                String artistName = ((Cifra) cifras.get(0)).getMusica().getArtista().getNome();
                String artistLetra = ((Cifra) cifras.get(0)).getMusica().getArtista().getLetra();

                String genreName = (((Cifra) cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra) cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Genre genero = null;

                // A genre missing from GenreDao is inserted so the artist can refer to it.
                if (genreName != null) {
                    GenreDao genreDAO = new GenreDao(context);
                    genero = genreDAO.findByName(genreName);

                    if (genero == null) {
                        genero = new Genre(null,genreName);
                        genreDAO.insert(genero);
                    }
                }

                // The artist is matched by name in the base store.
                Artist cantor = artistDao.findArtistByName(artistName);
                if (cantor == null) {

                    cantor = new Artist();
                    cantor.setName(artistName);
                    cantor.setLetter(artistLetra);
                    cantor.setGenre(genero);
                    artistDao.insertArtist(cantor);

                } else if(genero!=null){
                    cantor.setGenre(genero);
                    artistDao.updateArtist(cantor);
                }

                SongDao songDao = new SongDao(context);
                // Names of the songs already stored for the artist, read once before the loop.
                List musicasArtista = songDao.getSongNamesByArtist(cantor);

                ChordDao cifraDao = new ChordDao(context);

                // When a group holds several versions they are named with nomeCifraExtendido and a
                // 1-based index: three versions give indexes 1, 2 and 3, and a single version
                // keeps the plain song name.
                List<List>agrupado = CifraUtils.groupCifrasByKey(cifras);

                getProgressDialog().setMax(agrupado.size());
                int progresso=0;

                for(int i=0;i<agrupado.size();i++){

                    // Progress counts groups, not chords: 5 chords in 3 groups move the bar
                    // through 1, 2 and 3.
                    progresso++;
                    getProgressDialog().setProgress(progresso);

                    List cifrasAgrupadas = agrupado.get(i);

                    for(int j=0;j<cifrasAgrupadas.size();j++){

                        Cifra cifra=(Cifra)cifrasAgrupadas.get(j);
                        String musicName=cifra.getMusica().getNome();

                        if(cifrasAgrupadas.size()>1)
                            musicName = String.format(getString(R.string.nomeCifraExtendido), musicName, j+1);

                        // The formatted name is compared with the stored names, so a version
                        // already saved is skipped.
                        if(!musicasArtista.contains(musicName)) {
                            Song musica = new Song();
                            musica.setArtist(cantor);
                            musica.setName(musicName);
                            musica.setKind(SongKind.download);

                            // The song is inserted before its chord, which is built from that same
                            // Song object.
                            songDao.insertSong(musica);

                            Chord cifraBanco = new Chord(null,musica,cifra.getAfinacao(),cifra.getCapo(),cifra.getTom(),cifra.getCifra());
                            cifraDao.insertChord(cifraBanco);

                            resultados.add(musicName);
                        }
                    }
                }

                return resultados;

            }catch (Exception ex){
                // A failure shows erro_baixar_cifra and returns null, but names added to
                // resultados before it stay there for onPostExecute.
                log.error(ex.getMessage(),ex);
                CifraUtils.showToast(getString(R.string.erro_baixar_cifra), context);
            }
            return null;
        }

        /**
         * FULL save into the extra stores: dao.ArtistDao, app.dao2.SongDao, app.dao2.ChordDao and
         * app.dao2.GenreDao. The genre and the extra artist are created when missing, the artist
         * with an access count of 0; an existing extra artist is left unchanged. Grouping, naming
         * and progress follow the LIGHT path.
         */
        private List downloadFullCifras(List cifras){

            if(cifras==null)
                return null;

            try{

                if(cifras.size()==0)
                    return null;

                ArtistDao artistDao = new ArtistDao(context);

                dao.ArtistDao cantorExtraDao = new dao.ArtistDao(context);
                app.dao2.SongDao musicaExtraDao = new app.dao2.SongDao(context);

                app.dao2.GenreDao genreExtraDao = new app.dao2.GenreDao(context);

                String artistName=((Cifra)cifras.get(0)).getMusica().getArtista().getNome();

                String nomeLetra=((Cifra)cifras.get(0)).getMusica().getArtista().getLetra();
                String genreName=(((Cifra)cifras.get(0)).getMusica().getArtista().getGenero() == null) ? null : ((Cifra)cifras.get(0)).getMusica().getArtista().getGenero().getNome();

                Genre genero=null;

                resultados = new ArrayList();

                artistDao.findArtistByName(artistName);
                // The extra artist is matched by name.
                Artist cantorExtra=cantorExtraDao.findByName(artistName);

                if(genreName!=null) {
                    genero = genreExtraDao.findByName(genreName);

                    if (genero == null) {
                        genero = new Genre(null,genreName);
                        genreExtraDao.insert(genero);
                    }
                }

                if (cantorExtra == null) {
                    cantorExtra = new Artist();
                    cantorExtra.setName(artistName);
                    cantorExtra.setLetter(nomeLetra);
                    cantorExtra.setGenre(genero);
                    cantorExtra.setAccessCount(0);
                    cantorExtraDao.insertArtist(cantorExtra);
                }

                new SongDao(context);
                // Same grouping as the LIGHT path.
                List<List>agrupado = CifraUtils.groupCifrasByKey(cifras);
                // Existing names come from CifraUtils.listCifraVersions for this artist name. The same
                // formatted-name check as in the LIGHT path decides what is skipped.
                List<String>cifrasExistentes = CifraUtils.listCifraVersions(artistName,context);

                getProgressDialog().setMax(agrupado.size());
                int progresso=0;

                for(int i=0;i<agrupado.size();i++){

                    progresso++;
                    getProgressDialog().setProgress(progresso);

                    List cifrasAgrupadas = agrupado.get(i);

                    for(int j=0;j<cifrasAgrupadas.size();j++){
                        Cifra cifra=(Cifra)cifrasAgrupadas.get(j);
                        String nomeMusica=cifra.getMusica().getNome();

                        if(cifrasAgrupadas.size()>1)
                            nomeMusica = String.format(getString(R.string.nomeCifraExtendido), nomeMusica, j+1);

                        // Skips names that listCifraVersions returned for this artist.
                        if(!cifrasExistentes.contains(nomeMusica)) {
                            Song musica = new Song();
                            musica.setArtist(cantorExtra);
                            musica.setName(nomeMusica);
                            musica.setKind(SongKind.download);

                            musicaExtraDao.insert(musica);
                            app.dao2.ChordDao cifraDao2 = new app.dao2.ChordDao(context);
                            Chord cifraBanco = new Chord(null,musica,cifra.getAfinacao(),cifra.getCapo(), cifra.getTom(), cifra.getCifra());
                            cifraDao2.saveChord(cifraBanco);

                            resultados.add(nomeMusica);
                        }
                    }
                }

                return resultados;

            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
                CifraUtils.showToast(getString(R.string.erro_baixar_cifra), context);
            }
            return null;
        }

        /**
         * Closes both shared dialogs and reports through showDownloadResult. It passes the
         * resultados field rather than the returned value; the two match except after a failure,
         * where the return value is null and resultados keeps the names saved before it.
         */
        @Override
        protected void onPostExecute(Object objeto) {

            if(getLoadingDialog() != null) {
                getLoadingDialog().dismiss();
                setLoadingDialog(null);
            }

            if(getProgressDialog() != null) {
                getProgressDialog().dismiss();
                setProgressDialog(null);
            }

            showDownloadResult(resultados,mensagem,atualizar);
        }
    }

    /**
     * Deletes the row's artist or song in the background, together with what refers to it. Kind
     * and edition pick the stores; setlist entries, favorites and recents are removed before the
     * song or artist row. The three flags record which views lost entries so the matching refresh
     * events are posted once at the end, and the list is reloaded afterwards in every case.
     */
    public class AddToListTask extends AsyncTask{

        private Integer posicao;
        private ItemListAdapter2 adapter;
        private String mensagem;
        private Context context;
        /**
         * This task's own dialog, separate from the fragment's static progressDialog; shown with
         * the msgRemover text while the task runs.
         */
        private androidx.appcompat.app.AlertDialog progressDialog;

        private AddToListTask(ItemListAdapter2 adapter, Integer posicao, Context context){
            this.adapter=adapter;
            this.posicao=posicao;
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = CifraUtils.showCustomDialog(getString(R.string.msgRemover), getString(R.string.msgAguarde), getLayoutInflater(), this.context);
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {

                boolean sucesso1 = false;
                boolean sucesso2 = false;
                boolean sucesso3 = false;

                if (adapter.getItemCount() > 0) {

                    ListItem item = (ListItem) adapter.getItemAt(posicao);

                    // LIGHT artist: its NativaRegistro entry goes first, then each of its songs
                    // with setlist links, LightCifraStorage entry and recent, then the artist.
                    if (item.getKind() == ItemKind.artista && AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                        ArtistDao artistDao = new ArtistDao(context);
                        Artist cantor = artistDao.findArtistById(item.getCount());

                        NativaRegistro nativaReg = new NativaRegistro(context);
                        // The registration is deleted only if present, and sucesso2 then records
                        // that artist views changed.
                        if (nativaReg.exists(cantor.getId())) {
                            nativaReg.delete(nativaReg.findByArtist(cantor.getId()));
                            sucesso2 = true;
                        }

                        SongDao cifraDao = new SongDao(context);
                        RepertorioMusicaDao songSetlistDao = new RepertorioMusicaDao(context);
                        LightCifraStorage musicLightDao = new LightCifraStorage(context);
                        RecentDao recentesLightDao = new RecentDao(context);

                        List<Song> cifras = cifraDao.getSongsByArtist(cantor);
                        for (Song cifra2 : cifras) {

                            songSetlistDao.deleteByMusica(cifra2.getId());

                            if (musicLightDao.exists(cifra2.getId())) {
                                musicLightDao.delete(musicLightDao.findBySong(cifra2.getId()));
                                sucesso1 = true;
                            }

                            RecentItem recenteLight = recentesLightDao.getRecentBySong(cifra2);
                            if (recenteLight != null) {
                                recentesLightDao.deleteRecent(recenteLight);
                                sucesso3 = true;
                            }

                            // Links go before deleteSong so no setlist, light storage or recent
                            // entry is left for a removed song.
                            cifraDao.deleteSong(cifra2);
                        }

                        artistDao.deleteArtist(cantor);

                    } else if (item.getKind() == ItemKind.artista && AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        // FULL artist: an extra artist with the same name is removed first with
                        // its extra songs and their extra-source links, then the base artist with
                        // its songs and nativa-source links.
                        ArtistDao artistaDao = new ArtistDao(context);
                        Artist cantorBase = artistaDao.findArtistById(item.getCount());
                        dao.ArtistDao cantorExtraDao=new dao.ArtistDao(context);
                        Artist cantorExtra = cantorExtraDao.findByName(cantorBase.getName());

                        // Without a same-named extra artist only the base side is removed.
                        if(cantorExtra!=null) {

                            FavoriteArtistDao artistaFavoritoDao = new FavoriteArtistDao(context);
                            if(artistaFavoritoDao.exists(cantorExtra.getId(),SourceType.extra)){
                                artistaFavoritoDao.delete(artistaFavoritoDao.findByIdAndType(cantorExtra.getId(), SourceType.extra));
                                sucesso2=true;
                            }

                            app.dao2.SongDao musicaExtraDao = new app.dao2.SongDao(context);
                            SetlistDao musicaSetlistDao = new SetlistDao(context);
                            FavoriteMusicDao musicaFavoritaDao = new FavoriteMusicDao(context);
                            app.dao2.RecentDao musicaRecenteDao = new app.dao2.RecentDao(context);

                            List<Song> cifras = musicaExtraDao.listByArtist(cantorExtra);
                            for (Song cifra : cifras) {

                                // Setlist links of each extra song are removed with the extra
                                // source.
                                musicaSetlistDao.removeByMusicAndType(cifra.getId(), SourceType.extra);

                                if(musicaFavoritaDao.exists(cifra.getId(),SourceType.extra)) {
                                    musicaFavoritaDao.delete(musicaFavoritaDao.findByIdAndType(cifra.getId(), SourceType.extra));
                                    sucesso1=true;
                                }

                                RecentItem cifraRecente = musicaRecenteDao.findByMusicAndType(cifra.getId(),SourceType.extra);
                                if(cifraRecente!=null) {
                                    musicaRecenteDao.delete(cifraRecente);
                                    sucesso3 = true;
                                }

                                musicaExtraDao.delete(cifra);
                            }

                            cantorExtraDao.deleteArtist(cantorExtra);
                        }

                        // The base artist's favorite is looked up with the nativa source.
                        FavoriteArtistDao artistaFavoritoDao = new FavoriteArtistDao(context);
                        if(artistaFavoritoDao.exists(cantorBase.getId(),SourceType.nativa)){
                            artistaFavoritoDao.delete(artistaFavoritoDao.findByIdAndType(cantorBase.getId(), SourceType.nativa));
                            sucesso2=true;
                        }

                        SetlistDao musicaSetlistDao=new SetlistDao(context);
                        FavoriteMusicDao musicaFavoritaDao = new FavoriteMusicDao(context);
                        app.dao2.RecentDao musicaRecenteDao = new app.dao2.RecentDao(context);

                        SongDao musicaBaseDao=new SongDao(context);
                        List<Song> cifras2 = musicaBaseDao.getSongsByArtist(cantorBase);
                        for (Song cifra : cifras2) {

                            musicaSetlistDao.removeByMusicAndType(cifra.getId(), SourceType.nativa);

                            if(musicaFavoritaDao.exists(cifra.getId(),SourceType.nativa)) {
                                musicaFavoritaDao.delete(musicaFavoritaDao.findByIdAndType(cifra.getId(), SourceType.nativa));
                                sucesso1=true;
                            }

                            RecentItem cifraRecente = musicaRecenteDao.findByMusicAndType(cifra.getId(),SourceType.nativa);
                            if(cifraRecente!=null) {
                                musicaRecenteDao.delete(cifraRecente);
                                sucesso3 = true;
                            }

                            musicaBaseDao.deleteSong(cifra);
                        }

                        artistaDao.deleteArtist(cantorBase);

                    } else if (item.getKind() == ItemKind.artista_extra) {

                        // Extra artist: its extra-source favorite, then each extra song with
                        // setlist, favorite and recent links, then the artist.
                        dao.ArtistDao cantorExtraDao=new dao.ArtistDao(context);
                        Artist cantor = cantorExtraDao.findById(item.getCount());

                        FavoriteArtistDao artistaFavoritoDao = new FavoriteArtistDao(context);
                        if(artistaFavoritoDao.exists(cantor.getId(),SourceType.extra)){
                            artistaFavoritoDao.delete(artistaFavoritoDao.findByIdAndType(cantor.getId(), SourceType.extra));
                            sucesso2=true;
                        }

                        app.dao2.SongDao cifraDao = new app.dao2.SongDao(context);
                        SetlistDao songSetlistDao = new SetlistDao(context);
                        FavoriteMusicDao musicFavoriteDao = new FavoriteMusicDao(context);
                        app.dao2.RecentDao recentesDao = new app.dao2.RecentDao(context);

                        List<Song> cifras = cifraDao.listByArtist(cantor);
                        for (Song cifra : cifras) {

                            songSetlistDao.removeByMusicAndType(cifra.getId(), SourceType.extra);

                            if(musicFavoriteDao.exists(cifra.getId(),SourceType.extra)) {
                                musicFavoriteDao.delete(musicFavoriteDao.findByIdAndType(cifra.getId(), SourceType.extra));
                                sucesso1=true;
                            }

                            RecentItem cifraRecente = recentesDao.findByMusicAndType(cifra.getId(),SourceType.extra);
                            if(cifraRecente!=null) {
                                recentesDao.delete(cifraRecente);
                                sucesso3 = true;
                            }

                            cifraDao.delete(cifra);
                        }

                        cantorExtraDao.deleteArtist(cantor);

                    } else if(item.getKind() == ItemKind.musica_extra){

                        // Extra song: its favorite, setlist and recent links with the extra
                        // source, then the song.
                        app.dao2.SongDao cifraDao = new app.dao2.SongDao(context);
                        SetlistDao songSetlistDao = new SetlistDao(context);
                        FavoriteMusicDao musicFavoriteDao = new FavoriteMusicDao(context);
                        app.dao2.RecentDao recentesDao = new app.dao2.RecentDao(context);
                        Song cifra = cifraDao.findById(item.getCount());

                        if(musicFavoriteDao.exists(cifra.getId(),SourceType.extra)) {
                            musicFavoriteDao.delete(musicFavoriteDao.findByIdAndType(cifra.getId(), SourceType.extra));
                            sucesso1=true;
                        }

                        songSetlistDao.removeByMusicAndType(cifra.getId(), SourceType.extra);

                        RecentItem cifraRecente = recentesDao.findByMusicAndType(cifra.getId(),SourceType.extra);
                        if(cifraRecente!=null) {
                            recentesDao.delete(cifraRecente);
                            sucesso3 = true;
                        }

                        cifraDao.delete(cifra);

                    } else if(item.getKind() == ItemKind.musica && AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT){

                        // LIGHT base song: LightCifraStorage entry, setlist links and recent, then
                        // the song.
                        SongDao cifraBaseDao = new SongDao(context);
                        RepertorioMusicaDao songSetlistDao = new RepertorioMusicaDao(context);
                        LightCifraStorage musicLightDao = new LightCifraStorage(context);
                        RecentDao recentesLightDao = new RecentDao(context);
                        Song cifraLight= cifraBaseDao.getSong(item.getCount());

                        if(musicLightDao.exists(cifraLight.getId())) {
                            musicLightDao.delete(musicLightDao.findBySong(cifraLight.getId()));
                            sucesso1=true;
                        }

                        songSetlistDao.deleteByMusica(cifraLight.getId());

                        RecentItem recenteLight = recentesLightDao.getRecentBySong(cifraLight);
                        if(recenteLight!=null) {
                            recentesLightDao.deleteRecent(recenteLight);
                            sucesso3 = true;
                        }

                        cifraBaseDao.deleteSong(cifraLight);

                    }else if (item.getKind() == ItemKind.musica && AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                        // FULL base song: the same cleanup with the nativa source.
                        SetlistDao musicaSetlistDao=new SetlistDao(context);
                        FavoriteMusicDao musicaFavoritaDao = new FavoriteMusicDao(context);
                        app.dao2.RecentDao musicaRecenteDao = new app.dao2.RecentDao(context);

                        SongDao musicaBaseDao=new SongDao(context);
                        Song cifraBase = musicaBaseDao.getSong(item.getCount());

                        musicaSetlistDao.removeByMusicAndType(cifraBase.getId(), SourceType.nativa);

                        if(musicaFavoritaDao.exists(cifraBase.getId(),SourceType.nativa)) {
                            musicaFavoritaDao.delete(musicaFavoritaDao.findByIdAndType(cifraBase.getId(), SourceType.nativa));
                            sucesso1=true;
                        }

                        RecentItem cifraRecente = musicaRecenteDao.findByMusicAndType(cifraBase.getId(),SourceType.nativa);
                        if(cifraRecente!=null) {
                            musicaRecenteDao.delete(cifraRecente);
                            sucesso3 = true;
                        }

                        musicaBaseDao.deleteSong(cifraBase);
                    }
                }

                // sucesso1 means a song favorite or light entry was removed, sucesso2 an artist
                // favorite or registration, sucesso3 a recent; each refresh event is posted at
                // most once.
                if(sucesso1)
                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);

                if(sucesso2)
                    AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);

                if(sucesso3)
                    CifraEventBroadcaster.getInstance().broadcast(EventType.forcar_refresh_recente);

            }catch (Exception ex){
                // doInBackground runs off the main thread, so the error toast is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.erro8));
                    }
                });
                log.error(ex.getMessage(),ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage(mensagem);
        }

        /**
         * Reloads whether or not the deletion succeeded, so the list matches what is stored.
         */
        @Override
        protected void onPostExecute(Object response){
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            reloadCurrentList();
        }
    }

    /**
     * Opens the song activity for a song row with its full chord data; request code 0 lets
     * onActivityResult reload the list after an edit. Base songs send tipoBase nativa and extra
     * songs tipoBase extra, so the receiving screen knows which store the id belongs to; the genre
     * extra is added only when the artist has one.
     */
    @Override
    public void onItemAction(final int index) {
        try {
            final ListItem item = (ListItem) adapter.getItemAt(index);
            if (item.getKind() == ItemKind.musica && AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                SongDao cifraDao=new SongDao(getActivity());
                Song cifra = cifraDao.getSong(item.getCount());

                ChordDao cifraDao2 = new ChordDao(getActivity());
                Chord cifraBanco = cifraDao2.loadChord(cifra);

                Intent i = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());

                if(cifra!=null)
                    i.putExtra("codigoMusica", cifra.getId());
                else
                    i.putExtra("codigoMusica",0);

                // Artist name, letter and song name are read from the loaded Song.
                i.putExtra("nomeArtista", cifra.getArtist().getName());
                i.putExtra("letraArtista", cifra.getArtist().getLetter());
                i.putExtra("nomeMusica", cifra.getName());
                i.putExtra("tipoBase", SourceType.nativa.ordinal());

                if(cifra.getArtist().getGenre()!=null) {
                    i.putExtra("nomeGenero", cifra.getArtist().getGenre().getName());
                }

                i.putExtra("afinacao",cifraBanco.getTuning());
                i.putExtra("tom",cifraBanco.getKey());
                i.putExtra("capo",cifraBanco.getCapo());
                i.putExtra("cifra",cifraBanco.getText());

                startActivityForResult(i, 0);

            } else if (item.getKind() == ItemKind.musica && AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                SongDao cifraDao=new SongDao(getActivity());
                Song cifra = cifraDao.getSong(item.getCount());

                ChordDao cifraDao2 = new ChordDao(getActivity());
                Chord cifraBanco = cifraDao2.loadChord(cifra);

                Intent i = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());

                if(cifra!=null)
                    i.putExtra("codigoMusica", cifra.getId());
                else
                    i.putExtra("codigoMusica",0);

                i.putExtra("nomeArtista", cifra.getArtist().getName());
                i.putExtra("letraArtista", cifra.getArtist().getLetter());
                i.putExtra("nomeMusica", cifra.getName());
                i.putExtra("tipoBase", SourceType.nativa.ordinal());

                if(cifra.getArtist().getGenre()!=null) {
                    i.putExtra("nomeGenero", cifra.getArtist().getGenre().getName());
                }

                i.putExtra("afinacao",cifraBanco.getTuning());
                i.putExtra("tom",cifraBanco.getKey());
                i.putExtra("capo",cifraBanco.getCapo());
                i.putExtra("cifra",cifraBanco.getText());

                startActivityForResult(i, 0);

            } else if(item.getKind() == ItemKind.musica_extra){

                Song cifra = new app.dao2.SongDao(activity).findById(item.getCount());

                app.dao2.ChordDao cifraDao2 = new app.dao2.ChordDao(getActivity());
                Chord cifraBanco = cifraDao2.loadChord(cifra);

                Intent i = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());

                if(cifra!=null)
                    i.putExtra("codigoMusica", cifra.getId());
                else
                    i.putExtra("codigoMusica",0);

                i.putExtra("nomeArtista", cifra.getArtist().getName());
                i.putExtra("letraArtista", cifra.getArtist().getLetter());
                i.putExtra("nomeMusica", cifra.getName());
                i.putExtra("tipoBase", SourceType.extra.ordinal());

                if(cifra.getArtist().getGenre()!=null) {
                    i.putExtra("nomeGenero", cifra.getArtist().getGenre().getName());
                }

                i.putExtra("afinacao",cifraBanco.getTuning());
                i.putExtra("tom",cifraBanco.getKey());
                i.putExtra("capo",cifraBanco.getCapo());
                i.putExtra("cifra",cifraBanco.getText());

                startActivityForResult(i, 0);
            }

        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Handles a row tap using the texts of the row's views: getDuration holds the kind name,
     * getArtist the id and getChords the display name. Artist, folder and genre rows record the
     * selection and start a ListLoadTask in mode 0 with the tapped position, which becomes the new
     * entry's id for goBack; song rows open the chord screen with request code 0.
     */
    @Override
    public void onItemClick(View v, int posicao) {
        try {
            SongRowHolder holder = new SongRowHolder(v);
            // Kept for reloadCurrentList.
            clickedPosition=posicao;

            // CifraUtils.toItemKind turns the kind text into the enum; rows of other kinds pass
            // every branch and do nothing.
            ItemKind tipoItem = CifraUtils.toItemKind(holder.getDuration().getText().toString());

            if (tipoItem== ItemKind.artista) {

                try {
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        ArtistDao artistDao = new ArtistDao(getActivity());
                        // Records the selection so downloads and refresh events target this
                        // artist; a failed lookup is only logged and the list still loads.
                        Artist artista = artistDao.findArtistById(Integer.parseInt(holder.getArtist().getText().toString()));
                        NavigationStack.getInstance().setSelectedId(artista.getId());
                        NavigationStack.getInstance().setSelectedName(artista.getName());

                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        ArtistDao artistDao = new ArtistDao(getActivity());
                        Artist cantor = artistDao.findArtistById(Integer.parseInt(holder.getArtist().getText().toString()));
                        NavigationStack.getInstance().setSelectedId(cantor.getId());
                        NavigationStack.getInstance().setSelectedName(cantor.getName());
                    }
                }catch (Exception ex){
                    log.error(ex.getMessage(), ex);
                }

                // The title is the artist-search criterion formatted with the row's display name,
                // and posicao becomes the new entry's id.
                new ListLoadTask(getContext(),Integer.parseInt(holder.getArtist().getText().toString()), ItemKind.artista,posicao,0,null,null, String.format(getString(R.string.criterio_busca_pesquisartodoartista), holder.getChords().getText())).execute(null,null,null);
                lastPosition=posicao;
                btnFloating.setVisibility(View.VISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);

            } else if (tipoItem== ItemKind.artista_extra) {

                try {
                    dao.ArtistDao artistaExtraDAO = new dao.ArtistDao(getActivity());
                    Artist artista = artistaExtraDAO.findById(Integer.parseInt(holder.getArtist().getText().toString()));
                    NavigationStack.getInstance().setSelectedId(artista.getId());
                    NavigationStack.getInstance().setSelectedName(artista.getName());
                }catch (Exception ex){
                    log.error(ex.getMessage(),ex);
                }

                new ListLoadTask(getContext(),Integer.parseInt(holder.getArtist().getText().toString()), ItemKind.artista_extra,posicao,0,null,null, String.format(getString(R.string.criterio_busca_pesquisartodoartista), holder.getChords().getText())).execute(null,null,null);
                lastPosition=posicao;
                btnFloating.setVisibility(View.VISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);

            } else if (tipoItem== ItemKind.pasta) {
                // A folder's id is its character code, e.g. 66 for 'B'; no name is selected.
                NavigationStack.getInstance().setSelectedId(Integer.parseInt(holder.getArtist().getText().toString()));
                NavigationStack.getInstance().setSelectedName(null);

                new ListLoadTask(getContext(),Integer.parseInt(holder.getArtist().getText().toString()), ItemKind.pasta,posicao,0,null,null, getString(R.string.info_load_artista)).execute(null,null,null);
                lastPosition=posicao;
                loadingIcon.setVisibility(View.VISIBLE);

            } else if (tipoItem== ItemKind.genero) {

                // The dropdown_todos row shows "null" as its id; it clears the selection, so
                // ListLoadTask lists artists for Genre(null, null).
                if(!holder.getArtist().getText().toString().equalsIgnoreCase("null")) {
                    NavigationStack.getInstance().setSelectedId(Integer.parseInt(holder.getArtist().getText().toString()));
                    NavigationStack.getInstance().setSelectedName(null);
                }else {
                    NavigationStack.getInstance().setSelectedId(null);
                    NavigationStack.getInstance().setSelectedName(null);
                }

                // Passes the selected id just set, null for the dropdown_todos row.
                new ListLoadTask(getContext(),NavigationStack.getInstance().getSelectedId(), ItemKind.genero,posicao,0,null,null, getString(R.string.info_load_artista)).execute(null,null,null);
                lastPosition=posicao;
                loadingIcon.setVisibility(View.VISIBLE);

            } else if (tipoItem== ItemKind.musica) {

                loadingMusic=true;

                // Other listeners are told to show a loading panel, tagged with this class.
                CifraEventBroadcaster.getInstance().broadcastWithType(EventType.exibir_loadingpanel, this.getClass());
                showToast(getString(R.string.msgAbrindoCifra));

                lastPosition=posicao;

                loadingMusic=false;
                Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());

                // The song id comes from the row's id text, parsed as an int.
                intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                // tipoBase tells the chord screen which store holds the id: nativa here, extra and
                // light in the next branches.
                intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, 0);

            } else if (tipoItem== ItemKind.musica_extra) {

                loadingMusic=true;

                CifraEventBroadcaster.getInstance().broadcastWithType(EventType.exibir_loadingpanel, this.getClass());
                showToast(getString(R.string.msgAbrindoCifra));

                lastPosition=posicao;

                loadingMusic=false;
                Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());

                intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                intent.putExtra("tipoBase", SourceType.extra.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, 0);

            } else if (tipoItem== ItemKind.musica_light) {

                loadingMusic=true;

                CifraEventBroadcaster.getInstance().broadcastWithType(EventType.exibir_loadingpanel, this.getClass());
                showToast(getString(R.string.msgAbrindoCifra));

                lastPosition=posicao;

                loadingMusic=false;
                Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());

                intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                intent.putExtra("tipoBase", SourceType.light.ordinal());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivityForResult(intent, 0);
            }

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }

    }

    /**
     * Builds a list in the background. Mode 0 loads by id and kind: an artist's songs, a folder's
     * artists or a genre's artists; mode 1 searches with the name and letra filters. Rows are
     * artists first, then songs; a free plan without a recent purchase gets ads; the entry is
     * pushed onto navigation from the background thread, and the adapter goes to onListLoaded, or
     * atualizar_lista is broadcast when the load failed.
     */
    public class ListLoadTask extends AsyncTask{
        private Integer codigo;
        private ItemKind tipo;
        private Context context;
        private String mensagemInicial;
        private String nomeFiltro;
        private String letraFiltro;
        private String mensagem;
        private androidx.appcompat.app.AlertDialog progressDialog;
        private Integer modo; //0-1
        private Integer posicao;

        @Override
        protected void onPreExecute() {

            try {
                // The dialog text tells loading from searching; any other modo shows none.
                if (modo == 0) {
                    progressDialog = CifraUtils.showCustomDialog(getString(R.string.msgAguarde), getString(R.string.msgCarregandoLista), getLayoutInflater(), context);
                } else if (modo == 1) {
                    progressDialog = CifraUtils.showCustomDialog(getString(R.string.msgAguarde), getString(R.string.msgBuscando), getLayoutInflater(), context);
                }

            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

        }

        private ListLoadTask(Context context, Integer codigo, ItemKind tipo, Integer posicao, Integer modo, String nome, String letra, String mensagemInicial){
            this.context=context;
            this.codigo=codigo;
            this.tipo=tipo;
            this.posicao=posicao;
            this.modo=modo;
            this.nomeFiltro = nome;
            this.letraFiltro = letra;
            this.mensagem ="";
            this.mensagemInicial = mensagemInicial;
        }

        @Override
        protected ItemListAdapter2 doInBackground(Object... params) {
            try {

                List cifras = null;
                List cifrasExtra = null;
                List cantoresBase = null;
                List cantoresExtra = null;
                List songsLight = null;
                List<ListItem> musicalList = new ArrayList<ListItem>();
                List itensMusicas = null;
                List itensArtistas = null;

                if (modo == 0) {

                    // Artist and song kinds in FULL read the base artist by id, and the extra
                    // artist by that id when no base artist exists or by the base artist's name
                    // otherwise, so songs of same-named artists in both stores appear together.
                    // CifraUtils.onArtistOpened gets the base id when present, else the extra id.
                    if (tipo == ItemKind.artista || tipo == ItemKind.favorito_artista || tipo == ItemKind.musica || tipo == ItemKind.musica_extra) {

                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                            SongDao songDao = new SongDao(context);
                            ArtistDao cantorDao = new ArtistDao(context);
                            dao.ArtistDao cantorExtraDAO = new dao.ArtistDao(context);
                            app.dao2.SongDao musicaExtraDao = new app.dao2.SongDao(context);

                            Artist cantor1 = cantorDao.findArtistById(codigo);
                            cifras = songDao.getSongsByArtist(cantor1);

                            Artist cantor2;
                            // Example: base artist 12 named X and extra artist X with id 3 give
                            // both song lists, merged below.
                            if (cantor1 == null) {
                                cantor2 = cantorExtraDAO.findById(codigo);
                            } else
                                cantor2 = cantorExtraDAO.findByName(cantor1.getName());

                            if (cantor2 != null) {
                                cifrasExtra = musicaExtraDao.listByArtist(cantor2);
                            }

                            if (cantor1 != null)
                                CifraUtils.onArtistOpened(cantor1.getId(),tipo,context);
                            else if (cantor2 != null)
                                CifraUtils.onArtistOpened(cantor2.getId(),tipo,context);

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                            ArtistDao artistDao = new ArtistDao(context);
                            SongDao songDao = new SongDao(context);

                            Artist artist = artistDao.findArtistById(codigo);

                            // LIGHT passes the artist kind to onArtistOpened whatever tipo is.
                            CifraUtils.onArtistOpened(artist.getId(),ItemKind.artista,context);
                            songsLight = songDao.getSongsByArtist(artist);
                        }

                    } else if (tipo == ItemKind.artista_extra) {

                        dao.ArtistDao cantorExtraDAO = new dao.ArtistDao(context);
                        app.dao2.SongDao musicaExtraDao = new app.dao2.SongDao(context);
                        Artist cantor = cantorExtraDAO.findById(codigo);
                        // Extra artist by id.
                        cifrasExtra = musicaExtraDao.listByArtist(cantor);

                        if (cantor != null)
                            CifraUtils.onArtistOpened(cantor.getId(),tipo,context);

                    } else if (tipo == ItemKind.pasta) { //letter

                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                            ArtistDao artistDao = new ArtistDao(context);
                            dao.ArtistDao artistaExtraDAO = new dao.ArtistDao(context);
                            // codigo is the folder's character code: 66 becomes "B".
                            cantoresBase = artistDao.listArtistsByLetter(String.valueOf((char) codigo.intValue()));
                            cantoresExtra = artistaExtraDAO.findByLetter(String.valueOf((char) codigo.intValue()));

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                            ArtistDao artistDao = new ArtistDao(context);
                            // LIGHT folders list base artists only.
                            cantoresBase = artistDao.listArtistsByLetter(String.valueOf((char) codigo.intValue()));
                        }

                    } else if (tipo == ItemKind.genero) {

                        ArtistDao artistaDAO = new ArtistDao(context);
                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                            dao.ArtistDao artistaExtraDAO = new dao.ArtistDao(context);
                            // A null codigo comes from the dropdown_todos genre row and is sent as
                            // Genre(null, null).
                            if (codigo != null) {
                                cantoresBase = artistaDAO.listArtistsByGenre(new Genre(codigo,null));
                                cantoresExtra = artistaExtraDAO.findByGenre(new Genre(codigo,null));
                            } else {
                                cantoresBase = artistaDAO.listArtistsByGenre(new Genre(null,null));
                                cantoresExtra = artistaExtraDAO.findByGenre(new Genre(null,null));
                            }

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                            if (codigo != null)
                                cantoresBase = artistaDAO.listArtistsByGenre(new Genre(codigo,null));
                            else
                                cantoresBase = artistaDAO.listArtistsByGenre(new Genre(null,null));
                        }
                    }

                } else if (modo == 1) { //filter

                    // Both filters: songs by letra and artist name (argument order letra, then
                    // name); only the name: artists; only letra: songs. Both empty leaves every
                    // list null, giving an empty result.
                    if (!nomeFiltro.equals("") && !letraFiltro.equals("")) {
                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                            SongDao cifraBaseDAO = new SongDao(context);
                            cifras = cifraBaseDAO.searchByTitleAndArtist(letraFiltro, nomeFiltro);

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                            SongDao cifraBaseDAO = new SongDao(context);
                            songsLight = cifraBaseDAO.searchByTitleAndArtist(letraFiltro, nomeFiltro);
                        }

                    } else if (!nomeFiltro.equals("")) {

                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                            ArtistDao cantorDAO = new ArtistDao(context);
                            cantoresBase = cantorDAO.searchArtistsByName(nomeFiltro, false);

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                            ArtistDao artistDao = new ArtistDao(context);
                            cantoresBase = artistDao.searchArtistsByName(nomeFiltro, false);
                        }

                    } else if (!letraFiltro.equals("")) {
                        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {

                            SongDao cifraBaseDAO = new SongDao(context);
                            cifras = cifraBaseDAO.searchSongs(letraFiltro);

                        } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {

                            SongDao cifraBaseDAO = new SongDao(context);
                            songsLight = cifraBaseDAO.searchSongs(letraFiltro);
                        }
                    }
                }

                // FULL merges base and extra lists through CifraUtils; LIGHT builds rows itself,
                // songs with a subtitle formatted from nomeCifraLista and the artist name, artists
                // with the tituloArtista subtitle.
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL){
                    itensMusicas = CifraUtils.mergeRepertorioItems(cifras, cifrasExtra, ItemKind.musica, ItemKind.musica_extra, context);
                    itensArtistas = CifraUtils.mergeArtistSuggestions(cantoresBase, cantoresExtra, ItemKind.artista, ItemKind.artista_extra, context);

                }else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT){

                    // A null list adds no rows.
                    if (songsLight != null) {
                        itensMusicas = new ArrayList<>();
                        ListItem item2;
                        for (Song cifraBanco : (List<Song>)songsLight) {
                            item2 = new ListItem(7,cifraBanco.getName(),String.format(context.getString(R.string.nomeCifraLista),cifraBanco.getArtist().getName()), ItemKind.musica, cifraBanco.getId());
                            itensMusicas.add(item2);
                        }
                    }

                    if (cantoresBase != null) {
                        itensArtistas = new ArrayList<>();
                        ListItem item1;
                        for (Artist cantor : (List<Artist>)cantoresBase) {

                            item1 = new ListItem(0,cantor.getName(),context.getString(R.string.tituloArtista),ItemKind.artista,cantor.getId());
                            itensArtistas.add(item1);
                        }
                    }
                }

                // Artists are listed before songs.
                if (itensArtistas != null && itensArtistas.size() > 0)
                    musicalList.addAll(itensArtistas);

                if (itensMusicas != null && itensMusicas.size() > 0)
                    musicalList.addAll(itensMusicas);

                List listaFinal = musicalList;
                // Ads go in using the two ad count preferences.
                if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase())
                    listaFinal = CifraUtils.insertAds(musicalList, AppPreferences.getRecentLargeAdInitialitemsCount().intValue(), AppPreferences.getRecentLargeAdItemsCount().intValue());

                // Only a FULL search that returned songs enables the per-row download flag.
                if(modo == 1 && cifras != null) //pesquisar full
                    adapter = new ItemListAdapter2(SongListFragment.this, listaFinal,true, true, false, SongListFragment.this, getString(R.string.tituloCantor));
                else
                    adapter = new ItemListAdapter2(SongListFragment.this, listaFinal,false, true, false, SongListFragment.this, getString(R.string.tituloCantor));


                // The count is taken from listaFinal, after any ad insertion: 0 gives
                // msgSemRegistros, 1 gives msgUmRegistro, and otherwise msgRegistrosEncontrados is
                // formatted with the size, e.g. 12.
                if (listaFinal.size() == 0)
                    mensagem = getString(R.string.msgSemRegistros);
                else if (listaFinal.size() == 1)
                    mensagem = getString(R.string.msgUmRegistro);
                else
                    mensagem = String.format(getString(R.string.msgRegistrosEncontrados), listaFinal.size());


                // Pushed before onPostExecute runs; posicao is the row tapped in the previous
                // list, and tipo is null for searches.
                saveListState(listaFinal,posicao,mensagemInicial,tipo);
                return adapter;

            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
                return null;
            }
        }

        /**
         * Closes this task's dialog and the shared download progress dialog, then hands the
         * adapter to onListLoaded on the main thread.
         */
        @Override
        protected void onPostExecute(Object object) {
            try {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (getProgressDialog() != null) {
                    getProgressDialog().dismiss();
                    setProgressDialog(null);
                }

                // A null result means the background load failed, and the atualizar_lista
                // broadcast resets the screen to a fresh root list.
                if (object != null) {
                    final ItemListAdapter2 ad = (ItemListAdapter2) object;
                    onListLoaded(ad,mensagem,mensagemInicial,tipo);
                } else
                    CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_lista);

            }catch (Exception ex){
                log.error(ex.getMessage(),ex);
            }

        }
    }
}
