/*
 * find reads the favourite rows ordered by favourite id and loads each Song through SongDao, so a
 * list of n favourites costs n extra lookups. Each item's artist comes from the loaded song, not
 * from the stored artist column, and is null when the song is not found. findBySong and exists
 * reuse find with a song filter and take the first item.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.model.MusicaItem;

import database.Database;

import model.Song;

/**
 * Favourite songs of the native database (favorito_musica, light edition).
 */
public class LightCifraStorage {
	protected Database database;
	protected Context context;

	public LightCifraStorage(Context context) throws Exception {
		this.database = DatabaseHelper2.getInstance(context);
		this.context = context;
	}

	public List<MusicaItem> findAll() throws Exception {
		return find(null, null);
	}

	public boolean exists(Integer songId) throws Exception {
		return findBySong(songId) != null;
	}

	public MusicaItem findBySong(Integer songId) throws Exception {
		List<MusicaItem> items = find("musi_cd_musica = ?", new String[] {String.valueOf(songId)});
		return items.isEmpty() ? null : items.get(0);
	}

	private List<MusicaItem> find(String where, String[] args) throws Exception {
		Cursor c = null;
		List<MusicaItem> items = new ArrayList<MusicaItem>();

		try {
			c = database.query("favorito_musica", new String[] {"famu_cd_favorito", "musi_cd_musica"}, where, args, null, null, "famu_cd_favorito", null);
			SongDao songDao = new SongDao(context);

			while (c != null && c.moveToNext()) {
				Song song = songDao.getSong(c.getInt(1));
				MusicaItem item = new MusicaItem();
				item.setId(c.getInt(0));
				item.setSong(song);
				// Guards against a song that getSong did not find. The item is still returned,
				// with a null song and a null artist.
				item.setArtist(song == null ? null : song.getArtist());
				items.add(item);
			}

			return items;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	public void insert(MusicaItem item) throws Exception {
		try {
			ContentValues values = new ContentValues();
			// Both getArtist() and getSong() must be set. A null one throws, and that exception
			// comes out wrapped like any other.
			values.put("arti_cd_artista", item.getArtist().getId());
			values.put("musi_cd_musica", item.getSong().getId());

			database.insert("favorito_musica", values);
			// The favourite id is copied into the item after the insert, and delete later uses it
			// to find the row.
			item.setId(database.getLastId("favorito_musica", "famu_cd_favorito"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void delete(MusicaItem item) throws Exception {
		try {
			// Deletes by favourite id only; the song and artist in the item are not used.
			database.executeUpdate("delete from favorito_musica where famu_cd_favorito = " + item.getId());
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
