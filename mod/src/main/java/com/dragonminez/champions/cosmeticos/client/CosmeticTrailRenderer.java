/*
 * Keeps per-player trail histories on the client and draws them as textured ribbons and particle
 * quads in the world. At the end of each client tick, tick sorts players by m_20280_ against the
 * local player and, for up to 128 of them, finds their native trail cosmetic. It then feeds one
 * point into HISTORY, or one point per hand into HISTORY and LEFT_HAND while flying. The static
 * FLYING, VISUALS and ENTITIES maps record what tick saw, and render and substitui re-check each
 * player against them through drawable before drawing. A changed entity id, flight state or
 * cosmetic therefore hides the trail until the next tick rebuilds it. preview draws a synthetic
 * path into the caller's buffers for the preview scope.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics.Catalog;
import com.dbchampions.core.cosmetics.client.CosmeticPreviewScope;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks.RenderEntry;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dbchampions.core.cosmetics.client.render.CosmeticNativePreviewScope;
import com.dragonminez.champions.voo.client.VooQuadro;
import com.dragonminez.champions.voo.client.VooRender;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.events.FlySkillEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

public final class CosmeticTrailRenderer {
    /**
     * Ground path per player, or the path of hand 0 from maosDoRastro while the player is flying.
     */
    private static final CosmeticTrailHistory HISTORY = new CosmeticTrailHistory();
    /**
     * Holds the path of hand 1 only while flying; tick removes it whenever the player is on the
     * ground.
     */
    private static final CosmeticTrailHistory LEFT_HAND = new CosmeticTrailHistory();
    /**
     * Players whose last tick was in flight; a mismatch with the current flight state clears both
     * histories in tick and makes drawable return null.
     */
    private static final Set<UUID> FLYING = new HashSet<>();
    private static final Map<UUID, RenderEntry> VISUALS = new HashMap<>();
    /**
     * m_19879_ value seen per UUID at the last tick; a change discards that player's histories,
     * and substitui searches it in reverse.
     */
    private static final Map<UUID, Integer> ENTITIES = new HashMap<>();
    /**
     * Frame count is part of the key because the same image can pass for one frame count and fail
     * the width divisibility check for another.
     */
    private record TextureKey(ResourceLocation resource, int frames) {}
    /**
     * Cached readiness per texture and frame count; it is never evicted, only emptied by reset.
     */
    private static final Map<TextureKey, Boolean> TEXTURES = new HashMap<>();
    /**
     * Item ids whose rendering threw; each is logged once and refused by drawable until reset.
     */
    private static final Set<String> FAILED = new HashSet<>();
    private static final Logger LOG = Logger.getLogger("ChampionsCosmeticTrails");
    /**
     * Level for which all cached state is valid; tick compares it by identity to detect a level
     * change.
     */
    private static ClientLevel level;
    /**
     * Created lazily with an 8192 capacity and reused across frames; reset does not touch it.
     */
    private static MultiBufferSource.BufferSource worldBuffers;
    /**
     * texture or particles is null when that resource is missing or failed textureReady.
     */
    private record Drawable(CosmeticTrailHistory.Path path, RenderEntry entry,
                            ResourceLocation texture, ResourceLocation particles) {}

    /**
     * When it reports true, tick clears all paths and render, drawable and substitui draw or
     * replace nothing.
     */
    private static BooleanSupplier reducedMotion = CosmeticsClientApi::reducedMotion;

    private CosmeticTrailRenderer() {}

    /**
     * requireNonNull rejects null before the field changes; reset then drops every path and cache
     * so the new policy starts from a clean state.
     */
    public static void installReducedMotion(BooleanSupplier policy) {
        reducedMotion = Objects.requireNonNull(policy);
        reset();
    }

    static boolean reducedMotion() {
        return reducedMotion.getAsBoolean();
    }

    /**
     * Drops per-player state only; the texture cache, FAILED and level survive, unlike in reset.
     */
    private static void clearPaths() {
        HISTORY.clear();
        LEFT_HAND.clear();
        FLYING.clear();
        VISUALS.clear();
        ENTITIES.clear();
    }

    /**
     * Clearing level makes the next tick adopt the current level as new.
     */
    public static void reset() {
        clearPaths();
        TEXTURES.clear();
        FAILED.clear();
        level = null;
    }

    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so sampling happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Any identity change, including to or from null, wipes all state before the new level is
        // adopted.
        if (minecraft.f_91073_ != level) {
            reset();
            level = minecraft.f_91073_;
        }
        // Paths are cleared rather than kept so nothing stale can draw once conditions return.
        if (level == null || minecraft.f_91074_ == null || reducedMotion.getAsBoolean()) {
            clearPaths();
            return;
        }
        Catalog catalog = CosmeticsClientApi.catalog();
        if (catalog == null) {
            clearPaths();
            return;
        }
        // Sampling uses partial 0, the same value render compares against to tell whether the
        // newest sample is from the current tick.
        double now = CosmeticTrailHistory.worldSeconds(level.m_46467_(), 0.0F);
        String world = level.m_46472_().m_135782_().toString();
        Set<UUID> active = new HashSet<>();
        // Sorting nearest first means the 128 cap keeps the players closest to the local player.
        List<AbstractClientPlayer> observers = new ArrayList<>(level.m_6907_());
        observers.sort(java.util.Comparator.comparingDouble(player ->
                player.m_20280_(minecraft.f_91074_)));
        for (AbstractClientPlayer player : observers) {
            // The cap counts only players that actually received a trail this tick.
            if (active.size() >= 128) break;
            if (!player.m_6084_() || player.m_20280_(minecraft.f_91074_) > 4096.0D
                    || CosmeticosVisibilidade.corpoOculto(player, 1.0F)) continue;
            RenderEntry selected = confirmedTrail(player.m_20148_());
            if (selected == null) continue;
            UUID id = player.m_20148_();
            // put returns the previously recorded id, null on first sighting.
            Integer previous = ENTITIES.put(id, player.m_19879_());
            boolean flying = inFlight(player);
            // Example: last tick on the ground, now flying, so FLYING.contains is false while
            // flying is true; both histories are dropped so the hand paths do not join onto the
            // ground path.
            if ((previous != null && previous != player.m_19879_())
                    || flying != FLYING.contains(id)) {
                HISTORY.remove(id);
                LEFT_HAND.remove(id);
            }
            if (flying) FLYING.add(id); else FLYING.remove(id);
            // Settings are re-read every tick from the item's assets and passed in with each
            // update.
            CosmeticTrailHistory.Settings settings = CosmeticTrailHistory.Settings.read(
                    selected.item().assets());
            if (flying) {
                settings = CosmeticFlightTrailProfile.hands(settings);
                // hands[0] goes to HISTORY and hands[1] to LEFT_HAND, matching the hand index used
                // in render.
                double[][] hands = VooRender.maosDoRastro(player, 1.0F, true);
                HISTORY.update(id, selected.item().id(), world, point(hands[0]), now, settings, true);
                LEFT_HAND.update(id, selected.item().id(), world, point(hands[1]), now, settings, true);
            } else {
                LEFT_HAND.remove(id);
                HISTORY.update(id, selected.item().id(), world, new CosmeticTrailHistory.Point(
                        player.m_20185_(), player.m_20186_() + settings.offsetY(), player.m_20189_()),
                        now, settings, true);
            }
            active.add(id);
            VISUALS.put(id, selected);
        }
        // Anyone not marked active this tick, because they were out of range, hidden, without a
        // trail or past the cap, loses all recorded state.
        HISTORY.retain(active);
        LEFT_HAND.retain(active);
        FLYING.retainAll(active);
        VISUALS.keySet().retainAll(active);
        ENTITIES.keySet().retainAll(active);
    }

    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at the AFTER_PARTICLES stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A level mismatch means tick has not yet run for the new level, so nothing is drawn.
        if (level == null || level != minecraft.f_91073_
                || minecraft.f_91074_ == null || reducedMotion.getAsBoolean()) return;
        // Here now includes the partial tick so animation advances smoothly between ticks.
        double now = CosmeticTrailHistory.worldSeconds(level.m_46467_(),
                event.getPartialTick());
        net.minecraft.world.phys.Vec3 camera = event.getCamera().m_90583_();
        if (worldBuffers == null) {
            worldBuffers = MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(8192));
        }
        // Each render type used is recorded once, in insertion order, so the finally block ends
        // every batch that was written to.
        Set<RenderType> used = new java.util.LinkedHashSet<>();
        try {
        // hand 0 reads HISTORY and hand 1 reads LEFT_HAND; the same index selects the live hand
        // point below.
        for (int hand = 0; hand < 2; hand++) {
        for (CosmeticTrailHistory.Path trail : (hand == 0 ? HISTORY : LEFT_HAND)
                .paths(now)) {
            // A per-trail try keeps one failing item from stopping the other trails.
            try {
            Drawable drawable = drawable(trail, now, event.getPartialTick());
            if (drawable == null) continue;
            // Flight trails are drawn only when substitui agrees for the recorded entity id;
            // otherwise they are skipped here.
            if (FLYING.contains(trail.player()) && !substitui(ENTITIES.get(trail.player()))) continue;
            RenderEntry entry = drawable.entry();
            ResourceLocation texture = drawable.texture();
            CosmeticTrailHistory.Path body = trail;
            Player player = level.m_46003_(trail.player());
            // Move the newest sample to the interpolated position so the trail stays attached between ticks
            if (player != null && !trail.samples().isEmpty()
                    && Math.abs(trail.samples().get(trail.samples().size() - 1).time()
                    - CosmeticTrailHistory.worldSeconds(level.m_46467_(), 0.0F)) < 0.002D) {
                // Runs only when the newest sample's time is within 0.002 s of the tick's own
                // time, meaning tick took it this tick.
                net.minecraft.world.phys.Vec3 liveBody = player.m_20318_(event.getPartialTick());
                // The history's list is copied so the stored path is untouched; body is used only
                // for this frame's drawing.
                java.util.ArrayList<CosmeticTrailHistory.Sample> samples =
                        new java.util.ArrayList<>(trail.samples());
                CosmeticTrailHistory.Sample newest = samples.get(samples.size() - 1);
                // While flying, the live point is this hand's interpolated position; on the ground
                // it is the interpolated body position plus offsetY, as in tick.
                CosmeticTrailHistory.Point liveCorner = FLYING.contains(trail.player())
                        ? point(VooRender.maosDoRastro((AbstractClientPlayer) player, event.getPartialTick(),
                        false)[hand])
                        : new CosmeticTrailHistory.Point(liveBody.f_82479_,
                        liveBody.f_82480_ + trail.settings().offsetY(), liveBody.f_82481_);
                // The original time is kept so age-based fading and texture offsets do not jump.
                samples.set(samples.size() - 1, new CosmeticTrailHistory.Sample(liveCorner, newest.time()));
                body = new CosmeticTrailHistory.Path(trail.player(), trail.itemId(),
                        trail.settings(), samples);
            }
            // project subtracts this offset, making the vertices relative to the camera.
            CosmeticTrailHistory.Point offset = new CosmeticTrailHistory.Point(camera.f_82479_, camera.f_82480_, camera.f_82481_);
            float[] color = CosmeticsNativeLayer.color(entry);
            Matrix4f current = event.getPoseStack().m_85850_().m_252922_();
            if (texture != null && trail.settings().ribbons() > 0) {
                RenderType type = RenderType.m_234338_(texture);
                used.add(type);
                drawRibbons(current, worldBuffers.m_6299_(type), body, offset, color, now);
            }
            ResourceLocation particles = drawable.particles();
            if (particles != null && trail.settings().particleCount() > 0) {
                RenderType type = RenderType.m_234338_(particles);
                used.add(type);
                drawParticles(current, worldBuffers.m_6299_(type), body, offset, color, now);
            }
            } catch (RuntimeException | LinkageError ex) {
                if (FAILED.add(trail.itemId())) {
                    LOG.log(Level.WARNING, "Cosmetic trail unavailable: "
                            + trail.itemId(), ex);
                }
            }
        }
        }
        } finally {
            // Every batch that was used is ended, even when a trail threw.
            for (RenderType type : used) worldBuffers.m_109912_(type);
        }

    }

    static void preview(CosmeticsNativeLayer.Context context, RenderEntry entry) {
        // Only players inside the preview scope are drawn; an absent option set or its
        // reducedMotion flag stops here too.
        if (!CosmeticPreviewScope.active(context.player().m_20148_())) return;
        var options = CosmeticNativePreviewScope.current(context.player().m_20148_());
        if (options.isEmpty() || options.get().reducedMotion()) return;
        CosmeticTrailHistory.Settings settings = CosmeticTrailHistory.Settings.read(entry.item().assets());
        // A synthetic path is built from the preview seconds instead of recorded history.
        CosmeticTrailHistory.Path path = CosmeticTrailHistory.preview(context.player().m_20148_(), entry.item().id(), settings, options.get().seconds(), false);
        // Fewer than two samples cannot form a ribbon segment.
        if (path.samples().size() < 2) return;
        ResourceLocation texture = CosmeticsNativeLayer.resource(entry.item().assets(), "texture");
        // A missing ribbon texture stops the preview even when a particle texture exists.
        if (texture == null) return;
        try {
            Matrix4f pose = context.pose().m_85850_().m_252922_();
            // A zero offset leaves path coordinates unchanged before the pose transforms them.
            CosmeticTrailHistory.Point zero = new CosmeticTrailHistory.Point(0.0D, 0.0D, 0.0D);
            float[] color = CosmeticsNativeLayer.color(entry);
            // The preview seconds also act as the animation clock for frames and ages.
            double seconds = options.get().seconds();
            if (settings.ribbons() > 0) drawRibbons(pose, context.buffers().m_6299_(RenderType.m_234338_(texture)), path, zero, color, seconds);
            ResourceLocation particles = CosmeticsNativeLayer.resource(entry.item().assets(), "particleTexture");
            if (particles != null && settings.particleCount() > 0) drawParticles(pose, context.buffers().m_6299_(RenderType.m_234338_(particles)), path, zero, color, seconds);
        } finally {
            // The player's render type buffer is requested again before returning, so the buffer
            // source is back on that type for the caller.
            if (context.playerRenderType() != null) context.buffers().m_6299_(context.playerRenderType());
        }
    }

    /**
     * Reverse lookup of the entity id in ENTITIES, which holds at most 128 entries; an unknown id
     * returns false.
     */
    public static boolean substitui(int avatar) {
        UUID player = null;
        for (var entry : ENTITIES.entrySet()) {
            if (entry.getValue() == avatar) {
                player = entry.getKey();
                break;
            }
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || level == null || level != minecraft.f_91073_
                || minecraft.f_91074_ == null || reducedMotion.getAsBoolean()) return false;
        // There is no event here, so the partial tick comes from m_91296_.
        float partial = minecraft.m_91296_();
        double now = CosmeticTrailHistory.worldSeconds(level.m_46467_(), partial);
        var body = level.m_46003_(player);
        // The decision is left to replaces, given the current flight state, the recorded flight
        // state, and whether each hand's path is drawable.
        return CosmeticFlightTrailProfile.replaces(
                body instanceof AbstractClientPlayer flier && inFlight(flier),
                FLYING.contains(player),
                drawable(HISTORY.path(player, now), now, partial) != null,
                drawable(LEFT_HAND.path(player, now), now, partial) != null);
    }

    /**
     * Expects at least three entries, read as x, y and z.
     */
    private static CosmeticTrailHistory.Point point(double[] value) {
        return new CosmeticTrailHistory.Point(value[0], value[1], value[2]);
    }

    /**
     * True when any one of the listed flight sources reports flying.
     */
    private static boolean inFlight(AbstractClientPlayer player) {
        VooQuadro.Frame pose = VooQuadro.de(player.m_19879_());
        return (pose != null && pose.voando()) || player.m_150110_().f_35935_ || player.m_21255_()
                || player instanceof IPlayerAnimatable flight && flight.dragonminez$isFlying()
                || FlySkillEvent.getInstance().isFlyingFast(player);
    }

    /**
     * Returns the first visible entry whose provider is champions:native and whose kind asset is
     * trail; later matches are ignored and a missing catalog gives null.
     */
    private static RenderEntry confirmedTrail(UUID player) {
        Catalog catalog = CosmeticsClientApi.catalog();
        if (catalog == null) return null;
        for (RenderEntry entry : CosmeticRenderHooks.visible(
                null, catalog, CosmeticsClientApi.appearance(player))) {
            if ("champions:native".equals(entry.item().provider())
                    && "trail".equals(entry.item().assets().get("kind"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Repeats every check tick applied, using the current entity state, so a change since the last
     * tick hides the trail at once.
     */
    private static Drawable drawable(CosmeticTrailHistory.Path trail, double now,
                                     float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (trail == null || level == null || level != minecraft.f_91073_
                || minecraft.f_91074_ == null || reducedMotion.getAsBoolean()) return null;
        var player = level.m_46003_(trail.player());
        if (!(player instanceof AbstractClientPlayer body) || !body.m_6084_()
                || body.m_20280_(minecraft.f_91074_) > 4096.0D
                || !Objects.equals(ENTITIES.get(trail.player()), body.m_19879_())
                || CosmeticosVisibilidade.corpoOculto(body, partial)) return null;
        // Flight state changed since the last tick; the trail stays hidden until tick resets the
        // histories.
        if (inFlight(body) != FLYING.contains(trail.player())) return null;
        RenderEntry entry = confirmedTrail(trail.player());
        // The entry must equal the one recorded in VISUALS and carry the path's item id, so
        // switching cosmetics hides the old path.
        if (entry == null || !entry.equals(VISUALS.get(trail.player()))
                || !entry.item().id().equals(trail.itemId())
                || FAILED.contains(entry.item().id())) return null;
        CosmeticTrailHistory.Settings settings = trail.settings();
        ResourceLocation texture = settings.ribbons() > 0
                ? CosmeticsNativeLayer.resource(entry.item().assets(), "texture") : null;
        ResourceLocation particles = settings.particleCount() > 0
                ? CosmeticsNativeLayer.resource(entry.item().assets(), "particleTexture") : null;
        // Unready textures turn null here; CosmeticTrailReadiness decides whether what remains is
        // enough to draw.
        if (!textureReady(texture, settings.frames())) texture = null;
        if (!textureReady(particles, settings.particleFrames())) particles = null;
        return CosmeticTrailReadiness.drawable(
                trail, now, texture != null, particles != null)
                ? new Drawable(trail, entry, texture, particles) : null;
    }

    /**
     * Loads the image and requires its width to be at least frames and divisible by it, its height
     * to be positive, and at least one pixel with a non-zero top byte. Example: width 64 with 4
     * frames passes the size checks, but width 60 with 8 frames fails since 60 % 8 is 4. With 0
     * frames the modulo throws ArithmeticException, which is caught and cached as false.
     */
    private static boolean textureReady(ResourceLocation resource, int frames) {
        if (resource == null) return false;
        TextureKey key = new TextureKey(resource, frames);
        Boolean cached = TEXTURES.get(key);
        if (cached != null) return cached;
        // Once 256 results are cached, any uncached key returns false without loading, and nothing
        // is cached for it.
        if (TEXTURES.size() >= 256) return false;
        boolean drawable = false;
        try (var input = Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_();
             com.mojang.blaze3d.platform.NativeImage image =
                     com.mojang.blaze3d.platform.NativeImage.m_85058_(input)) {
            if (image.m_84982_() >= frames
                    && image.m_84982_() % frames == 0
                    && image.m_85084_() > 0) {
                index:
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        // The scan stops at the first pixel whose top 8 bits are non-zero.
                        if ((image.m_84985_(x, y) >>> 24) != 0) {
                            drawable = true;
                            break index;
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Read or decode failures are cached as false, so the resource is not retried until
            // reset.
            drawable = false;
        }
        TEXTURES.put(key, drawable);
        return drawable;
    }

    /**
     * Averages the absolute axis scales so widths follow the pose scale. Example: scales (2, 2, 2)
     * give 2, and (1, -1, 1) give 1.
     */
    private static float scale(Matrix4f matrix) {
        var scale = matrix.getScale(new org.joml.Vector3f());
        return (Math.abs(scale.x) + Math.abs(scale.y) + Math.abs(scale.z)) / 3.0F;
    }

    /**
     * For each ribbon, one quad joins each pair of consecutive samples, so n samples give n - 1
     * quads per ribbon.
     */
    private static void drawRibbons(Matrix4f matrix, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                                    CosmeticTrailHistory.Path path,
                                    CosmeticTrailHistory.Point camera,
                                    float[] color, double now) {
        List<CosmeticTrailHistory.Sample> nodes = path.samples();
        if (nodes.size() < 2) return;
        CosmeticTrailHistory.Settings settings = path.settings();
        float scale = scale(matrix);
        int frame = CosmeticTrailHistory.frame(settings, now);
        for (int ribbon = 0; ribbon < settings.ribbons(); ribbon++) {
            for (int i = 1; i < nodes.size(); i++) {
                var a = CosmeticTrailGeometry.ribbon(nodes.get(i - 1), settings, ribbon, now);
                var b = CosmeticTrailGeometry.ribbon(nodes.get(i), settings, ribbon, now);
                var p = project(matrix, a.center(), camera);
                var q = project(matrix, b.center(), camera);
                var delta = new org.joml.Vector3f(q).sub(p);
                // The side vector is perpendicular to the segment in the projected x-y plane.
                // Example: delta (3, 4, 0) gives (-4, 3, 0), which normalizes to (-0.8, 0.6, 0).
                var side = new org.joml.Vector3f(-delta.y, delta.x, 0.0F);
                // Coincident ends would make normalize divide by zero, so they fall back to the x
                // axis.
                if (side.lengthSquared() < 1.0E-10F) side.set(1.0F, 0.0F, 0.0F);
                else side.normalize();
                var sideA = new org.joml.Vector3f(side).mul((float) a.halfWidth() * scale);
                var sideB = new org.joml.Vector3f(side).mul((float) b.halfWidth() * scale);
                float alphaA = (float) a.opacity(), alphaB = (float) b.opacity();
                // A segment is skipped only when both ends are transparent; one visible end still
                // draws as a fade.
                if (alphaA <= 0.0F && alphaB <= 0.0F) continue;
                // Example: frame 2, age 0.5 and 4 frames give u = 2.5 / 4 = 0.625.
                float u0 = (float) ((frame + a.age()) / settings.frames());
                float u1 = (float) ((frame + b.age()) / settings.frames());
                // Corners run p+side, p-side, q-side, q+side, with v = 0 on the +side edge and 1
                // on the -side edge.
                vertex(buffer, new org.joml.Vector3f(p).add(sideA), u0, 0.0F, color, alphaA);
                vertex(buffer, new org.joml.Vector3f(p).sub(sideA), u0, 1.0F, color, alphaA);
                vertex(buffer, new org.joml.Vector3f(q).sub(sideB), u1, 1.0F, color, alphaB);
                vertex(buffer, new org.joml.Vector3f(q).add(sideB), u1, 0.0F, color, alphaB);
            }
        }
    }

    /**
     * Each particle becomes one quad of half-size size * 0.5 * scale, rotated by its angle in the
     * projected x-y plane.
     */
    private static void drawParticles(Matrix4f matrix, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                                      CosmeticTrailHistory.Path path,
                                      CosmeticTrailHistory.Point camera,
                                      float[] color, double now) {
        float scale = scale(matrix);
        int frames = path.settings().particleFrames();
        for (CosmeticTrailGeometry.Particle particle : CosmeticTrailGeometry.particles(path, now)) {
            if (particle.opacity() <= 0.0D) continue;
            var center = project(matrix, particle.center(), camera);
            float half = (float) (particle.size() * 0.5D) * scale;
            float cosine = (float) Math.cos(particle.angle()), sine = (float) Math.sin(particle.angle());
            // At angle 0, right is (half, 0, 0) and up is (0, half, 0).
            var right = new org.joml.Vector3f(cosine, sine, 0.0F).mul(half);
            var up = new org.joml.Vector3f(-sine, cosine, 0.0F).mul(half);
            // u spans exactly one frame column. Example: frame 1 of 4 covers 0.25 to 0.5.
            float u0 = (float) particle.frame() / frames;
            float u1 = (particle.frame() + 1.0F) / frames;
            float alpha = (float) particle.opacity();
            vertex(buffer, new org.joml.Vector3f(center).add(right).add(up), u1, 0.0F, color, alpha);
            vertex(buffer, new org.joml.Vector3f(center).sub(right).add(up), u0, 0.0F, color, alpha);
            vertex(buffer, new org.joml.Vector3f(center).sub(right).sub(up), u0, 1.0F, color, alpha);
            vertex(buffer, new org.joml.Vector3f(center).add(right).sub(up), u1, 1.0F, color, alpha);
        }
    }

    private static org.joml.Vector3f project(Matrix4f matrix,
                                             CosmeticTrailHistory.Point point,
                                             CosmeticTrailHistory.Point camera) {
        // Subtraction happens in double before the float cast, so large world coordinates keep
        // their precision near the camera.
        return matrix.transformPosition(new org.joml.Vector3f(
                (float) (point.x() - camera.x()),
                (float) (point.y() - camera.y()),
                (float) (point.z() - camera.z())));
    }

    /**
     * All vertices share the same overlay constant, the 0xF00000 argument and the (0, 0, 1)
     * vector; only position, color, alpha and uv vary.
     */
    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer buffer, org.joml.Vector3f p,
                               float u, float v, float[] color, float alpha) {
        buffer.m_5483_(p.x, p.y, p.z).m_85950_(color[0], color[1], color[2], alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF00000)
                .m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
    }
}
