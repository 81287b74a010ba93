/*
 * Shows one of four lists in a ListFragment (recent songs, favorite artists, favorite songs or
 * setlists), chosen by the integer "setlist" argument, and handles taps and row actions on them.
 * Loading goes through the inner LoadTask. Its onPreExecute shows a progress dialog,
 * doInBackground calls the loader for the list type, which builds the adapter or repertorioAdapter
 * field, and onPostExecute installs that field with setListAdapter. Most data paths branch on the
 * AppEdition access level: FULL splits items into native and extra sources, while LIGHT handles
 * native songs through its own stores. The fragment observes AppEventBus and CifraEventBroadcaster
 * from onViewCreated until onDestroyView and reloads its list when a matching refresh event
 * arrives. onViewCreated also caches the activity field that many handlers use, so those handlers
 * rely on it having run.
 */
package app.res;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.LogoutTask;
import app.core.SettingsHolder;
import app.dao.ArtistDao;
import app.dao.ChordDao;
import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.RepertorioDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.RecentDao;
import app.dao2.SetlistDao;
import app.dao2.SetlistReorderDao;
import favorite.FavoriteArtist;
import favorite.FavoriteMusic;
import app.dto.FullRepertorioItem;
import entity.RecentItem;
import model.Artist;
import app.model.ArtistaItem;
import entity.Chord;
import app.model.LightRepertorioItem;
import entity.RecentItem;
import app.model.Repertoire;
import model.Song;
import app.session.SubscriptionManager;
import enums.AccessLevel;
import enums.EventKind;
import enums.EventType;
import app.types.FavoriteSortOrder;
import enums.ItemKind;
import enums.LimitMessages;
import enums.PlanType;
import app.types.RecentSort;
import enums.RepertorioAction;
import app.types.SetlistType;
import enums.SourceType;
import listeners.ItemActionListener;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.AppEventBus;
import com.gardetix.modelo.CachedItem;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ItemListAdapter;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.SongAdapter;
import com.gardetix.modelo.SongRowHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements Observer for the two event buses and ItemActionListener for row actions. Each
 * instance shows the single list type fixed in onCreateView.
 */
public class SetListFragment extends ListFragment implements Observer, ItemActionListener {

	/**
	 * Set in onCreateView from the "setlist" argument, and stays null when the argument matches
	 * none of the four values. It selects the loader in LoadTask and the branch taken in
	 * onListItemClick and update.
	 */
	protected SetlistType setlistType;
	/**
	 * Built by loadItems, loadFavorites and loadRecent on the LoadTask background thread and
	 * installed in onPostExecute. The row-action methods cast getListAdapter() to ItemListAdapter,
	 * so they expect one of these lists to be showing.
	 */
	private ItemListAdapter adapter;
	/**
	 * Only loadRepertorios builds this adapter, and onPostExecute installs it only while adapter
	 * is null.
	 */
	private SongAdapter repertorioAdapter;
	/**
	 * Set to true by the view's key listener on ACTION_DOWN; onKeyBack ignores key-up events until
	 * it has been set.
	 */
	protected boolean keyPressed;
	/**
	 * Cleared in onCreateView and set by each loader and by onResume once a LoadTask starts.
	 * onResume reloads a non-recent list only while it is false.
	 */
	private boolean loaded;
	/**
	 * One reused Toast, so a new message replaces the text of the toast on screen instead of
	 * stacking a second one. It is canceled in onPause and on a handled back key.
	 */
	private Toast toast;
	/**
	 * Cached in onViewCreated and used as the context for dialogs, DAOs and toasts in the
	 * handlers, so it is null before the view exists.
	 */
	private Activity activity;
	/**
	 * Favorite-song order, read in onCreateView and read again on forcar_refresh_musicas; LoadTask
	 * passes it to loadFavorites.
	 */
	private FavoriteSortOrder sortMode;
	/**
	 * Recent-song order, read in onCreateView and read again before recent reloads in openRecent
	 * and update.
	 */
	private RecentSort filter;
	protected final Logger logger = Logger.getLogger(SetListFragment.class);

	public SetListFragment() {
	}

	/**
	 * FULL-edition path. SetlistDao supplies the setlist's first entry; a null entry means the
	 * setlist is empty and yields a message instead of navigation. On success the cifra activity
	 * starts with the setlist id, the primeira_musica action ordinal, and the entry's song id,
	 * name and source type ordinal. Any exception is logged and reported as a failure to open.
	 */
	private void playFirstMusic(Repertoire repertorio) {
		try {
			// This "opening" toast passes show=true, so toastMessage drops it unless isInLayout()
			// is true. The empty-setlist and error messages pass false and are always posted.
			toastMessage(getString(R.string.opening_first_song), true);
			SetlistDao setlistDao = new SetlistDao(getActivity());
			FullRepertorioItem repertorioMusica = setlistDao.findFirstEntry(repertorio);
			if (repertorioMusica != null) {
				// The loading-panel event is broadcast only on the success path, immediately
				// before the activity starts.
				CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
				Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
				intent.putExtra("codigoRepertorio", repertorio.getId());
				intent.putExtra("acaoRepertorio", RepertorioAction.primeira_musica.ordinal());
				intent.putExtra("codigoMusica", repertorioMusica.getSong().getId());
				intent.putExtra("nomeMusica", repertorioMusica.getSong().getName());
				// tipoBase carries the entry's own source type ordinal, so a first song from the
				// extra source opens as extra. The light variant always sends nativa.
				intent.putExtra("tipoBase", repertorioMusica.getSourceType().ordinal());
				startActivity(intent);
			} else {
				toastMessage(getString(R.string.setlist_without_songs), false);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}
	}
	
	/**
	 * LIGHT-edition counterpart of playFirstMusic. The first entry comes from
	 * RepertorioMusicaDao.findFirstByRepertorio, and tipoBase is fixed to the nativa ordinal.
	 */
	private void playFirstMusicLight(Repertoire repertorio) {
		try {
			toastMessage(getString(R.string.opening_first_song), true);
			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(getActivity());
			LightRepertorioItem repertorioMusica = repertorioMusicaDao.findFirstByRepertorio(repertorio);
			if (repertorioMusica != null) {
				CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
				Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
				intent.putExtra("codigoRepertorio", repertorio.getId());
				intent.putExtra("acaoRepertorio", RepertorioAction.primeira_musica.ordinal());
				intent.putExtra("codigoMusica", repertorioMusica.getSong().getId());
				intent.putExtra("nomeMusica", repertorioMusica.getSong().getName());
				intent.putExtra("tipoBase", SourceType.nativa.ordinal());
				startActivity(intent);
			} else {
				toastMessage(getString(R.string.setlist_without_songs), false);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}
	}

	/**
	 * Shows a non-cancelable confirmation dialog. One listener serves both buttons, and only
	 * BUTTON_POSITIVE acts, so Cancel just closes the dialog. On confirm the setlist is deleted
	 * through SetlistReorderDao and the list is reloaded by a new LoadTask for the current
	 * setlistType. A failed delete shows its own message and skips the reload.
	 */
	private void confirmDeleteRepertorio(final Repertoire repertorio) {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								SetlistReorderDao repertorioDao = new SetlistReorderDao(activity);
								repertorioDao.delete(repertorio);
								toastMessage(getString(R.string.setlist_deleted), false);
								new LoadTask(getActivity(), setlistType).execute(null, null, null);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								toastMessage(getString(R.string.error_deleting_setlist), false);
							}
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.app_icon);
			// With setCancelable(false), back presses and outside taps do not dismiss the dialog,
			// so the user must pick one of the two buttons.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.delete_setlist_title));
			builder.setMessage(getString(R.string.delete_setlist_confirmation)).setPositiveButton(getString(R.string.dialog_confirm), dialogClickListener)
				.setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener).show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

	}
	
	/**
	 * LIGHT-edition counterpart of confirmDeleteRepertorio; it deletes through RepertorioDao and
	 * otherwise behaves the same.
	 */
	private void confirmDeleteRepertorioLight(final Repertoire repertorio) {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								RepertorioDao repertorioDao = new RepertorioDao(activity);
								repertorioDao.delete(repertorio);
								toastMessage(getString(R.string.setlist_deleted), false);
								new LoadTask(getActivity(), setlistType).execute(null, null, null);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								toastMessage(getString(R.string.error_deleting_setlist), false);
							}
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(getString(R.string.delete_setlist_title));
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.delete_setlist_confirmation)).setPositiveButton(getString(R.string.dialog_confirm), dialogClickListener)
				.setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener).show();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Builds the favorite-artists adapter. An access level that is neither FULL nor LIGHT leaves
	 * loadItems as the empty Vector, so only an empty list, with ads for free users, is shown.
	 */
	private void loadItems() {
		try {
			List<Artist> items_artist = null;
			List<ListItem> loadItems = new Vector<ListItem>();
			// FULL favorites carry a source type. Their artist ids are split into native and extra
			// lists, each resolved by its own artist store, then merged by
			// CifraUtils.mergeSortedSuggestions. The merge receives one item kind per source,
			// which removeFavorite, openArtistSongs and onListItemClick later use to tell the rows
			// apart.
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				FavoriteArtistDao favoritaArtistaDao = new FavoriteArtistDao(getActivity());
				List<FavoriteArtist> itens = favoritaArtistaDao.findAll();
				List<Integer> ids_Nativos = new ArrayList<Integer>();
				List<Integer> ids_Extras = new ArrayList<Integer>();
				if (itens != null) {
					for (FavoriteArtist item : itens) {
						// The per-item try logs and skips an entry whose artist cannot be read
						// instead of aborting the whole list. Source types other than nativa and
						// extra are ignored.
						try {
							if (item.getSourceType() == SourceType.nativa) {
								ids_Nativos.add(item.getArtist().getId());
							} else if (item.getSourceType() == SourceType.extra) {
								ids_Extras.add(item.getArtist().getId());
							}
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
						}
					}
				}
				ArtistDao artistaDao = new ArtistDao(getActivity());
				dao.ArtistDao artistaExtraDao = new dao.ArtistDao(getActivity());
				items_artist = artistaDao.findArtistsByIds(ids_Nativos);
				List<Artist> items_extra = artistaExtraDao.findByIds(ids_Extras);
				loadItems = CifraUtils.mergeSortedSuggestions(items_artist, items_extra, ItemKind.favorito_artista, ItemKind.favorito_artista_extra, getActivity());
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				NativaRegistro favoritaArtistaDao = new NativaRegistro(getActivity());
				List<ArtistaItem> itens = favoritaArtistaDao.findAll();
				List<Integer> ids_Nativos = new ArrayList<Integer>();
				if (itens != null) {
					for (ArtistaItem item : itens) {
						ids_Nativos.add(item.getArtist().getId());
					}
				}
				ArtistDao artistaDao = new ArtistDao(getActivity());
				items_artist = artistaDao.findArtistsByIds(ids_Nativos);
				loadItems = new ArrayList<ListItem>();
				if (items_artist != null) {
					for (Artist item : items_artist) {
						// The last argument, the artist id, is the value that removeFavorite and
						// openArtistSongs read back through getCount().
						loadItems.add(new ListItem(3, item.getName(), activity.getString(R.string.favorite_artist_subtitle), ItemKind.favorito_artista, item.getId()));
					}
				}
			}
			List<ListItem> list = null;
			// Free-plan users without a recent purchase get ads through CifraUtils.insertAds,
			// using the full large initial count and getRecentLargeAdItemsCount. Paid or recently
			// purchased users see the plain list.
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				int tamanhoPadraoGrande = AppPreferences.getRecentLargeAdInitialitemsCount();
				list = (List<ListItem>) CifraUtils.insertAds(loadItems, tamanhoPadraoGrande, AppPreferences.getRecentLargeAdItemsCount());
			} else {
				list = loadItems;
			}

			// The first boolean argument is false for this artist list and true for the song lists
			// built in loadFavorites and loadRecent.
			this.adapter = new ItemListAdapter(this, R.layout.item, R.id.listView, list, false, true, getString(R.string.item_list_hint));
			loaded = true;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			CifraUtils.showToast(getString(R.string.error_loading_favorite_artists), activity);
		}
	}

	/**
	 * findFirstEntry is used only to check that the setlist has at least one song. No song is
	 * chosen here: the intent names the setlist and the aleatorio action, with song id 0 and an
	 * empty name, and carries no tipoBase.
	 */
	protected void playRandom(Repertoire repertorio) {
		try {
			toastMessage(getString(R.string.opening_random_song), true);
			SetlistDao setlistDao = new SetlistDao(getActivity());
			FullRepertorioItem repertorioMusica = setlistDao.findFirstEntry(repertorio);
			if (repertorioMusica != null) {
				CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
				Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
				intent.putExtra("codigoRepertorio", repertorio.getId());
				intent.putExtra("acaoRepertorio", RepertorioAction.aleatorio.ordinal());
				intent.putExtra("codigoMusica", 0);
				intent.putExtra("nomeMusica", "");
				startActivity(intent);
			} else {
				toastMessage(getString(R.string.setlist_without_songs), false);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}
	}
	
	/**
	 * LIGHT-edition counterpart of playRandom; RepertorioMusicaDao.findFirstByRepertorio serves as
	 * the emptiness check.
	 */
	protected void playRandomLight(Repertoire repertorio) {
		try {
			toastMessage(getString(R.string.opening_random_song), true);
			RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(getActivity());
			LightRepertorioItem repertorioMusica = repertorioMusicaDao.findFirstByRepertorio(repertorio);
			if (repertorioMusica != null) {
				CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
				Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
				intent.putExtra("codigoRepertorio", repertorio.getId());
				intent.putExtra("acaoRepertorio", RepertorioAction.aleatorio.ordinal());
				intent.putExtra("codigoMusica", 0);
				intent.putExtra("nomeMusica", "");
				startActivity(intent);
			} else {
				toastMessage(getString(R.string.setlist_without_songs), false);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}
	}

	/**
	 * Removes the favorite behind adapter position p. The row kind picks the store. For
	 * favorito_artista and favorito_musica the access level then chooses between the FULL and
	 * LIGHT stores, while the extra kinds always use the FULL daos. The row leaves the adapter
	 * only after the delete call returns, and notifyDataSetChanged redraws the list.
	 */
	public void removeFavorite(int p) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			ListItem selecionado = (ListItem) listAdapter.getItem(p);
			if (selecionado.getKind() == ItemKind.favorito_artista) {
				if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					FavoriteArtistDao favArtistaDao = new FavoriteArtistDao(getActivity());
					// The favorite record is looked up by the row's artist id and nativa source,
					// and delete takes the record rather than the id.
					FavoriteArtist favArtistaRemover = favArtistaDao.findByIdAndType(selecionado.getCount(), SourceType.nativa);
					favArtistaDao.delete(favArtistaRemover);
					listAdapter.remove(selecionado);
					listAdapter.notifyDataSetChanged();
					toastMessage(getString(R.string.artist_removed_from_favorites), true);
				} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					NativaRegistro favArtistaDao = new NativaRegistro(getActivity());
					ArtistaItem favArtistaRemover = favArtistaDao.findByArtist(selecionado.getCount());
					favArtistaDao.delete(favArtistaRemover);
					listAdapter.remove(selecionado);
					listAdapter.notifyDataSetChanged();
					toastMessage(getString(R.string.artist_removed_from_favorites), true);
				}
			} else if (selecionado.getKind() == ItemKind.favorito_artista_extra) {
				FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(getActivity());
				FavoriteArtist remover = favoritoArtistaDao.findByIdAndType(selecionado.getCount(), SourceType.extra);
				favoritoArtistaDao.delete(remover);
				listAdapter.remove(selecionado);
				listAdapter.notifyDataSetChanged();
				toastMessage(getString(R.string.artist_removed_from_favorites), true);
			} else if (selecionado.getKind() == ItemKind.favorito_musica) {
				if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					FavoriteMusicDao favMusicaDao = new FavoriteMusicDao(getActivity());
					FavoriteMusic favMusica = favMusicaDao.findByIdAndType(selecionado.getCount(), SourceType.nativa);
					favMusicaDao.delete(favMusica);
					listAdapter.remove(selecionado);
					listAdapter.notifyDataSetChanged();
				} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					LightCifraStorage lightCifraStorage = new LightCifraStorage(getActivity());
					// LIGHT favorite songs live in LightCifraStorage, so the record is found by
					// song id and deleted from there.
					lightCifraStorage.delete(lightCifraStorage.findBySong(selecionado.getCount()));
					listAdapter.remove(selecionado);
					listAdapter.notifyDataSetChanged();
				}
				// For song rows this message follows the level branch, so it is shown even when
				// neither FULL nor LIGHT matched.
				toastMessage(getString(R.string.song_removed_from_favorites), true);
			} else if (selecionado.getKind() == ItemKind.favorito_musica_extra) {
				FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(getActivity());
				FavoriteMusic remover = favoritoMusicaDao.findByIdAndType(selecionado.getCount(), SourceType.extra);
				favoritoMusicaDao.delete(remover);
				listAdapter.remove(selecionado);
				listAdapter.notifyDataSetChanged();
				toastMessage(getString(R.string.song_removed_from_favorites), true);
			}
		} catch (Exception ex) {
			// Any failure, such as a delete call that throws, ends here after whatever steps
			// already ran. The toast uses show=true, so it appears only while isInLayout() is
			// true.
			toastMessage(getString(R.string.error_removing_favorite), true);
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Removes the recent-history record for the row at position p, then reloads the recent list.
	 * FULL resolves the song through the store for its kind and deletes the RecentDao record
	 * matched by song id and source. LIGHT deletes through app.dao.RecentDao. An empty adapter
	 * makes the call do nothing.
	 */
	public void openRecent(Integer p) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			// The count check only guards against an empty list; p itself is not range-checked,
			// and a bad index ends in the catch.
			if (listAdapter.getCount() > 0) {
				ListItem s = (ListItem) listAdapter.getItem(p);
				if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					if (s.getKind() == ItemKind.recente) {
						RecentDao recenteDao = new RecentDao(activity);
						recenteDao.delete(recenteDao.findByMusicAndType(new SongDao(activity).getSong(s.getCount()).getId(), SourceType.nativa));
					} else if (s.getKind() == ItemKind.recente_extra) {
						RecentDao recenteDao = new RecentDao(activity);
						recenteDao.delete(recenteDao.findByMusicAndType(
							new app.dao2.SongDao(activity).findById(s.getCount()).getId(),
							SourceType.extra));
					}
				} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					app.dao.RecentDao recenteDao = new app.dao.RecentDao(activity);
					recenteDao.deleteRecent(recenteDao.getRecentBySong(new SongDao(activity).getSong(s.getCount())));
				}

				// The sort preference is re-read before the LoadTask starts so the background
				// loadRecent uses the current order.
				filter = AppPreferences.getRecentSortOrder(activity);
				new LoadTask(getActivity(), setlistType).execute(null, null, null);
			}
		} catch (Exception ex) {
			CifraUtils.showToast(getString(R.string.error_updating_item), activity);
			logger.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Handles a setlist row action, where arg1 is the setlist id and child is the action. Actions
	 * run as 0 first song, 1 random, 2 sorted songs, 3 songs by artist, 4 open read-only, 5 open
	 * for editing and 6 delete after confirmation. The setlist is loaded once up front from the
	 * store for the access level, into repertorio for FULL or repertorio2 for LIGHT, and each case
	 * uses the matching variable. Other child values do nothing.
	 */
	public void onItemAction(Integer child, Integer arg1) {
		try {
			Intent x = null;
			SetlistReorderDao repertorioDao = null;
			Repertoire repertorio = null;
			RepertorioDao repertorioDao2 = null;
			Repertoire repertorio2 = null;
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				repertorioDao = new SetlistReorderDao(activity);
				repertorio = repertorioDao.findById(arg1);
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				repertorioDao2 = new RepertorioDao(activity);
				repertorio2 = repertorioDao2.findById(arg1);
			}
			switch (child) {
				case 0:
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						playFirstMusic(repertorio);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						playFirstMusicLight(repertorio2);
					}
					break;
				case 1:
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						playRandom(repertorio);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						playRandomLight(repertorio2);
					}
					break;
				case 2:
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						SetlistDao setlistDao = new SetlistDao(activity);
						// An empty setlist shows a message, and the break inside the if leaves the
						// switch, so no loading panel appears and no activity starts.
						if (setlistDao.countByRepertoireInt(repertorio) == 0) {
							toastMessage(getString(R.string.setlist_without_songs), false);
							break;
						}
						CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
						toastMessage(getString(R.string.opening_sorted_songs), false);
						x = new Intent(activity, SettingsHolder.getInstance().get().getCifraActivity());
						x.putExtra("codigoRepertorio", repertorio.getId());
						// The sorted-songs action names only the setlist; song id 0 and an empty
						// name mean no starting song is given.
						x.putExtra("acaoRepertorio", RepertorioAction.musicas_ordenadas.ordinal());
						x.putExtra("codigoMusica", 0);
						x.putExtra("nomeMusica", "");
						startActivity(x);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(activity);
						if (repertorioMusicaDao.songCount(repertorio2) == 0) {
							toastMessage(getString(R.string.setlist_without_songs), false);
							break;
						}
						CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
						toastMessage(getString(R.string.opening_sorted_songs), false);
						x = new Intent(activity, SettingsHolder.getInstance().get().getCifraActivity());
						x.putExtra("codigoRepertorio", repertorio2.getId());
						x.putExtra("acaoRepertorio", RepertorioAction.musicas_ordenadas.ordinal());
						x.putExtra("codigoMusica", 0);
						x.putExtra("nomeMusica", "");
						startActivity(x);
					}
					break;
				case 3:
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						SetlistDao setlistDao = new SetlistDao(activity);
						if (setlistDao.countByRepertoireInt(repertorio) == 0) {
							toastMessage(getString(R.string.setlist_without_songs), false);
							break;
						}
						CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
						toastMessage(getString(R.string.opening_songs_by_artist), false);
						x = new Intent(activity, SettingsHolder.getInstance().get().getCifraActivity());
						x.putExtra("codigoRepertorio", repertorio.getId());
						// Same shape as case 2, with the artistas_musicas_ordenadas action; the
						// break inside each level branch keeps execution from reaching case 4.
						x.putExtra("acaoRepertorio", RepertorioAction.artistas_musicas_ordenadas.ordinal());
						x.putExtra("codigoMusica", 0);
						x.putExtra("nomeMusica", "");
						startActivity(x);
						break;
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						RepertorioMusicaDao repertorioMusicaDao = new RepertorioMusicaDao(activity);
						if (repertorioMusicaDao.songCount(repertorio2) == 0) {
							toastMessage(getString(R.string.setlist_without_songs), false);
							break;
						}
						CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
						toastMessage(getString(R.string.opening_songs_by_artist), false);
						x = new Intent(activity, SettingsHolder.getInstance().get().getCifraActivity());
						x.putExtra("codigoRepertorio", repertorio2.getId());
						x.putExtra("acaoRepertorio", RepertorioAction.artistas_musicas_ordenadas.ordinal());
						x.putExtra("codigoMusica", 0);
						x.putExtra("nomeMusica", "");
						startActivity(x);
						break;
					}
					// any other edition falls through and opens the setlist read-only
				case 4:
					// Opens the repertorio activity with editarRepertorio false, which is the
					// read-only counterpart of case 5.
					x = new Intent(activity, SettingsHolder.getInstance().get().getRepertorioActivity());
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						x.putExtra("codigoRepertorio", repertorio.getId());
						x.putExtra("editarRepertorio", false);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						x.putExtra("codigoRepertorio", repertorio2.getId());
						x.putExtra("editarRepertorio", false);
					}
					startActivity(x);
					break;
				case 5:
					x = new Intent(activity, SettingsHolder.getInstance().get().getRepertorioActivity());
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						x.putExtra("codigoRepertorio", repertorio.getId());
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						x.putExtra("codigoRepertorio", repertorio2.getId());
					}
					// editarRepertorio is set after the level branch, so it is present even when
					// neither level matched and no id was added.
					x.putExtra("editarRepertorio", true);
					startActivity(x);
					break;
				case 6:
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						// Nothing is deleted here; deletion happens only when the user confirms in
						// the dialog.
						confirmDeleteRepertorio(repertorio);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						confirmDeleteRepertorioLight(repertorio2);
					}
					break;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_setlist_action), true);
		}
	}

	/**
	 * Builds the favorite-songs adapter ordered by artist or by song title. Songs are inserted one
	 * at a time into setMusics at their sorted position. FULL loads native and extra ids
	 * separately, resolves each list through its own song store, and inserts the native songs
	 * first, then merges the extra songs into the same list. LIGHT reads LightCifraStorage and
	 * yields native rows only. Rows use layout code 4 for native and 11 for extra, with the song
	 * id last; a sort value other than artista or musica leaves the list empty.
	 */
	public void loadFavorites(FavoriteSortOrder campo) {
		try {
			List<ListItem> setMusics = new ArrayList<ListItem>();
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				Activity contexto = getActivity();
				FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(contexto);
				List<Integer> ids_Nativos = favoritoMusicaDao.findIdsByType(SourceType.nativa);
				List<Integer> ids_Extras = favoritoMusicaDao.findIdsByType(SourceType.extra);
				SongDao musicaDao = new SongDao(activity);
				app.dao2.SongDao musicaDaoExtra = new app.dao2.SongDao(activity);
				List<Song> favMusicaNativa = musicaDao.getSongs(ids_Nativos);
				List<Song> favMusicaExtra = musicaDaoExtra.loadSongs(ids_Extras);

				if (campo == FavoriteSortOrder.artista) {
					for (Song gravar_Musica : favMusicaNativa) {
						String musica = gravar_Musica.getName();
						String artista = gravar_Musica.getArtist().getName();
						ListItem listItem = new ListItem(4, musica, String
							.format(getString(R.string.artist_subtitle_format), artista),
							ItemKind.favorito_musica, gravar_Musica.getId());
						boolean gravado = false;
						// The scan stops at the first position where gravado turns true. If no
						// position is found, the item is appended after the loop.
						for (int x = 0; !gravado && x < setMusics.size(); x++) {
							String compararMusica = setMusics.get(x).getTitle();
							// The subtitle was built from artist_subtitle_format, so deleting the
							// format text without its %1$s placeholder leaves the artist name. If
							// the format were "by %1$s", the subtitle "by Abba" would lose "by "
							// and give "Abba". String.replace removes every occurrence, including
							// any inside the name.
							String compararArtista = setMusics.get(x).getSubtitle().replace(getString(R.string.artist_subtitle_format).replace("%1$s", ""), "");
							// Artist comparison here is not upper-cased, and the tie test below
							// uses case-sensitive equals. The LIGHT branch upper-cases both sides
							// for compareIgnoreCase but still uses equals for the tie.
							if (CifraUtils.compareIgnoreCase(artista, compararArtista) < 0) {
								// The new artist sorts before row x, so the item goes in front of
								// it. Inserting artist B into rows with artists [A, C] fails at
								// x=0 and succeeds at x=1, giving [A, B, C].
								setMusics.add(x, listItem);
								gravado = true;
							} else if (artista.equals(compararArtista)) {
								// Same artist: the titles decide. An earlier title goes before row
								// x; otherwise the item goes directly after row x, or is appended
								// when x is the last row, without looking at further rows of that
								// artist.
								if (CifraUtils.compareIgnoreCase(musica, compararMusica) < 0) {
									setMusics.add(x, listItem);
									gravado = true;
								} else {
									if (x + 1 < setMusics.size()) {
										setMusics.add(x + 1, listItem);
										gravado = true;
									} else {
										setMusics.add(listItem);
										gravado = true;
									}
								}
							}
						}
						if (!gravado) {
							setMusics.add(listItem);
						}
					}
					// Extra favorites are merged into the list already holding the native rows,
					// with layout code 11 and kind favorito_musica_extra.
					for (Song gravar_Musica : favMusicaExtra) {
						String musica = gravar_Musica.getName();
						String artista = gravar_Musica.getArtist().getName();
						ListItem listItem = new ListItem(11, musica, String
							.format(getString(R.string.artist_subtitle_format), artista),
							ItemKind.favorito_musica_extra, gravar_Musica.getId());
						boolean gravado = false;
						for (int x = 0; !gravado && x < setMusics.size(); x++) {
							String compararMusica = setMusics.get(x).getTitle();
							String compararArtista = setMusics.get(x).getSubtitle().replace(getString(R.string.artist_subtitle_format).replace("%1$s", ""), "");
							if (CifraUtils.compareIgnoreCase(artista, compararArtista) < 0) {
								setMusics.add(x, listItem);
								gravado = true;
							} else if (artista.equals(compararArtista)) {
								if (CifraUtils.compareIgnoreCase(musica, compararMusica) < 0) {
									setMusics.add(x, listItem);
									gravado = true;
								} else {
									// Unlike the native loop, a title that does not sort earlier
									// is placed after row x only when the next row has a different
									// artist; otherwise the scan continues. Inserting extra A/y
									// into [A/x, A/z, B/q] passes x=0 because the next row is also
									// A, then at x=1 "y" sorts before "z", giving [A/x, A/y, A/z,
									// B/q].
									if (x + 1 < setMusics.size()) {
										String compararArtista2 = setMusics.get(x + 1).getSubtitle().replace(getString(R.string.artist_subtitle_format).replace("%1$s", ""), "");
										if (!artista.equals(compararArtista2)) {
											setMusics.add(x + 1, listItem);
											gravado = true;
										}
									} else {
										setMusics.add(listItem);
										gravado = true;
									}
								}
							}
						}
						if (!gravado) {
							setMusics.add(listItem);
						}
					}
				} else if (campo == FavoriteSortOrder.musica) {
					for (Song gravar_Musica : favMusicaNativa) {
						// Null songs are logged and skipped only in the title-order branches; in
						// the artist-order branches a null song raises an exception that ends the
						// whole load in the outer catch.
						if (gravar_Musica != null) {
							String musica = gravar_Musica.getName();
							ListItem listItem = new ListItem(4, musica, String
								.format(getString(R.string.artist_subtitle_format), gravar_Musica.getArtist().getName()),
								ItemKind.favorito_musica, gravar_Musica.getId());
							boolean gravado = false;
							for (int h = 0; !gravado && h < setMusics.size(); h++) {
								String compararMusica = setMusics.get(h).getTitle();
								if (CifraUtils.compareIgnoreCase(musica.toUpperCase(), compararMusica.toUpperCase()) < 0) {
									setMusics.add(h, listItem);
									gravado = true;
								}
							}
							if (!gravado) {
								setMusics.add(listItem);
							}
						} else {
							logger.error("Música NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
						}
					}
					for (Song gravar_Musica : favMusicaExtra) {
						if (gravar_Musica != null) {
							String musica = gravar_Musica.getName();
							ListItem listItem = new ListItem(11, musica, String
								.format(getString(R.string.artist_subtitle_format), gravar_Musica.getArtist().getName()),
								ItemKind.favorito_musica_extra, gravar_Musica.getId());
							boolean gravado = false;
							for (int h = 0; !gravado && h < setMusics.size(); h++) {
								String compararMusica = setMusics.get(h).getTitle();
								if (CifraUtils.compareIgnoreCase(musica.toUpperCase(), compararMusica.toUpperCase()) < 0) {
									setMusics.add(h, listItem);
									gravado = true;
								}
							}
							if (!gravado) {
								setMusics.add(listItem);
							}
						} else {
							logger.error(
								"Música NULL nas Favoritas [SetListFragment - listarMusicasFavoritos]");
						}
					}
				}
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				Activity contexto = getActivity();
				LightCifraStorage lightStorage = new LightCifraStorage(contexto);
				List lightMusics = lightStorage.findAll();
				SongDao lightSongDao = new SongDao(activity);
				List<Song> lightSongs = lightSongDao.getSongs(lightMusics);
				if (campo == FavoriteSortOrder.artista) {
					for (Song gravar_Musica : lightSongs) {
						String musica = gravar_Musica.getName();
						String artista = gravar_Musica.getArtist().getName();
						ListItem listItem = new ListItem(4, musica, String
							.format(getString(R.string.artist_subtitle_format), artista),
							ItemKind.favorito_musica, gravar_Musica.getId());
						boolean gravado = false;
						for (int x = 0; !gravado && x < setMusics.size(); x++) {
							String compararMusica = setMusics.get(x).getTitle();
							String compararArtista = setMusics.get(x).getSubtitle().replace(getString(R.string.artist_subtitle_format).replace("%1$s", ""), "");
							if (CifraUtils.compareIgnoreCase(artista.toUpperCase(), compararArtista.toUpperCase()) < 0) {
								setMusics.add(x, listItem);
								gravado = true;
							} else if (artista.equals(compararArtista)) {
								if (CifraUtils.compareIgnoreCase(musica.toUpperCase(), compararMusica.toUpperCase()) < 0) {
									setMusics.add(x, listItem);
									gravado = true;
								} else {
									if (x + 1 < setMusics.size()) {
										setMusics.add(x + 1, listItem);
										gravado = true;
									} else {
										setMusics.add(listItem);
										gravado = true;
									}
								}
							}
						}
						if (!gravado) {
							setMusics.add(listItem);
						}
					}
				} else if (campo == FavoriteSortOrder.musica) {
					for (Song gravar_Musica : lightSongs) {
						String musica = gravar_Musica.getName();
						ListItem listItem = new ListItem(4, musica, String
							.format(getString(R.string.artist_subtitle_format), gravar_Musica.getArtist().getName()),
							ItemKind.favorito_musica, gravar_Musica.getId());
						boolean gravado = false;
						for (int h = 0; !gravado && h < setMusics.size(); h++) {
							String compararMusica = setMusics.get(h).getTitle();
							if (CifraUtils.compareIgnoreCase(musica.toUpperCase(), compararMusica.toUpperCase()) < 0) {
								setMusics.add(h, listItem);
								gravado = true;
							}
						}
						if (!gravado) {
							setMusics.add(listItem);
						}
					}
				}
			}
			List<ListItem> list = null;
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				// Favorites pass one less than the large initial count, together with
				// getRecentAdItemsCount. The artist and setlist lists pass the full count with
				// getRecentLargeAdItemsCount. With a large initial count of 5, this list passes 4.
				int tamanhoPadraoGrande = AppPreferences.getRecentLargeAdInitialitemsCount() - 1;
				list = CifraUtils.insertAds(setMusics, tamanhoPadraoGrande, AppPreferences.getRecentAdItemsCount());
			} else {
				list = setMusics;
			}

			// Song lists pass true as the first boolean, unlike the artist list built in
			// loadItems.
			this.adapter = new ItemListAdapter(this, R.layout.item, R.id.listView, list, true, true, getString(R.string.item_list_hint));
			loaded = true;
		} catch (Exception ex) {
			// Errors are reported here and not rethrown, so LoadTask still returns true and
			// installs whatever adapter the field holds.
			logger.error(ex.getMessage(), ex);
			CifraUtils.showToast(getString(R.string.error_loading_favorite_songs), activity);
		}
	}

	/**
	 * Opens the artist of the row at position p by broadcasting carregar_musica_artista with the
	 * list [artist id, kind]. Artist rows send their own id. Native song and recent rows load the
	 * song to get its artist id. Extra rows look for a native artist with the same name.
	 */
	public void openArtistSongs(Integer p) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			if (listAdapter.getCount() > 0) {
				ListItem s = (ListItem) listAdapter.getItem(p);
				ItemKind tipoLista = s.getKind();
				if (tipoLista == ItemKind.favorito_artista) {
					List<Object> cratrArgumentos = new ArrayList<Object>();
					cratrArgumentos.add(s.getCount());
					cratrArgumentos.add(ItemKind.artista);
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				} else if (tipoLista == ItemKind.favorito_artista_extra) {
					List<Object> cratrArgumentos = new ArrayList<Object>();
					cratrArgumentos.add(s.getCount());
					cratrArgumentos.add(ItemKind.artista_extra);
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				} else if (tipoLista == ItemKind.favorito_musica || tipoLista == ItemKind.recente) {
					SongDao musicaDao = new SongDao(activity);
					Song musica = musicaDao.getSong(s.getCount());
					List<Object> cratrArgumentos = new ArrayList<Object>();
					cratrArgumentos.add(musica.getArtist().getId());
					cratrArgumentos.add(ItemKind.artista);
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				} else if (tipoLista == ItemKind.favorito_musica_extra || tipoLista == ItemKind.recente_extra) {
					app.dao2.SongDao favoritoMusicaDao = new app.dao2.SongDao(activity);
					ArtistDao artistaDao = new ArtistDao(activity);
					Song remover = favoritoMusicaDao.findById(s.getCount());
					// A name match is preferred: an extra song whose artist also exists in the
					// native catalogue opens that native artist with kind artista, and only an
					// unmatched name falls back to the extra artist id with artista_extra.
					Artist item = artistaDao.findArtistByName(remover.getArtist().getName());
					List<Object> cratrArgumentos = new ArrayList<Object>();
					if (item != null) {
						cratrArgumentos.add(item.getId());
						cratrArgumentos.add(ItemKind.artista);
					} else {
						cratrArgumentos.add(remover.getArtist().getId());
						cratrArgumentos.add(ItemKind.artista_extra);
					}
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}
	}

	/**
	 * Adds the artist of the song row at position p to the favorite artists. Free users without a
	 * recent purchase are checked first with canAddToList; over the limit, the subscription dialog
	 * is shown and nothing is stored. Song kinds other than the four handled here do nothing.
	 */
	public void addArtistFavorite(Integer p) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			if (listAdapter.getCount() > 0) {
				ListItem s = (ListItem) listAdapter.getItem(p);
				if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
					if (!CifraUtils.canAddToList(ItemKind.artista, getActivity())) {
						SubscriptionDialog.showMessage(getString(R.string.limit_favorite_artists), false, LimitMessages.mensagem_limite_funcionalidade, getChildFragmentManager());
						return;
					}
				}
				if (s.getKind() == ItemKind.favorito_musica || s.getKind() == ItemKind.recente) {
					if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
						FavoriteArtistDao gravarArtista = new FavoriteArtistDao(activity);
						Song musica = new SongDao(activity).getSong(s.getCount());
						dao.ArtistDao sequiteDao = new dao.ArtistDao(activity);
						// Before favoriting, the FULL path makes sure dao.ArtistDao holds an
						// artist with this name, inserting a copy with a null id and a last value
						// of 0 when it is missing.
						Artist sequite = sequiteDao.findByName(musica.getArtist().getName());
						if (sequite == null) {
							sequiteDao.insertArtist(new Artist(null, musica.getArtist().getGenre(), musica.getArtist().getName(), musica.getArtist().getLetter(), 0));
						}
						// Duplicate check on artist id and nativa: an existing favorite shows a
						// message and returns before insert, and no refresh event is posted.
						if (gravarArtista.exists(musica.getArtist().getId(), SourceType.nativa)) {
							toastMessage(getString(R.string.artist_already_favorite), false);
							return;
						}
						FavoriteArtist registro = new FavoriteArtist(null, musica.getArtist(), SourceType.nativa);
						gravarArtista.insert(registro);
						// Posting forcar_refresh_artista makes a fragment showing the artist list
						// reload through update.
						AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
					} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
						NativaRegistro nativaRegistro = new NativaRegistro(activity);
						Song musica = new SongDao(activity).getSong(s.getCount());
						ArtistDao artistDao = new ArtistDao(activity);
						artistDao.findArtistByName(musica.getArtist().getName());
						if (nativaRegistro.exists(musica.getArtist().getId())) {
							toastMessage(getString(R.string.artist_already_favorite), false);
							return;
						}
						ArtistaItem registro = new ArtistaItem(null, musica.getArtist());
						nativaRegistro.insert(registro);
						AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
					}
					toastMessage(getString(R.string.artist_added_to_favorites), false);
				} else if (s.getKind() == ItemKind.favorito_musica_extra || s.getKind() == ItemKind.recente_extra) {
					app.dao2.SongDao favoritoMusicaDao = new app.dao2.SongDao(activity);
					FavoriteArtistDao favoritoArtistaDao = new FavoriteArtistDao(activity);
					Song remover = favoritoMusicaDao.findById(s.getCount());
					ArtistDao artistaDao = new ArtistDao(activity);
					Artist item = artistaDao.findArtistByName(remover.getArtist().getName());
					if (item != null) {
						if (favoritoArtistaDao.exists(item.getId(), SourceType.nativa)) {
							toastMessage(getString(R.string.artist_already_favorite), false);
							return;
						}
						FavoriteArtist registro = new FavoriteArtist(null, item, SourceType.nativa);
						favoritoArtistaDao.insert(registro);
					} else {
						if (favoritoArtistaDao.exists(remover.getArtist().getId(), SourceType.extra)) {
							toastMessage(getString(R.string.artist_already_favorite), false);
							return;
						}
						FavoriteArtist registro = new FavoriteArtist(null, remover.getArtist(), SourceType.extra);
						favoritoArtistaDao.insert(registro);
					}
					AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
					toastMessage(getString(R.string.artist_added_to_favorites), false);
				}
			}
		} catch (Exception e) {
			toastMessage(getString(R.string.error_updating_item), true);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Adds the recent song at position p to the favorite songs. The song is loaded from the store
	 * for its kind. If FavoriteMusicDao.exists finds the id and source, a message is shown and
	 * nothing changes. Otherwise a FavoriteMusic with song, artist and source is inserted and
	 * forcar_refresh_musicas is posted so the favorite-songs list reloads. Only the FULL daos are
	 * used, and no level check is made.
	 */
	public void addRecent(Integer p) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			if (listAdapter.getCount() > 0) {
				ListItem s = (ListItem) listAdapter.getItem(p);
				if (s.getKind() == ItemKind.recente) {
					FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(activity);
					FavoriteMusic registro = new FavoriteMusic();
					Song musica = new SongDao(activity).getSong(s.getCount());
					if (favoritoMusicaDao.exists(musica.getId(), SourceType.nativa)) {
						CifraUtils.showToast(getString(R.string.song_already_favorite), activity);
						return;
					}
					registro.setSong(musica);
					registro.setArtist(musica.getArtist());
					registro.setSourceType(SourceType.nativa);
					favoritoMusicaDao.insert(registro);
					AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
					CifraUtils.showToast(getString(R.string.song_added_to_favorites), activity);
				} else if (s.getKind() == ItemKind.recente_extra) {
					FavoriteMusicDao favoritoMusicaDao = new FavoriteMusicDao(activity);
					FavoriteMusic registro = new FavoriteMusic();
					Song musica = new app.dao2.SongDao(activity).findById(s.getCount());
					if (favoritoMusicaDao.exists(musica.getId(), SourceType.extra)) {
						CifraUtils.showToast(getString(R.string.song_already_favorite), activity);
						return;
					}
					registro.setSong(musica);
					registro.setArtist(musica.getArtist());
					registro.setSourceType(SourceType.extra);
					favoritoMusicaDao.insert(registro);
					AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
					CifraUtils.showToast(getString(R.string.song_added_to_favorites), activity);
				}
			}
		} catch (Exception ex) {
			CifraUtils.showToast(getString(R.string.error_updating_item), activity);
			logger.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Builds the recent-songs adapter in the order the dao returns for the given sort; nothing is
	 * re-sorted here. FULL rows become recente (layout 4) or recente_extra (layout 11) by source
	 * type, while LIGHT rows are always recente. A row that fails to build is logged and skipped.
	 */
	public void loadRecent(RecentSort order) throws Exception {
		try {
			RecentDao recenteDao;
			List<RecentItem> recentes;
			List<ListItem> loadItems = new ArrayList<ListItem>();
			RecentItem recente = null;
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				recenteDao = new RecentDao(getActivity());
				Song song = null;
				String musica = "";
				String artista = "";
				recentes = recenteDao.listSorted(order);
				for (RecentItem recentItem : recentes) {
					try {
						recente = recentItem;
						song = recente.getSong();
						musica = song.getName();
						artista = recente.getArtist().getName();
						ListItem listItem = null;
						if (recente.getSourceType() == SourceType.nativa) {
							listItem = new ListItem(4, musica, String.format(getString(R.string.artist_subtitle_format), artista), ItemKind.recente, song.getId());
						}
						if (recente.getSourceType() == SourceType.extra) {
							listItem = new ListItem(11, musica, String.format(getString(R.string.artist_subtitle_format), artista), ItemKind.recente_extra, song.getId());
						}
						loadItems.add(listItem);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				app.dao.RecentDao recenteDao2 = new app.dao.RecentDao(getActivity());
				Song song = null;
				String musica = "";
				String artista = "";
				List<RecentItem> recentes2 = recenteDao2.getRecents(order);
				for (RecentItem recente2 : recentes2) {
					try {
						song = recente2.getSong();
						musica = song.getName();
						artista = recente2.getArtist().getName();
						loadItems.add(new ListItem(4, musica, String.format(getString(R.string.artist_subtitle_format), artista), ItemKind.recente, song.getId()));
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			}
			List<ListItem> list = null;
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				// Same offset as the favorite songs list: one less than the large initial count,
				// together with getRecentAdItemsCount.
				list = CifraUtils.insertAds(loadItems, AppPreferences.getRecentLargeAdInitialitemsCount() - 1, AppPreferences.getRecentAdItemsCount());
			} else {
				list = loadItems;
			}
			this.adapter = new ItemListAdapter(this, R.layout.item, R.id.listView, list, true, true, getString(R.string.item_list_hint));
			loaded = true;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// Unlike the other loaders, a failure is rethrown, so LoadTask returns false and shows
			// error_loading_recent.
			throw new Exception(ex);
		}

	}

	/**
	 * Builds the setlist adapter. Each row carries the setlist name as title, no subtitle, kind
	 * repertorio and the setlist id. Free-plan ads use the same counts as the artist list. The
	 * result goes into repertorioAdapter through SongAdapter, not into adapter.
	 */
	public void loadRepertorios() {
		try {
			List<ListItem> lista = new ArrayList<ListItem>();
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				SetlistReorderDao repertorioDao = new SetlistReorderDao(getActivity());
				List<Repertoire> itens = repertorioDao.findAll();
				// Empty result: the toast is shown and repertorioAdapter is rebuilt on the empty
				// list, so the tab shows no setlists.
				if (itens.size() == 0) {
					toastMessage(getString(R.string.no_setlists), true);
				} else {
					for (Repertoire repertorio : itens) {
						lista.add(new ListItem(4, repertorio.getName(), null, ItemKind.repertorio, repertorio.getId()));
					}
				}
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				RepertorioDao repertorioDao = new RepertorioDao(getActivity());
				List<Repertoire> itens = repertorioDao.findAll();
				if (itens.size() == 0) {
					toastMessage(getString(R.string.no_setlists), true);
				} else {
					for (Repertoire repertorio : itens) {
						lista.add(new ListItem(4, repertorio.getName(), null, ItemKind.repertorio, repertorio.getId()));
					}
				}
			}
			List<ListItem> loadItems = null;
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				loadItems = CifraUtils.insertAds(lista, AppPreferences.getRecentLargeAdInitialitemsCount(), AppPreferences.getRecentLargeAdItemsCount());
			} else {
				loadItems = lista;
			}
			this.repertorioAdapter = new SongAdapter(this, R.layout.repertorio_song, R.id.listView, loadItems, getString(R.string.setlist_list_hint));
			loaded = true;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_loading_setlists), true);
		}

	}

	/**
	 * Always returns true, so every key event reaching it counts as handled. Key-up events do
	 * nothing until a key-down has set keyPressed. A back key-up cancels and drops the toast, then
	 * runs LogoutTask with the host activity.
	 */
	public boolean onKeyBack(int code, KeyEvent event) {
		if (!keyPressed) {
			return true;
		}

		if (code == KeyEvent.KEYCODE_BACK) {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			LogoutTask logout = new LogoutTask(getActivity());
			logout.execute(null, null, null);
		}
		return true;
	}

	/**
	 * With show=true the message is posted only while isInLayout() is true; with show=false it is
	 * always posted. The Toast is created once with the first message, and later calls reset its
	 * text and duration and show it again, so rapid messages replace one another. After onPause
	 * cancels it, the same object is reused.
	 */
	void toastMessage(String msg, boolean show) {
		if (!isInLayout() && show) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		}
		toast.setText(msg);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Opens the song screen for the song row at position. It uses startActivityForResult with
	 * request code 0 and passes song and chord data as extras. FULL uses the native or extra
	 * SongDao and ChordDao by row kind. LIGHT handles native kinds only. Artist and setlist rows
	 * are ignored, and any failure is only logged.
	 */
	@Override
	public void onItemAction(int position) {
		try {
			ItemListAdapter listAdapter = (ItemListAdapter) getListAdapter();
			ListItem s = (ListItem) listAdapter.getItem(position);
			if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
				if (s.getKind() == ItemKind.favorito_musica || s.getKind() == ItemKind.recente) {
					SongDao musicaDao = new SongDao(getActivity());
					Song musica = musicaDao.getSong(s.getCount());
					ChordDao armazenamentoCifraDao = new ChordDao(getActivity());
					Chord cifra = armazenamentoCifraDao.loadChord(musica);
					Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());
					// The null check covers only the id extra. The following lines dereference
					// musica and cifra, so a missing song or chord ends in the catch without a
					// message.
					if (musica != null) {
						intent.putExtra("codigoMusica", musica.getId());
					} else {
						intent.putExtra("codigoMusica", 0);
					}
					intent.putExtra("nomeArtista", musica.getArtist().getName());
					intent.putExtra("letraArtista", musica.getArtist().getLetter());
					intent.putExtra("nomeMusica", musica.getName());
					intent.putExtra("tipoBase", SourceType.nativa.ordinal());
					// The genre is optional, so nomeGenero is left out when the artist has none.
					if (musica.getArtist().getGenre() != null) {
						intent.putExtra("nomeGenero", musica.getArtist().getGenre().getName());
					}
					intent.putExtra("afinacao", cifra.getTuning());
					intent.putExtra("tom", cifra.getKey());
					intent.putExtra("capo", cifra.getCapo());
					intent.putExtra("cifra", cifra.getText());
					startActivityForResult(intent, 0);
				} else if (s.getKind() == ItemKind.favorito_musica_extra || s.getKind() == ItemKind.recente_extra) {
					app.dao2.SongDao musicaDao = new app.dao2.SongDao(activity);
					Song musica = musicaDao.findById(s.getCount());
					app.dao2.ChordDao armazenamentoCifraDao = new app.dao2.ChordDao(getActivity());
					Chord cifra = armazenamentoCifraDao.loadChord(musica);
					Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());
					if (musica != null) {
						intent.putExtra("codigoMusica", musica.getId());
					} else {
						intent.putExtra("codigoMusica", 0);
					}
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
			} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
				SongDao musicaDao = new SongDao(getActivity());
				if (s.getKind() == ItemKind.favorito_musica || s.getKind() == ItemKind.recente) {
					Song musica = musicaDao.getSong(s.getCount());
					ChordDao armazenamentoCifraDao = new ChordDao(getActivity());
					Chord cifra = armazenamentoCifraDao.loadChord(musica);
					Intent intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getSongActivity());
					if (musica != null) {
						intent.putExtra("codigoMusica", musica.getId());
					} else {
						intent.putExtra("codigoMusica", 0);
					}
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
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout and maps the "setlist" argument onto setlistType. Missing arguments
	 * throw; the catch then shows a toast and returns a null view. loaded is cleared so the first
	 * onResume starts a load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View v = inflater.inflate(R.layout.setlist, container, false);
			loaded = false;
			Bundle extras = getArguments();
			int tipo = extras.getInt("setlist");
			if (tipo == SetlistType.recente.getValue()) {
				setlistType = SetlistType.recente;
			} else if (tipo == SetlistType.artista.getValue()) {
				setlistType = SetlistType.artista;
			} else if (tipo == SetlistType.musica.getValue()) {
				setlistType = SetlistType.musica;
			} else if (tipo == SetlistType.repertorio.getValue()) {
				setlistType = SetlistType.repertorio;
			}
			// Both sort preferences are read here, before the first LoadTask uses them.
			sortMode = AppPreferences.getFavoriteSortOrder(getActivity());
			filter = AppPreferences.getRecentSortOrder(getActivity());
			return v;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_loading_setlists), true);
			return null;
		}
	}

	/**
	 * Unregisters from both buses, matching the registration in onViewCreated, so a destroyed view
	 * no longer receives refresh events.
	 */
	@Override
	public void onDestroyView() {
		try {
			AppEventBus.getInstance().deleteObserver(this);
			CifraEventBroadcaster.getInstance().deleteObserver(this);
			super.onDestroyView();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Cancels a visible toast but keeps the field, so toastMessage reuses the same object later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Starts a LoadTask for the current list type when a reload is due.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			// && binds tighter than ||, so the recent list reloads on every resume, while other
			// lists reload only when not yet loaded and visible. Returning to the artist tab with
			// loaded true starts nothing; returning to the recent tab always reloads.
			if (!loaded && isVisible() || setlistType == SetlistType.recente) {
				new LoadTask(getActivity(), setlistType).execute(null, null, null);
				// Setting loaded right away keeps a second resume from starting another task for a
				// non-recent list while the first is still running.
				loaded = true;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Registers on both buses, caches the activity and enables list text filtering. It also
	 * installs a key listener that consumes every key event on the fragment view: key-down sets
	 * keyPressed, key-up goes to onKeyBack.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			AppEventBus.getInstance().addObserver(this);
			CifraEventBroadcaster.getInstance().addObserver(this);
			activity = getActivity();
			getListView().setTextFilterEnabled(true);
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						return onKeyBack(keyCode, event);
					} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
						keyPressed = true;
						return true;
					}
					return true;
				}
			});
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_loading_setlists), true);
		}
	}

	/**
	 * Reads the row's values back from its views through SongRowHolder. The getDuration text gives
	 * the item kind via CifraUtils.toItemKind, the getArtist text is parsed as the numeric id, and
	 * the getChords text is the song name. Without a duration view tipoLista stays null and no
	 * kind branch matches.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			SongRowHolder holder = new SongRowHolder(v);
			ItemKind tipoLista = null;

			if (holder.getDuration() != null) {
				tipoLista = CifraUtils.toItemKind(holder.getDuration().getText().toString());
			}

			// The plan limit is checked before any navigation, using the clicked position and
			// kind. When isBelowLimit rejects them, the subscription dialog is shown and nothing
			// opens.
			if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()) {
				if (!CifraUtils.isBelowLimit(position, tipoLista)) {
					SubscriptionDialog.showMessage(String.format(getString(R.string.limit_list_format), CifraUtils.getLimitForType(tipoLista)), false,
							LimitMessages.mensagem_limite_funcionalidade, getChildFragmentManager());
					return;
				}
			}

			Intent intent = null;
			// On the artist list a tap only broadcasts carregar_musica_artista with the id and
			// artista or artista_extra; no activity starts here.
			if (setlistType == SetlistType.artista) {
				if (tipoLista == ItemKind.favorito_artista) {
					List<Object> cratrArgumentos = new ArrayList<Object>();
					cratrArgumentos.add(Integer.parseInt(holder.getArtist().getText().toString()));
					cratrArgumentos.add(ItemKind.artista);
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				} else if (tipoLista == ItemKind.favorito_artista_extra) {
					List<Object> cratrArgumentos = new ArrayList<Object>();
					cratrArgumentos.add(Integer.parseInt(holder.getArtist().getText().toString()));
					cratrArgumentos.add(ItemKind.artista_extra);
					CifraEventBroadcaster.getInstance().broadcastList(EventType.carregar_musica_artista, cratrArgumentos);
				}
			} else if (setlistType == SetlistType.musica || setlistType == SetlistType.recente) {
				// On the song lists the cifra activity opens for the row's id and name, with
				// tipoBase nativa or extra chosen by kind, after the loading-panel event and a
				// toast.
				if (tipoLista == ItemKind.favorito_musica || tipoLista == ItemKind.recente) {
					CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
					toastMessage(getString(R.string.opening_song), false);
					intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
					intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
					intent.putExtra("nomeMusica", holder.getChords().getText().toString());
					intent.putExtra("tipoBase", SourceType.nativa.ordinal());
					startActivity(intent);
				} else if (tipoLista == ItemKind.favorito_musica_extra || tipoLista == ItemKind.recente_extra) {
					CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_loadingpanel);
					toastMessage(getString(R.string.opening_song), false);
					intent = new Intent(getActivity(), SettingsHolder.getInstance().get().getCifraActivity());
					intent.putExtra("codigoMusica", Integer.parseInt(holder.getArtist().getText().toString()));
					intent.putExtra("nomeMusica", holder.getChords().getText().toString());
					intent.putExtra("tipoBase", SourceType.extra.ordinal());
					startActivity(intent);
				}
			} else if (setlistType == SetlistType.repertorio) {
				SongRowHolder holder2 = new SongRowHolder(v);
				Repertoire repertorio = null;
				if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					SetlistReorderDao repertorioDao = new SetlistReorderDao(activity);
					repertorio = repertorioDao.findById(Integer.parseInt(holder2.getArtist().getText().toString()));
				} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					RepertorioDao repertorioDao = new RepertorioDao(activity);
					repertorio = repertorioDao.findById(Integer.parseInt(holder2.getArtist().getText().toString()));
				}

				Intent intent2 = new Intent(activity, SettingsHolder.getInstance().get().getRepertorioActivity());
				if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					intent2.putExtra("codigoRepertorio", repertorio.getId());
					intent2.putExtra("editarRepertorio", true);
				} else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					intent2.putExtra("codigoRepertorio", repertorio.getId());
					intent2.putExtra("editarRepertorio", true);
				}
				startActivity(intent2);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			toastMessage(getString(R.string.error_opening_item), false);
		}

	}

	/**
	 * Observer callback, which can arrive off the UI thread, so reloads are posted with
	 * runOnUiThread; AsyncTask.execute must be called on the UI thread. AppEventBus delivers a
	 * CachedItem whose getItem is an EventKind, while CifraEventBroadcaster delivers an
	 * ActionEvent. Each event reloads only when this fragment shows the matching list.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
		try {
			if (arg0 instanceof AppEventBus) {
				final CachedItem event = (CachedItem) arg1;
				if (event.getItem() == EventKind.forcar_refresh_musicas) {
					if (setlistType == SetlistType.musica) {
						getActivity().runOnUiThread(new Runnable() {
							LoadTask loadTask;

							@Override
							public void run() {
								try {
									// sortMode is re-read so the reload uses an order changed
									// elsewhere.
									sortMode = AppPreferences.getFavoriteSortOrder(activity);
									loadTask = (LoadTask) new LoadTask(getActivity(), setlistType).execute(null, null, null);
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);
								}
							}
						});
					}
				} else if (event.getItem() == EventKind.forcar_refresh_artista) {
					if (setlistType == SetlistType.artista) {
						getActivity().runOnUiThread(new Runnable() {
							LoadTask loadTask;

							@Override
							public void run() {
								try {
									loadTask = (LoadTask) new LoadTask(getActivity(), setlistType).execute(null, null, null);
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);
								}
							}
						});
					}
				} else if (event.getItem() == EventKind.forcar_refresh_repertorio) {
					if (setlistType == SetlistType.repertorio) {
						getActivity().runOnUiThread(new Runnable() {
							LoadTask loadTask;
							@Override
							public void run() {
								loadTask = (LoadTask) new LoadTask(getActivity(), setlistType).execute(null, null, null);
							}
						});
					}
				}
			} else if (arg0 instanceof CifraEventBroadcaster) {
				ActionEvent event = (ActionEvent) arg1;
				// The recent refresh calls loadRecent directly on the UI thread instead of going
				// through a LoadTask, so no progress dialog appears; it rebuilds the adapter
				// field.
				if (event.getType() == EventType.forcar_refresh_recente) {
					if (setlistType == SetlistType.recente) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									filter = AppPreferences.getRecentSortOrder(activity);
									loadRecent(filter);
								} catch (Exception ex) {
									logger.error(ex.getMessage(), ex);
								}
							}
						});
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * One task per reload, with the list type fixed at creation. The loaders write fragment fields
	 * from the background thread, and onPostExecute installs the result on the UI thread.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Boolean> {
		private Activity context;
		private SetlistType tipo;
		private androidx.appcompat.app.AlertDialog progessDialog;

		public LoadTask(Activity context, SetlistType tipo) {
			this.context = context;
			this.tipo = tipo;
		}

		/**
		 * Returns false only when an exception escapes a loader. Of the four loaders only
		 * loadRecent rethrows; the others report their own errors and still return true.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				switch (tipo) {
					case recente: {
						loadRecent(filter);
						break;
					}
					case artista: {
						SetListFragment.this.loadItems();
						break;
					}
					case musica: {
						loadFavorites(sortMode);
						break;
					}
					case repertorio: {
						SetListFragment.this.loadRepertorios();
						break;
					}
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				return false;
			}
			return true;
		}

		/**
		 * On success the adapter is installed, with adapter checked before repertorioAdapter; on
		 * failure a message for the list type is shown. The progress dialog is dismissed in both
		 * cases.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (adapter != null) {
					SetListFragment.this.setListAdapter(adapter);
				} else if (repertorioAdapter != null) {
					SetListFragment.this.setListAdapter(repertorioAdapter);
				}
			} else {
				switch (tipo) {
					case recente:
						CifraUtils.showToast(getString(R.string.error_loading_recent), activity);
						break;
					case artista:
						CifraUtils.showToast(getString(R.string.error_loading_favorite_artists), activity);
						break;
					case musica:
						CifraUtils.showToast(getString(R.string.error_loading_favorite_songs), activity);
						break;
					case repertorio:
						CifraUtils.showToast(getString(R.string.error_loading_setlists), activity);
						break;
				}
			}
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}

		/**
		 * Runs on the UI thread before the background work and shows a progress dialog whose
		 * message matches the list type. The dialog is kept in progessDialog so onPostExecute can
		 * dismiss it.
		 */
		@Override
		protected void onPreExecute() {
			switch (tipo) {
				case recente: {
					progessDialog = CifraUtils.showCustomDialog(getString(R.string.progress_title), getString(R.string.loading_recent), getLayoutInflater(),
						activity);
					break;
				}
				case artista: {
					progessDialog = CifraUtils.showCustomDialog(getString(R.string.progress_title), getString(R.string.loading_favorite_artists), getLayoutInflater(),
						activity);
					break;
				}
				case musica: {
					progessDialog = CifraUtils.showCustomDialog(getString(R.string.progress_title), getString(R.string.loading_favorite_songs), getLayoutInflater(),
						activity);
					break;
				}
				case repertorio: {
					progessDialog = CifraUtils.showCustomDialog(getString(R.string.progress_title), getString(R.string.loading_setlists), getLayoutInflater(),
						activity);
					break;
				}
			}
		}

	}

}
