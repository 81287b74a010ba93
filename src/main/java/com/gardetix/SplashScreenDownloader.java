/*
 * Decides at launch where the app's database comes from and puts it in place before handing off to
 * the next screen. onCreate sets up the views and registers with CifraEventBroadcaster. It then
 * calls startBaseFlow, which either asks the user to pick a larger copy from the download folder
 * or goes on to checkStorageAndStart. That method checks free space and calls startDownloadCheck,
 * which looks for the expansion file and for local copies in the OBB, data and Download folders.
 * Failing those, it downloads the base over HTTP in DownloadBaseTask or, on SDK levels up to
 * O_MR1, through the Play Store downloader service, whose callbacks lead back into
 * startDownloadCheck. A base that opens and passes its checks ends in openMainScreen, while picker
 * and import results come back through onActivityResult and update.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardetix.expansionfiles.PlayStoreDownloaderService;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.ScreenConfig;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Observable;
import java.util.Observer;

import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.FullDatabaseCheck;
import core.ImportDatabaseTask;
import app.core.LightDatabaseCheck;
import app.core.SettingsHolder;
import app.dao.ChordDatabase;
import app.dao.DatabaseHelper2;
import database.Database;
import enums.TrackItem;
import enums.EventType;
import enums.StorageLocation;
import androidx.documentfile.provider.DocumentFile;

import org.apache.log4j.Logger;

/**
 * Implements IDownloaderClient to receive the Play Store downloader's service, progress and state
 * callbacks, and Observer to receive ActionEvent objects from CifraEventBroadcaster; both routes
 * feed back into the same startup flow.
 */
public class SplashScreenDownloader extends AppCompatActivity implements IDownloaderClient, Observer {
    private static final Logger logger = org.apache.log4j.Logger.getLogger(SplashScreenDownloader.class);
    /**
     * Request codes passed to startActivityForResult and to CifraUtils.showFilePickerDialog;
     * onActivityResult branches on them, so the three values must stay distinct.
     */
    private static final int RESULT_RESTORE = 1234;
    private static final int IMPORT_USER_DATA_ACTION = 2000;
    private static final int FULL_COPY_ACTION = 3000;
    /**
     * Client stub for the Play Store downloader, created only in the pre-P branch of
     * startDownloadCheck; onResume and onStop connect and disconnect it only when it is non-null.
     */
    private IStub downloadState;
    private RelativeLayout rootLayout;
    private TextView versionText, titleText, percentText, bytesText, totalText, statusText;
    private ProgressBar progressBar;
    /**
     * Expansion file name computed by checkExpansionFile; the same value is stored as the database
     * name in AppPreferences.
     */
    private String fileName;
    /**
     * Proxy to the downloader service, set in onServiceConnected from the Messenger the service
     * hands back.
     */
    private IDownloaderService downloaderClient;
    /**
     * Set to this in onCreate and used as the Context for Intents built inside listeners,
     * openBackupPicker and update.
     */
    private SplashScreenDownloader activity;
    /**
     * Only the first entry is read, by checkExpansionFile, which passes its first two values to
     * Helpers.getExpansionAPKFileName.
     */
    private static final DownloadConfig[] CONFIGS = new DownloadConfig[]{
            new DownloadConfig(true, 3200000, 198L)
    };

    /**
     * First step after onCreate. A true result from removeStaleBackup means a larger copy sits in
     * the download path and the current base has been deleted, so the user is asked to pick that
     * file. The picker answer arrives in onActivityResult under FULL_COPY_ACTION. The event type
     * passed here, cancelou_selecionar_base_download, is one that update answers with
     * checkStorageAndStart. Without a conflict the flow goes straight to the storage check.
     */
    private void startBaseFlow() {
        try {
            boolean hasConflict = removeStaleBackup();
            if (hasConflict) {
                CifraUtils.showFilePickerDialog(
                        String.format(getString(R.string.msg_select_download_base),
                                AppPreferences.getDatabaseName(this),
                                AppPreferences.getDownloadPath(),
                                AppPreferences.getDatabaseName(this)),
                        "*/*",
                        FULL_COPY_ACTION,
                        EventType.cancelou_selecionar_base_download,
                        this
                );
            } else {
                checkStorageAndStart();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It shows or hides the progress
     * bar and the four status texts together, and GONE makes hidden views take no layout space.
     */
    private void setLoading(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int visibility = visible ? View.VISIBLE : View.GONE;
                    progressBar.setVisibility(visibility);
                    statusText.setVisibility(visibility);
                    percentText.setVisibility(visibility);
                    bytesText.setVisibility(visibility);
                    totalText.setVisibility(visibility);
                    statusText.setVisibility(visibility);
                    progressBar.setVisibility(visibility);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Compares the database in the data directory with the same-named file in the download path.
     * For example, a 120 MB backup against an 80 MB current base deletes the current file and
     * returns true. A missing backup, or one that is no larger, returns false and leaves the base
     * alone. Any exception is logged and treated as no conflict.
     */
    private boolean removeStaleBackup() {
        try {
            // Caminho do banco atual
            String dbPath = AppPreferences.getDataDirectory(this) + AppPreferences.getDatabaseName(this);
            // Caminho da cópia na pasta de download
            String backupPath = AppPreferences.getDownloadPath() + AppPreferences.getDatabaseName(this);

            File dbFile = new File(dbPath);
            File backupFile = new File(backupPath);

            // Se o backup existe e é maior que o banco atual → conflito
            if (backupFile.exists() && backupFile.length() > dbFile.length()) {
                dbFile.delete();
                return true; // houve conflito e o banco atual foi removido
            }

            return false; // não houve conflito
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Chooses the source of the base. checkExpansionFile runs first because it stores the database
     * name that findLocalBase and the later rename read. A local copy found by findLocalBase is
     * opened with checkDatabase and accepted only if FullDatabaseCheck reports all content and the
     * version is in range; otherwise DownloadBaseTask fetches the base again. When checkDatabase
     * fails nothing more happens here, because it has already shown a dialog whose buttons end the
     * process.
     */
    private void startDownloadCheck() {
        try {
            final FullDatabaseCheck dbCheck = new FullDatabaseCheck();

            // Download target for DownloadBaseTask; onPostExecute renames this file to the
            // database name once the download completes.
            String mp3File = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.mp3_file_name), getPackageName());

            // 1. Verifica se existe expansion file
            if (checkExpansionFile()) {
                if (findLocalBase()) {
                    if (checkDatabase()) {
                        // Se já existe e está válida, abre a tela principal
                        if (dbCheck.hasAllContent(this) && checkVersionSupported()) {
                            openMainScreen();
                        } else {
                            // Banco desatualizado ou incompleto → baixa nova base
                            new DownloadBaseTask(getString(R.string.download_url), mp3File, this).execute(null, null, null);
                        }
                    }
                } else {
                    new DownloadBaseTask(getString(R.string.download_url), mp3File, this).execute(null, null, null);
                }
            } else {
                // 2. Expansion file não existe → tenta usar local
                if (findLocalBase()) {
                    if (checkDatabase()) {
                        if (dbCheck.hasAllContent(this) && checkVersionSupported()) {
                            openMainScreen();
                        } else {
                            new DownloadBaseTask(getString(R.string.download_url), mp3File, this).execute(null, null, null);
                        }
                    }
                } else {
                    // 3. Não existe expansion nem local → baixa do Google Play
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        setLoading(true);
                        try {
                            // The PendingIntent lets the service bring this activity back;
                            // CLEAR_TOP reuses an existing instance by clearing the activities
                            // above it instead of stacking a new copy.
                            Intent launchIntent = new Intent(this, SplashScreenDownloader.class);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            );

                            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
                                    this, pendingIntent, PlayStoreDownloaderService.class
                            );

                            // The code treats a zero result as failure and shows the failure
                            // dialog. Any other result creates the stub, which onResume connects
                            // so that progress and state callbacks start arriving.
                            if (startResult == 0) {
                                showDownloadFailed();
                            } else {
                                downloadState = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloaderService.class);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        new DownloadBaseTask(getString(R.string.download_url), mp3File, this).execute(null, null, null);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }


    /**
     * Routes the user once a base is in place. A stored config version below the threshold goes to
     * the upgrade screen first. Otherwise, when data is not yet migrated and both the old and the
     * new database files exist, LightDatabaseCheck chooses between the main screen and the problem
     * screen. All remaining cases go either to the backup restore or to the no-database screen,
     * depending on the API level. Every startActivity made directly here is paired with finish(),
     * so the splash leaves the back stack.
     */
    private void openMainScreen() {

        String oldDb = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.database_file_name), getPackageName());
        String newDb = AppPreferences.getDataDirectory(this) + getString(R.string.new_database_file_name);

        Integer lastAppBase = AppPreferences.getLastConfigVersion(this);
        if (lastAppBase < 3100019) {
            // Destination activity classes come from SettingsHolder rather than from fixed
            // references in this class.
            final Class<?> activity = SettingsHolder.getInstance().get().getUpgradeActivity();
            startActivity(new Intent(this, activity));
            finish();
        } else if (!AppPreferences.isDataMigrated(this) && CifraUtils.fileExists(oldDb, this) && CifraUtils.fileExists(newDb, this)) {
            final LightDatabaseCheck dbCheck = new LightDatabaseCheck();
            if (dbCheck.hasAllContent(this)) {
                final Class<?> activity = SettingsHolder.getInstance().get().getMainActivity();
                startActivity(new Intent(this, activity));
                finish();
            } else {
                // se houver uma cópia maior na pasta de download, ela substitui o banco atual
                String downloadPath = AppPreferences.getDownloadPath() + String.format(getString(R.string.database_file_name), getPackageName());
                File file2 = new File(downloadPath);
                File file3 = new File(oldDb);
                // Before the problem screen opens, a download-folder copy larger than the old
                // database replaces it through CifraUtils.copyFile; for example, 90 MB against 60
                // MB deletes the old file and copies, while 60 MB against 60 MB leaves it.
                if (file2.exists()) {
                    if (file2.length() > file3.length()) {
                        file3.delete();
                        CifraUtils.copyFile(AppPreferences.getDownloadPath(), String.format(getString(R.string.database_file_name), getPackageName()), AppPreferences.getDataDirectory(this));
                    }
                } else {
                    file2.delete();
                }

                final Class<?> activity = SettingsHolder.getInstance().get().getProblemActivity();
                final Intent intent = new Intent(this, activity);
                // The problem screen receives problemaBase as the ordinal of a TrackItem, so
                // reordering TrackItem changes the value sent.
                intent.putExtra("problemaBase", TrackItem.v2000.ordinal());
                startActivity(intent);
                finish();
            }
        } else {
            // From API level R the user backup is restored through openBackupPicker; older levels
            // go straight to the no-database screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openBackupPicker();
            } else {
                final Class<?> activity = SettingsHolder.getInstance().get().getNoDatabaseActivity();
                startActivity(new Intent(this, activity));
                finish();
            }
        }
    }

    /**
     * Restores the user's own base after the database is ready. If the import was already done, or
     * findBestCifraFile finds nothing, or the path it returns does not exist, it goes to the
     * no-database screen. A readable file is handed to the backup activity under RESULT_RESTORE. A
     * file that exists but cannot be read makes the user select it through the picker under
     * IMPORT_USER_DATA_ACTION.
     */
    private void openBackupPicker() {
        try {
            if (!AppPreferences.isBaseUserImported(this)) {
                String backupPath = CifraUtils.findBestCifraFile();

                if (backupPath != null) {
                    boolean permOk = false;
                    Path path = Paths.get(backupPath);

                    if (CifraUtils.fileExists(backupPath, this)) {
                        // Existence alone is not enough: the file may exist without this app being
                        // able to read it directly, which is when the picker route is used.
                        if (Files.isReadable(path)) {
                            permOk = true;
                        }
                    } else {
                        final Class<?> activity = SettingsHolder.getInstance().get().getNoDatabaseActivity();
                        startActivity(new Intent(this, activity));
                        finish();
                        return;
                    }
                    if (permOk) {
                        // arquivo legível: restaura o backup
                        Intent intent = new Intent(activity, SettingsHolder.getInstance().get().getBackupActivity());
                        intent.putExtra("pathBackup", backupPath);
                        this.startActivityForResult(intent, RESULT_RESTORE);
                    } else {
                        // sem acesso de leitura: pede ao usuário que selecione o arquivo
                        CifraUtils.showFilePickerDialog(
                                String.format(getString(R.string.msg_select_user_base),
                                        getString(R.string.user_base_file_name),
                                        backupPath,
                                        getString(R.string.user_base_file_name)
                                ),
                                "*/*",
                                IMPORT_USER_DATA_ACTION,
                                EventType.cancelou_selecionar_base_user,
                                this
                        );
                    }
                } else {
                    final Class<?> activity = SettingsHolder.getInstance().get().getNoDatabaseActivity();
                    startActivity(new Intent(this, activity));
                    finish();
                }
            } else {
                final Class<?> activity = SettingsHolder.getInstance().get().getNoDatabaseActivity();
                startActivity(new Intent(this, activity));
                finish();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Opens the database through DatabaseHelper2.getInstance as a probe; the return value is
     * discarded and only whether the call throws matters. On failure it shows a non-cancelable
     * dialog on the UI thread and returns false, and the dialog's buttons end the process, so
     * callers simply stop.
     */
    private boolean checkDatabase() {
        try {
            DatabaseHelper2.getInstance(this);
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            if (!AppPreferences.isDataOnSdCard(this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreenDownloader.this);
                        dialog.setCancelable(false);
                        dialog.setMessage(R.string.msg_database_error);
                        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        dialog.setIcon(R.drawable.ic_alert);
                        dialog.setTitle(getString(R.string.title_error));
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreenDownloader.this);
                        dialog.setCancelable(false);
                        dialog.setMessage(R.string.msg_database_error_sd_card);
                        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        // Offered only when data lives on the SD card: the preference is switched
                        // to internal storage before the process is killed, so the next start
                        // reads that preference as internal storage.
                        dialog.setNeutralButton(getString(R.string.use_internal_storage), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppPreferences.setDataOnSdCard(false, SplashScreenDownloader.this);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        dialog.setIcon(R.drawable.ic_alert);
                        dialog.setTitle(getString(R.string.title_error));
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                });
            }
            return false;
        }
    }

    /**
     * Looks for the database in three places in order: the OBB directory, the data directory and
     * the public Download folder. An OBB or Download copy larger than the data-directory file
     * replaces it through copyFile, and the result of that copy is returned. For example, a 150 MB
     * OBB file against a missing data file copies it, while equal sizes just return true. A
     * Download copy is deleted after a successful copy, but the OBB copy is kept. It returns false
     * only when the OBB and Download files are missing and the data file is empty or absent.
     */
    private boolean findLocalBase() {
        File fileObb = new File(getObbDir().getAbsolutePath() + "/" + AppPreferences.getDatabaseName(this));
        if (fileObb.exists()) {
            File file3 = new File(AppPreferences.getDataDirectory(this) + AppPreferences.getDatabaseName(this));
            if (fileObb.length() > file3.length()) {
                file3.delete();
                return copyFile(getObbDir().getAbsolutePath() + "/", AppPreferences.getDatabaseName(this), AppPreferences.getDataDirectory(this));
            }
            return true;
        } else {
            fileObb.delete();
        }

        File file3 = new File(AppPreferences.getDataDirectory(this) + AppPreferences.getDatabaseName(this));
        // A data-directory file of non-zero length is accepted as it is; File.length() returns 0
        // for a missing file, so this test also covers absence.
        if (file3.length() > 0) {
            return true;
        } else {
            File fileDownload = new File(Environment.getExternalStorageDirectory() + "/Download/" + AppPreferences.getDatabaseName(this));
            if (fileDownload.exists()) {
                if (fileDownload.length() > file3.length()) {
                    file3.delete();
                    boolean res = copyFile(Environment.getExternalStorageDirectory() + "/Download/", AppPreferences.getDatabaseName(this), AppPreferences.getDataDirectory(this));
                    if (res) {
                        fileDownload.delete();
                    }
                    return res;
                }
                return true;
            } else {
                fileDownload.delete();
            }

            return false;
        }
    }

    /**
     * Streams src plus fileName into dest plus fileName in 4 KB blocks, creating dest first when
     * needed, and drives progressBar from 0 to 100. src and dest are joined to fileName directly,
     * so both must end with a separator. It returns true after both streams are closed; any
     * exception is logged and false is returned.
     */
    private boolean copyFile(final String src, final String fileName, final String dest) {
        InputStream in;
        OutputStream out;

        try {
            //create output directory if it doesn't exist
            final File folder = new File(dest);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(src + fileName);
            progressBar.setMax(100);

            in = new FileInputStream(file);

            out = new FileOutputStream(dest + fileName);

            byte[] buffer = new byte[4096];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;

                // The percentage is computed in long arithmetic before the cast: 2,048 bytes read
                // of an 8,192-byte file gives 204,800 / 8,192 = 25, matching the max of 100 set
                // above.
                int progress = (int) ((total * 100) / file.length());

                progressBar.setProgress(progress);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            return true;
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Builds the expansion file name from CONFIGS[0] and stores it as the database name in
     * AppPreferences even when the file is absent; findLocalBase and the rename in
     * DownloadBaseTask rely on that stored name. It returns true only when the file exists in the
     * OBB directory, and false when CONFIGS is empty.
     */
    private boolean checkExpansionFile() {
        if (CONFIGS.length > 0) {
            final DownloadConfig config = CONFIGS[0];
            fileName = Helpers.getExpansionAPKFileName(this, config.required, config.minSize);
            AppPreferences.setDatabaseName(fileName, this);
            File fileObb = new File(getObbDir().getAbsolutePath() + "/" + fileName);

            if (fileObb.exists()) {
                return true;
            } else {
                fileObb.delete();
                return  false;
            }
        }
        return false;
    }

    /**
     * Immutable holder for one expansion-file entry; required and minSize are what
     * checkExpansionFile passes to Helpers.getExpansionAPKFileName.
     */
    private static class DownloadConfig {
        public final boolean required;
        public final int minSize;
        public final long fileId;

        DownloadConfig(boolean required, int minSize, long fileId) {
            this.required = required;
            this.minSize = minSize;
            this.fileId = fileId;
        }
    }

    /**
     * Downloads the base over HTTP off the UI thread. onPreExecute clears destinationPath and sets
     * up the progress views. doInBackground resolves one redirect and streams the body to disk,
     * and onProgressUpdate turns the shared counters into progress text. onPostExecute renames the
     * file to the database name, reopens DatabaseHelper2 and validates content and version before
     * moving to the next screen.
     */
    private class DownloadBaseTask extends AsyncTask<Object, Object, Boolean> {
        private String sourceUrl, destinationPath;
        /**
         * Written by doInBackground on the worker thread and read by onProgressUpdate on the UI
         * thread after each publishProgress.
         */
        private int contentLength, downloadedBytes;
        private String redirectedUrl, progressMessage;
        private com.gardetix.SplashScreenDownloader activity;

        public DownloadBaseTask(final String sourceUrl, final String destinationPath, final com.gardetix.SplashScreenDownloader activity) {
            // A servidor.download system property, when set, replaces the URL passed in; otherwise
            // the resource URL is used.
            this.sourceUrl = System.getProperty("servidor.download", sourceUrl);
            this.destinationPath = destinationPath;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                //Find redirected path
                progressMessage = getString(R.string.status_resolving_link);
                publishProgress();
                URL u = new URL(sourceUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Redirects are turned off so that a 3xx answer can be read here and its Location
                // header taken as the real address; any other status keeps the original URL.
                c.setInstanceFollowRedirects(false);
                c.connect();
                c.getInputStream();
                if (c.getResponseCode() >= 300 && c.getResponseCode() < 400)
                    redirectedUrl = c.getHeaderField("Location");
                else redirectedUrl = sourceUrl;
                c.disconnect();

                // Every occurrence of redir in the resolved address becomes download before the
                // second request, so a path segment named redir is turned into one named download.
                redirectedUrl = redirectedUrl.replace("redir", "download");

                URL url = new URL(redirectedUrl);

                //Open a connection to that URL.
                URLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.connect();
                // getContentLength returns -1 when the server sends no length; onProgressUpdate
                // then skips the percentage and only updates the status message.
                contentLength = ucon.getContentLength();
                downloadedBytes = 0;
                progressMessage = getString(R.string.status_downloading);
                publishProgress();

                //Define InputStreams to read from the URLConnection.
                try (BufferedInputStream inStream = new BufferedInputStream(url.openStream());
                     FileOutputStream outStream = new FileOutputStream(destinationPath)) {

                    int count = 0;

                    final byte[] buff = new byte[1024];
                    int length;

                    while ((length = inStream.read(buff, 0, buff.length)) != -1) {
                        outStream.write(buff, 0, length);
                        downloadedBytes += length;
                        count++;
                        // atualiza o progresso a cada 80 blocos ou ao terminar
                        if (count % 80 == 0 || downloadedBytes == contentLength) {
                            // With 1,024-byte reads, 80 blocks means at most about 80 KB between
                            // updates; the equality test adds a final update when the last byte
                            // arrives and the length is known.
                            publishProgress();
                        }
                    }
                }
                // Reached only after try-with-resources has closed both streams, so the whole file
                // is on disk when onPostExecute runs.
                return true;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before doInBackground, and each attempt starts with no
                // leftover file at destinationPath.
                new File(destinationPath).delete();
                setLoadingState(activity, true);
                // The bytes and total texts are hidden because this path has no time or speed
                // figures; only onDownloadProgress fills them, for the Play Store path.
                getBytesText(SplashScreenDownloader.this).setVisibility(View.GONE);
                getTotalText(SplashScreenDownloader.this).setVisibility(View.GONE);
                getTitleText(SplashScreenDownloader.this).setText(getString(R.string.title_downloading_base));
                getStatusText(SplashScreenDownloader.this).setText(getString(R.string.status_starting_download));
                downloadedBytes = 0;
                contentLength = 0;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            try {
                String message;
                if (contentLength > 0) {
                    // Floating-point division keeps the fraction: 512,000 of 2,048,000 bytes gives
                    // 25.0, formatted through percent_format with the byte counts from
                    // Helpers.getDownloadProgressString.
                    double percentage = (downloadedBytes * 100.0) / contentLength;
                    getProgressBar(SplashScreenDownloader.this).setMax(100);
                    getProgressBar(SplashScreenDownloader.this).setProgress((int) percentage);
                    message = String.format(getString(R.string.percent_format), percentage) + " (" + Helpers.getDownloadProgressString(downloadedBytes, contentLength) + ")";
                    getPercentText(SplashScreenDownloader.this).setText(message);
                }
                getStatusText(SplashScreenDownloader.this).setText(progressMessage);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            try {
                if (downloaded) {
                    getStatusText(SplashScreenDownloader.this).setText(getString(R.string.status_download_complete));
                    // Moves the download from the mp3 name to the database name in the data
                    // directory, then reopens the shared DatabaseHelper2 instance before the
                    // checks below run.
                    new File(destinationPath).renameTo(new File(AppPreferences.getDataDirectory(activity) + AppPreferences.getDatabaseName(activity)));
                    DatabaseHelper2.getInstance(ApplicationCymeTra.getAppContext()).reopen();
                    final FullDatabaseCheck dbCheck = new FullDatabaseCheck();
                    // A file that downloads but fails FullDatabaseCheck or the version range ends
                    // in showDownloadFailed; when the version is out of range,
                    // checkVersionSupported has already shown its own dialog as well.
                    if (dbCheck.hasAllContent(activity) && activity.checkVersionSupported()) {
                        openNextScreen(activity);
                    } else {
                        activity.showDownloadFailed();
                    }
                } else {
                    // Erro ao baixar banco: mostra diálogo com opção de abrir suporte
                    getStatusText(SplashScreenDownloader.this).setText(getString(R.string.status_download_failed));
                    activity.showDownloadFailed();
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * These static accessors let DownloadBaseTask reach the activity's views and methods through
     * the explicit reference it holds; each one just calls or returns the same member of the given
     * activity.
     */
    private static void openNextScreen(final SplashScreenDownloader activity) {
        activity.openMainScreen();
    }

    private static void setLoadingState(final com.gardetix.SplashScreenDownloader activity, final boolean visible) {
        activity.setLoading(visible);
    }

    private static ProgressBar getProgressBar(final com.gardetix.SplashScreenDownloader activity) {
        return activity.progressBar;
    }

    private static TextView getStatusText(final com.gardetix.SplashScreenDownloader activity) {
        return activity.statusText;
    }

    private static TextView getTitleText(final com.gardetix.SplashScreenDownloader activity) {
        return activity.titleText;
    }

    private static TextView getPercentText(final com.gardetix.SplashScreenDownloader activity) {
        return activity.percentText;
    }

    private static TextView getBytesText(final com.gardetix.SplashScreenDownloader activity) {
        return activity.bytesText;
    }

    private static TextView getTotalText(final com.gardetix.SplashScreenDownloader activity) {
        return activity.totalText;
    }

    /**
     * Accepts the base only when its version lies in the inclusive range from getMinVersionCode to
     * getMaxVersionCode; with the defaults, 0 and 3200000 pass and 3200001 fails. Outside the
     * range it shows a non-cancelable dialog whose button kills the process, and then returns
     * false. The dialog is built on the calling thread, and Android needs that to be the UI
     * thread.
     */
    public boolean checkVersionSupported() {
        try {
            Database currentBase = DatabaseHelper2.getInstance(this);
            Integer minSupport = getMinVersionCode();
            Integer maxSupport = getMaxVersionCode();
            if (currentBase.getVersion() >= minSupport && currentBase.getVersion() <= maxSupport) {
                return true;
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getString(R.string.msg_unsupported_base_version))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                });
                            }
                        });
                dialog.setIcon(R.drawable.ic_alert);
                dialog.setTitle(getString(R.string.title_unsupported_base_version));
                dialog.setCancelable(false);
                AlertDialog alert = dialog.create();
                alert.show();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return false;
    }


    /**
     * Called once the stub connects. It wraps the service Messenger in a proxy, sets its download
     * flags and hands the service this stub's Messenger, so progress and state changes come back
     * to onDownloadProgress and onDownloadStateChanged. downloadState is read here, so this relies
     * on the stub created in startDownloadCheck.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        try {
            this.downloaderClient = DownloaderServiceMarshaller.CreateProxy(m);
            this.downloaderClient.setDownloadFlags(1);
            this.downloaderClient.onClientUpdated(downloadState.getMessenger());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        try {
            final DownloadProgressInfo i = progress;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    getBytesText(SplashScreenDownloader.this).setText(String.format(SplashScreenDownloader.this.getString(R.string.time_remaining_format),
                            Helpers.getTimeRemaining(i.mTimeRemaining)));

                    getTotalText(SplashScreenDownloader.this).setText(String.format(SplashScreenDownloader.this.getString(R.string.speed_format),
                            Helpers.getSpeedString(i.mCurrentSpeed)));

                    // The division runs in long arithmetic before widening to double, so the
                    // percentage is a whole number: 1,536 of 4,096 bytes gives 153,600 / 4,096 =
                    // 37, not 37.5.
                    double percentage = i.mOverallProgress * 100L / i.mOverallTotal;

                    // Both values are shifted right by 8, which divides them by 256, so the byte
                    // counts of a large file fit ProgressBar's int range; 1,000,000 becomes 3,906.
                    // Max and progress use the same shift, so their ratio is kept.
                    getProgressBar(SplashScreenDownloader.this).setMax((int) (i.mOverallTotal >> 8));
                    getProgressBar(SplashScreenDownloader.this).setProgress((int) (i.mOverallProgress >> 8));

                    getPercentText(SplashScreenDownloader.this).setText(String.format(SplashScreenDownloader.this.getString(R.string.percent_format), percentage));
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Shows the library's text for each state on the UI thread, then branches. State 5 runs
     * startDownloadCheck again from the top, and the listed states fall back to DownloadBaseTask.
     * All other states only update the status text.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        try {
            final int state = newState;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getStatusText(SplashScreenDownloader.this).setText(Helpers.getDownloaderStringResourceIDFromState(state));
                }
            });
            switch (newState) {
                case 5:
                    // download concluído
                    startDownloadCheck();
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    // demais estados de pausa e falha: baixa a base pelo link
                    String mp3File = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.mp3_file_name), getPackageName());
                    // The fallback writes to the same mp3 path that startDownloadCheck uses, so
                    // onPostExecute's rename and checks work the same way on both paths.
                    new DownloadBaseTask(getString(R.string.download_url), mp3File, this).execute(null, null, null);
                    break;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == RESULT_RESTORE) {
                if (resultCode == RESULT_OK) {
                    AppPreferences.setBaseUserImported(true, this);
                }
                startActivity(new Intent(this, SettingsHolder.getInstance().get().getNoDatabaseActivity()));
                finish();
            } else if (requestCode == IMPORT_USER_DATA_ACTION) {
                try {
                    if (resultCode == RESULT_OK) {
                        if (data.getData() != null) {
                            DocumentFile fileData = DocumentFile.fromSingleUri(this, data.getData());
                            // Both tests must pass: the exact user base file name and a URI path
                            // containing the package name wrapped in slashes. The import goes to
                            // the cache location with the importar_base_usuario event type, which
                            // update turns into a restore request.
                            if (fileData.getName().equals(getString(R.string.user_base_file_name)) && fileData.getUri().getPath().contains("/" + getApplicationContext().getPackageName() + "/")) {
                                new ImportDatabaseTask(this, StorageLocation.cache, EventType.importar_base_usuario).execute(data.getData());
                            } else {
                                CifraUtils.showFilePickerDialog(
                                        String.format(getString(R.string.msg_select_user_base_again),
                                                getString(R.string.user_base_file_name),
                                                CifraUtils.findBestCifraFile(),
                                                getString(R.string.user_base_file_name)
                                        ),
                                        "*/*",
                                        IMPORT_USER_DATA_ACTION,
                                        EventType.cancelou_selecionar_base_user,
                                        this
                                );
                            }
                        }
                    } else {
                        CifraUtils.showFilePickerDialog(
                                String.format(getString(R.string.msg_select_user_base_again),
                                        getString(R.string.user_base_file_name),
                                        CifraUtils.findBestCifraFile(),
                                        getString(R.string.user_base_file_name)
                                ),
                                "*/*",
                                IMPORT_USER_DATA_ACTION,
                                EventType.cancelou_selecionar_base_user,
                                this
                        );
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    CifraUtils.showFilePickerDialog(
                            String.format(getString(R.string.msg_select_user_base_again),
                                    getString(R.string.user_base_file_name),
                                    CifraUtils.findBestCifraFile(),
                                    getString(R.string.user_base_file_name)
                            ),
                            "*/*",
                            IMPORT_USER_DATA_ACTION,
                            EventType.cancelou_selecionar_base_user,
                            this
                    );
                }
            } else if (requestCode == FULL_COPY_ACTION) {
                // Only used in the repeated picker message, to tell the user which folder to look
                // in.
                String sourcePath = Environment.getExternalStorageDirectory() + "/Download/";

                try {
                    if (data.getData() != null) {
                        DocumentFile fileData = DocumentFile.fromSingleUri(this, data.getData());
                        if (fileData.getName().equals(AppPreferences.getDatabaseName(this))) {
                            // The file must carry the stored database name; it is imported to the
                            // data location with transferir_base_download, which update answers by
                            // running checkStorageAndStart.
                            ImportDatabaseTask _import = new ImportDatabaseTask(this, StorageLocation.dados, EventType.transferir_base_download);
                            _import.execute(data.getData());
                        } else {
                            CifraUtils.showFilePickerDialog(
                                    String.format(getString(R.string.msg_select_download_base_again),
                                            AppPreferences.getDatabaseName(this),
                                            sourcePath,
                                            AppPreferences.getDatabaseName(this)
                                    ),
                                    "*/*",
                                    FULL_COPY_ACTION,
                                    EventType.cancelou_selecionar_base_download,
                                    this
                            );
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    CifraUtils.showFilePickerDialog(
                            String.format(getString(R.string.msg_select_download_base_again),
                                    AppPreferences.getDatabaseName(this),
                                    sourcePath,
                                    AppPreferences.getDatabaseName(this)
                            ),
                            "*/*",
                            FULL_COPY_ACTION,
                            EventType.cancelou_selecionar_base_download,
                            this
                    );
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Registration with CifraEventBroadcaster comes before startBaseFlow, so events from pickers
     * and imports started by the flow reach update; onDestroy removes it. The whole setup runs
     * inside one try, so a failure is logged and leaves the splash showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EdgeToEdge.enable(this);
            setContentView(R.layout.activity_splash_screen_downloader);
            CifraEventBroadcaster.getInstance().addObserver(this);
            activity = this;
            com.gardetix.modelo.ScreenConfig.applyDefaults(this);
            if (AppPreferences.isForcePortrait(this)) {
                com.gardetix.modelo.ScreenConfig.lockPortrait(this);
            }

            rootLayout = (RelativeLayout) findViewById(R.id.activity_splash_screen_downloader);
            // Applies the system bar insets as margins on the root layout and consumes them, so
            // with edge-to-edge enabled the content sits inside the bars and child views receive
            // no further insets.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.leftMargin = systemBars.left;
                lp.bottomMargin = systemBars.bottom;
                lp.topMargin = systemBars.top;
                lp.rightMargin = systemBars.right;
                v.setLayoutParams(lp);
                return WindowInsetsCompat.CONSUMED;
            });

            versionText = (TextView) findViewById(R.id.text_id3);

            progressBar = (ProgressBar) findViewById(R.id.progress_bar_id);
            progressBar.setMax(100);

            titleText = (TextView) findViewById(R.id.text_id1);
            percentText = (TextView) findViewById(R.id.text_id2);
            bytesText = (TextView) findViewById(R.id.text_id5);
            totalText = (TextView) findViewById(R.id.text_id6);
            statusText = (TextView) findViewById(R.id.text_id4);

            // The progress views start hidden and only appear when a download path calls
            // setLoading(true).
            setLoading(false);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                final String version = pInfo.versionName;
                // muda as informações na label
                versionText.setText(String.format(getString(R.string.version_format),
                        version
                ));
            } catch (PackageManager.NameNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
            }

            // The chord database is created once. The preference is set only after getInstance
            // returns, so if that call throws, the flag stays unset and the copy is tried again on
            // the next start.
            if (!AppPreferences.isChordBaseCopied(this)) {
                ChordDatabase.getInstance(this);
                AppPreferences.setChordBaseCopied(true, this);

            }

            startBaseFlow();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the broadcaster so that events sent after destruction no longer reach
        // update and the broadcaster no longer holds this activity.
        CifraEventBroadcaster.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and replaced by an exit confirmation; all other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new ExitConfirmTask(this).execute(null, null, null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts a non-cancelable dialog to the UI thread, so it can be called from background
     * callbacks. The help button opens the problem screen with a TrackItem ordinal as problemaBase
     * and finishes this activity. The exit button kills the process.
     */
    public void showDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreenDownloader.this);
                dialog.setMessage(R.string.msg_download_failed)
                        .setPositiveButton(R.string.open_help, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                final Intent intent = new Intent(SplashScreenDownloader.this, SettingsHolder.getInstance().get().getProblemActivity());
                                intent.putExtra("problemaBase", TrackItem.v3200000.ordinal());
                                startActivity(intent);
                                finish();
                            }
                        });
                dialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                dialog.setTitle(SplashScreenDownloader.this.getString(R.string.title_download_failed));
                dialog.setIcon(R.drawable.ic_alert);
                dialog.setCancelable(false);
                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
    }

    /**
     * Bounds read by checkVersionSupported; they are protected so a subclass can change the
     * accepted range by overriding them.
     */
    protected Integer getMinVersionCode() {
        return 0;
    }

    protected Integer getMaxVersionCode() {
        return 3200000;
    }

    @Override
    protected void onResume() {
        // Connecting on resume and disconnecting on stop means downloader callbacks only arrive
        // while the activity is visible; both calls are skipped when the Play Store path never
        // created a stub.
        if (null != downloadState) downloadState.connect(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != downloadState) downloadState.disconnect(this);
        super.onStop();
    }

    /**
     * Receives ActionEvent objects from CifraEventBroadcaster. importar_base_usuario opens the
     * backup activity for RESULT_RESTORE. transferir_base_download and
     * cancelou_selecionar_base_download both resume the flow through checkStorageAndStart.
     * cancelou_selecionar_base_user goes to the no-database screen and finishes.
     */
    @Override
    public void update(Observable o, Object arg) {
        try {
            ActionEvent action = (ActionEvent) arg;
            if (o instanceof CifraEventBroadcaster) {
                if (action.getType() == EventType.importar_base_usuario) {
                    Intent intent = new Intent(activity, SettingsHolder.getInstance().get().getBackupActivity());
                    // The event's target list must have at least one entry; the string form of the
                    // first target is used as the backup path.
                    intent.putExtra("pathBackup", action.getTargets().get(0).toString());
                    SplashScreenDownloader.this.startActivityForResult(intent, RESULT_RESTORE);

                } else if (action.getType() == EventType.transferir_base_download ||
                        action.getType() == EventType.cancelou_selecionar_base_download) {
                    checkStorageAndStart();
                } else if (action.getType() == EventType.cancelou_selecionar_base_user) {
                    final Class<?> activity = SettingsHolder.getInstance().get().getNoDatabaseActivity();
                    startActivity(new Intent(this.activity, activity));
                    finish();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds the paths of the database, two zip parts and the mp3 file in both the data directory
     * and the OBB path, and deletes the second zip part from both places. It then checks external
     * storage and compares free space with what the base needs. Only data that is not yet migrated
     * needs the space check; migrated data goes straight on to startDownloadCheck.
     */
    public void checkStorageAndStart() {
        try {
            final String oldDb = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.database_file_name), getPackageName());
            final String db1 = CifraUtils.getObbPath(this) + String.format(getString(R.string.database_file_name), getPackageName());
            final String oldZip = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.zip_file_name), getPackageName());
            final String zip1 = CifraUtils.getObbPath(this) + String.format(getString(R.string.zip_file_name), getPackageName());
            final String oldZip2 = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.zip2_file_name), getPackageName());
            final String zip2 = CifraUtils.getObbPath(this) + String.format(getString(R.string.zip2_file_name), getPackageName());
            final String oldMp3 = AppPreferences.getDataDirectory(this) + String.format(getString(R.string.mp3_file_name), getPackageName());
            final String mp3 = CifraUtils.getObbPath(this) + String.format(getString(R.string.mp3_file_name), getPackageName());
            final String newDb = AppPreferences.getDataDirectory(this) + getString(R.string.new_database_file_name);

            boolean has1 = CifraUtils.fileExists(db1, this);
            boolean has2 = CifraUtils.fileExists(zip1, this);
            boolean has3 = CifraUtils.fileExists(oldZip, this);
            boolean has4 = CifraUtils.fileExists(zip2, this);
            boolean has5 = CifraUtils.fileExists(oldZip2, this);
            boolean has6 = CifraUtils.fileExists(mp3, this);
            boolean has7 = CifraUtils.fileExists(oldMp3, this);
            boolean has0 = CifraUtils.fileExists(newDb, this);

            // Size in MB of the new database file; it is added to the requirement below only when
            // that file exists.
            double oldDbSize = CifraUtils.getFileSizeMb(newDb);

            // Delete old parts
            if (has4) {
                try {
                    new File(zip2).delete();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (has5) {
                try {
                    new File(oldZip2).delete();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            // No external storage
            if (Environment.getExternalStorageDirectory() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.msg_no_external_storage))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                builder.setTitle(getString(R.string.title_no_external_storage));
                builder.setIcon(R.drawable.ic_alert);
                AlertDialog alert = builder.create();
                alert.show();
            }

            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double sdAvailSize = (double) stat.getAvailableBlocks()
                    * (double) stat.getBlockSize();
            // Free space in MB is available blocks times block size, divided by 1,048,576: 50,000
            // blocks of 4,096 bytes is 204,800,000 bytes, about 195.3 MB.
            double megaAvailable = sdAvailSize / 1048576;
            Integer megaBase = AppPreferences.getBaseSize(this);

            // The requirement is the base size from preferences unless the mp3 file already exists
            // in the data directory, plus the new database size when that file is present. For
            // example, a 200 MB base with no mp3 and a 50 MB new database gives 250 MB; with the
            // mp3 already present it drops to 50 MB.
            if (!AppPreferences.isDataMigrated(this)) {
                double requiredMb = 0;

                if (!has7) {
                    requiredMb = megaBase + requiredMb;
                }

                if (has0) {
                    requiredMb = requiredMb + oldDbSize;
                }

                // With too little space, a non-cancelable dialog whose button kills the process is
                // shown and startDownloadCheck does not run.
                if (megaAvailable < requiredMb) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(String.format(getString(R.string.msg_insufficient_space), requiredMb))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                    dialog.setTitle(getString(R.string.title_insufficient_space));
                    dialog.setCancelable(false);
                    dialog.setIcon(R.drawable.ic_alert);
                    AlertDialog alert = dialog.create();
                    alert.show();
                } else {
                    startDownloadCheck();
                }
            } else {
                startDownloadCheck();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Uses AsyncTask only for onPreExecute, which runs on the UI thread, to show the exit
     * confirmation; doInBackground does nothing. Yes finishes the given activity, No just closes
     * the dialog, and onPostExecute drops the builder reference.
     */
    public class ExitConfirmTask extends AsyncTask<Object, Object, Object> {
        private AlertDialog.Builder dialog;
        private Activity activity;

        public ExitConfirmTask(Activity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            dialog = new AlertDialog.Builder(activity);
            dialog.setCancelable(false);
            dialog.setMessage("Deseja sair do App e cancelar a configuração?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            activity.finish();
                        }
                    });
            dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                }

            });
            dialog.setIcon(R.drawable.ic_alert);
            AlertDialog alert = dialog.create();
            alert.show();
        }

        protected Object doInBackground(Object... params) {
            return null;
        }

        protected void onPostExecute(Object result) {
            if (dialog != null) {
                dialog = null;
            }
        }

    }
}
