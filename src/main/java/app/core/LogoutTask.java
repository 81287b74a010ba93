/*
 * Asks the user to confirm leaving the app and, once confirmed, shuts the app down. All the work
 * happens in onPreExecute on the UI thread, which builds and shows a dialog that cannot be
 * cancelled. The background step returns null at once, and onPostExecute only drops the builder
 * reference.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.gardetix.modelo.token.Auth;

import org.apache.log4j.Logger;

import app.dao.DatabaseHelper2;
import enums.AnalyticsEvent;
import app.res.DrawableIds;
import app.res.ResourceIds;

public class LogoutTask extends AsyncTask {

    private final Logger logger = Logger.getLogger(LogoutTask.class);

    private Activity activity;
    private AlertDialog.Builder dialogBuilder;

    public LogoutTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objects) {



        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        if(dialogBuilder!=null){
            dialogBuilder = null;
        }


    }

    @Override
    protected void onPreExecute() {

        // The dialog is built on the activity passed to the constructor, so that activity has to
        // be able to show windows when the task is executed.
        dialogBuilder =  new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getString(ResourceIds.confirmExitMessage));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(activity.getString(ResourceIds.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Confirming closes the shared database helper and sends a logout analytics event
                // only when a user token exists. The process is then killed in finally, so the app
                // exits even when closing or reporting throws.
                try{
                    DatabaseHelper2.getInstance(activity).close();
                    if(Auth.getInstance().getTokenUsuario()!=null){
                        AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.logout, "");
                    }
                }catch(Exception e){
                    logger.error(e.getMessage(),e);
                }finally {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        // The cancel handler is empty, so the button simply dismisses the dialog and the app keeps
        // running.
        dialogBuilder.setNegativeButton(activity.getString(ResourceIds.cancelButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setTitle(activity.getString(ResourceIds.confirmExitTitle));
        dialogBuilder.setIcon(DrawableIds.dialogIcon);
        dialogBuilder.show();
    }


}
