/*
 * Receives the filename picked in the export save dialog and starts a FavoritesSyncTask with it,
 * the principal activity and the favorites action carried by ExportClickListener.
 */
package com.gardetix;

import android.app.AlertDialog;

import com.gardetix.modelo.FavoritesSyncTask;
import com.altadex.OnSaveFileListener;

import app.res.DrawableIds;
import app.res.ResourceIds;

class SaveFileListener implements OnSaveFileListener
{
    final ExportClickListener eclisten;

    SaveFileListener( ExportClickListener a_eclisten)
    {
        eclisten = a_eclisten;
    }

    @Override
    public void OnSaveFile( String filename )
    {
        try
        {
            new FavoritesSyncTask( eclisten.principal, filename, 0, eclisten.favoritesAction ).execute( null, null, null );

        }
        catch( Exception e )
        {
            // Only an exception thrown while creating or starting the task reaches this handler,
            // which logs it and then tells the user.
            ActionBarPrincipal.log.error( e.getMessage(), e );
            // The alert names the file through the saveFileError format string, and because it is
            // not cancelable, only its OK button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder( eclisten.principal.context );

            builder.setMessage( String.format( eclisten.principal.getString( ResourceIds.saveFileError ), filename ) ).setPositiveButton( eclisten.principal.getString( ResourceIds.ok ), new OkClickListener( this ) );
            builder.setIcon( DrawableIds.alertIcon );
            builder.setTitle( eclisten.principal.getString( ResourceIds.errorTitle ) );

            builder.setCancelable( false );
            builder.show();
        }
    }
}
