/*
 * Reads repertoires, each a numeric id and a name, from the repertorio table through the shared
 * DatabaseHelper. findById returns the single matching repertoire or null. listAll builds every
 * repertoire directly from one name-ordered cursor, so it needs no query per row.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.model.Repertoire;

public class RepertoireRepository {

	private DatabaseHelper database;
	private Context context;

	public RepertoireRepository(Context context) throws Exception {
		database = DatabaseHelper.getInstance(context);
		this.context = context;
	}
	
	public Repertoire findById(Integer id) throws Exception {

		Cursor cursor = null;
		try {
			cursor = database.query("repertorio", new String[] {"repe_cd_repertorio", "repe_nm_repertorio"}, 
                                    "repe_cd_repertorio = ?", new String[]{ id.toString() }, 
                                    null, null, null, null );
			
			// Unlike listAll, this assumes the query returned a cursor. Returning from inside the
			// try still runs the finally block that closes it.
			if (cursor.moveToFirst()) {
				
				Repertoire repertoire = new Repertoire(cursor.getInt(0), cursor.getString(1));
				return repertoire;
				
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;

	}
	
	public List listAll() throws Exception {
		
		// The list is created before the query, so an empty table yields an empty list.
		List repertoires = new ArrayList();
		Cursor cursor = null;
		try {
		
			cursor = database.query("repertorio", new String[] {"repe_cd_repertorio", "repe_nm_repertorio"}, 
					                null, null, null, null, "repe_nm_repertorio", null);
								
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();	
				
				while ( !cursor.isAfterLast() ) {
					repertoires.add(new Repertoire(cursor.getInt(0), cursor.getString(1)));
					cursor.moveToNext();
				}
				
			}
			
		} catch(Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return repertoires;
	}	
	
}
