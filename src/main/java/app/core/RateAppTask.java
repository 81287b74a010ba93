/*
 * Asks the user to rate the app in a dialog built and shown entirely in onPreExecute, which runs
 * on the thread that calls execute, so the task is started from the UI thread. doInBackground does
 * nothing and onPostExecute only drops the builder reference.
 */
package app.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

import org.apache.log4j.Logger;

/**
 * Extends AsyncTask only for its callbacks; it produces no background result.
 */
public class RateAppTask extends AsyncTask {

    private final static Logger logger = Logger.getLogger(RateAppTask.class);
    private Context context;
    private AlertDialog.Builder dialog;

    public RateAppTask(Context context) {

        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        if (dialog != null) {
            dialog = null;
        }
    }

    @Override
    protected void onPreExecute() {

        this.dialog = new AlertDialog.Builder(context);
        String message = context.getString(ResourceIds.rateAppMessage);
        this.dialog.setIcon(DrawableIds.dialogIcon);
        this.dialog.setCancelable(false);
        this.dialog.setTitle(context.getString(ResourceIds.rateAppTitle));
        this.dialog.setMessage(message).setPositiveButton(context.getString(ResourceIds.rateAppButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                try {

                    try {
                        // The market: scheme opens the store app. If no activity handles it, the
                        // ActivityNotFoundException opens the https store page instead, and any
                        // other failure is only logged.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(ResourceIds.appPackageName))));
                    } catch (ActivityNotFoundException ex) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getString(ResourceIds.appPackageName))));
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });

        this.dialog.setNegativeButton(context.getString(ResourceIds.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Inflated from LayoutIds.checkBoxDialog, which must contain a CheckBox with id
        // ViewIds.checkBox; that box starts unchecked and gets its label set here.
        View checkBoxView = View.inflate(context, LayoutIds.checkBoxDialog, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(ViewIds.checkBox);
        checkBox.setChecked(false);
        checkBox.setText(context.getString(ResourceIds.dontShowAgainText));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box writes the preference, as false; unchecking it again does
                // not restore the preference.
                if (isChecked) {
                    AppPreferences.setShowLightVersionInfo(false, context);
                }
            }
        });

        this.dialog.setView(checkBoxView);
        this.dialog.show();
    }
}
