/*
 * Forge event handlers that tie the mission state capability to players. The state is attached to
 * each player entity and copied into the new entity when a player is cloned. On login a snapshot
 * is pushed to the player. On logout the per-player entries kept by the mission network, the
 * action and sync request handlers, and the visual trackers are cleared.
 */
package com.dragonminez.champions.mission;

import com.dragonminez.champions.api.mission.ChampionsMissionState;
import com.dragonminez.champions.api.visual.ChampionsNotificationApi;
import com.dragonminez.champions.api.visual.ChampionsObjectiveTrackerApi;
import com.dragonminez.champions.api.visual.ChampionsWorldMarkerApi;
import com.dragonminez.champions.network.ChampionsMissionNetwork;
import com.dragonminez.champions.network.MissionActionC2S;
import com.dragonminez.champions.network.MissionSyncRequestC2S;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsMissionCapability {

    public static final Capability<ChampionsMissionState> INSTANCE = CapabilityManager.get(new CapabilityToken<ChampionsMissionState>() {
    });

    private ChampionsMissionCapability() {
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player player)) return;
        // Skips players that already carry the capability, so a second attach does not register a
        // duplicate provider.
        if (player.getCapability(INSTANCE).isPresent()) return;
        event.addCapability(ChampionsMissionProvider.ID, new ChampionsMissionProvider(player));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The old entity's capabilities are revived first so its state can be read. They are
        // invalidated again only after copyFrom has run on the new entity.
        event.getOriginal().reviveCaps();
        event.getOriginal().getCapability(INSTANCE).ifPresent(oldState ->
                event.getEntity().getCapability(INSTANCE).ifPresent(newState -> newState.copyFrom(oldState)));
        event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players get a snapshot on login.
        if (event.getEntity() instanceof ServerPlayer sp) ChampionsMissionNetwork.sendSnapshot(sp);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Network and request state is cleared by UUID, while the objective tracker, world
            // marker and notification stores below are cleared by profile name.
            ChampionsMissionNetwork.clearVisualState(sp.m_20148_());
            MissionActionC2S.clear(sp.m_20148_());
            MissionSyncRequestC2S.clear(sp.m_20148_());
            String name = sp.m_36316_().getName();
            ChampionsObjectiveTrackerApi.clearByName(name);
            ChampionsWorldMarkerApi.clearByName(name);
            ChampionsNotificationApi.clearByName(name);
        }
    }
}
