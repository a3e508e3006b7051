package com.dragonminez.champions.combat;

import java.util.UUID;

/** Decides whether an NPC's own ki-cast lease may yield in hybrid mode. */
public final class ChampionsNpcCapturePolicy {
    private ChampionsNpcCapturePolicy() {}
    /**
     * Yields only in hybrid mode, for a KI_CAST lease whose session is this NPC. Any null gives
     * false.
     */
    public static boolean canYield(UUID npc, ChampionsCombatCoordinator.Lease lease, boolean hybrid) { return hybrid && npc!=null && lease!=null && lease.state()==ChampionsCombatCoordinator.State.KI_CAST && npc.equals(lease.session()); }
}
