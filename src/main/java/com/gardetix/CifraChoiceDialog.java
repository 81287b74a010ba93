/*
 * Runnable that shows a non-cancelable dialog listing numbered versions of a cifra, one per entry
 * in items, with the first preselected. It resets the activity's selected index to 0.
 * SelectIndexListener then stores each choice there, OpenCifraListener reads it to open that
 * version, and CancelCifraListener handles the negative button.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.List;

import recursos.R;

class CifraChoiceDialog implements Runnable {
    final List items;
    final ActionBarPesquisa activity;

    CifraChoiceDialog(ActionBarPesquisa activity, List items){
        this.activity =  activity;
        this.items = items;
    }

    @Override
    public void run() {
        int cont;
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionBarPesquisa.getActivity(activity));
        builder.setIcon(R.drawable.icone_app_24dp);
        builder.setTitle(activity.getString(R.string.titulo_versoes_cifra));
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(ActionBarPesquisa.getActivity(activity),
                android.R.layout.select_dialog_singlechoice);
        // One numbered entry per available version, starting at 1
        for (cont = 0; cont < items.size(); cont++) {
            itemsAdapter.add(String.format(activity.getString(R.string.versao_cifra), cont + 1));
        }
        // The reset matches the preselected item 0, so pressing open without touching the list
        // opens the first version.
        ActionBarPesquisa.setSelectedPosition(activity, 0);
        builder.setSingleChoiceItems(itemsAdapter, 0, new SelectIndexListener(this));
        builder.setPositiveButton(activity.getString(R.string.botao_abrir), new OpenCifraListener(this));
        builder.setNegativeButton(activity.getString(R.string.cancelar), new CancelCifraListener(this));
        builder.setIcon(R.drawable.icone_app_24dp);
        builder.setCancelable(false);
        builder.show();
    }
}
