package com.dragonminez.champions.instance;

import java.util.ArrayList;
import java.util.List;

/**
 * Lembra onde e em que tick houve mortes em mundo de instancia, para reconhecer os drops dessas mortes.
 */
final class ChampionsInstanceWorldDeath {
    /** Um mob anda; o item que ele largou cai perto, mas nao necessariamente no mesmo bloco. */
    static final double DROP_RADIUS_SQ = 16.0;
    /** ID do tipo de entidade do corpo do Champions Core. */
    static final String CORE_CORPSE_TYPE = "championscore:corpse";

    /**
     * A hard cap per tick; beyond it the oldest mark is dropped, so a very crowded tick can miss
     * early drops.
     */
    private static final int MAX_MARKS = 64;

    record Mark(String dimension, double x, double y, double z, long tick) {
    }

    private final List<Mark> marks = new ArrayList<>();

    void mark(String dimension, double x, double y, double z, long gameTime) {
        prune(gameTime);
        if (marks.size() >= MAX_MARKS) marks.remove(0);
        marks.add(new Mark(dimension, x, y, z, gameTime));
    }

    boolean isDeathDrop(String dimension, double x, double y, double z, long gameTime) {
        prune(gameTime);
        for (Mark m : marks) {
            // Only an exact tick match counts; a drop spawned a tick after the death is not
            // recognised.
            if (m.tick == gameTime && m.dimension.equals(dimension)) {
                double dx = m.x - x, dy = m.y - y, dz = m.z - z;
                // The radius is 4 blocks: offsets 2,2,2 give 12 and match, offsets 3,3,0 give 18
                // and do not.
                if (dx * dx + dy * dy + dz * dz <= DROP_RADIUS_SQ) return true;
            }
        }
        return false;
    }

    boolean anyDeathThisTick(long gameTime) {
        prune(gameTime);
        for (Mark m : marks) {
            if (m.tick == gameTime) return true;
        }
        return false;
    }

    static boolean isCoreCorpse(String entityTypeId) {
        return CORE_CORPSE_TYPE.equals(entityTypeId);
    }

    int size() {
        return marks.size();
    }

    void clear() {
        marks.clear();
    }

    /** So vivem marcas do tick atual. */
    private void prune(long gameTime) {
        // Every query prunes first, so marks from any other tick, earlier or later, never survive
        // a call.
        marks.removeIf(m -> m.tick != gameTime);
    }
}
