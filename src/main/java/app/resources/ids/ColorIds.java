/*
 * Holds named integer values, grouped into an A series and a B series, for other code to read by
 * name; the class has no methods and no logic.
 */
package app.resources.ids;

/**
 * The class is abstract only so it cannot be instantiated; its fields are reached through the
 * class name.
 */
public abstract class ColorIds {
    /**
     * The fields are static but not final, so they are not compile-time constants: they cannot be
     * switch case labels or annotation arguments, and any code that reassigns one changes what
     * every later reader gets.
     */
    public static int colorA1 = 2131100518;
    public static int colorA2 = 2131100519;
    public static int colorA3 = 2131100520;
    public static int colorA4 = 2131100521;
    public static int colorA5 = 2131100522;
    public static int colorA6 = 2131100523;
    public static int colorA7 = 2131100524;
    public static int colorA8 = 2131100525;
    public static int colorA9 = 2131100526;
    public static int colorA10 = 2131100527;
    public static int colorA11 = 2131100528;
    public static int colorA12 = 2131100529;
    public static int colorA13 = 2131100530;
    public static int colorA14 = 2131100531;
    public static int colorA15 = 2131100532;
    public static int colorA16 = 2131100533;
    public static int colorA17 = 2131100534;
    public static int colorA18 = 2131100539;
    public static int colorA19 = 2131100540;
    public static int colorA20 = 2131100541;
    public static int colorA21 = 2131100542;
    public static int colorA22 = 2131100543;
    public static int colorA23 = 2131100548;
    public static int colorA24 = 2131100573;
    public static int colorA25 = 2131100600;
    public static int colorA26 = 2131100601;
    /**
     * colorB1 and colorB2 fall outside the ascending run of colorB3 to colorB27, so the B names
     * are not in value order; nothing here depends on that order.
     */
    public static int colorB1 = 2131099739;
    public static int colorB2 = 2131100604;
    public static int colorB3 = 2131100489;
    public static int colorB4 = 2131100490;
    public static int colorB5 = 2131100491;
    public static int colorB6 = 2131100492;
    public static int colorB7 = 2131100493;
    public static int colorB8 = 2131100494;
    public static int colorB9 = 2131100495;
    public static int colorB10 = 2131100496;
    public static int colorB11 = 2131100497;
    public static int colorB12 = 2131100498;
    public static int colorB13 = 2131100499;
    public static int colorB14 = 2131100500;
    public static int colorB15 = 2131100501;
    public static int colorB16 = 2131100502;
    public static int colorB17 = 2131100503;
    public static int colorB18 = 2131100504;
    public static int colorB19 = 2131100505;
    public static int colorB20 = 2131100506;
    public static int colorB21 = 2131100507;
    public static int colorB22 = 2131100508;
    public static int colorB23 = 2131100509;
    public static int colorB24 = 2131100510;
    public static int colorB25 = 2131100511;
    public static int colorB26 = 2131100514;
    public static int colorB27 = 2131100515;
}
