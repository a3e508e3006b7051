/*
 * Computes the paladin's incoming-damage multiplier. It reads a reduction and a range through
 * ClassPassives from the player's StatsData, then checks the other players. It returns 1 minus the
 * reduction when it finds a qualifying party member, and 1.0 otherwise.
 */
package com.dragonminez.common.passives.handlers;

import com.dragonminez.common.passives.ClassPassives;
import com.dragonminez.common.passives.IClassPassive;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Paládin: redução de dano recebido enquanto um aliado do grupo está por perto. */
public class PaladinPassive implements IClassPassive {

    @Override public String classKey() { return "paladin"; }

    @Override
    public double damageTakenMultiplier(ServerPlayer self, StatsData data, LivingEntity attacker) {
        // The reduction is clamped to 0..0.50. A configured 0.8 becomes 0.5, so damage is never
        // cut below half, and a negative value becomes 0.
        double reduction = Math.max(0, Math.min(0.50, ClassPassives.value(data, "allyNearbyReduction", 0)));
        if (reduction <= 0) return 1.0;

        double range = ClassPassives.value(data, "allyNearbyRange", 15);
        for (ServerPlayer other : self.m_284548_().m_6907_()) {
            if (other != self && other.m_6084_() && other.m_20280_(self) <= range * range
                    && PartyManager.areInSameParty(self, other)) {
                // The first qualifying ally ends the scan, so extra allies nearby do not stack the
                // reduction.
                return 1.0 - reduction;
            }
        }
        return 1.0;
    }
}
