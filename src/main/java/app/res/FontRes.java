/*
 * Holds the single font resource id in a public, non-final field.
 */
package app.res;

/**
 * Font resource ids.
 */
public abstract class FontRes {
    public static int roboto_mono = R.font.roboto_mono;
}
