/*
 * Lookups by id or name go through find. It queries the id and name columns, returns a Genre from
 * the first row or null, and always closes the cursor in finally. listAll walks every row the same
 * way, sorted by name. Errors of any kind are rethrown wrapped in a plain Exception.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.Database;

import entity.Genre;

/**
 * Reads and writes the genero table of the native database.
 */
public class GenreDao {
	protected Database database;

	public GenreDao(Context context) throws Exception {
		this.database = DatabaseHelper2.getInstance(context);
	}

	public Genre findGenreById(Integer id) throws Exception {
		return find("gene_cd_genero = ?", String.valueOf(id));
	}

	public Genre findByName(String name) throws Exception {
		// A null name returns null without running a query. Otherwise both sides are upper-cased,
		// so "rock" and "ROCK" match the same row.
		return name == null ? null : find("UPPER(gene_nm_genero) = UPPER(?)", name);
	}

	/**
	 * Only the first matching row is used. No ordering is given, so if several rows match, the
	 * database decides which one comes first.
	 */
	private Genre find(String where, String value) throws Exception {
		Cursor c = null;

		try {
			c = database.query("genero", new String[] {"gene_cd_genero", "gene_nm_genero"}, where, new String[] {value}, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				return new Genre(c.getInt(0), c.getString(1));
			}

			return null;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	public List<Genre> listAll() throws Exception {
		Cursor c = null;
		List<Genre> genres = new ArrayList<Genre>();

		try {
			c = database.query("genero", new String[] {"gene_cd_genero", "gene_nm_genero"}, null, null, null, null, "gene_nm_genero", null);

			while (c != null && c.moveToNext()) {
				genres.add(new Genre(c.getInt(0), c.getString(1)));
			}

			return genres;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	public void insert(Genre genre) throws Exception {
		try {
			ContentValues values = new ContentValues();
			values.put("gene_nm_genero", genre.getName());

			database.insert("genero", values);
			// The new id is read back with getLastId right after the insert and written into the
			// caller's Genre, so the passed object is changed in place.
			genre.setId(database.getLastId("genero", "gene_cd_genero"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
