/*
 * Opens the app's single SQLite database from a file in the app data directory and exposes it to
 * DAOs through the Database interface. On first run it creates every table and index and fills the
 * genre table; on later runs it only adds indexes and the recent table if preference flags say
 * they are missing. All instances share one static SQLiteDatabase, so getInstance, reopen and
 * recreateWithAppContext all replace the connection that every caller uses. The helper's onCreate
 * and onUpgrade do nothing, so schema and version handling live in openDatabase, createTables and
 * migrateVersion.
 */
package app.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardetix.ApplicationCymeTra;

import java.io.File;
import java.util.Locale;

import app.core.AppPreferences;
import database.Database;
import entity.Genre;
import app.res.ResourceIds;

import org.apache.log4j.Logger;

public class DatabaseFactory extends SQLiteOpenHelper implements Database {

	/**
	 * Shared by every instance; each constructor run reassigns it through openDatabase, so the
	 * last instance built decides which connection all methods use.
	 */
	protected static SQLiteDatabase database;
	/**
	 * Schema version written by createTables and by migrateVersion.
	 */
	protected static Integer version = 3200000;
	
	//singleton
	protected static DatabaseFactory instance = null;
	
	protected final Logger log = Logger.getLogger(getClass());
	
	protected String databaseName;
	protected Context context;

	/**
	 * Order matters: openDatabase must set the static database before migrateVersion reads its
	 * version. getWritableDatabase also opens the helper's own database by the same name, but the
	 * empty onCreate and onUpgrade mean that open creates no tables.
	 */
	private DatabaseFactory(Context context, Integer version) throws Exception
	{
		super(context, context.getString(ResourceIds.database_name), null, version);

		this.context = context;
		this.databaseName = context.getString(ResourceIds.database_name);
		
		if(!this.openDatabase()) throw new Exception("Não foi possível criar a base de dados.");

		this.getWritableDatabase();
		
		this.migrateVersion();
	}

	/**
	 * Built lazily with the application context, so the helper never keeps an activity alive;
	 * later calls return the same object whatever context they pass.
	 */
	public static Database getInstance(Context context) throws Exception
	{
		if(instance == null) instance = new DatabaseFactory(context.getApplicationContext(), version);
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	
	/**
	 * Only a database at 3100000 is moved to 3200000 without schema changes; any other version,
	 * including 0, is left as it is. Errors are logged, not thrown.
	 */
	public void migrateVersion()
	{
		try
		{
			int oldVersion = database.getVersion();
		
			//atualiza a versão da base anterior para a atual
			if(oldVersion == 3100000)
			{
				database.setVersion(version);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The database file lives at the data directory plus the resource name. A missing file means a
	 * fresh database, so it gets the full schema and the genre list. An existing file only gets
	 * what the stored flags say is missing. Any exception gives false, and the constructor then
	 * throws.
	 */
	@Override
	public boolean openDatabase()
	{
		try
		{
			File file = new File(AppPreferences.getDataDirectory(context) + databaseName);
			
			if(!file.exists())
			{
				file.delete();
				
				database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDataDirectory(context) + databaseName, null);
				
				createTables();
				
				createIndexes();
				
			  populateGenres();				
			}
			else
			{
				database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDataDirectory(context) + databaseName, null);

				// The flag is set only by createIndexes after every index succeeds, so a failed
				// attempt is retried on the next open.
				if(!AppPreferences.isIndexesCreated(databaseName, context)) createIndexes();
				
				//cria a tabela de músicas recentes se ainda não foi criada
				if(!AppPreferences.isRecentTableCreated(databaseName, context)) createRecentTable();
				
			}
			
			return true;
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			
			return false;
		}
	}

	@Override
	public Cursor executeQuery(String sql)
	{
		// The caller owns the cursor and must close it.
		Cursor cursor = database.rawQuery(sql, null);
		
		return cursor;
	}

	@Override
	public synchronized void close()
	{
		if(database != null) database.close();
		
		super.close();
	}

	/**
	 * Returns the highest value of the column, not the last inserted row: with ids 3, 7 and 5 it
	 * returns 7. An empty table throws. Table and column are concatenated into the SQL text, so
	 * they must be plain identifiers.
	 */
	@Override
	public Integer getLastId(String table, String column) throws Exception
	{
		try
		{
			String sql = " select " + column +
									"   from " + table +
									"  order by " + column + " desc limit 1";
			
			Cursor cursor = this.executeQuery(sql);
			
			try
			{
				if(cursor.moveToFirst()) return cursor.getInt(0);
				else throw new Exception("Erro ao pegar o código da tabela após insert");
			}
			finally
			{
				cursor.close();
			}
		}
		catch(Exception e)
		{
			// Both the empty-table exception and query errors are rethrown wrapped once more.
			throw new Exception(e);
		}
	}

	@Override
	public void executeUpdate(String sql) throws Exception
	{
		try
		{
			database.execSQL(sql);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			
			throw new Exception(e);
		}
	}

	@Override
	public void reopen() throws Exception
	{
		// Builds a new connection and makes it the singleton; the shared static database now
		// points at the new connection.
		DatabaseFactory db = new DatabaseFactory(context.getApplicationContext(), DatabaseFactory.version);
		
		instance = db;
	}

	/**
	 * Same as reopen, but takes the context from the application class instead of this instance's
	 * context.
	 */
	public void recreateWithAppContext() throws Exception
	{
		DatabaseFactory db = new DatabaseFactory( ApplicationCymeTra.getAppContext(), DatabaseFactory.version );
		
		instance = db;
	}

	@Override
	public int getVersion()
	{
		return database.getVersion();
	}
	
	/**
	 * Version and locale are set before any table exists. Each create method catches its own
	 * errors and returns false, and those results aren't checked here, so this returns true unless
	 * setVersion or setLocale throws.
	 */
	public boolean createTables()
	{
		try
		{
			database.setVersion(version);
			database.setLocale(Locale.getDefault());
			
			createGenreTable();
			
			createArtistTable();
			
			createSongTable();
			
			createCifraTable();
			
			createFavoriteArtistTable();
			
			createFavoriteSongTable();

			createRecentTable();

			createRepertoireTable();
			
			createRepertoireSongTable();
			
			createViewerTable();
			
			return true;
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			
			return false;
		}	
	}

	public boolean createArtistTable()
	{
		try
		{
			// The name column has no declared type; NOCASE collation makes comparisons and
			// ordering on it ignore case.
			String sql = 
			"CREATE TABLE artista (" +
			"	arti_cd_artista     INTEGER PRIMARY KEY," +
			"   gene_cd_genero      INTEGER, " +
			"	arti_nm_artista     COLLATE NOCASE," +
			"    arti_vl_letra       TEXT NOT NULL," +
			"   arti_vl_acesso      INTEGER DEFAULT ( 0 )" +
			");";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}
	}

	public boolean createGenreTable()
	{
		try
		{
			String sql =  
			"CREATE TABLE genero (" +
			"	gene_cd_genero  INTEGER PRIMARY KEY," +
			"	gene_nm_genero  COLLATE NOCASE" +
			");";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}

	public boolean createSongTable()
	{
		try
		{
			database.execSQL(
			"CREATE TABLE musica ( " +
			"	musi_cd_musica   INTEGER PRIMARY KEY," +
			"	arti_cd_artista  NUMERIC," +
			"	musi_nm_musica   COLLATE NOCASE,  " +
			" musi_vl_tipo     INTEGER DEFAULT ( 0 )," +
			"   musi_vl_acesso   INTEGER DEFAULT ( 0 )" +
			")");

			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}

	}
	
	public boolean createCifraTable()
	{
		try
		{
			// AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
			String sql = 
			"CREATE TABLE cifra (" +
			"	cifr_cd_cifra 		INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"	musi_cd_musica 		INTEGER NOT NULL, " +
			"	cifr_bb_cifra  		BLOB    NOT NULL, " +
			"	cifr_tx_afinacao	TEXT, " +
			"	cifr_vl_capo		INTEGER DEFAULT ( 0 ), " +
			"	cifr_tx_tom			TEXT" +
			");";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}
	}

	public boolean createFavoriteArtistTable()
	{
		try
		{
			String sql = "CREATE TABLE favorito_artista ( " +
					"		faar_cd_favorito 	INTEGER PRIMARY KEY, " +
					"	    arti_cd_artista  	INTEGER, " +
					"	    faar_vl_tipo_base  	INTEGER NOT NULL" +
					");";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}

	public boolean createFavoriteSongTable()
	{
		try
		{
			String sql = "CREATE TABLE favorito_musica ( " +
					"		famu_cd_favorito 	INTEGER PRIMARY KEY," +
					"		arti_cd_artista  	INTEGER, " +
					"		musi_cd_musica   	INTEGER,   " +
					"     famu_vl_tipo_base  	INTEGER NOT NULL" +
					"); ";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}

	/**
	 * IF NOT EXISTS lets this run both for a fresh schema and from openDatabase on older files
	 * that lack the table. The flag is written only after the statement succeeds.
	 */
	public boolean createRecentTable()
	{
		try
		{
			String sql = "CREATE TABLE IF NOT EXISTS recente ( " +
						"		rece_cd_recente 	INTEGER PRIMARY KEY," +
						"		arti_cd_artista  	INTEGER, " +
						"		musi_cd_musica   	INTEGER,   " +
						"     rece_vl_tipo_base  	INTEGER NOT NULL" +
						"); ";

			database.execSQL(sql);

			AppPreferences.setRecentTableCreated(databaseName, true, context);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}

	public boolean createRepertoireTable()
	{
		try
		{
			// UNIQUE on the name makes inserting a second list with the same name fail.
			String sql =
					"CREATE TABLE repertorio ( " +
					"		repe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"		repe_nm_repertorio TEXT    NOT NULL UNIQUE" +
					");";
			
			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}
	
	public boolean createRepertoireSongTable()
	{
		try
		{
			// Each row links one song to one list and holds its position in remu_vl_ordem.
			String sql =
					"CREATE TABLE repertorio_musica ( " +
					"		remu_cd_codigo     INTEGER PRIMARY KEY AUTOINCREMENT," +
					"		repe_cd_repertorio INTEGER NOT NULL CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), " +
					"		musi_cd_musica     INTEGER NOT NULL, " +
					"      remu_vl_tipo_base  INTEGER NOT NULL," +
					"		remu_vl_ordem      INTEGER NOT NULL" +
					");";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}


	public boolean createViewerTable()
	{
		try
		{
			// No primary key: ViewerDao finds rows by song id plus source type. Scroll defaults to
			// 16 when an insert leaves it out.
			String sql = 
					"CREATE TABLE visualizador (" +
					"		musi_cd_musica 	   INTEGER NOT NULL," +
					"       visu_vl_tipo_base  INTEGER NOT NULL," +
					"		visu_vl_rolagem INTEGER DEFAULT ( 16 ), " +
					"		visu_vl_tamanho_fonte INTEGER, " +
					"		visu_vl_mp3 TEXT, " +
					"		visu_vl_video TEXT, " +
					"		visu_vl_anotacao TEXT);";

			database.execSQL(sql);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}
	}
	
	
	/**
	 * Every index statement uses IF NOT EXISTS, so rerunning is harmless. The index methods don't
	 * catch, so the first failure skips the rest and leaves the flag unset.
	 */
	public boolean createIndexes()
	{
		try
		{
			this.createArtistIndex();

			this.createSongIndex();
			
			this.createCifraIndex();
			
			this.createGenreIndex();
			
			this.createRepertoireIndex();
			
			this.createRepertoireSongIndex();

			this.createFavoriteArtistIndex();
			
			this.createFavoriteSongIndex();
			
			this.createRecentIndex();
			
			AppPreferences.setIndexesCreated(databaseName, true, context);
			
			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
	}

	
	/**
	 * Returns true only when the index existed and was dropped; a missing index gives false
	 * without error.
	 */
	public boolean dropIndex(String indexName)
	{
		boolean exists = this.indexExists(indexName);
		
		if(exists)
		{
			String sql = "DROP INDEX " + indexName;
			
			database.execSQL(sql);
			
			return true;
		}
		
		return false;
	}
	
	public boolean indexExists(String indexName)
	{
		try
		{
			// The name is bound as a parameter rather than concatenated.
			String sql = "SELECT name FROM sqlite_master WHERE type='index' AND name=?;";
			
			Cursor c = this.rawQuery(sql, new String[] { indexName });
			
			if(c == null) return false;
		
			if(c.getCount() > 0) return true;
			
			return false;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}	
		
	}
	
	public boolean createArtistIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_artista ON artista (arti_cd_artista,arti_nm_artista);";
		database.execSQL(sql);
		
		return true;
	}	
	
	@Override
	public boolean dropSongIndex()
	{
		return this.dropIndex("indice_musica");
	}	
	@Override
	public boolean createSongIndex()
	{		
		String sql = "CREATE INDEX IF NOT EXISTS indice_musica ON musica (musi_cd_musica,musi_nm_musica);";
		database.execSQL(sql);
		
		return true;
	}	
	@Override
	public boolean createCifraIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_cifra ON cifra (musi_cd_musica);";
		database.execSQL(sql);

		return true;
	}

	/**
	 * The second index is dropped only if the first one existed and was dropped, and the result is
	 * true only when both were dropped.
	 */
	@Override
	public boolean dropCifraIndexes()
	{
		boolean result = this.dropIndex("indice_cifra");
		
		if(result) result = this.dropIndex("indice_cifra_musica");
		
		return result;
	}	
	public boolean createGenreIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_genero ON genero (gene_cd_genero);";
		database.execSQL(sql);

		return true;
	}	
	@Override
	public boolean createRepertoireIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_repertorio ON repertorio (repe_cd_repertorio,repe_nm_repertorio);";
		database.execSQL(sql);

		return true;
	}	
	@Override
	public boolean createRepertoireSongIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_repertorio_musica ON repertorio_musica (repe_cd_repertorio,musi_cd_musica);";
		database.execSQL(sql);

		return true;
	}	
	@Override
	public boolean createFavoriteArtistIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_favorito_artista ON favorito_artista (faar_cd_favorito,arti_cd_artista);";
		database.execSQL(sql);

		return true;
	}	
	@Override
	public boolean createFavoriteSongIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_favorito_musica ON favorito_musica (famu_cd_favorito,arti_cd_artista,musi_cd_musica);";
		database.execSQL(sql);

		return true;
	}	
	@Override
	public boolean createRecentIndex()
	{
		String sql = "CREATE INDEX IF NOT EXISTS indice_recente ON recente (rece_cd_recente,arti_cd_artista,musi_cd_musica);";
		database.execSQL(sql);

		return true;
	}	
	
	/**
	 * Each name is inserted through GenreDao with a null id. The first failure ends the loop and
	 * returns false; genres inserted before it stay.
	 */
	public boolean populateGenres()
	{
		String[] genres = {
				"Alternativo",
				"Axé",
				"Blues",
				"Bolero",
				"Bossa Nova",
				"Brega",
				"Clássico",
				"Country",
				"Cuarteto",
				"Cumbia",
				"Dance",
				"Disco",
				"Eletrônica",
				"Emocore",
				"Fado",
				"Folk",
				"Forró",
				"Funk",
				"Funk Carioca",
				"Gospel/Religioso",
				"Grunge",
				"Guarânia",
				"Gótico",
				"Hard Rock",
				"Hardcore",
				"Heavy Metal",
				"Hip Hop/Rap",
				"House",
				"Indie",
				"Industrial",
				"Infantil",
				"Instrumental",
				"J-Pop/J-Rock",
				"Jazz",
				"Jovem Guarda",
				"K-Pop/K-Rock",
				"MPB",
				"Mambo",
				"Marchas/Hinos",
				"Mariachi",
				"Merengue",
				"Música andina",
				"New Age",
				"New Wave",
				"Pagode",
				"Pop",
				"Pop Rock",
				"Post-Rock",
				"Power-Pop",
				"Psicodelia",
				"Punk Rock",
				"R&B",
				"Ranchera",
				"Reggae",
				"Reggaeton",
				"Regional",
				"Rock",
				"Rock Progressivo",
				"Rock and Roll",
				"Rockabilly",
				"Romântico",
				"Salsa",
				"Samba",
				"Samba Enredo",
				"Sertanejo",				
				"Ska",
				"Soft Rock",
				"Soul",
				"Surf Music",
				"Tango",
				"Tecnopop",
				"Trova",
				"Velha Guarda",
				"World Music",
				"Zamba",
				"Zouk"
				};
		
		try
		{
			GenreDao dao = new GenreDao(context);
			
			for(int i=0; i < genres.length; i++)
			{
				String nome = genres[i];
			
				dao.insert(new Genre(null, nome));
			}		

			return true;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			return false;
		}
	}

	@Override
	public void insert(String tabela, ContentValues values) throws Exception
	{
		try
		{
			// insertOrThrow raises on constraint violations instead of returning -1, so a
			// duplicate repertoire name surfaces as an exception here.
			database.insertOrThrow(tabela, null, values);
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			throw new Exception(ex);
		}		
	}

	@Override
	public void update(String tabela, ContentValues values, String where, String[] args) throws Exception
	{
		try
		{
			// The count of changed rows is discarded; no match is not an error.
			database.update(tabela, values, where, args);
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			throw new Exception(ex);
		}	
	}

	@Override
	public Cursor query(String tabela, String[] columns, String where, String[] args,
			String groupBy, String having, String orderBy, String limit) throws Exception
	{
		try
		{
			// The returned cursor must be closed by the caller.
			Cursor cursor = database.query(tabela, columns, where, args, groupBy, having, orderBy, limit);
			
			return cursor;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
			
			throw new Exception(ex);
		}	
	}

	@Override
	public Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection,
	                            String[] selectionArgs, String groupBy, String having, String orderBy,
	                            String limit) throws Exception
	{
		try
		{
			// Unlike query, errors here are wrapped without being logged.
			Cursor cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			
			return cursor;
		}
		catch(Exception ex)
		{
			throw new Exception(ex);
		}		
	}

	@Override
	public Cursor rawQuery(String sql, String[] args)
	{
		// Passes straight through; exceptions are neither logged nor wrapped.
		return database.rawQuery(sql, args);
	}

	
}
