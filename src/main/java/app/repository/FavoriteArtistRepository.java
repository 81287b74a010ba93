/*
 * Reads favourite-artist rows from favorito_artista through the shared DatabaseHelper. findById
 * builds a FavoriteArtist from the favourite id, the artist id and the base type, converting the
 * type with CifraUtils.toFileSource. listIds loads every favourite id and calls findById for each
 * one, costing one query per favourite plus one.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;

import favorite.FavoriteArtist;

public class FavoriteArtistRepository {

	private DatabaseHelper database;
	
	public FavoriteArtistRepository(Context context) throws Exception {
        database = DatabaseHelper.getInstance(context);
	}
	
	public FavoriteArtist findById(Integer id) throws Exception {
		
		FavoriteArtist favorite = null;
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(
					"select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista " +
				    " where faar_cd_favorito = " + id);
			
			// An id with no row leaves favorite null, and null is returned.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				// Columns by position: 0 is the favourite id, 1 the artist id, 2 the base-type
				// value passed to toFileSource.
				favorite = new FavoriteArtist(cursor.getInt(0), 
						                      cursor.getInt(1), 
						                      CifraUtils.toFileSource(cursor.getInt(2)));
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return favorite;
		
	}
	
	/**
	 * Returns FavoriteArtist objects, not ids, and an empty table gives an empty list. The query
	 * has no ORDER BY, so the order is whatever the database returns.
	 */
	public List listIds() throws Exception {
		List faimcg = null;
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery ( 
					"select faar_cd_favorito from favorito_artista");
			
			faimcg = new ArrayList();
			
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while( !cursor.isAfterLast() ) {
					Integer id = cursor.getInt(0);
					faimcg.add(findById(id));
					cursor.moveToNext();
				}
					
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return faimcg;
	}

}
