/*
 * Stores each tapped position of the version list in the activity's selected index, which
 * OpenCifraListener reads when open is pressed.
 */
package com.gardetix;

import android.content.DialogInterface;

class SelectIndexListener implements DialogInterface.OnClickListener {
    final CifraChoiceDialog dialog;

    SelectIndexListener(CifraChoiceDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        ActionBarPesquisa.setSelectedPosition(this.dialog.activity, position);
    }

}
