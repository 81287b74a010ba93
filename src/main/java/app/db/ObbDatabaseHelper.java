/*
 * Opens an SQLite file, named after the app package, in the app's data directory and runs raw and
 * structured queries on it. The helper instance and the SQLiteDatabase handle are static, so every
 * getInstance caller shares one connection, and queries go straight to that handle. close() shuts
 * the handle and raises the obbReady flag, and the next getInstance call sees the flag and reopens
 * the file. Query failures are rethrown wrapped in a plain Exception.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.log4j.Logger;

import app.core.AppPreferences;

/**
 * This class is used by DAO's classes
 * 
 */
public class ObbDatabaseHelper extends SQLiteOpenHelper
{
    private static final Logger logger = Logger.getLogger(ObbDatabaseHelper.class);
    /**
     * Shared by all instances and replaced by every openDatabase call.
     */
    private static SQLiteDatabase database;
    private boolean obbReady;
    /** 
     * Application database version 
     */
    private static final int DATABASE_VERSION = 1;
    /** The name of the database */
    private static String DATABASE_NAME;
    /** Directory holding the database file */
    private String DATABASE_DIRECTORY;
    private final Context context;
    private static ObbDatabaseHelper instance;

    /**
     * Sets up the helper for the OBB database file
     * @param context
     */
    public ObbDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // For package "a.b" the file name becomes "main.2000.a.b.obb".
        this.DATABASE_NAME = "main.2000." + context.getApplicationContext().getPackageName()
                + ".obb";
        this.context = context;
        // openDatabase joins this to the name with no separator, so the path must end with one.
        this.DATABASE_DIRECTORY = AppPreferences.getDataDirectory(context);
    }

    public static ObbDatabaseHelper getInstance(Context context)
    {
        // Only the first call builds the helper; later calls reuse it and ignore the context they
        // pass.
        if (instance == null)// detect cold start
        {
            instance = new ObbDatabaseHelper(context);
            try
            {
                instance.openDatabase();
            }
            catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
            }
            // If the first open threw, the handle is still null, so the helper's writable database
            // is requested and a second direct open is tried; each failure is only logged.
            if (database == null)// opening the file failed
            {
                try
                {
                    database = instance.getWritableDatabase();
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                try
                {
                    instance.openDatabase();
                }
                catch (SQLException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // True only after close(), so this reopens the file of a closed helper; on a fresh
        // instance nothing happens.
        if (instance.isObbReady()) // database was closed, reopen it
        {
            try
            {
                instance.openDatabase();
            }
            catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
        return instance;
    }

    public Cursor rawQuery(String sql) throws Exception
    {
        try
        {
            // Before any successful open the handle is null, and the resulting failure comes back
            // wrapped.
            return database.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }

    @Override
    public synchronized void close()
    {
        if (database != null)
        {
            database.close();
            // Makes the next getInstance call reopen the file.
            setObbReady(true);
        }
        super.close();
    }

    /**
     * @return true after the database was closed and until it is opened again
     */
    public boolean isObbReady()
    {
        return obbReady;
    }

    /**
     * Opens the database
     */
    public void openDatabase()
    {
        // openOrCreateDatabase creates an empty file when none exists at this path, so a missing
        // file does not throw here.
        database = SQLiteDatabase.openOrCreateDatabase(DATABASE_DIRECTORY + DATABASE_NAME, null);
        setObbReady(false);
    }

    public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String groupby,
            String having, String orderby, String limit) throws Exception
    {
        try
        {
            return database.query(table, columns, selection, selectionArgs, groupby, having, orderby, limit);
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
    }
    
    @Override
    public void onCreate(SQLiteDatabase database)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {

    }

    public void setObbReady(boolean obbReady)
    {
        this.obbReady = obbReady;
    }
}
