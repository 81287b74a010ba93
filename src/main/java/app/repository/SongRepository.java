/*
 * Reads songs from musica_extra through the shared DatabaseHelper. findById decodes the stored
 * name when decodeStrings is set, loads the artist through a fresh ArtistRepository, and maps the
 * type column to SongKind via stateOf. listByArtist selects one artist's song ids sorted by a name
 * expression built with CifraUtils.sqlNormalizeAccents, then calls findById for each. A list of N
 * songs therefore costs 2N + 1 queries.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import enums.SongKind;

import app.core.CifraUtils;

import model.Artist;
import model.Song;

public class SongRepository {

	private Context context;
	private DatabaseHelper database;
	private boolean decodeStrings;
	
	public SongRepository(Context context) throws Exception {
		this.context = context;
		this.decodeStrings = true;
		database = DatabaseHelper.getInstance(context);
	}
	
	public Song findById(Integer id) throws Exception {
		
		Song song = null;
		Cursor cursor = null;

		try {
			
			// Columns by position: 0 is the song id, 1 the stored name, 2 the artist id, 3 the
			// kind ordinal.
			cursor = database.query("musica_extra", new String[] {"musi_cd_musica", "musi_nm_musica", "arti_cd_artista", "musi_vl_tipo"}, 
                    "musi_cd_musica = ?", new String[]{ id.toString() }, 
                    null, null, null, null );
			
			if (cursor != null) {
				
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					song = new Song();
					song.setId(cursor.getInt(0));
					
					String name = decodeStrings ? CifraUtils.decodeString(cursor.getString(1)) : cursor.getString(1);
					song.setName(name);
					
					// Each song gets its own Artist instance, and that Artist is null when no
					// artista_extra row matches.
					ArtistRepository artistRepository = new ArtistRepository(context);
					song.setArtist(artistRepository.findById(cursor.getInt(2)));
					
					song.setKind(stateOf(cursor.getInt(3)));
				}
				
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return song;

	}
	
	/**
	 * Checks the ordinals of download, manualmente, edicao, salva and salva_como in that order;
	 * any other value, such as -1, returns null.
	 */
	public SongKind stateOf(int state) {
		SongKind result;
		
		result = SongKind.download;
		if (result.ordinal() == state) return result;
		
		result = SongKind.manualmente;
		if (result.ordinal() == state) return result;
		
		result = SongKind.edicao;
		if (result.ordinal() == state) return result;
		
		result = SongKind.salva;
		if (result.ordinal() == state) return result;
		
		result = SongKind.salva_como;
		if (result.ordinal() == state) return result;
		
		return null;
	}
	
	public List listByArtist(Artist artist) throws Exception {
		List songs = null;
		Cursor cursor = null;
		
		
		try {
			
			// The artist id is appended into the SQL, so the artist and its id must be non-null.
			// The sort key is the SQL expression that sqlNormalizeAccents builds around the name
			// column.
			String sql = "select musi_cd_musica from musica_extra where " + 
			    "arti_cd_artista = " + artist.getId() + " order by " + CifraUtils.sqlNormalizeAccents("musi_nm_musica");
	        						 
						
			cursor = database.rawQuery (sql);
			
			// The list exists before the rows are read, so an artist with no songs gives an empty
			// list.
			songs = new ArrayList();
			
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				
				while( !cursor.isAfterLast() ) {
					
					songs.add( this.findById(cursor.getInt(0)) );
					cursor.moveToNext();
				}
					
			}
			
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		
		return songs;
		
	}

}
