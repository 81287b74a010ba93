/*
 * Works like LightCifraStorage but for artists. find reads the favourite rows ordered by favourite
 * id and turns each artist id into an Artist through ArtistDao.findArtistById, one lookup per row.
 * exists and findByArtist filter find by artist id and take the first item, so several favourites
 * of one artist count as one.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.model.ArtistaItem;

import database.Database;

/**
 * Favourite artists of the native database (favorito_artista, light edition).
 */
public class NativaRegistro {
	protected Database database;
	protected Context context;

	public NativaRegistro(Context context) throws Exception {
		this.database = DatabaseHelper2.getInstance(context);
		this.context = context;
	}

	public List<ArtistaItem> findAll() throws Exception {
		return find(null, null);
	}

	public boolean exists(Integer artistId) throws Exception {
		return findByArtist(artistId) != null;
	}

	public ArtistaItem findByArtist(Integer artistId) throws Exception {
		List<ArtistaItem> items = find("arti_cd_artista = ?", new String[] {String.valueOf(artistId)});
		return items.isEmpty() ? null : items.get(0);
	}

	private List<ArtistaItem> find(String where, String[] args) throws Exception {
		Cursor c = null;
		List<ArtistaItem> items = new ArrayList<ArtistaItem>();

		try {
			c = database.query("favorito_artista", new String[] {"faar_cd_favorito", "arti_cd_artista"}, where, args, null, null, "faar_cd_favorito", null);
			ArtistDao artistDao = new ArtistDao(context);

			while (c != null && c.moveToNext()) {
				// The ArtistaItem keeps whatever findArtistById returns, including null if it
				// returns null.
				items.add(new ArtistaItem(c.getInt(0), artistDao.findArtistById(c.getInt(1))));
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

	public void insert(ArtistaItem item) throws Exception {
		try {
			ContentValues values = new ContentValues();
			values.put("arti_cd_artista", item.getArtist().getId());

			database.insert("favorito_artista", values);
			// After the insert, the new favourite id is written back into the item; delete uses it
			// as its only key.
			item.setId(database.getLastId("favorito_artista", "faar_cd_favorito"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void delete(ArtistaItem item) throws Exception {
		try {
			database.executeUpdate("delete from favorito_artista where faar_cd_favorito = " + item.getId());
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
