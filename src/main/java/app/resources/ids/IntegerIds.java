/*
 * Holds a single static, non-final integer value, integerA1, read by name.
 */
package app.resources.ids;

public abstract class IntegerIds {
    public static int integerA1 = 2131361845;
}
