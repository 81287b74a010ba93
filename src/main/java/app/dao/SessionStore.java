/*
 * Loads and saves per-song viewer settings (scroll, font size, audio, video and notes) in the
 * visualizador table through the shared Database singleton. Reads copy one row into a FullFile,
 * writes build ContentValues from one, and every failure is rethrown wrapped in Exception.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import database.Database;
import app.model.FullFile;

/**
 * Classe responsável por gerenciar as configurações do visualizador de cada música.
 * 
 */
public class SessionStore {

	protected Database database ;
	
	public SessionStore(Context context) throws Exception {
		this.database = DatabaseHelper2.getInstance(context);
	}
	
	/**
	 * Returns null when the song has no row, and uses the first row the cursor returns if several
	 * share the id. The id is converted to text before the try block, so a null code fails before
	 * any query runs.
	 */
	public FullFile getViewerSettings(Integer code) throws Exception{
		
		FullFile settings = null;
		Cursor cur = null;
		
		String table = "visualizador";
		
		String[] columns = new String[] { "musi_cd_musica", 
				   						  "visu_vl_rolagem", 
				   						  "visu_vl_tamanho_fonte", 
				   						  "visu_vl_mp3", 
				   						  "visu_vl_video", 
				   						  "visu_vl_anotacao" };
		
		String selection = "musi_cd_musica = ?";
		String[] selectionArgs = new String [] { code.toString() };
			   		
		try { 
			cur = this.database.query(table, columns, selection, selectionArgs, 
									  null, null, null, null);
			
			if (cur != null && cur.getCount() > 0) {
				
				cur.moveToFirst();
				
				settings = new FullFile();
				
				settings.setSongId(cur.getInt(0));
				settings.setScroll(cur.getInt(1));
				settings.setFontSize(cur.getInt(2));
				settings.setMp3(cur.getString(3));
				settings.setVideo(cur.getString(4));
				settings.setAnnotation(cur.getString(5));
				
				cur.close();
			}
			
		} catch (Exception e){
			 throw new Exception(e);
		} finally {
			
			// Covers the no-row and failure paths, since the success path already closed the
			// cursor.
			if (cur != null && !cur.isClosed())
				cur.close();
		}
		
		return settings;
	}
	
	/**
	 * Adds a row without checking for an existing one, so calling it twice for the same song
	 * leaves two rows.
	 */
	public void insert(FullFile v) throws Exception{
		
		try {
			ContentValues values = new ContentValues();
			
			values.put("musi_cd_musica", 			v.getSongId());
			values.put("visu_vl_rolagem", 			v.getScroll());
			values.put("visu_vl_tamanho_fonte", 	v.getFontSize());
			values.put("visu_vl_mp3", 				v.getMp3());
			values.put("visu_vl_video", 			v.getVideo());
			values.put("visu_vl_anotacao", 			v.getAnnotation());
			
			this.database.insert("visualizador", values);
			
		} catch (Exception e) {
			throw new Exception (e);
		}
		
	}
	
	/**
	 * Overwrites every row with the song's id, writing null into any column whose getter returns
	 * null. If no row exists, nothing changes and no error is raised.
	 */
	public void update(FullFile settings) throws Exception{
		
		try {
			ContentValues values = new ContentValues();
			
			values.put("musi_cd_musica", 				settings.getSongId());
			values.put("visu_vl_rolagem", 			settings.getScroll());
			values.put("visu_vl_tamanho_fonte",settings.getFontSize());
			values.put("visu_vl_mp3", 						settings.getMp3());
			values.put("visu_vl_video", 				settings.getVideo());
			values.put("visu_vl_anotacao", 			settings.getAnnotation());
			
			String selection = "musi_cd_musica = ?";
			
			String[] selectionArgs = new String [] {
					settings.getSongId().toString()
			};
			
			this.database.update("visualizador", values, selection, selectionArgs);
			
		} catch (Exception e) {
			throw new Exception(e);
		}
		
	}
	
	public boolean setFontSizeForAll(Integer fontSize) throws Exception {
		
		try {
			ContentValues values = new ContentValues();
			
			values.put("visu_vl_tamanho_fonte", fontSize);
		
			// A null where clause makes the update apply to every row, so all songs get the same
			// font size.
			String selection = null;
				
			this.database.update("visualizador", values, selection, null);
			return true;
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
}
