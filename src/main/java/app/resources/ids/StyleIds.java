/*
 * Holds named integer values styleA1 to styleA26 as static, non-final fields read by name, so they
 * are not compile-time constants.
 */
package app.resources.ids;

public abstract class StyleIds {
    public static int styleA1 = 2131886407;
    public static int styleA2 = 2131886420;
    public static int styleA3 = 2131886909;
    /**
     * styleA4 is lower than styleA3, and styleA15 is lower than styleA14, so name order differs
     * from value order here; nothing in the class depends on either order.
     */
    public static int styleA4 = 2131886763;
    public static int styleA5 = 2131887040;
    public static int styleA6 = 2131887047;
    public static int styleA7 = 2131887048;
    public static int styleA8 = 2131887113;
    public static int styleA9 = 2131887162;
    public static int styleA10 = 2131887215;
    public static int styleA11 = 2131887262;
    public static int styleA12 = 2131887270;
    public static int styleA13 = 2131887282;
    public static int styleA14 = 2131887288;
    public static int styleA15 = 2131887284;
    public static int styleA16 = 2131887294;
    public static int styleA17 = 2131887295;
    public static int styleA18 = 2131887301;
    public static int styleA19 = 2131887302;
    public static int styleA20 = 2131887303;
    public static int styleA21 = 2131887327;
    public static int styleA22 = 2131887338;
    public static int styleA23 = 2131887340;
    public static int styleA24 = 2131887362;
    public static int styleA25 = 2131887370;
    public static int styleA26 = 2131887374;
}
