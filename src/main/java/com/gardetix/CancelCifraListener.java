/*
 * Dialog button listener for CifraChoiceDialog that closes the dialog it is attached to; the
 * pressed button's position is not read.
 */
package com.gardetix;

import android.content.DialogInterface;

/**
 * Closes the version chooser without opening a version.
 */
class CancelCifraListener implements DialogInterface.OnClickListener {
    final CifraChoiceDialog dialog;

    CancelCifraListener(CifraChoiceDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        dialogInterface.dismiss();
    }

}
