/*
 * Keeps client-side ki sense, combat indicator and Champions display caches in step with the
 * session by reacting to client ticks, logout and entities leaving a level. At the end of each
 * tick, mc.f_91073_ is compared with the remembered lastLevel, and every cache is wiped through
 * clearClientState when it changes or goes away. KiSenseScan is then driven from the player's
 * stats, and the numeric-display, versioned-sync and exact-health states are pruned or ticked.
 * Logout clears everything and forgets lastLevel. Leave events drop only the per-entity entries.
 */
package com.dragonminez.client.events;

import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.client.systems.kisense.CombatIndicators;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Clears client-only perception state on level changes and ticks ki sense scanning once per client tick. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public class KiSenseEvent {

    /**
     * Compared only by identity; null means nothing was seen yet, so the first tick after joining
     * does not trigger a clear.
     */
    private static Object lastLevel;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Restricting to the END phase makes the body run once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (mc.f_91073_ != null && lastLevel != null && mc.f_91073_ != lastLevel) {
            clearClientState();
        }
        // Clearing only when lastLevel was set avoids wiping the caches again on every idle tick
        // spent outside a game.
        if (player == null || mc.f_91073_ == null) {
            if (lastLevel != null) clearClientState();
            lastLevel = null;
            return;
        }
        lastLevel = mc.f_91073_;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            // Before a character exists, scan results and indicators are emptied, but the
            // KiSenseState mode is left as it is.
            if (!stats.getStatus().isHasCreatedCharacter()) {
                KiSenseScan.clear();
                CombatIndicators.clear();
                return;
            }

            if (KiSenseState.isActive()
                && (!stats.getSkills().isSkillActive("kisense") || stats.getSkills().getSkillLevel("kisense") <= 0)) {
                KiSenseState.reset();
            }

            // A scouter overrides ki sense: the mode is forced to NONE and this tick's scan is
            // skipped.
            if (KiSenseState.isActive() && KiSenseScan.hasScouter(player)) {
                KiSenseState.set(KiSenseState.Mode.NONE);
                return;
            }

            KiSenseScan.tick(player, stats, KiSenseState.getMode());
        });
        // A return inside the lambda leaves only the lambda, so these prune steps still run every
        // tick while a player and mc.f_91073_ exist.
        ChampionsNumericDisplayClientState.prune(mc);
        ClientPacketHandler.pruneVersionedPlayerSync();
        com.dragonminez.champions.client.ChampionsExactHealthClientState.tick(mc);
    }

    private static void clearClientState() {
        KiSenseScan.clear();
        CombatIndicators.clear();
        KiSenseState.reset();
        ChampionsNumericDisplayClientState.clear();
        ClientPacketHandler.clearVersionedPlayerSync();
        com.dragonminez.champions.client.ChampionsExactHealthClientState.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearClientState();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Removals are keyed by the entity's m_20148_() value, and the numeric display also uses
        // m_19879_(), and happen only when m_5776_() is true.
        if (event.getLevel().m_5776_()) {
            ChampionsNumericDisplayClientState.remove(
                event.getEntity().m_19879_(),
                event.getEntity().m_20148_()
            );
            CombatIndicators.removeEntity(event.getEntity().m_20148_());
            if (event.getEntity() instanceof Player player) {
                ClientPacketHandler.forgetVersionedPlayer(player.m_20148_());
            }
            com.dragonminez.champions.client.ChampionsExactHealthClientState.remove(event.getEntity().m_20148_());
        }
    }
}
