/*
 * Holds four consecutive static, non-final integer values, themeAttr1 to themeAttr4, read by name.
 */
package app.resources.ids;

public abstract class ThemeAttrIds {
    public static int themeAttr1 = 2130771997;
    public static int themeAttr2 = 2130771998;
    public static int themeAttr3 = 2130771999;
    public static int themeAttr4 = 2130772000;
}
