/*
 * Summary of one instance as returned by the snapshot queries. It holds the id, generation and
 * dimension, the counts of participants, observers, owned and bound entities, the last occupied
 * tick, the idle and reconnect timeouts, and whether block interaction is enabled.
 */
package com.dragonminez.champions.api.instance;

import java.util.UUID;

public record ChampionsInstanceSnapshot(String id,
                                        UUID generation,
                                        String dimension,
                                        int participants,
                                        int observers,
                                        int ownedEntities,
                                        int boundEntities,
                                        long lastOccupiedTick,
                                        int idleTimeoutTicks,
                                        int reconnectGraceTicks,
                                        boolean blockInteractionEnabled) {
}
