/*
 * Activity that runs song and artist searches in several modes and acts on the rows it finds. The
 * mode is picked in a dialog and kept in searchMode. Each SearchView keystroke or submit calls
 * performSearch, which hands the query to LocalSearch, ArtistSearch, SearchManager2 or, through
 * ControlaVolley, the server. Results come back as CifraEventBroadcaster events to update, which
 * fills the RecyclerView and swaps the loading bar for the result views. Row clicks open artists
 * or cifras according to searchMode, while the other callbacks store favorites through the DAOs of
 * the FULL or LIGHT edition and post refresh events on AppEventBus.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.BaseListItem;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemAdapter;
import com.gardetix.modelo.ItemListAdapter2;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SongRowHolder;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.Cifra;
import com.gardetix.modelo.volley.ResultadoBusca;
import com.gardetix.volley.ControlaVolley;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

import app.session.SubscriptionManager;

import app.core.InterstitialAdManager;
import app.core.AppPreferences;
import app.core.ArtistSearch;
import app.core.CifraUtils;
import app.core.LocalSearch;
import app.core.LoginController;
import app.core.NavigationStack;
import app.core.RemoteConfigManager;
import app.core.SearchManager2;
import app.core.SettingsHolder;

import model.Artist;
import app.model.ArtistaItem;
import entity.Chord;
import app.model.MusicaItem;
import model.Song;

import enums.AccessLevel;
import enums.ConnectionState;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.LimitMessages;
import enums.PlanType;
import enums.RepertorioAction;
import enums.SearchType;
import enums.SourceType;

import favorite.FavoriteArtist;
import favorite.FavoriteMusic;

import listeners.ItemActionListener;
import listeners.ListCallback;

import recursos.R;
import app.res.SubscriptionDialog;

/**
 * Registered as an Observer of CifraEventBroadcaster between onCreate and onDestroy, so update
 * runs for every broadcast, including ones aimed at other screens. The event type and target class
 * decide which ones this screen handles.
 */
public class ActionBarPesquisa extends AppCompatActivity implements ItemActionListener, ListCallback, Observer {
    protected final Logger logger = Logger.getLogger(ActionBarPesquisa.class);
    /**
     * Rows of the last repertorio result. onItemClick in repertorio mode indexes this list by the
     * clicked position, so it must stay in step with what the ItemAdapter shows.
     */
    private List repertorio;
    /**
     * Set to this in onCreate. Dialogs, the ad loader and the Volley request use it as their
     * Context, so it is null until onCreate has run.
     */
    private ActionBarPesquisa activity;
    private RelativeLayout mainLayout;
    private FrameLayout resultContainer;
    protected RecyclerView listResults;
    private ImageView viewEmpty;
    private TextView textMessage;
    private RelativeLayout loadingBar;
    /**
     * Shared by every instance of this screen. showToast creates it lazily with the first message
     * and then reuses it, so a new message replaces the text of the toast on screen instead of
     * stacking another one.
     */
    private static Toast toast;
    /**
     * Chosen in the mode dialog, or seeded from AppPreferences in onCreate. It decides which
     * engine performSearch calls and how onItemClick interprets a clicked row.
     */
    private SearchType searchMode;
    /**
     * Version index chosen in CifraChoiceDialog. It is reset to 0 when that dialog opens, written
     * by SelectIndexListener and read by OpenCifraListener through the static accessors below.
     */
    private int indiceSelecionado;
    private SearchView searchView;
    private TemplateView adView;
    /**
     * List behind the ItemListAdapter2 shown for local, servidor and artista results. It is
     * replaced, not appended to, by each result handler.
     */
    private List searchResults;
    /**
     * The not-connected dialog currently on screen, if any, so typing does not open another one.
     */
    private AlertDialog loginDialog;

    /**
     * Runs for the launching intent and again from onNewIntent. For ACTION_SEARCH it reads the
     * QUERY extra, and the value goes no further from here; searches start from the SearchView
     * listener.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * Puts the label of the chosen mode into textMessage. The label stays hidden until a result
     * handler makes textMessage visible. A null searchType makes the enum switch throw, which is
     * only logged.
     */
    private void setStatusForMode(SearchType searchType) {
        try {
            switch (searchType) {
                case local:
                    textMessage.setText(this.getString(R.string.pesquisa_local));
                    break;
                case servidor:
                    textMessage.setText(this.getString(R.string.pesquisa_servidor));
                    break;
                case repertorio:
                    textMessage.setText(this.getString(R.string.pesquisa_repertorio));
                    break;
                case artista:
                    textMessage.setText(this.getString(R.string.pesquisa_artista));
                    break;
                case trecho_musica:
                    textMessage.setText(this.getString(R.string.pesquisa_trecho_musica));
                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sets up the action-bar SearchView: iconified by default but expanded at once, with a submit
     * button. The IME flags keep the keyboard out of extract and full-screen mode and show a
     * search action key, keeping any flags already set by OR-ing them in.
     */
    private void setupSearchView(MenuItem searchItem, SearchManager searchManager) {
        try {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setIconified(false);
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
            // Returning false leaves SearchView its default close behaviour of clearing and
            // collapsing the field.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
            // Tapping the search icon opens the mode dialog again, so a mode is chosen before
            // typing.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchModeDialog();
                }
            });
            // Every text change starts a new search and shows the waiting layout
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Runs the same steps as a text change: hide the result views, show loadingBar,
                // cancel any toast, then search. Returning false leaves the default submit
                // handling to SearchView.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    textMessage.setVisibility(View.GONE);
                    viewEmpty.setVisibility(View.GONE);
                    listResults.setVisibility(View.GONE);
                    resultContainer.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    ActionBarPesquisa.this.cancelToast();
                    performSearch(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    textMessage.setVisibility(View.GONE);
                    viewEmpty.setVisibility(View.GONE);
                    listResults.setVisibility(View.GONE);
                    resultContainer.setVisibility(View.GONE);
                    // loadingBar stays visible until a result handler hides it. For a servidor
                    // search without a connected session, performSearch hides it instead.
                    loadingBar.setVisibility(View.VISIBLE);
                    ActionBarPesquisa.this.cancelToast();
                    performSearch(newText);
                    return false;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Package-level accessors for CifraChoiceDialog and its listeners, which hold only a reference
     * to this activity and reach its fields through these methods.
     */
    static ActionBarPesquisa getActivity(ActionBarPesquisa pesquisa) {
        return pesquisa.activity;
    }

    static SearchView getSearchView(ActionBarPesquisa pesquisa) {
        return pesquisa.searchView;
    }

    static TemplateView getAdView(ActionBarPesquisa pesquisa) {
        return pesquisa.adView;
    }

    /**
     * The selected position is plain shared state with no bounds check. Callers pass indexes from
     * the version dialog, starting at 0.
     */
    static int getSelectedPosition(ActionBarPesquisa pesquisa) {
        return pesquisa.indiceSelecionado;
    }

    static void setSelectedPosition(ActionBarPesquisa pesquisa, int position) {
        pesquisa.indiceSelecionado = position;
    }

    /**
     * Only ItemKind.artista opens ActionBarArtista; any other kind does nothing. onItemClick calls
     * it in servidor mode with the id and name it reads from the row's text views.
     */
    private void openArtist(Integer artistId, ItemKind filterType, String artistName) {
        if (filterType == ItemKind.artista) {
            Intent intent = new Intent(this, ActionBarArtista.class);
            intent.putExtra("codigoArtista", artistId);
            intent.putExtra("nomeArtista", artistName);
            startActivity(intent);
        }
    }

    private void onResultsReady() {
    }

    /**
     * Reloads the song from the native or extra base and broadcasts carregar_musica_artista with
     * the artist code and its base kind. The LIGHT edition handles only native songs. The
     * screen closes whenever the list has items, even if no branch matched. An empty list leaves
     * it open.
     */
    public void openSearchItem(final Integer position) {
        try {
            // The cast expects the ItemListAdapter2 set by the local, servidor and artista result
            // handlers. Any exception, including from the DAO lookups, ends in the catch with the
            // erro_abrir_artista toast.
            final ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            if (adapter.getItemCount() > 0) {
                ListItem item = (ListItem) adapter.getItemAt(position);
                final ItemKind listType = item.getKind();
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    if (listType == ItemKind.musica_pesquisa) {
                        List<Object> arguments = new ArrayList<>();
                        app.dao.SongDao songDao = new app.dao.SongDao(this);
                        // item.getCount() is passed as the song id. The song is loaded only to get
                        // its artist id for the broadcast.
                        Song song = songDao.getSong(item.getCount());
                        arguments.add(song.getArtist().getId());
                        arguments.add(ItemKind.artista);
                        CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, arguments);
                    } else if (listType == ItemKind.musica_extra_pesquisa) {
                        List<Object> arguments = new ArrayList<>();
                        app.dao2.SongDao songBase2Dao = new app.dao2.SongDao(this);
                        Song song = songBase2Dao.findById(item.getCount());
                        arguments.add(song.getArtist().getId());
                        arguments.add(ItemKind.artista_extra);
                        CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, arguments);
                    }
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    if (listType == ItemKind.musica_pesquisa) {
                        List<Object> arguments = new ArrayList<>();
                        app.dao.SongDao songDao = new app.dao.SongDao(this);
                        Song song = songDao.getSong(item.getCount());
                        arguments.add(song.getArtist().getId());
                        arguments.add(ItemKind.artista);
                        CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, arguments);
                    }
                }
                this.finish();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            showToast(this.getString(R.string.erro_abrir_artista), false);
        }
    }

    /**
     * Builds one list from a server ResultadoBusca, with artists first and songs after, and shows
     * it. update posts this to the UI thread. The wait dialog opened first is dismissed in
     * finally, even when building the list throws.
     */
    protected void showVolleySearchResults(ResultadoBusca result) {
        AppCompatDialog loadingDialog = null;
        try {
            loadingDialog = CifraUtils.showCustomDialog(this.getString(R.string.titulo_aguarde), this.getString(R.string.mensagem_aguarde), this.getLayoutInflater(), this.activity);
            // A fresh Vector for each response, so earlier server results are dropped rather than
            // merged.
            searchResults = new Vector<>();
            searchResults.addAll(CifraUtils.toArtistItems(result.getArtistas(), ItemKind.artista, this));
            searchResults.addAll(CifraUtils.musicasToItems(result.getMusicas(), ItemKind.musica, this));
            ItemListAdapter2 adapter = null;
           // Only local and servidor build an adapter; they differ in the fourth constructor flag.
           // In any other mode setAdapter receives null.
           if (searchMode == SearchType.local) {
            adapter = new ItemListAdapter2(this, searchResults, true, true, false,
                    this, this.getString(R.string.texto_lista_resultados));
        } else if (searchMode == SearchType.servidor) {
            adapter = new ItemListAdapter2(this, searchResults, true, false, false,
                    this, this.getString(R.string.texto_lista_resultados));
        }
            listResults.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            listResults.setLayoutManager(layoutManager);
            // The count toast has three cases: zero rows, one row, or resultados_encontrados
            // formatted with the size, so 12 rows give that text filled with 12.
            if (searchResults.size() == 0) {
                CifraUtils.showToast(this.getString(R.string.nenhum_resultado), this);
            } else if (searchResults.size() == 1) {
                CifraUtils.showToast(this.getString(R.string.um_resultado), this);
            } else
                CifraUtils.showToast(String.format(this.getString(R.string.resultados_encontrados), searchResults.size()), this);
            // Undoes what the query listener set: the result views, including viewEmpty, become
            // visible together and loadingBar is hidden.
            textMessage.setVisibility(View.VISIBLE);
            viewEmpty.setVisibility(View.VISIBLE);
            listResults.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Handles the cifra versions of one server song. null shows the error toast, exactly one
     * version opens the cifra activity directly, and several open CifraChoiceDialog. An empty list
     * matches no branch and does nothing.
     */
    protected void handleCifraResults(List<Cifra> results) {
        try {
            if (results == null) {
                CifraUtils.showToast(this.getString(R.string.erro_carregar_cifra), this);
            } else if (results.size() == 1) {
                Cifra cifra = results.get(0);
                // The target activity class comes from SettingsHolder, so the cifra screen opened
                // here is set up elsewhere.
                Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                Bundle bundle = new Bundle();
                bundle.putString("nomeArtista", cifra.getMusica().getArtista().getNome());
                // The genre is optional; nomeGenero is left out of the bundle when the artist has
                // none.
                if (cifra.getMusica().getArtista().getGenero() != null)
                    bundle.putString("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
                bundle.putString("letraArtista", cifra.getMusica().getArtista().getLetra());
                bundle.putString("nomeMusica", cifra.getMusica().getNome());
                bundle.putString("cifra", cifra.getCifra());
                bundle.putString("afinacao", cifra.getAfinacao());
                bundle.putInt("capo", cifra.getCapo());
                bundle.putString("tom", cifra.getTom());
                // An empty versaoCifra for the single-version case. OpenCifraListener sends the
                // 1-based number of the chosen version instead.
                bundle.putString("versaoCifra", "");
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (results.size() > 1) {
                // runOnUiThread runs the dialog at once when already on the UI thread, and posts
                // it otherwise.
                Runnable showDialogTask = new CifraChoiceDialog(this, results);
                this.runOnUiThread(showDialogTask);
            }
        } catch (Exception e) {
            CifraUtils.showToast(this.getString(R.string.erro_carregar_cifra), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Shows local and artista results. The first element of the event's target list must be the
     * ArrayList of rows. A null result does nothing; an empty outer list makes get(0) throw, which
     * is only logged.
     */
    protected void showArtistResults(final List result) {
        if (result != null) {
            AppCompatDialog loadingDialog = null;
            try {
                loadingDialog = CifraUtils.showCustomDialog(this.getString(R.string.titulo_aguarde), this.getString(R.string.mensagem_aguarde), this.getLayoutInflater(), this.activity);
                // searchResults now refers to the list carried by the event itself, not a copy, so
                // later changes to that list show in the adapter's data.
                searchResults = (ArrayList) result.get(0);
                // Uses the same flags as the local case of showVolleySearchResults.
                ItemListAdapter2 adapter = new ItemListAdapter2(this, searchResults,
                        true, true, false, this, this.getString(R.string.texto_lista_resultados));
                listResults.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                listResults.setLayoutManager(layoutManager);
                if (searchResults.size() == 0) {
                    CifraUtils.showToast(this.getString(R.string.nenhum_resultado), this);
                } else if (searchResults.size() == 1)
                    CifraUtils.showToast(this.getString(R.string.um_resultado), this);
                else
                    CifraUtils.showToast(String.format(this.getString(R.string.resultados_encontrados), searchResults.size()), this);
                textMessage.setVisibility(View.VISIBLE);
                viewEmpty.setVisibility(View.VISIBLE);
                listResults.setVisibility(View.VISIBLE);
                resultContainer.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Works like showArtistResults, but the rows go to repertorio and are shown with ItemAdapter.
     * Because of that, the ItemListAdapter2 casts in the favorite and open methods do not hold
     * while repertorio rows are shown.
     */
    protected void showRepertoireResults(final List result) {
        if (result != null) {
            AppCompatDialog loadingDialog = null;
            try {
                loadingDialog = CifraUtils.showCustomDialog(this.getString(R.string.titulo_aguarde), this.getString(R.string.mensagem_aguarde), this.getLayoutInflater(), this.activity);
                // repertorio is replaced here and later read by onItemClick in repertorio mode.
                repertorio = (ArrayList) result.get(0);
                ItemAdapter adapter = new ItemAdapter(this, repertorio, true,
                        false, false, this, this.getString(R.string.texto_lista_resultados));
                listResults.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                listResults.setLayoutManager(layoutManager);
                if (repertorio.size() == 0) {
                    CifraUtils.showToast(this.getString(R.string.nenhum_resultado), this);
                } else if (repertorio.size() == 1)
                    CifraUtils.showToast(this.getString(R.string.um_resultado), this);
                else
                    CifraUtils.showToast(String.format(this.getString(R.string.resultados_encontrados), repertorio.size()), this);
                textMessage.setVisibility(View.VISIBLE);
                viewEmpty.setVisibility(View.VISIBLE);
                listResults.setVisibility(View.VISIBLE);
                resultContainer.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Dispatches on the edition, since FULL and LIGHT store favorites in different tables. Any
     * other access level does nothing.
     */
    public void onItemClick(Integer index) {
        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
            saveArtistOrMusicFull(index);
        else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
            saveArtistOrMusicLight(index);
    }

    /**
     * Favorites the artist of a clicked song row, dispatching on the edition like onItemClick.
     */
    public void onFavoriteArtistClick(Integer index) {
        if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL)
            saveItemFull(index);
        else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT)
            saveItemLight(index);
    }

    /**
     * FULL edition. A native song row is checked and stored as nativa. An extra song row becomes
     * nativa when app.dao.ArtistDao knows an artist with the same name, and extra otherwise. A
     * duplicate shows artista_ja_favorito and returns before the refresh event. Every other path
     * posts forcar_refresh_artista, including rows of other kinds.
     */
    public void saveItemFull(Integer index) {
        try {
            ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            if (adapter.getItemCount() > 0) {
                ListItem item = (ListItem) adapter.getItemAt(index);
                app.dao2.FavoriteArtistDao favoriteArtistDao = new app.dao2.FavoriteArtistDao(this);
                Artist artist;
                Song song;
                if (item.getKind() == ItemKind.musica_pesquisa) {
                    app.dao.SongDao songDao = new app.dao.SongDao(this);
                    song = songDao.getSong(item.getCount());
                    dao.ArtistDao artistDao = new dao.ArtistDao(this);
                    artist = artistDao.findByName(song.getArtist().getName());
                    // Registers the song's artist in the extra base when it is not there yet
                    if (artist == null) {
                        artist = new Artist(null, song.getArtist().getGenre(), song.getArtist().getName(), song.getArtist().getLetter(), 0);
                        artistDao.insertArtist(artist);
                    }
                    // The duplicate check and the new entry both use the song's own artist, not
                    // the one found or inserted just above.
                    if (favoriteArtistDao.exists(song.getArtist().getId(), SourceType.nativa)) {
                        CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                        return;
                    } else {
                        FavoriteArtist entry = new FavoriteArtist(null, song.getArtist(), SourceType.nativa);
                        favoriteArtistDao.insert(entry);
                        CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                    }
                } else if (item.getKind() == ItemKind.musica_extra_pesquisa) {
                    app.dao2.SongDao songBase2Dao = new app.dao2.SongDao(this);
                    app.dao2.FavoriteArtistDao artistBaseFavoritoDao = new app.dao2.FavoriteArtistDao(this);
                    song = songBase2Dao.findById(item.getCount());
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);
                    // This name lookup decides whether the favorite points at the native artist or
                    // at the extra song's artist.
                    artist = artistDao.findArtistByName(song.getArtist().getName());
                    if (artist != null) {
                        if (artistBaseFavoritoDao.exists(artist.getId(), SourceType.nativa)) {
                            CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                            return;
                        } else {
                            FavoriteArtist entry = new FavoriteArtist(null, artist, SourceType.nativa);
                            artistBaseFavoritoDao.insert(entry);
                            CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                        }
                    } else {
                        if (artistBaseFavoritoDao.exists(song.getArtist().getId(), SourceType.extra)) {
                            CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                            return;
                        } else {
                            FavoriteArtist entry = new FavoriteArtist(null, song.getArtist(), SourceType.extra);
                            artistBaseFavoritoDao.insert(entry);
                            CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                        }
                    }
                }
                AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
            }
        } catch (Exception e) {
            CifraUtils.showToast(this.getString(R.string.erro_favoritar), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * LIGHT edition. A free plan without a recent purchase that fails canAddToList for artista
     * gets the limit dialog instead of saving. This check comes before the row kind, so it applies
     * to every row. Only musica_pesquisa rows are saved, as an ArtistaItem in NativaRegistro,
     * checked by the song's artist id.
     */
    public void saveItemLight(Integer index) {
        try {
            ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            if (adapter.getItemCount() > 0) {
                ListItem item = (ListItem) adapter.getItemAt(index);
                // && short-circuits, so a paid plan skips hasRecentPurchase and canAddToList
                // entirely.
                if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
                        && !SubscriptionManager.getInstance().hasRecentPurchase()
                        && !CifraUtils.canAddToList(ItemKind.artista, this)) {
                    String message = this.getString(R.string.mensagem_limite_versao_gratuita);
                    SubscriptionDialog.showMessage(message, false,
                            LimitMessages.mensagem_limite_funcionalidade, this.getSupportFragmentManager());
                } else if (item.getKind() == ItemKind.musica_pesquisa) {
                    app.dao.NativaRegistro baseArtistRegistro = new app.dao.NativaRegistro(this);
                    app.dao.SongDao songDao = new app.dao.SongDao(this);
                    Song musica = songDao.getSong(item.getCount());
                    if (baseArtistRegistro.exists(musica.getArtist().getId()))
                        CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                    else {
                        ArtistaItem artistItem = new ArtistaItem(null, musica.getArtist());
                        baseArtistRegistro.insert(artistItem);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                    }
                }
            }
        } catch (Exception e) {
            CifraUtils.showToast(this.getString(R.string.erro_favoritar), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * FULL edition: stores the clicked row as a favorite according to its kind. artista_pesquisa
     * and musica_pesquisa go in as nativa, artista_extra_pesquisa and musica_extra_pesquisa as
     * extra. Each duplicate check uses item.getCount() with the source. Only a new insert posts
     * forcar_refresh_artista or forcar_refresh_musicas.
     */
    public void saveArtistOrMusicFull(final Integer indicePosicao) {
        try {
            final ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            if (adapter.getItemCount() > 0) {
                final ListItem item = (ListItem) adapter.getItemAt(indicePosicao);
                if (item.getKind() == ItemKind.artista_pesquisa) {
                    app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);
                    // The Artist stored comes from a lookup by the row title, while the duplicate
                    // check uses the row's count id.
                    Artist artist = artistDao.findArtistByName(item.getTitle());
                    app.dao2.FavoriteArtistDao FavoriteArtistDao = new app.dao2.FavoriteArtistDao(this);
                    if (FavoriteArtistDao.exists(item.getCount(), SourceType.nativa))
                        CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                    else {
                        FavoriteArtist FavoriteArtist = new FavoriteArtist(null, artist, SourceType.nativa);
                        FavoriteArtistDao.insert(FavoriteArtist);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                    }
                } else if (item.getKind() == ItemKind.musica_pesquisa) {
                    app.dao2.FavoriteMusicDao FavoriteMusicDao = new app.dao2.FavoriteMusicDao(this);
                    app.dao.SongDao songDao = new app.dao.SongDao(this);
                    if (FavoriteMusicDao.exists(item.getCount(), SourceType.nativa))
                        CifraUtils.showToast(this.getString(R.string.musica_ja_favorita), this);
                    else {
                        // The song is loaded only after the duplicate check, so a duplicate costs
                        // no lookup.
                        Song music = songDao.getSong(item.getCount());
                        FavoriteMusic baseMusic = new FavoriteMusic(null, music.getArtist(), music, SourceType.nativa);
                        FavoriteMusicDao.insert(baseMusic);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        CifraUtils.showToast(this.getString(R.string.musica_favoritada), this);
                    }
                } else if (item.getKind() == ItemKind.artista_extra_pesquisa) {
                    dao.ArtistDao artistBase2Dao = new dao.ArtistDao(this);
                    Artist artist = artistBase2Dao.findByName(item.getTitle());
                    app.dao2.FavoriteArtistDao artistBaseFavoritoDao = new app.dao2.FavoriteArtistDao(this);
                    if (artistBaseFavoritoDao.exists(item.getCount(), SourceType.extra))
                        CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                    else {
                        FavoriteArtist entry = new FavoriteArtist(null, artist, SourceType.extra);
                        artistBaseFavoritoDao.insert(entry);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                        CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                    }
                } else if (item.getKind() == ItemKind.musica_extra_pesquisa) {
                    app.dao2.FavoriteMusicDao baseMusicaFavoritaDao = new app.dao2.FavoriteMusicDao(this);
                    app.dao2.SongDao songBase2Dao = new app.dao2.SongDao(this);
                    if (baseMusicaFavoritaDao.exists(item.getCount(), SourceType.extra))
                        CifraUtils.showToast(this.getString(R.string.musica_ja_favorita), this);
                    else {
                        Song musica = songBase2Dao.findById(item.getCount());
                        FavoriteMusic musicaBase = new FavoriteMusic(null, musica.getArtist(), musica, SourceType.extra);
                        baseMusicaFavoritaDao.insert(musicaBase);
                        AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                        CifraUtils.showToast(this.getString(R.string.musica_favoritada), this);
                    }
                }
            }
        } catch (Exception e) {
            CifraUtils.showToast(this.getString(R.string.erro_favoritar), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * LIGHT edition. It applies the same limit check as saveItemLight, but inside each branch and
     * with the row's own kind passed to canAddToList. Artists go into NativaRegistro and songs
     * into LightCifraStorage. Other row kinds do nothing.
     */
    public void saveArtistOrMusicLight(final Integer indicePosicao) {
        try {
            final ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            if (adapter.getItemCount() > 0) {
                final ListItem artistaItem = (ListItem) adapter.getItemAt(indicePosicao);
                if (artistaItem.getKind() == ItemKind.artista_pesquisa) {
                    if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
                            && !SubscriptionManager.getInstance().hasRecentPurchase()
                            && !CifraUtils.canAddToList(artistaItem.getKind(), this)) {
                        String message = this.getString(R.string.mensagem_limite_versao_gratuita);
                        SubscriptionDialog.showMessage(message, false,
                                LimitMessages.mensagem_limite_funcionalidade, this.getSupportFragmentManager());
                    } else {
                        app.dao.ArtistDao artistDao = new app.dao.ArtistDao(this);
                        Artist artista = artistDao.findArtistByName(artistaItem.getTitle());
                        app.dao.NativaRegistro baseLightRegistro = new app.dao.NativaRegistro(this);
                        if (baseLightRegistro.exists(artistaItem.getCount()))
                            CifraUtils.showToast(this.getString(R.string.artista_ja_favorito), this);
                        else {
                            ArtistaItem item = new ArtistaItem(null, artista);
                            baseLightRegistro.insert(item);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
                            CifraUtils.showToast(this.getString(R.string.artista_favoritado), this);
                        }
                    }
                } else if (artistaItem.getKind() == ItemKind.musica_pesquisa) {
                    if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
                            && !SubscriptionManager.getInstance().hasRecentPurchase()
                            && !CifraUtils.canAddToList(artistaItem.getKind(), this)) {
                        String message = this.getString(R.string.mensagem_limite_versao_gratuita);
                        SubscriptionDialog.showMessage(message, false,
                                LimitMessages.mensagem_limite_funcionalidade, this.getSupportFragmentManager());
                    } else {
                        app.dao.LightCifraStorage musicaBaseLightRepositorio = new app.dao.LightCifraStorage(this);
                        MusicaItem musicaItem = new MusicaItem();
                        app.dao.SongDao songDao = new app.dao.SongDao(this);
                        Song musica = songDao.getSong(artistaItem.getCount());
                        // The song is loaded before this check because LightCifraStorage is
                        // checked by the id of the loaded song.
                        if (musicaBaseLightRepositorio.exists(musica.getId()))
                            CifraUtils.showToast(this.getString(R.string.musica_ja_favorita), this);
                        else {
                            musicaItem.setSong(musica);
                            musicaItem.setArtist(musica.getArtist());
                            musicaBaseLightRepositorio.insert(musicaItem);
                            AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
                            CifraUtils.showToast(this.getString(R.string.musica_favoritada), this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CifraUtils.showToast(this.getString(R.string.erro_favoritar), this);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Cancels every pending ControlaVolley request before queuing the new one, so a search per
     * keystroke drops the earlier pending queries. Server results are shown when update receives a
     * volley_artistas_musicas_filtro event.
     */
    protected void searchOnServer(final String query) {
        try {
            this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The filter carries the user token from Auth together with the
                                // query text.
                                TokenFiltro tokenFiltro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), query);
                                ControlaVolley.getInstance().cancelAll();
                                ControlaVolley.getInstance().enqueueBuscaRequest(tokenFiltro, ActionBarPesquisa.this.activity);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Opens a non-cancelable list dialog. The tapped index maps to a mode: 0 local, 1 servidor, 2
     * repertorio, 3 artista. The artista entry is added only when the top of NavigationStack is
     * artista or artista_extra, so index 3 exists only then. trecho_musica is not offered in this
     * dialog.
     */
    public void showSearchModeDialog() {
        try {
            ItemKind filterType = NavigationStack.getInstance().peekType();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.icone_app_24dp);
            builder.setCancelable(false);
            builder.setTitle(this.getString(R.string.titulo_tipo_pesquisa));
            final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(activity, R.layout.select_dialog_singlechoice);
            itemsAdapter.add(this.getString(R.string.pesquisa_local));
            itemsAdapter.add(this.getString(R.string.pesquisa_servidor));
            itemsAdapter.add(this.getString(R.string.pesquisa_repertorio));
            if (filterType == ItemKind.artista || filterType == ItemKind.artista_extra) itemsAdapter.add(this.getString(R.string.pesquisa_artista));
            // Cancel collapses the SearchView, and searchMode keeps its previous value.
            builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getSearchView(ActionBarPesquisa.this).setIconified(true);
                    dialog.dismiss();
                }
            });
            builder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                    try {
                        switch (which) {
                            case 0:
                                searchMode = SearchType.local;
                                break;
                            case 1:
                                searchMode = SearchType.servidor;
                                break;
                            case 2:
                                searchMode = SearchType.repertorio;
                                break;
                            case 3:
                                searchMode = SearchType.artista;
                                break;
                        }
                        // Only updates the label. The new mode takes effect on the next query, and
                        // no search runs here.
                        setStatusForMode(searchMode);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        showToast(getString(R.string.erro_tipo_pesquisa), false);
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reuses the static toast made with the first message. forceCenter sets vertical-center
     * gravity on that shared instance, and the gravity is not reset, so later toasts keep it.
     */
    public void showToast(String message, boolean forceCenter) {
        if (toast == null)
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_LONG);
        if (forceCenter)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Reads the clicked row through SongRowHolder. The duration view holds the kind name that
     * CifraUtils.toItemKind converts, the artist view holds the numeric id, and the chords view
     * holds the display name. The action depends on searchMode and that kind. A non-numeric id
     * throws NumberFormatException, which is logged.
     */
    @Override
    public void onItemClick(View v, int position) {
        try {
            SongRowHolder holder = new SongRowHolder(v);
            ItemKind itemTypeBase = CifraUtils.toItemKind(holder.getDuration().getText().toString());
            // In servidor mode, artist rows open ActionBarArtista. Song rows request their cifra
            // versions, which reach handleCifraResults when update receives
            // volley_cifras_by_musica for this class.
            if (searchMode == SearchType.servidor) {
                if (itemTypeBase == ItemKind.artista)
                    openArtist(Integer.parseInt(holder.getArtist().getText().toString()), ItemKind.artista, holder.getChords().getText().toString());
                else if (itemTypeBase == ItemKind.musica) {
                    try {
                        TokenFiltro tokenFiltro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), Integer.parseInt(holder.getArtist().getText().toString()));
                        ControlaVolley.getInstance().enqueueCifrasByMusica(tokenFiltro, this);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } else if (searchMode == SearchType.local) {
                // Artist rows broadcast carregar_musica_artista with the id and the base kind,
                // then close this screen.
                if(itemTypeBase == ItemKind.artista_pesquisa){
                    CifraEventBroadcaster broadcaster = CifraEventBroadcaster.getInstance();
                    List<Object> arguments = new ArrayList<>();
                    arguments.add((Integer.parseInt(holder.getArtist().getText().toString())));
                    arguments.add(ItemKind.artista);
                    broadcaster.broadcastList(EventType.carregar_musica_artista, arguments);
                    finish();
                }else if(itemTypeBase == ItemKind.artista_extra_pesquisa){
                    CifraEventBroadcaster broadcaster = CifraEventBroadcaster.getInstance();
                    List<Object> arguments = new ArrayList<>();
                    arguments.add((Integer.parseInt(holder.getArtist().getText().toString())));
                    arguments.add(ItemKind.artista_extra);
                    broadcaster.broadcastList(EventType.carregar_musica_artista, arguments);
                    finish();
                }else if (itemTypeBase == ItemKind.musica_pesquisa) {
                    CifraUtils.showToast(this.getString(R.string.abrindo_cifra), this);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the cifra activity in
                    // the task and closes any activities above it.
                    Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                    intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                    intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                    // tipoBase carries a SourceType ordinal, so the receiver depends on the order
                    // of that enum.
                    intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (itemTypeBase == ItemKind.musica_extra_pesquisa) {
                    CifraUtils.showToast(this.getString(R.string.abrindo_cifra), this);
                    Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                    intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                    intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                    intent.putExtra("tipoBase", SourceType.extra.ordinal());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else if (searchMode == SearchType.artista) {
                // Artista mode accepts both the plain and the search kinds of song rows for each
                // base.
                if (itemTypeBase == ItemKind.musica || itemTypeBase == ItemKind.musica_pesquisa) {
                    try {
                        this.showToast(this.getString(R.string.abrindo_cifra), false);
                        Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                        intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                        intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                        intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                } else if (itemTypeBase == ItemKind.musica_extra || itemTypeBase == ItemKind.musica_extra_pesquisa) {
                    try {
                        showToast(this.getString(R.string.abrindo_cifra), false);
                        Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                        intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
                        intent.putExtra("nomeMusica", holder.getChords().getText().toString());
                        intent.putExtra("tipoBase", SourceType.extra.ordinal());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } else if (searchMode == SearchType.repertorio) {
                // Repertorio mode ignores the holder views and reads the row from repertorio by
                // position.
                BaseListItem baseMusica = null;
                try {
                    baseMusica = (BaseListItem) repertorio.get(position);
                    Intent intent = new Intent(this, SettingsHolder.getInstance().get().getCifraActivity());
                    // FULL passes the row's own kind ordinal as tipoBase, while LIGHT passes
                    // nativa. Any other level still starts the activity, but with no extras.
                    if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                        intent.putExtra("codigoRepertorio", baseMusica.getExtraCount());
                        intent.putExtra("acaoRepertorio", RepertorioAction.selecao_usuario.ordinal());
                        intent.putExtra("posicaoRepertorio", baseMusica.getSortOrder());
                        intent.putExtra("codigoMusica", baseMusica.getCount());
                        intent.putExtra("nomeMusica", baseMusica.getTitle());
                        intent.putExtra("tipoBase", baseMusica.getKind().ordinal());
                    } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                        intent.putExtra("codigoRepertorio", baseMusica.getExtraCount());
                        intent.putExtra("acaoRepertorio", RepertorioAction.selecao_usuario.ordinal());
                        intent.putExtra("posicaoRepertorio", baseMusica.getSortOrder());
                        intent.putExtra("codigoMusica", baseMusica.getCount());
                        intent.putExtra("nomeMusica", baseMusica.getTitle());
                        intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the song activity for a song row, with the chord data loaded from the matching base:
     * app.dao for native songs and app.dao2 for extra ones. It waits for a result with request
     * code 0. Other row kinds do nothing, and any failure is only logged.
     */
    @Override
    public void onItemAction(int position) {
        try {
            ItemListAdapter2 adapter = (ItemListAdapter2) listResults.getAdapter();
            ListItem item = (ListItem) adapter.getItemAt(position);
            if (item.getKind() == ItemKind.musica_pesquisa) {
                app.dao.SongDao daoMusica = new app.dao.SongDao(this);
                Song musica = daoMusica.getSong(item.getCount());
                app.dao.ChordDao baseCifraRepositorio = new app.dao.ChordDao(this);
                Chord cifra = baseCifraRepositorio.loadChord(musica);
                Intent intent = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                if (musica != null)
                    intent.putExtra("codigoMusica", musica.getId());
                else intent.putExtra("codigoMusica", 0);
                intent.putExtra("nomeArtista", musica.getArtist().getName());
                intent.putExtra("letraArtista", musica.getArtist().getLetter());
                intent.putExtra("nomeMusica", musica.getName());
                intent.putExtra("tipoBase", SourceType.nativa.ordinal());
                if (musica.getArtist().getGenre() != null) {
                    intent.putExtra("nomeGenero", musica.getArtist().getGenre().getName());
                }
                intent.putExtra("afinacao", cifra.getTuning());
                intent.putExtra("tom", cifra.getKey());
                intent.putExtra("capo", cifra.getCapo());
                intent.putExtra("cifra", cifra.getText());
                startActivityForResult(intent, 0);
            } else if (item.getKind() == ItemKind.musica_extra_pesquisa) {
                app.dao2.SongDao daoMusicaBase2 = new app.dao2.SongDao(this);
                Song musica = daoMusicaBase2.findById(item.getCount());
                app.dao2.ChordDao daoMusicaBase2Cifra = new app.dao2.ChordDao(this);
                Chord cifra = daoMusicaBase2Cifra.loadChord(musica);
                Intent intent = new Intent(this, SettingsHolder.getInstance().get().getSongActivity());
                if (musica != null)
                    intent.putExtra("codigoMusica", musica.getId());
                else intent.putExtra("codigoMusica", 0);
                intent.putExtra("nomeArtista", musica.getArtist().getName());
                intent.putExtra("letraArtista", musica.getArtist().getLetter());
                intent.putExtra("nomeMusica", musica.getName());
                intent.putExtra("tipoBase", SourceType.extra.ordinal());
                if (musica.getArtist().getGenre() != null) {
                    intent.putExtra("nomeGenero", musica.getArtist().getGenre().getName());
                }
                intent.putExtra("afinacao", cifra.getTuning());
                intent.putExtra("tom", cifra.getKey());
                intent.putExtra("capo", cifra.getCapo());
                intent.putExtra("cifra", cifra.getText());
                startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Set-up order matters: the layout and activity come first, then observer registration, the
     * views, the optional ad, and finally the seeded mode and the mode dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EdgeToEdge.enable(this);
            setContentView(R.layout.layout_actionbar_pesquisa);
            // Must be set before any dialog, ad loader or request uses it as a Context.
            activity = this;
            // From here on, update receives every broadcast until onDestroy removes the
            // registration.
            CifraEventBroadcaster.getInstance().addObserver(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(this.getResources().getString(R.string.titulo_pesquisa));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            handleSearchIntent(getIntent());
            mainLayout = findViewById(R.id.layoutPrincipal);
            // Keeps the main layout clear of the system bars
            ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.leftMargin = systemBars.left;
                mlp.bottomMargin = systemBars.bottom;
                mlp.topMargin = systemBars.top;
                mlp.rightMargin = systemBars.right;
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });
            resultContainer = findViewById(R.id.layoutResultados);
            listResults = (RecyclerView) findViewById(R.id.listaResultados);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            Drawable divider = ContextCompat.getDrawable(getBaseContext(), R.drawable.list_divider);
            itemDecoration.setDrawable(divider);
            listResults.addItemDecoration(itemDecoration);
            viewEmpty = (ImageView) findViewById(R.id.icon_empty);
            textMessage = (TextView) findViewById(R.id.text_message);
            String fontPath = "fonts/san_francisco.otf";
            Typeface font = Typeface.createFromAsset(this.getAssets(), fontPath);
            textMessage.setTypeface(font, Typeface.BOLD);
            loadingBar = (RelativeLayout) findViewById(R.id.layoutAguardar);
            // All result views start hidden; the query listener and the result handlers switch
            // them later.
            textMessage.setVisibility(View.GONE);
            listResults.setVisibility(View.GONE);
            resultContainer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            viewEmpty.setVisibility(View.GONE);
            adView = findViewById(R.id.ad_view);
            // The native ad is loaded only for the free plan without a recent purchase, and only
            // when the remote flag is enabled. Otherwise adView keeps its layout visibility.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA
                    && !SubscriptionManager.getInstance().hasRecentPurchase()) {
                if(RemoteConfigManager.getInstance().fetchWelcomeMessage().isEnabled()) {
                    InterstitialAdManager.getInstance();
                    adView.setVisibility(View.VISIBLE);
                    loadNativeAd();
                }
            }
            // Any saved preference other than local starts in servidor mode. The dialog opened
            // next lets the user change it.
            if (AppPreferences.getSearchType(this) == SearchType.local) {
                searchMode = SearchType.local;
            } else searchMode = SearchType.servidor;
            showSearchModeDialog();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The SearchView exists only once the menu is inflated, so searchView stays null until this
     * has run.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_actionbar_pesquisa, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            setupSearchView(searchItem, searchManager);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removing the observer stops events from reaching a destroyed screen.
     */
    protected void onDestroy() {
        try {
            CifraEventBroadcaster.getInstance().deleteObserver(this);
            super.onDestroy();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * setIntent keeps getIntent in step with the latest launch of this activity.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            handleSearchIntent(intent);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * home closes the screen and main_search reopens the mode dialog; both return true. Any other
     * item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            this.finish();
        else if (item.getItemId() == R.id.main_search) {
            showSearchModeDialog();
            return true;
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Dispatches broadcaster events by type. pesquisa_local_finalizada and
     * pesquisa_repertorio_finalizada are taken only when their target class is this one, while
     * pesquisa_artista_finalizada is taken from anywhere. data is cast to ActionEvent before the
     * observable is checked, so any other payload throws, which is only logged.
     */
    public void update(Observable observable, Object data) {
        try {
            ActionEvent event = (ActionEvent) data;
            if (observable instanceof CifraEventBroadcaster) {
                if (event.getType() == EventType.pesquisa_local_finalizada) {
                    if (event.getTargetClass() == ActionBarPesquisa.class) {
                        showArtistResults(event.getTargets());
                        onResultsReady();
                    }
                } else if (event.getType() == EventType.pesquisa_artista_finalizada) {
                    showArtistResults(event.getTargets());
                    onResultsReady();
                } else if (event.getType() == EventType.pesquisa_repertorio_finalizada) {
                    if (event.getTargetClass() == ActionBarPesquisa.class) {
                        showRepertoireResults(event.getTargets());
                        onResultsReady();
                    }
                } else if (event.getType() == EventType.volley_artistas_musicas_filtro) {
                    // Server results are posted to the UI thread. A null result shows nothing and
                    // leaves loadingBar visible.
                    final ResultadoBusca resultado = (ResultadoBusca) event.getTargets().get(0);
                    if (resultado != null) {
                        this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActionBarPesquisa.this.showVolleySearchResults(resultado);
                                        ActionBarPesquisa.this.onResultsReady();
                                    }
                                }
                        );
                    }
                } else if (event.getType() == EventType.volley_cifras_by_musica && event.getTargetClass() == this.getClass()) {
                    // The target is compared with getClass(), so a subclass instance accepts only
                    // events aimed at the subclass. handleCifraResults runs on the calling thread
                    // and posts its own dialog.
                    List<Cifra> results = (List<Cifra>) event.getTargets().get(0);
                    this.handleCifraResults(results);
                    this.onResultsReady();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Routes the query by searchMode: local and trecho_musica both go to LocalSearch, repertorio
     * to SearchManager2, artista to ArtistSearch, and servidor to searchOnServer. Nothing is
     * returned; results arrive later through update. A null searchMode matches no branch.
     */
    protected void performSearch(String query) {
        try {
            // Server search needs a connected session; otherwise offer the login screen
            if (searchMode == SearchType.servidor && LoginController.getInstance().getState() != ConnectionState.conectado) {
                loadingBar.setVisibility(View.GONE);
                // While one dialog is showing, further keystrokes add no new one; loadingBar has
                // already been hidden.
                if (loginDialog != null && loginDialog.isShowing()) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setIcon(R.drawable.icone_app_24dp);
                builder.setTitle(activity.getString(R.string.titulo_nao_conectado));
                builder.setMessage(this.activity.getString(R.string.mensagem_nao_conectado));
                builder.setPositiveButton(this.activity.getString(R.string.botao_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            Intent i = new Intent(getActivity(ActionBarPesquisa.this), ActivityLogin.class);
                            startActivity(i);
                            // The search screen is closed after the login activity starts.
                            activity.finish();
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
                builder.setNegativeButton(this.activity.getString(R.string.botao_agora_nao), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.icone_app_24dp);
                builder.setCancelable(false);
                loginDialog = builder.show();
            } else if (searchMode == SearchType.servidor) {
                if (LoginController.getInstance().getState() == ConnectionState.desconectado) {
                    LoginController.getInstance().showLoginFailedDialog(ActionBarPesquisa.this);
                } else
                    this.searchOnServer(query);
            } else if (searchMode == SearchType.local) {
                LocalSearch.getInstance().search(query, ActionBarPesquisa.class);
            } else if (searchMode == SearchType.artista) {
                ArtistSearch.getInstance().search(query);
            } else if (searchMode == SearchType.repertorio) {
                SearchManager2.getInstance().search(query, ActionBarPesquisa.class);
            } else if (searchMode == SearchType.trecho_musica) {
                LocalSearch.getInstance().search(query, ActionBarPesquisa.class);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Cancels the shared toast, if one was ever created, so it does not linger over a new search.
     */
    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Requests one native ad with the ad_unit_nativo unit. When it loads, the TemplateView gets a
     * default NativeTemplateStyle and then the ad. A load failure leaves adView as it is.
     */
    protected void loadNativeAd() {
        try {
            AdLoader adLoader = new AdLoader.Builder(activity, this.getString(R.string.ad_unit_nativo))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            try {
                                NativeTemplateStyle style =
                                        new NativeTemplateStyle.Builder()
                                                .build();

                                getAdView(ActionBarPesquisa.this).setStyles(style);
                                getAdView(ActionBarPesquisa.this).setNativeAd(ad);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder()
                    .build());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
