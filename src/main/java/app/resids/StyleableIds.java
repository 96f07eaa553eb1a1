/*
 * Holds arrays of attribute resource IDs and int positions into those arrays, for reading styled
 * attributes by index. Every field is public static and not final, so an assignment anywhere
 * changes every later lookup.
 */
package app.resids;

// Styleable attribute arrays and the indices into them.
public abstract class StyleableIds {
	  public static int[] attrsA =  { 2130969584, 2130969643 };

	  /**
	   * Its last two entries equal AttrIds.attrA and AttrIds.attrB, so those IDs sit at positions
	   * 3 and 4 of this array.
	   */
	  public static int[] attrsB =  { 16843173, 16843551, 16844359, 2130968622, 2130969265 };

	  public static int[] attrsH =  { 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145 };

	  public static int[] attrsQ =  { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969136, 2130969146, 2130969147, 2130969148, 2130969933 };

	  /**
	   * All three entries also occur in larger arrays: the first two in attrsH and the last in
	   * attrsQ.
	   */
	  public static int[] attrsUpB =  { 2130969144, 2130969145, 2130969147 };

	  public static int[] attrsUpF =  { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

	  public static int[] attrsUpS =  { 16843173, 16844052 };

	  public static int valA = 9;

	  /**
	   * Each group of positions restarts at 0 and counts up by one. A position is usable only with
	   * an array longer than it, so valR = 11 needs at least twelve entries.
	   */
	  public static int valC = 0;

	  public static int valD = 1;

	  public static int valE = 2;

	  public static int valG = 0;

	  public static int valH = 1;

	  public static int valI = 2;

	  public static int valJ = 3;

	  public static int valK = 4;

	  public static int valL = 5;

	  public static int valM = 6;

	  public static int valN = 7;

	  public static int valO = 8;

	  public static int valP = 9;

	  public static int valQ = 10;

	  public static int valR = 11;

	  public static int valT = 0;

	  public static int valU = 1;

	  public static int valLowC = 0;

	  public static int valLowD = 1;

	  public static int valLowE = 2;

	  public static int valLowF = 3;

	  public static int valLowG = 4;

	  public static int valLowI = 0;

	  public static int valLowJ = 1;

	  public static int valLowK = 2;

	  public static int valLowL = 3;

	  public static int valLowM = 4;

	  public static int valLowN = 5;

	  public static int valLowO = 6;

	  public static int valLowP = 7;

	  public static int valLowR = 0;

	  public static int valLowS = 1;

	  public static int valLowT = 2;

	  public static int valLowU = 3;

	  public static int valLowV = 4;

	  public static int valLowW = 5;

	  public static int valLowX = 6;

	  public static int valLowY = 7;

	  public static int valLowZ = 8;
}
