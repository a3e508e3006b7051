/*
 * Draws the player's own skin as a posed 3D player model inside a GUI. requestSkin asks the skin
 * manager for the current profile's textures once per profile and keeps the result in static
 * fields that all instances share. Until the callback delivers a skin, skin() and slim() fall back
 * to the default skin chosen from the profile id. render bakes the model lazily and rebuilds it
 * when the arm type changes or after rebuild(). It poses the model from time, focus and pointer
 * offset, then draws it scaled to the layout's hero height.
 */
package com.dragonminez.champions.client.title;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

final class ChampionsTitleHero {

    /**
     * The profile whose skin state is cached. A different profile id clears skin and requested.
     */
    private static UUID owner;
    private static ResourceLocation skin;
    private static boolean slimSkin;
    /**
     * Set before registerSkins is called, so later calls for the same profile don't request again
     * even while the callback is still pending.
     */
    private static boolean requested;

    private PlayerModel<LivingEntity> model;
    private boolean modelSlim;

    void requestSkin() {
        var mc = Minecraft.getInstance();
        var profile = mc.getUser().getGameProfile();
        var id = profile.getId();

        if (!Objects.equals(id, owner)) {
            owner = id;
            skin = null;
            requested = false;
        }

        if (requested || id == null) {
            return;
        }
        requested = true;
        // Only the SKIN texture type is kept and other types are ignored. The arm style comes from
        // the texture's "model" metadata.
        mc.getSkinManager().registerSkins(profile, (type, location, texture) -> {
            if (type != MinecraftProfileTexture.Type.SKIN) {
                return;
            }
            skin = location;
            slimSkin = "slim".equals(texture.getMetadata("model"));
        }, false);
    }

    ResourceLocation skin() {
        if (skin != null) {
            return skin;
        }
        // Fallback while no skin has arrived: the plain default skin when there is no owner,
        // otherwise the default skin picked from the owner's UUID.
        return owner == null ? DefaultPlayerSkin.getDefaultSkin() : DefaultPlayerSkin.getDefaultSkin(owner);
    }

    boolean slim() {
        if (skin != null) {
            return slimSkin;
        }
        return owner != null && "slim".equals(DefaultPlayerSkin.getSkinModelName(owner));
    }

    void rebuild() {
        model = null;
    }

    /**
     * Clears young so the model renders with adult proportions.
     */
    static PlayerModel<LivingEntity> createAdultModel(ModelPart root, boolean slim) {
        PlayerModel<LivingEntity> result = new PlayerModel<>(root, slim);
        result.young = false;
        return result;
    }

    void render(GuiGraphics g, ChampionsTitleLayout.Hero h, float t, float alpha, float focus, float mx, float my) {
        if (alpha <= 0.01F) {
            return;
        }

        boolean slim = slim();
        // The baked model is reused across frames. A change of arm type needs a model baked from
        // the other layer, because slim and wide arms differ in geometry.
        if (model == null || modelSlim != slim) {
            model = createAdultModel(Minecraft.getInstance()
                    .getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
            modelSlim = slim;
        }

        // One breathing cycle takes 60 units of t. breath runs from -1 to 1, which swings the arms
        // by up to 0.03 radians and moves the body by up to 0.35 pixels.
        float breath = Mth.sin(t * (float) (Math.PI * 2) / 60.0F);
        // The arms are mirrored (the right gets +arms, the left -arms). With focus 1 and breath 0
        // each arm is at 0.52 radians.
        float arms = 0.38F + focus * 0.14F + breath * 0.03F;

        pose(model.rightArm, 0.12F, 0.0F, arms);
        pose(model.leftArm, 0.12F, 0.0F, -arms);
        pose(model.rightLeg, 0.0F, 0.0F, 0.11F);
        pose(model.leftLeg, 0.0F, 0.0F, -0.11F);
        pose(model.body, 0.0F, 0.0F, 0.0F);

        // The pitch follows the vertical offset my and the yaw turns against the horizontal offset
        // mx. Focus lowers the pitch by up to 0.12 radians.
        pose(model.head, -0.06F - focus * 0.12F + my * 0.18F, -mx * 0.42F, 0.0F);
        // The outer layers must copy their base parts, or the hat, jacket, sleeves and pants would
        // keep their previous pose.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);

        // The player model spans two model units from the top of the head to the feet, so half the
        // body height gives pixels per unit. A body height of 190 gives 95.
        float perBlock = h.bodyHeight() / 2.0F;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(h.x() + mx * 3.0F, h.feet() - breath * 0.35F, 150.0F);
        pose.scale(perBlock, perBlock, -perBlock);
        pose.mulPose(Axis.YP.rotationDegrees(20.0F));
        // The feet sit 1.5 units below the model origin, so this lifts them onto the point
        // translated to h.feet().
        pose.translate(0.0F, -1.5F, 0.0F);

        // Flushing before and after keeps the batched GUI drawing out of the entity lighting. The
        // lighting is set back with setupFor3DItems after the second flush.
        g.flush();
        Lighting.setupForEntityInInventory();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.entityTranslucent(skin()));
        // 0xF000F0 is full block and sky light. Alpha is clamped to 0..1 before it is passed as
        // the model's alpha.
        model.renderToBuffer(pose, buffer, 0xF000F0, OverlayTexture.NO_OVERLAY, 1.0F, 1.0F, 1.0F,
                Mth.clamp(alpha, 0.0F, 1.0F));
        g.flush();
        Lighting.setupFor3DItems();

        pose.popPose();
    }

    private static void pose(ModelPart part, float x, float y, float z) {
        part.xRot = x;
        part.yRot = y;
        part.zRot = z;
    }
}
