/*
 * Handles the choice of an export option in a dialog: it closes that dialog and opens a save-file
 * chooser. The picked name goes to SaveFileListener, which reads back the principal activity and
 * favoritesAction stored here.
 */
package com.gardetix;

import android.content.DialogInterface;
import android.os.Environment;

import com.altadex.FILE_FILTER;
import com.altadex.FileListerSaveDialog;

import app.res.ResourceIds;

import enums.FavoritesAction;

class ExportClickListener implements DialogInterface.OnClickListener
{
    final ActionBarPrincipal principal;
    final FavoritesAction favoritesAction;

    ExportClickListener( ActionBarPrincipal principal, FavoritesAction favoritesAction )
    {
        this.principal = principal;
        this.favoritesAction = favoritesAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try
        {
            dialog.dismiss();

            FileListerSaveDialog fld = FileListerSaveDialog.createFileListerDialog( principal.context, principal.getString( ResourceIds.saveDialogTitle ) );

            fld.setOnSaveFileListener( new SaveFileListener( this ) );
            // The chooser starts at the root of external storage and shows only entries that pass
            // the COFF_ONLY filter.
            fld.setDefaultDir( Environment.getExternalStorageDirectory().getPath() );
            fld.setFileFilter( FILE_FILTER.COFF_ONLY );
            fld.show();
        }
        catch( Exception e )
        {
            // A failure while opening the chooser is only logged, through the principal's shared
            // logger.
            ActionBarPrincipal.log.error( e.getMessage(), e );
        }
    }
}
