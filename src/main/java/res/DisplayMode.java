/*
 * Holds the mipmap ids of the Facebook icon, the Google icon and the 48x48 logo in public static
 * fields, which callers may reassign.
 */
package res;

/**
 * Drawable resource ids of the sign-in providers and the logo.
 */
public abstract class DisplayMode {
    public static int facebookIcon = R.mipmap.facebook;
    public static int googleIcon = R.mipmap.google;
    public static int logo = R.mipmap.logo_48x48;
}
