/*
 * Holds one resource ID as a mutable public static int.
 */
package app.resids.extra;

// Resource ID.
public abstract class MiscIds {
	  public static int miscId = 2131297081;
}
