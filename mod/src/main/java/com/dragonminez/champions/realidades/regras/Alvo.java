/*
 * An immutable snapshot of a target's position, health and tags, with small helpers that read it.
 */
package com.dragonminez.champions.realidades.regras;

import java.util.Set;

public record Alvo(String uuid, int idRede, double x, double y, double z, float yaw,
                   double vida, double vidaMax, boolean chefe, Set<String> tags) {
    /**
     * A null tags set becomes an empty one, and otherwise the set is copied into an unmodifiable
     * set.
     */
    public Alvo {
        tags = tags == null ? Set.of() : Set.copyOf(tags);
    }

    /**
     * Example: vida 30 of vidaMax 120 gives 0.25. A vidaMax of 0 or less gives 0, and overhealing
     * is capped at 1.
     */
    public double fracao() { return vidaMax <= 0 ? 0 : Math.max(0, Math.min(1, vida / vidaMax)); }
    public boolean tem(String tag) { return tags.contains(tag); }
    /** Alvo marcado como objeto (tag "rl2b.objeto"), nao uma criatura. */
    public boolean objeto() { return tags.contains("rl2b.objeto"); }
    /**
     * Returns the squared distance without a square root, so compare it against a radius squared.
     */
    public double dist2(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
}
