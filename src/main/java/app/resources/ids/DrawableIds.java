/*
 * Holds nine named integer values, drawable1 to drawable9, as static non-final fields that rise in
 * value with their number and are read by name elsewhere.
 */
package app.resources.ids;

public abstract class DrawableIds {
    public static int drawable1 = 2131230900;
    public static int drawable2 = 2131230965;
    public static int drawable3 = 2131230967;
    public static int drawable4 = 2131230978;
    public static int drawable5 = 2131230979;
    public static int drawable6 = 2131230980;
    public static int drawable7 = 2131230989;
    public static int drawable8 = 2131230992;
    public static int drawable9 = 2131231014;
}
