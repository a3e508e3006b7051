/*
 * Keeps clients told whether each player should show a flying animation. Every server player tick
 * compares the current result with the last value cached per UUID. It broadcasts a
 * PlayerAnimationsSync to trackers and the player only when that value changes. Logout drops the
 * cache entry, and sendCurrentState sends the same packet to a single observer on demand.
 */
package com.dragonminez.server.events;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.PlayerAnimationsSync;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public class PlayerAnimationsSyncHandler {

    /**
     * Last broadcast value per player UUID; only written by onPlayerTick.
     */
    private static final Map<UUID, Boolean> lastFlyingState = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        UUID uuid = player.m_20148_();
        boolean isCurrentlyFlying = isFlyingForAnimation(player);
        Boolean lastState = lastFlyingState.get(uuid);

        // A null entry means nothing has been sent since login or server start, so the first tick
        // after either always broadcasts.
        if (lastState == null || lastState != isCurrentlyFlying) {
            lastFlyingState.put(uuid, isCurrentlyFlying);
            NetworkHandler.sendToTrackingEntityAndSelf(new PlayerAnimationsSync(uuid, isCurrentlyFlying), player);
        }
    }

    /**
     * True when the stats capability shows a created character with the "fly" skill active, or
     * when m_150110_().f_35935_ or m_21255_() is true. A player without the capability falls back
     * to the latter two checks.
     */
    public static boolean isFlyingForAnimation(ServerPlayer player) {
        if (player == null) return false;

        boolean customFlight = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isHasCreatedCharacter()
                        && data.getSkills().isSkillActive("fly"))
                .orElse(false);

        return customFlight || player.m_150110_().f_35935_ || player.m_21255_();
    }

    /**
     * Sends to one observer without touching the cache, and does nothing for a player observing
     * itself.
     */
    public static void sendCurrentState(ServerPlayer target, ServerPlayer observer) {
        if (target == null || observer == null || target == observer) return;

        NetworkHandler.sendToPlayer(new PlayerAnimationsSync(target.m_20148_(), isFlyingForAnimation(target)), observer);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry keeps logged-out players out of the map and makes the next login
        // broadcast again.
        lastFlyingState.remove(event.getEntity().m_20148_());
    }
}
