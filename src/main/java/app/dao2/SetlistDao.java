/*
 * Stores and reads the rows of the repertorio_musica table, each linking a set list (Repertoire)
 * to a song with a source type and a position (remu_vl_ordem). The source type is saved as its
 * enum ordinal and read back through CifraUtils.toFileSource. List and lookup methods first select
 * row ids, then build each FullRepertorioItem with loadEntry, which fetches the set list through
 * SetlistReorderDao and the song through one of two song DAOs. Removing by song calls
 * SetlistReorderDao.resetOrder, which reads and rewrites rows through this class. Each public
 * method that catches an exception rethrows it wrapped in a new Exception.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardetix.ApplicationCymeTra;

import java.util.ArrayList;
import java.util.List;

import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.SourceType;

import app.core.CifraUtils;
import app.dao.RepertorioDao;
import app.dao.SongDao;
import database.Database;
import app.dto.FullRepertorioItem;
import app.model.Repertoire;
import model.Song;

public class SetlistDao {

	protected static final Logger log = Logger.getLogger(SetlistDao.class);

	protected Database db;
	/**
	 * Kept so this DAO can build the other DAOs it needs (SetlistReorderDao, both SongDao classes)
	 * on demand.
	 */
	protected Context context;

	public SetlistDao(Context context) throws Exception {
		db = DatabaseFactory.getInstance(context);
		this.context = context;
	}

	/**
	 * Deletes one row by its id and does not renumber the rows left in that set list; resetOrder
	 * does that.
	 */
	public void remove(FullRepertorioItem item)
			throws Exception {
		try {
			String sql = "delete from repertorio_musica where remu_cd_codigo = "
					+ item.getId();
			db.executeUpdate(sql);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void removeByMusicAndType(Integer musicId, SourceType sourceType)
			throws Exception {
		try {
			// The affected set list ids are read before the delete, because once the rows are gone
			// there is no way to tell which set lists lost an entry.
			Cursor cursor = db.query(
					"repertorio_musica", new String[] { "repe_cd_repertorio" },
					"musi_cd_musica = ? and remu_vl_tipo_base = ?",
					new String[] { musicId.toString(), String.valueOf(sourceType.ordinal()) }, null, null,
					null, null);
			// A set list holding the song twice gives its id twice, so it is renumbered twice with
			// the same result.
			List<Integer> ids = new ArrayList<Integer>();
			// With a null cursor nothing is deleted or renumbered.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ids.add(cursor.getInt(0));
						cursor.moveToNext();
					}
				}
				cursor.close();
				String sql = "delete from repertorio_musica where musi_cd_musica = "
						+ musicId
						+ " and remu_vl_tipo_base = "
						+ sourceType.ordinal();
				db.executeUpdate(sql);
				// renumber the order of every set list that lost an entry
				SetlistReorderDao repertorioDao = new SetlistReorderDao(context);
				for (Integer id : ids) {
					Repertoire repertorio = repertorioDao.findById(id);
					repertorioDao.resetOrder(repertorio);
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	/**
	 * True when the set list already holds this song with this source type; the same song id under
	 * another source type does not count as a match.
	 */
	public boolean exists(FullRepertorioItem item) throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = "
					+ item.getRepertoire().getId()
					+ " and musi_cd_musica = "
					+ item.getSong().getId()
					+ " and remu_vl_tipo_base = " + item.getSourceType().ordinal();
			cursor = db.executeQuery(sql);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns the row count, which insert uses as the next order value.
	 */
	public Integer countByRepertoire(Repertoire repertorio)
			throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = "
					+ repertorio.getId();
			cursor = db.executeQuery(sql);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				return count;
			}
			return 0;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the entry with the lowest remu_vl_ordem, or null when the set list is empty.
	 */
	public FullRepertorioItem findFirstEntry(Repertoire repertorio) throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select remu_cd_codigo from repertorio_musica where repe_cd_repertorio = "
					+ repertorio.getId()
					+ " order by remu_vl_ordem limit 1";
			cursor = db.executeQuery(sql);
			FullRepertorioItem item = null;
			if (cursor.moveToFirst()) {
				item = loadEntry(cursor.getInt(0));
			}
			return item;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Same query as countByRepertoire, returned as a primitive int.
	 */
	public int countByRepertoireInt(Repertoire repertorio)
			throws Exception {
		Cursor cursor = null;
		try {
			String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = "
					+ repertorio.getId();
			cursor = db.executeQuery(sql);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				return count;
			}
			return 0;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public FullRepertorioItem loadEntry(Integer repertorioMusicaId)throws Exception  {
		Cursor cursor = null;
		try {
			cursor = db.query(
					"repertorio_musica",
					new String[] { "remu_cd_codigo",
							"repe_cd_repertorio",
							"musi_cd_musica",
							"remu_vl_tipo_base",
							"remu_vl_ordem" }, "remu_cd_codigo = ?",
					new String[] { repertorioMusicaId.toString() }, null, null, null,
					null);
			// Column indexes 0 to 4 follow the projection above: id, set list, song, type, order.
			if (cursor.moveToFirst()) {
				RepertorioDao repertorioDao = new SetlistReorderDao(context);
				// the song is loaded from a different source depending on the stored type
				if (CifraUtils.toFileSource(cursor.getInt(3)) == SourceType.nativa) {
					SongDao songDao = new SongDao(context);

					return new FullRepertorioItem(cursor.getInt(0),
							repertorioDao.findById(cursor.getInt(1)),
							songDao.getSong(cursor.getInt(2)),
							SourceType.nativa,
							cursor.getInt(4));
				} else if (CifraUtils.toFileSource(cursor.getInt(3)) == SourceType.extra) {
					app.dao2.SongDao songDao = new app.dao2.SongDao(context);
					return new FullRepertorioItem(cursor.getInt(0),
							repertorioDao.findById(cursor.getInt(1)),
							songDao.findById(cursor.getInt(2)),
							SourceType.extra,
							cursor.getInt(4));
				} else {
					// Any source type other than nativa or extra gives null, so the list methods
					// can hold null elements.
					return null;
				}
			}
			return null;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	public List listByMusicAndType(Song song, SourceType sourceType)
			throws Exception {
		Cursor cursor = null;
		try {
			// Returns null, not an empty list, when no row matches, unlike listByRepertoire.
			cursor = db.queryDistinct(true,
					"repertorio_musica",
					new String[] { "remu_cd_codigo" },
					"musi_cd_musica = ? and remu_vl_tipo_base = ?",
					new String[] { song.getId().toString(), String.valueOf(sourceType.ordinal()) }, null, null,
					null, null);
			List<FullRepertorioItem> list = null;
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					list = new ArrayList<>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						list.add(loadEntry(
							cursor.getInt(0)));
						cursor.moveToNext();
					};
				}
			}
			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public List listByRepertoire(Repertoire repertorio)
			throws Exception {
		Cursor cursor = null;
		try {
			// Rows come back sorted by remu_vl_ordem, so the list is in play order; resetOrder
			// depends on this.
			List<FullRepertorioItem> list = new ArrayList<FullRepertorioItem>();
			cursor = db.query(
					"repertorio_musica",
					new String[] { "remu_cd_codigo" },
					"repe_cd_repertorio = ?",
					new String[] { repertorio.getId().toString() }, null, null,
					"remu_vl_ordem", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						list.add(loadEntry(
							cursor.getInt(0)));
						cursor.moveToNext();
					};
				}
			}
			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Artists are ordered with compareIgnoreCase on upper-cased names, but the same-artist branch
	 * uses case-sensitive equals.
	 */
	public List listSortedByMusicAndArtist(Repertoire repertorio) throws Exception {
		try {
			// Items are taken in play order and each is put before the first sorted entry that
			// should follow it; strict comparisons keep ties in play order.
			List<FullRepertorioItem> list = listByRepertoire(repertorio);
			List<FullRepertorioItem> newList = new ArrayList <FullRepertorioItem>();

			if (list.size() == 0){
				return newList;
			}

			// insertion sort by artist name, then by song name
			for (FullRepertorioItem item : list) {
				String musicName = item.getSong().getName();
				String artistName = item.getSong().getArtist().getName();

				boolean found = false;
				for (int i = 0; !found && i < newList.size(); i++) {
					String musicNameAux = newList.get(i).getSong().getName();
					String artistNameAux = newList.get(i).getSong().getArtist().getName();
					// Example: sorted list [Beta/X] and item Alpha/Y: Alpha sorts before Beta, so
					// the item goes to index 0.
					if (CifraUtils.compareIgnoreCase(artistName.toUpperCase(), artistNameAux.toUpperCase()) < 0) {
						newList.add(i, item);
						found = true;
					}
					else if (artistName.equals(artistNameAux)) {
						if (CifraUtils.compareIgnoreCase(musicName.toUpperCase(), musicNameAux.toUpperCase()) < 0) {
							newList.add(i, item);
							found = true;
						}
					}
				}
				if (!found) {
					newList.add(item);
				}
			}

			return newList;
		} catch (Exception e) {
			throw new Exception(e);
		}

	}

	public List listSortedByMusic(Repertoire repertorio)
			throws Exception {
		try {
			// Example: play order [Zeta, alpha, Mid] sorts as alpha, Mid, Zeta, since names are
			// upper-cased before comparing.
			List<FullRepertorioItem> list = listByRepertoire(repertorio);
			List<FullRepertorioItem> newList = new ArrayList<FullRepertorioItem>();

			if (list.size() == 0) {
				return newList;
			}
			// insertion sort by song name
			for (FullRepertorioItem item : list) {
				String musicName = item.getSong().getName();
				boolean found = false;
				for (int i = 0; !found && i < newList.size(); i++) {
					String musicNameAux = newList.get(i).getSong().getName();
					if (CifraUtils.compareIgnoreCase(musicName.toUpperCase(), musicNameAux.toUpperCase()) < 0) {
						newList.add(i, item);
						found = true;
					}
				}
				if (!found) {
					newList.add(item);
				}
			}
			return newList;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void insert(FullRepertorioItem item) throws Exception {
		try {
			// A song and its id are both required because musi_cd_musica is taken from the song's
			// id.
			if (item.getSong() == null) {
				throw new Exception(ApplicationCymeTra.getAppContext().getString(ResourceIds.songRequiredMessage));
			}
			if (item.getSong().getId() == null) {
				throw new Exception(ApplicationCymeTra.getAppContext().getString(ResourceIds.songRequiredMessage));
			}

			ContentValues values = new ContentValues();
			values.put("repe_cd_repertorio",
					item.getRepertoire().getId());
			values.put("musi_cd_musica",
					item.getSong().getId());
			values.put("remu_vl_tipo_base",
					item.getSourceType().ordinal());
			// without an explicit order the entry goes to the end of the set list
			if (item.getOrder() != null) {
				values.put("remu_vl_ordem", item.getOrder());
			} else {
				// With orders 0 to n-1 the count is the next free slot: three entries ordered 0,
				// 1, 2 give the new one 3.
				values.put("remu_vl_ordem",
						countByRepertoire(item.getRepertoire()));
			}
			db.insert("repertorio_musica",
					values);
			// The generated key is read back after the insert and stored on the item, so later
			// update or remove calls can find the row.
			item.setId(db.getLastId(
					"repertorio_musica", "remu_cd_codigo"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void update(FullRepertorioItem item) throws Exception {
		try {
			if (item.getSong() == null) {
				throw new Exception(ApplicationCymeTra.getAppContext().getString(ResourceIds.songRequiredMessage));
			}
			if (item.getSong().getId() == null) {
				throw new Exception(ApplicationCymeTra.getAppContext().getString(ResourceIds.songRequiredMessage));
			}

			ContentValues values = new ContentValues();
			// repe_cd_repertorio is not written, so an update never moves an entry to another set
			// list; the order is written as given, null included.
			values.put("remu_vl_ordem", item.getOrder());
			values.put("musi_cd_musica",
					item.getSong().getId());
			values.put("remu_vl_tipo_base",
					item.getSourceType().ordinal());
			db.update(
					"repertorio_musica",
					values,
					"remu_cd_codigo = ?",
					new String[] { item.getId().toString() });
		} catch (Exception e) {
			// Unlike the other methods, this one logs the failure before rethrowing it.
			log.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}
}
