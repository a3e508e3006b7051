/*
 * Draws every ki weapon queued for this frame. The queue is drained in one call, all weapons share
 * one translucent vertex consumer for the single texture, and each weapon's bone tree is walked
 * depth first, with each vertex moved by the matrix stored with that weapon rather than by the
 * PoseStack argument.
 */
package com.dragonminez.client.render.effects;

import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Draws the ki weapons queued this frame: each one's cubes in the pose of the hand that holds it,
 * tinted with its colour, full bright and translucent.
 */
public final class KiWeaponRenderer {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/ki_weapon.png");
    /** Opacity of the blade. */
    public static final float ALPHA = 0.85F;

    private KiWeaponRenderer() {
    }

    /** Draws and empties the weapon queue. */
    public static void processWeapons(MultiBufferSource buffers, PoseStack pose) {
        // Draining comes before the checks, so with null buffers the queued weapons are dropped
        // rather than kept for the next frame.
        List<PlayerEffectQueue.Weapon> weapons = PlayerEffectQueue.drainWeapons();
        if (weapons.isEmpty() || buffers == null) {
            return;
        }
        // A single consumer works because every weapon uses the same texture; vertices of all
        // weapons go into it in queue order.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
        for (PlayerEffectQueue.Weapon weapon : weapons) {
            for (GeoBone bone : weapon.model().topLevelBones()) {
                drawBone(consumer, weapon, weapon.pose(), bone);
            }
        }
    }

    private static void drawBone(VertexConsumer consumer, PlayerEffectQueue.Weapon weapon, Matrix4f pose, GeoBone bone) {
        // A hidden bone skips both its own cubes and all its children, since this returns before
        // either loop.
        if (bone.isHidden()) {
            return;
        }
        for (GeoCube cube : bone.getCubes()) {
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) {
                    continue;
                }
                for (GeoVertex vertex : quad.vertices()) {
                    // w = 1 makes the matrix's translation apply, moving model-space points into
                    // the hand's pose; full-bright light and no overlay keep the blade's colour
                    // independent of scene lighting.
                    Vector4f p = pose.transform(new Vector4f(vertex.position().x(), vertex.position().y(), vertex.position().z(), 1.0F));
                    consumer.m_5954_(p.x(), p.y(), p.z(), weapon.rgb()[0], weapon.rgb()[1], weapon.rgb()[2], ALPHA,
                            vertex.texU(), vertex.texV(), OverlayTexture.f_118083_, LightTexture.FULL_BRIGHT,
                            quad.normal().x(), quad.normal().y(), quad.normal().z());
                }
            }
        }
        // A bone hiding its children still draws its own cubes; only the recursion is cut.
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                // Every depth gets the same weapon matrix, so a child's vertices are taken as
                // already placed in the weapon's model space.
                drawBone(consumer, weapon, pose, child);
            }
        }
    }
}
