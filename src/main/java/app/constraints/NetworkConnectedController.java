/*
 * Ties the CONNECTED network requirement of a work spec to the shared network-state tracker and
 * decides from each NetworkState whether that requirement is unmet.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import e3.WorkSpec;

import a3.NetworkState;

import w2.NetworkType;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class NetworkConnectedController extends ConstraintController<NetworkState> {
    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isConstrainedValue(NetworkState state) {
        // From SDK 26 a network must be both connected and validated to pass, while older releases
        // test only isConnected.
        return Build.VERSION.SDK_INT >= 26 ? !state.isConnected() || !state.isValidated() : !state.isConnected();
    }
}
