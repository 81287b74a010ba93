package app.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppPreferences;

import com.gardetix.modelo.SessionHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import model.Instrument;

/**
 * Chord database shipped as an asset. It is copied once into the data directory under a fixed file
 * name and opened directly, which is why the helper callbacks below do nothing.
 */
public class ChordDatabase extends SQLiteOpenHelper {

    protected final Logger log = Logger.getLogger(getClass());

    protected static String assetName = "acordes.obb";

    private static String databaseFileName = "coff";

    protected Context context;

    protected static Integer databaseVersion = 1;

    protected static ChordDatabase instance = null;

    protected static SQLiteDatabase database;

    private static List cachedChordNames = null;

    protected ChordDatabase(Context context, Integer databaseVersion) throws Exception {

        // The helper is named after the asset. Queries go through the static database opened by
        // openDatabase instead.
        super(context, assetName, null, databaseVersion);

        this.context = context;

        // Se houver falha ao abrir a base de dados, lança uma exceção
        if (!openDatabase()) {
            throw new Exception("N\u00e3o foi poss\u00edvel criar a base de dados.");
        }

        // Opens or creates the helper's own file. Because the callbacks are empty, nothing is
        // created in it.
        getReadableDatabase();
    }

    /**
     * Copia a base de dados dos arquivos locais para o path dos dados da aplicação
     *
     * @throws IOException
     */
    private void copyDatabaseFromAssets() throws IOException {

        // Copy data from assets folder
        InputStream assetsDB = context.getAssets().open(assetName);

        // Database cifras file name
        String outFileName = AppPreferences.getDataDirectory(context) + databaseFileName;

        // Copied database
        OutputStream dbOut = new FileOutputStream(outFileName);

        // Buffer size (1MB)
        byte[] buffer = new byte[1024 * 1024];
        int length;

        // Copy while part of file content can be read
        while ((length = assetsDB.read(buffer)) > 0) {
            dbOut.write(buffer, 0, length);
        }

        dbOut.flush();
        dbOut.close();
        assetsDB.close();
    }

    /**
     * @param context
     * @return Instance for the chords database
     * @throws Exception
     */
    public static ChordDatabase getInstance(Context context) throws Exception {

        // The asset is chosen only when the singleton is first created. Every instrument is copied
        // to the same file name, and openDatabase copies only when that file is missing. After an
        // instrument change the existing file is reused until removeDatabaseFile runs.
        if (instance == null) {
            if (SessionHolder.getSession() == Instrument.cavaco) {
                assetName = "acordesCavaco.obb";
            } else if (SessionHolder.getSession() == Instrument.violao) {
                assetName = "acordes.obb";
            } else if (SessionHolder.getSession() == Instrument.ukulele) {
                assetName = "acordesUkulele.obb";
            } else {
                assetName = "acordes.obb";
            }

            // The application context is held so the singleton does not keep an activity alive.
            instance = new ChordDatabase(context.getApplicationContext(), databaseVersion);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Remove a base de dados fisicamente
     */
    public void removeDatabaseFile() {
        try {
            // Clearing the instance makes the next getInstance rebuild it and copy the asset
            // again.
            instance = null;
            cachedChordNames = null;

            String outFileName = AppPreferences.getDataDirectory(context) + databaseFileName;

            File arquivo = new File(outFileName);
            arquivo.delete();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    @Override
    public synchronized void close() {

        // The static connection opened by openDatabase is closed along with the helper's own.
        if (database != null) {
            database.close();
            database = null;
        }
        instance = null;


        super.close();
    }

    /**
     * @return Retorna uma lista com todos os acordes cadastrados na base de dados
     * @throws Exception
     */
    public List getChordNames() throws Exception {

        String column = "acor_nm_acorde";

        // The cache is static, so it is filled once per process and shared by every instance.
        if (cachedChordNames != null) {
            return cachedChordNames;
        }

        Cursor cursor = null;

        // The cache is assigned before the query runs. If the query throws, later calls return the
        // partial list.
        cachedChordNames = new ArrayList<String>();

        try {
            // This goes through the static instance, so getInstance must have completed first.
            cursor = instance.query("acorde", new String[]{"acor_cd_acorde", column}, null, null, null, null, column, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String nome = cursor.getString(1);

                    cachedChordNames.add(nome);

                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return cachedChordNames;
    }

    /**
     * Abre/copia a base de dados para a base de arquivos internos da aplicação.
     * Return true: success and false: problem occured
     */
    public boolean openDatabase() {
        try {
            // Caminho de destino do DB
            String outFileName = AppPreferences.getDataDirectory(context) + databaseFileName;

            File dbFile = new File(outFileName);

            if (!dbFile.exists()) {
                this.copyDatabaseFromAssets();
            }

            // The copied file is opened from the same path just checked. Any failure is logged and
            // reported as false, which makes the constructor throw.
            database = SQLiteDatabase.openOrCreateDatabase(AppPreferences.getDataDirectory(context) + databaseFileName, null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * @param table
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit
     * @return Retorna um cursor (dados/resultado da consulta realizada)
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
            throws Exception {
        try {
            return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new Exception(e);
        }
    }
}
