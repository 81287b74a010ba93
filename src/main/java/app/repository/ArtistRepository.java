/*
 * Reads artist rows from the artista_extra table through the shared DatabaseHelper and turns them
 * into Artist objects. findById and findByName each read a single row, decode the stored name with
 * CifraUtils when decodeStrings is set, and map the numeric type column to an ArtistState through
 * stateOf. listIds first fetches every id ordered by stored name and then calls findById once per
 * id, so listing N artists costs N + 1 queries.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import types.ArtistState;

import app.core.CifraUtils;

import model.Artist;

public class ArtistRepository {

	private DatabaseHelper database;
	/**
	 * Set to true by the constructor, so names are decoded after reading and the search name is
	 * encoded before querying, keeping comparisons on the stored form.
	 */
	private boolean decodeStrings;
	
	public ArtistRepository(Context context) throws Exception {
		this.decodeStrings = true;
		database = DatabaseHelper.getInstance(context);
	}
	
	public Artist findById(Integer id) throws Exception {
	
		Artist artist = null;
		Cursor cursor = null;
		
		try {

			// Columns are read by position below: 0 is the id, 1 the stored name, 2 the type
			// ordinal.
			cursor = database.query("artista_extra", new String[] {"arti_cd_artista", "arti_nm_artista","arti_vl_tipo"}, 
                              "arti_cd_artista = ?", new String[]{ id.toString() }, 
                              null, null, null, null);
			
			if (cursor != null) {

				if (cursor.getCount() > 0 ) {
					cursor.moveToFirst();
					
					artist = new Artist();
					artist.setId(cursor.getInt(0));
					
					String artistName = decodeStrings ? CifraUtils.decodeString(cursor.getString(1)) : cursor.getString(1);
					
					artist.setState(stateOf(cursor.getInt(2)));
					artist.setName(artistName);
				}
				
			}
			
		} catch (Exception e) {
			// Any failure is rethrown wrapped in a plain Exception; the finally block still closes
			// the cursor.
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return artist;
		
	}
	
	public Artist findByName(String name) throws Exception {

		Artist artist = null;
		Cursor cursor = null;
		
		try {

			// The column holds encoded names, so the search value is encoded first, and UPPER on
			// both sides makes the match case-insensitive on that encoded text.
			String queryName = decodeStrings ? CifraUtils.encodeString(name) : name;
			
			cursor = database.query("artista_extra", new String[] {"arti_cd_artista", "arti_nm_artista", "arti_vl_tipo"}, 
                    "UPPER(arti_nm_artista) = UPPER(?)", new String[]{ queryName }, 
                    null, null, null, null );
			
			if (cursor != null) {
				
				if (cursor.getCount() > 0) {
					// If several rows match, only the first one is returned.
					cursor.moveToFirst();
					
					artist = new Artist();
					artist.setId(cursor.getInt(0));
					
					String artistName = decodeStrings ? CifraUtils.decodeString(cursor.getString(1)) : cursor.getString(1);
					
					artist.setState(stateOf(cursor.getInt(2)));
					artist.setName(artistName);
				}
				
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return artist;
		
	}
	
	/**
	 * Compares the stored value with the ordinals of download, manualmente and existente in turn;
	 * a value matching none of them, such as -1, returns null and the Artist ends up with a null
	 * state.
	 */
	public ArtistState stateOf(int state) {
		ArtistState result;
		
		result = ArtistState.download;
		if (result.ordinal() == state) return result;
		
		result = ArtistState.manualmente;
		if (result.ordinal() == state) return result;
		
		result = ArtistState.existente;
		if (result.ordinal() == state) return result;
		
		return null;
	}
	
	/**
	 * Returns Artist objects in stored-name order rather than bare ids; an empty table gives an
	 * empty list, never null.
	 */
	public List listIds() throws Exception {
		List artists = null;
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery ( 
					"select arti_cd_artista from artista_extra order by arti_nm_artista");
			
			artists = new ArrayList();
			
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while( !cursor.isAfterLast() ) {
					Integer id = cursor.getInt(0);
					artists.add(findById(id));
					cursor.moveToNext();
				}
					
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return artists;
	}

}
