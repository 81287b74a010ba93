/*
 * Stores and reads "recent" entries in the recente table, each a song id, an artist id and a
 * source-type ordinal. Reads resolve the stored song through one of two song DAOs picked by source
 * type: app.dao.SongDao for nativa and this package's SongDao for extra. The artist on each
 * returned item comes from the resolved song, not from the stored artist column. replace deletes
 * earlier rows for the same song and source before inserting, and both listSorted by acesso and
 * trim treat a higher rece_cd_recente as more recent. Each query and update method wraps any
 * failure in a new checked Exception.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.types.RecentSort;
import enums.SourceType;

import app.core.AppPreferences;
import app.core.CifraUtils;
import database.Database;
import model.Artist;
import model.Song;
import entity.RecentItem;

public class RecentDao {

	/**
	 * Used only by listSorted, to log entries that fail to load without aborting the list.
	 */
	protected final Logger logger = Logger.getLogger(RecentDao.class);

	protected Context context;
	protected Database database;

	public RecentDao(Context context) throws Exception {
		this.context = context;
		// Every statement in this class goes through this handle.
		this.database = DatabaseFactory.getInstance(this.context);
	}

	/**
	 * rece_cd_recente is left out, so the database assigns it and the item's own id is ignored.
	 * The source type is stored as its enum ordinal, so reordering the SourceType constants
	 * changes the meaning of rows already saved. Returns true whenever no exception is thrown.
	 */
	public boolean insert(RecentItem item) throws Exception {
		try {
			String insertSql = "insert into recente (arti_cd_artista, musi_cd_musica, rece_vl_tipo_base) values(" + 
					item.getArtist().getId() + ", " +
					item.getSong().getId() + ", " + 
					item.getSourceType().ordinal() + ")"; 
			
			database.executeUpdate(insertSql);
		} catch (Exception e) {
			throw new Exception(e);
		}	
		return true;
	}

	/**
	 * The row is located by item.getId(), which must be non-null because toString() is called on
	 * it.
	 */
	public void update(RecentItem item) throws Exception {
		try {
			ContentValues updateValues = new ContentValues(); 
			updateValues.put("musi_cd_musica", item.getSong().getId());
			updateValues.put("arti_cd_artista", item.getArtist().getId());
			updateValues.put("rece_vl_tipo_base", item.getSourceType().ordinal());

			String whereNamedColumns = "rece_cd_recente = ?";
			String[] whereParameters = {item.getId().toString()};

			database.update("recente", updateValues, whereNamedColumns, whereParameters);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void delete(RecentItem item) throws Exception {
		try {
			String sql = "delete from recente  where rece_cd_recente = " + item.getId(); 
			database.executeUpdate(sql);			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Works in two phases: it reads only the ids, then calls findById once per row. The result has
	 * no defined order, and a single failing findById aborts the whole list.
	 */
	public List<RecentItem> listAll() throws Exception {
		Cursor idCursor = null;
		try {
			String sqlSelect = "select rece_cd_recente from recente";
			idCursor = database.executeQuery(sqlSelect);

			List<RecentItem> list = new ArrayList<RecentItem>();

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				while (!idCursor.isAfterLast()) {
					RecentItem item = findById(idCursor.getInt(0));
					list.add(item);
					idCursor.moveToNext();
				}
			}

			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			// Runs even when findById throws partway through the loop, so the id cursor is always
			// released.
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Returns null when no row has this id. Column 1 (artist id) is selected but not read.
	 */
	public RecentItem findById(Integer recentId) throws Exception {
		Cursor idCursor = null;
		try {
			String sqlSelect = "select rece_cd_recente, arti_cd_artista, musi_cd_musica, rece_vl_tipo_base from recente where rece_cd_recente = " + recentId;
			idCursor = database.executeQuery(sqlSelect);

			RecentItem item = null;
			Song song = null;

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				// CifraUtils.toFileSource turns the stored ordinal back into a SourceType, and the
				// branch below depends on that result.
				SourceType sourceType = CifraUtils.toFileSource(idCursor.getInt(3));
				if (sourceType == SourceType.nativa) {
					song = (new app.dao.SongDao(context)).getSong(idCursor.getInt(2));
				} else if (sourceType == SourceType.extra) {
					song = (new SongDao(context)).findById(idCursor.getInt(2));
				}
				// The row id is column 0, and the artist is taken from the resolved song.
				item = new RecentItem(
						idCursor.getInt(0), 
						song.getArtist(), 
						song,
						sourceType
						);
			}
			return item;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Matches on song id and the source ordinal. If several rows match, only the first row
	 * returned is used. The caller's sourceType, not the stored column, picks which SongDao
	 * resolves the song.
	 */
	public RecentItem findByMusicAndType(Integer songId, SourceType sourceType) throws Exception {
		Cursor idCursor = null;
		try {
			String sqlSelect = "select rece_cd_recente, arti_cd_artista, musi_cd_musica, rece_vl_tipo_base from recente where musi_cd_musica = " + songId
					+ "   and rece_vl_tipo_base = " + sourceType.ordinal();
			idCursor = database.executeQuery(sqlSelect);

			RecentItem recentItem = null;
			Song song = null;

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				if (sourceType == SourceType.nativa) {
					song = (new app.dao.SongDao(context)).getSong(idCursor.getInt(2));
				} else if (sourceType == SourceType.extra) {
					song = (new SongDao(context)).findById(idCursor.getInt(2));
				}
				recentItem = new RecentItem(
						idCursor.getInt(0), 
						song.getArtist(), 
						song,
						sourceType
						);
			}
			return recentItem;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * The delete runs first so that the new row is the only one for this song and source, and it
	 * gets the newest id. This is what moves a reopened song to the top of the acesso ordering.
	 * trim is not called here.
	 */
	public void replace(Artist artist, Song song, SourceType sourceType) throws Exception {
		try {
			String deleteSql = "delete from recente  where musi_cd_musica = " + song.getId() + 
					"   and rece_vl_tipo_base = " + sourceType.ordinal(); 
			database.executeUpdate(deleteSql);			

			RecentItem item = new RecentItem(null, artist, song, sourceType);
			insert(item);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * A null or unmatched sort value falls through every branch and returns an empty list.
	 */
	public List<RecentItem> listSorted(RecentSort sort) throws Exception {
		try {
			List<RecentItem> list = new ArrayList<RecentItem>();

			// Newest first by descending id. Entries whose findById throws are logged and skipped
			// rather than aborting the list.
			if (sort == RecentSort.acesso) {
				Cursor idCursor = null;
				String sqlSelect = "select rece_cd_recente from recente order by rece_cd_recente desc";
				idCursor = database.executeQuery(sqlSelect);
				if (idCursor != null && idCursor.getCount() > 0) {
					idCursor.moveToFirst();
					while (!idCursor.isAfterLast()) {
						try {
							RecentItem item = findById(idCursor.getInt(0));
							list.add(item);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
						idCursor.moveToNext();
					}
				}
				if (idCursor != null)
					idCursor.close();
			} else if(sort == RecentSort.artista) {
				// Only song ids are read here, so every item built below carries a null id, unlike
				// the items from the other modes.
				List<RecentItem> dbList = new ArrayList<RecentItem>();
				List<Integer> extraIds = new ArrayList<Integer>();
				List<Integer> nativeIds = new ArrayList<Integer>();

				String sqlSelect1 = "select musi_cd_musica from recente where rece_vl_tipo_base = " + SourceType.nativa.ordinal();
				Cursor idCursor1 = database.executeQuery(sqlSelect1);
				if (idCursor1 != null && idCursor1.getCount() > 0) {
					idCursor1.moveToFirst();
					while (!idCursor1.isAfterLast()) {
						nativeIds.add(idCursor1.getInt(0));
						idCursor1.moveToNext();
					}
				}
				if (idCursor1 != null)
					idCursor1.close();

				String sqlSelect2 = "select musi_cd_musica from recente where rece_vl_tipo_base = " + SourceType.extra.ordinal();
				Cursor idCursor2 = database.executeQuery(sqlSelect2);
				if (idCursor2 != null && idCursor2.getCount() > 0) {
					idCursor2.moveToFirst();
					while (!idCursor2.isAfterLast()) {
						extraIds.add(idCursor2.getInt(0));
						idCursor2.moveToNext();
					}
				}
				if (idCursor2 != null)
					idCursor2.close();

				app.dao.SongDao nativeSongDao = new app.dao.SongDao(context);
				SongDao songDao = new SongDao(context);

				List<Song> nativeSongs = nativeSongDao.getSongs(nativeIds);
				// loadSongs skips ids whose lookup throws.
				List<Song> dbSongs = songDao.loadSongs(extraIds);

				// Insert each item ordered by artist name, then by song name
				for (Song song : nativeSongs) {
					String songName = song.getName();
					String artistName = song.getArtist().getName();
					RecentItem item = new RecentItem(null, song.getArtist(), song, SourceType.nativa);
					boolean insert = false;
					// This is an insertion sort. The item goes before the first entry whose artist
					// ranks after it, or before an entry with the same artist whose song name
					// ranks after it. Otherwise the item is appended. For example, inserting
					// (Alpha, Y) into [(Beta, X)] lands at index 0 if compareIgnoreCase ranks
					// Alpha first. Equal keys are placed after existing entries, because only a
					// strictly negative result inserts.
					for (int i = 0; !insert && i < dbList.size(); i++) {
						String dbName = dbList.get(i).getSong().getName();
						String dbArtistName = dbList.get(i).getArtist().getName();
						// Entries whose artist sorts earlier are skipped. The artist check uses
						// exact equals while ordering uses compareIgnoreCase, so names that collate
						// equal but differ in text count as different artists.
						if (CifraUtils.compareIgnoreCase(artistName, dbArtistName) < 0) {
							dbList.add(i, item);
						} else if (!artistName.equals(dbArtistName)) {
							continue;
						} else if (CifraUtils.compareIgnoreCase(songName, dbName) < 0) {
							dbList.add(i, item);
						} else {
							continue;
						}
						// Ends the scan after one insertion. Without it, the grown list would be
						// walked further and the item could be inserted again.
						insert = true;
					}
					if (!insert) {
						dbList.add(item);
					}
				}

				// Extra songs go through the same insertion into the same list, so both sources
				// merge into one ordering. On ties, an extra song lands after the native entries
				// already present.
				for (Song song : dbSongs) {
					String songName = song.getName();
					String artistName = song.getArtist().getName();
					RecentItem item = new RecentItem(null, song.getArtist(), song, SourceType.extra);
					boolean insert = false;
					for (int i = 0; !insert && i < dbList.size(); i++) {
						String dbName = dbList.get(i).getSong().getName();
						String dbArtistName = dbList.get(i).getArtist().getName();
						if (CifraUtils.compareIgnoreCase(artistName, dbArtistName) < 0) {
							dbList.add(i, item);
						} else if (!artistName.equals(dbArtistName)) {
							continue;
						} else if (CifraUtils.compareIgnoreCase(songName, dbName) < 0) {
							dbList.add(i, item);
						} else {
							continue;
						}
						insert = true;
					}
					if (!insert) {
						dbList.add(item);
					}
				}
				return dbList;
			} else if(sort == RecentSort.musica) {
				for (RecentItem itemList : listAll()) {
					String songName = itemList.getSong().getName();
					boolean insert = false;
					for (int i = 0; !insert && i < list.size(); i++) {
						String dbName = list.get(i).getSong().getName();
						// Both names are upper-cased before comparing. An equal name keeps the
						// earlier item first.
						if (CifraUtils.compareIgnoreCase(songName.toUpperCase(), dbName.toUpperCase()) < 0) {
							list.add(i, itemList);
							insert = true;
						}
					}
					if (!insert) {
						list.add(itemList);
					}
				}
			}

			return list;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Keeps only the rows with the highest ids, up to the count from
	 * AppPreferences.getRecentCount. For example, with a count of 20 and ids 1 to 25, rows 1 to 5
	 * are deleted.
	 */
	public void trim() throws Exception {
		try {
			String deleteSql = "delete from recente where rece_cd_recente not in (select rece_cd_recente from recente order by rece_cd_recente desc limit " +
					AppPreferences.getRecentCount(context) +
					")";
			database.executeUpdate(deleteSql);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

}
