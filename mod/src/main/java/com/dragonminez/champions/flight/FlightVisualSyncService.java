/*
 * Tracks each player's flight visual state on the server (fast flag, heading, timestamp,
 * navigating flag) and sends it to the players tracking them. Client packets enter through accept
 * and cosmos navigation updates through navigation; both overwrite the entry in STATES and
 * broadcast the new state. When another player starts tracking someone, onStartTracking replays
 * the stored state, and logout removes the entry. STATES is a plain HashMap shared by every static
 * method.
 */
package com.dragonminez.champions.flight;

import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.network.FlightVisualStateC2S;
import com.dragonminez.champions.network.FlightVisualStateS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FlightVisualSyncService {
    private static final Map<UUID, State> STATES = new HashMap<>();

    private FlightVisualSyncService() {}

    /**
     * Client packets are dropped while cosmos navigation is active, leaving the state written by
     * navigation in place.
     */
    public static void accept(ServerPlayer player, FlightVisualStateC2S packet) {
        if (player == null || packet == null) return;
        if (CosmosNavigationService.active(player)) return;
        long now = player.f_8924_.m_129921_();
        State old = STATES.get(player.m_20148_());
        // Throttle: ignore updates arriving within two ticks of the previous one.
        if (old != null && now - old.updatedAt < 2L) return;
        // Fast only when the packet asks for it and the player's "fly" skill exists and is active;
        // a player without the stats capability counts as not fast.
        boolean active = packet.fast() && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    Skill skill = data.getSkills().getSkill("fly");
                    return skill != null && skill.isActive();
                })
                .orElse(false);
        Vec3 direction = safe(packet.x(), packet.y(), packet.z());
        // A non-fast state always carries the zero heading, whatever direction the packet sent.
        if (!active) direction = Vec3.f_82478_;
        // The state is stored before the broadcast, so a later tracker replays the same values
        // through onStartTracking.
        State next = new State(active, direction, now, false);
        STATES.put(player.m_20148_(), next);
        NetworkHandler.sendToTrackingEntity(new FlightVisualStateS2C(
                player.m_19879_(), active, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_), player);
    }

    /**
     * The throttle applies only while navigating stays active and the previous state was also
     * navigating, so the first navigating update and the stop update are never skipped.
     */
    public static void navigation(ServerPlayer player, Vec3 velocity, boolean active) {
        long now = player.f_8924_.m_129921_();
        State old = STATES.get(player.m_20148_());
        if (active && old != null && old.navigating && now - old.updatedAt < 2L) return;
        Vec3 direction = safe((float) velocity.f_82479_, (float) velocity.f_82480_, (float) velocity.f_82481_);
        // Keep the last known heading while navigating with a near-zero velocity.
        if (active && direction.m_82556_() < 1.0E-6 && old != null) direction = old.direction;
        // Both the fast flag and the navigating flag take the active value.
        STATES.put(player.m_20148_(), new State(active, direction, now, active));
        NetworkHandler.sendToTrackingEntity(new FlightVisualStateS2C(player.m_19879_(),
                active, (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_, active), player);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only player-to-player tracking is handled; other entity pairs are ignored.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        State state = STATES.get(target.m_20148_());
        if (state == null) return;
        NetworkHandler.sendToPlayer(new FlightVisualStateS2C(target.m_19879_(), state.fast,
                (float) state.direction.f_82479_, (float) state.direction.f_82480_, (float) state.direction.f_82481_,
                state.navigating), observer);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Non-finite components, or a vector whose m_82556_ is at most 1.0E-6, give the zero heading;
     * otherwise the vector's m_82541_ value is returned.
     */
    private static Vec3 safe(float x, float y, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return Vec3.f_82478_;
        Vec3 value = new Vec3(x, y, z);
        return value.m_82556_() > 1.0E-6 ? value.m_82541_() : Vec3.f_82478_;
    }

    private record State(boolean fast, Vec3 direction, long updatedAt, boolean navigating) {}
}
