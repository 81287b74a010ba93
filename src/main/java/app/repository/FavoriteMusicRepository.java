/*
 * Reads favourite-song rows from favorito_musica through the shared DatabaseHelper. findById turns
 * one row into a FavoriteMusic holding the favourite id, the artist id, the song id and a base
 * type converted by CifraUtils.toFileSource. listIds loads every favourite id and calls findById
 * for each one. createTableSql records the layout of that table.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;

import favorite.FavoriteMusic;

public class FavoriteMusicRepository {

	private DatabaseHelper database;
	/**
	 * Layout of favorito_musica: famu_cd_favorito is the integer primary key, arti_cd_artista and
	 * musi_cd_musica are integers without constraints, and famu_vl_tipo_base must not be null.
	 */
	String createTableSql = "CREATE TABLE favorito_musica ( " + 
			"\t\tfamu_cd_favorito \tINTEGER PRIMARY KEY," +
			"\t\tarti_cd_artista  \tINTEGER, " + 
			"\t\tmusi_cd_musica   \tINTEGER,       " +
			"famu_vl_tipo_base  \tINTEGER NOT NULL" +
			"); ";

	private boolean decodeStrings;
	private Context context;
	
	public FavoriteMusicRepository(Context context) throws Exception {
		this.context = context;
		this.decodeStrings = true;
        database = DatabaseHelper.getInstance(context);
	}
	
	public FavoriteMusic findById(Integer id) throws Exception {
		
		FavoriteMusic favorite = null;
		Cursor cursor = null;
		
		try {
			String sql = "select famu_cd_favorito, arti_cd_artista, musi_cd_musica, famu_vl_tipo_base from favorito_musica where famu_cd_favorito = " + id;
			cursor = database.rawQuery(sql);
			
			// No matching row returns null.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				// Columns by position: 0 is the favourite id, 1 the artist id, 2 the song id, 3
				// the base type.
				favorite = new FavoriteMusic(cursor.getInt(0),
						                     cursor.getInt(1), 
						                     cursor.getInt(2), 
						                     CifraUtils.toFileSource(cursor.getInt(3)));
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return favorite;
		
	}
	
	/**
	 * Returns FavoriteMusic objects in unspecified order; an empty table gives an empty list
	 * rather than null.
	 */
	public List listIds() throws Exception {
		List famu = null;
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery ( 
					"select famu_cd_favorito from favorito_musica");
			
			famu = new ArrayList();
			
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while( !cursor.isAfterLast() ) {
					Integer id = cursor.getInt(0);
					famu.add(findById(id));
					cursor.moveToNext();
				}
					
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return famu;
	}
	
}
