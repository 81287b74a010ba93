/*
 * Deletes a batch of selected artists and songs from local storage on a background thread,
 * together with the records that point to them. onPreExecute shows a non-cancelable horizontal
 * progress dialog sized to the list. doInBackground walks the list once, picking a deletion path
 * from each item's kind and the app's access level, and advances the dialog after every item.
 * Flags set during the walk decide which refresh events are posted once the loop ends.
 * onPostExecute dismisses the dialog and always broadcasts a refresh of the current view.
 */
package com.gardetix.modelo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.apache.log4j.Logger;

import app.dao.ArtistDao;
import app.dao.LightCifraStorage;
import app.dao.NativaRegistro;
import app.dao.RecentDao;
import app.dao.RepertorioMusicaDao;
import app.dao.SongDao;
import app.dao2.FavoriteArtistDao;
import app.dao2.FavoriteMusicDao;
import app.dao2.SetlistDao;
import model.Artist;
import entity.RecentItem;
import model.Song;
import enums.AccessLevel;
import enums.EventKind;
import enums.EventType;
import enums.ItemKind;
import enums.SourceType;
import app.res.ResourceIds;
import app.core.CifraUtils;

/**
 * Raw AsyncTask: the execute parameters are ignored, and the result is a Boolean returned as
 * Object.
 */
public class CacheUpdateTask extends AsyncTask {

	protected static final Logger LOG = Logger.getLogger(CacheUpdateTask.class);
	private Context context;
	/**
	 * Selected rows, each cast to ListItem; the list size is both the dialog maximum and the loop
	 * bound.
	 */
	private List items;
	/**
	 * Created in onPreExecute and used by doInBackground to report progress; it is null before
	 * that and again after onPostExecute.
	 */
	private ProgressDialog progressDialog;
	
	public CacheUpdateTask(Context context, List items) {
		this.context = context;
		this.items = items;
        progressDialog = null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// The dialog stays null when construction in onPreExecute threw, so it is checked before
		// being dismissed.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Sent whether doInBackground returned true or false.
		CifraEventBroadcaster.getInstance().broadcast(EventType.atualizar_exibicao_atual);
	}

	@Override
	protected void onPreExecute() {
		// Any failure while building the dialog is only logged, and the task still runs.
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(ResourceIds.progressMessage));
			progressDialog.setTitle(context.getString(ResourceIds.progressTitle));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);

			// Progress is set to i+1 after each item, so for three items the bar reads 1, 2, 3 and
			// ends at this maximum.
			progressDialog.setMax(items.size());
            progressDialog.show();
		}
		catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Each flag records whether a deletion touched cached songs, the artist list or recent
		// entries; they are read only after the loop.
		boolean updateCache = false;
		boolean updateArtistList = false;
		boolean updateRecent = false;
		try {
			for(int i=0; i<items.size(); i++) {
				ListItem ti = (ListItem)items.get(i);
				ItemKind pagetype = ti.getKind();
				// Light edition: removes the artist's native registration, then each song with its
				// repertoire entries, light storage copy and recent entry, and finally the artist
				// row.
				if (pagetype == ItemKind.artista && AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					ArtistDao artistaDao = new ArtistDao(context);
					// The item's getCount() value is used as the id of the artist or song to
					// delete, here and in every branch below.
					Artist light_artista = artistaDao.findArtistById(ti.getCount());
					NativaRegistro artistaNativaRegistro = new NativaRegistro(context);
					// The registration is deleted only when present, and updateArtistList follows
					// that outcome.
					if (artistaNativaRegistro.exists(light_artista.getId())) {
						artistaNativaRegistro.delete(artistaNativaRegistro.findByArtist(light_artista.getId()));
						updateArtistList = true;
					}
					else
						updateArtistList = false;
					SongDao musicaDao = new SongDao(context);
					RepertorioMusicaDao repertoryDao = new RepertorioMusicaDao(context);
					LightCifraStorage cifrasNativas = new LightCifraStorage(context);
					RecentDao recentDao = new RecentDao(context);
					updateCache = false;
					updateRecent = false;
					// Repertoire links, light storage copies and the recent entry are removed
					// before the song row, and every song before the artist.
					for(Song light_musica : (List<Song>) musicaDao.getSongsByArtist(light_artista)) {
						repertoryDao.deleteByMusica(light_musica.getId());
						if (cifrasNativas.exists(light_musica.getId())) {
							cifrasNativas.delete(cifrasNativas.findBySong(light_musica.getId()));
							updateCache = true;
						}
						RecentItem recentItem = recentDao.getRecentBySong(light_musica);
						if (recentItem != null) {
							recentDao.deleteRecent(recentItem);
							updateRecent = true;
						}
						musicaDao.deleteSong(light_musica);
					}
					artistaDao.deleteArtist(light_artista);
				}
				else if (ti.getKind() == ItemKind.artista && 
						 AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					// Full edition: an artist with the same name in the second artist store is
					// deleted first with all its songs, then the native artist and its songs.
					ArtistDao artistDao = new ArtistDao(context);
					Artist full_artista = artistDao.findArtistById(ti.getCount());
					
					// an extra artist with the same name is removed as well
					
					dao.ArtistDao artistDao2 = new dao.ArtistDao(context);
					// The match is by name only; a null result means there is no extra
					// counterpart, and that pass is skipped.
					Artist artist = artistDao2.findByName(full_artista.getName());
					boolean applyBasic = artist != null;
					// Flags are reset for this item; both the extra pass and the native pass below
					// can then set them true.
					updateCache = false;
					updateArtistList = false;
					updateRecent = false;
					if (applyBasic) {
						FavoriteArtistDao favArtistDao = new FavoriteArtistDao(context);
						if (favArtistDao.exists(artist.getId(), SourceType.extra)) {
							favArtistDao.delete(favArtistDao.findByIdAndType(artist.getId(), SourceType.extra));
							updateArtistList = true;
						}
						app.dao2.SongDao songDao2 = new app.dao2.SongDao(context);
						SetlistDao setlistDao = new SetlistDao(context);
						FavoriteMusicDao favMusicDao = new FavoriteMusicDao(context);
						app.dao2.RecentDao recentDao2 = new app.dao2.RecentDao(context);
						List<Song> songs = songDao2.listByArtist(artist);
						for(Song song : songs) {
							// For each song, setlist rows, favorite and recent entries of the
							// extra source type go before the song itself.
							setlistDao.removeByMusicAndType(song.getId(), SourceType.extra);
							if (favMusicDao.exists(song.getId(), SourceType.extra)) {
								favMusicDao.delete(favMusicDao.findByIdAndType(song.getId(), SourceType.extra));
								updateCache = true;
							}
							RecentItem recentItem2 = recentDao2.findByMusicAndType(song.getId(), SourceType.extra);
							if (recentItem2 != null) {
								recentDao2.delete(recentItem2);
								updateRecent = true;
							}
							songDao2.delete(song);
						}
						artistDao2.deleteArtist(artist);
					}
					
					// then the native artist itself
					
					FavoriteArtistDao favArtistDao = new FavoriteArtistDao(context);
					if (favArtistDao.exists(full_artista.getId(), SourceType.nativa)) {
						favArtistDao.delete(favArtistDao.findByIdAndType(full_artista.getId(), SourceType.nativa));
						updateArtistList = true;
					}
					SetlistDao setlistDao = new SetlistDao(context);
					FavoriteMusicDao favMusicDao = new FavoriteMusicDao(context);
					app.dao2.RecentDao recentDao2 = new app.dao2.RecentDao(context);
					SongDao musicaDao = new SongDao(context);
					List<Song> songs = musicaDao.getSongsByArtist(full_artista);
					for(Song song : songs) {
						setlistDao.removeByMusicAndType(song.getId(), SourceType.nativa);
						if (favMusicDao.exists(song.getId(), SourceType.nativa)) {
							favMusicDao.delete(favMusicDao.findByIdAndType(song.getId(), SourceType.nativa));
							updateCache = true;
						}
						RecentItem recentItem2 = recentDao2.findByMusicAndType(song.getId(), SourceType.nativa);
						if (recentItem2 != null) {
							recentDao2.delete(recentItem2);
							updateRecent = true;
						}
						musicaDao.deleteSong(song);
					}
					artistDao.deleteArtist(full_artista);
				}
				else if (ti.getKind() == ItemKind.artista_extra) {
					dao.ArtistDao artistDao2 = new dao.ArtistDao(context);
					Artist artist = artistDao2.findById(ti.getCount());
					FavoriteArtistDao favArtistDao = new FavoriteArtistDao(context);
					if (favArtistDao.exists(artist.getId(), SourceType.extra)) {
						favArtistDao.delete(favArtistDao.findByIdAndType(artist.getId(), SourceType.extra));
						updateArtistList = true;
					}
					else
						updateArtistList = false;
					app.dao2.SongDao songDao2 = new app.dao2.SongDao(context);
					SetlistDao setlistDao = new SetlistDao(context);
					FavoriteMusicDao favMusicDao = new FavoriteMusicDao(context);
					app.dao2.RecentDao recentDao2 = new app.dao2.RecentDao(context);
					
					List<Song> songs = songDao2.listByArtist(artist);
					updateCache = false;
					updateRecent = false;
					for(Song song : songs) {
						setlistDao.removeByMusicAndType(song.getId(), SourceType.extra);
						if (favMusicDao.exists(song.getId(), SourceType.extra)) {
							favMusicDao.delete(favMusicDao.findByIdAndType(song.getId(), SourceType.extra));
							updateCache = true;
						}
						RecentItem recentItem2 = recentDao2.findByMusicAndType(song.getId(), SourceType.extra);
						if (recentItem2 != null) {
							recentDao2.delete(recentItem2);
							updateRecent = true;
						}
						songDao2.delete(song);
					}
					
					artistDao2.deleteArtist(artist);
				}
				else if (ti.getKind() == ItemKind.musica_extra) {
					app.dao2.SongDao songDao2 = new app.dao2.SongDao(context);
					
					SetlistDao setlistDao = new SetlistDao(context);
					FavoriteMusicDao favMusicDao = new FavoriteMusicDao(context);
					app.dao2.RecentDao recentDao2 = new app.dao2.RecentDao(context);
					
					Song extra_musica = songDao2.findById(ti.getCount());
					
					Song song = extra_musica;
					if (favMusicDao.exists(extra_musica.getId(), SourceType.extra)) {
						favMusicDao.delete(favMusicDao.findByIdAndType(song.getId(), SourceType.extra));	
						updateCache = true;
					}
					else
						updateCache = false;
					setlistDao.removeByMusicAndType(extra_musica.getId(), SourceType.extra);
					RecentItem recentItem2 = recentDao2.findByMusicAndType(extra_musica.getId(), SourceType.extra);
					if (recentItem2 != null) {
						recentDao2.delete(recentItem2);
						updateRecent = true;
					}
					else
						updateRecent = false;
					songDao2.delete(extra_musica);
				}
				else if (ti.getKind() == ItemKind.musica && 
						AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					SongDao musicaDao = new SongDao(context);
					RepertorioMusicaDao repertoryDao = new RepertorioMusicaDao(context);
					LightCifraStorage cifrasNativas = new LightCifraStorage(context);
					RecentDao recentDao = new RecentDao(context);
					Song light_musica = musicaDao.getSong(ti.getCount());
					if (cifrasNativas.exists(light_musica.getId())) {
						cifrasNativas.delete(cifrasNativas.findBySong(light_musica.getId()));
						updateCache = true;
					}
					else
						updateCache = false;
					repertoryDao.deleteByMusica(light_musica.getId());
					RecentItem recentItem = recentDao.getRecentBySong(light_musica);
					if (recentItem != null) {
						recentDao.deleteRecent(recentItem);
						updateRecent = true;
					}
					else
						updateRecent = false;
					musicaDao.deleteSong(light_musica);
				}
				else if (ti.getKind() == ItemKind.musica && 
						AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
					SetlistDao setlistDao = new SetlistDao(context);
					FavoriteMusicDao favMusicDao = new FavoriteMusicDao(context);
					app.dao2.RecentDao recentDao2 = new app.dao2.RecentDao(context);
					SongDao musicaDao = new SongDao(context);
					
					Song full_musica = musicaDao.getSong(ti.getCount());
					Song song = full_musica;
					
					setlistDao.removeByMusicAndType(song.getId(), SourceType.nativa);
					if (favMusicDao.exists(song.getId(), SourceType.nativa)) {
						favMusicDao.delete(favMusicDao.findByIdAndType(song.getId(), SourceType.nativa));
						updateCache = true;
					}
					else
						updateCache = false;
					RecentItem recentItem2 = recentDao2.findByMusicAndType(song.getId(), SourceType.nativa);
					if (recentItem2 != null) {
						recentDao2.delete(recentItem2);
						updateRecent = true;
					}
					musicaDao.deleteSong(song);
				}
				// Also advanced for items that no branch matches; those are passed over without
				// any deletion.
				progressDialog.setProgress(i+1);
			}
			// Refresh events go out once for the whole batch, not per item.
			if (updateCache)
				AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_musicas);
			if (updateArtistList)
				AppEventBus.getInstance().postEvent(EventKind.forcar_refresh_artista);
			if (updateRecent)
				CifraEventBroadcaster.getInstance().broadcast(EventType.forcar_refresh_recente);
			return true;
		}
		catch (Exception ex) {
			CifraUtils.showToast(context.getString(ResourceIds.deleteError), 
                    context);
			LOG.error(ex.getMessage(), ex);
			return false;
		}
	}
	
}
