/*
 * onPreExecute shows an indeterminate dialog on the UI thread, and the user cannot cancel it.
 * doInBackground returns at once, so onPostExecute dismisses the dialog as soon as the task
 * completes. If show() throws, the error is logged, dialog stays null and onPostExecute skips the
 * dismiss.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.apache.log4j.Logger;

/**
 * Shows a progress dialog with the given message while the task runs.
 */
public class ProgressTask extends AsyncTask {

    private final static Logger logger = Logger.getLogger(ProgressTask.class);
    private Activity activity;
    private String message;
    private ProgressDialog dialog;

    public ProgressTask(Activity activity, String message) {

        this.activity = activity;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        try {
            dialog = ProgressDialog.show(activity, null, message, true, false);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
