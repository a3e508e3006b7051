/*
 * Draws the built-in cosmetic kinds (hat, wing, accessory, and previews of trail and companion)
 * from GeckoLib baked models onto the player's head, body and root bones. render picks one drawer
 * per entry from the "kind" asset and the bone name, so each kind draws on exactly one bone. Each
 * drawer resolves the geo and texture assets, samples a pose from CosmeticNativePreviewScope
 * options or the player's f_19797_ count, applies it through a CosmeticsAnimationScope, positions
 * the model from bone bounds or anchors, and hands off to CosmeticsNativeLayer.draw. headBounds
 * and bounds measure unrotated cubes to size and place hats and wings.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;
import com.dbchampions.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.dragonminez.client.render.PortraitRenderContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Holds no state; every decision comes from the entry's assets map, the context and GeckoLibCache,
 * so one instance can serve all players.
 */
final class BuiltInCosmeticRenderer implements CosmeticsNativeLayer.ProviderRenderer {

    /**
     * Compared against cameraDistanceSqr after squaring (48 * 48 = 2304), which avoids a square
     * root per frame.
     */
    static final double WING_DISTANCE = 48.0;

    @Override
    public Set<String> attachmentBones() {
        return Set.of("head", "body", "root");
    }

    @Override
    public boolean hidesHair(AbstractClientPlayer player, CosmeticRenderHooks.RenderEntry entry) {
        // Unlike hat(), this check does not exempt previews from the transformation test, so hair
        // stays visible in a preview of a transforming player even though the hat is drawn.
        Map<String, String> assets = entry.item().assets();
        ResourceLocation geoLocation = CosmeticsNativeLayer.resource(assets, "geo");
        // Hair is hidden only when the hat's model is actually baked, it has a texture and the
        // player is not transforming, so hair is never removed without drawing a hat. hidesHair
        // defaults to true.
        return "hat".equals(assets.get("kind"))
                && Boolean.parseBoolean(assets.getOrDefault("hidesHair", "true"))
                && !CosmeticosVisibilidade.emTransformacao(player)
                && CosmeticsNativeLayer.resource(assets, "texture") != null
                && geoLocation != null
                && GeckoLibCache.getBakedModels().containsKey(geoLocation);
    }

    @Override
    public void render(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        String kind = entry.item().assets().get("kind");
        String name = context.bone().getName();
        // Bust portraits skip wings, trails and companions before any bone check, so only hats and
        // accessories appear in them.
        if (PortraitRenderContext.bust() && ("wing".equals(kind) || "trail".equals(kind) || "companion".equals(kind)))
            return;
        // Kind and bone must both match; an entry whose kind is unknown or missing draws nothing
        // on any bone.
        if ("hat".equals(kind) && "head".equals(name)) {
            hat(context, entry);
        } else if ("wing".equals(kind) && "body".equals(name)) {
            wing(context, entry);
        } else if ("accessory".equals(kind) && "body".equals(name)) {
            accessory(context, entry);
        } else if ("trail".equals(kind) && "root".equals(name)) {
            CosmeticTrailRenderer.preview(context, entry);
        } else if ("companion".equals(kind) && "root".equals(name)) {
            CosmeticCompanionRenderer.preview(context, entry);
        }
    }

    private static void accessory(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        Map<String, String> assets = entry.item().assets();
        ResourceLocation geoLocation = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation textureLocation = CosmeticsNativeLayer.resource(assets, "texture");
        // A missing geo or texture asset, or a geo path not yet in the baked cache, leaves the
        // accessory undrawn rather than failing.
        if (geoLocation == null || textureLocation == null)
            return;
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(geoLocation);
        if (model == null)
            return;
        NumericPoseSampler sampler = CosmeticNativeResources.animations(CosmeticsNativeLayer.resource(assets, "animation"));
        Optional<CosmeticNativePreviewScope.Options> opcoes = CosmeticNativePreviewScope.current(context.player().m_20148_());
        // Preview options supply their own clock; otherwise time is (f_19797_ + partial) / 20,
        // e.g. 40 + 0.5 gives 2.025 seconds.
        double segundos = opcoes.map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20.0D);
        boolean reduzido = opcoes.map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        NumericPoseSampler.Pose pose = CosmeticAccessoryAnimator.sample(context.player().m_20148_(),
                context.preview(), entry.item().categoryId(), entry.item().id(), assets, sampler, segundos, reduzido);
        // Bounds come back in model units and are multiplied by 16 into pixel units; a null result
        // (no usable unrotated cube) passes null bounds to the animator.
        float[] limites = bounds(context.bone().getCubes());
        CosmeticAccessoryAnimator.BodyBounds bounds = limites == null ? null :
                new CosmeticAccessoryAnimator.BodyBounds(limites[0] * 16F, limites[1] * 16F, limites[2] * 16F,
                        limites[3] * 16F, limites[4] * 16F, limites[5] * 16F);
        // The player model name is looked up only when the assets declare per-model offsets;
        // otherwise an empty name is passed.
        CosmeticAccessoryAnimator.Attachment attachment = CosmeticAccessoryAnimator.attachment(assets,
                context.bone().getPivotX(), context.bone().getPivotY(), context.bone().getPivotZ(), bounds,
                CosmeticAccessoryRules.hasModelOffsets(assets)
                        ? CosmeticAccessoryRules.modelName(context.playerGeometry() == null
                        ? null : context.playerGeometry().m_135815_())
                        : "");
        context.pose().m_85836_();
        try (CosmeticsAnimationScope scope = CosmeticsAnimationScope.apply(context.player().m_20148_(), model, pose)) {
            // The pivot is divided by 16 and offsetX is subtracted while offsetY and offsetZ are
            // added; the anchor step below negates Y and Z instead, so the signs of these asset
            // values differ between the two steps.
            context.pose().m_85837_(
                    context.bone().getPivotX() / 16F - attachment.offsetX() / 16D,
                    context.bone().getPivotY() / 16F + attachment.offsetY() / 16D,
                    context.bone().getPivotZ() / 16F + attachment.offsetZ() / 16D);
            context.pose().m_85841_((float) attachment.scale(), (float) attachment.scale(), (float) attachment.scale());
            context.pose().m_85837_(attachment.anchorX() / 16D, -attachment.anchorY() / 16D, -attachment.anchorZ() / 16D);
            CosmeticsNativeLayer.draw(context, model, textureLocation,
                    CosmeticsNativeLayer.resource(assets, "glow"),
                    Boolean.parseBoolean(assets.getOrDefault("translucent", "false")),
                    CosmeticsNativeLayer.color(entry),
                    CosmeticAccessoryRules.glowDistance(assets, 24D));
        } finally {
            context.pose().m_85849_();
        }
    }

    private static void hat(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        // Outside previews a transforming player gets no hat, matching the hidesHair check so hair
        // and hat disappear together.
        if (!context.preview() && CosmeticosVisibilidade.emTransformacao(context.player())) return;
        Map<String, String> assets = entry.item().assets();
        ResourceLocation geoLocation = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation textureLocation = CosmeticsNativeLayer.resource(assets, "texture");
        if (geoLocation == null || textureLocation == null)
            return;
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(geoLocation);
        if (model == null)
            return;

        // Optional spinning bone (propeller hats default to "helice").
        Map<String, NumericPoseSampler.BonePose> poses = new LinkedHashMap<>();
        // An explicit spinBone asset wins; otherwise a geo path containing "helice" spins that
        // bone, and any other model gets no spin.
        String spinBone = assets.getOrDefault("spinBone",
                geoLocation.m_135815_().contains("helice") ? "helice" : "");
        Optional<CosmeticNativePreviewScope.Options> opcoes = CosmeticNativePreviewScope.current(context.player().m_20148_());
        double segundos = opcoes.map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20.0D);
        boolean reduzido = opcoes.map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        // The yaw is -(seconds * 900) % 360, i.e. 2.5 turns per second; at 0.1 seconds it is -90,
        // and Java's remainder keeps the result in (-360, 0]. Reduced motion pins it at 0.
        if (!spinBone.isBlank())
            poses.put(spinBone, new NumericPoseSampler.BonePose(
                    new NumericPoseSampler.Vec(0, reduzido ? 0D : -(segundos * 900D) % 360D, 0),
                    new NumericPoseSampler.Vec(0, 0, 0),
                    new NumericPoseSampler.Vec(1, 1, 1)));
        context.pose().m_85836_();
        try (CosmeticsAnimationScope scope = CosmeticsAnimationScope.apply(context.player().m_20148_(), model, new NumericPoseSampler.Pose(poses))) {
            // Fit the hat to the head's footprint and place it on top of the head.
            float[] limites = headBounds(context.bone());
            if (limites != null) {
                // Scale is the wider of the head's X and Z extents over 0.5, so a 0.5-wide head
                // gives 1 and a 0.625-wide head gives 1.25; the model is centred on X and Z and
                // placed at the head's top Y.
                float escala = Math.max(limites[3] - limites[0], limites[5] - limites[2]) / 0.5F;
                context.pose().m_252880_((limites[0] + limites[3]) / 2F, limites[4], (limites[2] + limites[5]) / 2F);
                context.pose().m_85841_(escala, escala, escala);
                context.pose().m_252880_(0F, -2F, 0F);
            }
            CosmeticsNativeLayer.draw(context, model, textureLocation,
                    CosmeticsNativeLayer.resource(assets, "glow"),
                    Boolean.parseBoolean(assets.getOrDefault("translucent", "false")),
                    CosmeticsNativeLayer.color(entry));
        } finally {
            context.pose().m_85849_();
        }
    }

    /**
     * Candy and oozaru forms and visible natural wings block wings even in previews; only the
     * transformation and distance tests are waived for previews.
     */
    private static boolean wingsAllowed(CosmeticsNativeLayer.Context context) {
        AbstractClientPlayer player = context.player();
        if (CosmeticosVisibilidade.candy(player)
                || CosmeticosVisibilidade.oozaru(player)
                || CosmeticsNativeLayer.naturalWingsVisible(context)) return false;
        if (context.preview()) return true;
        return !CosmeticosVisibilidade.emTransformacao(player)
                && context.cameraDistanceSqr() <= WING_DISTANCE * WING_DISTANCE;
    }

    private static void wing(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        if (!wingsAllowed(context))
            return;
        Map<String, String> assets = entry.item().assets();
        ResourceLocation geoLocation = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation textureLocation = CosmeticsNativeLayer.resource(assets, "texture");
        if (geoLocation == null || textureLocation == null)
            return;
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(geoLocation);
        if (model == null)
            return;

        NumericPoseSampler sampler = CosmeticNativeResources.animations(CosmeticsNativeLayer.resource(assets, "animation"));
        // A sampler with no animation names means nothing is drawn, since the wing needs at least
        // one animation.
        if (sampler.names().isEmpty())
            return;
        String variant = assets.getOrDefault("variant", "celestial");
        // An anchor defined for the player geometry and variant takes precedence; the
        // bone-measured fallback is built only when none exists.
        CosmeticNativeResources.Anchor anchor = CosmeticNativeResources.anchor(context.playerGeometry(), variant)
                .orElseGet(() -> fallbackAnchor(context.bone(), variant));
        Optional<CosmeticNativePreviewScope.Options> opcoes = CosmeticNativePreviewScope.current(context.player().m_20148_());
        boolean preview = context.preview();
        // Preview options set the wing mode; without them previews rest and in-world wings follow
        // CosmeticFlightResolver.
        CosmeticNativePreviewScope.WingMode mode = opcoes.map(CosmeticNativePreviewScope.Options::wings)
                .orElseGet(() -> preview ? CosmeticNativePreviewScope.WingMode.REST
                        : CosmeticFlightResolver.resolve(context.player()));
        double segundos = opcoes.map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20.0D);
        boolean reduzido = opcoes.map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        NumericPoseSampler.Pose pose = CosmeticWingAnimator.sample(context.player().m_20148_(), preview,
                entry.item(), sampler, mode, segundos, reduzido, anchor.fold());
        context.pose().m_85836_();
        try (CosmeticsAnimationScope scope = CosmeticsAnimationScope.apply(context.player().m_20148_(), model, pose)) {
            // The last argument is true for every mode except REST.
            CosmeticWingAttachment.apply(context.pose(), context.bone(), anchor.x(), anchor.y(), anchor.z(),
                    anchor.scale(), mode != CosmeticNativePreviewScope.WingMode.REST);
            CosmeticsNativeLayer.draw(context, model, textureLocation,
                    CosmeticsNativeLayer.resource(assets, "glow"), false,
                    CosmeticsNativeLayer.color(entry));
        } finally {
            context.pose().m_85849_();
        }
    }

    /**
     * With no usable body cubes the defaults y 22.5, z 2.4 and scale 1 are used. Otherwise,
     * heights above 18 pixels scale by height / 12: a 24-pixel body gives scale 2 and y = top * 16
     * - 3, while a 12-pixel body keeps scale 1 and y = top * 16 - 1.5. Z sits 0.4 past the body's
     * front, and the fold name is "asas.v7_fechada" for celestial and "asas.v9_fechada" for any
     * other variant.
     */
    private static CosmeticNativeResources.Anchor fallbackAnchor(GeoBone bone, String variant) {
        float[] limites = bounds(bone.getCubes());
        double y = 22.5D;
        double z = 2.4D;
        double scale = 1D;
        if (limites != null) {
            double altura = (limites[4] - limites[1]) * 16F;
            scale = altura > 18D ? altura / 12D : 1D;
            y = limites[4] * 16F - 1.5D * scale;
            z = limites[5] * 16F + 0.4D;
        }
        return new CosmeticNativeResources.Anchor(0D, y, z, scale,
                "asas." + ("celestial".equals(variant) ? "v7" : "v9") + "_fechada");
    }

    static float[] headBounds(GeoBone bone) {
        // The largest unrotated cube is taken as the head itself.
        GeoCube principal = null;
        for (GeoCube cubo : bone.getCubes()) {
            // Only cubes whose rotation m_82556_ is 0 count; the strict comparison keeps the first
            // cube among equal volumes.
            if (cubo.rotation().m_82556_() == 0D && (principal == null || cubo.size().f_82479_ * cubo.size().f_82480_ * cubo.size().f_82481_ > principal.size().f_82479_ * principal.size().f_82480_ * principal.size().f_82481_))
                principal = cubo;
        }
        if (principal == null) return null;
        float[] limites = bounds(List.of(principal));
        if (limites == null) return null;
        List<GeoCube> list = new ArrayList<>();
        list.add(principal);
        for (GeoCube cubo : bone.getCubes()) {
            if (cubo != principal && cubo.rotation().m_82556_() == 0D) {
                float[] limitesCubo = bounds(List.of(cubo));
                // Other unrotated cubes join when their X and Z extents overlap the main cube by
                // more than 0.0001; Y is not checked, so pieces above or below the head footprint
                // still widen the result.
                if (limitesCubo != null && Math.min(limitesCubo[3], limites[3]) - Math.max(limitesCubo[0], limites[0]) > 0.0001F && Math.min(limitesCubo[5], limites[5]) - Math.max(limitesCubo[2], limites[2]) > 0.0001F)
                    list.add(cubo);
            }
        }
        for (GeoBone filho : bone.getChildBones()) {
            // A hat_layer child counts only when it is shown, its parent is not hiding children
            // and it has no rotation, offset or non-unit scale, so its cubes sit in the same space
            // as the head's.
            if ("hat_layer".equals(filho.getName())
                    && !filho.isHidden()
                    && !bone.isHidingChildren()
                    && filho.getRotX() == 0F
                    && filho.getRotY() == 0F
                    && filho.getRotZ() == 0F
                    && filho.getPosX() == 0F
                    && filho.getPosY() == 0F
                    && filho.getPosZ() == 0F
                    && filho.getScaleX() == 1F
                    && filho.getScaleY() == 1F
                    && filho.getScaleZ() == 1F)
                list.addAll(filho.getCubes());
        }
        return bounds(list);
    }

    static float[] bounds(List<GeoCube> list) {
        // Layout is minX, minY, minZ, maxX, maxY, maxZ, seeded with opposite infinities so the
        // first vertex sets both ends.
        float[] limites = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (GeoCube cube : list) {
            if (cube.rotation().m_82556_() != 0D) continue;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f vector3f = vertex.position();
                    limites[0] = Math.min(limites[0], vector3f.x);
                    limites[1] = Math.min(limites[1], vector3f.y);
                    limites[2] = Math.min(limites[2], vector3f.z);
                    limites[3] = Math.max(limites[3], vector3f.x);
                    limites[4] = Math.max(limites[4], vector3f.y);
                    limites[5] = Math.max(limites[5], vector3f.z);
                }
            }
        }
        // Null when no vertex was seen (minX still infinite) or any axis has zero extent, e.g. a
        // flat plane cube alone.
        return Float.isFinite(limites[0]) && limites[3] > limites[0] && limites[4] > limites[1] && limites[5] > limites[2] ? limites : null;
    }
}
