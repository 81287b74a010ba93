/*
 * Exports a file by copying it to a chosen content URI after the inherited sync work finishes. It
 * then shows the inherited result dialog, with the destination path in the message.
 */
package com.gardetix.modelo;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import enums.FavoritesAction;
import app.res.ResourceIds;
import app.core.CifraUtils;

public class ExportFileTask extends FavoritesSyncTask {

    /**
     * Destination opened through the ContentResolver; the source path is the inherited listName.
     */
    private Uri targetUri;

    public ExportFileTask(Activity activity, String pathFile, Uri uri, int position, FavoritesAction action) {
        super(activity, pathFile, position, action);
        this.targetUri = uri;
    }

    @Override
    protected void showResultDialog(boolean sucess, String message, String title) {

        try {

            if (sucess) {
                File file = new File(listName);
                FileInputStream in = new FileInputStream(file);

                ContentResolver resolver = activity.getContentResolver();
                OutputStream out = resolver.openOutputStream(targetUri);

                // Copies in 1024-byte chunks until read returns no more bytes.
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
                in.close();
                out.close();

                // Swaps the local absolute path in the message for a path derived from the URI.
                message = message.replace(file.getAbsolutePath(), CifraUtils.getPathFromUri(activity, targetUri));
            }

        } catch (Exception e) {
            // On a copy failure the message becomes the export error text.
            try {
                log.error(e.getMessage(), e);
                message = activity.getString(ResourceIds.exportError);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // If even that lookup fails, no dialog is shown.
                return;
            }
        }

        try {
            super.showResultDialog(sucess, message, title);
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
