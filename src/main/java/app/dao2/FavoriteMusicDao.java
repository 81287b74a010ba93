/*
 * Keeps favorite songs in favorito_musica; each row holds a favorite id, an artist id, a song id
 * and a SourceType ordinal. Reads map a row to a FavoriteMusic by loading the song through
 * app.dao.SongDao for nativa or the same-package SongDao for extra. The artist is then taken from
 * that song rather than from the stored arti_cd_artista column. findAll delegates to findById for
 * each id, while findIdsByType returns plain song ids for one source.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;
import enums.SourceType;
import database.Database;
import model.Song;
import favorite.FavoriteMusic;

/**
 * Dao para manipular músicas favoritas.
 *
 */
public class FavoriteMusicDao{

	private boolean enabled = true;

	protected Context context;
	protected Database db;

	public FavoriteMusicDao(Context context) throws Exception{
		this.context = context;
    	db = DatabaseFactory.getInstance(context);
	}


    /**
     * Removes the row by the favorite's own id.
     */
    public void delete(FavoriteMusic favoriteMusic) throws Exception{
		try{
			StringBuilder sql = new StringBuilder();

			sql.append("delete from favorito_musica  ");
			sql.append("where famu_cd_favorito = ").append(favoriteMusic.getId());

			db.executeUpdate(sql.toString());

		}catch(Exception e){
			throw new Exception(e);
		}
	}


	/**
	 * True when a row has this song id and this source ordinal; a null cursor returns false. The
	 * cursor is closed in finally.
	 */
	public boolean exists(Integer musicId, SourceType fileSource) throws Exception{
		Cursor cursor = null;
		try{
			StringBuilder sql = new StringBuilder();

			sql.append("select musi_cd_musica from favorito_musica ");
			sql.append("where musi_cd_musica = ").append(musicId).append(" ");
			sql.append("  and famu_vl_tipo_base = ").append(fileSource.ordinal());

			cursor = db.executeQuery(sql.toString());

			if (cursor != null){
				if (cursor.getCount() > 0){
					return true;
				}else
					return false;
			}
			return false;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}



    /**
     * Column 1, the stored artist id, is selected but never read; the artist in the result comes
     * from song.getArtist().
     */
    public FavoriteMusic findById(Integer favoriteMusicId) throws Exception{
		Cursor cursor = null;

		try{
			FavoriteMusic favoriteMusic = null;

				StringBuilder sql = new StringBuilder();

				sql.append("select famu_cd_favorito, ");
				sql.append("arti_cd_artista, ");
				sql.append("musi_cd_musica, ");
				sql.append("famu_vl_tipo_base ");
				sql.append("from favorito_musica ");
				
				sql.append("where famu_cd_favorito = ").append(favoriteMusicId);

				cursor = db.executeQuery(sql.toString());

				Song song = null;

				if (cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();
					// The stored ordinal in column 3 becomes the source type that chooses which
					// song DAO loads column 2.
					SourceType fileSource = CifraUtils.toFileSource(cursor.getInt(3));

					if (fileSource == SourceType.nativa){
						app.dao.SongDao nativeSongDao = new app.dao.SongDao(this.context);
						song = nativeSongDao.getSong(cursor.getInt(2));

					}else if (fileSource == SourceType.extra){
						SongDao songDao = new SongDao(this.context);
						song = songDao.findById(cursor.getInt(2));
					}
					favoriteMusic = new FavoriteMusic(
							cursor.getInt(0),
							song.getArtist(),
							song,
							fileSource);
				}
			return favoriteMusic;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}


    /**
     * Looks up by song id plus source ordinal. Since the query filters on fileSource, that
     * argument both chooses the DAO and is stored in the result, and null is returned when no row
     * matches.
     */
    public FavoriteMusic findByIdAndType(Integer musicId, SourceType fileSource) throws Exception{
		Cursor cursor = null;
		try{
			FavoriteMusic favoriteMusic = null;

				StringBuilder sql = new StringBuilder();

				sql.append("select famu_cd_favorito, ");
				sql.append("arti_cd_artista, ");
				sql.append("musi_cd_musica, ");
				sql.append("famu_vl_tipo_base ");
				sql.append("from favorito_musica ");

				sql.append("where musi_cd_musica = ").append(musicId).append(" ");
				sql.append("  and famu_vl_tipo_base = ").append(fileSource.ordinal());


				cursor = db.executeQuery(sql.toString());

				Song song = null;

				if (cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();

					if (fileSource == SourceType.nativa){
						app.dao.SongDao nativeSongDao = new app.dao.SongDao(this.context);
						song = nativeSongDao.getSong(cursor.getInt(2));

					}else if (fileSource == SourceType.extra){
						SongDao songDao = new SongDao(this.context);
						song = songDao.findById(cursor.getInt(2));
					}
					favoriteMusic = new FavoriteMusic(
							cursor.getInt(0),
							song.getArtist(),
							song,
							fileSource);
				}
			return favoriteMusic;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}



    /**
     * Each favorite id goes through findById, which costs one more query plus a song lookup per
     * favorite.
     */
    public List findAll() throws Exception{
		Cursor cursor = null;

		try{
            cursor = db.executeQuery("select famu_cd_favorito from favorito_musica");

			List favoriteMusics = new ArrayList();

			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();

				while (!cursor.isAfterLast()){
					favoriteMusics.add(findById(cursor.getInt(0)));
					cursor.moveToNext();
				}
			}
			return favoriteMusics;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
    
    
    
    /**
     * Returns Integer song ids, not favorite ids, for one source type, in cursor order, or an
     * empty list when none match.
     */
    public List findIdsByType(SourceType fileSource) throws Exception{ 
		Cursor cursor = null;

		try{
			StringBuilder sql = new StringBuilder();

			sql.append("select musi_cd_musica from favorito_musica ");
			sql.append("where famu_vl_tipo_base = ").append(fileSource.ordinal());

			cursor = db.executeQuery(sql.toString());

			List songIds = new ArrayList();

			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();

				while (!cursor.isAfterLast()){
					songIds.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
			return songIds;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
    
    
    /**
     * Stores the artist id from getArtist(), even though reads rebuild the artist from the song.
     * Returns true unless an exception is thrown, and the generated favorite id is not set on the
     * object.
     */
    public boolean insert(FavoriteMusic favoriteMusic) throws Exception{
    	try{
			StringBuilder sql = new StringBuilder();

			sql.append("insert into favorito_musica ");
			sql.append("(arti_cd_artista, musi_cd_musica, famu_vl_tipo_base) ");
			sql.append("values(");
			sql.append(favoriteMusic.getArtist().getId()).append(", ");
			sql.append(favoriteMusic.getSong().getId()).append(", ");
			sql.append(favoriteMusic.getSourceType().ordinal());
			sql.append(")");

			db.executeUpdate(sql.toString());

			return true;
		}catch(Exception e){
			throw new Exception(e);
		}
	}


	/**
	 * Rewrites the song, artist and source of the row with this favorite id. getId() must not be
	 * null, because toString is called on it.
	 */
	public void update(FavoriteMusic favoriteMusic) throws Exception{
    	try{
    		ContentValues values = new ContentValues();
            values.put("musi_cd_musica", favoriteMusic.getSong().getId());
    		values.put("arti_cd_artista", favoriteMusic.getArtist().getId());
    		values.put("famu_vl_tipo_base", favoriteMusic.getSourceType().ordinal());
    		
    		db.update("favorito_musica", values, "famu_cd_favorito = ?", new String[]{ favoriteMusic.getId().toString() });
    		
		}catch(Exception e){
			throw new Exception(e);
		}
	}
}
