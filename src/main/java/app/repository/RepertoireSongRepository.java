/*
 * Reads entries of repertorio_musica, each linking a repertoire to a song id with a base source
 * type and a position. findById loads one row, resolves its repertoire through a new
 * RepertoireRepository, and maps the stored type with typeOf. listByRepertoire takes entry ids
 * sorted by remu_vl_ordem and calls findById for each. Every entry therefore costs two more
 * queries and gets its own separately loaded Repertoire object.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import enums.SourceType;

import app.model.Repertoire;
import model.RepertoireSong;

public class RepertoireSongRepository {

	private Context context;
	private DatabaseHelper database;
	private static final Logger log = Logger.getLogger(RepertoireSongRepository.class);
	
	public RepertoireSongRepository(Context context) throws Exception {
		database = DatabaseHelper.getInstance(context);
		this.context = context;
	}
	
	/**
	 * Maps a stored ordinal to nativa or extra. The Integer is unboxed for ==, so values are
	 * compared, and any other value returns null.
	 */
	private SourceType typeOf(Integer type) {
		if (type == SourceType.nativa.ordinal()) return SourceType.nativa;
		if (type == SourceType.extra.ordinal())  return SourceType.extra;
		
		return null;
	}
	
	public RepertoireSong findById(Integer id) throws Exception {
		
		Cursor cursor = null;
		
		try {
			
			// Columns by position: 0 is the entry id, 1 the repertoire id, 2 the song id, 3 the
			// type ordinal, 4 the position.
			cursor = database.query("repertorio_musica", new String[] {"remu_cd_codigo", "repe_cd_repertorio", "musi_cd_musica", "remu_vl_tipo_base", "remu_vl_ordem"}, 
                    "remu_cd_codigo = ?", new String[]{ id.toString() }, 
                    null, null, null, null);
			
			if (cursor.moveToFirst()) {
				
				RepertoireRepository repertoireRepository = new RepertoireRepository(context);
				// If no repertorio row has this id, the entry is built with a null repertoire.
				Repertoire repertoire = repertoireRepository.findById(cursor.getInt(1));
				
				RepertoireSong repertoireSong = new RepertoireSong(cursor.getInt(0),
						                                           repertoire,
						                                           cursor.getInt(2),
						                                           typeOf(cursor.getInt(3)),
						                                           cursor.getInt(4));

				return repertoireSong;			
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return null;
		
	}
	
	public List listByRepertoire(Repertoire repertoire) throws Exception {
		
		List repertoireSongs = null;
		Cursor cursor = null;
		
		try {
			repertoireSongs = new ArrayList(); 

			// The repertoire's id must be non-null. Sorting by remu_vl_ordem gives the list the
			// repertoire's playing order.
			cursor = database.query("repertorio_musica", new String[] {"remu_cd_codigo"}, 
                    				"repe_cd_repertorio = ?", new String[]{ repertoire.getId().toString() }, 
                    				null, null, "remu_vl_ordem", null);
					
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while ( !cursor.isAfterLast() ) {
					
					repertoireSongs.add(findById(cursor.getInt(0)));
					
					cursor.moveToNext();
				}				
			}

		} catch(Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return repertoireSongs;
		
	}

}
