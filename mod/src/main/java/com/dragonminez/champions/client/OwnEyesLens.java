package com.dragonminez.champions.client;

import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides an entity framed from first person while a detached camera sits close to its eyes.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class OwnEyesLens {
    /** Below this share the framed entity is hidden near the camera. */
    private static final float SHARE = 0.30F;
    /** Camera distance from the eyes inside which the framed entity is hidden. */
    private static final double RADIUS = 2.4D;

    /** The entity framed this frame and the share it carried. */
    private static Entity eyesOf;
    /**
     * The default of 1.0 is above SHARE, so nothing is hidden until frame() records a lower share.
     */
    private static float share = 1.0F;

    private OwnEyesLens() {
    }

    /**
     * Records the entity and share for this frame; only takes effect when the previous camera type was first person.
     */
    public static void frame(Entity player, CameraType returning, float eyeMass) {
        if (returning != CameraType.FIRST_PERSON) {
            return;
        }
        eyesOf = player;
        share = eyeMass;
    }

    /** Whether the given entity should be skipped when rendering at this partial tick. */
    public static boolean hides(Entity entity, float partialTick) {
        // Only the recorded entity can be hidden, and never during a portrait render. A share of
        // exactly 0.30 or more also keeps it visible.
        if (entity == null || entity != eyesOf || share >= SHARE || PortraitRenderContext.active()) {
            return false;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        // Compares squared distances, avoiding a square root: 2.4 becomes 5.76.
        double radiusSquared = RADIUS * RADIUS;
        return camera.m_90593_() && camera.m_90583_().m_82557_(entity.m_20299_(partialTick)) < radiusSquared;
    }

    /** Clears the previous frame's state at the start of every render tick. */
    @SubscribeEvent
    public static void frameStart(TickEvent.RenderTickEvent event) {
        // Resets at START, so a frame that never calls frame() hides nothing.
        if (event.phase == TickEvent.Phase.START) {
            eyesOf = null;
            share = 1.0F;
        }
    }
}
