/*
 * Pure math used by the far-planet layer: a smoothstep fade across the last 20% of the range, a
 * range cap based on body count, exponential easing, a view-cone test, and field-of-view and
 * on-screen size helpers.
 */
package com.dragonminez.champions.client;

public final class CosmosFarPlanetsMath {
  public static final double FADE_START = 0.80D;
  public static final double RANGE_TAU = 1.2D;

  private CosmosFarPlanetsMath() {}

  /**
   * Example with range 1000: the fade starts at 800, and a distance of 900 gives t 0.5, s 0.5 and
   * a result of 0.5. A range that is not positive, or is NaN, returns 0.
   */
  public static float fade(double distance, double range) {
    if (!(range > 0.0D) || !Double.isFinite(distance)) return 0.0F;
    double start = range * FADE_START;
    if (distance <= start) return 1.0F;
    if (distance >= range) return 0.0F;
    double t = (distance - start) / (range - start);
    double s = t * t * (3.0D - 2.0D * t);
    return (float) (1.0D - s);
  }

  /**
   * Returns 0 when the range or the cap is not positive, and the full option range when the count
   * is at most the cap. Otherwise it returns 2% beyond the cap-th nearest distance, never more
   * than the option range.
   */
  public static double capRange(double[] sortedDistances, int count, int cap, double optionRange) {
    if (!(optionRange > 0.0D)) return 0.0D;
    if (cap <= 0) return 0.0D;
    int n = count;
    if (sortedDistances == null || Math.min(n, sortedDistances.length) <= cap) return optionRange;
    double d = sortedDistances[cap - 1];
    if (!Double.isFinite(d) || d <= 0.0D) return optionRange;
    return Math.min(optionRange, d * 1.02D);
  }

  /**
   * dt is clamped to 0..1 s, so one call closes at most 1-e^(-1/1.2), about 57% of the gap. With
   * dt 1.2 it would close about 63%.
   */
  public static double ease(double current, double target, double dtSeconds) {
    if (!Double.isFinite(target)) return Double.isFinite(current) ? current : 0.0D;
    if (!Double.isFinite(current) || current <= 0.0D) return target;
    double dt = Double.isFinite(dtSeconds) ? Math.max(0.0D, Math.min(1.0D, dtSeconds)) : 0.0D;
    double k = 1.0D - Math.exp(-dt / RANGE_TAU);
    return current + (target - current) * k;
  }

  /**
   * Returns true when the camera is inside the sphere or the look vector is near zero. Otherwise
   * it compares the angle to the body with the screen half-diagonal, plus the body's angular
   * radius, plus a 4 degree margin.
   */
  public static boolean inView(double dx, double dy, double dz, double radius,
      double lookX, double lookY, double lookZ, double halfDiagonal) {
    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (d > radius) {
      double l = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
      if (l > 1.0E-9D) {
        double cos = (dx * lookX + dy * lookY + dz * lookZ) / (d * l);
        double angle = Math.acos(Math.max(-1.0D, Math.min(1.0D, cos)));
        double angular = Math.asin(Math.min(1.0D, radius / d));
        return angle <= halfDiagonal + angular + Math.toRadians(4.0D);
      }
    }
    return true;
  }

  /**
   * The fov is clamped to 1..179 and defaults to 70; the aspect defaults to 16/9. Example: fov 90
   * and aspect 1 give atan(sqrt 2), about 54.7 degrees.
   */
  public static double halfDiagonal(double verticalFovDegrees, double aspect) {
    double fov = Double.isFinite(verticalFovDegrees)
        ? Math.max(1.0D, Math.min(179.0D, verticalFovDegrees)) : 70.0D;
    double a = Double.isFinite(aspect) && aspect > 0.0D ? aspect : (16.0D / 9.0D);
    double t = Math.tan(Math.toRadians(fov) / 2.0D);
    return Math.atan(t * Math.sqrt(1.0D + a * a));
  }

  /**
   * Projected radius in pixels. Example: radius 10, distance 1000, height 1080 and fov 90 give
   * 5.4. Distances of 1e-3 or less, or NaN, give infinity.
   */
  public static double projectedPixels(double radius, double distance, double windowHeight,
      double verticalFovDegrees) {
    if (!(distance > 1.0E-3D)) return Double.POSITIVE_INFINITY;
    double fov = Double.isFinite(verticalFovDegrees)
        ? Math.max(1.0D, Math.min(179.0D, verticalFovDegrees)) : 70.0D;
    return radius * Math.max(1.0D, windowHeight) / (2.0D * distance * Math.tan(Math.toRadians(fov) / 2.0D));
  }
}
