/*
 * Moves a VisualizadorActivity's lyrics view down one pixel per timer tick on the UI thread while
 * autoplay is on, and shuts the timer down once autoplay is off or the text has reached its end.
 * At the end it posts the stop action and, when allowed, the next action held by its ScrollTask.
 */
package com.gardetix;

import com.gardetix.modelo.AppEdition;

import app.core.AppPreferences;

import enums.AccessLevel;

class ScrollRunnable
        implements Runnable {
    final ScrollTask scrollTask;

    ScrollRunnable(ScrollTask scrollTask) {
        this.scrollTask = scrollTask;
    }

    @Override
    public void run() {
        try {
            // With autoplay off, cancel stops further ticks and purge drops cancelled tasks from
            // the timer's queue, then null is stored through setScrollTimer and nothing scrolls.
            if (!VisualizadorActivity.isAutoplay(this.scrollTask.activity)) {
                if (VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity) != null) {
                    VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity).cancel();
                    VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity).purge();
                }
                VisualizadorActivity.setScrollTimer(this.scrollTask.activity, null);
                return;
            } else if (VisualizadorActivity.getLyricsScroll(this.scrollTask.activity).getScrollY() < Math.max(0, VisualizadorActivity.getLyricsScroll(this.scrollTask.activity).getChildAt(0).getMeasuredHeight() -
                    VisualizadorActivity.getLyricsScroll(this.scrollTask.activity).getHeight())) {
                // The scroll limit is the child height minus the viewport height, floored at 0.
                // For example, 2000 px of text in an 800 px view stops at 1200, and text shorter
                // than the view reaches the end branch on the first tick.
                VisualizadorActivity.getLyricsScroll(this.scrollTask.activity).scrollBy(0, 1);
                return;
            } else {
                if (VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity) != null) {
                    VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity).cancel();
                    VisualizadorActivity.getAutoScrollTimer(this.scrollTask.activity).purge();
                }
                VisualizadorActivity.setScrollTimer(this.scrollTask.activity, null);
                this.scrollTask.activity.runOnUiThread(this.scrollTask.stopAction);

                // Only FULL and LIGHT advance: FULL checks the song list and LIGHT the chord-name
                // list. The position must be below size minus one, so with 5 items positions 0 to
                // 3 move on and 4 does not.
                if (AppEdition.getInstance2().getLevel() == AccessLevel.FULL) {
                    if (VisualizadorActivity.getSongs(this.scrollTask.activity) != null
                            && (VisualizadorActivity.getPosition(this.scrollTask.activity) < (VisualizadorActivity.getSongs(this.scrollTask.activity).size() - 1))
                            && AppPreferences.isSongSkipEnabled(this.scrollTask.activity.hostActivity)) {
                        this.scrollTask.activity.runOnUiThread(this.scrollTask.nextAction);
                    }
                } else if (AppEdition.getInstance2().getLevel() == AccessLevel.LIGHT) {
                    if (VisualizadorActivity.getChordNames(this.scrollTask.activity) != null
                            && (VisualizadorActivity.getPosition(this.scrollTask.activity) < (VisualizadorActivity.getChordNames(this.scrollTask.activity).size() - 1))
                            && AppPreferences.isSongSkipEnabled(this.scrollTask.activity.hostActivity)) {
                        this.scrollTask.activity.runOnUiThread(this.scrollTask.nextAction);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged and not rethrown, and the timer is left as it is, so later ticks
            // still run.
            this.scrollTask.activity.logger.error(e.getMessage(), e);
        }
    }
}
