/*
 * Tells whether a named online player has certain techniques equipped. Both public methods go
 * through techniques, which returns null whenever the server, thread check, player, stats or
 * created character is missing, and they turn that null into false. An offline player or one
 * without a character therefore reads as having nothing equipped.
 */
package com.dragonminez.champions.api.technique;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.Techniques;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsTechniqueApi {

    private ChampionsTechniqueApi() {}

    /**
     * The player is found by exact name only; UUID strings are not resolved here.
     */
    private static Techniques techniques(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || name == null) return null;
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) return null;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return (data == null || !data.getStatus().isHasCreatedCharacter()) ? null : data.getTechniques();
    }

    public static boolean hasUltimateEquipped(String name) {
        Techniques techniques = techniques(name);
        return techniques != null && techniques.hasPersonalEquippedMatching(ChampionsUltimateAttacks::isUltimate);
    }

    public static boolean isEquipped(String name, String techniqueId) {
        // Blank ids or ids over 128 characters are rejected before any player lookup, and matching
        // is exact, case-sensitive equality on the id.
        if (techniqueId == null || techniqueId.isBlank() || techniqueId.length() > 128) {
            return false;
        }
        Techniques techniques = techniques(name);
        return techniques != null && techniques.hasPersonalEquippedMatching(t -> techniqueId.equals(t.getId()));
    }
}
