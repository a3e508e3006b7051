/*
 * Decides whether two entities linked by a grab should skip pushing each other. Depending on
 * f_46443_, it asks either ChampionsGrabPoseState by entity ids or ChampionsCombatService.
 * attachedPair offers a generic pair test.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.client.ChampionsGrabPoseState;

import net.minecraft.world.entity.Entity;

public final class GrabPushPolicy {
    private GrabPushPolicy() {}

    public static boolean suppressesPush(final Entity first, final Entity second) {
        // False for nulls, the same entity, different levels, or when either entity fails
        // m_6084_().
        if (first == null || second == null || first == second || first.m_9236_() != second.m_9236_()
                || !first.m_6084_() || !second.m_6084_()) {
            return false;
        }
        return first.m_9236_().f_46443_
                ? ChampionsGrabPoseState.INSTANCE.isHeldPair(first.m_19879_(), second.m_19879_())
                : ChampionsCombatService.isConnectedGrabPair(first, second);
    }

    public static <T> boolean attachedPair(final T first, final T second, final T holder, final T victim,
                                           final boolean connected, final boolean closed) {
        // True only when connected is set, closed is not, holder differs from victim, and first
        // and second are holder and victim in either order.
        if (!connected || closed || first == null || second == null || holder == null || victim == null
                || holder.equals(victim)) {
            return false;
        }
        return holder.equals(first) && victim.equals(second) || holder.equals(second) && victim.equals(first);
    }
}
