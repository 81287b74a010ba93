/*
 * Keeps favorite artists in favorito_artista; each row holds a favorite id, an artist id and the
 * ordinal of a SourceType that says which artist source the id belongs to. Reads turn a row into a
 * FavoriteArtist, loading the artist through app.dao.ArtistDao for nativa or dao.ArtistDao for
 * extra. findAll builds its list by calling findById once per stored favorite id. Source types are
 * written and compared by ordinal, so reordering the SourceType constants would change what stored
 * rows mean.
 */
package app.dao2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.core.CifraUtils;
import enums.SourceType;
import database.Database;
import model.Artist;
import favorite.FavoriteArtist;

/**
 * Dao para manipular artistas favoritos.
 * 
 */
public class FavoriteArtistDao{
	
	protected Database db;
	/**
	 * Kept so that each lookup can construct the artist DAOs it needs.
	 */
	protected Context context;
	
	
	public FavoriteArtistDao(Context context) throws Exception{ 
    	db = DatabaseFactory.getInstance(context);
		this.context = context;
	}
	
	   
    /**
     * Deletes by the favorite's own id, not by the artist id.
     */
    public void delete(FavoriteArtist favoriteArtist) throws Exception{
    	try{
			StringBuilder sql = new StringBuilder();

			sql.append("delete from favorito_artista  ");
			sql.append("where faar_cd_favorito = ").append(favoriteArtist.getId());
			
			db.executeUpdate(sql.toString());
		}catch(Exception e){
			throw new Exception(e);
		}
    }
    
    
    /**
     * Matches artist id and source ordinal together, so the same artist id can be a favorite once
     * per source type. Returns true for one or more matching rows.
     */
    public boolean exists(Integer artistId, SourceType fileSource) throws Exception{	
    	Cursor cursor = null;
		try{
			StringBuilder sql = new StringBuilder();

			sql.append("select faar_cd_favorito, arti_cd_artista from favorito_artista  ");
			sql.append("where arti_cd_artista = ").append(artistId).append(" ");
			sql.append("  and faar_vl_tipo_base = ").append(fileSource.ordinal());

			cursor = db.executeQuery(sql.toString());

			if (cursor != null && cursor.getCount() > 0)
				return true;
			else
				return false;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}   
    
    
    /**
     * Uses the first matching row only, and returns null when the cursor is null or empty.
     */
    public FavoriteArtist findById(Integer favoriteArtistId) throws Exception{ 
    	Cursor cursor = null;

		try{
			StringBuilder sql = new StringBuilder();

			sql.append("select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista  ");
			sql.append("where faar_cd_favorito = ").append(favoriteArtistId);
			
			cursor = db.executeQuery(sql.toString());

			FavoriteArtist favoriteArtist = null;
			Artist artist = null;

			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();

				SourceType fileSource = CifraUtils.toFileSource(cursor.getInt(2));

				// The stored source type picks the artist lookup: nativa goes through
				// app.dao.ArtistDao, extra through dao.ArtistDao. Any other type leaves the
				// artist null, but the favorite is still built.
				if (fileSource == SourceType.nativa){
					app.dao.ArtistDao nativeArtistDao = new app.dao.ArtistDao(this.context);
					artist = nativeArtistDao.findArtistById(cursor.getInt(1));

				}else if (fileSource == SourceType.extra){
					dao.ArtistDao extraArtistDao = new dao.ArtistDao(this.context);
					artist = extraArtistDao.findById(cursor.getInt(1));
				}

				favoriteArtist = new FavoriteArtist(cursor.getInt(0), artist,  fileSource);
			}
			return favoriteArtist;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
    
    
    /**
     * Maps the row the same way as findById, but looks it up by artist id plus source. Because the
     * query filters on fileSource, the argument used to choose the DAO equals the stored type.
     */
    public FavoriteArtist findByIdAndType(Integer artistId, SourceType fileSource) throws Exception{ 
		Cursor cursor = null;

		try{
			StringBuilder sql = new StringBuilder();

			sql.append("select faar_cd_favorito, arti_cd_artista, faar_vl_tipo_base from favorito_artista  ");
			sql.append("where arti_cd_artista = ").append(artistId).append(" ");
			sql.append("  and faar_vl_tipo_base = ").append(fileSource.ordinal());

			cursor = db.executeQuery(sql.toString());

			FavoriteArtist favoriteArtist = null;
			Artist artist = null;

			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				if (fileSource == SourceType.nativa){
					app.dao.ArtistDao nativeArtistDao = new app.dao.ArtistDao(this.context);
					artist = nativeArtistDao.findArtistById(cursor.getInt(1));
				}else if (fileSource == SourceType.extra){
					dao.ArtistDao extraArtistDao = new dao.ArtistDao(this.context);
					artist = extraArtistDao.findById(cursor.getInt(1));
				}

				favoriteArtist = new FavoriteArtist(cursor.getInt(0), artist, CifraUtils.toFileSource(cursor.getInt(2)));
			}
			return favoriteArtist;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}


    /**
     * Returns a raw List of FavoriteArtist. Each element is loaded through findById, so n
     * favorites cost n+1 queries plus the artist lookups.
     */
    public List findAll() throws Exception{ 
		Cursor cursor = null;

		try{
			cursor = db.executeQuery("select faar_cd_favorito from favorito_artista");

			List favoriteArtists = new ArrayList();

			if (cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();

				while (!cursor.isAfterLast()){
					favoriteArtists.add(findById(cursor.getInt(0)));
					cursor.moveToNext();
				}
			}
			return favoriteArtists;
		}catch(Exception e){
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}
    
    
    /**
     * Writes the artist id and source ordinal. It does not check exists first, does not set the
     * generated favorite id on the object, and returns true whenever no exception occurs.
     */
    public boolean insert(FavoriteArtist favoriteArtist) throws Exception{
    	try{
			StringBuilder sql = new StringBuilder();

			sql.append("insert into favorito_artista ");
			sql.append("(arti_cd_artista, faar_vl_tipo_base) ");
			sql.append("values(");
			sql.append(favoriteArtist.getArtist().getId()).append(", ");
			sql.append(favoriteArtist.getSourceType().ordinal());
			sql.append(")");

			db.executeUpdate(sql.toString());

			return true;
		}catch(Exception e){
			throw new Exception(e);
		}
	}
}
