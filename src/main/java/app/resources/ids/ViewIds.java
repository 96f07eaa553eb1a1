/*
 * Holds named integer values in an A series and a B series as static, non-final fields, read by
 * name elsewhere; the class is abstract only to prevent instantiation.
 */
package app.resources.ids;

public abstract class ViewIds {
    /**
     * Because they are not final, these are not compile-time constants, so they cannot be switch
     * case labels or annotation arguments, and any reassignment is seen by every later reader.
     */
    public static int viewIdA1 = 2131296691;
    public static int viewIdA2 = 2131296692;
    public static int viewIdA3 = 2131296695;
    public static int viewIdA4 = 2131296696;
    public static int viewIdA5 = 2131296702;
    public static int viewIdA6 = 2131296704;
    public static int viewIdA7 = 2131296705;
    public static int viewIdA8 = 2131296706;
    public static int viewIdA9 = 2131296707;
    public static int viewIdA10 = 2131296708;
    public static int viewIdA11 = 2131296842;
    public static int viewIdA12 = 2131296867;
    public static int viewIdA13 = 2131296883;
    public static int viewIdA14 = 2131296884;
    public static int viewIdA15 = 2131296966;
    public static int viewIdA16 = 2131296967;
    public static int viewIdA17 = 2131296969;
    public static int viewIdA18 = 2131296970;
    public static int viewIdA19 = 2131296971;
    public static int viewIdA20 = 2131296972;
    public static int viewIdA21 = 2131296973;
    public static int viewIdA22 = 2131296974;
    public static int viewIdA23 = 2131296990;
    public static int viewIdA24 = 2131297064;
    /**
     * The B series is declared after the A series, but each B value is below viewIdA1; within each
     * series the values rise with the number in the name.
     */
    public static int viewIdB1 = 2131296425;
    public static int viewIdB2 = 2131296446;
    public static int viewIdB3 = 2131296455;
    public static int viewIdB4 = 2131296464;
    public static int viewIdB5 = 2131296473;
    public static int viewIdB6 = 2131296488;
    public static int viewIdB7 = 2131296490;
    public static int viewIdB8 = 2131296491;
    public static int viewIdB9 = 2131296585;
    public static int viewIdB10 = 2131296615;
    public static int viewIdB11 = 2131296659;
    public static int viewIdB12 = 2131296660;
    public static int viewIdB13 = 2131296661;
    public static int viewIdB14 = 2131296664;
    public static int viewIdB15 = 2131296666;
    public static int viewIdB16 = 2131296667;
    public static int viewIdB17 = 2131296669;
    public static int viewIdB18 = 2131296676;
    public static int viewIdB19 = 2131296681;
    public static int viewIdB20 = 2131296683;
    public static int viewIdB21 = 2131296684;
    public static int viewIdB22 = 2131296685;
    public static int viewIdB23 = 2131296686;
    public static int viewIdB24 = 2131296688;
    public static int viewIdB25 = 2131296689;
    public static int viewIdB26 = 2131296690;
}
