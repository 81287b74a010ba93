// Stand-in for ShowcaseView's PointTarget (see Target): a fixed point on the screen.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public class PointTarget implements Target {
    private final Point point;

    public PointTarget(int x, int y) {
        point = new Point(x, y);
    }

    @Override
    public Point getPoint() {
        return point;
    }
}
