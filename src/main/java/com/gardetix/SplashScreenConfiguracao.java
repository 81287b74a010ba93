/*
 * A splash screen that rebuilds the database indexes in the background behind a percentage bar,
 * then opens the next screen. onCreate builds the screen and posts an InstallTask. The task resets
 * progress, runs nine index steps on a worker thread and redraws the bar after each one. It then
 * checks the data files in the app data directory to choose between the main, problem and
 * no-database activities. Only a fully successful run saves the app's version code as the last
 * configured version.
 */
package com.gardetix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardetix.modelo.AppEdition;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.LightDatabaseCheck;
import app.core.SettingsHolder;
import app.dao.DatabaseHelper2;
import app.dao2.DatabaseFactory;

import database.Database;

import enums.AccessLevel;
import enums.TrackItem;

import java.io.File;

import org.apache.log4j.Logger;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

public class SplashScreenConfiguracao
        extends AppCompatActivity {
    private final Logger logger = Logger.getLogger(SplashScreenConfiguracao.class);
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView versionText;
    private RelativeLayout rootLayout;

    /**
     * max is fixed at 9, one for each index step in installDatabase. progress is set to 0 in
     * onPreExecute, which runs before doInBackground, and only counts steps.
     */
    private class InstallTask extends AsyncTask<String, Integer, Boolean> {
        private Context context;
        private Integer max;
        private Integer progress;

        public InstallTask(Context applicationContext) {
            context = applicationContext;
            max = 9;
        }

        protected Boolean installDatabase(String... strings) {
            try {
                Database db = null;
                // The database implementation depends on the edition: LIGHT uses DatabaseHelper2
                // and FULL uses DatabaseFactory.
                if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    db = DatabaseHelper2.getInstance(this.context);
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    db = DatabaseFactory.getInstance(this.context);
                }
                // Two drops and seven creates follow. Each one increments progress before its call
                // and publishes after it, so progress reaches 9, equal to max, only after every
                // step has returned.
                progress = progress + 1;
                db.dropCifraIndexes();
                publishProgress();
                progress = progress + 1;
                db.dropSongIndex();
                publishProgress();
                progress = progress + 1;
                db.createSongIndex();
                publishProgress();
                progress = progress + 1;
                db.createCifraIndex();
                publishProgress();
                progress = progress + 1;
                db.createFavoriteArtistIndex();
                publishProgress();
                progress = progress + 1;
                db.createFavoriteSongIndex();
                publishProgress();
                progress = progress + 1;
                db.createRecentIndex();
                publishProgress();
                progress = progress + 1;
                db.createRepertoireIndex();
                publishProgress();
                progress = progress + 1;
                db.createRepertoireSongIndex();
                publishProgress();
                // This is reached only if all nine steps succeeded; any exception skips saving the
                // version and returns false.
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                AppPreferences.setLastConfigVersion(versionCode, this.context);
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            return false;
        }

        protected void openNextScreen(Boolean boolean1) {
            try {
                // Both paths lie in the app data directory: one is the base file named from
                // base_file_format with the package name, the other is second_file_name.
                String FileWithPackageNameSystem = AppPreferences.getDataDirectory(this.context) + String.format(getString(ResourceIds.base_file_format), getPackageName());
                String fileSystem = AppPreferences.getDataDirectory(this.context) + getString(ResourceIds.second_file_name);
                // The main flow needs data not yet migrated plus both files present. Otherwise,
                // including when migration is already recorded, the no-database screen opens.
                if (!AppPreferences.isDataMigrated(this.context)
                        && CifraUtils.fileExists(FileWithPackageNameSystem, this.context)
                        && CifraUtils.fileExists(fileSystem, this.context)) {
                    if (new LightDatabaseCheck().hasAllContent(this.context)) {
                        Intent intent = new Intent(this.context, SettingsHolder.getInstance().get().getMainActivity());
                        startActivity(intent);
                        // Each route finishes this splash, so back navigation does not return to
                        // it.
                        finish();
                    } else {
                        // The content check failed. A copy of the base file in the public Download
                        // folder replaces the data-directory copy only if it has more bytes, and
                        // the problem screen opens either way.
                        String downloadsPath = Environment.getExternalStorageDirectory() + "/Download/" + String.format(getString(ResourceIds.base_file_format), getPackageName());
                        File downloadsFile1 = new File(downloadsPath);
                        File fileSystem1 = new File(FileWithPackageNameSystem);
                        if (downloadsFile1.exists()) {
                            if (downloadsFile1.length() > fileSystem1.length()) {
                                fileSystem1.delete();
                                CifraUtils.copyFile(
                                        Environment.getExternalStorageDirectory() + "/Download/",
                                        String.format(getString(ResourceIds.base_file_format), getPackageName()),
                                        AppPreferences.getDataDirectory(this.context));
                            }
                        } else {
                            downloadsFile1.delete();
                        }

                        Intent intent = new Intent(this.context, SettingsHolder.getInstance().get().getProblemActivity());
                        // SplashScreenDownloadBase reads this extra to choose its layout, links
                        // and messages.
                        intent.putExtra("problemaBase", TrackItem.v2000.ordinal());
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this.context, SettingsHolder.getInstance().get().getNoDatabaseActivity());
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                // On failure nothing is started or finished, so the splash stays on screen.
                logger.error(e.getMessage(), e);
            }
        }

        protected void updateProgress(Integer... values) {
            // This reads the progress field rather than values, because publishProgress is called
            // with none. For example, progress 3 gives 300 / 9 = 33.33, the bar shows 33 and the
            // text is formatted from the unrounded double.
            double dble = progress * 100;
            dble = dble / max;
            progressBar.setProgress((int) dble);
            progressText.setText(String.format(getString(ResourceIds.progress_format), dble));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return this.installDatabase(strings);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread after doInBackground and receives its result.
            this.openNextScreen(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            // The bar works in percent, 0 to 100, while progress counts steps.
            progressBar.setProgress(0);
            progressBar.setMax(100);
            progress = 0;
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            this.updateProgress(values);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Configuração do Layout Edge-To-Edge
        EdgeToEdge.enable(this);

        setContentView(LayoutIds.configuration);
        try {

            // Edge to Edge nesta activity
            this.rootLayout = (RelativeLayout) this.findViewById(ViewIds.root_layout);
            // System bar insets become margins on the root layout, so with edge-to-edge drawing
            // the content sits clear of the status and navigation bars. Returning CONSUMED keeps
            // child views from applying the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, (v, windowInsets) -> {
                        // Recuperar os insets
                        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        // Aplicar os insets com margens ao layout principal
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        layoutParams.leftMargin = insets.left;
                        layoutParams.bottomMargin = insets.bottom;
                        layoutParams.topMargin = insets.top;
                        layoutParams.rightMargin = insets.right;
                        v.setLayoutParams(layoutParams);
                        // Retornar os WindowInsets processados
                        return WindowInsetsCompat.CONSUMED;
                    });

            this.statusText = (TextView) this.findViewById(ViewIds.installstatus);
            this.progressBar = (ProgressBar) this.findViewById(ViewIds.installProgress);
            this.progressText = (TextView) this.findViewById(ViewIds.textProgress);
            this.versionText = (TextView) this.findViewById(ViewIds.textConfigVersion);
            try {
                // A missing package info is caught here on its own, so it does not skip starting
                // the install task.
                this.versionText.setText(String.format(getString(ResourceIds.version_format), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                logger.error(e.getMessage(), e);
            }
            // Posting to a Handler created on the main thread delays the install until onCreate
            // has returned. AsyncTask.execute must itself be called on the UI thread.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new InstallTask(ApplicationCymeTra.getAppContext()).execute(new String[]{null, null, null});
                }
            });
        } catch (Exception e) {
            // Any other setup failure is logged; if it happens before the post, no install runs.
            logger.error(e.getMessage(), e);
        }
    }
}
