// Stand-in for Google's native-ad templates (the nativetemplates sample module, not a published library).
// Shows a plain "Anúncio" label while it holds an ad.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The styles are ignored here, whereas the template applies them.
     */
    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Only a label is shown, none of the ad's own assets.
     */
    public void setNativeAd(NativeAd nativeAd) {
        removeAllViews();
        if (nativeAd != null) {
            TextView label = new TextView(getContext());
            label.setText("Anúncio");
            addView(label);
        }
    }
}
