/*
 * Asks for the notification permission on Android 13 and later once an activity is attached, and
 * listens to the shared event broadcaster. attachActivity stores the activity, registers a
 * permission launcher on it and requests the permission straight away. The result callback does
 * nothing whether the permission is granted or denied. Building an instance registers it as an
 * observer, and update only reads the event type.
 */
package app.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class NotificationPermissionHelper implements Observer {

    private final Logger logger = Logger.getLogger(NotificationPermissionHelper.class);

    private static NotificationPermissionHelper instance = null;

    private AppCompatActivity activity;

    /**
     * Created through registerForActivityResult, which androidx allows only before the activity
     * reaches STARTED, so attachActivity has to be called early in the activity's lifecycle, for
     * example in onCreate.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * The constructor is public, so every instance, not only the one held by getInstance, adds
     * itself as an observer of the broadcaster.
     */
    public NotificationPermissionHelper() {
        try {
            CifraEventBroadcaster.getInstance().addObserver(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void requestNotificationPermission() {
        // Below API level 33 there is no runtime permission for posting notifications, so nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The system prompt is skipped when Android reports that a rationale should be
                // shown, which happens after the user has denied it once. No rationale is shown
                // here either.
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    public static NotificationPermissionHelper getInstance() {
        if (instance == null) {
            instance = new NotificationPermissionHelper();
        }

        return instance;
    }

    public void attachActivity(AppCompatActivity activity) {

        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                // Nothing to do when the permission is granted.
            } else {
                // Nothing to do when the permission is denied.
            }
        });
        // Must come after both fields are set, because the request reads the stored activity and
        // launcher.
        requestNotificationPermission();
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Data that is not an ActionEvent makes this cast throw; the exception is caught and
            // logged below.
            ActionEvent actionEvent = (ActionEvent) data;

            if (observable instanceof CifraEventBroadcaster) {
                actionEvent.getType();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }


}
