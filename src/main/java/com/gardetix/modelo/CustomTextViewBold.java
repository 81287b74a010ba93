/*
 * Plain TextView that always renders in bold. It uses a font loaded from the assets on first
 * construction and reused by all later instances through a static field.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Classe responsável por deixar o texto em negrito.
 */
public class CustomTextViewBold extends TextView {
    public static Typeface boldTypeface;

    public CustomTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
        }
        // Passing Typeface.BOLD lets the platform synthesize bold when the loaded font has no bold
        // face.
        setTypeface(boldTypeface, Typeface.BOLD);
    }

    public CustomTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
        }
        setTypeface(boldTypeface, Typeface.BOLD);
    }
}
