/*
 * Opens the app's SQLite file as a process-wide singleton and serves it to the DAOs through the
 * Database interface, logging most SQLite failures and rethrowing them as a checked Exception.
 * Construction runs openDatabase. When the file is absent, openDatabase builds the schema, indexes
 * and default genres. When the file exists, it adds only the indexes and the recente table that
 * flags in AppPreferences mark as still missing. Queries and DDL go through the static database
 * handle that openDatabase assigns, while the helper's own lifecycle callbacks are empty.
 * checkVersion then restamps two known older version numbers with the current one.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardetix.modelo.AppEdition;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;

import enums.AccessLevel;
import database.Database;
import entity.Genre;
import app.core.AppPreferences;

public class DatabaseHelper2 extends SQLiteOpenHelper implements Database {
	
	/**
	 * Always the application context, since both getInstance and reopen pass
	 * getApplicationContext().
	 */
	protected Context 				context ;
	/**
	 * Singleton slot, assigned only after a constructor finishes without throwing and replaced by
	 * reopen.
	 */
	protected static DatabaseHelper2 instance = null;

	/**
	 * File name, overwritten from AppPreferences on the first getInstance call and also used as
	 * the key for the per-database flags kept in AppPreferences.
	 */
	protected static String 	DB_NAME 	= "light.obb";					
	/**
	 * Current schema stamp. createTables writes it to new files, and checkVersion moves files
	 * stamped 3000 or 3100000 up to it.
	 */
	protected static Integer 	DB_VERSION 	= 3200000;
	
	/**
	 * Static handle shared by every instance and used by all query and DDL methods. openDatabase
	 * reassigns it, so after reopen any older helper object also works on the new handle.
	 */
	protected static SQLiteDatabase database;
	
	protected final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Throws when openDatabase reports false, so getInstance leaves instance null and the next
	 * call tries again. checkVersion must come after openDatabase because it reads the static
	 * handle that openDatabase sets.
	 */
	protected DatabaseHelper2(Context context, Integer version) throws Exception {
		
		super(context,  DB_NAME, null ,  version.intValue());
		this.context = context;
		
		if (this.openDatabase() == false){
			throw new Exception("Não foi possível criar a base de dados.");
		}
		
		this.getWritableDatabase();
		this.checkVersion();
		
	}
	
	/**
	 * Builds the helper only on the first call. Later calls return the same object whatever
	 * context they pass, and DB_NAME is read from preferences just that once.
	 */
	public static Database getInstance (Context context) throws Exception {
		if (instance == null) {
			DB_NAME = AppPreferences.getDatabaseName(context);
			instance = new DatabaseHelper2(context.getApplicationContext(), DB_VERSION);
		}
		
		return instance;
		
	}
	
	/**
	 * Closes the static handle first and then the helper's own connection. The static field keeps
	 * pointing at the closed handle until openDatabase runs again.
	 */
	@Override
	public synchronized void close() {
		
		if (database != null)
			database.close();
		
		super.close();
	}
	
	@Override
	public Cursor executeQuery(String query) {
		return database.rawQuery(query, null);
	}
	
	@Override
	public void executeUpdate(String query) throws Exception {
		try {
			database.execSQL(query);
		} catch (Exception e){
			this.logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}
	
	@Override
	public int getVersion(){
		return database.getVersion();
	}
	
	/**
	 * Left empty because schema creation happens in openDatabase on the separately opened static
	 * handle.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs) throws Exception {
		
		try {
			database.update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	};
	
	@Override
	public boolean openDatabase(){
		
		File dbFile;
		
		try {
			// The path is a plain string concatenation, so the data directory value must already
			// end with a separator.
			dbFile = new File(AppPreferences.getDataDirectory(this.context) + DB_NAME);
			
			if (dbFile.exists() == false){ // Se o banco não existir, faz a carga inicial via script
				
				dbFile.delete();
				
				database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDataDirectory(this.context) + DB_NAME, null);
				this.createTables();
				this.createIndexes();
				// Genres are inserted last because they go into the genero table created just
				// before.
				this.insertDefaultGenres();
				
			} else { // Se o banco existir, apenas abre
				database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDataDirectory(this.context) + DB_NAME, null);
				
				// The flag is set only at the end of a successful createIndexes, so a failed run
				// is retried on the next open; every index statement uses IF NOT EXISTS, so the
				// retry is harmless.
				if (AppPreferences.isIndexesCreated(DB_NAME, this.context) == false)
					this.createIndexes();
				
				// Only the LIGHT edition checks for the recente table on an existing file, while
				// createTables always creates it for a new file.
				if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
					if (AppPreferences.isRecentTableCreated(DB_NAME, context) == false)
						this.createRecentTable();
				}
			}
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Changes only the stored number. A file stamped 3000 or 3100000 becomes 3200000 with no
	 * schema change, and any other value, including a higher one, is left as it is. Failures are
	 * logged, not thrown.
	 */
	public void checkVersion(){
		
		try {
			
			if (database.getVersion() == 3000){
				database.setVersion(DB_VERSION);
			} else if (database.getVersion() == 3100000) {
				database.setVersion(DB_VERSION);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
	@Override
	public void reopen() throws Exception{
		instance = new DatabaseHelper2(this.context.getApplicationContext(), DB_VERSION);
	}
	
	@Override
	public Cursor queryDistinct(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) throws Exception {
		try {
			return database.query(distinct, table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
		} catch (Exception e){
			throw new Exception(e);
		}
		
	}
	
	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) throws Exception {
		try {
			return database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
		} catch (Exception e){
			this.logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
	};
	
	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}
	
	@Override
	public Integer getLastId(String table, String id) throws Exception {
		
		String sql = " select " + id + ""
				   + "   from " + table + ""
				   + "  order by " + id + " desc limit 1";
		
		Cursor cur = null;
		try {
			cur = this.executeQuery(sql);

			// moveToFirst is false only when the query returned no rows.
			if (cur.moveToFirst() == false){
				throw new Exception("Erro ao pegar o código da tabela após insert");
			}
			
			return cur.getInt(0);
			
		} catch (Exception e){
			throw new Exception (e);
		} finally {
			// Runs on both the success and the failure path, so the cursor is closed either way.
			if (cur != null)
				cur.close();
		}
	}
	
	@Override
	public void insert(String table, ContentValues values) throws Exception{
		
		try {
			// SQLiteDatabase.insert returns -1 on constraint failures instead of throwing. That
			// value is reported as an error here, so a duplicate repertoire name fails the call.
			if (database.insert(table, null, values) == -1){
				throw new Exception("Erro ao inserir na tabela " + table);
			}
		} catch (Exception e){
			this.logger.error(e.getMessage(), e);
			throw new Exception(e);
		}
		
	}
	
	public void notSupported() throws Exception {
		throw new Exception("Método não disponível");
	}
	
	/**
	 * Sets the version and the device locale before any table exists. Each create method logs and
	 * returns false on its own failure, and their results are not inspected here, so the returned
	 * value reflects only setVersion and setLocale.
	 */
	public boolean createTables(){
		
		try {
			this.database.setVersion(DB_VERSION);
			this.database.setLocale(Locale.getDefault());
			this.createGenreTable();
			this.createArtistTable(); 
			this.createSongTable();
			this.createChordTable();
			this.createFavoriteArtistTable();
			this.createFavoriteSongTable();
			this.createRecentTable();
			this.createRepertoireTable();
			this.createRepertoireSongTable();
			this.createViewerTable();
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * The index methods do not catch exceptions, so the first one that fails stops the rest and
	 * the preference flag is not set.
	 */
	public boolean createIndexes(){
		
		try {
			this.createArtistIndex();
			this.createSongIndex();
			this.createCifraIndex();
			this.createGenreIndex();
			this.createRepertoireIndex();
			this.createRepertoireSongIndex();
			this.createFavoriteArtistIndex();
			this.createFavoriteSongIndex();
			this.createRecentIndex();
			AppPreferences.setIndexesCreated(DB_NAME, true, this.context);
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * The name column has no declared type, only NOCASE collation, so comparisons and sorts on it
	 * ignore ASCII letter case.
	 */
	public boolean createGenreTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE genero (" + 
				  "\tgene_cd_genero  INTEGER PRIMARY KEY," + 
				  "\tgene_nm_genero  COLLATE NOCASE" +  
				  ");"
			);
		
			return true;
			
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * arti_vl_letra is NOT NULL with no default, so every artist insert must supply it.
	 */
	public boolean createArtistTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE artista (" + 
				  "\tarti_cd_artista     INTEGER PRIMARY KEY,   gene_cd_genero      INTEGER, " + 
				  "\tarti_nm_artista     COLLATE NOCASE,    arti_vl_letra       TEXT NOT NULL,   arti_vl_acesso      INTEGER DEFAULT ( 0 )" +
				  ");"
			);
			
			return true;
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
	
	}
		
	public boolean createSongTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE musica ( " + 
				  "\tmusi_cd_musica   INTEGER PRIMARY KEY," + 
				  "\tarti_cd_artista  NUMERIC," + 
				  "\tmusi_nm_musica   COLLATE NOCASE,   musi_vl_tipo     INTEGER DEFAULT ( 0 ),   musi_vl_acesso   INTEGER DEFAULT ( 0 )" + 
				  ")"
			);
			
			return true;
			
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
	
	}
	
	/**
	 * IF NOT EXISTS lets this run again on an existing file without error.
	 */
	@Override
	public boolean createSongIndex(){
				
		String query = "CREATE INDEX IF NOT EXISTS indice_musica ON musica (musi_cd_musica,musi_nm_musica);";
		this.database.execSQL(query);
		return true;
	}
	
	public boolean createArtistIndex(){
						
		String query = "CREATE INDEX IF NOT EXISTS indice_artista ON artista (arti_cd_artista,arti_nm_artista);";

		this.database.execSQL(query);
		return true;
	}
	
	public boolean createGenreIndex(){
					
		String query = "CREATE INDEX IF NOT EXISTS indice_genero ON genero (gene_cd_genero);";
		this.database.execSQL(query);
		return true;
	}
	
	/**
	 * AUTOINCREMENT keeps ids of deleted rows from being reused, and the chord content is a
	 * required BLOB.
	 */
	public boolean createChordTable() {
		
		try {
			this.database.execSQL(
				  "CREATE TABLE cifra (" + 
				  "\tcifr_cd_cifra \t\tINTEGER PRIMARY KEY AUTOINCREMENT, " + 
				  "\tmusi_cd_musica \t\tINTEGER NOT NULL, " + 
				  "\tcifr_bb_cifra  \t\tBLOB    NOT NULL, " + 
				  "\tcifr_tx_afinacao\tTEXT, " +
				  "\tcifr_vl_capo\t\tINTEGER DEFAULT ( 0 ), " +
				  "\tcifr_tx_tom\t\t\tTEXT" +
				  ");"
			);
			
			return true;
			
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Returns false without running anything when the index is missing. Errors from the DROP
	 * statement itself are not caught.
	 */
	public boolean dropIndex (String index) {
		if (this.indexExists(index) == true){
			String drop = "DROP INDEX " + index;
			this.database.execSQL(drop);
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Looks the name up in sqlite_master, so true means an index with exactly that name exists in
	 * the file.
	 */
	public boolean indexExists(String index){
		try {
			Cursor cursor = this.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND name=?;", new String[] { index });
			
			boolean res =  !(cursor == null || cursor.getCount() <= 0);
			
			return res;
			
		} catch (Exception e){
			this.logger.error(e.getMessage(), e);
			return false;
		}
	};
	
	@Override
	public boolean createCifraIndex(){
		String query = "CREATE INDEX IF NOT EXISTS indice_cifra ON cifra (musi_cd_musica);";
		
		this.database.execSQL(query);
		return true;
		
	}
	
	/**
	 * The second index is dropped only when the first one existed. The result is true only if both
	 * were found and dropped. For example, with indice_cifra present but indice_cifra_musica
	 * absent, the first is dropped and false is returned.
	 */
	@Override
	public boolean dropCifraIndexes(){
		
		boolean b = this.dropIndex("indice_cifra");
		
		if (b == true){
			b = this.dropIndex("indice_cifra_musica");
		}
		
		return b;
	}
	
	@Override
	public boolean dropSongIndex(){
		return this.dropIndex("indice_musica");
	}
	
	public boolean createFavoriteArtistTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE favorito_artista ( " + 
				  "\t\tfaar_cd_favorito \tINTEGER PRIMARY KEY, " + 
				  "\t    arti_cd_artista  \tINTEGER" +
				  ");"
			);
			
			return true;
			
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	@Override
	public boolean createFavoriteArtistIndex(){
		
		String query = "CREATE INDEX IF NOT EXISTS indice_favorito_artista ON favorito_artista (faar_cd_favorito,arti_cd_artista);";
		this.database.execSQL(query);
		return true;
	}
	
	public boolean createFavoriteSongTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE favorito_musica ( " + 
				  "\t\tfamu_cd_favorito \tINTEGER PRIMARY KEY," + 
				  "\t\tarti_cd_artista  \tINTEGER, " +
				  "\t\tmusi_cd_musica   \tINTEGER" +
				  "); "
			);
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
	
	}
	
	@Override
	public boolean createFavoriteSongIndex(){
		
		String query = "CREATE INDEX IF NOT EXISTS indice_favorito_musica ON favorito_musica (famu_cd_favorito,arti_cd_artista,musi_cd_musica);";
		this.database.execSQL(query);
		return true;
	}
	
	/**
	 * IF NOT EXISTS allows this to run both from createTables and on an existing LIGHT file. The
	 * flag is written only after the statement succeeds.
	 */
	public boolean createRecentTable(){
	
		try {
			
			this.database.execSQL(
				  "CREATE TABLE IF NOT EXISTS recente ( " + 
				  "\t\trece_cd_recente \tINTEGER PRIMARY KEY," + 
				  "\t\tarti_cd_artista  \tINTEGER, " +
				  "\t\tmusi_cd_musica   \tINTEGER" +
				  "); "
			);
			
			AppPreferences.setRecentTableCreated(DB_NAME, true, this.context);
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
	
	}
	
	@Override	
	public boolean createRecentIndex(){
		
		String query = "CREATE INDEX IF NOT EXISTS indice_recente ON recente (rece_cd_recente,arti_cd_artista,musi_cd_musica);";
		this.database.execSQL(query);
		return true;
	}
	
	public boolean createRepertoireTable() {
		
		try {
			this.database.execSQL(
				  "CREATE TABLE repertorio ( " + 
				  "\t\trepe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				  "\t\trepe_nm_repertorio TEXT    NOT NULL UNIQUE" +
				  ");"
			);
			
			return true;
			
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	@Override
	public boolean createRepertoireIndex(){
		
		String query = "CREATE INDEX IF NOT EXISTS indice_repertorio ON repertorio (repe_cd_repertorio,repe_nm_repertorio);";
		this.database.execSQL(query);
		return true;
	}
	
	/**
	 * Each song link carries an explicit position in remu_vl_ordem. SQLite checks the declared
	 * foreign key only when foreign key enforcement is enabled on the connection.
	 */
	public boolean createRepertoireSongTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE repertorio_musica ( " + 
				  "\t\tremu_cd_codigo     INTEGER PRIMARY KEY AUTOINCREMENT," + 
				  "\t\trepe_cd_repertorio INTEGER NOT NULL CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), " + 
				  "\t\tmusi_cd_musica     INTEGER NOT NULL," + 
				  "\t\tremu_vl_ordem      INTEGER NOT NULL" + 
				  ");"
			);
			
			return true;
		
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	@Override
	public boolean createRepertoireSongIndex(){
		
		String query = "CREATE INDEX IF NOT EXISTS indice_repertorio_musica ON repertorio_musica (repe_cd_repertorio,musi_cd_musica);";
		this.database.execSQL(query);
		return true;
	}
	
	/**
	 * musi_cd_musica has no primary key or unique constraint, so the table can hold several rows
	 * for one song. The scroll value defaults to 16 when an insert omits it.
	 */
	public boolean createViewerTable(){
		
		try {
			this.database.execSQL(
				  "CREATE TABLE visualizador (" + 
				  "\t\tmusi_cd_musica \t   INTEGER NOT NULL," + 
				  "\t\tvisu_vl_rolagem INTEGER DEFAULT ( 16 ), " + 
				  "\t\tvisu_vl_tamanho_fonte INTEGER, " + 
				  "\t\tvisu_vl_mp3 TEXT, " + 
				  "\t\tvisu_vl_video TEXT, " + 
				  "\t\tvisu_vl_anotacao TEXT" + 
				  ");"
			);
			
			return true;
		
		}catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Inserts the fixed list one row at a time through GenreDao, in array order. The first failure
	 * stops the loop, leaves the earlier rows in place and returns false.
	 */
	public boolean insertDefaultGenres(){
		
		String[] generos = new String[] {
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
		
		try {
			GenreDao dao = new GenreDao(this.context);
			
			for(String nm: generos){
				dao.insert(new Genre(null, nm));
			}
			
			return true;
			
		} catch (Exception e) {
			this.logger.error(e.getMessage(), e);
			return false;
		}
		
	}
	
	
	
}
