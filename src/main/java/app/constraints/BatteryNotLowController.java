/*
 * Links a work spec's battery-not-low requirement, read from its constraints, to the matching
 * tracker obtained from ConstraintTrackers.
 */
package app.constraints;

import android.content.Context;

import e3.WorkSpec;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class BatteryNotLowController extends ConstraintController<Boolean> {
    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.requiresBatteryNotLow();
    }

    @Override
    boolean isConstrainedValue(Boolean value) {
        // A false reading from the tracker counts as constrained, and true lets the requirement
        // pass.
        return !value;
    }
}
