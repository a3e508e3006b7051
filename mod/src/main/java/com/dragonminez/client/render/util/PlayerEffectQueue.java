package com.dragonminez.client.render.util;

import com.dragonminez.client.render.effects.KiWeaponRenderer;
import com.dragonminez.client.render.shader.KiBloomRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Effects gathered during the frame and drawn together after the level: ki attacks (sorted far to
 * near, so translucent layers blend right) and ki weapons held by players. The attacks are
 * drawn once normally and once more into the bloom target.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlayerEffectQueue {

    /** One queued ki draw: called with the level's pose stack and projection. */
    @FunctionalInterface
    public interface KiRenderTask {
        void render(PoseStack poseStack, Matrix4f projectionMatrix);

        /** Squared distance from the camera used for sorting; negative when the task gives none. */
        default double sortDepth() {
            return -1.0;
        }
    }

    /** A task with its squared distance from the camera, for sorting. */
    record Distanced(double distanceSq, KiRenderTask task, long order) implements KiRenderTask {
        @Override
        public void render(PoseStack poseStack, Matrix4f projectionMatrix) {
            task.render(poseStack, projectionMatrix);
        }

        /** The distance given when queued, else the one the task reports at sorting time. */
        @Override
        public double sortDepth() {
            return distanceSq >= 0.0 ? distanceSq : task.sortDepth();
        }
    }

    /** A ki weapon a player holds, with the pose of the hand it is drawn in. */
    public record Weapon(AbstractClientPlayer player, BakedGeoModel model, Matrix4f pose, String type, float[] rgb,
                         float partialTick, int light) {
    }

    private static final List<Distanced> KI_ATTACKS = new ArrayList<>();
    private static final List<Weapon> WEAPONS = new ArrayList<>();
    private static long counter;

    private PlayerEffectQueue() {
    }

    /** Queues a ki draw with no distance: drawn after every task that has one, in queue order. */
    public static void addCinematicKiAttack(KiRenderTask task) {
        addCinematicKiAttack(-1.0, task);
    }

    /** Queues a ki draw at a squared distance from the camera. */
    public static void addCinematicKiAttack(double distanceSq, KiRenderTask task) {
        if (task != null) {
            KI_ATTACKS.add(new Distanced(distanceSq, task, counter++));
        }
    }

    /** The task a caller queued, from the entry the queue keeps. */
    public static KiRenderTask unwrap(KiRenderTask task) {
        return task instanceof Distanced d ? d.task() : task;
    }

    /** Queues a held ki weapon, with a copy of the pose it is drawn in. */
    public static void addWeapon(AbstractClientPlayer player, BakedGeoModel model, PoseStack pose, String type,
                                 float[] rgb, float partialTick, int light) {
        if (player == null || model == null || pose == null) {
            return;
        }
        WEAPONS.add(new Weapon(player, model, new Matrix4f(pose.m_85850_().m_252922_()), type,
                rgb == null ? new float[]{1.0F, 1.0F, 1.0F} : rgb.clone(), partialTick, light));
    }

    /** The queued ki draws in drawing order: farthest first, undistanced last, ties in queue order. */
    public static List<KiRenderTask> orderedKiAttacks() {
        List<Distanced> sorted = new ArrayList<>(KI_ATTACKS);
        sorted.sort(Comparator.comparing((Distanced d) -> d.sortDepth() < 0.0)
                .thenComparing(Distanced::sortDepth, Comparator.reverseOrder())
                .thenComparingLong(Distanced::order));
        return new ArrayList<>(sorted);
    }

    /** Takes the queued weapons, emptying the queue. */
    public static List<Weapon> drainWeapons() {
        List<Weapon> out = new ArrayList<>(WEAPONS);
        WEAPONS.clear();
        return out;
    }

    /** Draws the queued ki attacks, then their bloom pass, and empties the queue. */
    public static void renderKiAttacks(PoseStack poseStack, Matrix4f projection) {
        List<KiRenderTask> tasks = orderedKiAttacks();
        KI_ATTACKS.clear();
        if (tasks.isEmpty()) {
            return;
        }
        KiSphereBatch.renderAll(tasks, poseStack, projection);
        KiBloomRenderer.renderBloom(tasks, poseStack, projection);
    }

    /** After the particles: the weapons, then the ki attacks of the frame. */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        KiWeaponRenderer.processWeapons(buffers, event.getPoseStack());
        buffers.m_109911_();
        renderKiAttacks(event.getPoseStack(), event.getProjectionMatrix());
    }

    public static boolean isEmpty() {
        return KI_ATTACKS.isEmpty() && WEAPONS.isEmpty();
    }

    public static void clear() {
        KI_ATTACKS.clear();
        WEAPONS.clear();
    }
}
