/*
 * Tracks the super-dash phase of each entity from server packets and, for the local player, drives
 * its motion, the rear-camera takeoff blend and the hold-key report. accept stores the per-entity
 * State, then handles phase-dependent motion and takeoff-camera bookkeeping for the local player.
 * tick advances clientTick, evicts entries that stopped getting packets, reapplies local motion,
 * watches the hold key and expires stale takeoff data. prepareTakeoff can record the camera
 * position before the server confirms, and adjustRearCamera reads what accept captured. All fields
 * are static, and clear resets them when the player or level is gone and on logout.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.network.SuperDashFeedbackS2C;
import com.dragonminez.champions.network.SuperDashStateS2C;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SuperDashClientState {
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Camera position recorded before the server confirms a dash. accept uses it as the takeoff
     * point only if it is at most 60 ticks old, and tick discards it after that.
     */
    private static Vec3 pendingTakeoffCamera;
    private static Vec3 takeoffCamera;
    private static int clientTick;
    /**
     * Integer.MIN_VALUE marks that no takeoff capture is pending.
     */
    private static int pendingTakeoffTick = Integer.MIN_VALUE;
    private static int takeoffTick;
    private static boolean localTravelling;
    /**
     * Last hold-key state reported to the server, so segurar sends only on a change.
     */
    private static boolean seguraEnviado;

    private SuperDashClientState() {}

    public static void prepareTakeoff() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        pendingTakeoffCamera = minecraft.f_91063_.m_109153_().m_90583_();
        pendingTakeoffTick = clientTick;
    }

    public static void accept(SuperDashStateS2C packet) {
        if (packet == null || packet.entityId() < 0) return;
        // An INACTIVE packet removes the entity. Any other phase replaces its State, stamped with
        // clientTick, with the direction passed through safeDirection and the speed clamped to
        // 0..6, so 9.5 becomes 6 and a negative speed becomes 0.
        if (packet.phase() == SuperDashStateS2C.Phase.INACTIVE) STATES.remove(packet.entityId());
        else STATES.put(packet.entityId(), new State(packet.phase(),
                safeDirection(packet.directionX(), packet.directionY(), packet.directionZ()),
                Math.max(0.0F, Math.min(6.0F, packet.speed())), clientTick, packet.degrau()));
        Minecraft minecraft = Minecraft.m_91087_();
        // Everything below applies only to packets about the local player.
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_19879_() != packet.entityId()) return;
        // WINDUP keeps an earlier prepareTakeoff capture rather than overwriting it, and it clears
        // any takeoff point from a previous travel so the next TRAVEL records a fresh one.
        if (packet.phase() == SuperDashStateS2C.Phase.WINDUP) {
            if (pendingTakeoffCamera == null) {
                pendingTakeoffCamera = minecraft.f_91063_.m_109153_().m_90583_();
                pendingTakeoffTick = clientTick;
            }
            takeoffCamera = null;
            localTravelling = false;
            return;
        }
        boolean travelling = packet.phase() == SuperDashStateS2C.Phase.TRAVEL;
        State accepted = STATES.get(packet.entityId());
        // TRAVEL motion needs a non-zero direction and a positive speed. FREIO and IMPACTO go
        // through applyLocalMotion, which writes f_82478_ when either is missing.
        if (travelling && accepted != null && accepted.direction.m_82556_() >= 1.0E-6
                && accepted.speed > 0.0F) applyLocalTravel(minecraft, accepted.direction, accepted.speed);
        if (accepted != null && (packet.phase() == SuperDashStateS2C.Phase.FREIO
                || packet.phase() == SuperDashStateS2C.Phase.IMPACTO))
            applyLocalMotion(minecraft, accepted.direction, accepted.speed);
        // The takeoff point is set only on the first TRAVEL packet after a non-travel state. For
        // example, with prepareTakeoff at tick 100, a TRAVEL at 150 uses the stored position,
        // while a TRAVEL at 170 is 70 ticks later and takes the current camera position instead.
        if (travelling && !localTravelling) {
            boolean pendingFresh = pendingTakeoffCamera != null && clientTick - pendingTakeoffTick <= 60;
            takeoffCamera = pendingFresh ? pendingTakeoffCamera : minecraft.f_91063_.m_109153_().m_90583_();
            takeoffTick = clientTick;
        }
        if (!travelling) takeoffCamera = null;
        localTravelling = travelling;
        // Every local packet past WINDUP, including INACTIVE, consumes the pending capture.
        pendingTakeoffCamera = null;
        pendingTakeoffTick = Integer.MIN_VALUE;
    }

    public static boolean isActive(int entityId) {
        return STATES.containsKey(entityId);
    }

    public static boolean isTravelling(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.phase == SuperDashStateS2C.Phase.TRAVEL;
    }

    public static Vec3 direction(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? Vec3.f_82478_ : state.direction;
    }

    public static float speed(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0.0F : state.speed;
    }

    public static void feedback(SuperDashFeedbackS2C.Reason reason) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        // A null reason falls back to the unavailable key; otherwise the enum name in lower case
        // completes the message key.
        String suffix = reason == null ? "unavailable" : reason.name().toLowerCase(Locale.ROOT);
        minecraft.f_91074_.m_5661_(
                Component.m_237115_("message.dragonminez.superdash." + suffix), true);
        // Feedback also drops any pending takeoff capture, so a refused dash does not leave a
        // stale takeoff point.
        pendingTakeoffCamera = null;
        pendingTakeoffTick = Integer.MIN_VALUE;
    }

    public static Vec3 adjustRearCamera(Vec3 normal, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Applies only while the local player is travelling in THIRD_PERSON_BACK with a recorded
        // takeoff point; otherwise normal is returned unchanged.
        if (!localTravelling || takeoffCamera == null || minecraft.f_91074_ == null
                || minecraft.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) return normal;
        // The blend is a smoothstep over 20 ticks. At age 10, progress is 0.5 and smooth is 0.5,
        // so the factor passed with takeoffCamera to m_165921_ is 0.5; from age 20 on, the factor
        // is 0.
        double age = Math.max(0.0D, clientTick - takeoffTick + partialTick);
        double progress = Math.min(1.0D, age / 20.0D);
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        return normal.m_165921_(takeoffCamera, 1.0D - smooth);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        clientTick++;
        // Entries without a packet for more than 8 ticks, or more than 16 when FightRealTime
        // reports SUPERDASH as real time, are dropped, so a lost INACTIVE packet still ends the
        // dash locally.
        STATES.entrySet().removeIf(entry -> clientTick - entry.getValue().lastUpdateTick
                > (FightRealTime.Scene.SUPERDASH.realTime() ? 16 : 8));
        State local = STATES.get(minecraft.f_91074_.m_19879_());
        // Motion is reapplied every tick, not only when a packet arrives, so the local player
        // keeps moving between server updates.
        if (local != null && local.phase == SuperDashStateS2C.Phase.TRAVEL)
            applyLocalTravel(minecraft, local.direction, local.speed);
        if (local != null && (local.phase == SuperDashStateS2C.Phase.FREIO
                || local.phase == SuperDashStateS2C.Phase.IMPACTO))
            applyLocalMotion(minecraft, local.direction, local.speed);
        segurar(minecraft, local);
        if (pendingTakeoffCamera != null && clientTick - pendingTakeoffTick > 60) {
            pendingTakeoffCamera = null;
            pendingTakeoffTick = Integer.MIN_VALUE;
        }
        // Once the local entry is gone or leaves TRAVEL, the takeoff blend stops.
        if (!isTravelling(minecraft.f_91074_.m_19879_())) {
            localTravelling = false;
            takeoffCamera = null;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static Vec3 safeDirection(float x, float y, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return Vec3.f_82478_;
        Vec3 direction = new Vec3(x, y, z);
        // Non-finite components and vectors whose m_82556_ is at or below 1.0E-6 both give
        // f_82478_.
        return direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : Vec3.f_82478_;
    }

    private static void applyLocalTravel(Minecraft minecraft, Vec3 direction, float speed) {
        if (minecraft.f_91074_ == null || direction.m_82556_() < 1.0E-6 || speed <= 0.0F) return;
        minecraft.f_91074_.m_20256_(direction.m_82490_(speed));
        minecraft.f_91074_.f_19812_ = true;
        minecraft.f_91074_.f_19789_ = 0.0F;
    }

    private static void clear() {
        STATES.clear();
        pendingTakeoffCamera = null;
        takeoffCamera = null;
        pendingTakeoffTick = Integer.MIN_VALUE;
        // pedidoTick is reset along with clientTick, so a request from before the reset cannot
        // land inside the 20-tick watch window once counting restarts at 0.
        pedidoTick = Integer.MIN_VALUE;
        clientTick = 0;
        localTravelling = false;
    }

    private record State(SuperDashStateS2C.Phase phase, Vec3 direction, float speed,
                         int lastUpdateTick, int degrau) {}

    private static int pedidoTick = Integer.MIN_VALUE;

    /**
     * Stores segurando as the last reported hold state and opens a 20-tick window in which segurar
     * keeps watching the key.
     */
    public static void pedido(boolean segurando) {
        seguraEnviado = segurando;
        pedidoTick = clientTick;
    }

    private static void segurar(Minecraft minecraft, State local) {
        boolean dash = local != null && (local.phase == SuperDashStateS2C.Phase.WINDUP
                || local.phase == SuperDashStateS2C.Phase.TRAVEL);
        // Watch the hold key for a short while after a request; the age check stays
        // non-negative so an unset or pre-reset request tick does not count.
        int desdePedido = clientTick - pedidoTick;
        boolean vigia = dash || desdePedido >= 0 && desdePedido <= 20;
        // During a clash, or outside both a dash and the window, nothing is sent. The reported
        // state is cleared unless a WINDUP or TRAVEL is under way, so the next watched press is
        // sent as a change.
        if (!vigia || ChampionsCombatClientState.isClashParticipant()) {
            if (!dash) seguraEnviado = false;
            return;
        }
        boolean down = KeyBinds.SUPER_DASH.m_90857_();
        if (down == seguraEnviado) return;
        seguraEnviado = down;
        // Sends the new key state with input id 19 as 1 when pressed and 0 when released.
        NetworkHandler.sendToServer(new FightInputC2S(19, down ? 1 : 0));
    }

    public static int degrau(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? 0 : state.degrau;
    }

    /**
     * An entity without an entry reads as phase INACTIVE, just as degrau reads 0.
     */
    public static SuperDashStateS2C.Phase fase(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? SuperDashStateS2C.Phase.INACTIVE : state.phase;
    }

    /**
     * Unlike applyLocalTravel, this always writes the movement, using f_82478_ when the direction
     * or speed is unusable.
     */
    private static void applyLocalMotion(Minecraft minecraft, Vec3 direction, float speed) {
        if (minecraft.f_91074_ == null) return;
        minecraft.f_91074_.m_20256_(direction.m_82556_() < 1.0E-6 || speed <= 0.0F
                ? Vec3.f_82478_ : direction.m_82490_(speed));
        minecraft.f_91074_.f_19812_ = true;
        minecraft.f_91074_.f_19789_ = 0.0F;
    }
}
