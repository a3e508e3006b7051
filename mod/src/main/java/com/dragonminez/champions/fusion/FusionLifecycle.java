/*
 * Clears fusion state for a server player on death, login, logout and respawn, ending any fusion
 * and then restoring a game mode stored in persistent data.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionLifecycle {

    /**
     * Persistent-data key holding a game mode id; restoreProxy acts only while it is present.
     */
    public static final String PREVIOUS_MODE = "champions_fusion_previous_mode";

    private FusionLifecycle() {}

    public static void recover(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // Either flag counts, so a partner set without fused status is also ended.
            if (data.getStatus().isFused() || data.getStatus().getFusionPartnerUUID() != null) {
                FusionLogic.endFusion(player, data, true);
            }
        });
        restoreProxy(player);
    }

    public static void restoreProxy(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(PREVIOUS_MODE)) return;
        int mode = player.getPersistentData().m_128451_(PREVIOUS_MODE);
        player.m_8127_();
        player.m_9213_(player);
        FusionControls.restoreInstance(player);
        player.m_143403_(GameType.m_46393_(mode));
        // Removing the key makes later calls from other events do nothing.
        player.getPersistentData().m_128473_(PREVIOUS_MODE);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // LOWEST priority plus the canceled check means a death another handler cancels leaves
        // fusion intact.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) recover(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) recover(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) recover(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning after leaving the End is skipped.
        if (!event.isEndConquered() && event.getEntity() instanceof ServerPlayer player) recover(player);
    }
}
