/*
 * Reads chords from the "acorde" table of ChordDatabase as IdLabelPair values of id and name. It
 * finds one chord by id or exact name, or lists all chords or those whose name starts with a
 * prefix, sorted by name. Each method opens its own cursor, closes it in finally and wraps any
 * failure in a new Exception.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import app.dao.ChordDatabase;

import com.gardetix.modelo.IdLabelPair;

import java.util.ArrayList;
import java.util.List;

public class ChordDao {
	private ChordDatabase database;
	
	public ChordDao(Context context) throws Exception {
		database = ChordDatabase.getInstance(context);
	}

	public IdLabelPair findById(Integer chordId) throws Exception {
		Cursor c = null;
		
		try {
		    c = this.database.query("acorde", new String[] {"acor_cd_acorde", "acor_nm_acorde"}, "acor_cd_acorde = ?", new String[] { chordId.toString() }, null, null, null, null);
		    
		    // moveToFirst returns false on an empty result, so an unknown id falls through to the
		    // final return null.
		    if (c.moveToFirst()) {
		    	Integer id = c.getInt(0);
		    	String name = c.getString(1);
		    	
		    	return new IdLabelPair(id, name);
		    }
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return null;
	}
	
	public IdLabelPair findByName(String chordName) throws Exception {
		Cursor c = null;
		
		try {
		    // This is an exact match, unlike findByPrefix, so "C" finds only the chord named "C"
		    // and not "C7".
		    c = this.database.query("acorde", new String[] {"acor_cd_acorde", "acor_nm_acorde"}, "acor_nm_acorde = ?", new String[] { chordName }, null, null, null, null);
		    
		    if (c.moveToFirst()) {
		    	Integer id = c.getInt(0);
		    	String name = c.getString(1);
		    	return new IdLabelPair(id, name);
		    }
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return null;
	}
	
	public List findAll() throws Exception {
		Cursor c = null;
		List<IdLabelPair> chords;
		
		try {
			chords = new ArrayList<IdLabelPair>();
			
			c = this.database.query("acorde", new String[] {"acor_cd_acorde", "acor_nm_acorde"}, null, null, null, null, "acor_nm_acorde", null);
			
			// With no rows the loop is skipped and an empty list is returned, never null.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
			    
				while (!c.isAfterLast()) {
				    Integer id = c.getInt(0);
				    String name = c.getString(1);
				    
				    chords.add(new IdLabelPair(id, name));
				    
				    c.moveToNext();
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return chords;
	}

	public List findByPrefix(String chordPrefix) throws Exception {
		Cursor c = null;
		List<IdLabelPair> chords;
		
		try {
			chords = new ArrayList<IdLabelPair>();
			
			// A prefix of "C" becomes the pattern "C%", which matches names such as "C", "C7" or
			// "Cm". An empty prefix gives "%", which matches every non-null name.
			c = this.database.query("acorde", new String[] {"acor_cd_acorde", "acor_nm_acorde"}, "acor_nm_acorde like ?", new String[] { chordPrefix + "%" }, null, null, "acor_nm_acorde", null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
			    
				while (!c.isAfterLast()) {
				    Integer id = c.getInt(0);
				    String name = c.getString(1);
				    
				    chords.add(new IdLabelPair(id, name));
				    
				    c.moveToNext();
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		return chords;
	}

}
