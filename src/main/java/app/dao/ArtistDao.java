/*
 * Provides data access for artist rows through the Database returned by
 * DatabaseHelper2.getInstance. Lookups by id or name return fully filled Artist objects, with the
 * genre pulled through a fresh GenreDao. The list and search methods return light Artist objects
 * that hold only an id and a name. findArtistsByIds makes one further findArtistById call per
 * matching row. Every method except the constructor wraps any exception it catches in a new
 * Exception, so the real failure reaches callers as its cause, and every cursor is closed in a
 * finally block once read.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.Database;

import model.Artist;
import entity.Genre;

import app.core.CifraUtils;

/**
 * Reads and writes the artista table. When accentInsensitive is set, names are stored through
 * CifraUtils.encodeString and decoded on read, and lookup input is encoded first so both sides compare
 * in the same form.
 */
public class ArtistDao {
	protected Database database;
	protected Context context;
	private boolean accentInsensitive = false;
	
	/**
	 * Keeps the context as well, so the lookups can build a GenreDao when they need one.
	 */
	public ArtistDao(Context context) throws Exception {		
		this.database = DatabaseHelper2.getInstance(context);
		this.context = context;
	}

	/**
	 * Deletes only the artista row whose arti_cd_artista equals the artist's id; if no row
	 * matches, the table is left unchanged.
	 */
	public void deleteArtist(Artist artist) throws Exception {
		try {			
			String sql;
			
			sql = 
				"delete from artista " +
				" where arti_cd_artista = " + artist.getId();
			
			database.executeUpdate(sql);
		} catch (Exception e) {
			throw new Exception(e);	
		}
	}
	
	/**
	 * SQLite's exists() yields a single row holding 1 or 0, which is read back as a boolean.
	 */
	public boolean existsByGenre(Genre genre) throws Exception {
		Cursor c = null;
		
		try {
			String sql;
			
			if (genre.getId() != null) {
				sql = 
					"select exists(" +
						"select * " +
						"from artista " +
						"where gene_cd_genero = " + genre.getId() +
					")";
			} else {
				// Equality with null never matches in SQL, so a genre without an id needs the is
				// null form to find artists that have no genre.
				sql = 
					"select exists(" +
						"select * " +
						"from artista " +
						"where gene_cd_genero is null" +
					")";				
			}
			c = database.executeQuery(sql);
			
			// No row at all, or any value other than 1, reads as false.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				if (c.getInt(0) == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new Exception(e);		
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}			
		}
	}
	
	/**
	 * The letter is wrapped in single quotes and compared with arti_vl_letra; for example, B
	 * yields where arti_vl_letra = 'B'.
	 */
	public boolean existsByLetter(char letter) throws Exception {
		Cursor c = null;
		
		try {
			String sql = 
				"select exists(" +
					"select * " +
					"from artista " +
					"where arti_vl_letra = '" + letter + "'" +
				")";
			c = database.executeQuery(sql);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				if (c.getInt(0) == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new Exception(e);		
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns null when no row has the id; otherwise the first row fills every field. The genre is
	 * loaded through GenreDao.findGenreById, and the name is decoded when accentInsensitive is
	 * set. A null id fails at toString inside the try and reaches the caller wrapped.
	 */
	public Artist findArtistById(Integer id) throws Exception {
		Cursor c = null;
		Artist artist = null;
		
		try {			
			c = database.query(
				"artista", 
				new String[] {"arti_cd_artista", "gene_cd_genero", "arti_nm_artista", "arti_vl_letra", "arti_vl_acesso"}, 
				"arti_cd_artista = ?",
				new String[] {id.toString()},
				null, 
				null,
				null,
				null
			); 			
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				artist = new Artist();
				GenreDao genreDao = new GenreDao(context);
				
				artist.setId(c.getInt(0));
				artist.setGenre(genreDao.findGenreById(c.getInt(1)));
				artist.setName(accentInsensitive ? CifraUtils.decodeString(c.getString(2)) : c.getString(2));
				artist.setLetter(c.getString(3));				
				artist.setAccessCount(c.getInt(4));
			}
			
			return artist;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}			
		}
	}
	
	/**
	 * A null name returns null without querying. Both sides are upper-cased, so queen finds Queen,
	 * and with accentInsensitive the input is encoded first so that it meets the stored form. Only
	 * the first matching row is used.
	 */
	public Artist findArtistByName(String name) throws Exception {
		Cursor c = null;
		Artist artist = null;
		
		if (name == null) {
			return null;
		}
		
		try {
			if (accentInsensitive) {
				name = CifraUtils.encodeString(name);
			}
			
			String where = "UPPER(arti_nm_artista) = UPPER(?)";
			String[] whereParams = new String[] {name};
				
			c = database.query(
				"artista",				
				new String[] {"arti_cd_artista", "gene_cd_genero", "arti_nm_artista", "arti_vl_letra", "arti_vl_acesso"}, 
				where,
				whereParams,
				null, 
				null,
				null,
				null
			); 			
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				artist = new Artist();
				GenreDao genreDao = new GenreDao(context);
				
				artist.setId(c.getInt(0));
				artist.setGenre(genreDao.findGenreById(c.getInt(1)));
				artist.setName(accentInsensitive ? CifraUtils.decodeString(c.getString(2)) : c.getString(2));
				artist.setLetter(c.getString(3));				
				artist.setAccessCount(c.getInt(4));
			}
			
			return artist;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}			
		}
	}
	
	/**
	 * Returns null for a null or empty list; otherwise returns a list ordered by the
	 * accent-normalized name expression from CifraUtils.sqlNormalizeAccents. Ids that match no row
	 * are simply absent from the result.
	 */
	public List findArtistsByIds(List ids) throws Exception {
    	Cursor c = null;
    	List artists = null;
    	
		if (ids == null) {
			return null;
		}
    	
    	try {    		
    		String sql = "";
    		
    		if (ids.size() == 0) {
    			return null;
    		} else {
    			// Builds the IN list by joining the ids with commas: [3, 7, 9] gives (3, 7, 9),
    			// and a single id [5] skips the loop and gives (5).
    			sql += "(";
    			
    			for (int i = 0; i < ids.size() - 1; i++) {
    				sql += ids.get(i) + ", ";
    			}
    			
    			sql += ids.get((ids.size() - 1)) + ")";
    		}
    		
    		sql =
    			"select arti_cd_artista from artista " +
    			"where arti_cd_artista in " + sql + " " +
    			"order by " + CifraUtils.sqlNormalizeAccents("arti_nm_artista");
        	
    		c = database.executeQuery(sql);
    		artists = new ArrayList();
    		
        	if (c != null && c.getCount() > 0) {
        		c.moveToFirst();
        		
        		Artist artist;
        		
	    		while (!c.isAfterLast()) {
	    			// Each id found is loaded again through findArtistById, so these entries carry
	    			// genre, letter and access count, unlike those from the list methods.
	    			artist = findArtistById(c.getInt(0));
	    			
	    			artists.add(artist);
	    			
	    			c.moveToNext();
	    		}
        	}
        	
        	return artists;
    	} catch (Exception e) {
    		throw new Exception(e);	
    	} finally {
        	if (c != null && !c.isClosed()) {
        		c.close();
        	}    		
    	}
	}
	
	/**
	 * Returns the row count for the pattern built below, or 0 when the cursor has no row. A null
	 * name throws at equalsIgnoreCase and reaches the caller wrapped.
	 */
	public Integer countArtistsByName(String name, boolean fromBeginning) throws Exception {
		Cursor c = null;
		Integer result = 0;
		
		try {
			String where = "";
			
			// For a single a, e, i, o or u in either case, extra OR clauses also count names that
			// start with its capital acute or grave form; for example, a also counts Á% and À%.
			// These clauses are always prefix matches, whatever fromBeginning says.
			if (name.equalsIgnoreCase("A")) {
				where += " or arti_nm_artista like '" + "Á" + "%'";
				where += " or arti_nm_artista like '" + "À" + "%'";
			} else if (name.equalsIgnoreCase("E")) {
				where += " or arti_nm_artista like '" + "É" + "%'";
				where += " or arti_nm_artista like '" + "È" + "%'";
			} else if (name.equalsIgnoreCase("I")) {
				where += " or arti_nm_artista like '" + "Í" + "%'";
				where += " or arti_nm_artista like '" + "Ì" + "%'";
			} else if (name.equalsIgnoreCase("O")) {
				where += " or arti_nm_artista like '" + "Ó" + "%'";
				where += " or arti_nm_artista like '" + "Ò" + "%'";
			} else if (name.equalsIgnoreCase("U")) {
				where += " or arti_nm_artista like '" + "Ú" + "%'";
				where += " or arti_nm_artista like '" + "Ù" + "%'";
			}
			
			// With fromBeginning the input Ab becomes the prefix pattern Ab%; otherwise it becomes
			// the substring pattern %Ab%.
			if (fromBeginning) {
				name = name + "%";
			} else {
				name = "%" + name + "%";
			}
			
			where = "arti_nm_artista like ?" + where;
				
			// Only the first LIKE is bound to the parameter, while the accented prefixes sit in
			// the clause as literal text.
			c = database.query(
				"artista",				
				new String[] {"count(*)"}, 
				where,
				new String[] {name},
				null, 
				null,
				CifraUtils.sqlNormalizeAccents("arti_nm_artista"),
				null
			);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				result = c.getInt(0);
			}
			
			return result;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}			
		}
	}
	
	/**
	 * Writes the artist's in-memory count plus one, or 1 when that count is null, rather than
	 * incrementing the stored column; for example, a count of 4 stores 5. The Artist object keeps
	 * its old value, so a second call on the same instance stores 5 again.
	 */
	public void incrementAccessCount(Artist artist) throws Exception {
		try {
			ContentValues content = new ContentValues();
			
			if (artist.getAccessCount() != null) {
				content.put("arti_vl_acesso", artist.getAccessCount() + 1);
			} else {
				content.put("arti_vl_acesso", 1);
			}
			
			String where = "arti_cd_artista = ?";
			String[] whereParams = new String[] {artist.getId().toString()};
			
			database.update("artista", content, where, whereParams);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Returns an empty list, never null, when nothing matches. Entries hold only id and name, with
	 * null genre and letter and an access count of 0, sorted by the accent-normalized name.
	 */
	public List listArtistsByLetter(String letter) throws Exception {
		Cursor c = null;
		List artists = null;
		
		try {			
			String sql = 
				"select arti_cd_artista, arti_nm_artista " + 
				"from artista " + 
				"where arti_vl_letra = ? " +
				"order by " + CifraUtils.sqlNormalizeAccents("arti_nm_artista");
			
			c = database.rawQuery(sql, new String[] {String.valueOf(letter)});
			artists = new ArrayList();
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				Artist artist;
				
				while (!c.isAfterLast()) {
					artist = new Artist(
						c.getInt(0), 
						null, 
						c.getString(1), 
						null,
						0
					);
					artists.add(artist);
									
					c.moveToNext();
				}
			}
			
			return artists;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * Returns at most five artists: the inner query keeps the five most-accessed matches, and the
	 * outer join re-sorts just those by plain name. A null name throws at equalsIgnoreCase and
	 * reaches the caller wrapped.
	 */
	public List searchArtistsByName(String name, boolean fromBeginning) throws Exception {
		Cursor c = null;
		List artists = null;
		
		try {				
			
			String where = "";
			
			if (accentInsensitive) {
				String encodedName = CifraUtils.encodeString(name);
				
				// Widens a single vowel the same way countArtistsByName does, but here the
				// accented prefixes are encoded so they compare against encoded stored names.
				if (name.equalsIgnoreCase("A")) {
					where = " or arti_nm_artista like '" + CifraUtils.encodeString("Á") + "%'";
					where += " or arti_nm_artista like '" + CifraUtils.encodeString("À") + "%'";
				} else if (name.equalsIgnoreCase("E")) {
					where = " or arti_nm_artista like '" + CifraUtils.encodeString("É") + "%'";
					where += " or arti_nm_artista like '" + CifraUtils.encodeString("È") + "%'";
				} else if (name.equalsIgnoreCase("I")) {
					where = " or arti_nm_artista like '" + CifraUtils.encodeString("Í") + "%'";
					where += " or arti_nm_artista like '" + CifraUtils.encodeString("Ì") + "%'";
				} else if (name.equalsIgnoreCase("O")) {
					where = " or arti_nm_artista like '" + CifraUtils.encodeString("Ó") + "%'";
					where += " or arti_nm_artista like '" + CifraUtils.encodeString("Ò") + "%'";
				} else if (name.equalsIgnoreCase("U")) {
					where = " or arti_nm_artista like '" + CifraUtils.encodeString("Ú") + "%'";
					where += " or arti_nm_artista like '" + CifraUtils.encodeString("Ù") + "%'";
				}
				
				// The vowel test above needs the raw input, so the encoded form replaces it only
				// afterwards.
				name = encodedName;
			} else {
				if (name.equalsIgnoreCase("A") || 
					name.equalsIgnoreCase("E") ||
					name.equalsIgnoreCase("I") ||
					name.equalsIgnoreCase("O") ||
					name.equalsIgnoreCase("U"))
				{
					// The vowel's position in AEIOU picks the same position in both accented
					// strings; for example, e gives index 1, which selects É and È.
					int vowel = "AEIOU".indexOf(Character.toUpperCase(name.charAt(0)));
					where = " or arti_nm_artista like '" + "ÁÉÍÓÚ".charAt(vowel) + "%'";
					where += " or arti_nm_artista like '" + "ÀÈÌÒÙ".charAt(vowel) + "%'";
				}
			}
			
			if (fromBeginning) {
				name = name + "%";
			} else {
				name = "%" + name + "%";
			}	
			
			String sql = 
				"SELECT art.arti_cd_artista, art.arti_nm_artista " +
					"FROM artista as art " +
					"INNER JOIN " +
						"(SELECT arti_cd_artista FROM " +
							"artista where arti_nm_artista like ? " + where + " " +
							"order by arti_vl_acesso desc " +
							"limit 5) as artFiltro " +
					"on art.arti_cd_artista = artFiltro.arti_cd_artista " +
				"order by arti_nm_artista asc";
				
			c = database.rawQuery(sql, new String[] {name});
			
			artists = new ArrayList();
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				Artist artist;
				
				while (!c.isAfterLast()) {
					artist = new Artist(
						c.getInt(0), 
						null, 
						c.getString(1), 
						null,
						0
					);
					artists.add(artist);
									
					c.moveToNext();
				}
			}
			
			return artists;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * A genre without an id lists artists with no genre. Results are sorted by plain name rather
	 * than CifraUtils.sqlNormalizeAccents and carry only id and name.
	 */
	public List listArtistsByGenre(Genre genre) throws Exception {
		Cursor c = null;
		List artists = null;
		
		try {			
			String sql;
			
			// A null genre throws at getId and reaches the caller wrapped.
			if (genre.getId() != null) {
				sql = "select arti_cd_artista, arti_nm_artista " + 
					"from artista " + 
					"where gene_cd_genero = " + genre.getId() + " " +
					"order by arti_nm_artista ASC";
			} else {
				sql = "select arti_cd_artista, arti_nm_artista " + 
					"from artista " + 
					"where gene_cd_genero is null " +
					" order by arti_nm_artista ASC";
			}
						
			c = database.executeQuery(sql);			
			artists = new ArrayList();
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				Artist artist;
				
				while (!c.isAfterLast()) {
					artist = new Artist(
						c.getInt(0), 
						null, 
						c.getString(1), 
						null,
						0
					);
					artists.add(artist);
									
					c.moveToNext();
				}
			}
			
			return artists;			
		} catch (Exception e) {
			throw new Exception(e);	
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * Stores the name encoded when accentInsensitive is set, so that findArtistById can decode it
	 * and findArtistByName can match it. After the insert, the new key is read back through
	 * database.getLastId and set on the artist, so the caller's object gains its id.
	 */
	public void insertArtist(Artist artist) throws Exception {
		try {			
			ContentValues content = new ContentValues();
			
			// A missing genre is stored as SQL null, and existsByGenre and listArtistsByGenre
			// reach such rows through a genre without an id.
			if (artist.getGenre() != null) {
				content.put("gene_cd_genero", artist.getGenre().getId());
			} else {
				content.putNull("gene_cd_genero");
			}
			
			content.put("arti_nm_artista", accentInsensitive ? CifraUtils.encodeString(artist.getName()) : artist.getName());
			content.put("arti_vl_letra", artist.getLetter());
			content.put("arti_vl_acesso", artist.getAccessCount());
			
			database.insert("artista", content);
			
			Integer id = database.getLastId("artista", "arti_cd_artista");
			artist.setId(id);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Overwrites name, letter, genre and access count on the row with the artist's id, so a null
	 * genre, letter or access count is written as null. A null artist id throws at toString and
	 * reaches the caller wrapped.
	 */
	public void updateArtist(Artist artist) throws Exception {
		try {
			String name = accentInsensitive ? CifraUtils.encodeString(artist.getName()) : artist.getName();
						
			ContentValues content = new ContentValues();
			
			content.put("arti_nm_artista", name);
			content.put("arti_vl_letra", artist.getLetter());
			
			if (artist.getGenre() != null) {
				content.put("gene_cd_genero", artist.getGenre().getId());
			} else {
				content.putNull("gene_cd_genero");
			}
			
			content.put("arti_vl_acesso", artist.getAccessCount());
			
			String where = "arti_cd_artista = ?";
			String[] whereParams = new String[] {artist.getId().toString()};
			
			database.update("artista", content, where, whereParams);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
