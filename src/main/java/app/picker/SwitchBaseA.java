/*
 * Empty abstract class that declares no members.
 */
package app.picker;

public abstract class SwitchBaseA {
}
