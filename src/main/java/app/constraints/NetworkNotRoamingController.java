/*
 * Applies the NOT_ROAMING network requirement against the shared network-state tracker. Below SDK
 * 24 it logs a debug message on every check and tests connectivity only.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import e3.WorkSpec;

import a3.NetworkState;

import w2.Logger2;
import w2.NetworkType;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger2.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConstrainedValue(NetworkState state) {
        if (Build.VERSION.SDK_INT < 24) {
            Logger2.get().debug(TAG, "Not-roaming network constraint is not supported before API 24, only checking for connected state.");
            return !state.isConnected();
        } else {
            // From SDK 24 the state passes only when it is connected and isNotRoaming is true, so
            // a roaming connection stays constrained.
            return !state.isConnected() || !state.isNotRoaming();
        }
    }
}
