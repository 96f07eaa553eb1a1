/*
 * Holds named integer values in an A series and a B series, read by name elsewhere; the class is
 * abstract only so it cannot be instantiated.
 */
package app.resources.ids;

public abstract class StringIds {
    /**
     * These fields are static and non-final, so none of them is a compile-time constant: they
     * cannot serve as switch case labels or annotation arguments, and a reassignment changes what
     * every later reader sees.
     */
    public static int stringA1 = 2131821133;
    public static int stringA2 = 2131821134;
    public static int stringA3 = 2131821135;
    public static int stringA4 = 2131821136;
    public static int stringA5 = 2131821137;
    public static int stringA6 = 2131821139;
    public static int stringA7 = 2131821141;
    public static int stringA8 = 2131821145;
    public static int stringA9 = 2131821146;
    public static int stringA10 = 2131821147;
    public static int stringA11 = 2131821148;
    public static int stringA12 = 2131821149;
    public static int stringA13 = 2131821150;
    public static int stringA14 = 2131821151;
    public static int stringA15 = 2131821152;
    public static int stringA16 = 2131821153;
    public static int stringA17 = 2131821154;
    public static int stringA18 = 2131821217;
    public static int stringA19 = 2131821300;
    /**
     * The B series is declared after the A series, yet every B value is lower than stringA1;
     * within each series the values rise with the number in the name.
     */
    public static int stringB1 = 2131820647;
    public static int stringB2 = 2131820737;
    public static int stringB3 = 2131820738;
    public static int stringB4 = 2131820739;
    public static int stringB5 = 2131820742;
    public static int stringB6 = 2131820801;
    public static int stringB7 = 2131820815;
    public static int stringB8 = 2131821075;
    public static int stringB9 = 2131821076;
    public static int stringB10 = 2131821077;
    public static int stringB11 = 2131821110;
    public static int stringB12 = 2131821111;
    public static int stringB13 = 2131821112;
    public static int stringB14 = 2131821113;
    public static int stringB15 = 2131821118;
    public static int stringB16 = 2131821119;
    public static int stringB17 = 2131821120;
    public static int stringB18 = 2131821123;
    public static int stringB19 = 2131821125;
    public static int stringB20 = 2131821126;
    public static int stringB21 = 2131821127;
    public static int stringB22 = 2131821128;
    public static int stringB23 = 2131821129;
    public static int stringB24 = 2131821130;
    public static int stringB25 = 2131821131;
    public static int stringB26 = 2131821132;
}
