/*
 * Text view that applies a font loaded once from the app assets and cached in a static field
 * shared by every instance. It enlarges the text on screens where CifraUtils reports a
 * non-standard density.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.CifraUtils;

/**
 * Classe responsável por alterar a fonte dos "textos" do app
 * e o tamanho dos textos em determinadas telas.
 */
public class CustomTextView extends AppCompatTextView {
    public static Typeface typeface;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
        }

        if (CifraUtils.isNonStandardDensity(context)){
            setTypeface(typeface);
            // setTextSize with a single argument uses scaled pixels, so this is 20sp.
            setTextSize(20);
        } else {
            setTypeface(typeface);
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/san_francisco.otf");
        }

        if (CifraUtils.isNonStandardDensity(context)){
            // Unlike the two-argument constructor, this one also asks for a bold style on
            // non-standard density.
            setTypeface(typeface, Typeface.BOLD);
            setTextSize(20);
        } else {
            setTypeface(typeface);
        }
    }
}
