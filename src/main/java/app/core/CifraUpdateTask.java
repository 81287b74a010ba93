/*
 * Runs off the UI thread and never reports back. doInBackground reads the viewer row of the old
 * song and source, re-keys that same FullFile object to the new song id and source, and then
 * inserts it, updates the new song's row with it, or writes nothing. Any exception is logged and
 * swallowed, including one caused by a null newSong, and the result is always null.
 */
package app.core;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.log4j.Logger;

import app.dao2.ViewerDao;
import app.model.FullFile;
import enums.SourceType;
import model.Song;

/**
 * Gives a song copied into the extra database the viewer settings (scroll, font size, audio,
 * video and notes) of the song it was copied from.
 */
public class CifraUpdateTask extends AsyncTask {

    private final Logger logger = Logger.getLogger(CifraUpdateTask.class);

    private Activity activity;
    private Song oldSong;
    private SourceType oldSource;
    private Song newSong;
    private SourceType newSource;
    private boolean replace;

    public CifraUpdateTask(Activity activity, Song oldSong, SourceType oldSource, Song newSong, SourceType newSource, boolean replace) {
        this.activity = activity;
        this.oldSong = oldSong;
        this.oldSource = oldSource;
        this.newSong = newSong;
        this.newSource = newSource;
        this.replace = replace;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // With no old song or no old id there is no row to copy from, so the task ends before
            // it opens a ViewerDao.
            if (oldSong == null || oldSong.getId() == null) {
                return null;
            }
            ViewerDao viewerDao = new ViewerDao(activity);
            FullFile viewer = viewerDao.getViewer(oldSong.getId(), oldSource);
            if (viewer != null) {
                // Settings the new song already has are kept unless replace is set.
                boolean exists = viewerDao.getViewer(newSong.getId(), newSource) != null;
                viewer.setSongId(newSong.getId());
                viewer.setSourceType(newSource);
                // Example: the viewer of song 5 is copied to song 9. If song 9 has no viewer, one
                // is inserted. If song 9 has one and replace is false, nothing is written.
                if (!exists) {
                    viewerDao.insert(viewer);
                } else if (replace) {
                    viewerDao.update(viewer);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
