// Stand-in for ShowcaseView (com.github.amlcurran.showcaseview): the published 5.4.3 needs the
// pre-AndroidX support library, which no registry here serves. A plain overlay over the activity
// with a marker at the target, the title, the text and a button that runs the given listener.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
    private final TextView title;
    private final TextView text;
    private final Button button;
    private final View marker;
    private Target target;

    ShowcaseView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        marker = new View(activity);
        marker.setBackgroundColor(Color.YELLOW);
        addView(marker, new LayoutParams(60, 60));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        button = new Button(activity);
        button.setText("OK");
        button.setOnClickListener(v -> hide());
        box.addView(title);
        box.addView(text);
        box.addView(button);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (target != null) {
            Point point = target.getPoint();
            // A yellow 60-pixel square centred on the target stands in for the library's showcase
            // highlight.
            marker.layout(point.x - 30, point.y - 30, point.x + 30, point.y + 30);
        }
    }

    public void setHideOnTouchOutside(boolean hideOnTouchOutside) {
        setOnClickListener(hideOnTouchOutside ? v -> hide() : null);
    }

    public void overrideButtonClick(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final ShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new ShowcaseView(activity);
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            view.title.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.text.setText(text);
            return this;
        }

        /**
         * This does nothing here; the library switches to its material look.
         */
        public Builder withMaterialShowcase() {
            return this;
        }

        public ShowcaseView build() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
