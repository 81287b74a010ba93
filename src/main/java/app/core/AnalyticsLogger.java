/*
 * Sends analytics events to a server through one shared record that carries device and app
 * details. The singleton's constructor fills that record once with SDK version, manufacturer,
 * model, app edition, installed version and ANDROID_ID. Each sendEvent call then overwrites the
 * user, event, date and message fields on the same record and queues it, paired with the current
 * user token, through ControlaVolley.
 */
package app.core;

import android.provider.Settings;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenLogger;
import com.gardetix.modelo.volley.Aplicativo;
import com.gardetix.modelo.volley.Evento;
import com.gardetix.modelo.volley.Usuario;
import com.gardetix.volley.ControlaVolley;

import java.util.Date;

import org.apache.log4j.Logger;

import enums.AnalyticsEvent;

public class AnalyticsLogger {

    protected static final Logger logger = Logger.getLogger(AnalyticsLogger.class);

    /**
     * Reused for every event rather than built per call, so fields set by one sendEvent stay in
     * place until the next call overwrites them.
     */
    private com.gardetix.modelo.volley.Logger eventLogger;

    private static AnalyticsLogger instance = null;

    public static AnalyticsLogger getInstance() {

        if (instance == null) {
            instance = new AnalyticsLogger();
        }

        return instance;
    }

    private AnalyticsLogger() {
        try {

            eventLogger = new com.gardetix.modelo.volley.Logger();

            eventLogger.setSdkVersion(android.os.Build.VERSION.SDK_INT);
            eventLogger.setManufacturer(android.os.Build.MANUFACTURER);
            eventLogger.setModel(android.os.Build.MODEL);

            eventLogger.setAplicativo(new Aplicativo(CifraUtils.getAppEditionId(), null));
            eventLogger.setAppVersion(CifraUtils.getInstalledVersion());

            // Read in its own try so that a failure here still leaves the device and app fields
            // that were already set.
            try {
                String androidId = Settings.Secure.getString(ApplicationCymeTra.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                eventLogger.setAndroidId(androidId);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public void sendEvent(AnalyticsEvent event, String message) {
        try {
            if (Auth.getInstance().getTokenUsuario() != null) {
                Usuario usuario = new Usuario();
                usuario.setCodigo(Auth.getInstance().getTokenUsuario().getUsuario());
                eventLogger.setUsuario(usuario);
            } else {
                // Cleared when no token exists so the user code from an earlier event is not sent
                // with this one.
                eventLogger.setUsuario(null);
            }

            Evento evento = new Evento(event.getValue(), null);
            eventLogger.setEvento(evento);
            eventLogger.setDate(new Date());
            eventLogger.setMessage(message);

            TokenLogger tokenLogger = new TokenLogger(Auth.getInstance().getTokenUsuario(), eventLogger);
            ControlaVolley.getInstance().enqueueLoggerRequest(tokenLogger, ApplicationCymeTra.getAppContext());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
