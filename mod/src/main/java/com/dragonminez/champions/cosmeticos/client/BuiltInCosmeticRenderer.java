/*
 * Draws built-in hat, wing, accessory, trail and companion cosmetics, choosing a path from the
 * entry's kind asset and the current bone's name. The hat, accessory and wing paths resolve geo
 * and texture resources from the asset map and skip drawing when either is missing or the model is
 * not in GeckoLib's baked cache. They take the animation time and reduced-motion setting from the
 * player's preview scope when present, otherwise from the tick count and the trail renderer's
 * setting. Each applies its pose inside CosmeticsAnimationScope, transforms the pose stack, draws,
 * and restores the pose in a finally block. Trails and companions go to their own renderers. The
 * bounds helpers measure cube vertices so hats and fallback wing anchors fit the player's actual
 * geometry.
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
 * Built-in renderer for hat, wing, accessory, trail and companion cosmetics, drawn on the player's head, body
 * and root bones from the asset data in {@code assets}.
 */
final class BuiltInCosmeticRenderer implements CosmeticsNativeLayer.ProviderRenderer {

    /** Camera distance beyond which wings are not rendered outside the preview. */
    static final double WING_DISTANCE = 48.0;

    /**
     * These are the three bone names render's dispatch compares against.
     */
    @Override
    public Set<String> attachmentBones() {
        return Set.of("head", "body", "root");
    }

    @Override
    public boolean hidesHair(AbstractClientPlayer player, CosmeticRenderHooks.RenderEntry entry) {
        Map<String, String> assets = entry.item().assets();
        ResourceLocation model = CosmeticsNativeLayer.resource(assets, "geo");
        // A missing hidesHair key counts as true, and hair stays when the model is not baked or
        // has no texture, so hair is never hidden under a hat that cannot be drawn.
        return "hat".equals(assets.get("kind"))
                && Boolean.parseBoolean(assets.getOrDefault("hidesHair", "true"))
                && CosmeticsNativeLayer.resource(assets, "texture") != null
                && model != null && GeckoLibCache.getBakedModels().containsKey(model);
    }

    @Override
    public void render(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        String kind = entry.item().assets().get("kind");
        String bone = context.bone().getName();
        // Portrait busts render the body alone: wings, trails and companions are skipped there.
        if (PortraitRenderContext.bust() && ("wing".equals(kind) || "trail".equals(kind) || "companion".equals(kind))) return;
        // A null or unknown kind, or a kind reaching a bone other than its own, matches no branch
        // and draws nothing.
        if ("hat".equals(kind) && "head".equals(bone)) {
            hat(context, entry);
        } else if ("wing".equals(kind) && "body".equals(bone)) {
            wing(context, entry);
        } else if ("accessory".equals(kind) && "body".equals(bone)) {
            accessory(context, entry);
        } else if ("trail".equals(kind) && "root".equals(bone)) {
            CosmeticTrailRenderer.preview(context, entry);
        } else if ("companion".equals(kind) && "root".equals(bone)) {
            CosmeticCompanionRenderer.preview(context, entry);
        }
    }
    private static void accessory(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        Map<String, String> assets = entry.item().assets();
        ResourceLocation model = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation texture = CosmeticsNativeLayer.resource(assets, "texture");
        if (model == null || texture == null) return;
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(model);
        if (baked == null) return;
        NumericPoseSampler animations = CosmeticNativeResources.animations(CosmeticsNativeLayer.resource(assets, "animation"));
        Optional<CosmeticNativePreviewScope.Options> preview = CosmeticNativePreviewScope.current(context.player().m_20148_());
        // Without a preview scope, time is (tick count + partial) / 20; for example tick 100 with
        // partial 0.5 gives 5.025 seconds.
        double seconds = preview.map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20.0);
        boolean reduced = preview.map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        NumericPoseSampler.Pose pose = CosmeticAccessoryAnimator.sample(context.player().m_20148_(), context.preview(),
                entry.item().categoryId(), entry.item().id(), assets, animations, seconds, reduced);
        // Multiplying by 16 turns render units into model pixels; the torso is null when the body
        // has no unrotated cube volume.
        float[] torsoBounds = bounds(context.bone().getCubes());
        CosmeticAccessoryAnimator.BodyBounds torso = torsoBounds == null ? null
                : new CosmeticAccessoryAnimator.BodyBounds(torsoBounds[0] * 16F, torsoBounds[1] * 16F,
                torsoBounds[2] * 16F, torsoBounds[3] * 16F, torsoBounds[4] * 16F, torsoBounds[5] * 16F);
        CosmeticAccessoryAnimator.Attachment mount = CosmeticAccessoryAnimator.attachment(assets, context.bone().getPivotX(),
                context.bone().getPivotY(), context.bone().getPivotZ(), torso);
        context.pose().m_85836_();
        try (CosmeticsAnimationScope ignored = CosmeticsAnimationScope.apply(context.player().m_20148_(), baked, pose)) {
            // The order of these steps matters: the anchor shift comes after the scale, so it is
            // multiplied by it; with scale 2 and anchorY 8 the shift is -8/16 × 2 = -1 render
            // unit.
            context.pose().m_85837_(context.bone().getPivotX() / 16F - mount.offsetX() / 16D,
                    context.bone().getPivotY() / 16F + mount.offsetY() / 16D,
                    context.bone().getPivotZ() / 16F + mount.offsetZ() / 16D);
            context.pose().m_85841_((float) mount.scale(), (float) mount.scale(), (float) mount.scale());
            context.pose().m_85837_(mount.anchorX() / 16D, -mount.anchorY() / 16D, -mount.anchorZ() / 16D);
            CosmeticsNativeLayer.draw(context, baked, texture, CosmeticsNativeLayer.resource(assets, "glow"),
                    Boolean.parseBoolean(assets.getOrDefault("translucent", "false")), CosmeticsNativeLayer.color(entry));
        } finally {
            // Runs even when the animation scope or draw throws, so the pose stack is always
            // restored.
            context.pose().m_85849_();
        }
    }

    private static void hat(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        // Outside the preview, hats are not drawn while the player is transforming.
        if (!context.preview() && CosmeticosVisibilidade.emTransformacao(context.player())) return;
        Map<String, String> assets = entry.item().assets();
        ResourceLocation model = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation texture = CosmeticsNativeLayer.resource(assets, "texture");
        if (model == null || texture == null) return;
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(model);
        if (baked == null) return;
        Map<String, NumericPoseSampler.BonePose> bones = new LinkedHashMap<>();
        // A spinBone asset wins, even a blank one; otherwise models whose path contains "helice"
        // spin the bone of that name, and any other model gets no spin.
        String spin = assets.getOrDefault("spinBone", model.m_135815_().contains("helice") ? "helice" : "");
        Optional<CosmeticNativePreviewScope.Options> preview = CosmeticNativePreviewScope.current(context.player().m_20148_());
        double seconds = preview.map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20.0);
        boolean reduced = preview.map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        if (!spin.isBlank()) {
            // The Y rotation runs 2.5 turns per second; Java's remainder keeps the sign, so at 1.1
            // seconds it is -990 % 360 = -270 degrees, and reduced motion holds it at 0.
            bones.put(spin, new NumericPoseSampler.BonePose(
                    new NumericPoseSampler.Vec(0, reduced ? 0 : -(seconds * 900D) % 360D, 0),
                    new NumericPoseSampler.Vec(0, 0, 0), new NumericPoseSampler.Vec(1, 1, 1)));
        }
        context.pose().m_85836_();
        try (CosmeticsAnimationScope ignored = CosmeticsAnimationScope.apply(
                context.player().m_20148_(), baked, new NumericPoseSampler.Pose(bones))) {
            float[] bounds = headBounds(context.bone());
            if (bounds != null) {
                // The larger of the X and Z extents divided by 0.5 sets the scale, so a head 0.625
                // wide gives 1.25; with no bounds the hat is drawn at the bone origin without this
                // fitting.
                float size = Math.max(bounds[3] - bounds[0], bounds[5] - bounds[2]) / 0.5F;
                // Moves to the horizontal center of the head's silhouette at its top Y.
                context.pose().m_252880_((bounds[0] + bounds[3]) / 2F, bounds[4], (bounds[2] + bounds[5]) / 2F);
                context.pose().m_85841_(size, size, size);
                // Applied after the scale, so the downward shift is 2 × size in unscaled units.
                context.pose().m_252880_(0F, -2F, 0F);
            }
            CosmeticsNativeLayer.draw(context, baked, texture, CosmeticsNativeLayer.resource(assets, "glow"),
                    Boolean.parseBoolean(assets.getOrDefault("translucent", "false")), CosmeticsNativeLayer.color(entry));
        } finally {
            context.pose().m_85849_();
        }
    }


    /**
     * Wings are hidden on Candy and Oozaru forms and whenever natural wings are visible. The preview always
     * shows them; elsewhere they are hidden during a transformation and beyond {@link #WING_DISTANCE}.
     */
    private static boolean wingsAllowed(CosmeticsNativeLayer.Context context) {
        AbstractClientPlayer player = context.player();
        if (CosmeticosVisibilidade.candy(player) || CosmeticosVisibilidade.oozaru(player)
                || CosmeticsNativeLayer.naturalWingsVisible(context)) return false;
        if (context.preview()) return true;
        if (CosmeticosVisibilidade.emTransformacao(player)) return false;
        // Compares squared distances to avoid a square root: 48 × 48 = 2304.
        return context.cameraDistanceSqr() <= WING_DISTANCE * WING_DISTANCE;
    }

    private static void wing(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        if (!wingsAllowed(context)) return;
        Map<String, String> assets = entry.item().assets();
        ResourceLocation model = CosmeticsNativeLayer.resource(assets, "geo");
        ResourceLocation texture = CosmeticsNativeLayer.resource(assets, "texture");
        if (model == null || texture == null) return;
        BakedGeoModel baked = GeckoLibCache.getBakedModels().get(model);
        if (baked == null) return;
        NumericPoseSampler animations = CosmeticNativeResources.animations(CosmeticsNativeLayer.resource(assets, "animation"));
        if (animations.names().isEmpty()) {
            // Wings without animations are not drawn.
            return;
        }
        // The variant picks the captured anchor and also the name used by the fallback anchor.
        String variant = assets.getOrDefault("variant", "celestial");
        CosmeticNativeResources.Anchor anchor = CosmeticNativeResources
                .anchor(context.playerGeometry(), variant)
                .orElseGet(() -> fallbackAnchor(context.bone(), variant));
        Optional<CosmeticNativePreviewScope.Options> preview = CosmeticNativePreviewScope.current(context.player().m_20148_());
        boolean exactPreview = context.preview();
        // Precedence is the preview scope's wing mode, then REST in an exact preview, then the
        // mode resolved from the player.
        CosmeticNativePreviewScope.WingMode mode = preview
                .map(CosmeticNativePreviewScope.Options::wings)
                .orElseGet(() -> exactPreview
                        ? CosmeticNativePreviewScope.WingMode.REST
                        : CosmeticFlightResolver.resolve(context.player()));
        double seconds = preview
                .map(CosmeticNativePreviewScope.Options::seconds)
                .orElse((context.player().f_19797_ + context.partial()) / 20D);
        boolean reduced = preview
                .map(CosmeticNativePreviewScope.Options::reducedMotion)
                .orElseGet(CosmeticTrailRenderer::reducedMotion);
        NumericPoseSampler.Pose pose = CosmeticWingAnimator.sample(context.player().m_20148_(), exactPreview,
                entry.item(), animations, mode, seconds, reduced, anchor.fold());
        context.pose().m_85836_();
        try (CosmeticsAnimationScope ignored = CosmeticsAnimationScope.apply(context.player().m_20148_(), baked, pose)) {
            // The last argument is true for every mode except REST.
            CosmeticWingAttachment.apply(context.pose(), context.bone(), anchor.x(), anchor.y(), anchor.z(), anchor.scale(),
                    mode != CosmeticNativePreviewScope.WingMode.REST);
            CosmeticsNativeLayer.draw(context, baked, texture, CosmeticsNativeLayer.resource(assets, "glow"), false,
                    CosmeticsNativeLayer.color(entry));
        } finally {
            context.pose().m_85849_();
        }
    }

    /**
     * Anchor used when no captured one exists: the torso top and back measured from the body bone's own cubes,
     * scaled up for oversized bodies.
     */
    private static CosmeticNativeResources.Anchor fallbackAnchor(GeoBone body, String variant) {
        float[] bounds = bounds(body.getCubes());
        // These defaults stand when the body bone has no unrotated volume.
        double top = 22.5D;
        double back = 2.4D;
        double girth = 1D;
        if (bounds != null) {
            double height = (bounds[4] - bounds[1]) * 16F;
            // Scales only with a body taller than 18 units; otherwise keeps 1.
            girth = height > 18D ? height / 12D : 1D;
            top = bounds[4] * 16F - 1.5D * girth;
            back = bounds[5] * 16F + 0.4D;
        }
        // Celestial builds "asas.v7_fechada"; any other variant builds "asas.v9_fechada".
        return new CosmeticNativeResources.Anchor(0D, top, back, girth, "asas.v" + ("celestial".equals(variant) ? "7" : "9") + "_fechada");
    }

    /** Axis bounds (in render units) of a head's visible silhouette: unrotated cubes only. */
    static float[] headBounds(GeoBone head) {
        // Picks the unrotated cube with the largest size product; on a tie the first one found is
        // kept.
        GeoCube biggest = null;
        for (GeoCube cube : head.getCubes()) {
            if (cube.rotation().m_82556_() == 0D && (biggest == null
                    || cube.size().f_82479_ * cube.size().f_82480_ * cube.size().f_82481_
                    > biggest.size().f_82479_ * biggest.size().f_82480_ * biggest.size().f_82481_)) biggest = cube;
        }
        if (biggest == null) return null;
        float[] result = bounds(List.of(biggest));
        if (result == null) return null;
        List<GeoCube> silhouette = new ArrayList<>();
        silhouette.add(biggest);
        float[] bounds = result;
        // A cube joins the silhouette only when its X range and Z range both overlap the biggest
        // cube's by more than 0.0001; Y is not checked, and bounds is never widened here, so every
        // test is against the biggest cube alone.
        for (GeoCube cube : head.getCubes()) {
            if (cube == biggest || cube.rotation().m_82556_() != 0D) continue;
            float[] next = bounds(List.of(cube));
            if (next == null) continue;
            float depth = Math.min(next[3], bounds[3]) - Math.max(next[0], bounds[0]);
            float width = Math.min(next[5], bounds[5]) - Math.max(next[2], bounds[2]);
            if (depth > 0.0001F && width > 0.0001F) silhouette.add(cube);
        }
        // Include a visible, untransformed "hat_layer" child of the head.
        for (GeoBone child : head.getChildBones()) {
            // The hat_layer child counts only when it is shown, the head is not hiding children,
            // and its rotation, position and scale are all at identity values.
            if ("hat_layer".equals(child.getName()) && !child.isHidden() && !head.isHidingChildren()
                    && child.getRotX() == 0F && child.getRotY() == 0F && child.getRotZ() == 0F
                    && child.getPosX() == 0F && child.getPosY() == 0F && child.getPosZ() == 0F
                    && child.getScaleX() == 1F && child.getScaleY() == 1F && child.getScaleZ() == 1F) {
                silhouette.addAll(child.getCubes());
            }
        }
        // The final box spans every collected cube; bounds itself skips rotated cubes, so any
        // rotated hat_layer cube drops out here.
        result = bounds(silhouette);
        return result;
    }

    /** Axis bounds of the unrotated cubes, or null when there is no volume. */
    static float[] bounds(List<GeoCube> cubes) {
        // Starting at the infinities lets the first vertex set both the minimum and the maximum of
        // each axis.
        float[] result = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (GeoCube cube : cubes) {
            if (cube.rotation().m_82556_() != 0D) continue;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f position = vertex.position();
                    result[0] = Math.min(result[0], position.x);
                    result[1] = Math.min(result[1], position.y);
                    result[2] = Math.min(result[2], position.z);
                    result[3] = Math.max(result[3], position.x);
                    result[4] = Math.max(result[4], position.y);
                    result[5] = Math.max(result[5], position.z);
                }
            }
        }
        // Returns null when no vertex was seen, since the minimum stays infinite, or when any axis
        // has zero extent, such as a flat plane.
        return Float.isFinite(result[0]) && result[3] > result[0] && result[4] > result[1] && result[5] > result[2]
                ? result : null;
    }
}
