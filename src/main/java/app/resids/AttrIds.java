package app.resids;

// Resource IDs for attributes.
public abstract class AttrIds {
	  /**
	   * These values must match the generated resource table; attrA and attrB reappear inside
	   * StyleableIds.attrsB.
	   */
	  public static int attrA = 2130968622;
	  public static int attrB = 2130969265;
	  public static int attrC = 2130969523;
}
