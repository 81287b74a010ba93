/*
 * Holds public static ints and int arrays in an abstract class with no methods. None is final, so
 * any code may reassign them, and the three mode fields start at zero.
 */
package app.res;

public abstract class AttrIds {
    public static int tabFixedMode;
    public static int tabScrollMode;
    public static int tabFillMode;

    public static int tabIndexTwo = 3;
    public static int tabIndexThree = 4;
    public static int tabIndexSix = 6;
    public static int tabIndexSeven = 7;
    public static int tabIndexEight = 8;

    public static int[] tabAttrs = { 2130969755 };
    public static int[] tabTextAttrs = { 16842828 };
    public static int[] tabIndicatorAttrs = { 2130969825, 2130969826, 2130969827, 2130969828,
            2130969829, 2130969830, 2130969831, 2130969832, 2130969833,
            2130969834 };
}
