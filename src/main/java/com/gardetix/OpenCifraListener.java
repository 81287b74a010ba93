/*
 * Positive-button handler of CifraChoiceDialog. It takes the Cifra at the activity's selected
 * index, copies its artist, song and chord fields into extras, starts the configured cifra
 * activity and shows the abrindo_cifra toast. versaoCifra is the 1-based choice, so index 0 is
 * sent as "1". The items must be Cifra objects for the cast to hold.
 */
package com.gardetix;

import android.content.DialogInterface;
import android.content.Intent;

import com.gardetix.modelo.volley.Cifra;

import app.core.SettingsHolder;
import recursos.R;

import app.core.CifraUtils;

class OpenCifraListener implements DialogInterface.OnClickListener
{
    final CifraChoiceDialog dialog;

    OpenCifraListener(CifraChoiceDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Cifra cifra = (Cifra)this.dialog.items.get(ActionBarPesquisa.getSelectedPosition(this.dialog.activity));
        Intent intent = new Intent(ActionBarPesquisa.getActivity(this.dialog.activity), SettingsHolder.getInstance().get().getCifraActivity());
        intent.putExtra("nomeArtista", cifra.getMusica().getArtista().getNome());
        if (cifra.getMusica().getArtista().getGenero() != null)
            intent.putExtra("nomeGenero", cifra.getMusica().getArtista().getGenero().getNome());
        intent.putExtra("letraArtista", cifra.getMusica().getArtista().getLetra());
        intent.putExtra("nomeMusica", cifra.getMusica().getNome());
        intent.putExtra("cifra", cifra.getCifra());
        intent.putExtra("afinacao", cifra.getAfinacao());
        intent.putExtra("capo", cifra.getCapo());
        intent.putExtra("tom", cifra.getTom());
        intent.putExtra("versaoCifra", String.valueOf(ActionBarPesquisa.getSelectedPosition(this.dialog.activity) + 1));
        this.dialog.activity.startActivity(intent);
        CifraUtils.showToast(this.dialog.activity.getResources().getString(R.string.abrindo_cifra), this.dialog.activity);
    }

}
