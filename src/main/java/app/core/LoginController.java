/*
 * Runs one login attempt at a time for the current screen and turns the broadcaster's login events
 * into connection state and dialogs. startLogin launches LoginWaitTask. The task shows a progress
 * dialog and enqueues the login request on the UI thread, then polls loginPending and loginFailed
 * in the background. update is called by CifraEventBroadcaster; it sets state, clears loginPending
 * or sets loginFailed, and may open a retry or failure dialog on the last stored activity. When
 * the wait ends with state conectado, onPostExecute rebroadcasts the stored session token as
 * conectado_servidor.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuario;
import com.gardetix.volley.ControlaVolley;

import app.res.DrawableIds;
import app.res.ResourceIds;

import enums.ConnectionState;
import enums.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class LoginController implements Observer {

    private final static Logger logger = Logger.getLogger(LoginController.class);
    /**
     * Starts at desconectado. update, the offline buttons and setState change it, and
     * LoginWaitTask.onPostExecute reads it to decide whether to broadcast.
     */
    private ConnectionState state;
    /**
     * loginPending and loginFailed connect update to the polling loop in
     * LoginWaitTask.doInBackground; loginPending false or loginFailed true ends the wait.
     */
    private boolean loginPending;
    private boolean loginFailed;
    private static LoginController instance;

    /**
     * The activity last passed to startLogin or to a dialog method; the dialogs that update opens
     * appear on it.
     */
    private Activity activity;

    /**
     * Registering here means the single instance hears every broadcast from its first use onward.
     */
    private LoginController() {
        this.state = ConnectionState.desconectado;
        CifraEventBroadcaster.getInstance().addObserver(this);
    }

    /**
     * Creates the instance on first call; later calls return the same object, so every caller
     * shares its state, flags and stored activity.
     */
    public static LoginController getInstance() {
        if (LoginController.instance == null) {
            LoginController.instance = new LoginController();
        }

        return LoginController.instance;
    }

    /**
     * Detaches from the broadcaster registered in the constructor; if deleteObserver throws, the
     * exception is logged and super.finalize is not reached.
     */
    @Override
    protected void finalize() throws Throwable{

        try {
            CifraEventBroadcaster.getInstance().deleteObserver(this);
            super.finalize();
        } catch (Exception ex) {
            LoginController.logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Stores the activity before the task starts, because onPreExecute and later dialogs read the
     * field. The thread-pool executor lets the polling loop run alongside other AsyncTasks instead
     * of queuing behind them on the serial executor.
     */
    public void startLogin(Activity activity) {

        try {
            this.activity = activity;
            new LoginWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            LoginController.logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Opened by update on usuario_nao_autenticado. With setCancelable(false), back and outside
     * touches cannot close it, so one of the three buttons must be pressed; AlertDialog dismisses
     * itself after any of them.
     */
    public void showRetryDialog(Activity activity) {

        try {

            this.activity = activity;

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setIcon(DrawableIds.dialogIcon);
            dialog.setTitle(activity.getString(ResourceIds.loginTitle));
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(ResourceIds.loginRejectedMessage));
            dialog.setPositiveButton(activity.getString(ResourceIds.retryButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.dismiss();
                        // Starts a fresh LoginWaitTask, whose constructor resets both flags before
                        // the new wait begins.
                        startLogin(activity);

                    } catch (Exception ex) {
                        LoginController.logger.error(ex.getMessage(), ex);
                    }
                }
            });

            dialog.setNeutralButton(activity.getString(ResourceIds.offlineModeButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Going offline records the state here and announces modo_offline to the
                        // other observers.
                        setState(ConnectionState.modo_offline);
                        CifraEventBroadcaster.getInstance().broadcast(EventType.modo_offline);
                        dialog.dismiss();

                    } catch (Exception ex) {
                        LoginController.logger.error(ex.getMessage(), ex);
                    }
                }
            });

            // Cancel only closes the dialog and leaves state as it was.
            dialog.setNegativeButton(activity.getString(ResourceIds.cancelButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            dialog.setIcon(DrawableIds.dialogIcon);
            dialog.setCancelable(false);
            dialog.show();

        } catch (Exception ex) {
            LoginController.logger.error(ex.getMessage(), ex);
        }

    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * Opened by update on volley_on_error_response. It has the same choices as the retry dialog
     * with a different message, but offline is the negative button here and close is the neutral
     * one.
     */
    public void showLoginFailedDialog(Activity activity) {

        try {

            this.activity = activity;

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setIcon(DrawableIds.dialogIcon);
            dialog.setTitle(activity.getString(ResourceIds.loginTitle));
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(ResourceIds.loginErrorMessage));
            dialog.setPositiveButton(activity.getString(ResourceIds.retryButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        dialog.dismiss();
                        startLogin(activity);

                    } catch (Exception ex) {
                        LoginController.logger.error(ex.getMessage(), ex);
                    }
                }
            });

            dialog.setNegativeButton(activity.getString(ResourceIds.offlineModeButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    setState(ConnectionState.modo_offline);
                    CifraEventBroadcaster.getInstance().broadcast(EventType.modo_offline);
                    dialog.dismiss();
                }
            });

            dialog.setNeutralButton(activity.getString(ResourceIds.closeButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            dialog.setIcon(DrawableIds.dialogIcon);
            dialog.setCancelable(false);
            dialog.show();

        } catch (Exception ex) {
            LoginController.logger.error(ex.getMessage(), ex);
        }
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    /**
     * In every branch state is set before loginPending is cleared, so a LoginWaitTask that leaves
     * its loop reads the final state in onPostExecute.
     */
    @Override
    public void update(Observable observable, Object o) {

        try {

            // The cast runs before the source check, so a payload that is not an ActionEvent
            // throws and is only logged by the catch below.
            ActionEvent event = (ActionEvent) o;

            if (observable instanceof CifraEventBroadcaster) {
                if (event.getType() == EventType.volley_on_error_response) {
                    this.setState(ConnectionState.desconectado);
                    // Setting loginFailed as well as clearing loginPending ends the wait; state
                    // desconectado then keeps onPostExecute from broadcasting.
                    loginFailed = true;
                    loginPending = false;
                    showLoginFailedDialog(activity);
                } else if (event.getType() == EventType.usuario_autenticado) {
                    this.setState(ConnectionState.conectado);
                    List l = event.getTargets();
                    // Expects the event's first target to be the TokenUsuario; Auth keeps it as
                    // the session that onPostExecute reads back.
                    TokenUsuario tokenUsuario = (TokenUsuario) l.get(0);
                    Auth.getInstance().setSession(tokenUsuario);
                    loginPending = false;
                } else if (event.getType() == EventType.usuario_nao_autenticado) {
                    this.setState(ConnectionState.desconectado);
                    loginPending = false;
                    showRetryDialog(activity);
                }
            }

        } catch (Exception ex) {
            LoginController.logger.error(ex.getMessage(), ex);
        }

    }

    /**
     * Wraps one login request with a progress dialog; it does no network work itself and only
     * waits for update to change the shared flags.
     */
    private class LoginWaitTask extends AsyncTask {

        private final Logger logger = Logger.getLogger(LoginWaitTask.class);

        private androidx.appcompat.app.AlertDialog dialog;

        /**
         * Runs on the caller's thread inside startLogin, before executeOnExecutor. The flags are
         * therefore reset before the new wait starts, and a loginPending left false by an earlier
         * attempt cannot end it at once.
         */
        private LoginWaitTask() {
            loginPending = true;
            loginFailed = false;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // aguarda o término do login
            boolean waiting = true;
            while (waiting) {

                try {

                    // Checked every 50 ms. For example, an error event sets loginFailed and clears
                    // loginPending, and the next check exits; while neither event arrives, the
                    // loop keeps waiting.
                    if (!loginPending || loginFailed) {
                        waiting = false;
                    } else {
                        Thread.sleep(50);
                    }

                } catch (InterruptedException ex) {
                    // An interrupt is logged and the loop goes on, so the wait still ends only
                    // through the flags.
                    logger.error(ex.getMessage(), ex);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Object result) {

            try {

                // dialog is assigned by the Runnable posted in onPreExecute, so it stays null if
                // that Runnable threw before the dialog was shown.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                dialog = null;

                // Only usuario_autenticado sets conectado in update. The token is read back from
                // Auth, so the broadcast carries what update stored.
                if (state == ConnectionState.conectado) {
                    List targets = new ArrayList();
                    targets.add(Auth.getInstance().getTokenUsuario());
                    CifraEventBroadcaster.getInstance().broadcastList(EventType.conectado_servidor, targets);
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

        @Override
        protected void onPreExecute() {

            try {

                // runOnUiThread runs the block at once on the UI thread and posts it otherwise;
                // the progress dialog is created before the request is queued.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            dialog = CifraUtils.showCustomDialog(activity.getString(ResourceIds.loginProgressTitle), activity.getString(ResourceIds.loginProgressMessage), activity.getLayoutInflater(), activity);
                            // Queues the login for the current user with this activity; its
                            // outcome arrives later through update.
                            ControlaVolley.getInstance().enqueueLoginRequest(UserSession.getInstance().getUser(), activity);

                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                });

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }
    }
}
