/*
 * Each getter returns a fixed Activity class for one role, and an edition changes a screen by
 * overriding that getter. No getter has state or side effects, so callers may use them in any
 * order and as often as they like.
 */
package app.core;

import com.gardetix.ActionBarAssinatura;
import com.gardetix.ActionBarDicionario;
import com.gardetix.ActionBarDicionarioDinamico;
import com.gardetix.ActionBarDownload;
import com.gardetix.ActionBarEditarCifra;
import com.gardetix.ActionBarImportarSetList;
import com.gardetix.ActionBarPerfil;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.ActionBarPrincipal;
import com.gardetix.ActionBarRepertorio;
import com.gardetix.SplashScreenConfiguracao;
import com.gardetix.SplashScreenDownloadBase;
import com.gardetix.SplashScreenDownloader;
import com.gardetix.SplashScreenMigracao;
import com.gardetix.VisualizadorActivity;

/**
 * The screens each edition opens. This class gives the common ones; the free and light editions
 * extend it.
 */
public class SettingsValue {

    /**
     * Each getter returns a class literal and builds nothing, so repeated calls give the same
     * Class object.
     */
    public Class<?> getMainActivityClass() {
        return SplashScreenDownloader.class;
    }

    public Class<?> getMainActivity() {
        return SplashScreenMigracao.class;
    }

    public Class<?> getUpgradeActivity() {
        return SplashScreenConfiguracao.class;
    }

    public Class<?> getProblemActivity() {
        return SplashScreenDownloadBase.class;
    }

    /**
     * Returns the same class as getMessagesActivity, so both roles open one screen unless a
     * subclass overrides either getter.
     */
    public Class<?> getNoDatabaseActivity() {
        return ActionBarPrincipal.class;
    }

    public Class<?> getBackupActivity() {
        return ActionBarImportarSetList.class;
    }

    public Class<?> getCifraActivity() {
        return VisualizadorActivity.class;
    }

    public Class<?> getSongActivity() {
        return ActionBarEditarCifra.class;
    }

    public Class<?> getRepertorioActivity() {
        return ActionBarRepertorio.class;
    }

    public Class<?> getEmptyListActivity() {
        return ActionBarDownload.class;
    }

    public Class<?> getKeyboardActivity() {
        return ActionBarDicionarioDinamico.class;
    }

    public Class<?> getInstrumentActivity() {
        return ActionBarDicionario.class;
    }

    public Class<?> getSettingsActivity() {
        return ActionBarPerfil.class;
    }

    public Class<?> getFilterActivity() {
        return ActionBarPesquisa.class;
    }

    public Class<?> getMessagesActivity() {
        return ActionBarPrincipal.class;
    }

    /** The plans screen, which every subscribe button opens. */
    public Class<?> getActivityClass() {
        return ActionBarAssinatura.class;
    }
}
