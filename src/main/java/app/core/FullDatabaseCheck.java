/*
 * Reports whether the full-edition database has rows in the artista, musica and cifra tables. Each
 * check runs a count query through a Database obtained from DatabaseHelper2, fetched on first use
 * and kept in a field, and closes its cursor in finally. Errors are logged and returned as false,
 * so false means the table is either empty or unreadable. hasAllContent combines the three checks.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import app.dao.DatabaseHelper2;
import database.Database;

import org.apache.log4j.Logger;

public class FullDatabaseCheck {

    private final Logger logger = Logger.getLogger(FullDatabaseCheck.class);

    /**
     * Filled lazily by whichever method runs first, so the Context argument matters only on that
     * first call.
     */
    private Database database;

    public boolean hasArtists(Context context) {
        Cursor cursor = null;

        try {
            if (database == null) {
                database = DatabaseHelper2.getInstance(context);
            }

            cursor = database.executeQuery("select count(*) from artista");

            // True only when the count is above zero; a null cursor counts as no content.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Runs on every path, including the early true return and a thrown exception, so no
            // cursor stays open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;

    }

    public boolean hasChords(Context context) {
        Cursor cursor = null;

        try {
            if (database == null) {
                database = DatabaseHelper2.getInstance(context);
            }

            cursor = database.executeQuery("select count(*) from cifra");

            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;

    }

    public boolean hasSongs(Context context) {
        Cursor cursor = null;

        try {
            if (database == null) {
                database = DatabaseHelper2.getInstance(context);
            }

            cursor = database.executeQuery("select count(*) from musica");

            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;

    }

    public boolean hasAllContent(Context context) {
        try {
            if (database == null) {
                database = DatabaseHelper2.getInstance(context);
            }

            // Short-circuits in the order artists, songs, chords. If artista is empty, the musica
            // and cifra counts are never queried.
            return hasArtists(context) && hasSongs(context) && hasChords(context);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

}
