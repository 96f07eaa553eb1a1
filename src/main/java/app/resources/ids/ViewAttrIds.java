/*
 * Holds named integer values in three series, a plain numbered one, a Lower one and an Alt one,
 * for other code to read by name; the class is abstract only to prevent instantiation and has no
 * behaviour.
 */
package app.resources.ids;

public abstract class ViewAttrIds {
    /**
     * Every field is static but not final, so none is a compile-time constant: they cannot be
     * switch case labels or annotation arguments, and reassigning one changes the value every
     * later reader gets. Within each series the values rise with the number in the name.
     */
    public static int viewAttr1 = 2130969023;
    public static int viewAttr2 = 2130969024;
    public static int viewAttr3 = 2130969026;
    public static int viewAttr4 = 2130969228;
    public static int viewAttr5 = 2130969229;
    public static int viewAttr6 = 2130969354;
    public static int viewAttr7 = 2130969382;
    public static int viewAttr8 = 2130969389;
    public static int viewAttr9 = 2130969390;
    public static int viewAttr10 = 2130969394;
    public static int viewAttr11 = 2130969404;
    public static int viewAttr12 = 2130969405;
    public static int viewAttr13 = 2130969410;
    public static int viewAttr14 = 2130969412;
    public static int viewAttr15 = 2130969415;
    public static int viewAttr16 = 2130969425;
    public static int viewAttr17 = 2130969431;
    public static int viewAttr18 = 2130969432;
    public static int viewAttr19 = 2130969455;
    public static int viewAttr20 = 2130969469;
    public static int viewAttr21 = 2130969473;
    public static int viewAttr22 = 2130969475;
    public static int viewAttr23 = 2130969476;
    public static int viewAttr24 = 2130969477;
    public static int viewAttr25 = 2130969478;
    public static int viewAttr26 = 2130969479;
    /**
     * From here Lower and Alt fields alternate in declaration, but each initialiser is a literal,
     * so the interleaving changes no value. Every Lower value is below viewAttr1, and every Alt
     * value is above viewAttr26.
     */
    public static int viewAttrLower1 = 2130968702;
    public static int viewAttrAlt1 = 2130969483;
    public static int viewAttrLower2 = 2130968704;
    public static int viewAttrAlt2 = 2130969484;
    public static int viewAttrLower3 = 2130968774;
    public static int viewAttrAlt3 = 2130969485;
    public static int viewAttrLower4 = 2130968789;
    public static int viewAttrAlt4 = 2130969487;
    public static int viewAttrLower5 = 2130968838;
    public static int viewAttrAlt5 = 2130969491;
    public static int viewAttrLower6 = 2130968839;
    public static int viewAttrAlt6 = 2130969507;
    public static int viewAttrLower7 = 2130968844;
    public static int viewAttrAlt7 = 2130969524;
    public static int viewAttrLower8 = 2130968845;
    public static int viewAttrAlt8 = 2130969621;
    public static int viewAttrLower9 = 2130968846;
    public static int viewAttrAlt9 = 2130969632;
    public static int viewAttrLower10 = 2130968851;
    public static int viewAttrAlt10 = 2130969665;
    public static int viewAttrLower11 = 2130968854;
    public static int viewAttrAlt11 = 2130969667;
    public static int viewAttrLower12 = 2130968856;
    public static int viewAttrAlt12 = 2130969694;
    public static int viewAttrLower13 = 2130968858;
    public static int viewAttrAlt13 = 2130969695;
    public static int viewAttrLower14 = 2130968861;
    public static int viewAttrAlt14 = 2130969696;
    public static int viewAttrLower15 = 2130968862;
    public static int viewAttrAlt15 = 2130969699;
    public static int viewAttrLower16 = 2130968864;
    public static int viewAttrAlt16 = 2130969796;
    public static int viewAttrLower17 = 2130968870;
    public static int viewAttrAlt17 = 2130969830;
    public static int viewAttrLower18 = 2130968871;
    public static int viewAttrAlt18 = 2130969894;
    public static int viewAttrLower19 = 2130968872;
    public static int viewAttrAlt19 = 2130969960;
    /**
     * The Alt series ends at viewAttrAlt19, so viewAttrLower20 to viewAttrLower26 follow with no
     * Alt fields between them.
     */
    public static int viewAttrLower20 = 2130968876;
    public static int viewAttrLower21 = 2130968885;
    public static int viewAttrLower22 = 2130968887;
    public static int viewAttrLower23 = 2130968888;
    public static int viewAttrLower24 = 2130968944;
    public static int viewAttrLower25 = 2130969017;
    public static int viewAttrLower26 = 2130969022;
}
