/*
 * Copies the viewer settings row of one song to another in the background, through SessionStore.
 * The row read for oldSongId is re-keyed to newSongId in memory, then inserted, or written over an
 * existing row only when replace is true.
 */
package app.session;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.log4j.Logger;

import app.dao.SessionStore;
import app.model.FullFile;

/**
 * Gives a song saved under a new name the viewer settings (scroll, font size, audio, video and
 * notes) of the song it was copied from, in the native database. A null old id copies nothing.
 */
public class CifraSaveTask extends AsyncTask {

    private final Logger logger = Logger.getLogger(CifraSaveTask.class);

    private Activity activity;
    private Integer oldSongId;
    private Integer newSongId;
    private boolean replace;

    public CifraSaveTask(Activity activity, Integer oldSongId, Integer newSongId, boolean replace) {
        this.activity = activity;
        this.oldSongId = oldSongId;
        this.newSongId = newSongId;
        this.replace = replace;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // Without a source song there is nothing to copy, so the task ends before the store is
            // opened.
            if (oldSongId == null) {
                return null;
            }
            SessionStore store = new SessionStore(activity);
            FullFile settings = store.getViewerSettings(oldSongId);
            if (settings != null) {
                // Settings the new song already has are kept unless replace is set.
                boolean exists = store.getViewerSettings(newSongId) != null;
                // The loaded object is re-keyed in memory; insert or update then writes it under
                // the new id.
                settings.setSongId(newSongId);
                if (!exists) {
                    store.insert(settings);
                } else if (replace) {
                    store.update(settings);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the task returns null either way.
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
