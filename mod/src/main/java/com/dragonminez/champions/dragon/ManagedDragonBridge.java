/*
 * Lets DragonMinez code call into ChampionsCore only after checking that the championscore mod is
 * loaded, and falls back to a plain value when it is not.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.server.ChampionsCoreServer;

import java.math.BigInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/** Guards ChampionsCore calls behind a check that the mod is loaded. */
public final class ManagedDragonBridge {
    private ManagedDragonBridge() {
    }

    public static boolean active() {
        return ModList.get().isLoaded("championscore");
    }

    /**
     * Without ChampionsCore, base is returned unchanged; otherwise ChampionsCore's dragon boons
     * compute the training value from the player's id and activeTicks.
     */
    public static BigInteger training(ServerPlayer player, BigInteger base,
                                      int activeTicks) {
        if (!active()) {
            return base;
        }
        return ChampionsCoreServer.get().dragonBoons().training(
                player.m_20148_(), base, activeTicks);
    }
}
