/*
 * Holds named integer values layoutA1 to layoutA21 for other code to read by name; the class is
 * abstract only to prevent instantiation.
 */
package app.resources.ids;

public abstract class LayoutIds {
    /**
     * Values rise with the number in each name. Because they are static but not final, they cannot
     * be switch case labels and can be reassigned at runtime.
     */
    public static int layoutA1 = 2131492908;
    public static int layoutA2 = 2131492919;
    public static int layoutA3 = 2131492920;
    public static int layoutA4 = 2131492921;
    public static int layoutA5 = 2131492962;
    public static int layoutA6 = 2131492963;
    public static int layoutA7 = 2131492964;
    public static int layoutA8 = 2131492966;
    public static int layoutA9 = 2131492967;
    public static int layoutA10 = 2131492968;
    public static int layoutA11 = 2131492977;
    public static int layoutA12 = 2131492978;
    public static int layoutA13 = 2131492979;
    public static int layoutA14 = 2131492981;
    public static int layoutA15 = 2131492983;
    public static int layoutA16 = 2131492986;
    public static int layoutA17 = 2131492987;
    public static int layoutA18 = 2131492992;
    public static int layoutA19 = 2131492993;
    public static int layoutA20 = 2131492999;
    public static int layoutA21 = 2131493000;
}
