/*
 * Links a work spec's charging requirement, read from its constraints, to the battery-charging
 * tracker obtained from ConstraintTrackers.
 */
package app.constraints;

import android.content.Context;

import e3.WorkSpec;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class BatteryChargingController extends ConstraintController<Boolean> {
    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getBatteryChargingTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.requiresCharging();
    }

    @Override
    boolean isConstrainedValue(Boolean value) {
        // A false reading from the tracker counts as constrained, and true lets the requirement
        // pass.
        return !value;
    }
}
