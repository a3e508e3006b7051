/*
 * Chooses a level of detail from a body's projected radius. The levels are culled, a billboard, or
 * one of three sphere meshes. initial places a body directly by the reference thresholds. update
 * moves up or down between neighbouring levels using enter and exit thresholds set 10% above and
 * below each reference. That gap stops the level from flickering when the radius sits near a
 * boundary.
 */
package com.dragonminez.champions.client;

public final class CosmosLod {
  public static final double BILLBOARD_REFERENCE = 1.5D;
  public static final double SPHERE_16_REFERENCE = 10.0D;
  public static final double SPHERE_32_REFERENCE = 48.0D;
  public static final double SPHERE_64_REFERENCE = 192.0D;
  public static final double BILLBOARD_ENTER = 1.65D;
  public static final double BILLBOARD_EXIT = 1.35D;
  public static final double SPHERE_16_ENTER = 11.0D;
  public static final double SPHERE_16_EXIT = 9.0D;
  public static final double SPHERE_32_ENTER = 52.8D;
  public static final double SPHERE_32_EXIT = 43.2D;
  public static final double SPHERE_64_ENTER = 211.2D;
  public static final double SPHERE_64_EXIT = 172.8D;

  /**
   * Ordered from coarsest to finest; next and previous step along this order.
   */
  public enum Level {CULLED, BILLBOARD, SPHERE_16X8, SPHERE_32X16, SPHERE_64X32}

  private CosmosLod() {
  }

  /**
   * NaN or anything below 1.5 is culled, and positive infinity gets the finest mesh.
   */
  public static Level initial(double projectedRadius) {
    if (Double.isNaN(projectedRadius) || projectedRadius < BILLBOARD_REFERENCE) return Level.CULLED;
    if (projectedRadius == Double.POSITIVE_INFINITY) return Level.SPHERE_64X32;
    if (projectedRadius < SPHERE_16_REFERENCE) return Level.BILLBOARD;
    if (projectedRadius < SPHERE_32_REFERENCE) return Level.SPHERE_16X8;
    if (projectedRadius < SPHERE_64_REFERENCE) return Level.SPHERE_32X16;
    return Level.SPHERE_64X32;
  }

  /**
   * Null falls back to initial. Example: a body at BILLBOARD with radius 10.5 stays there, because
   * 11 is needed to climb, although initial would give SPHERE_16X8. From CULLED, a radius of 60
   * climbs three steps in one call, to SPHERE_32X16.
   */
  public static Level update(Level current, double projectedRadius) {
    if (current == null) return initial(projectedRadius);
    if (Double.isNaN(projectedRadius) || projectedRadius == Double.NEGATIVE_INFINITY) return Level.CULLED;
    if (projectedRadius == Double.POSITIVE_INFINITY) return Level.SPHERE_64X32;
    Level result = current;
    while (result != Level.SPHERE_64X32 && projectedRadius >= enter(result)) result = next(result);
    while (result != Level.CULLED && projectedRadius < exit(result)) result = previous(result);
    return result;
  }

  /**
   * The finest level maps to itself.
   */
  private static Level next(Level value) {
    return switch (value) {
      case CULLED -> Level.BILLBOARD;
      case BILLBOARD -> Level.SPHERE_16X8;
      case SPHERE_16X8 -> Level.SPHERE_32X16;
      case SPHERE_32X16, SPHERE_64X32 -> Level.SPHERE_64X32;
    };
  }

  private static Level previous(Level value) {
    return switch (value) {
      case CULLED, BILLBOARD -> Level.CULLED;
      case SPHERE_16X8 -> Level.BILLBOARD;
      case SPHERE_32X16 -> Level.SPHERE_16X8;
      case SPHERE_64X32 -> Level.SPHERE_32X16;
    };
  }

  /**
   * Infinity for the finest level ends the upward loop in update.
   */
  private static double enter(Level value) {
    return switch (value) {
      case CULLED -> BILLBOARD_ENTER;
      case BILLBOARD -> SPHERE_16_ENTER;
      case SPHERE_16X8 -> SPHERE_32_ENTER;
      case SPHERE_32X16 -> SPHERE_64_ENTER;
      case SPHERE_64X32 -> Double.POSITIVE_INFINITY;
    };
  }

  /**
   * Negative infinity for CULLED ends the downward loop in update.
   */
  private static double exit(Level value) {
    return switch (value) {
      case CULLED -> Double.NEGATIVE_INFINITY;
      case BILLBOARD -> BILLBOARD_EXIT;
      case SPHERE_16X8 -> SPHERE_16_EXIT;
      case SPHERE_32X16 -> SPHERE_32_EXIT;
      case SPHERE_64X32 -> SPHERE_64_EXIT;
    };
  }
}
