/*
 * Sets out the database layer's operations. These cover raw and structured queries that return
 * Android Cursors, inserts and updates from ContentValues, last-id and version lookups, and the
 * open, close and reopen lifecycle. They also cover dropping and creating the app's table indexes,
 * where each index method reports success as a boolean instead of throwing.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;

public interface Database {

	Cursor executeQuery(String sql);

	void executeUpdate(String sql) throws Exception;

	Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) throws Exception;

	Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws Exception;

	Cursor rawQuery(String sql, String[] selectionArgs);

	void insert(String table, ContentValues values) throws Exception;

	void update(String table, ContentValues values, String whereClause, String[] whereArgs) throws Exception;

	Integer getLastId(String table, String column) throws Exception;

	int getVersion();

	/**
	 * Reports failure through the return value; reopen reports it by throwing instead.
	 */
	boolean openDatabase();

	void close();

	void reopen() throws Exception;

	boolean dropCifraIndexes();

	boolean dropSongIndex();

	boolean createSongIndex();

	boolean createCifraIndex();

	boolean createFavoriteArtistIndex();

	boolean createFavoriteSongIndex();

	boolean createRecentIndex();

	boolean createRepertoireIndex();

	boolean createRepertoireSongIndex();
}
