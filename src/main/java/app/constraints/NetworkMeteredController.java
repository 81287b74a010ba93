/*
 * Applies the METERED network requirement against the shared network-state tracker. Below SDK 26
 * it falls back to checking connectivity alone and logs a debug message on every such check.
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

public class NetworkMeteredController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger2.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConstrainedValue(NetworkState state) {
        if (Build.VERSION.SDK_INT < 26) {
            Logger2.get().debug(TAG, "Metered network constraint is not supported before API 26, only checking for connected state.");
            return !state.isConnected();
        } else {
            // From SDK 26 the state passes only when it is both connected and metered, so an
            // unmetered connection counts as constrained.
            return !state.isConnected() || !state.isMetered();
        }
    }
}
