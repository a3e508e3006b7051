/*
 * Keeps client-side approach presentation state per entity id, fed by server packets, and drives
 * the local entity's motion from it. accept() filters packets by session: STOP closes a session
 * and drops its state, START may replace a different live session, and UPDATE only refreshes the
 * current one. A bounded set of closed session ids causes late packets for those sessions to be
 * ignored. Each end-phase client tick advances a counter, expires entries not refreshed for more
 * than 8 ticks, and reapplies the stored motion to the local entity. A short prediction window
 * lets isCinematicOpening report true before the server confirms, and all state resets on logout,
 * death, or a change of entity id or dimension.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCombatApproachClientState {
    /**
     * Keyed by entity id, with at most one live session per entity: the latest accepted START or
     * its refreshes.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    // Sessions already stopped or superseded; late packets for them are ignored.
    private static final LinkedHashSet<UUID> CLOSED_SESSIONS = new LinkedHashSet<>();
    /**
     * Cap for CLOSED_SESSIONS; trimClosedSessions evicts the oldest-inserted ids first, relying on
     * LinkedHashSet insertion order.
     */
    private static final int MAX_CLOSED_SESSIONS = 64;
    /**
     * Counts end-phase ticks since the last clear(); State.updatedAt and predictedUntil are both
     * measured against it.
     */
    private static int clientTick;
    /**
     * Integer.MIN_VALUE means no prediction, because clientTick <= predictedUntil can then never
     * hold.
     */
    private static int predictedUntil = Integer.MIN_VALUE;
    private static final int PREDICTED_TICKS = 6;
    /**
     * -1 means nothing is recorded yet, so the first tick after clear() is not taken as an id or
     * dimension change.
     */
    private static int localPlayerId = -1;
    private static ResourceKey<Level> localDimension;

    private ChampionsCombatApproachClientState() {
    }

    /**
     * Drops packets with a negative entity id or a null session, presentation or phase. Any valid
     * packet for the local entity ends a pending prediction.
     */
    public static void accept(ChampionsCombatApproachStateS2C packet) {
        if (packet == null || packet.entityId() < 0 || packet.sessionId() == null
                || packet.presentation() == null || packet.phase() == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.entityId()) {
            predictedUntil = Integer.MIN_VALUE;
        }
        State current = STATES.get(packet.entityId());
        // STOP is processed even for an unknown or already closed session, so its id is still
        // recorded. Stored state is removed only when no state exists or the session matches.
        if (packet.phase() == ChampionsCombatApproachStateS2C.Phase.STOP) {
            CLOSED_SESSIONS.add(packet.sessionId());
            trimClosedSessions();
            if (current == null || current.sessionId.equals(packet.sessionId())) {
                ChampionsCombatDebug.client(ChampionsCombatDebug.Category.APPROACH,
                        "presentation stop entity=%d session=%s presentation=%s",
                        packet.entityId(), packet.sessionId(), packet.presentation());
                if (current != null) {
                    // A GRAB stop leaves the local entity moving along the final direction at the
                    // clamped speed; any other presentation zeroes its motion.
                    if (packet.presentation() == ChampionsCombatApproachStateS2C.Presentation.GRAB) {
                        Vec3 direction = safeDirection(packet.directionX(), packet.directionY(),
                                packet.directionZ());
                        float speed = Float.isFinite(packet.speed())
                                ? Math.max(0.0F, Math.min(4.0F, packet.speed())) : 0.0F;
                        setLocalMotion(packet.entityId(), direction.m_82490_(speed));
                    } else {
                        stopLocal(packet.entityId());
                    }
                }
                STATES.remove(packet.entityId());
            }
            return;
        }
        // Checked after STOP handling, so a closed session can still be stopped again but can
        // never be restarted or refreshed.
        if (CLOSED_SESSIONS.contains(packet.sessionId())) return;
        // An UPDATE cannot create state or switch sessions. An UPDATE arriving after its state
        // timed out is therefore dropped until a new START arrives.
        if (packet.phase() == ChampionsCombatApproachStateS2C.Phase.UPDATE
                && (current == null || !current.sessionId.equals(packet.sessionId()))) {
            return;
        }
        // A START for a new session supersedes the current one, and the old id is closed so its
        // late UPDATEs are rejected.
        if (current != null && !current.sessionId.equals(packet.sessionId())) {
            if (packet.phase() != ChampionsCombatApproachStateS2C.Phase.START) return;
            CLOSED_SESSIONS.add(current.sessionId);
            trimClosedSessions();
        }
        Vec3 direction = safeDirection(packet.directionX(), packet.directionY(), packet.directionZ());
        // Speed is clamped to 0..4; for example, 6.5 becomes 4.0, while -1 and NaN both become
        // 0.0.
        float speed = Float.isFinite(packet.speed())
                ? Math.max(0.0F, Math.min(4.0F, packet.speed())) : 0.0F;
        // Every accepted packet, UPDATE included, stamps updatedAt with the current clientTick,
        // which keeps the entry clear of the tick timeout.
        STATES.put(packet.entityId(), new State(packet.sessionId(), packet.presentation(), direction, speed, clientTick));
        if (packet.phase() == ChampionsCombatApproachStateS2C.Phase.START) {
            ChampionsCombatDebug.client(ChampionsCombatDebug.Category.APPROACH,
                    "presentation start entity=%d session=%s presentation=%s speed=%.3f direction=%s",
                    packet.entityId(), packet.sessionId(), packet.presentation(), speed, direction);
        }
        // Applies the motion at once instead of waiting for the next tick; this has no effect
        // unless the id belongs to the local entity.
        applyLocal(packet.entityId());
    }

    public static boolean isActive(int entityId) {
        return STATES.containsKey(entityId);
    }

    public static boolean isTravelling(int entityId) {
        State state = STATES.get(entityId);
        // Reports true only with a positive speed and a direction that is not the zero vector
        // safeDirection returns for bad input.
        return state != null && state.speed > 0.0F && state.direction.m_82556_() > 1.0E-6;
    }

    public static boolean isAcceptedCinematicOpening(int entityId) {
        return presentation(entityId) == ChampionsCombatApproachStateS2C.Presentation.CINEMATIC_OPENING;
    }

    /**
     * Also reports true for the local entity while a predicted opening window is open, before the
     * server's START arrives.
     */
    public static boolean isCinematicOpening(int entityId) {
        if (isAcceptedCinematicOpening(entityId)) return true;
        Minecraft minecraft = Minecraft.m_91087_();
        return clientTick <= predictedUntil
                && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_19879_() == entityId;
    }

    public static void predictOpening() {
        predictOpening(PREDICTED_TICKS);
    }

    /**
     * The window lasts at least one tick: at clientTick 10, predictOpening(0) sets predictedUntil
     * to 11. Local motion is also zeroed; with no local entity, -1 is passed, which setLocalMotion
     * ignores.
     */
    public static void predictOpening(int ticks) {
        predictedUntil = clientTick + Math.max(1, ticks);
        setLocalMotion(Minecraft.m_91087_().f_91074_ == null
                ? -1
                : Minecraft.m_91087_().f_91074_.m_19879_(), Vec3.f_82478_);
    }

    public static void cancelPrediction() {
        predictedUntil = Integer.MIN_VALUE;
    }

    /**
     * Uses the same movement test as isTravelling but also requires one of five presentations; any
     * other presentation, such as GRAB, yields false.
     */
    public static boolean isFast(int entityId) {
        State state = STATES.get(entityId);
        if (state == null || state.speed <= 0.0F || state.direction.m_82556_() <= 1.0E-6) return false;
        return state.presentation == ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP
                || state.presentation == ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP
                || state.presentation == ChampionsCombatApproachStateS2C.Presentation.VANISH
                || state.presentation == ChampionsCombatApproachStateS2C.Presentation.FLOW
                || state.presentation == ChampionsCombatApproachStateS2C.Presentation.CINEMATIC_OPENING;
    }

    public static Vec3 direction(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? Vec3.f_82478_ : state.direction;
    }

    public static float speed(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : state.speed;
    }

    public static ChampionsCombatApproachStateS2C.Presentation presentation(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? null : state.presentation;
    }

    /**
     * The start phase only re-limits FLOW motion through FlowAnimationClient.dashLimit; all other
     * bookkeeping happens in the end phase.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            State own = minecraft.f_91074_ == null ? null : STATES.get(minecraft.f_91074_.m_19879_());
            if (own != null && own.presentation == ChampionsCombatApproachStateS2C.Presentation.FLOW) {
                minecraft.f_91074_.m_20256_(FlowAnimationClient.dashLimit(
                        minecraft.f_91074_, minecraft.f_91074_.m_20184_()));
            }
            return;
        }
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // Reset on death, respawn with a new entity id or a dimension change.
        if (!minecraft.f_91074_.m_6084_() || minecraft.f_91074_.m_21224_()
                || (localPlayerId != -1 && (localPlayerId != minecraft.f_91074_.m_19879_() || localDimension != minecraft.f_91073_.m_46472_()))) {
            clear();
            // On death, state is cleared every tick and tracking is not re-armed. A new id or
            // dimension clears state, and the tick then continues with the new values.
            if (!minecraft.f_91074_.m_6084_() || minecraft.f_91074_.m_21224_()) return;
        }
        localPlayerId = minecraft.f_91074_.m_19879_();
        localDimension = minecraft.f_91073_.m_46472_();
        clientTick++;
        // Drop presentations that have not been refreshed by the server recently.
        STATES.entrySet().removeIf(entry -> {
            // An entry stamped at tick 100 survives through tick 108 and is removed at tick 109
            // unless refreshed; removal also zeroes local motion.
            if (clientTick - entry.getValue().updatedAt <= 8) return false;
            ChampionsCombatDebug.client(ChampionsCombatDebug.Category.APPROACH,
                    "presentation timeout entity=%d session=%s presentation=%s",
                    entry.getKey(), entry.getValue().sessionId, entry.getValue().presentation);
            stopLocal(entry.getKey());
            return true;
        });
        // Reapplied every tick so the local entity keeps the server's direction and speed between
        // packets.
        applyLocal(minecraft.f_91074_.m_19879_());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Skips non-local entities, zero speed and a near-zero direction. FLOW motion is passed
     * through dashLimit, and the same two fields as in setLocalMotion are set.
     */
    private static void applyLocal(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != entityId) return;
        State state = STATES.get(entityId);
        if (state == null || state.speed <= 0.0F || state.direction.m_82556_() < 1.0E-6) return;
        Vec3 motion = state.direction.m_82490_(state.speed);
        if (state.presentation == ChampionsCombatApproachStateS2C.Presentation.FLOW) {
            motion = FlowAnimationClient.dashLimit(minecraft.f_91074_, motion);
        }
        minecraft.f_91074_.m_20256_(motion);
        minecraft.f_91074_.f_19812_ = true;
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    private static void stopLocal(int entityId) {
        setLocalMotion(entityId, Vec3.f_82478_);
    }

    /**
     * A null velocity falls back to Vec3.f_82478_; ids other than the local entity's are ignored.
     */
    private static void setLocalMotion(int entityId, Vec3 velocity) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != entityId) return;
        minecraft.f_91074_.m_20256_(velocity == null ? Vec3.f_82478_ : velocity);
        minecraft.f_91074_.f_19812_ = true;
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    /**
     * Any non-finite component or near-zero vector yields Vec3.f_82478_, so later checks treat the
     * state as not moving.
     */
    private static Vec3 safeDirection(float x, float y, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return Vec3.f_82478_;
        Vec3 direction = new Vec3(x, y, z);
        return direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : Vec3.f_82478_;
    }

    /**
     * Local motion is zeroed only if the local entity had a state, so a reset does not cancel
     * motion this class never set.
     */
    private static void clear() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            State local = STATES.get(minecraft.f_91074_.m_19879_());
            if (local != null) {
                stopLocal(minecraft.f_91074_.m_19879_());
            }
        }
        STATES.clear();
        CLOSED_SESSIONS.clear();
        clientTick = 0;
        predictedUntil = Integer.MIN_VALUE;
        localPlayerId = -1;
        localDimension = null;
    }

    /**
     * Removes first-inserted ids; re-adding an existing id does not move it, because LinkedHashSet
     * keeps the original insertion order.
     */
    private static void trimClosedSessions() {
        while (CLOSED_SESSIONS.size() > MAX_CLOSED_SESSIONS) {
            CLOSED_SESSIONS.remove(CLOSED_SESSIONS.iterator().next());
        }
    }

    private record State(UUID sessionId, ChampionsCombatApproachStateS2C.Presentation presentation,
                         Vec3 direction, float speed, int updatedAt) {
    }
}
