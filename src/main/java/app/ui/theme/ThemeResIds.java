/*
 * Holds 509 public static int values in named groups that other code reads by field name. Each
 * group is an unsuffixed field plus digit-suffixed ones: the lowercase groups and uppercase A to O
 * run to 8, while uppercase P to Z stop at 7. None is final, so none is a compile-time constant:
 * reads see the current value, any class can overwrite one, and none can be a switch case label.
 * No value repeats. Sorted, they run lowercase unsuffixed, uppercase unsuffixed, lowercase 0,
 * uppercase 0, and so on alternating, ending with uppercase 8.
 */
package app.ui.theme;

public abstract class ThemeResIds {
    /**
     * The A group climbs from 2131820610 to 2131821449. In every group here the unsuffixed field
     * is the smallest and each higher digit holds a larger value, so sorting a group by value
     * matches its suffix order.
     */
    public static int themeResA = 2131820610;
    public static int themeResA0 = 2131820714;
    public static int themeResA1 = 2131820804;
    public static int themeResA2 = 2131820862;
    public static int themeResA3 = 2131820954;
    public static int themeResA4 = 2131821037;
    public static int themeResA5 = 2131821240;
    public static int themeResA6 = 2131821326;
    public static int themeResA7 = 2131821386;
    public static int themeResA8 = 2131821449;

    /**
     * Every B field sits exactly one above the A field with the same suffix except B7, which is
     * 2131821388 against A7's 2131821386, so no group can be derived from another by a fixed
     * offset.
     */
    public static int themeResB = 2131820611;
    public static int themeResB0 = 2131820715;
    public static int themeResB1 = 2131820805;
    public static int themeResB2 = 2131820863;
    public static int themeResB3 = 2131820955;
    public static int themeResB4 = 2131821038;
    public static int themeResB5 = 2131821241;
    public static int themeResB6 = 2131821327;
    public static int themeResB7 = 2131821388;
    public static int themeResB8 = 2131821450;

    /**
     * C and C1 are one above B and B1, but C0 is 2131820717, two above B0, so steps between
     * neighbouring groups vary by suffix.
     */
    public static int themeResC = 2131820612;
    public static int themeResC0 = 2131820717;
    public static int themeResC1 = 2131820806;
    public static int themeResC2 = 2131820864;
    public static int themeResC3 = 2131820956;
    public static int themeResC4 = 2131821039;
    public static int themeResC5 = 2131821242;
    public static int themeResC6 = 2131821328;
    public static int themeResC7 = 2131821389;
    public static int themeResC8 = 2131821451;

    /**
     * D3 is 2131820959, three above C3 at 2131820956, while the unsuffixed fields keep stepping by
     * one from A up to P.
     */
    public static int themeResD = 2131820613;
    public static int themeResD0 = 2131820718;
    public static int themeResD1 = 2131820807;
    public static int themeResD2 = 2131820865;
    public static int themeResD3 = 2131820959;
    public static int themeResD4 = 2131821040;
    public static int themeResD5 = 2131821243;
    public static int themeResD6 = 2131821329;
    public static int themeResD7 = 2131821390;
    public static int themeResD8 = 2131821452;

    /**
     * Every E field is exactly one above its D counterpart, from E (2131820614 against 2131820613)
     * through E8 (2131821453 against 2131821452).
     */
    public static int themeResE = 2131820614;
    public static int themeResE0 = 2131820719;
    public static int themeResE1 = 2131820808;
    public static int themeResE2 = 2131820866;
    public static int themeResE3 = 2131820960;
    public static int themeResE4 = 2131821041;
    public static int themeResE5 = 2131821244;
    public static int themeResE6 = 2131821330;
    public static int themeResE7 = 2131821391;
    public static int themeResE8 = 2131821453;

    /**
     * F0 and F3 each jump six above E0 and E3 (2131820725 against 2131820719, 2131820966 against
     * 2131820960), and F6 jumps two above E6.
     */
    public static int themeResF = 2131820615;
    public static int themeResF0 = 2131820725;
    public static int themeResF1 = 2131820809;
    public static int themeResF2 = 2131820867;
    public static int themeResF3 = 2131820966;
    public static int themeResF4 = 2131821042;
    public static int themeResF5 = 2131821245;
    public static int themeResF6 = 2131821332;
    public static int themeResF7 = 2131821392;
    public static int themeResF8 = 2131821454;

    /**
     * G4 at 2131821043 is one above F4, and after it the uppercase 4 column opens a gap of 47 to
     * H4.
     */
    public static int themeResG = 2131820616;
    public static int themeResG0 = 2131820729;
    public static int themeResG1 = 2131820810;
    public static int themeResG2 = 2131820868;
    public static int themeResG3 = 2131820968;
    public static int themeResG4 = 2131821043;
    public static int themeResG5 = 2131821246;
    public static int themeResG6 = 2131821333;
    public static int themeResG7 = 2131821393;
    public static int themeResG8 = 2131821455;

    /**
     * H4 is 2131821090, 47 above G4; within a column only the uppercase 4 column has steps this
     * wide, reaching 69 between L4 and M4.
     */
    public static int themeResH = 2131820617;
    public static int themeResH0 = 2131820731;
    public static int themeResH1 = 2131820811;
    public static int themeResH2 = 2131820869;
    public static int themeResH3 = 2131820969;
    public static int themeResH4 = 2131821090;
    public static int themeResH5 = 2131821247;
    public static int themeResH6 = 2131821335;
    public static int themeResH7 = 2131821394;
    public static int themeResH8 = 2131821456;

    public static int themeResI = 2131820618;
    public static int themeResI0 = 2131820732;
    public static int themeResI1 = 2131820812;
    public static int themeResI2 = 2131820870;
    public static int themeResI3 = 2131820971;
    public static int themeResI4 = 2131821091;
    public static int themeResI5 = 2131821248;
    public static int themeResI6 = 2131821337;
    public static int themeResI7 = 2131821395;
    public static int themeResI8 = 2131821457;

    /**
     * J3 at 2131820973 is again two above I3, while J6 at 2131821338 returns to one above I6.
     */
    public static int themeResJ = 2131820619;
    public static int themeResJ0 = 2131820733;
    public static int themeResJ1 = 2131820813;
    public static int themeResJ2 = 2131820871;
    public static int themeResJ3 = 2131820973;
    public static int themeResJ4 = 2131821092;
    public static int themeResJ5 = 2131821249;
    public static int themeResJ6 = 2131821338;
    public static int themeResJ7 = 2131821396;
    public static int themeResJ8 = 2131821458;

    /**
     * K0 is two above J0 (2131820735 against 2131820733), while K1 and K2 are one above J1 and J2.
     */
    public static int themeResK = 2131820620;
    public static int themeResK0 = 2131820735;
    public static int themeResK1 = 2131820814;
    public static int themeResK2 = 2131820872;
    public static int themeResK3 = 2131820974;
    public static int themeResK4 = 2131821093;
    public static int themeResK5 = 2131821250;
    public static int themeResK6 = 2131821339;
    public static int themeResK7 = 2131821397;
    public static int themeResK8 = 2131821459;

    /**
     * L1 (2131820816) is two above K1 and L4 (2131821098) is five above K4; every other L field is
     * one above K's.
     */
    public static int themeResL = 2131820621;
    public static int themeResL0 = 2131820736;
    public static int themeResL1 = 2131820816;
    public static int themeResL2 = 2131820873;
    public static int themeResL3 = 2131820975;
    public static int themeResL4 = 2131821098;
    public static int themeResL5 = 2131821251;
    public static int themeResL6 = 2131821340;
    public static int themeResL7 = 2131821398;
    public static int themeResL8 = 2131821460;

    /**
     * M4 at 2131821167 sits 69 above L4, the widest step between neighbouring letters of one case
     * anywhere in the table, and M0 is nine above L0.
     */
    public static int themeResM = 2131820622;
    public static int themeResM0 = 2131820745;
    public static int themeResM1 = 2131820817;
    public static int themeResM2 = 2131820874;
    public static int themeResM3 = 2131820976;
    public static int themeResM4 = 2131821167;
    public static int themeResM5 = 2131821252;
    public static int themeResM6 = 2131821341;
    public static int themeResM7 = 2131821399;
    public static int themeResM8 = 2131821461;

    /**
     * N5 (2131821255) is three above M5, which ends the single steps the 5 column keeps from A5
     * through M5.
     */
    public static int themeResN = 2131820623;
    public static int themeResN0 = 2131820746;
    public static int themeResN1 = 2131820818;
    public static int themeResN2 = 2131820875;
    public static int themeResN3 = 2131820977;
    public static int themeResN4 = 2131821168;
    public static int themeResN5 = 2131821255;
    public static int themeResN6 = 2131821342;
    public static int themeResN7 = 2131821400;
    public static int themeResN8 = 2131821462;

    /**
     * O8 at 2131821463 is the largest value in the table, and it closes the uppercase 8 column,
     * which runs in single steps from A8 at 2131821449; no later uppercase group has an 8 field.
     */
    public static int themeResO = 2131820624;
    public static int themeResO0 = 2131820754;
    public static int themeResO1 = 2131820819;
    public static int themeResO2 = 2131820876;
    public static int themeResO3 = 2131820978;
    public static int themeResO4 = 2131821169;
    public static int themeResO5 = 2131821257;
    public static int themeResO6 = 2131821343;
    public static int themeResO7 = 2131821401;
    public static int themeResO8 = 2131821463;

    /**
     * From P onward the uppercase groups end at suffix 7, so a reference to P8 through Z8 will not
     * compile. P (2131820625) ends the single-step unsuffixed run from A.
     */
    public static int themeResP = 2131820625;
    public static int themeResP0 = 2131820759;
    public static int themeResP1 = 2131820821;
    public static int themeResP2 = 2131820877;
    public static int themeResP3 = 2131820979;
    public static int themeResP4 = 2131821170;
    public static int themeResP5 = 2131821259;
    public static int themeResP6 = 2131821344;
    public static int themeResP7 = 2131821402;

    /**
     * Q is 2131820627, two above P; this is the only gap in the uppercase unsuffixed run from A at
     * 2131820610 to Z at 2131820636.
     */
    public static int themeResQ = 2131820627;
    public static int themeResQ0 = 2131820760;
    public static int themeResQ1 = 2131820822;
    public static int themeResQ2 = 2131820879;
    public static int themeResQ3 = 2131820980;
    public static int themeResQ4 = 2131821171;
    public static int themeResQ5 = 2131821260;
    public static int themeResQ6 = 2131821345;
    public static int themeResQ7 = 2131821403;

    /**
     * Every R field is one above its Q counterpart, from R (2131820628) to R7 (2131821404).
     */
    public static int themeResR = 2131820628;
    public static int themeResR0 = 2131820761;
    public static int themeResR1 = 2131820823;
    public static int themeResR2 = 2131820880;
    public static int themeResR3 = 2131820981;
    public static int themeResR4 = 2131821172;
    public static int themeResR5 = 2131821261;
    public static int themeResR6 = 2131821346;
    public static int themeResR7 = 2131821404;

    /**
     * S3 and S5 each sit two above R3 and R5 (2131820983, 2131821263); the other S fields are one
     * above R's.
     */
    public static int themeResS = 2131820629;
    public static int themeResS0 = 2131820762;
    public static int themeResS1 = 2131820824;
    public static int themeResS2 = 2131820881;
    public static int themeResS3 = 2131820983;
    public static int themeResS4 = 2131821173;
    public static int themeResS5 = 2131821263;
    public static int themeResS6 = 2131821347;
    public static int themeResS7 = 2131821405;

    /**
     * T6 is four above S6 and T7 three above S7 (2131821351 and 2131821408), the widest steps
     * within the uppercase 6 and 7 columns.
     */
    public static int themeResT = 2131820630;
    public static int themeResT0 = 2131820763;
    public static int themeResT1 = 2131820825;
    public static int themeResT2 = 2131820882;
    public static int themeResT3 = 2131820985;
    public static int themeResT4 = 2131821174;
    public static int themeResT5 = 2131821264;
    public static int themeResT6 = 2131821351;
    public static int themeResT7 = 2131821408;

    /**
     * Every U field is one above the T field with the same suffix.
     */
    public static int themeResU = 2131820631;
    public static int themeResU0 = 2131820764;
    public static int themeResU1 = 2131820826;
    public static int themeResU2 = 2131820883;
    public static int themeResU3 = 2131820986;
    public static int themeResU4 = 2131821175;
    public static int themeResU5 = 2131821265;
    public static int themeResU6 = 2131821352;
    public static int themeResU7 = 2131821409;

    /**
     * Every V field is likewise one above U's, ending with V7 at 2131821410.
     */
    public static int themeResV = 2131820632;
    public static int themeResV0 = 2131820765;
    public static int themeResV1 = 2131820827;
    public static int themeResV2 = 2131820884;
    public static int themeResV3 = 2131820987;
    public static int themeResV4 = 2131821176;
    public static int themeResV5 = 2131821266;
    public static int themeResV6 = 2131821353;
    public static int themeResV7 = 2131821410;

    /**
     * W3 (2131820990) is three above V3 and W6 two above V6; the other W fields step by one.
     */
    public static int themeResW = 2131820633;
    public static int themeResW0 = 2131820766;
    public static int themeResW1 = 2131820828;
    public static int themeResW2 = 2131820885;
    public static int themeResW3 = 2131820990;
    public static int themeResW4 = 2131821177;
    public static int themeResW5 = 2131821267;
    public static int themeResW6 = 2131821355;
    public static int themeResW7 = 2131821411;

    /**
     * X7 at 2131821413 is two above W7, and the other X fields are one above W's.
     */
    public static int themeResX = 2131820634;
    public static int themeResX0 = 2131820767;
    public static int themeResX1 = 2131820829;
    public static int themeResX2 = 2131820886;
    public static int themeResX3 = 2131820991;
    public static int themeResX4 = 2131821178;
    public static int themeResX5 = 2131821268;
    public static int themeResX6 = 2131821356;
    public static int themeResX7 = 2131821413;

    /**
     * Y4 (2131821181) is three above X4, and the rest of Y is one above X.
     */
    public static int themeResY = 2131820635;
    public static int themeResY0 = 2131820768;
    public static int themeResY1 = 2131820830;
    public static int themeResY2 = 2131820887;
    public static int themeResY3 = 2131820992;
    public static int themeResY4 = 2131821181;
    public static int themeResY5 = 2131821269;
    public static int themeResY6 = 2131821357;
    public static int themeResY7 = 2131821414;

    /**
     * Each Z value is the top of its uppercase column, and Z (2131820636) sits one below lowercase
     * A0 at 2131820637, where the lowercase 0 column begins.
     */
    public static int themeResZ = 2131820636;
    public static int themeResZ0 = 2131820770;
    public static int themeResZ1 = 2131820831;
    public static int themeResZ2 = 2131820888;
    public static int themeResZ3 = 2131820993;
    public static int themeResZ4 = 2131821182;
    public static int themeResZ5 = 2131821270;
    public static int themeResZ6 = 2131821359;
    public static int themeResZ7 = 2131821415;

    /**
     * The lowercase groups run from A to Z with suffixes 0 to 8 each, and themeResLowerA at
     * 2131820571 is the smallest value in the whole table.
     */
    public static int themeResLowerA = 2131820571;
    public static int themeResLowerA0 = 2131820637;
    public static int themeResLowerA1 = 2131820772;
    public static int themeResLowerA2 = 2131820832;
    public static int themeResLowerA3 = 2131820889;
    public static int themeResLowerA4 = 2131820994;
    public static int themeResLowerA5 = 2131821187;
    public static int themeResLowerA6 = 2131821272;
    public static int themeResLowerA7 = 2131821360;
    public static int themeResLowerA8 = 2131821416;

    /**
     * LowerB is two above LowerA, LowerB5 three above LowerA5 and LowerB6 four above LowerA6; its
     * other fields step by one.
     */
    public static int themeResLowerB = 2131820573;
    public static int themeResLowerB0 = 2131820638;
    public static int themeResLowerB1 = 2131820773;
    public static int themeResLowerB2 = 2131820833;
    public static int themeResLowerB3 = 2131820890;
    public static int themeResLowerB4 = 2131820995;
    public static int themeResLowerB5 = 2131821190;
    public static int themeResLowerB6 = 2131821276;
    public static int themeResLowerB7 = 2131821361;
    public static int themeResLowerB8 = 2131821417;

    /**
     * LowerC2 (2131820837) sits four above LowerB2, the widest step in the lowercase 2 column, and
     * LowerC is three above LowerB.
     */
    public static int themeResLowerC = 2131820576;
    public static int themeResLowerC0 = 2131820639;
    public static int themeResLowerC1 = 2131820774;
    public static int themeResLowerC2 = 2131820837;
    public static int themeResLowerC3 = 2131820891;
    public static int themeResLowerC4 = 2131820996;
    public static int themeResLowerC5 = 2131821191;
    public static int themeResLowerC6 = 2131821277;
    public static int themeResLowerC7 = 2131821362;
    public static int themeResLowerC8 = 2131821418;

    /**
     * LowerD3 at 2131820912 is 21 above LowerC3, the widest step in the lowercase 3 column, and
     * LowerD5 (2131821202) is eleven above LowerC5.
     */
    public static int themeResLowerD = 2131820579;
    public static int themeResLowerD0 = 2131820640;
    public static int themeResLowerD1 = 2131820775;
    public static int themeResLowerD2 = 2131820838;
    public static int themeResLowerD3 = 2131820912;
    public static int themeResLowerD4 = 2131820997;
    public static int themeResLowerD5 = 2131821202;
    public static int themeResLowerD6 = 2131821278;
    public static int themeResLowerD7 = 2131821363;
    public static int themeResLowerD8 = 2131821419;

    /**
     * LowerE is two above LowerD, and every suffixed LowerE field is one above its LowerD
     * counterpart.
     */
    public static int themeResLowerE = 2131820581;
    public static int themeResLowerE0 = 2131820641;
    public static int themeResLowerE1 = 2131820776;
    public static int themeResLowerE2 = 2131820839;
    public static int themeResLowerE3 = 2131820913;
    public static int themeResLowerE4 = 2131820998;
    public static int themeResLowerE5 = 2131821203;
    public static int themeResLowerE6 = 2131821279;
    public static int themeResLowerE7 = 2131821364;
    public static int themeResLowerE8 = 2131821420;

    /**
     * LowerF5 (2131821214) is eleven above LowerE5 and LowerF8 (2131821425) five above LowerE8;
     * the rest step by one.
     */
    public static int themeResLowerF = 2131820582;
    public static int themeResLowerF0 = 2131820642;
    public static int themeResLowerF1 = 2131820777;
    public static int themeResLowerF2 = 2131820840;
    public static int themeResLowerF3 = 2131820914;
    public static int themeResLowerF4 = 2131820999;
    public static int themeResLowerF5 = 2131821214;
    public static int themeResLowerF6 = 2131821280;
    public static int themeResLowerF7 = 2131821365;
    public static int themeResLowerF8 = 2131821425;

    /**
     * LowerG is three above LowerF and LowerG2 two above LowerF2; the others, LowerG4 at
     * 2131821000 among them, are one above LowerF's.
     */
    public static int themeResLowerG = 2131820585;
    public static int themeResLowerG0 = 2131820643;
    public static int themeResLowerG1 = 2131820778;
    public static int themeResLowerG2 = 2131820842;
    public static int themeResLowerG3 = 2131820915;
    public static int themeResLowerG4 = 2131821000;
    public static int themeResLowerG5 = 2131821215;
    public static int themeResLowerG6 = 2131821281;
    public static int themeResLowerG7 = 2131821366;
    public static int themeResLowerG8 = 2131821426;

    /**
     * LowerH0 (2131820651) is eight above LowerG0, the widest step in the lowercase 0 column, and
     * LowerH1 is four above LowerG1, the widest in the lowercase 1 column.
     */
    public static int themeResLowerH = 2131820586;
    public static int themeResLowerH0 = 2131820651;
    public static int themeResLowerH1 = 2131820782;
    public static int themeResLowerH2 = 2131820843;
    public static int themeResLowerH3 = 2131820916;
    public static int themeResLowerH4 = 2131821001;
    public static int themeResLowerH5 = 2131821216;
    public static int themeResLowerH6 = 2131821282;
    public static int themeResLowerH7 = 2131821367;
    public static int themeResLowerH8 = 2131821428;

    /**
     * LowerI6 (2131821302) is 20 above LowerH6, the widest step in the lowercase 6 column, and
     * LowerI5 is two above LowerH5.
     */
    public static int themeResLowerI = 2131820587;
    public static int themeResLowerI0 = 2131820652;
    public static int themeResLowerI1 = 2131820783;
    public static int themeResLowerI2 = 2131820844;
    public static int themeResLowerI3 = 2131820917;
    public static int themeResLowerI4 = 2131821002;
    public static int themeResLowerI5 = 2131821218;
    public static int themeResLowerI6 = 2131821302;
    public static int themeResLowerI7 = 2131821368;
    public static int themeResLowerI8 = 2131821429;

    /**
     * LowerJ4 (2131821007) is five above LowerI4, LowerJ0 three above LowerI0 and LowerJ1 two
     * above LowerI1.
     */
    public static int themeResLowerJ = 2131820588;
    public static int themeResLowerJ0 = 2131820655;
    public static int themeResLowerJ1 = 2131820785;
    public static int themeResLowerJ2 = 2131820845;
    public static int themeResLowerJ3 = 2131820918;
    public static int themeResLowerJ4 = 2131821007;
    public static int themeResLowerJ5 = 2131821219;
    public static int themeResLowerJ6 = 2131821303;
    public static int themeResLowerJ7 = 2131821369;
    public static int themeResLowerJ8 = 2131821430;

    /**
     * LowerK3 is seven above LowerJ3, and LowerK4 (2131821013) is six above LowerJ4, the widest
     * step in the lowercase 4 column.
     */
    public static int themeResLowerK = 2131820589;
    public static int themeResLowerK0 = 2131820658;
    public static int themeResLowerK1 = 2131820786;
    public static int themeResLowerK2 = 2131820846;
    public static int themeResLowerK3 = 2131820925;
    public static int themeResLowerK4 = 2131821013;
    public static int themeResLowerK5 = 2131821220;
    public static int themeResLowerK6 = 2131821304;
    public static int themeResLowerK7 = 2131821370;
    public static int themeResLowerK8 = 2131821431;

    /**
     * LowerL and LowerL4 are two above their LowerK counterparts, and the other LowerL fields are
     * one above.
     */
    public static int themeResLowerL = 2131820591;
    public static int themeResLowerL0 = 2131820659;
    public static int themeResLowerL1 = 2131820787;
    public static int themeResLowerL2 = 2131820847;
    public static int themeResLowerL3 = 2131820926;
    public static int themeResLowerL4 = 2131821015;
    public static int themeResLowerL5 = 2131821221;
    public static int themeResLowerL6 = 2131821305;
    public static int themeResLowerL7 = 2131821371;
    public static int themeResLowerL8 = 2131821432;

    /**
     * LowerM is three above LowerL and LowerM4 four above LowerL4; the remaining fields move by
     * one.
     */
    public static int themeResLowerM = 2131820594;
    public static int themeResLowerM0 = 2131820660;
    public static int themeResLowerM1 = 2131820788;
    public static int themeResLowerM2 = 2131820848;
    public static int themeResLowerM3 = 2131820927;
    public static int themeResLowerM4 = 2131821019;
    public static int themeResLowerM5 = 2131821222;
    public static int themeResLowerM6 = 2131821306;
    public static int themeResLowerM7 = 2131821372;
    public static int themeResLowerM8 = 2131821433;

    /**
     * LowerN3 (2131820936) is nine above LowerM3, LowerN5 five above LowerM5, and LowerN0 and
     * LowerN4 two above.
     */
    public static int themeResLowerN = 2131820595;
    public static int themeResLowerN0 = 2131820662;
    public static int themeResLowerN1 = 2131820789;
    public static int themeResLowerN2 = 2131820849;
    public static int themeResLowerN3 = 2131820936;
    public static int themeResLowerN4 = 2131821021;
    public static int themeResLowerN5 = 2131821227;
    public static int themeResLowerN6 = 2131821307;
    public static int themeResLowerN7 = 2131821373;
    public static int themeResLowerN8 = 2131821434;

    /**
     * Apart from LowerO0, which at 2131820665 is three above LowerN0, each LowerO field is one
     * above LowerN's.
     */
    public static int themeResLowerO = 2131820596;
    public static int themeResLowerO0 = 2131820665;
    public static int themeResLowerO1 = 2131820790;
    public static int themeResLowerO2 = 2131820850;
    public static int themeResLowerO3 = 2131820937;
    public static int themeResLowerO4 = 2131821022;
    public static int themeResLowerO5 = 2131821228;
    public static int themeResLowerO6 = 2131821308;
    public static int themeResLowerO7 = 2131821374;
    public static int themeResLowerO8 = 2131821435;

    /**
     * Each LowerP field is exactly one above LowerO's, from 2131820597 to 2131821436.
     */
    public static int themeResLowerP = 2131820597;
    public static int themeResLowerP0 = 2131820666;
    public static int themeResLowerP1 = 2131820791;
    public static int themeResLowerP2 = 2131820851;
    public static int themeResLowerP3 = 2131820938;
    public static int themeResLowerP4 = 2131821023;
    public static int themeResLowerP5 = 2131821229;
    public static int themeResLowerP6 = 2131821309;
    public static int themeResLowerP7 = 2131821375;
    public static int themeResLowerP8 = 2131821436;

    /**
     * LowerQ0 is two above LowerP0, and the rest are one above LowerP's.
     */
    public static int themeResLowerQ = 2131820598;
    public static int themeResLowerQ0 = 2131820668;
    public static int themeResLowerQ1 = 2131820792;
    public static int themeResLowerQ2 = 2131820852;
    public static int themeResLowerQ3 = 2131820939;
    public static int themeResLowerQ4 = 2131821024;
    public static int themeResLowerQ5 = 2131821230;
    public static int themeResLowerQ6 = 2131821310;
    public static int themeResLowerQ7 = 2131821376;
    public static int themeResLowerQ8 = 2131821437;

    /**
     * LowerR, LowerR1 and LowerR8 are two above LowerQ's. The lowercase 7 column moves by one from
     * LowerA7 (2131821360) to LowerZ7 (2131821385), and besides uppercase 8 it is the only column
     * without a gap.
     */
    public static int themeResLowerR = 2131820600;
    public static int themeResLowerR0 = 2131820669;
    public static int themeResLowerR1 = 2131820794;
    public static int themeResLowerR2 = 2131820853;
    public static int themeResLowerR3 = 2131820940;
    public static int themeResLowerR4 = 2131821025;
    public static int themeResLowerR5 = 2131821231;
    public static int themeResLowerR6 = 2131821311;
    public static int themeResLowerR7 = 2131821377;
    public static int themeResLowerR8 = 2131821439;

    /**
     * LowerS0 and LowerS6 are two above LowerR0 and LowerR6, and the other LowerS fields are one
     * above.
     */
    public static int themeResLowerS = 2131820601;
    public static int themeResLowerS0 = 2131820671;
    public static int themeResLowerS1 = 2131820795;
    public static int themeResLowerS2 = 2131820854;
    public static int themeResLowerS3 = 2131820941;
    public static int themeResLowerS4 = 2131821026;
    public static int themeResLowerS5 = 2131821232;
    public static int themeResLowerS6 = 2131821313;
    public static int themeResLowerS7 = 2131821378;
    public static int themeResLowerS8 = 2131821440;

    /**
     * Only LowerT8 (2131821442) is two above its LowerS counterpart, and the rest step by one.
     */
    public static int themeResLowerT = 2131820602;
    public static int themeResLowerT0 = 2131820672;
    public static int themeResLowerT1 = 2131820796;
    public static int themeResLowerT2 = 2131820855;
    public static int themeResLowerT3 = 2131820942;
    public static int themeResLowerT4 = 2131821027;
    public static int themeResLowerT5 = 2131821233;
    public static int themeResLowerT6 = 2131821314;
    public static int themeResLowerT7 = 2131821379;
    public static int themeResLowerT8 = 2131821442;

    /**
     * LowerU4 (2131821031) is four above LowerT4, and the rest step by one.
     */
    public static int themeResLowerU = 2131820603;
    public static int themeResLowerU0 = 2131820673;
    public static int themeResLowerU1 = 2131820797;
    public static int themeResLowerU2 = 2131820856;
    public static int themeResLowerU3 = 2131820943;
    public static int themeResLowerU4 = 2131821031;
    public static int themeResLowerU5 = 2131821234;
    public static int themeResLowerU6 = 2131821315;
    public static int themeResLowerU7 = 2131821380;
    public static int themeResLowerU8 = 2131821443;

    /**
     * LowerV is two above LowerU, and each suffixed LowerV field is one above.
     */
    public static int themeResLowerV = 2131820605;
    public static int themeResLowerV0 = 2131820674;
    public static int themeResLowerV1 = 2131820798;
    public static int themeResLowerV2 = 2131820857;
    public static int themeResLowerV3 = 2131820944;
    public static int themeResLowerV4 = 2131821032;
    public static int themeResLowerV5 = 2131821235;
    public static int themeResLowerV6 = 2131821316;
    public static int themeResLowerV7 = 2131821381;
    public static int themeResLowerV8 = 2131821444;

    /**
     * LowerW0 (2131820681) is seven above LowerV0 and LowerW3 two above LowerV3.
     */
    public static int themeResLowerW = 2131820606;
    public static int themeResLowerW0 = 2131820681;
    public static int themeResLowerW1 = 2131820799;
    public static int themeResLowerW2 = 2131820858;
    public static int themeResLowerW3 = 2131820946;
    public static int themeResLowerW4 = 2131821033;
    public static int themeResLowerW5 = 2131821236;
    public static int themeResLowerW6 = 2131821317;
    public static int themeResLowerW7 = 2131821382;
    public static int themeResLowerW8 = 2131821445;

    /**
     * LowerX6 (2131821321) is four above LowerW6, and the others are one above LowerW's.
     */
    public static int themeResLowerX = 2131820607;
    public static int themeResLowerX0 = 2131820682;
    public static int themeResLowerX1 = 2131820800;
    public static int themeResLowerX2 = 2131820859;
    public static int themeResLowerX3 = 2131820947;
    public static int themeResLowerX4 = 2131821034;
    public static int themeResLowerX5 = 2131821237;
    public static int themeResLowerX6 = 2131821321;
    public static int themeResLowerX7 = 2131821383;
    public static int themeResLowerX8 = 2131821446;

    /**
     * LowerY1, LowerY3 and LowerY6 are two above LowerX's, and the rest step by one.
     */
    public static int themeResLowerY = 2131820608;
    public static int themeResLowerY0 = 2131820683;
    public static int themeResLowerY1 = 2131820802;
    public static int themeResLowerY2 = 2131820860;
    public static int themeResLowerY3 = 2131820949;
    public static int themeResLowerY4 = 2131821035;
    public static int themeResLowerY5 = 2131821238;
    public static int themeResLowerY6 = 2131821323;
    public static int themeResLowerY7 = 2131821384;
    public static int themeResLowerY8 = 2131821447;

    /**
     * Each LowerZ field tops its lowercase column and sits one below the uppercase A field with
     * the same suffix. The exceptions are LowerZ0 at 2131820685, 29 below A0, and LowerZ6 at
     * 2131821324, two below A6; LowerZ itself is 2131820609 against A's 2131820610.
     */
    public static int themeResLowerZ = 2131820609;
    public static int themeResLowerZ0 = 2131820685;
    public static int themeResLowerZ1 = 2131820803;
    public static int themeResLowerZ2 = 2131820861;
    public static int themeResLowerZ3 = 2131820953;
    public static int themeResLowerZ4 = 2131821036;
    public static int themeResLowerZ5 = 2131821239;
    public static int themeResLowerZ6 = 2131821324;
    public static int themeResLowerZ7 = 2131821385;
    public static int themeResLowerZ8 = 2131821448;
}
