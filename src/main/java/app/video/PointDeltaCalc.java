/*
 * Singleton returning a point's offset from a center as a Pair; (10, 5) from (4, 8) gives (6, -3).
 */
package app.video;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class PointDeltaCalc {
  public static final PointDeltaCalc INSTANCE = new PointDeltaCalc();

  private PointDeltaCalc() {
  }

  public final Pair delta(int x, int y, int cx, int cy) {
    return TuplesKt.to(x - cx, y - cy);
  }
}
