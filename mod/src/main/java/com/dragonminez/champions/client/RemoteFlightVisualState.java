/*
 * Keeps a per-entity record of other players' fast-flight visuals from server packets and, once
 * per client tick, reports the local player's own fast-flight flag and heading back to the server.
 * accept stores or drops entries keyed by entity id, while tick advances a shared tick counter,
 * steps each entry's current value and evicts entries older than STALE_TICKS. The query methods
 * read those entries for rendering. All state is static and is wiped by clear, which also resets
 * the tick counter, whenever the player or level is gone and on logout.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.FlightVisualStateC2S;
import com.dragonminez.champions.network.FlightVisualStateS2C;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RemoteFlightVisualState {
    /**
     * Age limit in ticks: an entry reads as fast only while tick minus its updatedAt is at most
     * 35, and tick drops it once the gap passes 35.
     */
    private static final int STALE_TICKS = 35;
    /**
     * Keyed by entity id; it holds only entries whose last packet was fast, because a non-fast
     * packet removes the key.
     */
    private static final Map<Integer, State> REMOTE = new HashMap<>();
    private static int tick;
    private static boolean lastLocal;

    private RemoteFlightVisualState() {}

    public static void accept(FlightVisualStateS2C packet) {
        if (packet.fast()) {
            Vec3 target = safe(packet.x(), packet.y(), packet.z());
            // The old current value is kept only when the previous entry had the same navigating
            // flag; a new entry or a flip of that flag restarts current at the new target, so
            // values from the two modes are never mixed.
            State old = REMOTE.get(packet.entityId());
            REMOTE.put(packet.entityId(), new State(true, target, tick, packet.navigating(),
                    old != null && old.navigating == packet.navigating() ? old.current : target));
        } else REMOTE.remove(packet.entityId());
    }

    public static boolean isFast(int entityId) {
        State state = REMOTE.get(entityId);
        // Age is checked here as well, so an entry not yet evicted still reads as not fast once 35
        // ticks pass without a packet; for example, updatedAt 100 reads fast through tick 135.
        return state != null && state.fast && tick - state.updatedAt <= STALE_TICKS;
    }

    public static Vec3 direction(int entityId) {
        State state = REMOTE.get(entityId);
        return state == null ? Vec3.f_82478_ : state.direction;
    }

    public static Vec3 navigationDirection(int entityId, float partial) {
        State state = REMOTE.get(entityId);
        // Returns f_82478_ unless the entry exists, is navigating and passes isFast; partial is
        // clamped to 0..1 before it is passed with previous and current to m_165921_.
        return state == null || !state.navigating || !isFast(entityId) ? Vec3.f_82478_
                : state.previous.m_165921_(state.current, Math.max(0.0F, Math.min(1.0F, partial)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level there is nothing to track, so all state is cleared and the tick
        // counter does not advance.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        tick++;
        for (State state : REMOTE.values()) {
            // previous takes the old current first, so navigationDirection can combine this tick's
            // two snapshots with the partial tick.
            state.previous = state.current;
            state.current = state.current.m_165921_(state.direction, 0.35D);
        }

        boolean fast = FlySkillEvent.getInstance().isLocalFlyingFast();
        // Reports to the server when the local fast flag changes and otherwise every 20 ticks, so
        // a lost update is resent within 20 ticks.
        if (fast != lastLocal || tick % 20 == 0) {
            Vec3 direction = minecraft.f_91074_.m_20184_();
            // The heading comes from CosmosNavigationClient.flightMotion while that is active; it
            // falls back to m_20154_ when the vector is near zero, and it is sent as f_82478_ if
            // even that is below 1.0E-6.
            if (CosmosNavigationClient.active()) direction = CosmosNavigationClient.flightMotion();
            if (direction.m_82556_() < 1.0E-6D) direction = minecraft.f_91074_.m_20154_();
            direction = direction.m_82556_() > 1.0E-6D ? direction.m_82541_() : Vec3.f_82478_;
            NetworkHandler.sendToServer(new FlightVisualStateC2S(fast, (float) direction.f_82479_,
                    (float) direction.f_82480_, (float) direction.f_82481_));
            lastLocal = fast;
        }
        // Eviction runs after the step above, so an entry that reaches 36 ticks without a packet
        // is stepped once more before it is dropped.
        REMOTE.entrySet().removeIf(entry -> tick - entry.getValue().updatedAt > STALE_TICKS);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Non-finite components give f_82478_, and any vector whose m_82556_ is at or below 1.0E-6
     * also gives f_82478_ rather than being passed to m_82541_.
     */
    private static Vec3 safe(float x, float y, float z) {
        Vec3 value = Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                ? new Vec3(x, y, z) : Vec3.f_82478_;
        return value.m_82556_() > 1.0E-6D ? value.m_82541_() : Vec3.f_82478_;
    }

    private static void clear() {
        REMOTE.clear();
        tick = 0;
        lastLocal = false;
    }

    /**
     * fast, navigating, direction and updatedAt are fixed when the packet arrives; previous and
     * current are changed by tick, and both start at the value passed in.
     */
    private static final class State {
        final boolean fast;
        final boolean navigating;
        final Vec3 direction;
        final int updatedAt;
        Vec3 previous;
        Vec3 current;

        State(boolean fast, Vec3 direction, int updatedAt, boolean navigating, Vec3 current) {
            this.fast = fast;
            this.direction = direction;
            this.updatedAt = updatedAt;
            this.navigating = navigating;
            this.current = current;
            this.previous = current;
        }
    }
}
