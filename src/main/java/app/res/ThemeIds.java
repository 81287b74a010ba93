/*
 * Holds one public, non-final static int that any code can read or reassign.
 */
package app.res;

public abstract class ThemeIds {
    public static int themeTabStyle = 2132148231;
}
