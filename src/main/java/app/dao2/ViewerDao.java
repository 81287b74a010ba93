/*
 * Stores per-song viewer settings (scroll, font size, media paths, annotation) in the visualizador
 * table, one row per song id and source type. The source type is kept as its enum ordinal and read
 * back through CifraUtils.toFileSource, so reordering the enum changes what stored rows mean. All
 * access goes through the shared database singleton.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import enums.SourceType;

import app.model.FullFile;

import app.core.CifraUtils;

import database.Database;

public class ViewerDao
{
	protected Database database;

	public ViewerDao(Context context) throws Exception
	{
		database = DatabaseFactory.getInstance(context);
	}

	/**
	 * Returns null when no row matches. If several rows match, only the first is read.
	 */
	public FullFile getViewer(Integer codigo, SourceType origem) throws Exception
	{
		Cursor cursor = null;
		FullFile viewer = null;
		
		try
		{
			String[] columns = new String[] { 
					"musi_cd_musica",
					"visu_vl_tipo_base",
					"visu_vl_rolagem",
					"visu_vl_tamanho_fonte",
					"visu_vl_mp3",
					"visu_vl_video",
					"visu_vl_anotacao"
					};
			
			String[] args = new String[] {codigo.toString(), String.valueOf(origem.ordinal())};
			String where = "musi_cd_musica = ? and visu_vl_tipo_base = ?";
			
			cursor = database.query("visualizador", columns, where, args, null, null, null, null);
			
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				viewer = new FullFile();
				viewer.setSongId(cursor.getInt(0));
				viewer.setSourceType(CifraUtils.toFileSource(cursor.getInt(1)));
				viewer.setScroll(cursor.getInt(2));
				viewer.setFontSize(cursor.getInt(3));
				viewer.setMp3(cursor.getString(4));
				viewer.setVideo(cursor.getString(5));
				viewer.setAnnotation(cursor.getString(6));
				
				// Closed early on success; the finally block checks isClosed so the cursor is not
				// closed twice.
				cursor.close();
			}
			
			return viewer;
		}
		catch(Exception ex)
		{
			throw new Exception(ex);
		}
		finally
		{
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
	}

	/**
	 * Existing rows aren't checked, so inserting the same song and source type twice leaves two
	 * rows, and getViewer reads only the first.
	 */
	public void insert(FullFile viewer) throws Exception
	{
		try
		{	
			ContentValues cv = new ContentValues();
			cv.put("musi_cd_musica", viewer.getSongId());
			cv.put("visu_vl_tipo_base", viewer.getSourceType().ordinal());
			cv.put("visu_vl_rolagem", viewer.getScroll());
			cv.put("visu_vl_tamanho_fonte", viewer.getFontSize());
			cv.put("visu_vl_mp3", viewer.getMp3());
			cv.put("visu_vl_video", viewer.getVideo());
			cv.put("visu_vl_anotacao", viewer.getAnnotation());
			
			database.insert("visualizador", cv);
		}
		catch(Exception ex)
		{
			throw new Exception(ex);
		}	
	}

	public void update(FullFile viewer) throws Exception
	{
		try
		{	
			ContentValues cv = new ContentValues();
			cv.put("musi_cd_musica", viewer.getSongId());
			cv.put("visu_vl_tipo_base", viewer.getSourceType().ordinal());
			cv.put("visu_vl_rolagem", viewer.getScroll());
			cv.put("visu_vl_tamanho_fonte", viewer.getFontSize());
			cv.put("visu_vl_mp3", viewer.getMp3());
			cv.put("visu_vl_video", viewer.getVideo());
			cv.put("visu_vl_anotacao", viewer.getAnnotation());
			
			// Matches the song id and its source type, as getViewer does. If no row exists, nothing
			// changes.
			String[] args = new String[] { viewer.getSongId().toString(), String.valueOf(viewer.getSourceType().ordinal()) };
			String where = "musi_cd_musica = ? and visu_vl_tipo_base = ?";
			
			database.update("visualizador", cv, where, args);
		}
		catch(Exception ex)
		{
			throw new Exception(ex);
		}
	}

	/**
	 * With a null where clause, the font size is written to every row of every song and source
	 * type. Returns true whenever no exception occurs.
	 */
	public boolean updateFontSize(Integer fontSize) throws Exception
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("visu_vl_tamanho_fonte", fontSize);
			
			database.update("visualizador", cv, null, null);
			
			return true;
		}
		catch(Exception ex)
		{
			throw new Exception(ex);
		}
	}
}
