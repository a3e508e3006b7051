/*
 * Adds client camera feedback when a posture break happens at a world point. trigger gives up
 * unless a level and a local player exist, the player isn't a cinematic participant, the point
 * lies within a scale-dependent radius, FightCamera doesn't claim the camera and inSight sees the
 * point. It then asks FightCamera for a kick scaled by distance and may queue an impact frame.
 * onCamera adds a decaying pitch and roll wobble from the static startedAt and amplitude, where
 * Long.MIN_VALUE in startedAt means no wobble.
 */
package com.dragonminez.client.render.effects;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PostureBreakCameraFeedback {
    private static final double KICK_RADIUS = 16.0;
    private static final double FRAME_RADIUS = 10.0;
    private static final double CLOSE = 4.0;
    private static final double SIGHT_SLACK = 0.75;
    private static final float KICK_TICKS = 9.0F;
    private static long startedAt = Long.MIN_VALUE;
    private static float amplitude;

    private PostureBreakCameraFeedback() {
    }

    public static void trigger(double x, double y, double z, float gameplayScale) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (minecraft.f_91073_ == null || player == null || ChampionsCinematicClientState.isLocalParticipant()) return;

        Vec3 detail = new Vec3(x, y, z);
        double distance = player.m_146892_().m_82554_(detail);
        // The radius only grows once gameplayScale * 0.75 exceeds 1; scale 2 gives 16 * 1.5 = 24.
        double radius = KICK_RADIUS * Math.max(1.0F, gameplayScale * 0.75F);
        if (distance > radius) return;
        if (FightCamera.claims() || !inSight(minecraft.f_91073_, x, y, z)) return;

        // Strength drops linearly from 1 at the point to 0 at the radius, and squaring it cuts far
        // shakes harder: halfway gives 0.5 and 0.25.
        float strength = (float) (1.0 - distance / radius);
        float amplitude = strength * strength;
        FightCamera.kick(2.4F * strength, 0.040F * amplitude, KICK_TICKS);

        // The frame radius stays 10 whatever the scale, and the frame also needs the cinematic
        // screen effects user setting to be on and the client option checked here to be off.
        if (distance <= FRAME_RADIUS && ConfigManager.getUserConfig().getCinematicScreenEffects()
                && !minecraft.f_91066_.m_231935_().m_231551_()) {
            ImpactFramesHandler.addAbilityImpactFrame(new ImpactFrame(0.5F, 0.12F, 1, false));
        }
    }

    public static boolean inSight(ClientLevel level, double x, double y, double z) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 detail = new Vec3(x, y, z);
        Entity player = minecraft.f_91074_;
        if (level == null || player == null) return true;
        // Points right next to the eyes always count as visible.
        if (player.m_146892_().m_82557_(detail) <= CLOSE * CLOSE) return true;

        Entity camera = minecraft.m_91288_() != null ? minecraft.m_91288_() : player;
        Camera view = minecraft.f_91063_.m_109153_();
        Vec3 origin = view.m_90593_() ? view.m_90583_() : camera.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(
                origin, detail, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        // A ray that stops within 0.75 of the point still counts as seen, so a point on a block
        // face isn't hidden by that block.
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(detail) < SIGHT_SLACK * SIGHT_SLACK;
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (startedAt == Long.MIN_VALUE || minecraft.f_91073_ == null) return;

        // Game ticks since startedAt plus the partial tick give an age that moves smoothly between
        // ticks; a start time ahead of the clock skips the frame.
        float age = (float) (minecraft.f_91073_.m_46467_() - startedAt) + (float) event.getPartialTick();
        if (age < 0.0F) return;
        if (age >= KICK_TICKS) {
            startedAt = Long.MIN_VALUE;
            return;
        }

        // At the 9-tick cutoff exp(-0.42 * 9) is about 0.023, so the wobble is near zero when it
        // stops; pitch and roll use different sine rates and a phase so the shake isn't one
        // straight line.
        float decay = (float) Math.exp(-age * 0.42F);
        float motion = (float) Math.sin(age * 2.7F);
        event.setPitch(event.getPitch() - amplitude * decay * motion * 0.80F);
        event.setRoll(event.getRoll()
                + amplitude * decay * (float) Math.sin(age * 2.1F + 0.6F) * 0.60F);
    }
}
