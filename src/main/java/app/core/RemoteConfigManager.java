/*
 * Reads app settings from Firebase Remote Config and, when an announcement is switched on and
 * newer than the last one read, shows it in a modal dialog. The constructor sets a 300-second
 * minimum fetch interval and the defaults. checkVersionAndNotify captures the stored last-read
 * code, fetches and activates, builds the cached DetailData through fetchWelcomeMessage and starts
 * MessageDialogTask. The dialog's checkbox writes back either the announcement's code or the
 * captured code, and that stored value decides whether the next check shows the announcement
 * again.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardetix.modelo.DetailData;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ThemeIds;
import app.res.ViewIds;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class RemoteConfigManager {

    /**
     * Stays null if the constructor's setup throws; later calls then fail inside their try blocks
     * and are only logged.
     */
    private FirebaseRemoteConfig remoteConfig;
    private final Logger logger = Logger.getLogger(RemoteConfigManager.class);
    private static RemoteConfigManager instance;
    /**
     * Built once by fetchWelcomeMessage and reused afterwards; null until then.
     */
    private DetailData welcomeMessage;
    /**
     * Last-read announcement code taken from preferences at the start of checkVersionAndNotify;
     * the dialog writes it back when its checkbox is cleared.
     */
    private Integer versionCode;
    private long cacheExpirationSeconds;

    public RemoteConfigManager() {
        try {
            cacheExpirationSeconds = 300; //cache expiration in 5 min
            welcomeMessage = null;
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // Within 300 seconds of a previous fetch, fetchAndActivate completes with the cached
            // values instead of contacting the server.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpirationSeconds).build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            // These defaults are what the getters return for keys that have not been fetched and
            // activated yet.
            remoteConfig.setDefaultsAsync(ThemeIds.themeTabStyle);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }

        return instance;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Copies the active config into a DetailData whose setters are reused for unrelated keys, so
     * each field's meaning comes from the key on its line. The object is built only on the first
     * call, and later calls return it unchanged even after a newer fetch is activated. Any
     * exception returns null.
     */
    public DetailData fetchWelcomeMessage() {
        try {
            if (welcomeMessage == null) {
                welcomeMessage = new DetailData();
                // Long values are narrowed with an int cast, so a value outside the int range
                // wraps instead of failing.
                welcomeMessage.setDuration((int) remoteConfig.getLong("boas_vindas_codigo"));
                welcomeMessage.setTitle(remoteConfig.getString("boas_vindas_mensagem"));
                welcomeMessage.setSubtitle(remoteConfig.getString("boas_vindas_link"));
                welcomeMessage.setPaid(remoteConfig.getBoolean("boas_vindas_exibir"));
                welcomeMessage.setCount((int) remoteConfig.getLong("versao_app_codigo"));
                welcomeMessage.setLevel((int) remoteConfig.getLong("atualizacao_critica_versao"));
                welcomeMessage.setUrl(remoteConfig.getString("mensagem_splash"));
                welcomeMessage.setFeatured(remoteConfig.getBoolean("mensagem_splash_exibir"));
                welcomeMessage.setHidden(remoteConfig.getBoolean("promocao_ativa"));
                welcomeMessage.setNumber((int) remoteConfig.getLong("quantidade_native_ads"));
                welcomeMessage.setPage((int) remoteConfig.getLong("limite_artistas_favoritos"));
                welcomeMessage.setWeight((int) remoteConfig.getLong("limite_edicao_cifra"));
                welcomeMessage.setAmount((int) remoteConfig.getLong("limite_musicas_favoritas"));
                welcomeMessage.setLimit((int) remoteConfig.getLong("limite_musicas_repertorios"));
                welcomeMessage.setOffset((int) remoteConfig.getLong("limite_repertorios"));
                welcomeMessage.setIndex((int) remoteConfig.getLong("limite_salvar_cifra"));
                welcomeMessage.setRank((int) remoteConfig.getLong("tempo_check_expiracao_nativead"));
                welcomeMessage.setScore((int) remoteConfig.getLong("tempo_expiracao_nativead"));
                welcomeMessage.setTotal((int) remoteConfig.getLong("tempo_expiracao_nativead_usado"));
                welcomeMessage.setEnabled(remoteConfig.getBoolean("exibir_anuncio_pesquisa"));

                // A value that does not match the day/month/year hour:minute:second pattern leaves
                // the date null instead of failing the whole read. The pattern uses the device's
                // default locale and time zone.
                try {
                    DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    welcomeMessage.setDate(formatter.parse(remoteConfig.getString("promocao_validade")));
                } catch (Exception ex) {
                    welcomeMessage.setDate(null);
                }
            }

            return welcomeMessage;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }

    }

    /**
     * Returns as soon as the fetch starts, and the dialog decision is made later in the listener.
     */
    public void checkVersionAndNotify(final Activity activity) {
        try {
            // Read before the fetch so the dialog's checkbox can restore this exact value.
            versionCode = AppPreferences.getLastReadMessageCode(activity);
            // An activity-scoped listener is removed when that activity stops, so a late result
            // builds no dialog for it.
            remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    try {
                        if (task.isSuccessful()) {
                            // If an object was already built, that cached object is returned, so
                            // newly fetched values reach the dialog only on the first build.
                            welcomeMessage = fetchWelcomeMessage();
                            // show the message only if it is newer than the last one read
                            if (welcomeMessage.isPaid() && versionCode < welcomeMessage.getDuration()) {
                                // With a stored code of 3, an announcement code of 4 opens the
                                // dialog. Once 4 is stored, 4 < 4 is false and the dialog stays
                                // hidden.
                                new MessageDialogTask(welcomeMessage, activity).execute(null, null, null);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Does all of its work in onPreExecute on the UI thread, and its background step is empty. As
     * an inner class, it reads the outer instance's versionCode.
     */
    public class MessageDialogTask extends AsyncTask {

        private Activity activity;
        private DetailData message;
        private AlertDialog.Builder dialogBuilder;

        private MessageDialogTask(DetailData msg, Activity act) {
            message = msg;
            activity = act;
        }

        @Override
        protected void onPreExecute() {
            final SpannableString content;
            if (message.getSubtitle() != null) {
                content = new SpannableString(message.getTitle() + "\n" + message.getSubtitle());
            } else {
                content = new SpannableString(message.getTitle());
            }
            // Turns web addresses in the text into link spans. The movement method set after the
            // dialog is shown is what makes taps on them open the links.
            Linkify.addLinks(content, Linkify.WEB_URLS);
            dialogBuilder = new AlertDialog.Builder(activity);
            // Back presses and outside taps do not close the dialog. Only the OK button does, and
            // its empty listener relies on the default dismissal.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(content).setPositiveButton(activity.getString(ResourceIds.okButtonLabel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            dialogBuilder.setIcon(DrawableIds.messageDialogIcon);
            dialogBuilder.setTitle(activity.getString(ResourceIds.messageDialogTitle));

            View checkBoxView = View.inflate(activity, LayoutIds.checkboxLayout, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(ViewIds.checkbox);
            checkBox.setChecked(false);
            checkBox.setText(activity.getString(ResourceIds.dontShowAgainLabel));
            // Checking stores the announcement's code, so later checks with the same code skip the
            // dialog. Unchecking writes back the code captured before the fetch. Each toggle is
            // saved at once, whether or not OK is pressed.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AppPreferences.setLastReadMessageCode(message.getDuration(), activity);
                    } else {
                        AppPreferences.setLastReadMessageCode(versionCode, activity);
                    }
                }
            });
            dialogBuilder.setView(checkBoxView);
            // The message TextView exists only after show, so the movement method is set on the
            // shown dialog's view.
            android.app.AlertDialog dialog = dialogBuilder.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }

    }

}
