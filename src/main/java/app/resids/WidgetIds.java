/*
 * Holds view resource IDs as public static, non-final ints, so an assignment at run time changes
 * what every reader sees.
 */
package app.resids;

// Resource IDs for views.
public abstract class WidgetIds {
	  /**
	   * idSetA through idSetG run consecutively from 2131296298, directly after idLowZ, so the
	   * idLow fields and these seven form one unbroken run of IDs.
	   */
	  public static int idSetA = 2131296298;

	  public static int idSetB = 2131296299;

	  public static int idSetC = 2131296300;

	  public static int idSetD = 2131296301;

	  public static int idSetE = 2131296302;

	  public static int idSetF = 2131296303;

	  public static int idSetG = 2131296304;

	  /**
	   * idSetH through idSetQ form a second consecutive run; idSetR begins after a gap of two
	   * values.
	   */
	  public static int idSetH = 2131296944;

	  public static int idSetI = 2131296945;

	  public static int idSetJ = 2131296946;

	  public static int idSetK = 2131296947;

	  public static int idSetL = 2131296948;

	  public static int idSetM = 2131296949;

	  public static int idSetN = 2131296950;

	  public static int idSetO = 2131296951;

	  public static int idSetP = 2131296952;

	  public static int idSetQ = 2131296953;

	  public static int idSetR = 2131296956;

	  public static int idSetS = 2131296957;

	  public static int idSetT = 2131296958;

	  /**
	   * idLowA through idLowZ are consecutive, one per letter, from 2131296272 up to 2131296297.
	   */
	  public static int idLowA = 2131296272;

	  public static int idLowB = 2131296273;

	  public static int idLowC = 2131296274;

	  public static int idLowD = 2131296275;

	  public static int idLowE = 2131296276;

	  public static int idLowF = 2131296277;

	  public static int idLowG = 2131296278;

	  public static int idLowH = 2131296279;

	  public static int idLowI = 2131296280;

	  public static int idLowJ = 2131296281;

	  public static int idLowK = 2131296282;

	  public static int idLowL = 2131296283;

	  public static int idLowM = 2131296284;

	  public static int idLowN = 2131296285;

	  public static int idLowO = 2131296286;

	  public static int idLowP = 2131296287;

	  public static int idLowQ = 2131296288;

	  public static int idLowR = 2131296289;

	  public static int idLowS = 2131296290;

	  public static int idLowT = 2131296291;

	  public static int idLowU = 2131296292;

	  public static int idLowV = 2131296293;

	  public static int idLowW = 2131296294;

	  public static int idLowX = 2131296295;

	  public static int idLowY = 2131296296;

	  public static int idLowZ = 2131296297;
}
