package app.video;

import p3.p_2;
import p3.u_2;

public final class PointDeltaCalc {
  public static final PointDeltaCalc INSTANCE = new PointDeltaCalc();

  private PointDeltaCalc() {
  }

  /**
   * Passes x - cx and y - cy. For example, (10, 5) against center (4, 8) gives 6 and -3.
   */
  public final p_2 smesheniePoint(int x, int y, int cx, int cy) {
    return u_2.a(x - cx, y - cy);
  }
}
