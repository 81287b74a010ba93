/*
 * Looks up one artist in the "artista" table by id or by name and returns it as a StateHolder. The
 * id becomes the position, the download flag becomes enabled and the name becomes the message.
 * Both finders read only the first matching row. They close the cursor in finally and return null
 * when nothing matches.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.StateHolder;

import app.core.CifraUtils;

public class ArtistDao {
	private ObbDatabaseHelper database;
	/**
	 * Decides whether names go through CifraUtils encode and decode; nothing in this class changes
	 * it, so it is always true here.
	 */
	private boolean convertText = true;
	
	public ArtistDao(Context context) {
		database = ObbDatabaseHelper.getInstance(context);
	}
	
	public StateHolder findById(Integer artistId) throws Exception {
		Cursor c = null;
		
		try {
		    c = this.database.queryTable("artista", new String[] {"arti_cd_artista", "arti_nm_artista", "arti_bl_download"}, "arti_cd_artista = ?", new String[] { artistId.toString() }, null, null, null, null);
		    
		    if (c != null && c.getCount() > 0) {
		    	c.moveToFirst();
		    	
		    	StateHolder artist = new StateHolder();
		    	
			   	artist.setPosition(c.getInt(0));
				
			   	// Only a stored value of 1 enables the artist; 0 or any other number leaves it
			   	// disabled.
			   	if (c.getInt(2) == 1)
			   		artist.setEnabled(true);
			   	else
			   		artist.setEnabled(false);
			   	
			   	artist.setMessage(convertText ? CifraUtils.decodeString(c.getString(1)) : c.getString(1)); // nome do artista
		    	
		    	return artist;
		    }
		} catch (Exception e) {
			// Any failure, including a NullPointerException from a null artistId, is rethrown
			// wrapped in a plain Exception.
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return null;
	}
	
	public StateHolder findByName(String artistName) throws Exception {
		Cursor c = null;
		
		try {
		    // Stored names are in encoded form, so the search term is encoded first; UPPER then
		    // compares the encoded values on both sides, not the readable name.
		    artistName = convertText ? CifraUtils.encodeString(artistName) : artistName;

		    c = this.database.queryTable("artista", new String[] {"arti_cd_artista", "arti_nm_artista", "arti_bl_download"}, "UPPER(arti_nm_artista) = UPPER(?)", new String[] { artistName }, null, null, null, null);
		    
		    if (c != null && c.getCount() > 0) {
		    	c.moveToFirst();
		    	
		    	StateHolder artist = new StateHolder();
		    	
			   	artist.setPosition(c.getInt(0));
				
			   	if (c.getInt(2) == 1)
			   		artist.setEnabled(true);
			   	else
			   		artist.setEnabled(false);
			   	
			   	artist.setMessage(convertText ? CifraUtils.decodeString(c.getString(1)) : c.getString(1)); // nome do artista
		    	
		    	return artist;
		    }
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return null;
	}

}
