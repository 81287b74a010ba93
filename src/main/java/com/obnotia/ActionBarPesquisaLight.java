/*
 * Provides a search screen that looks up songs and artists by text, lists matches in a
 * RecyclerView and lets the user open or save them. Typing or submitting in the action-bar
 * SearchView hides the result views, shows the progress layout and calls performSearch, which
 * queries SongDao and ArtistDao, merges artists then songs and installs a new ItemListAdapter2.
 * Row callbacks read either the clicked row's views or the adapter item at a position to choose an
 * action. One static Toast carries every status message.
 */
package com.obnotia;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.core.CifraUtils;
import app.core.SettingsHolder;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.SongDao;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;

import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SongRowHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.SourceType;

import listeners.ItemActionListener;
import listeners.ListCallback;

import model.Artist;
import app.model.ArtistaItem;
import entity.Chord;
import app.model.MusicaItem;
import model.Song;

/**
 * Passed to ItemListAdapter2 as its callback object, so row clicks and row actions come back to
 * the onItemClick and onItemAction methods below.
 */
public class ActionBarPesquisaLight extends AppCompatActivity implements ItemActionListener, ListCallback {

    /**
     * Raw list holding the merged rows of the latest search; it is replaced on every search and
     * cast to List<ListItem> when handed to the adapter.
     */
    public List results;
    private RelativeLayout rootLayout;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private TextView messageText;
    private FrameLayout resultsFrame;
    private ImageView iconView ;
    private RelativeLayout progressLayout;
    /**
     * Static, so every instance of this screen reuses one Toast and a new message replaces the one
     * on screen instead of queueing behind it.
     */
    private static Toast sharedToast;

    private Integer position;
    protected final Logger logger = Logger.getLogger(ActionBarPesquisaLight.class);

    /**
     * Runs synchronously on the caller's thread, the UI thread when called from the query
     * listener. If any step throws, the error is only logged, so the visibility updates at the end
     * are skipped and the progress layout set by the listener stays shown.
     */
    private void performSearch(String searchText) {
        AlertDialog dlgAlert = null;
        try {
            dlgAlert = CifraUtils.showCustomDialog(getString(ResourceIds.progressTitle), getString(ResourceIds.progressMessage), this.getLayoutInflater(), this);
            // A fresh list per call keeps rows from the previous query out of the adapter built
            // below.
            results = new ArrayList();

            SongDao lcs = new SongDao(this);
            ArtistDao las = new ArtistDao(this);

            List<Song> repertorio = lcs.searchSongs(searchText);
            List<Artist> artistas= las.searchArtistsByName(searchText,false);

            List<ListItem> listaRepertorio=CifraUtils.repertorioToItems(repertorio, ItemKind.musica_pesquisa,this);
            List<ListItem> listaArtistas = CifraUtils.toArtistEntryItems(artistas,  ItemKind.artista_pesquisa, this);
            // Artists are added before songs, so they appear at the top; null or empty converter
            // results are skipped.
            if (listaArtistas != null && listaArtistas.size() > 0) {
                results.addAll(listaArtistas);
            }

            if (listaRepertorio != null && listaRepertorio.size() > 0) {
                results.addAll(listaRepertorio);
            }


            // The activity is passed both as context and as the listener; a new adapter replaces
            // the old one on each search.
            ItemListAdapter2 resultAdapter = new ItemListAdapter2(this,(List<ListItem>)results, true,true, false, this,getString(ResourceIds.listItemLabel));
            recyclerView.setAdapter(resultAdapter);
            // Picks the wording from the count: 0 gives noResultsFound, 1 gives oneResultFound, 7
            // gives resultsFound formatted with 7.
            String message = (results.size() == 0) ? getString(ResourceIds.noResultsFound) : (results.size() == 1) ? getString(ResourceIds.oneResultFound) : String.format(getString(ResourceIds.resultsFound), results.size());
            showMessage(message);
            messageText.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE );
            recyclerView.setVisibility(View.VISIBLE);
            resultsFrame.setVisibility(View.VISIBLE);
            // Reverses what the query listener did before calling this method, hiding progress
            // once the results are in place.
            progressLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        finally {
            // The dialog is null if showCustomDialog itself threw, hence the check; dismissing in
            // finally closes it on success and failure alike.
            if (dlgAlert != null) {
                dlgAlert.dismiss();
            }
        }
    }

    /**
     * Only intents with ACTION_SEARCH have their query extra read.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }
    }


    /**
     * Gets the SearchView from the menu item's action view and wires its listeners; searchView is
     * null until onCreateOptionsMenu has run.
     */
    private void setupSearchView(MenuItem searchItem, SearchManager searchManager) {
        try {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            // Calling setIconified(false) after making iconified the default opens the text field
            // as soon as the menu is built, so the user can type without tapping the icon first.
            searchView.setIconified(false);
            // OR-ing keeps the existing IME options; the no-extract and no-fullscreen flags keep
            // the keyboard from taking over the screen in landscape, and IME_ACTION_SEARCH asks
            // for a search key.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);

            //Attach a listener to the SearchView
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the SearchView run its default close behavior.
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    messageText.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE );
                    recyclerView.setVisibility(View.GONE);
                    resultsFrame.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    performSearch(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    messageText.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE );
                    recyclerView.setVisibility(View.GONE);
                    resultsFrame.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    cancelToast();
                    performSearch(query);
                    return false;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Works from the clicked row's views rather than the adapter: the duration view holds the item
     * kind text, the artist view holds the numeric id and the chords view holds the song name. A
     * non-numeric id makes Integer.parseInt throw, which is caught and logged.
     */
    @Override
    public void onItemClick(View view, final int position) {
        try {

            SongRowHolder srh = new SongRowHolder(view);
            String tipoArtista = srh.getDuration().getText().toString();
            ItemKind ll = CifraUtils.toItemKind(tipoArtista);
            if (ll == ItemKind.artista_pesquisa) {
                CifraEventBroadcaster broadcaster = CifraEventBroadcaster.getInstance();
                // Broadcast payload is the artist id followed by ItemKind.artista, in that order.
                List lArtista = new ArrayList() ;
                int codigoArtista = Integer.parseInt(srh.getArtist().getText().toString()) ;
                lArtista.add(codigoArtista);
                lArtista.add(ItemKind.artista) ;
                broadcaster.broadcastList(EventType.carregar_musica_artista, lArtista);
                // Closes the search screen once the artist load has been broadcast.
                this.finish();
            } else if (ll==ItemKind.musica_pesquisa){
                showMessage(getString(ResourceIds.openingSong));
                Intent ii = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                ii.putExtra("codigoMusica", Integer.parseInt(srh.getArtist().getText().toString()));
                ii.putExtra("nomeMusica", srh.getChords().getText().toString());
                ii.putExtra("tipoBase", SourceType.nativa.ordinal());
                // If the target activity is already in the task, CLEAR_TOP removes the activities
                // above it and delivers this intent to it.
                ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(ii);
            }
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
        }

    }

    /**
     * Uses the adapter item at the position; its count value is the song id passed to getSong.
     * Only song rows act: the song and its chord are loaded and their fields sent as extras to the
     * song activity.
     */
    @Override
    public void onItemAction(final int position) {
        try {
            ItemListAdapter2 ila =  (ItemListAdapter2) recyclerView.getAdapter() ;
            ListItem rr = (ListItem)ila.getItemAt(position) ;
            Song song = null;
            Chord chord = null;
            SongDao lcs = new SongDao(this);
            if (rr.getKind() == ItemKind.musica_pesquisa) {
                song = lcs.getSong(rr.getCount());
                ChordDao cls = new ChordDao(this);
                chord = cls.loadChord(song);
                Intent ii = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                if (song != null) {
                    ii.putExtra("codigoMusica", song.getId());
                } else {
                    ii.putExtra("codigoMusica", 0);
                }
                ii.putExtra("nomeArtista", song.getArtist().getName());
                ii.putExtra("letraArtista", song.getArtist().getLetter());
                ii.putExtra("nomeMusica", song.getName());
                ii.putExtra("tipoBase", SourceType.nativa.ordinal());
                // Genre is optional, so the nomeGenero extra is omitted when the artist has none.
                if (song.getArtist().getGenre() != null) {
                    ii.putExtra("nomeGenero", song.getArtist().getGenre().getName());
                }
                ii.putExtra("afinacao", chord.getTuning());
                ii.putExtra("tom", chord.getKey());
                ii.putExtra("capo", chord.getCapo());
                ii.putExtra("cifra", chord.getText());
                startActivityForResult(ii, 0);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Hides the shared toast if one has been created; does nothing before the first message.
     */
    public void cancelToast() {
        if (sharedToast != null) {
            sharedToast.cancel();
        }
    }

    /**
     * All setup sits in one try block, so if a lookup or the font load throws, the error is logged
     * and the remaining view fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {


    EdgeToEdge.enable(this);

    setContentView(LayoutIds.searchLayout);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.getSupportActionBar().setDisplayShowHomeEnabled(true);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.getSupportActionBar().setTitle(getResources().getString(ResourceIds.searchTitle));
    this.getSupportActionBar().setDisplayShowTitleEnabled(true);

    handleSearchIntent(getIntent());

    rootLayout = (RelativeLayout) findViewById(ViewIds.searchRoot);

    // Under edge-to-edge, the system bar insets are applied as margins on the root so content
    // clears the status and navigation bars; returning CONSUMED stops them reaching child views.
    ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.leftMargin = systemBars.left;
        mlp.bottomMargin = systemBars.bottom;
        mlp.topMargin = systemBars.top;
        mlp.rightMargin = systemBars.right;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    });
            this.recyclerView = (RecyclerView) this.findViewById(ViewIds.resultsList);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this.getBaseContext(), DrawableIds.divider));

            recyclerView.addItemDecoration(dividerItemDecoration);
            resultsFrame = (FrameLayout)  this.findViewById(ViewIds.resultsFrame);
            this.iconView = (ImageView) this.findViewById(ViewIds.resultsIcon);
            this.messageText = (TextView) this.findViewById(ViewIds.resultsMessage);
            // Loaded from the app's assets; a missing file throws and is caught by the block's
            // handler.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/san_francisco.otf");
            this.messageText.setTypeface(font, Typeface.BOLD);
            this.progressLayout = (RelativeLayout) this.findViewById(ViewIds.progressLayout) ;
            //deixa tudo invisível até que haja uma pesquisa
            this.messageText.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.GONE);
            this.resultsFrame.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.GONE);
            this.iconView.setVisibility(View.GONE);
            // Starts at zero for a new screen.
            this.position = 0;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Inflates the search menu and sets up the SearchView; errors are logged and the menu is still
     * passed to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuRes.searchMenu, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem menuItem = menu.findItem(ViewIds.searchItem);
            setupSearchView(menuItem, searchManager);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Saves the item at pos to local storage. For an artist row the artist is found by the row's
     * title and NativaRegistro is checked with the row's count; for a song row the song is loaded
     * by count and LightCifraStorage is checked with its id. Only a new entry is inserted and a
     * refresh event posted, so repeated taps just report it is already saved.
     */
    public void onItemClick(Integer pos) {
        try {
            ItemListAdapter2 ila =  (ItemListAdapter2) recyclerView.getAdapter() ;
            // Guards the empty list; a position past the end still throws, which shows saveError.
            if (ila.getItemCount() > 0) {
                ListItem rr = (ListItem)ila.getItemAt(pos) ;
                if (rr.getKind() == ItemKind.artista_pesquisa) {
                    ArtistaItem i = null;
                    ArtistDao as = new ArtistDao(this);
                    Artist a = as.findArtistByName(rr.getTitle());
                    NativaRegistro lrs = new NativaRegistro(this);
                    if (!lrs.exists(rr.getCount())) {
                        // The artist found by title is stored, while the duplicate check above
                        // used the row's count.
                        i = new ArtistaItem(null, a);
                        lrs.insert(i);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        showMessage(getString(ResourceIds.artistSaved));
                    } else {
                        showMessage(getString(ResourceIds.artistAlreadySaved));
                    }
                } else if (rr.getKind() == ItemKind.musica_pesquisa) {
                    LightCifraStorage cls = new LightCifraStorage(this);
                    MusicaItem mi = new MusicaItem();
                    SongDao lcs = new SongDao(this);
                    Song musica = lcs.getSong(rr.getCount());
                    if (!cls.exists(musica.getId())) {
                        mi.setSong(musica);
                        mi.setArtist(musica.getArtist());
                        cls.insert(mi);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        showMessage(getString(ResourceIds.songSaved));
                    } else {
                        showMessage(getString(ResourceIds.songAlreadySaved));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a song lookup that returns null, ends here with the
            // save-error message.
            showMessage(getString(ResourceIds.saveError));
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Saves the artist of the song at pos, not the song itself; the duplicate check uses the
     * artist id, so an artist is inserted at most once from this path.
     */
    public void downloadMusicArtist(Integer pos) {
        try {
            ItemListAdapter2 ita =  (ItemListAdapter2) recyclerView.getAdapter() ;
            if (ita.getItemCount() > 0) {
                ListItem rr = (ListItem)ita.getItemAt(pos) ;
                if (rr.getKind() == ItemKind.musica_pesquisa) {
                    NativaRegistro lrs = new NativaRegistro(this);
                    SongDao lcs = new SongDao(this);
                    Song musica = lcs.getSong(rr.getCount());
                    if (!lrs.exists(musica.getArtist().getId())) {
                        ArtistaItem i = new ArtistaItem(null, musica.getArtist());
                        lrs.insert(i);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        showMessage(getString(ResourceIds.artistSaved));
                    } else {
                        showMessage(getString(ResourceIds.artistAlreadySaved));

                    }
                }
            }
        } catch (Exception e) {
            showMessage(getString(ResourceIds.saveError));
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The toast is created once with this activity's context and then only its text, duration and
     * vertical-center gravity are updated before each show.
     */
    public void showMessage(String message) {
        if (sharedToast == null) {
            sharedToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        }
        sharedToast.setText(message);
        sharedToast.setDuration(Toast.LENGTH_LONG);
        sharedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        sharedToast.show();

    }

}
