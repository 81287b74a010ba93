/*
 * Reads and writes rows of the artista table through the Database from DatabaseFactory, mapping
 * them to Artist objects. Lookups by id or name build a full Artist and resolve its genre with a
 * new GenreDao. List methods either call findById for each matching id or build light Artist
 * objects that hold only id and name. For a single vowel, name matching adds OR clauses so
 * accented capitals such as Á and À also match. Every method that opens a cursor closes it in a
 * finally block, and every method rethrows failures wrapped in a new Exception.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import app.dao2.GenreDao;
import model.Artist;
import entity.Genre;
import app.core.CifraUtils;

public class ArtistDao {

	protected Context context;
	protected Database db;
	// When true, artist names are stored encoded and decoded on read
	private boolean removeAccents = false;

	/**
	 * Takes the database from DatabaseFactory.getInstance and keeps the context so that lookups
	 * can build a GenreDao for the genre column.
	 */
	public ArtistDao(Context context) throws Exception {
		this.db = app.dao2.DatabaseFactory.getInstance(context);
		this.context = context;
	}

	public void deleteArtist(Artist artist) throws Exception {
		try {
			String sql = "";
			sql += "delete from artista ";
			// The id is concatenated into the SQL, so an id that matches no row deletes nothing
			// and raises no error.
			sql += " where arti_cd_artista = " + artist.getId();

			db.executeUpdate(sql);

		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	public boolean existsByGenre(Genre genre) throws Exception {
		Cursor cursor = null;
		try {
			int exists;
			String sql;

			// A null genre id switches to an IS NULL test, because "= null" never matches a row in
			// SQL.
			if (genre.getId() != null) {
				sql = "select exists(select * from artista where gene_cd_genero = " + genre.getId() + ")";
			} else {
				sql = "select exists(select * from artista where gene_cd_genero is null)";
			}

			cursor = db.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					exists = cursor.getInt(0);

					// Returns true only when the EXISTS subquery yields 1; a null or empty cursor
					// gives false.
					if (exists == 1) {
						return true;
					}
				}
			}

			return false;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public boolean existsByLetter(char letter) throws Exception {
		Cursor cursor = null;
		try {
			int exists;
			String sql;

			// Doubles a single quote so the letter stays a valid string literal, so ' becomes ''.
			sql = "select exists(select * from artista where arti_vl_letra = '"
					+ (letter == '\'' ? "''" : String.valueOf(letter)) + "')";

			cursor = db.executeQuery(sql);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					exists = cursor.getInt(0);

					if (exists == 1) {
						return true;
					}
				}
			}

			return false;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	public Artist findById(Integer id) throws Exception {
		Cursor cursor = null;
		Artist artist = null;
		try {
			// Columns are read back by position, so the indices 0 to 4 below must follow the order
			// of this array. The method returns null when no row has the id.
			cursor = db.query("artista",
									new String[]{ "arti_cd_artista", 
												  "gene_cd_genero", 
												  "arti_nm_artista", 
												  "arti_vl_letra", 
												  "arti_vl_acesso" }, 
									"arti_cd_artista = ?", 
									new String[]{ id.toString() }, 
									null, 
									null, 
									null, 
									null);

			if(cursor!= null && cursor.getCount()>0){
				cursor.moveToFirst();
				artist = new Artist();
				GenreDao genreDao = new GenreDao(context);
				artist.setId(cursor.getInt(0));
				artist.setGenre(genreDao.findById(cursor.getInt(1)));
				// Names are decoded only when removeAccents is set, matching the encoding applied
				// in insertArtist and updateArtist.
				artist.setName(removeAccents ? CifraUtils.decodeString(cursor.getString(2)) : cursor.getString(2));
				artist.setLetter(cursor.getString(3));
				artist.setAccessCount(cursor.getInt(4));
			}
		}catch(Exception ex){
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	
		return artist;
	}

	public Artist findByName(String name) throws Exception {
		Cursor cursor = null;
		Artist artist = null;

		// A null name returns null without querying, and a name with no match also yields null.
		if (name == null)
			return null;

		try {
			// The search term is encoded in the same way as stored names. UPPER on both sides
			// makes the match case-insensitive, so "abba" finds "ABBA".
			String nameBd = removeAccents ? CifraUtils.encodeString(name) : name;
			cursor = db.query("artista",
									new String[]{ "arti_cd_artista", 
												  "gene_cd_genero", 
												  "arti_nm_artista", 
												  "arti_vl_letra", 
												  "arti_vl_acesso" }, 
									"UPPER(arti_nm_artista) = UPPER(?)", 
									new String[]{ nameBd }, 
									null, 
									null, 
									null, 
									null);
					
			if(cursor!= null && cursor.getCount()>0){
				cursor.moveToFirst();
				artist = new Artist();
				GenreDao genreDao = new GenreDao(context);
				artist.setId(cursor.getInt(0));
				artist.setGenre(genreDao.findById(cursor.getInt(1)));
				artist.setName(removeAccents ? CifraUtils.decodeString(cursor.getString(2)) : cursor.getString(2));
				artist.setLetter(cursor.getString(3));
				artist.setAccessCount(cursor.getInt(4));
			}
		}catch(Exception ex){
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	
		return artist;
	}

	public List findByIds(List artistsId) throws Exception {
		Cursor cursor = null;
		List artists;
		String sql;

		if (artistsId == null)
			return null;

		try {
			// An empty list returns null rather than an empty list, which also keeps get(size - 1)
			// below from reading index -1.
			if (artistsId.size() == 0)
				return null;

			// Builds the IN list from each id's string form, so [3, 7, 9] gives "(3, 7, 9)". The
			// last id is added outside the loop so there is no trailing comma.
			String strArtistsId = "(";
			for (int i = 0; i < artistsId.size() - 1; i++) {
				strArtistsId += artistsId.get(i) + ", ";
			}
			strArtistsId += artistsId.get(artistsId.size() - 1) + ")";

			// Only ids are selected here, sorted by accent-normalized name. Each id is then
			// expanded by findById, so the list keeps that order and ids with no row are absent.
			sql = "select arti_cd_artista from artista where arti_cd_artista in " + strArtistsId + " order by "
					+ CifraUtils.sqlNormalizeAccents("arti_nm_artista");
			cursor = db.executeQuery(sql);
			artists = new ArrayList();

			Artist artist;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					artist = findById(cursor.getInt(0));
					artists.add(artist);

					cursor.moveToNext();
				}
			}

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return artists;
	}

	public Integer countByName(String name, boolean onlyBegin) throws Exception {
		Cursor cursor = null;
		String accentClauses = "";
		String namePattern;
		Integer quantity = 0;

		try {
			// A null name fails here and surfaces as the wrapped exception. For a single vowel,
			// names starting with its acute or grave capital also count, so "a" with onlyBegin
			// counts both "Abba" and "Ágata".
			if (name.equalsIgnoreCase("A")) {
				accentClauses += " or arti_nm_artista like '" + "Á%'";
				accentClauses += " or arti_nm_artista like '" + "À%'";
			} else if (name.equalsIgnoreCase("E")) {
				accentClauses += " or arti_nm_artista like '" + "É%'";
				accentClauses += " or arti_nm_artista like '" + "È%'";
			} else if (name.equalsIgnoreCase("I")) {
				accentClauses += " or arti_nm_artista like '" + "Í%'";
				accentClauses += " or arti_nm_artista like '" + "Ì%'";
			} else if (name.equalsIgnoreCase("O")) {
				accentClauses += " or arti_nm_artista like '" + "Ó%'";
				accentClauses += " or arti_nm_artista like '" + "Ò%'";
			} else if (name.equalsIgnoreCase("U")) {
				accentClauses += " or arti_nm_artista like '" + "Ú%'";
				accentClauses += " or arti_nm_artista like '" + "Ù%'";
			}

			// onlyBegin anchors the pattern at the start ("ab%"); otherwise the text may appear
			// anywhere in the name ("%ab%").
			if (onlyBegin) {
				namePattern = name + "%";
			} else {
				namePattern = "%" + name + "%";
			}

			cursor = db.query("artista",
					new String[] { "count(*)" },
					"arti_nm_artista like ?" + accentClauses,
					new String[] { namePattern }, 
					null, 
					null, 
					CifraUtils.sqlNormalizeAccents("arti_nm_artista"), 
					null);
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// quantity stays 0 only when the cursor is null or has no row.
				quantity = cursor.getInt(0);
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return quantity;
	}

	public void incrementAccessCount(Artist artist) throws Exception {
		try {
			ContentValues values = new ContentValues();
			// Writes the in-memory count plus one, or 1 when the count is null. The Artist object
			// keeps its old count. artist.getId() must be non-null.
			if(artist.getAccessCount()!=null){
				values.put("arti_vl_acesso", artist.getAccessCount() + 1);
			}
			else{
				values.put("arti_vl_acesso", 1);
			}
			String[] whereArgs = new String[] { artist.getId().toString() };
			
			db.update("artista", 
							values, 
							"arti_cd_artista = ?", 
							whereArgs);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	public List findByLetter(String letter) throws Exception {
		Cursor cursor = null;
		List artists;
		String sql;
		try {
			sql = "select arti_cd_artista from artista where arti_vl_letra = '"
					+ (letter != null ? letter.replace("'", "''") : null) + "' order by "
					+ CifraUtils.sqlNormalizeAccents("arti_nm_artista");
			cursor = db.executeQuery(sql);
			artists = new ArrayList();

			Artist artist;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					artist = findById(cursor.getInt(0));
					artists.add(artist);

					cursor.moveToNext();
				}
			}

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return artists;
	}

	public List suggestNames(String name, boolean onlyBegin) throws Exception {
		Cursor cursor = null;
		List artists;
		String sql;

		String namePattern;

		String accentClauses = "";

		try {
			// When names are stored encoded, the search term and the accented prefixes are encoded
			// the same way, so LIKE compares stored forms with stored forms.
			if (removeAccents) {
				String nameEncoded = CifraUtils.encodeString(name);
				if (name.equalsIgnoreCase("A")) {
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Á") + "%'";
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("À") + "%'";
				} else if (name.equalsIgnoreCase("E")) {
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("É") + "%'";
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("È") + "%'";
				} else if (name.equalsIgnoreCase("I")) {
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Í") + "%'";
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Ì") + "%'";
				} else if (name.equalsIgnoreCase("O")) {
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Ó") + "%'";
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Ò") + "%'";
				} else if (name.equalsIgnoreCase("U")) {
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Ú") + "%'";
					accentClauses += " or arti_nm_artista like '" +  CifraUtils.encodeString("Ù") + "%'";
				}
				// The encoded text replaces name only after the vowel checks, because those checks
				// must see the plain letter.
				name = nameEncoded;
			} else {
				if (name.equalsIgnoreCase("A")) {
					accentClauses += " or arti_nm_artista like '" + "Á%'";
					accentClauses += " or arti_nm_artista like '" + "À%'";
				} else if (name.equalsIgnoreCase("E")) {
					accentClauses += " or arti_nm_artista like '" + "É%'";
					accentClauses += " or arti_nm_artista like '" + "È%'";
				} else if (name.equalsIgnoreCase("I")) {
					accentClauses += " or arti_nm_artista like '" + "Í%'";
					accentClauses += " or arti_nm_artista like '" + "Ì%'";
				} else if (name.equalsIgnoreCase("O")) {
					accentClauses += " or arti_nm_artista like '" + "Ó%'";
					accentClauses += " or arti_nm_artista like '" + "Ò%'";
				} else if (name.equalsIgnoreCase("U")) {
					accentClauses += " or arti_nm_artista like '" + "Ú%'";
					accentClauses += " or arti_nm_artista like '" + "Ù%'";
				}
			}

			if (onlyBegin) {
				namePattern = name + "%";
			} else {
				namePattern = "%" + name + "%";
			}

			// The inner query keeps the five most accessed matches, and the join re-sorts only
			// those by name. For example, matches with access counts 9, 7, 5, 3, 2 and 1 keep all
			// but the 1 and come back in alphabetical order.
			sql = "";
			sql += "SELECT art.arti_cd_artista, art.arti_nm_artista";
			sql += " FROM artista as art";
			sql += " INNER JOIN";
			sql += " (";
			sql += " SELECT arti_cd_artista";
			sql += " FROM artista";
			sql += " where arti_nm_artista like ?" + accentClauses;
			sql += " order by arti_vl_acesso desc limit 5";
			sql += " ) as artFiltro";
			sql += " on art.arti_cd_artista = artFiltro.arti_cd_artista";
			sql += " order by arti_nm_artista asc";

			cursor = db.rawQuery(sql, new String[] { namePattern });
			artists = new ArrayList();

			Artist artist;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Only the id and name are read from the row, and the other constructor
					// arguments are null or 0. Callers that need the genre or access count must
					// use findById.
					artist = new Artist(cursor.getInt(0), null, cursor.getString(1), null, 0);
					artists.add(artist);

					cursor.moveToNext();
				}
			}

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return artists;
	}

	public List findByGenre(Genre genre) throws Exception {
		Cursor cursor = null;
		String sql = "";
		try {
			// Uses the same null-genre split as existsByGenre. Rows are ordered by the raw name,
			// not by the accent-normalized order used in findByLetter.
			if (genre.getId() != null) {
				sql = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero = " + genre.getId()
						+ " order by arti_nm_artista ASC";
			} else {
				sql = "select arti_cd_artista, arti_nm_artista from artista where gene_cd_genero is null " + " order by arti_nm_artista ASC";
			}

			cursor = db.executeQuery(sql);

			List artists = new ArrayList();

			Artist artist;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					artist = new Artist(cursor.getInt(0), null, cursor.getString(1), null, 0);
					artists.add(artist);

					cursor.moveToNext();
				}
			}

			return artists;

		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public void insertArtist(Artist artist) throws Exception {
		try {
			ContentValues values = new ContentValues();

			// A missing genre is stored as NULL, which is what the IS NULL branch of findByGenre
			// and existsByGenre finds.
			if (artist.getGenre() != null) {
				values.put("gene_cd_genero", artist.getGenre().getId());
			} else {
				values.putNull("gene_cd_genero");
			}

			values.put("arti_nm_artista", removeAccents ? CifraUtils.encodeString(artist.getName()) : artist.getName());
			values.put("arti_vl_letra", artist.getLetter());
			values.put("arti_vl_acesso", artist.getAccessCount());
			
			
			db.insert("artista", values);
			
			// Copies the generated key back onto the artist, so the caller's object can be passed
			// to later updates, deletes or incrementAccessCount.
			artist.setId(db.getLastId("artista", "arti_cd_artista"));

		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	public void updateArtist(Artist artist) throws Exception {
		try {
			// Encodes the name in the same way as insertArtist, so findByName and the decoding on
			// read stay consistent. artist.getId() must be non-null, or toString fails and
			// surfaces as the wrapped exception.
			String name = removeAccents ? CifraUtils.encodeString(artist.getName()) : artist.getName();
			ContentValues values = new ContentValues();
			values.put("arti_nm_artista", name);
			values.put("arti_vl_letra", artist.getLetter());

			if (artist.getGenre() != null) {
				values.put("gene_cd_genero", artist.getGenre().getId());
			} else {
				values.putNull("gene_cd_genero");
			}

			values.put("arti_vl_acesso", artist.getAccessCount());
			
			// Which row to update, based on the ID
			String[] whereArgs = new String[] { artist.getId().toString() };
			
			db.update("artista", 
							values, 
							"arti_cd_artista = ?", 
							whereArgs);

		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}
}
