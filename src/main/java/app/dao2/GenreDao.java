/*
 * Reads and inserts rows of the genero table, mapping gene_cd_genero and gene_nm_genero onto Genre
 * objects. findById matches the id exactly, while findByName compares with UPPER on both sides, so
 * case is ignored. insert writes only the name and then sets the id on the passed object from
 * getLastId. A null argument to either finder returns null without running a query.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import entity.Genre;
import database.Database;

/**
 * Dao para manipular gêneros.
 *
 */
public class GenreDao{

	protected Database db;

	public GenreDao(Context context) throws Exception{
    	db = DatabaseFactory.getInstance(context);
	}


	/**
	 * Retorna um gênero a partir do seu código.
	 *
	 * @param genreId
	 * @throws Exception
	 */

    public Genre findById(Integer genreId) throws Exception{
		Cursor cursor = null;
		try{
			Genre genre = null;

			// A null id skips the query and returns null; an id with no row also gives null.
			if (genreId != null){

				cursor = db.query(
						"genero",
	        			new String[] { "gene_cd_genero", "gene_nm_genero" },
	        			"gene_cd_genero = ?", new String[]{ genreId.toString() }, null, null, null, null);

				if (cursor != null && cursor.getCount() > 0){
						cursor.moveToFirst();
						genre = new Genre();
						genre.setId(cursor.getInt(0));
						genre.setName(cursor.getString(1));
				}
			}
			return genre;
		}catch (Exception e) {
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

	}


    public Genre findByName(String genreName) throws Exception{
		Cursor cursor = null;
		try{
			Genre genre = null;

			if (genreName != null){

				cursor = db.query(
						"genero",
	        			new String[] { "gene_cd_genero", "gene_nm_genero" },
	        			"UPPER(gene_nm_genero) = UPPER(?)",
	        			new String[]{ genreName }, null, null, null, null);

				if (cursor != null && cursor.getCount() > 0){
						cursor.moveToFirst();
						genre = new Genre();
						genre.setId(cursor.getInt(0));
						// The name set here is the caller's argument, not the stored value, so
						// searching "rock" against a stored "Rock" returns a Genre named "rock".
						genre.setName(genreName);
				}
			}
			return genre;
		}catch (Exception e) {
			throw new Exception(e);
		}finally{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}


	/**
	 * Insere um novo gênero de música no banco interno e atribui o código gerado.
	 *
	 * @param genre
	 * @throws Exception
	 */

    public void insert(Genre genre) throws Exception{
    	try{
    		ContentValues values = new ContentValues();
    		values.put("gene_nm_genero", genre.getName());
            db.insert("genero", values);

            // The generated id is read back with getLastId after the insert, not taken from the
            // insert call, and written onto the caller's Genre.
            genre.setId(db.getLastId("genero", "gene_cd_genero"));
		}catch(Exception e){
			throw new Exception(e);
		}
	}
}
