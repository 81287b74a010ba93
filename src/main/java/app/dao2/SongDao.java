/*
 * Maps rows of the musica table (name, artist id, kind ordinal, access count) to and from Song
 * objects. Each Song's Artist is loaded through dao.ArtistDao. Single lookups fill a Song from the
 * five selected columns. The search methods and loadSongs first collect ids and then call findById
 * for each. When the transliterate flag is set, names pass through CifraUtils.encodeString on
 * writes and searches and through decodeString on most reads. Kinds are stored as SongKind
 * ordinals and turned back into constants by kindOf.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.SongKind;

import app.core.CifraUtils;
import database.Database;
import dao.ArtistDao;
import model.Artist;
import model.Song;

public class SongDao {

	/**
	 * Used by loadSongs to log ids whose lookup fails.
	 */
	protected final Logger logger = Logger.getLogger(SongDao.class);

	protected Context context;
	protected Database database;

	/**
	 * For names to round-trip, writes and reads must see the same setting: encode on insert,
	 * update and search, and decode when a name is read back.
	 */
	private boolean transliterate = false;

	public SongDao(Context context) throws Exception {
		this.context = context;
		this.database = DatabaseFactory.getInstance(this.context);
	}

	/**
	 * The name comparison is case-insensitive because UPPER is applied to both the column and the
	 * parameter. artistId must be non-null. Returns null when nothing matches, and uses the first
	 * row if several do.
	 */
	public Song findByNameAndArtist(String songName, Integer artistId) throws Exception {
		Cursor idCursor = null;

		try {
			if (transliterate) {
				songName = CifraUtils.encodeString(songName);
			}
			idCursor = database
					.query("musica", 
							new String[] {
								"musi_cd_musica",
								"musi_nm_musica",
								"arti_cd_artista",
								"musi_vl_tipo",
								"musi_vl_acesso"
								}, 
							"UPPER(musi_nm_musica) = UPPER(?) and arti_cd_artista = ?", 
							new String[]{
							songName,
							artistId.toString()
							},
							null,
							null,
							null,
							null
							);
			Song song = null;

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				song = new Song();
				song.setId(idCursor.getInt(0));
				song.setName((transliterate ? CifraUtils.decodeString(idCursor.getString(1)): idCursor.getString(1)));
				// Creates a new ArtistDao and runs one extra artist lookup per song built.
				song.setArtist((new ArtistDao(context)).findById(idCursor.getInt(2)));
				song.setKind(kindOf(idCursor.getInt(3)));
				song.setAccessCount(idCursor.getInt(4));
			}
			return song;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Returns null when the id has no row. Besides being public, this is the row loader behind the
	 * searches and loadSongs.
	 */
	public Song findById(Integer songId) throws Exception {
		Cursor idCursor = null;

		try {

			idCursor = database
					.query("musica", 
							new String[] {
								"musi_cd_musica",
								"musi_nm_musica",
								"arti_cd_artista",
								"musi_vl_tipo",
								"musi_vl_acesso"
								}, 
							"musi_cd_musica = ?", 
							new String[]{
							songId.toString()
							},
							null,
							null,
							null,
							null
							);
			Song song = null;

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				song = new Song();
				song.setId(idCursor.getInt(0));
				song.setName((transliterate ? CifraUtils.decodeString(idCursor.getString(1)): idCursor.getString(1)));
				song.setArtist((new ArtistDao(context)).findById(idCursor.getInt(2)));
				song.setKind(kindOf(idCursor.getInt(3)));
				song.setAccessCount(idCursor.getInt(4));
			}
			return song;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Compares kindValue with the ordinals of five SongKind constants and returns null for any
	 * other value, rather than throwing as indexing values() would. For example, a value equal to
	 * SongKind.edicao.ordinal() returns edicao.
	 */
	public SongKind kindOf(int kindValue) {

		SongKind kindDownload = SongKind.download;
		if (kindDownload.ordinal() == kindValue) {
			return kindDownload;
		}		

		SongKind kindManual = SongKind.manualmente;
		if (kindManual.ordinal() == kindValue) {
			return kindManual;
		}		

		SongKind kindEdit = SongKind.edicao;
		if (kindEdit.ordinal() == kindValue) {
			return kindEdit;
		}		

		SongKind kindPub = SongKind.salva;
		if (kindPub.ordinal() == kindValue) {
			return kindPub;
		}		

		SongKind kindPubAs = SongKind.salva_como;
		if (kindPubAs.ordinal() == kindValue) {
			return kindPubAs;
		}		

		return null;
	}

	/**
	 * Rows in cifra that reference the song are removed before the song row itself. recente rows
	 * are not touched.
	 */
	public void delete(Song song) throws Exception {
		try {
			String sql = "delete from cifra  where musi_cd_musica = " + song.getId();
			database.executeUpdate(sql);			
			
			sql = "delete from musica  where musi_cd_musica = " + song.getId();
			database.executeUpdate(sql);	
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Rewrites all four columns for the row with this id. The Song's id and kind must both be
	 * non-null.
	 */
	public void update(Song song) throws Exception {
		try {
			String songNameToSave = (song.getName());
			if (transliterate) {
				songNameToSave = CifraUtils.encodeString(song.getName()); 
			}
			ContentValues updateValues = new ContentValues(); 
			updateValues.put("musi_nm_musica", songNameToSave);
			updateValues.put("arti_cd_artista", song.getArtist().getId());
			updateValues.put("musi_vl_tipo", song.getKind().ordinal());
			updateValues.put("musi_vl_acesso", song.getAccessCount());

			String whereNamedColumns = "musi_cd_musica = ?";
			String[] whereParameters = {song.getId().toString()};

			database.update("musica", updateValues, whereNamedColumns, whereParameters);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void insert(Song song) throws Exception {
		try {
			String songNameToSave = (song.getName());
			if (transliterate) {
				songNameToSave = CifraUtils.encodeString(song.getName()); 
			}
			ContentValues insertValues = new ContentValues(); 
			insertValues.put("musi_nm_musica", songNameToSave);
			insertValues.put("arti_cd_artista", song.getArtist().getId());
			insertValues.put("musi_vl_tipo", song.getKind().ordinal());
			insertValues.put("musi_vl_acesso", song.getAccessCount());

			database.insert("musica", insertValues);
			// The database-assigned id is written back into the passed Song, so callers can use it
			// right after insert.
			song.setId(database.getLastId("musica", "musi_cd_musica"));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Only the database row changes, not the Song object. For example, a count of 4 writes 5 and
	 * the object still holds 4, so a second call with the same object writes 5 again. A null count
	 * writes 1.
	 */
	public void incrementAccess(Song song) throws Exception {
		try {
			ContentValues updateValues = new ContentValues(); 
			if (song.getAccessCount() != null) {
				updateValues.put("musi_vl_acesso", (song.getAccessCount() + 1));
			} else {
				updateValues.put("musi_vl_acesso", 1);
			}
			String whereNamedColumns = "musi_cd_musica = ?";
			String[] whereParameters = {song.getId().toString()};

			database.update("musica", updateValues, whereNamedColumns, whereParameters);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Ordered ascending by the accent-normalized name expression from
	 * CifraUtils.sqlNormalizeAccents.
	 */
	public List<Song> listByArtist(Artist artist) throws Exception {
		Cursor idCursor = null;

		try {
			String sql = "select musi_cd_musica, musi_nm_musica, arti_cd_artista, musi_vl_tipo, musi_vl_acesso from musica where arti_cd_artista = " + artist.getId() +  " order by " + CifraUtils.sqlNormalizeAccents("musi_nm_musica") + " ASC";
			idCursor = database.executeQuery(sql);
			List<Song> list = new ArrayList<Song>();
			Artist cacheArtist = null;
			ArtistDao artistDao = new ArtistDao(context); 

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				while (!idCursor.isAfterLast()) {
					Song song = new Song();
					song.setId(idCursor.getInt(0));
					song.setName((transliterate ? CifraUtils.decodeString(idCursor.getString(1)): idCursor.getString(1)));
					// Every row shares the artist id from the where clause, so the artist is
					// looked up once and reused.
					if (cacheArtist == null) {
						cacheArtist = artistDao.findById(idCursor.getInt(2));
					}
					song.setArtist(cacheArtist);
					song.setKind(kindOf(idCursor.getInt(3)));
					song.setAccessCount(idCursor.getInt(4));

					list.add(song);

					idCursor.moveToNext();
				}
			}
			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Returns the stored names without decoding them. Checked exceptions still reach callers,
	 * through sneakyThrow, even though none are declared.
	 */
	public List<String> listNamesByArtist(Artist artist) {
		try {
			Cursor idCursor = null;

			try {
				String sql = "select musi_nm_musica from musica where arti_cd_artista = " + artist.getId() +  " order by " + CifraUtils.sqlNormalizeAccents("musi_nm_musica"); 
				idCursor = database.executeQuery(sql);
				List<String> list = new ArrayList<String>();

				if (idCursor != null && idCursor.getCount() > 0) {
					idCursor.moveToFirst();
					while (!idCursor.isAfterLast()) {
						list.add(idCursor.getString(0));

						idCursor.moveToNext();
					}
				}
				return list;
			} catch (Exception e) {
				throw new Exception(e);
			} finally {
				if (idCursor != null && !idCursor.isClosed()) {
					idCursor.close();
				}
			}
		} catch (Throwable thrown) {
			// sneakyThrow never returns normally. The throw keyword only satisfies the compiler.
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * The subquery picks at most five songs whose name contains the pattern, ranked by song access
	 * count and then by artist access count. The outer query re-sorts those five by normalized
	 * name. Because this is a LIKE match, % and _ in the pattern act as wildcards.
	 */
	public List<Song> searchByName(String pattern) throws Exception {
		Cursor idCursor = null;

		try {
			if (transliterate) {
				pattern = CifraUtils.encodeString(pattern);
			}            			
			
			String sql = "SELECT mus.musi_cd_musica FROM musica as mus INNER JOIN " +
					"(SELECT musi_cd_musica FROM musica, artista " +
					"  where artista.arti_cd_artista = musica.arti_cd_artista " +
					"    and musi_nm_musica like ? " +
					"  order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro on " +
					" mus.musi_cd_musica = musFiltro.musi_cd_musica order by " + 
					CifraUtils.sqlNormalizeAccents("musi_nm_musica") + " asc;";
			
			idCursor = database.rawQuery(sql,
					new String[]{"%" + pattern + "%"});
			List<Song> list = new ArrayList<Song>();

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				while (!idCursor.isAfterLast()) {
					Song song = findById(idCursor.getInt(0));
					list.add(song);
					idCursor.moveToNext();
				}
			}
			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Same as searchByName, but limited to one artist. The bound values follow the placeholder
	 * order: artist id first, then the pattern.
	 */
	public List<Song> searchByArtist(String pattern, Artist artist) throws Exception {
		Cursor idCursor = null;

		try {
			if (transliterate) {
				pattern = CifraUtils.encodeString(pattern);
			}            
			
			String sql = "SELECT mus.musi_cd_musica FROM musica as mus INNER JOIN " +
				"(SELECT musi_cd_musica FROM musica, artista " +
				"  where artista.arti_cd_artista = musica.arti_cd_artista " +
				"    and musica.arti_cd_artista = ? " + 
				"    and musi_nm_musica like ? " +
				"  order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro on " +
				" mus.musi_cd_musica = musFiltro.musi_cd_musica order by " + 
				CifraUtils.sqlNormalizeAccents("musi_nm_musica") + " asc;";
			
			idCursor = database.rawQuery(sql,
					new String[]{artist.getId().toString(), "%" + pattern + "%"});
			List<Song> list = new ArrayList<Song>();

			if (idCursor != null && idCursor.getCount() > 0) {
				idCursor.moveToFirst();
				while (!idCursor.isAfterLast()) {
					Song song = findById(idCursor.getInt(0));
					list.add(song);

					idCursor.moveToNext();
				}
			}
			return list;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (idCursor != null && !idCursor.isClosed()) {
				idCursor.close();
			}
		}
	}

	/**
	 * Calls findById once per id. Ids whose lookup throws are logged and skipped, so the list can
	 * be shorter than ids. An id with no row adds null, and a null ids list gives an empty result.
	 */
	public List<Song> loadSongs(List<Integer> ids) throws Exception {
		try {
			List<Song> songs = new ArrayList<Song>();
			if (ids != null) {
				for (int i = 0; i < ids.size(); i++) {
					try {
						songs.add(findById(ids.get(i)));
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			return songs;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns 0 when the cursor is null or empty.
	 */
	public Integer countByKind(SongKind kind) throws Exception {
		Integer count = 0;
		Cursor cursor = null;
		try {
			String[] selectedColumns = new String[] {
					"count(*)"
			};
			String selectClause = "musi_vl_tipo = ?";
			String[] args = new String[]{String.valueOf(kind.ordinal())};

			cursor = database.query(
					"musica",
					selectedColumns, 
					selectClause, 
					args,
					null,
					null,
					null,
					null
					);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return count;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is rethrown unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
