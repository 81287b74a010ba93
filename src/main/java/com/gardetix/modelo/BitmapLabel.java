/*
 * Pairs a Bitmap with a text label, both stored as passed; only getters are public.
 */
package com.gardetix.modelo;

import android.graphics.Bitmap;

public class BitmapLabel
{
    Bitmap bitmap;
    String label;

    public BitmapLabel(Bitmap image, String label)
    {
        bitmap = image;
        this.label = label;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public String getLabel()
    {
        return label;
    }
}
