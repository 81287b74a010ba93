// Stand-in for ShowcaseView (com.github.amlcurran.showcaseview): the published 5.4.3 needs the
// pre-AndroidX support library, which no registry here serves. A point on the screen to show.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
