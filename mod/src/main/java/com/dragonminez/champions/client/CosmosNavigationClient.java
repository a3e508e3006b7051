/*
 * Mirrors the navigation state the server sends and, each client tick, drives the local player or
 * the entity it moves with toward the server's route position. accept() checks and stores each
 * packet and resets a 60-tick age. tick() ages the state, drops it when the world no longer
 * matches, and on timeout zeroes motion and sends a cancel. While navigation is active, tick()
 * eases the mover toward the packet position and blends a smoothed velocity, which
 * renderDirection() and flightMotion() expose for drawing. tick() also opens the radar screen and
 * turns a fresh Shift press into a cancel request while in space.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.champions.network.CosmosNavigationS2C;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client mirror of the server's cosmos navigation state; moves the local traveler along the server route. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosNavigationClient {
    /**
     * Last accepted packet. It is null when idle, after logout, or after a world mismatch in
     * tick().
     */
    private static CosmosNavigationS2C state;
    /**
     * Client ticks since the last packet. From 60 on, active() is false even if the packet said
     * active.
     */
    private static int age;
    /**
     * Shift state from the previous tick, so holding Shift down sends only one cancel.
     */
    private static boolean cancelHeld;
    /** Smoothed route velocity applied to the local traveler. */
    private static Vec3 routeMotion = Vec3.f_82478_;

    /**
     * Raw velocity of the latest active packet, per tick, and zero for an inactive packet.
     */
    private static Vec3 targetMotion = Vec3.f_82478_;

    /**
     * routeMotion as it was before this tick's blend, kept for partial-tick interpolation.
     */
    private static Vec3 previousMotion = Vec3.f_82478_;

    /** Interpolated presentation direction for the drawn local player or a remote traveler. */
    public static Vec3 renderDirection(Player player, float partial) {
        // For the local player this interpolates from previousMotion to routeMotion, with partial
        // clamped to 0..1, but only while navigating on foot. Other players are handed to
        // RemoteFlightVisualState.
        if (player == Minecraft.m_91087_().f_91074_)
            return flyingOnFoot()
                    ? previousMotion.m_165921_(routeMotion, Math.max(0f, Math.min(1f, partial)))
                    : Vec3.f_82478_;
        return player == null ? Vec3.f_82478_ : RemoteFlightVisualState.navigationDirection(player.m_19879_(), partial);
    }

    /** Smoothed route velocity; zero unless this client is navigating on foot. */
    public static Vec3 flightMotion() {
        return active() && state.vehicleId() == -1 ? routeMotion : Vec3.f_82478_;
    }
    public static boolean flyingOnFoot() {
        return active() && state.vehicleId() == -1;
    }

    /**
     * Compared against the current level id by inSpace(). Logout restores this default.
     */
    private static String spaceDimension = "dragonminez:space";
    private CosmosNavigationClient() {
    }

    public static boolean active() {
        // False once 60 ticks pass without a packet or when matchesWorld() rejects the current
        // player and level, so each getter that checks it falls back to idle values.
        return state != null && state.active() && age < 60 && matchesWorld();
    }

    private static boolean matchesWorld() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_6084_() && mc.f_91073_ != null
                && state != null && state.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }
    public static String reason() {
        return state == null ? "idle" : state.reason();
    }
    public static double remaining() {
        return state == null ? 0D : state.remaining();
    }
    public static String routeBody() {
        return active() ? state.bodyId() : "";
    }
    public static double routeSpeed() {
        // targetMotion is per tick, so multiplying by 20 gives a per-second speed. For example, a
        // length of 0.5 reports 10.
        return active() ? targetMotion.m_82553_() * 20D : 0D;
    }
    /** Sets the dimension id that is treated as space. */
    public static void spaceDimension(String value) {
        spaceDimension = value;
    }
    public static boolean inSpace() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && spaceDimension.equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }
    public static void accept(CosmosNavigationS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets for a dimension other than the current level are dropped before any state
        // changes.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !packet.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString()))
            return;
        // Ignore packets carrying non-finite positions, motion or distance.
        if (!Double.isFinite(packet.x()) || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z())
                || !Double.isFinite(packet.motionX()) || !Double.isFinite(packet.motionY())
                || !Double.isFinite(packet.motionZ()) || !Double.isFinite(packet.remaining())) return;
        // Read before state is overwritten, so a switch from active to inactive can be detected.
        boolean wasActive = active();
        state = packet;
        age = 0;
        targetMotion = packet.active()
                ? new Vec3(packet.motionX(), packet.motionY(), packet.motionZ()) : Vec3.f_82478_;
        // When an active route ends, both smoothed velocities are cleared, FlySkillEvent is
        // notified, and the motion of the player and of the entity from m_20202_ is set to zero.
        if (wasActive && !packet.active()) {
            routeMotion = targetMotion = Vec3.f_82478_;
            FlySkillEvent.navigationFinished();
            mc.f_91074_.m_20256_(Vec3.f_82478_);
            if (mc.f_91074_.m_20202_() != null) mc.f_91074_.m_20202_().m_20256_(Vec3.f_82478_);
        }
        // Inactive packets stop here after showing a translated message keyed
        // gui.dragonminez.radar.<reason> in the menu font.
        if (!packet.active()) {
            mc.f_91074_.m_5661_(dmzFont(Component.m_237115_(
                    "gui.dragonminez.radar." + packet.reason())), true);
            return;
        }
        // vehicleId -1 means the player moves itself. Any other mover must be the entity from the
        // player's m_20202_, or the smoothed velocities are not seeded.
        Entity mover = packet.vehicleId() == -1 ? mc.f_91074_ : mc.f_91073_.m_6815_(packet.vehicleId());
        if (mover == null || mover != mc.f_91074_ && mover != mc.f_91074_.m_20202_()) return;
        // On a fresh start both smoothed velocities begin at the target, so motion does not ramp
        // up from zero.
        if (!wasActive) previousMotion = routeMotion = targetMotion;
    }
    public static void cancel() {
        NetworkHandler.sendToServer(new CosmosNavigateC2S("", new UUID(0L, 0L)));
    }
    private static Component dmzFont(Component message) {
        ResourceLocation font = ChampionsMenuTheme.font();
        // Restyles the message with the ChampionsMenuTheme font. It is used both for radar reasons
        // and for matching incoming overlay messages.
        return message.m_6881_().m_130938_(style -> style.m_131150_(font));
    }
    @SubscribeEvent
    public static void actionBar(ClientChatReceivedEvent.System e) {
        // Only overlay messages whose translation key has one of the three cosmos or radar
        // prefixes are restyled; all other chat passes unchanged.
        if (!e.isOverlay() || e.getMessage() == null) return;
        if (e.getMessage().m_214077_() instanceof TranslatableContents key
                && (key.m_237508_().startsWith("dragonminez.cosmos.") || key.m_237508_().startsWith("gui.dragonminez.radar.")
                || key.m_237508_().startsWith("gui.dragonminez.cosmos.")))
            e.setMessage(dmzFont(e.getMessage()));
    }
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        state = null;
        age = 0;
        routeMotion = targetMotion = Vec3.f_82478_;
        spaceDimension = "dragonminez:space";
        cancelHeld = false; // Shift state starts fresh in the next world
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Work is done once per tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // When matchesWorld() fails, the state is dropped, and FlySkillEvent is told only if the
        // route was active.
        if (state != null && !matchesWorld()) {
            if (state.active()) FlySkillEvent.navigationFinished();
            state = null;
            age = 0;
        }
        // age increments only while a state exists. At exactly 60 silent ticks an active route is
        // treated as lost and a cancel is sent, just once, because age keeps rising past 60.
        if (state != null && ++age == 60 && state.active()) {
            FlySkillEvent.navigationFinished();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_20256_(Vec3.f_82478_);
                if (mc.f_91074_.m_20202_() != null) mc.f_91074_.m_20202_().m_20256_(Vec3.f_82478_);
            }
            cancel();
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (active()) {
            Entity mover = state.vehicleId() == -1 ? mc.f_91074_ : mc.f_91073_.m_6815_(state.vehicleId());
            // Each tick the mover covers 65% of the remaining gap: 10 blocks away becomes 3.5
            // after one tick and about 1.2 after two.
            if (mover != null && (mover == mc.f_91074_ || mover == mc.f_91074_.m_20202_())) {
                Vec3 destination = new Vec3(state.x(), state.y(), state.z());
                Vec3 delta = destination.m_82546_(mover.m_20182_());
                // Close 65% of the gap to the server position each tick.
                Vec3 step = delta.m_82490_(0.65D);
                mover.m_6034_(mover.m_20185_() + step.f_82479_, mover.m_20186_() + step.f_82480_, mover.m_20189_() + step.f_82481_);
                previousMotion = routeMotion;
                // routeMotion moves 35% of the way toward targetMotion each tick, and the prior
                // value is kept for interpolation.
                routeMotion = routeMotion.m_165921_(targetMotion, 0.35D);
                // Only the player receives the smoothed velocity. Any other mover gets zero motion
                // because its position is already set directly above.
                mover.m_20256_(mover == mc.f_91074_ ? routeMotion : Vec3.f_82478_);
                if (mover != mc.f_91074_) mover.m_7332_(mc.f_91074_);
                else mc.f_91074_.f_19789_ = 0.0F;
            }
        }
        boolean travessia = TravessiaClient.ativa();
        // The radar key opens the radar only in space and outside the Travessia scene.
        if (mc.f_91080_ == null && KeyBinds.COSMOS_RADAR.m_90859_() && inSpace() && !travessia)
            mc.m_91152_(new CosmosRadarScreen());
        // In space, a fresh Shift press with no screen open cancels navigation, unless the Travessia scene claims Shift.
        boolean shift = mc.f_91066_.f_92090_.m_90857_();
        // cancelHeld is updated even outside space or with a screen open, so a Shift key already
        // held when entering space does not cancel.
        if (inSpace() && mc.f_91080_ == null && shift && !cancelHeld && !TravessiaClient.shiftDaCena())
            cancel();
        cancelHeld = shift;
    }
}
