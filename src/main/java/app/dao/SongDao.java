/*
 * Reads and writes song rows in the musica table and removes a song's cifra rows when the song is
 * deleted. When textEncoded is true, names are passed through CifraUtils.encodeString before
 * storing or matching and through decodeString after reading. The search methods first query
 * matching ids and then load each song through getSong, which also looks up the artist with
 * ArtistDao. musi_vl_tipo stores a SongKind ordinal that typeFromOrdinal maps back to a constant.
 * Most methods wrap failures in a new Exception, and getSongNamesByArtist rethrows the wrapped
 * exception unchecked.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.SongKind;

import database.Database;

import model.Artist;
import model.Song;

import app.core.CifraUtils;

public class SongDao {

	/**
	 * Used only by getSongs, to log a failed lookup and carry on with the remaining ids.
	 */
	protected final Logger logger = Logger.getLogger(SongDao.class);

	// When set, song names are stored encoded in the database.
	private boolean textEncoded = false;

	protected Database database;

	protected Context context;

	public SongDao(Context context) throws Exception {
		this.context = context;
		database = DatabaseHelper2.getInstance(context);
	}

	/**
	 * Delete uma musica e suas cifras do banco de dados.
	 * 
	 * @throws Exception
	 */
	public void deleteSong(final Song song) throws Exception {
		// Removes the cifra rows for the song before the song row itself, as two separate
		// statements.
		try {

			String query = "delete from cifra  where musi_cd_musica = "
					+ song.getId();
			database.executeUpdate(query);

			query = "delete from musica  where musi_cd_musica = " + song.getId();
			database.executeUpdate(query);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Counts songs whose stored type equals the ordinal of songKind. It returns 0 when the cursor
	 * is null or empty. A null songKind fails inside the try and is rethrown wrapped.
	 */
	public Integer countByType(SongKind songKind) throws Exception {
		Integer resp = 0;
		Cursor rs = null;
		String tabela = "musica";
		String[] campos = { "count(*)" };
		String where = "musi_vl_tipo = ?";
		// Stored types are compared by ordinal, so reordering the SongKind constants would change
		// which stored rows match.
		String[] parametros = { String.valueOf(songKind.ordinal()) };
		String groupBy = null;
		try {
			rs = database.query(tabela, campos, where, parametros,
					groupBy, null, null, null);

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				resp = new Integer(rs.getInt(0));
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return resp;
	}

	/**
	 * Returns null when no row has this id. Filling in the artist costs one more query per song.
	 * The kind can be null if the stored ordinal matches no known constant.
	 */
	public Song getSong(final Integer songId) throws Exception {
		Cursor rs = null;
		Song song = null;
		try {
			String tabela = "musica";
			String[] campos = { "musi_cd_musica", "musi_nm_musica",
					"arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso" };
			String where = "musi_cd_musica = ?";
			String[] parametros = { songId.toString() };
			String groupBy = null;
			rs = database.query(tabela, campos, where, parametros, groupBy,
					null, null, null);

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				song = new Song();
				song.setId(rs.getInt(0));
				song.setName(textEncoded ? CifraUtils.decodeString(rs.getString(1))
						: rs.getString(1));
				song.setArtist(new ArtistDao(context).findArtistById(rs.getInt(2)));

				song.setKind(this.typeFromOrdinal(rs.getInt(3)));

				song.setAccessCount(rs.getInt(4));

			}

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return song;
	}

	/**
	 * Matches the name exactly but without regard to case, because UPPER is applied to both the
	 * column and the parameter, and only within the given artist. When encoding is on, the
	 * comparison runs on encoded text. Only the first match is returned.
	 */
	public Song findSong(final String songName, final Integer artistId)
			throws Exception {
		Cursor rs = null;
		Song song = null;
		try {
			String tabela = "musica";
			String[] campos = { "musi_cd_musica", "musi_nm_musica",
					"arti_cd_artista", "musi_vl_tipo", "musi_vl_acesso" };
			String where = "UPPER(musi_nm_musica) = UPPER(?) and arti_cd_artista = ?";
			String[] parametros = {textEncoded ? CifraUtils.encodeString(songName)
					: songName, artistId.toString() };
			String groupBy = null;
			rs = database.query(tabela, campos, where, parametros, groupBy,
					null, null, null);

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				song = new Song();
				song.setId(rs.getInt(0));
				song.setName(textEncoded ? CifraUtils.decodeString(rs.getString(1))
						: rs.getString(1));
				song.setArtist(new ArtistDao(context).findArtistById(rs.getInt(2)));

				song.setKind(this.typeFromOrdinal(rs.getInt(3)));

				song.setAccessCount(rs.getInt(4));

			}

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
				rs = null;
			}
		}
		return song;
	}

	/**
	 * Returns null for any value that is not the ordinal of one of the five listed constants, such
	 * as -1. For example, the ordinal of salva maps back to SongKind.salva.
	 */
	public SongKind typeFromOrdinal(int ordinal) {
		SongKind retCode = null;
		if (SongKind.download.ordinal() == ordinal) {
			retCode = SongKind.download;
		} else if (SongKind.manualmente.ordinal() == ordinal) {
			retCode = SongKind.manualmente;
		} else if (SongKind.edicao.ordinal() == ordinal) {
			retCode = SongKind.edicao;
		} else if (SongKind.salva.ordinal() == ordinal) {
			retCode = SongKind.salva;
		} else if (SongKind.salva_como.ordinal() == ordinal) {
			retCode = SongKind.salva_como;
		}
		return retCode;
	}

	/**
	 * The new count comes from the in-memory Song, not from the database. An accessCount of 4
	 * writes 5, and null writes 1. The Song object itself is not updated.
	 */
	public void incrementAccess(final Song song) throws Exception {
		try {

			final ContentValues valoresAtualizados = new ContentValues();

			if (song.getAccessCount() != null) {
				valoresAtualizados.put("musi_vl_acesso", song.getAccessCount()
						.intValue() + 1);
			} else {
				valoresAtualizados
						.put("musi_vl_acesso", Integer.valueOf(1));
			}

			String tabela = "musica";
			String where = "musi_cd_musica = ?";
			String[] whereArgs = { song.getId().toString() };

			database.update(tabela, valoresAtualizados, where, whereArgs);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * The inner query takes the 5 name matches with the highest song access and then the highest
	 * artist access. The outer query re-sorts those five by normalized name. An empty name matches
	 * every song, giving the five most accessed. Any % or _ typed by the user acts as a wildcard.
	 */
	public List searchSongs(String songName) throws Exception {
		Cursor rs = null;
		List musicas = null;

		try {

			if (textEncoded) {
				songName = CifraUtils.encodeString(songName);
			}

			String sql = "SELECT mus.musi_cd_musica "
					+ "FROM musica as mus INNER JOIN "
					+ "(SELECT musi_cd_musica "
					+ "FROM musica, artista "
					+ "  where artista.arti_cd_artista = musica.arti_cd_artista "
					+ "    and musi_nm_musica like ? "
					+ "  order by musi_vl_acesso desc, arti_vl_acesso desc "
					+ "limit 5) as musFiltro on "
					+ " mus.musi_cd_musica = musFiltro.musi_cd_musica "
					+ "order by "
					+ CifraUtils.sqlNormalizeAccents("musi_nm_musica")
					+ ";";
			String[] parametros = { String.valueOf("%" + songName + "%") };
			rs = database.rawQuery(sql, parametros);

			musicas = new ArrayList();

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				while (!rs.isAfterLast()) {

					musicas.add(this.getSong(Integer.valueOf(rs
							.getInt(0))));
					rs.moveToNext();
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
		return musicas;
	}

	/**
	 * Each space in the input becomes a wildcard, so "ave maria" turns into "%ave%maria%" and
	 * matches words with anything in between. Unlike searchSongs, this method has no limit.
	 */
	public List searchByTitleAndArtist(String title, String artist)
			throws Exception {
		Cursor rs = null;
		List results = null;

		try {

			if (textEncoded) {
				title = CifraUtils.encodeString(title);
				artist = CifraUtils.encodeString(artist);
			}

			String tablesName = "musica, artista";
			String[] columns = { "musi_cd_musica" };
			String condition = "artista.arti_cd_artista = musica.arti_cd_artista and musi_nm_musica like ? and arti_nm_artista like ?";
			// When encoding is on, the space is encoded too, so the replacement works on the
			// encoded text.
			String space = textEncoded ? CifraUtils.encodeString(" ") : " ";
			String[] parameters = {
					"%" + title.replace(space, "%")
							+ "%",
					"%" + artist.replace(space, "%")
							+ "%" };

			String orderBy = CifraUtils.sqlNormalizeAccents("musi_nm_musica")
					+ ", "
					+ CifraUtils.sqlNormalizeAccents("arti_nm_artista");

			rs = database.query(tablesName, columns, condition, parameters,
					null, null, orderBy, null);

			results = new ArrayList();

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				while (!rs.isAfterLast()) {

					final Song song = (Song) this.getSong(Integer
							.valueOf(rs.getInt(0)));
					results.add(song);
					rs.moveToNext();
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
		return results;
	}

	/**
	 * Same top-5 selection as searchSongs, restricted to one artist. The parameters follow the
	 * order of the placeholders: artist id first, then the name pattern.
	 */
	public List searchSongsInArtist(final String songName,
			final Artist artist) throws Exception {
		Cursor rs = null;
		List musicas = null;

		try {

			String nomeMusica;
			if (textEncoded) {
				nomeMusica = CifraUtils.encodeString(songName);
			} else {
				nomeMusica = songName;
			}

			String sql = "SELECT mus.musi_cd_musica "
					+ "FROM musica as mus INNER JOIN "
					+ "(SELECT musi_cd_musica "
					+ "FROM musica, artista "
					+ "  where artista.arti_cd_artista = musica.arti_cd_artista "
					+ "    and musica.arti_cd_artista = ? "
					+ "    and musi_nm_musica like ? "
					+ "  order by musi_vl_acesso desc, arti_vl_acesso desc limit 5) as musFiltro on "
					+ " mus.musi_cd_musica = musFiltro.musi_cd_musica "
					+ "order by "
					+ CifraUtils.sqlNormalizeAccents("musi_nm_musica")
					+ ";";

			String[] parametros = { artist.getId().toString(),
					String.valueOf("%" + nomeMusica + "%") };
			rs = database.rawQuery(sql, parametros);

			musicas = new ArrayList<Song>();

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				while (!rs.isAfterLast()) {

					musicas.add(getSong(Integer.valueOf(rs
							.getInt(0))));
					rs.moveToNext();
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
		return musicas;
	}

	/**
	 * Builds each Song straight from the row instead of calling getSong. This saves one query per
	 * song apart from the artist lookup. It returns an empty list when the artist has no songs.
	 */
	public List getSongsByArtist(final Artist artist) throws Exception {
		Artist artist3 = null;

		Cursor rs = null;
		List musicas = null;
		try {
			String sql = "select musi_cd_musica, musi_nm_musica, arti_cd_artista, musi_vl_tipo, musi_vl_acesso from musica where arti_cd_artista = "
					+ artist.getId()
					+ " order by "
					+ CifraUtils.sqlNormalizeAccents("musi_nm_musica");

			rs = database.executeQuery(sql);

			musicas = new ArrayList();

			final ArtistDao artistDao2 = new ArtistDao(context);

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				while (!rs.isAfterLast()) {
					final Song song3 = new Song();
					song3.setId(rs.getInt(0));
					song3
							.setName(textEncoded ? CifraUtils.decodeString(rs
									.getString(1)) : rs.getString(1));
					// Every row shares the artist id from the WHERE clause, so the artist is
					// looked up once and reused.
					if (artist3 == null) {
						artist3 = artistDao2.findArtistById(rs.getInt(2));
					}
					song3.setArtist(artist3);

					song3.setKind(this.typeFromOrdinal(rs.getInt(3)));

					song3.setAccessCount(rs.getInt(4));

					musicas.add(song3);
					rs.moveToNext();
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
		return musicas;
	}

	/**
	 * A null list gives an empty result. Each id is loaded separately. A failed lookup, including
	 * a non-Integer element, is logged and skipped. An id with no row adds a null entry.
	 */
	public List getSongs(final List songIds) throws Exception {
		try {
			final List musicas = new ArrayList();
			if (songIds != null) {
				for (int i = 0; i < songIds.size(); ++i) {

					try {
						final Song song = (Song) this
								.getSong((Integer) songIds.get(i));
						musicas.add(song);
					} catch (Exception e) {
						this.logger.error(e.getMessage(), e);
					}
				}
			}
			return musicas;
		} catch (Exception e3) {
			throw new Exception(e3);
		}
	}

	/**
	 * Declares no checked exception but still passes failures on, through rethrowUnchecked. Names
	 * are returned as stored in the column.
	 */
	public List getSongNamesByArtist(final Artist artist) {
		Cursor rs = null;
		List musicas = null;
		try {
			String sql = "select musi_nm_musica from musica where arti_cd_artista = "
					+ artist.getId()
					+ " order by "
					+ CifraUtils.sqlNormalizeAccents("musi_nm_musica");

			rs = database.executeQuery(sql);

			musicas = new ArrayList();

			if (rs != null && rs.getCount() > 0) {

				rs.moveToFirst();
				while (!rs.isAfterLast()) {

					musicas.add(rs.getString(0));
					rs.moveToNext();
				}

			}

		} catch (Exception e) {
			throw SongDao.<RuntimeException> rethrowUnchecked(new Exception(e));
		} finally {

			if (rs != null && !rs.isClosed()) {

				rs.close();
				rs = null;
			}
		}
		return musicas;
	}

	/**
	 * Requires a non-null artist and kind. After the insert, the new id is read back with
	 * getLastId and set on the song, so callers can use song.getId() afterwards.
	 */
	public void insertSong(Song song) throws Exception {
		try {
			String nome = textEncoded ? CifraUtils.encodeString(song.getName())
					: song.getName();

			ContentValues valoresIniciais = new ContentValues();
			valoresIniciais.put("musi_nm_musica", nome);
			valoresIniciais.put(
					"arti_cd_artista", song.getArtist().getId());
			valoresIniciais.put("musi_vl_tipo", song.getKind()
					.ordinal());
			valoresIniciais.put("musi_vl_acesso", song.getAccessCount());

			String tabela = "musica";
			database.insert(tabela, valoresIniciais);

			song.setId(database.getLastId(
					"musica", "musi_cd_musica"));

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so the original checked exception
		// propagates unchanged. The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

}
