/*
 * Text view that applies a second asset font, cached statically once the first instance loads it,
 * and enlarges the text when CifraUtils reports a non-standard density.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.CifraUtils;

/*
 * Responsável por colocar a fonte no TextView Vantagem
 */
public class CustomTextViewVantagem extends AppCompatTextView {
    public static Typeface vantagemTypeface;

    public CustomTextViewVantagem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (vantagemTypeface == null) {
            // Loaded only while the static field is null; every later instance reuses the same
            // Typeface object.
            vantagemTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CocogooseProThin.ttf");
        }

        if (CifraUtils.isNonStandardDensity(context)){
            setTypeface(vantagemTypeface);
            // The two-argument constructor uses 16sp and keeps the regular style, while the styled
            // constructor below uses 20sp with bold.
            setTextSize(16);
        } else {
            setTypeface(vantagemTypeface);
        }
    }

    public CustomTextViewVantagem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (vantagemTypeface == null) {
            vantagemTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CocogooseProThin.ttf");
        }

        if (CifraUtils.isNonStandardDensity(context)){
            setTypeface(vantagemTypeface, Typeface.BOLD);
            setTextSize(20);
        } else {
            setTypeface(vantagemTypeface);
        }
    }
}
