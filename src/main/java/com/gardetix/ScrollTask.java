/*
 * A timer task that, on each tick from the timer's own thread, posts a ScrollRunnable to the
 * activity's UI thread, which may then post the stored stop and next actions.
 */
package com.gardetix;

import java.util.TimerTask;

class ScrollTask
        extends TimerTask {
    final VisualizadorActivity activity;
    final Runnable stopAction;
    final Runnable nextAction;

    ScrollTask(VisualizadorActivity visualizadorActivity, Runnable runnable, Runnable runnable1) {
        this.activity = visualizadorActivity;
        this.stopAction = runnable;
        this.nextAction = runnable1;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new ScrollRunnable(this));
    }
}
