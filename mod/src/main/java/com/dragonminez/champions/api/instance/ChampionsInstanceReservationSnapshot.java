/*
 * Read-only view of one reservation: player, generation, deadline and participant flag.
 */
package com.dragonminez.champions.api.instance;

import java.util.UUID;

public record ChampionsInstanceReservationSnapshot(UUID player, UUID generation, long deadline,
                                                   boolean participant) {
}
