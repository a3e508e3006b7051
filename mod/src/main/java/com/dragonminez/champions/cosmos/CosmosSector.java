/*
 * Chooses which grid sectors stay active around players: every sector within radius of a player is
 * a candidate, and previously chosen sectors within radius plus one are kept. Candidates are
 * ranked nearest-first and cut to the limit, so with no players the result is empty.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public record CosmosSector(int x, int z) implements Comparable<CosmosSector> {
    public String key() { return x + ":" + z; }
    /**
     * Chebyshev distance, so (0,0) to (3,-5) is 5.
     */
    public int distance(CosmosSector other) { return Math.max(Math.abs(x - other.x), Math.abs(z - other.z)); }
    @Override public int compareTo(CosmosSector other) {
        int value = Integer.compare(x, other.x);
        return value == 0 ? Integer.compare(z, other.z) : value;
    }

    public static Set<CosmosSector> select(Collection<CosmosSector> players, Set<CosmosSector> previous,
                                           int radius, int limit) {
        Set<CosmosSector> candidates = new HashSet<>();
        for (CosmosSector player : players) {
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) candidates.add(new CosmosSector(player.x + dx, player.z + dz));
            // The extra step lets an old sector survive a one-sector move instead of dropping out
            // at once.
            for (CosmosSector old : previous) if (old.distance(player) <= radius + 1) candidates.add(old);
        }
        List<CosmosSector> ordered = new ArrayList<>(candidates);
        // Ties on nearest-player distance fall back to x then z, so the cut is deterministic.
        ordered.sort(Comparator.comparingInt((CosmosSector sector) -> players.stream().mapToInt(sector::distance)
                .min().orElse(Integer.MAX_VALUE)).thenComparing(Comparator.naturalOrder()));
        // A negative limit yields an empty set; the LinkedHashSet keeps the nearest-first order.
        return new LinkedHashSet<>(ordered.subList(0, Math.min(Math.max(0, limit), ordered.size())));
    }
}
