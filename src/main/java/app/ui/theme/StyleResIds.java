/*
 * Exposes three mutable, non-final int values that other code reads statically by name.
 */
package app.ui.theme;

public abstract class StyleResIds {
    public static int styleResA = 2131886463;
    public static int styleResB = 2131886735;
    public static int styleResC = 2131886736;
}
