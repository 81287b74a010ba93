/*
 * Runs a favorites export (mode 0) or import (mode 1) as an AsyncTask. onPreExecute runs first: it
 * picks the result dialog title and shows a progress dialog. doInBackground then does the work,
 * fills resultMessage and returns a Boolean. onPostExecute closes any progress dialog still open
 * and passes that Boolean, resultMessage and the title to showResultDialog. The FavoritesAction
 * chooses which data set goes through the FavoritesXmlExporter or the reflected backup class.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.core.CifraUtils;
import app.core.FavoritesXmlExporter;
import app.core.SettingsHolder;
import app.res.DrawableIds;
import app.res.ResourceIds;
import enums.AccessLevel;
import enums.FavoritesAction;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class FavoritesSyncTask extends AsyncTask {
    /**
     * 0 selects export and 1 selects import. Any other value makes onPreExecute do nothing and
     * doInBackground return false, so the result dialog gets a null title.
     */
    private int mode;
    private FavoritesAction type;
    protected final Logger log = Logger.getLogger(FavoritesSyncTask.class);
    protected Activity activity;
    protected String listName;
    /**
     * Written by doInBackground and read by onPostExecute. The OK path of each branch sets it, and
     * so does every catch block. A branch that sets neither leaves it null.
     */
    protected String resultMessage;
    /**
     * Created in onPreExecute and dismissed on whichever exit path reaches it first. Each
     * dismissal sets it to null, so the null checks turn later dismissals into no-ops.
     */
    private androidx.appcompat.app.AlertDialog progressDialog;
    private String dialogTitle;
    public FavoritesSyncTask(Activity activity, String file, int mode, FavoritesAction type) {
        this.activity = activity;
        listName = file;
        this.mode = mode;
        this.type = type;
    }
    /**
     * Shows a modal result dialog with a single OK button. When success is false, the message
     * argument is ignored and replaced by the generic failure text, formatted with the title. For
     * example, a failed export shows the failure text built from the export title, not the
     * per-case failure message.
     */
    protected void showResultDialog(boolean success, String message, String title) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            if (!success) {
                message = String.format(activity.getString(ResourceIds.msg_operation_failed), title);
            }
            // set dialog message
            alertDialogBuilder
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Left empty because an AlertDialog button already closes the dialog when
                    // tapped; nothing else has to happen on OK.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
            alertDialogBuilder.setIcon(DrawableIds.ic_dialog_result);
            alertDialogBuilder.setTitle(title);
            // Not cancelable, so back or an outside tap cannot close it; the user must press OK.
            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            // If building or showing the dialog throws, a toast with the failure text is shown
            // instead, whether or not the task succeeded.
            CifraUtils.showToast(String.format(activity.getString(ResourceIds.msg_operation_failed), title), activity);
        }
    }
    @Override
    protected Object doInBackground(Object... params) {
        // Export path: each known action builds a new FavoritesXmlExporter for listName and calls
        // the matching export method.
        if (mode == 0) {
        	switch (type) {
    	        case artistas_favoritos:
    	            // On success the message is formatted with listName. On any exception the
    	            // failure text is set, the error logged, the progress dialog closed, and false
    	            // returned at once. The three cases below follow the same pattern.
    	            try {
    	                new FavoritesXmlExporter(activity, listName).exportArtists();
    	                resultMessage = String.format(activity.getString(ResourceIds.msg_export_artists_done), listName);
    	            } catch (Exception e) {
    	                resultMessage = activity.getString(ResourceIds.msg_export_favorites_failed);
    	                log.error(e.getMessage(), e);
    	                if (progressDialog != null) {
    	                    progressDialog.dismiss();
    	                    progressDialog = null;
    	                }
    	                return false;
    	            }
    	            break;
    	        case musicas_favoritas:
    	            try {
    	                new FavoritesXmlExporter(activity, listName).exportSongs();
    	                resultMessage = String.format(activity.getString(ResourceIds.msg_export_songs_done), listName);
    	            } catch (Exception e) {
    	                resultMessage = activity.getString(ResourceIds.msg_export_favorites_failed);
    	                log.error(e.getMessage(), e);
    	                if (progressDialog != null) {
    	                    progressDialog.dismiss();
    	                    progressDialog = null;
    	                }
    	                return false;
    	            }
    	            break;
    	        case repertorios:
    	            try {
    	                new FavoritesXmlExporter(activity, listName).exportRepertoires();
    	                resultMessage = String.format(activity.getString(ResourceIds.msg_export_repertoires_done), listName);
    	            } catch (Exception e) {
    	                // Repertoires, and the full export below, have their own failure texts;
    	                // both favorites cases share one.
    	                resultMessage = activity.getString(ResourceIds.msg_export_repertoires_failed);
    	                log.error(e.getMessage(), e);
    	                if (progressDialog != null) {
    	                    progressDialog.dismiss();
    	                    progressDialog = null;
    	                }
    	                return false;
    	            }
    	            break;
    	        case completo:
    	            try {
    	                new FavoritesXmlExporter(activity, listName).exportAll();
    	                resultMessage = String.format(activity.getString(ResourceIds.msg_export_all_done), listName);
    	            } catch (Exception e) {
    	                resultMessage = activity.getString(ResourceIds.msg_export_all_failed);
    	                log.error(e.getMessage(), e);
    	                if (progressDialog != null) {
                	        progressDialog.dismiss();
                	        progressDialog = null;
                        }
    	                return false;
    	            }
    	            break;
    	        // An action not listed here exports nothing and leaves resultMessage null, yet the
    	        // code below still reports success.
    	        default:
    	            break;
        	}
        	if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Every return in this method is a Boolean, which onPostExecute depends on when it
            // casts the result.
            return true;
        } else if (mode == 1) {
            try {
                // every import path below throws, so these cases always end in their error message
                switch (type) {
                    case artistas_favoritos:
                        try {
                            // Looks up a constructor taking (Activity, String) on the class
                            // returned by getBackupActivity and builds an instance for listName. A
                            // missing constructor or a failing construction throws and lands in
                            // the catch below.
                            Constructor cons = SettingsHolder.getInstance().get().getBackupActivity().getConstructor(new Class[]{Activity.class, String.class});
                            java.util.Objects.requireNonNull(cons.newInstance(activity, listName));
                            // The FULL and LIGHT checks lead to the same throw as the code after
                            // them, so the edition level does not change the outcome.
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                throw null;
                            }
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                throw null;
                            }
                            throw null;
                        } catch (Exception e) {
                            resultMessage = activity.getString(ResourceIds.msg_import_favorites_failed);
                            log.error(e.getMessage(), e);
                            return false;
                        }
                    case musicas_favoritas:
                        try {
                            Constructor cons = SettingsHolder.getInstance().get().getBackupActivity().getConstructor(new Class[]{Activity.class, String.class});
                            java.util.Objects.requireNonNull(cons.newInstance(activity, listName));
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                throw null;
                            }
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                throw null;
                            }
                            throw null;
                        } catch (Exception e) {
                            resultMessage = activity.getString(ResourceIds.msg_import_favorites_failed);
                            log.error(e.getMessage(), e);
                            return false;
                        }
                    case repertorios:
                        try {
                            Constructor cons = SettingsHolder.getInstance().get().getBackupActivity().getConstructor(new Class[]{Activity.class, String.class});
                            java.util.Objects.requireNonNull(cons.newInstance(activity, listName));
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                                throw null;
                            }
                            if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                                throw null;
                            }
                            throw null;
                        } catch (Exception e) {
                            resultMessage = activity.getString(ResourceIds.msg_import_repertoires_failed);
                            log.error(e.getMessage(), e);
                            return false;
                        }
                    case completo:
                        try {
                            Constructor cons = SettingsHolder.getInstance().get().getBackupActivity().getConstructor(new Class[]{Activity.class, String.class});
                            java.util.Objects.requireNonNull(cons.newInstance(activity, listName));
                            // The full import runs no edition check and has its own failure text.
                            throw null;
                        } catch (Exception e) {
                            resultMessage = activity.getString(ResourceIds.msg_import_failed);
                            log.error(e.getMessage(), e);
                            return false;
                        }
                    default:
                        break;
                }
                // Reached only through the default case, where no import was attempted; it closes
                // the progress dialog and reports success.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    return true;
                } catch (Exception e) {
                    resultMessage = activity.getString(ResourceIds.msg_finish_failed);
                    log.error(e.getMessage(), e);
                    return false;
                }
            } catch (Exception e) {
                // Catches anything thrown outside the per-case blocks. For example, a null type
                // makes the switch itself throw a NullPointerException, which ends here with the
                // generic import failure text.
                log.error(e.getMessage(), e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                resultMessage = activity.getString(ResourceIds.msg_import_failed);
                return false;
            }
        } else {
            // Unknown modes do no work and report failure, with resultMessage left null.
            return false;
        }
    }
    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        showResultDialog((Boolean) result, resultMessage, dialogTitle);
    }
    @Override
    protected void onPreExecute() {
        if (mode == 0) {
        	dialogTitle = activity.getString(ResourceIds.title_export);
        	progressDialog = CifraUtils.showCustomDialog(activity.getString(ResourceIds.title_progress), activity.getString(ResourceIds.msg_exporting), activity.getLayoutInflater(), activity);            
        } else if (mode == 1) {
        	dialogTitle = activity.getString(ResourceIds.title_import);
        	progressDialog = CifraUtils.showCustomDialog(activity.getString(ResourceIds.title_progress), activity.getString(ResourceIds.msg_importing), activity.getLayoutInflater(), activity);
        }
    }
}
