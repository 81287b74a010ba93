/*
 * getInstance opens the database once, read-only, at the app data directory plus a file name taken
 * from a string resource, and hands that same object to every later caller. query and rawQuery
 * pass straight through to SQLiteDatabase, and the caller must close the returned Cursor.
 */
package app.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppPreferences;
import app.res.ResourceIds;

/**
 * Read-only access to the legacy "extra" database (artista_extra, musica_extra, ...), read by
 * the migration.
 */
public class DatabaseHelper {
	private static DatabaseHelper instance;
	private final SQLiteDatabase database;

	private DatabaseHelper(Context context) {
		database = SQLiteDatabase.openDatabase(AppPreferences.getDataDirectory(context) + context.getString(ResourceIds.second_file_name), null, SQLiteDatabase.OPEN_READONLY);
	}

	public static DatabaseHelper getInstance(Context context) throws Exception {
		// The application context is used so the long-lived instance holds no Activity. Once the
		// instance exists, the context passed in later calls is ignored.
		if (instance == null)
			instance = new DatabaseHelper(context.getApplicationContext());

		return instance;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) throws Exception {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor rawQuery(String sql) throws Exception {
		return database.rawQuery(sql, null);
	}
}
