/*
 * Holds named integer values in A, B and C series for other code to read by name, with no
 * behaviour of its own.
 */
package app.resources.ids;

/**
 * Abstract only to block instantiation; members are used through the class name.
 */
public abstract class DimenIds {
    /**
     * Like every field here, this is static and non-final: it is not a compile-time constant, so
     * it cannot be a switch case label or annotation argument, and any code that sees it can
     * reassign it at runtime.
     */
    public static int dimenA1 = 2131165985;
    public static int dimenA2 = 2131165986;
    public static int dimenA3 = 2131165987;
    public static int dimenA4 = 2131165988;
    public static int dimenA5 = 2131165989;
    public static int dimenA6 = 2131165990;
    public static int dimenA7 = 2131165995;
    public static int dimenA8 = 2131165996;
    public static int dimenA9 = 2131165997;
    public static int dimenA10 = 2131165998;
    public static int dimenA11 = 2131165999;
    public static int dimenA12 = 2131166000;
    public static int dimenA13 = 2131166043;
    public static int dimenA14 = 2131166044;
    public static int dimenA15 = 2131166046;
    public static int dimenA16 = 2131166050;
    public static int dimenA17 = 2131166051;
    public static int dimenA18 = 2131166052;
    public static int dimenA19 = 2131166063;
    public static int dimenA20 = 2131166064;
    public static int dimenA21 = 2131166065;
    public static int dimenA22 = 2131166066;
    public static int dimenA23 = 2131166067;
    public static int dimenA24 = 2131166068;
    public static int dimenA25 = 2131166089;
    public static int dimenA26 = 2131166091;
    /**
     * From here the B and C fields alternate in declaration, but each initialiser is a literal, so
     * the interleaving affects no value. After dimenC16, B continues alone from dimenB17 to
     * dimenB26. Within each of the A, B and C series the values rise with the number in the name.
     */
    public static int dimenB1 = 2131165295;
    public static int dimenC1 = 2131166120;
    public static int dimenB2 = 2131165305;
    public static int dimenC2 = 2131166151;
    public static int dimenB3 = 2131165320;
    public static int dimenC3 = 2131166154;
    public static int dimenB4 = 2131165321;
    public static int dimenC4 = 2131166156;
    public static int dimenB5 = 2131165327;
    public static int dimenC5 = 2131166160;
    public static int dimenB6 = 2131165362;
    public static int dimenC6 = 2131166161;
    public static int dimenB7 = 2131165363;
    public static int dimenC7 = 2131166162;
    public static int dimenB8 = 2131165366;
    public static int dimenC8 = 2131166163;
    public static int dimenB9 = 2131165367;
    public static int dimenC9 = 2131166164;
    public static int dimenB10 = 2131165368;
    public static int dimenC10 = 2131166165;
    public static int dimenB11 = 2131165428;
    public static int dimenC11 = 2131166167;
    public static int dimenB12 = 2131165430;
    public static int dimenC12 = 2131166180;
    public static int dimenB13 = 2131165432;
    public static int dimenC13 = 2131166181;
    public static int dimenB14 = 2131165433;
    public static int dimenC14 = 2131166182;
    public static int dimenB15 = 2131165639;
    public static int dimenC15 = 2131166183;
    public static int dimenB16 = 2131165821;
    public static int dimenC16 = 2131166188;
    public static int dimenB17 = 2131165884;
    public static int dimenB18 = 2131165965;
    public static int dimenB19 = 2131165966;
    public static int dimenB20 = 2131165967;
    public static int dimenB21 = 2131165973;
    public static int dimenB22 = 2131165976;
    public static int dimenB23 = 2131165981;
    public static int dimenB24 = 2131165982;
    public static int dimenB25 = 2131165983;
    public static int dimenB26 = 2131165984;
}
