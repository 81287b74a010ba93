/*
 * Reports whether the light-edition database has rows in the artista, musica and musica_cifra
 * tables. Each check counts rows through an ObbDatabaseHelper fetched on first use and kept in a
 * field, and closes its cursor in finally. Errors are logged and returned as false, so a false
 * answer can mean an empty table or a failed query. hasAllContent requires all three checks to
 * pass.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import app.db.ObbDatabaseHelper;

import org.apache.log4j.Logger;

public class LightDatabaseCheck {

    private final Logger logger = Logger.getLogger(LightDatabaseCheck.class);

    /**
     * Set by the first method called and reused afterwards, so only that first call needs a valid
     * Context.
     */
    private ObbDatabaseHelper database;

    public boolean hasArtists(Context context) {
        Cursor cursor = null;

        try {
            if (database == null) {
                database = ObbDatabaseHelper.getInstance(context);
            }

            cursor = database.rawQuery("select count(*) from artista");

            // True only when the count is above zero; a null cursor means no content.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // Closing here covers the early true return as well as exceptions raised by the query
            // or cursor reads.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;

    }

    public boolean hasMusicaCifra(Context context) {
        Cursor cursor = null;

        try {
            if (database == null) {
                database = ObbDatabaseHelper.getInstance(context);
            }

            cursor = database.rawQuery("select count(*) from musica_cifra");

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
                database = ObbDatabaseHelper.getInstance(context);
            }

            cursor = database.rawQuery("select count(*) from musica");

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
                database = ObbDatabaseHelper.getInstance(context);
            }

            // Evaluated left to right with short-circuiting: an empty artista table stops the
            // check before musica or musica_cifra is queried.
            return hasArtists(context) && hasSongs(context) && hasMusicaCifra(context);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

}
