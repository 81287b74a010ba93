/*
 * Scroll view that detects horizontal flings and broadcasts them as swipe events through
 * CifraEventBroadcaster while scrolling as usual. Each touch goes to a GestureDetector before
 * ScrollView handles it. Flings that start in a bottom band are ignored; the band is an ad height
 * set by the caller plus the visible bottom views of the attached VisualizadorActivity.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.gardetix.VisualizadorActivity;

import enums.EventType;
import app.core.CifraUtils;

/**
 * Classe que estende o ScrollView e cuida dos gestos de swipe.
 */
public class GestureScrollView extends ScrollView {
    private GestureDetector mGestureDetector;
    private VisualizadorActivity visualizadorActivity;
    /**
     * Height in pixels excluded from swipes at the bottom; it stays 0 until setTamanhoAdView is
     * called.
     */
    private int adViewHeight;

    public GestureScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new SwipeGestureListener());
        adViewHeight = 0;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Intercept also feeds the detector, so gestures over child views are tracked. Its result
        // is ignored and the interception decision is left to ScrollView.
        mGestureDetector.onTouchEvent(e);
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public void setTamanhoAdView(int adViewHeight) {
        this.adViewHeight = adViewHeight;
    }

    public void setVisualizadorActivity(VisualizadorActivity visualizadorActivity) {
        this.visualizadorActivity = visualizadorActivity;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // If setVisualizadorActivity was never called, the accessors below throw, and the
                // catch returns false, so no swipe is reported.
                int adViewHeight =
                        GestureScrollView.this.adViewHeight;
                // Soma a altura das views exibidas na parte inferior da tela,
                // onde o gesto é ignorado.
                if (GestureScrollView.this.visualizadorActivity.getBottomLayout().isShown()) {
                    adViewHeight += CifraUtils.dpToPx(150) - 50;
                }
                if (GestureScrollView.this.visualizadorActivity.getBackButton().isShown()) {
                    adViewHeight += 50;
                }
                if (GestureScrollView.this.visualizadorActivity.getChordContainer().isShown()) {
                    adViewHeight +=
                            GestureScrollView.this.visualizadorActivity.getChordContainer().getLayoutParams().height;
                }

                // Example: a 1000-pixel view with a 100-pixel ad and only the back button shown
                // gives a 150-pixel band, so a fling starting below y = 850 is ignored.
                if (GestureScrollView.this.getHeight() - adViewHeight < e1.getY()) {
                    return false;
                }

                if (e2 == null) {
                    return false;
                }

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Horizontal wins only when strictly larger; a horizontal fling that misses the
                // thresholds returns false without the vertical check.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Needs more than 150 pixels of travel and more than 100 pixels per second.
                    // For example, diffX = -200, diffY = 40 and velocityX = -300 broadcasts
                    // onSwipeLeft.
                    if (Math.abs(diffX) > 150 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {

                            GestureScrollView.this.smoothScrollBy(0, 0);
                            CifraEventBroadcaster.getInstance().broadcast(EventType.onSwipeRight);
                        } else {
                            GestureScrollView.this.smoothScrollBy(0, 0);
                            CifraEventBroadcaster.getInstance().broadcast(EventType.onSwipeLeft);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                // Vertical flings past the same thresholds are reported as handled without
                // broadcasting anything.
                if (Math.abs(diffY) > 150 && Math.abs(velocityY) > 100) {
                    // TODO: PORQUE ISSO NAO FAZ NADA????
                    if (diffY > 0) {
                        GestureScrollView.this.smoothScrollBy(0, 0);
                    } else {
                        GestureScrollView.this.smoothScrollBy(0, 0);
                    }
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
    }
}
