/*
 * Applies the unmetered network requirement against the shared network-state tracker and treats a
 * metered or absent connection as constrained.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import e3.WorkSpec;

import a3.NetworkState;

import w2.NetworkType;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class NetworkUnmeteredController extends ConstraintController<NetworkState> {
    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        // TEMPORARILY_UNMETERED is handled here too, but only from SDK 30; on older releases a
        // spec asking for it does not match this controller.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED;
    }

    @Override
    boolean isConstrainedValue(NetworkState state) {
        return !state.isConnected() || state.isMetered();
    }
}
