/*
 * Links a work spec's storage-not-low requirement, read from its constraints, to the storage
 * tracker obtained from ConstraintTrackers.
 */
package app.constraints;

import android.content.Context;

import e3.WorkSpec;

import g3.TaskExecutor;

import c3.ConstraintTrackers;

public class StorageNotLowController extends ConstraintController<Boolean> {
    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean readConstraint(WorkSpec workSpec) {
        return workSpec.constraints.requiresStorageNotLow();
    }

    @Override
    boolean isConstrainedValue(Boolean value) {
        // A false reading from the tracker counts as constrained, and true lets the requirement
        // pass.
        return !value;
    }
}
