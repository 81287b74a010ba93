/*
 * Runs the import off the main thread. doInBackground resolves the picked document's display name,
 * copies its bytes into the chosen folder and returns the absolute path. onPostExecute then runs
 * on the main thread and broadcasts that path only if the copy succeeded. Any failure is logged
 * and becomes a null result, so no event is sent in that case. Only the first Uri passed to
 * execute is read.
 */
package core;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.gardetix.modelo.CifraEventBroadcaster;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import app.core.AppPreferences;
import enums.EventType;
import enums.StorageLocation;

import org.apache.log4j.Logger;

/**
 * Copies a file the user picked into the cache or the data folder, under its own name, and then
 * broadcasts the given event with the copy's path as its target.
 */
public class ImportDatabaseTask extends AsyncTask<Uri, Object, String> {
    private static final Logger logger = Logger.getLogger(ImportDatabaseTask.class);
    private final Activity activity;
    private final StorageLocation location;
    private final EventType eventType;

    public ImportDatabaseTask(Activity activity, StorageLocation location, EventType eventType) {
        this.activity = activity;
        this.location = location;
        this.eventType = eventType;
    }

    @Override
    protected String doInBackground(Uri... uris) {
        try {
            // StorageLocation.cache picks the external cache path; any other value, dados
            // included, picks the data directory.
            String folder = location == StorageLocation.cache ? AppPreferences.getExternalCachePath(activity) : AppPreferences.getDataDirectory(activity);
            // Passing the display name through File.getName keeps only its last segment, so a name
            // such as a/b.db is written as b.db directly in the folder. A null display name throws
            // here and ends in the catch.
            String name = new File(DocumentFile.fromSingleUri(activity, uris[0]).getName()).getName();
            // An empty, dot or dot-dot name would point at the folder itself or at its parent, so
            // these names are rejected before anything is opened.
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
            File target = new File(folder, name);

            try (InputStream in = activity.getContentResolver().openInputStream(uris[0])) {
                // REPLACE_EXISTING overwrites an earlier import with the same name; without it, a
                // second import of that name would fail.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target.getAbsolutePath();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String path) {
        // A null path means doInBackground has already logged a failure.
        if (path != null) {
            CifraEventBroadcaster.getInstance().broadcastList(eventType, Collections.singletonList(path));
        }
    }
}
