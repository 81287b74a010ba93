package app.core;

import com.gardetix.ActionBarImportarSetList;
import com.gardetix.ActionBarPesquisa;
import com.gardetix.SplashScreenConfiguracao;
import com.gardetix.SplashScreenDownloadBase;
import com.gardetix.SplashScreenDownloader;
import com.gardetix.SplashScreenMigracao;

/**
 * The screens each edition opens. This class gives the common ones; the free and light editions
 * extend it.
 */
public class SettingsValue {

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

    public Class<?> getNoDatabaseActivity() {
        return ActionBarPesquisa.class;
    }

    public Class<?> getBackupActivity() {
        return ActionBarImportarSetList.class;
    }
}
