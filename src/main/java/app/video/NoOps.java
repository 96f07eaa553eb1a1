/*
 * Offers a static method whose empty body does nothing when called.
 */
package app.video;

public abstract class NoOps {
  public static void doNothing() {
  }
}
