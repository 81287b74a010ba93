/*
 * Keeps a bounded history of opened songs in the recente table, one row per song. replaceRecent
 * deletes any existing row for a song, inserts a fresh one, then trims the table to the configured
 * size. Rows with higher rece_cd_recente are treated as more recent. Listing queries fetch only
 * ids in the chosen order and load each row through getRecent, which resolves the artist and song
 * through ArtistDao and SongDao. Every method wraps any failure in a new Exception.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.types.RecentSort;

import database.Database;

import model.Artist;
import entity.RecentItem;
import model.Song;

import app.core.AppPreferences;
import app.core.CifraUtils;

public class RecentDao {

	/**
	 * Obtained once in the constructor from DatabaseHelper2.getInstance; every statement in this
	 * class runs through it.
	 */
	protected Database database;

	/**
	 * Kept so that lookups can build ArtistDao and SongDao instances and read the recent-count
	 * preference.
	 */
	protected Context context;

	public RecentDao(Context context) throws Exception {
		this.context = context;
		database = DatabaseHelper2.getInstance(context);
	}

	/**
	 * Deletes by row id only; if no row has that id, nothing changes.
	 */
	public void deleteRecent(final RecentItem recent) throws Exception {
		try {
			String sql = "delete from recente  where rece_cd_recente = "
					+ recent.getId();

			database.executeUpdate(sql);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns null when no row matches. Otherwise it reads the first row and runs further lookups
	 * for the artist and the song, so one item costs several queries. The song may come back null
	 * if its musica row is gone.
	 */
	public RecentItem getRecent(final Integer id) throws Exception {
		Cursor rs = null;
		RecentItem recent = null;
		try {
			String sql = "select rece_cd_recente, arti_cd_artista, musi_cd_musica from recente where rece_cd_recente = "
					+ id;

			rs = database.executeQuery(sql);
			final ArtistDao artistDao = new ArtistDao(context);
			final SongDao songDao = new SongDao(context);
			if (rs != null && rs.getCount() > 0) {
				rs.moveToFirst();
				recent = new RecentItem(Integer.valueOf(rs.getInt(0)),
						artistDao.findArtistById(rs.getInt(1)),
						songDao.getSong(Integer.valueOf(rs.getInt(2))));
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return recent;
	}

	/**
	 * Uses only the first matching row. replaceRecent keeps at most one row per song, but rows
	 * added directly through insertRecent can repeat a song.
	 */
	public RecentItem getRecentBySong(final Song song) throws Exception {
		Cursor rs = null;
		RecentItem recent = null;
		try {
			String sql = "select rece_cd_recente, arti_cd_artista, musi_cd_musica from recente where musi_cd_musica = "
					+ song.getId();

			rs = database.executeQuery(sql);
			final ArtistDao artistDao = new ArtistDao(context);
			final SongDao songDao = new SongDao(context);
			if (rs != null && rs.getCount() > 0) {
				rs.moveToFirst();
				recent = new RecentItem(Integer.valueOf(rs.getInt(0)),
						artistDao.findArtistById(rs.getInt(1)),
						songDao.getSong(Integer.valueOf(rs.getInt(2))));
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return recent;
	}

	/**
	 * The order of the three steps matters. The old row goes first, so the song appears once and
	 * gets a new, higher id. The trim runs after the insert, so the new row counts toward the
	 * limit. With a limit of 2 and rows 5(A), 6(B), 7(C), replacing B deletes 6, inserts 8 and
	 * then keeps only 8 and 7.
	 */
	public void replaceRecent(final Artist artist, final Song song)
			throws Exception {
		try {

			String sqlMoveToHead = "delete from recente  where musi_cd_musica = "
					+ song.getId();
			database.executeUpdate(sqlMoveToHead);

			this.insertRecent(new RecentItem(null, artist, song));

			this.trimRecents();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns an empty list, never null, when there are no rows or when orderBy matches none of
	 * the three sorts, null included. Each id costs a separate getRecent call. The two join-based
	 * sorts leave out recents whose song or artist row is missing. The acesso sort still includes
	 * them.
	 */
	public List getRecents(final RecentSort orderBy) throws Exception {
		Cursor rs = null;
		List result = null;
		try {

			result = new ArrayList();

			// Newest first, by descending row id.
			if (orderBy == RecentSort.acesso) {
				rs = database
						.executeQuery("select rece_cd_recente from recente order by rece_cd_recente desc");

				if (rs != null && rs.getCount() > 0) {

					rs.moveToFirst();
					while (!rs.isAfterLast()) {

						result.add(this.getRecent(Integer.valueOf(rs
								.getInt(0))));
						rs.moveToNext();
					}
				}
			} else if (orderBy == RecentSort.artista) {
				// Sorts by artist name and then by song name. Each column is wrapped in the
				// expression CifraUtils.sqlNormalizeAccents builds.
				String sql = "select rece_cd_recente from recente, musica, artista where recente.musi_cd_musica = musica.musi_cd_musica and artista.arti_cd_artista = musica.arti_cd_artista order by "
						+ CifraUtils.sqlNormalizeAccents("arti_nm_artista")
						+ ", "
						+ CifraUtils.sqlNormalizeAccents("musi_nm_musica");
				rs = database.executeQuery(sql);

				if (rs != null && rs.getCount() > 0) {

					rs.moveToFirst();
					while (!rs.isAfterLast()) {

						result.add(this.getRecent(Integer.valueOf(rs
								.getInt(0))));
						rs.moveToNext();
					}
				}
			} else if (orderBy == RecentSort.musica) {
				final String sql = "select rece_cd_recente from recente, musica where recente.musi_cd_musica = musica.musi_cd_musica order by "
						+ CifraUtils.sqlNormalizeAccents("musi_nm_musica");
				rs = database.executeQuery(sql);

				if (rs != null && rs.getCount() > 0) {

					rs.moveToFirst();
					while (!rs.isAfterLast()) {

						result.add(this.getRecent(Integer.valueOf(rs
								.getInt(0))));
						rs.moveToNext();
					}
				}

			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return result;
	}

	/**
	 * Keeps the getRecentCount rows with the highest ids and deletes the rest. A count of 0 makes
	 * the subquery empty, so every row is deleted.
	 */
	public void trimRecents() throws Exception {
		try {

			final String sql = "delete from recente where rece_cd_recente not in (select rece_cd_recente from recente order by rece_cd_recente desc limit "
					+ AppPreferences.getRecentCount(context) + ")";

			database.executeUpdate(sql);

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * The row id is left to the database. This method returns true on success and otherwise
	 * throws, so false is never returned. The item needs a non-null artist and song.
	 */
	public boolean insertRecent(RecentItem recent) throws Exception {
		try {
			String sql = "insert into recente (arti_cd_artista, musi_cd_musica) values("
					+ recent.getArtist().getId()
					+ ", "
					+ recent.getSong().getId() + ")";

			database.executeUpdate(sql);

			return true;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Rewrites the song and artist of the row identified by recent.getId(), which must be
	 * non-null, using bound parameters.
	 */
	public void updateRecent(final RecentItem recent) throws Exception {
		try {

			final ContentValues valoresAtualizados = new ContentValues();

			valoresAtualizados.put("musi_cd_musica", recent
					.getSong().getId());

			valoresAtualizados.put("arti_cd_artista", recent
					.getArtist().getId());

			String tabela = "recente";
			String where = "rece_cd_recente = ?";
			String[] whereArgs = { recent.getId().toString() };

			database.update(tabela, valoresAtualizados, where, whereArgs);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}
