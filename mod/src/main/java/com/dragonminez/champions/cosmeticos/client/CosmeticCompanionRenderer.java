/*
 * Draws companion cosmetics that trail behind players. On the end phase of each client tick it
 * picks up to 64 of the nearest live, visible players with a visible companion, feeds their
 * positions to the shared follower and stores their render entries. At the after-entities render
 * stage it walks the follower's interpolated samples, checks each one again against the live
 * player and its current selection, and draws the GeckoLib model at the sample position relative
 * to the camera. The preview path reuses the same drawing with a fixed offset. All state is
 * static, and a level change resets it.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticPreviewScope;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;
import com.dbchampions.core.cosmetics.client.render.CosmeticCompanionFollow;
import com.dbchampions.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.dragonminez.client.render.ChampionsSpaceLighting;
import com.dragonminez.client.render.DMZRendererCache;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtils;

/** Draws companion cosmetics that follow players, using the player's GeckoLib renderer for the cubes. */
public final class CosmeticCompanionRenderer {
    private static final CosmeticCompanionFollow FOLLOW = new CosmeticCompanionFollow();
    private static final Map<UUID, CosmeticRenderHooks.RenderEntry> VISUALS = new HashMap<>();
    /**
     * Item ids that already failed to render, so each broken item logs one warning until reset.
     */
    private static final Set<String> FAILED = new HashSet<>();
    private static final Logger LOG = Logger.getLogger("ChampionsCosmeticsCompanions");
    /**
     * The level the cached state belongs to; render does nothing when the client's level differs.
     */
    private static ClientLevel level;
    /**
     * Created lazily on the first render and reused across frames; reset does not clear it.
     */
    private static MultiBufferSource.BufferSource buffers;

    private CosmeticCompanionRenderer() {
    }

    public static void reset() {
        FOLLOW.clear();
        VISUALS.clear();
        FAILED.clear();
        level = null;
    }

    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            // reset sets level to null, so the new level is assigned only after it runs.
            reset();
            level = mc.f_91073_;
        }
        Cosmetics.Catalog catalog = CosmeticsClientApi.catalog();
        // Without a level, a local player or a catalog, the companions are cleared but the current
        // level is kept, so no full reset happens later.
        if (level == null || mc.f_91074_ == null || catalog == null) {
            FOLLOW.clear();
            VISUALS.clear();
            return;
        }
        Set<UUID> active = new HashSet<>();
        double seconds = level.m_46467_() / 20.0;
        String dimension = level.m_46472_().m_135782_().toString();
        List<AbstractClientPlayer> players = new ArrayList<>(level.m_6907_());
        // Sorting by distance to the local player makes the cap of 64 keep the nearest players.
        players.sort(Comparator.comparingDouble(candidate -> candidate.m_20280_(mc.f_91074_)));
        // At most 64 companions, for the nearest players within 64 blocks.
        for (AbstractClientPlayer player : players) {
            if (active.size() >= 64) break;
            // 4096 is 64 squared, which matches the 64-block limit.
            if (!player.m_6084_() || player.m_20280_(mc.f_91074_) > 4096.0
                    || CosmeticosVisibilidade.corpoOculto(player, 1F)) continue;
            CosmeticRenderHooks.RenderEntry entry = selection(player);
            if (entry == null) continue;
            // Follow settings are read from the item assets on every tick, so changes to the
            // assets apply at once.
            FOLLOW.update(player.m_20148_(), entry.item().id(), dimension, player.m_19879_(),
                    new CosmeticCompanionFollow.Position(player.m_20185_(), player.m_20186_(), player.m_20189_()),
                    player.f_20883_, seconds, CosmeticCompanionFollow.Settings.read(entry.item().assets()), true);
            active.add(player.m_20148_());
            VISUALS.put(player.m_20148_(), entry);
        }
        // Players that were not visited this tick lose their follower state and their render
        // entry.
        FOLLOW.retain(active);
        VISUALS.keySet().retainAll(active);
    }

    private static GeoRenderer<?> geo(Minecraft mc, AbstractClientPlayer player) {
        // The player's own entity renderer is preferred when it is a GeoRenderer; otherwise the
        // cached renderer is tried, and a runtime failure there returns null so the companion is
        // skipped.
        if (mc.m_91290_().m_114382_(player) instanceof GeoRenderer<?> g) return g;
        try {
            return DMZRendererCache.getRenderer(player);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static CosmeticRenderHooks.RenderEntry selection(AbstractClientPlayer player) {
        return CosmeticsClientApi.visibleKind(player.m_20148_(), "companion").orElse(null);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Render only uses state built by tick for this same level.
        if (level == null || level != mc.f_91073_ || mc.f_91074_ == null) return;
        // The buffer source wraps one 8192-byte builder.
        if (buffers == null) buffers = MultiBufferSource.m_109898_(new BufferBuilder(8192));
        Vec3 camera = event.getCamera().m_90583_();
        double seconds = CosmeticCompanionAnimator.worldSeconds(level.m_46467_(), event.getPartialTick());
        try {
            for (CosmeticCompanionFollow.Sample sample : FOLLOW.samples(event.getPartialTick())) {
                var entity = level.m_46003_(sample.player());
                // The entity id check skips a sample when the same UUID now belongs to a different
                // entity instance.
                if (!(entity instanceof AbstractClientPlayer player) || player.m_19879_() != sample.entityId()
                        || !player.m_6084_() || CosmeticosVisibilidade.corpoOculto(player, event.getPartialTick())) continue;
                CosmeticRenderHooks.RenderEntry entry = VISUALS.get(sample.player());
                CosmeticRenderHooks.RenderEntry current = selection(player);
                // A companion whose item changed since the last tick is skipped until tick records
                // the new entry.
                if (entry == null || current == null || !sample.itemId().equals(current.item().id())) continue;
                GeoRenderer<?> renderer = geo(mc, player);
                if (renderer == null) continue;
                var pose = event.getPoseStack();
                pose.m_85836_();
                try {
                    var position = sample.position();
                    // The translation is the companion position minus the camera position, so the
                    // model is placed relative to the camera.
                    pose.m_85837_(position.x() - camera.f_82479_, position.y() - camera.f_82480_,
                            position.z() - camera.f_82481_);
                    pose.m_252781_(Axis.f_252436_.m_252977_((float) sample.yaw()));
                    int light = LevelRenderer.m_109541_(
                            level, BlockPos.m_274561_(position.x(), position.y(), position.z()));
                    // Light is taken at the companion's block and then adjusted by the space
                    // lighting rules for the player.
                    light = ChampionsSpaceLighting.packedLight(player, light);
                    draw(new CosmeticsNativeLayer.Context(player, renderer, null, pose, null, null, buffers,
                            event.getPartialTick(), light, 0, false,
                            camera.m_82531_(position.x(), position.y(), position.z())), entry, seconds,
                            sample.movement(), CosmeticTrailRenderer.reducedMotion(), false);
                } catch (RuntimeException | LinkageError ruptura) {
                    // A failure is caught per companion, so one broken item does not stop the
                    // others from drawing.
                    if (FAILED.add(sample.itemId())) {
                        LOG.log(Level.WARNING, "Companion renderer failed: " + sample.itemId(), ruptura);
                    }
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            // The shared buffers are handled in finally, so this call runs even if iterating the
            // samples throws.
            buffers.m_109911_();
        }
    }

    static void preview(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry) {
        // Draws only while a preview scope is active for this player and a native preview exists;
        // movement 0 means only the idle loop plays.
        if (!CosmeticPreviewScope.active(context.player().m_20148_())) return;
        var preview = CosmeticNativePreviewScope.current(context.player().m_20148_());
        if (preview.isEmpty()) return;
        draw(context, entry, preview.get().seconds(), 0.0,
                preview.get().reducedMotion(), true);
    }

    private static void draw(CosmeticsNativeLayer.Context context, CosmeticRenderHooks.RenderEntry entry, double seconds,
                             double movement, boolean reduced, boolean preview) {
        Map<String, String> assets = entry.item().assets();
        var geo = CosmeticsNativeLayer.resource(assets, "geo");
        var texture = CosmeticsNativeLayer.resource(assets, "texture");
        // Nothing is drawn without both geo and texture resources, or when GeckoLib has no baked
        // model for the geo.
        if (geo == null || texture == null) return;
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(geo);
        if (model == null) return;
        NumericPoseSampler library = CosmeticNativeResources.animations(CosmeticsNativeLayer.resource(assets, "animation"));
        var pose = CosmeticCompanionAnimator.sample(assets, library, seconds, movement, reduced);
        var settings = CosmeticCompanionFollow.Settings.read(assets);
        context.pose().m_85836_();
        // The animation scope is closed by try-with-resources, so the pose applied to the shared
        // baked model is limited to this draw.
        try (var ignored = CosmeticsAnimationScope.apply(context.player().m_20148_(), model, pose)) {
            if (preview) {
                // Only previews are moved by the follower's preview offset; world renders are
                // already placed at the sample position.
                CosmeticCompanionFollow.Position offset = CosmeticCompanionFollow.preview(settings);
                context.pose().m_85837_(offset.x(), offset.y(), offset.z());
            }
            context.pose().m_85841_((float) settings.scale(), (float) settings.scale(), (float) settings.scale());
            var kind = Boolean.parseBoolean(assets.getOrDefault("translucent", "false"))
                    ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
            float[] color = CosmeticsNativeLayer.color(entry);
            renderGeometry(context, model, context.buffers().m_6299_(kind), context.light(), color);
            var glow = CosmeticsNativeLayer.resource(assets, "glow");
            if (CosmeticsNativeLayer.drawGlow(context, glow))
                renderGeometry(context, model, context.buffers().m_6299_(RenderType.m_234338_(glow)), 15728640, color);
        } finally {
            context.pose().m_85849_();
            // When the context carries a player render type, that buffer is requested again after
            // drawing; the world pass passes null and skips this step.
            if (context.playerRenderType() != null) context.buffers().m_6299_(context.playerRenderType());
        }
    }

    private static void renderGeometry(CosmeticsNativeLayer.Context context, BakedGeoModel model,
                                       VertexConsumer vertices, int light, float[] color) {
        // Each top-level bone is drawn with its children recursively, all into the same vertex
        // consumer.
        for (GeoBone root : model.topLevelBones()) renderBone(context, root, vertices, light, color);
    }

    private static void renderBone(CosmeticsNativeLayer.Context context, GeoBone bone, VertexConsumer vertices,
                                   int light, float[] color) {
        context.pose().m_85836_();
        try {
            // The bone is translated, then rotated and scaled about its pivot, and then moved back
            // from the pivot, so the transforms apply around the pivot.
            RenderUtils.translateMatrixToBone(context.pose(), bone);
            RenderUtils.translateToPivotPoint(context.pose(), bone);
            RenderUtils.rotateMatrixAroundBone(context.pose(), bone);
            RenderUtils.scaleMatrixForBone(context.pose(), bone);
            RenderUtils.translateAwayFromPivotPoint(context.pose(), bone);
            // A hidden bone skips its own cubes, but its children are still drawn unless it is
            // also hiding its children.
            if (!bone.isHidden()) for (var cube : bone.getCubes()) {
                // Each cube gets its own pose entry, so nothing renderCube does to the pose
                // carries over to the next cube.
                context.pose().m_85836_();
                try {
                    context.renderer().renderCube(context.pose(), cube, vertices, light, OverlayTexture.f_118083_,
                            color[0], color[1], color[2], 1F);
                } finally {
                    context.pose().m_85849_();
                }
            }
            if (!bone.isHidingChildren()) for (var child : bone.getChildBones()) renderBone(context, child, vertices, light, color);
        } finally {
            context.pose().m_85849_();
        }
    }
}
