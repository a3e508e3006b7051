/*
 * Draws the space dimension's celestial bodies and their explosions on the client, and owns the
 * caches behind those drawings. The near pass (onRender, after entities) and the far pass
 * (renderDistantBodies) both feed renderBodies. renderBodies sorts bodies back to front, splits
 * them by a distance boundary, culls them, picks a level of detail and hands each body to the
 * sphere, ring, halo and beam drawers, then draws that pass's explosions. Surfaces use the
 * procedural planet shader, a textured fallback or the compat backend; shaderFailed keeps the
 * fallback on once a shader draw throws. The static bodyFade and the staged-shader fields are
 * shared between calls, so each is set before a body is drawn and reset after it. Tick,
 * leave-level and logout events prune or clear the caches.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.CosmosPlanetFracture;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Cache, renderiza e libera recursos visuais dos corpos celestes sem alterar o estado autoritário. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChampionsCosmosClientRenderer {
    /**
     * Dimension id compared with the level's dimension location string. It gates the near pass and
     * lets the tick handler tell when the player enters or leaves space.
     */
    private static final String SPACE = "dragonminez:space";
    /**
     * The three mask textures go to planet-shader samplers 0, 1 and 2 in configurePlanetShader and
     * drawSkyBody; surfaceMaterial also uses SOLID_MASKS and GAS_MASKS as the fallback surface
     * texture.
     */
    public static final ResourceLocation SOLID_MASKS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/solid_masks.png");
    public static final ResourceLocation FEATURE_MASKS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/feature_masks.png");
    public static final ResourceLocation GAS_MASKS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/gas_masks.png");
    /**
     * The three asteroid materials are chosen by the visual seed modulo 3 in asteroidMaterial,
     * with a matching 0, 0.5 or 1 index sent to the shader.
     */
    public static final ResourceLocation ASTEROID_MATERIAL_CRATERED = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/asteroid_material_v1_cratered.png");
    public static final ResourceLocation ASTEROID_MATERIAL_FRACTURED = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/asteroid_material_v1_fractured.png");
    public static final ResourceLocation ASTEROID_MATERIAL_POROUS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/asteroid_material_v1_porous.png");
    /**
     * Per-body surface maps, looked up by body id in explicitSurfaceMaterial; they feed sampler 3
     * on the shader path and are the whole texture on the fallback path.
     */
    public static final ResourceLocation MOON_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/moon_surface_v1.png");
    public static final ResourceLocation EARTH_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/earth_surface_v1.png");
    public static final ResourceLocation MERCURY_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/mercury_surface_v1.png");
    public static final ResourceLocation VENUS_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/venus_surface_v1.png");
    public static final ResourceLocation MARS_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/mars_surface_v1.png");
    public static final ResourceLocation JUPITER_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/jupiter_surface_v1.png");
    public static final ResourceLocation SATURN_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/saturn_surface_v1.png");
    public static final ResourceLocation URANUS_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/uranus_surface_v1.png");
    public static final ResourceLocation NEPTUNE_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/neptune_surface_v1.png");
    public static final ResourceLocation EUROPA_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/europa_surface_v1.png");
    public static final ResourceLocation TITAN_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/titan_surface_v1.png");
    public static final ResourceLocation SUN_SURFACE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/sun_surface_v1.png");
    /**
     * Explosion sprites: dust for drawDust clouds, plasma for drawExplosionCore and streak for
     * drawExplosionRays.
     */
    public static final ResourceLocation EXPLOSION_DUST = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/explosion_dust_v1.png");
    public static final ResourceLocation EXPLOSION_PLASMA = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/explosion_plasma_v2.png");
    public static final ResourceLocation EXPLOSION_STREAK = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/explosion_streak_v2.png");

    /**
     * Visual definitions keyed by body generation. The third constructor argument makes the map
     * access-ordered, so each get moves its entry to the end and removeEldestEntry drops the least
     * recently read entry once a put pushes the size past 512 (the 513th distinct generation
     * evicts one). Because reads also reorder the map, every access is synchronized on it.
     */
    private static final Map<UUID, PlanetVisualDefinition> VISUALS = new LinkedHashMap<>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, PlanetVisualDefinition> eldest) { return size() > 512; }
    };
    /**
     * Game time at which the next VISUALS prune runs; onClientTick pushes it 200 ticks ahead each
     * time it prunes.
     */
    private static long nextPruneTick;
    /**
     * Dimension id seen on the previous tick; empty means no level has been seen since start,
     * logout or leaving the level, which also suppresses the enter/leave sound on the first tick.
     */
    private static String lastDimension = "";
    /**
     * Latched true on the first shader or resource failure, after which surfaces use the textured
     * fallback; only reloadResources or a shader-pack toggle clears it.
     */
    private static boolean shaderFailed;
    /**
     * Framebuffer size and projection y-scale from the last frame, compared in renderBodies so a
     * resize or FOV change resets LOD selection.
     */
    private static int projectionHeight;
    private static int projectionWidth;
    private static float projectionScale;
    /**
     * Read once from a system property when the class loads; volatile because setRenderMode may be
     * called from another thread than the render thread.
     */
    private static volatile RenderMode renderMode = readRenderMode();
    /**
     * Shader-pack state from the previous tick; a change triggers a full visual and mesh rebuild
     * in onClientTick.
     */
    private static boolean lastShaderPackActive;
    /**
     * Alpha multiplier for the body being drawn. renderBodies sets it to the far-fade value before
     * drawSphere and resets it to 1 in its finally block; drawSphere, drawAtmosphere, drawHalo and
     * configurePlanetShader read it, so anything drawn outside that window sees 1.
     */
    private static float bodyFade = 1.0F;
    private static final double IMPLODE = 0.9;

    /**
     * AUTO uses the shader path unless a shader pack is active; COMPAT always uses the
     * single-texture backend (see useCompatBackend).
     */
    public enum RenderMode { AUTO, COMPAT }

    /** This class owns only client-side visual resources and state. */
    private ChampionsCosmosClientRenderer() { }

    /**
     * Near-pass entry point, driven by the Forge render event.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only one stage is used, so bodies are drawn once per frame, after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Shader-pack shadow passes are skipped so bodies are not drawn into shadow maps.
        if (IrisCompat.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Drawing needs both a level and a player and runs only while the level's dimension id
        // equals SPACE.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
            || !SPACE.equals(minecraft.f_91073_.m_46472_().m_135782_().toString())) return;
        // Both lists come from the client state on every frame; an empty pair means nothing to
        // draw.
        List<CosmosBodyStateS2C> bodies = ChampionsCosmosClientState.snapshot();
        List<ChampionsCosmosClientState.ExplosionEffect> explosions = ChampionsCosmosClientState.explosions();
        if (bodies.isEmpty() && explosions.isEmpty()) return;
        // The near pass gets the event's frustum and distantPass false, so only bodies inside the
        // far boundary are drawn here.
        renderBodies(minecraft, event.getPoseStack(), event.getProjectionMatrix(), event.getCamera(), event.getFrustum(),
            event.getPartialTick(), false, bodies, explosions);
    }

    /** Far pass: bodies beyond the near pass' boundary, including far planets, drawn without a frustum. */
    static void renderDistantBodies(PoseStack pose, Matrix4f projection, Camera camera, float partialTick) {
        // The far pass has no dimension check; callers decide when it runs.
        if (IrisCompat.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // Adds far-planet entries, placed relative to the camera position, to the snapshot.
        List<CosmosBodyStateS2C> bodies = CosmosFarPlanetsClient.withFar(
            ChampionsCosmosClientState.snapshot(), camera.m_90583_());
        if (bodies.isEmpty()) return;
        // No frustum is passed; the far pass culls with skipFarBody's angular test instead.
        renderBodies(minecraft, pose, projection, camera, null, partialTick, true, bodies,
            ChampionsCosmosClientState.explosions());
    }

    /**
     * Draws the bodies and explosions that belong to one pass. The near pass draws with depth; the
     * distant pass compresses positions towards the camera and draws depthless, except ringed planets
     * without a shader pack, which get a freshly cleared depth buffer of their own.
     */
    private static void renderBodies(Minecraft minecraft, PoseStack pose, Matrix4f projection,
                                     Camera renderCamera, Frustum frustum, float partialTick, boolean distantPass,
                                     List<CosmosBodyStateS2C> bodies,
                                     List<ChampionsCosmosClientState.ExplosionEffect> explosions) {
        Vec3 camera = renderCamera.m_90583_();
        // Framebuffer height and width in pixels; the projection's m11 is the vertical focal
        // scale, cot(fovY/2) for a perspective matrix.
        int fbHeight = minecraft.m_91268_().m_85442_();
        int fbWidth = minecraft.m_91268_().m_85441_();
        float projectionYScale = projection.m11();
        // Resolution or FOV changes invalidate the screen-space LOD selection.
        if (fbHeight != projectionHeight || fbWidth != projectionWidth
            || Math.abs(projectionYScale - projectionScale) > 0.05f) {
            // The 0.05 tolerance lets small y-scale drift through; for example going from 1.732 to
            // 1.76 keeps LODs, but a zoom to 2.5 resets them.
            ChampionsCosmosClientState.resetLods();
            projectionHeight = fbHeight;
            projectionWidth = fbWidth;
            projectionScale = projectionYScale;
        }
        // GL state is captured here and restored in the outer finally, since the body and
        // explosion drawers change depth, cull, blend, shader and colour freely.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        ShaderInstance previousShader = RenderSystem.getShader();
        // For an OpenGL perspective matrix m32/(m22+1) equals the far plane distance: with near
        // 0.05 and far 1024, m22+1 = -0.1/1023.95 and m32 = -102.4/1023.95, whose ratio is 1024.
        // An infinite far plane makes m22 = -1, the division gives infinity and the value falls
        // back to 1024.
        double projectionFar = Math.abs(projection.m32() / (projection.m22() + 1.0));
        if (!Double.isFinite(projectionFar)) projectionFar = 1024.0;
        // The near/far split sits at 70% of the far plane, never under 64 blocks; a far plane of
        // 1024 gives 716.8.
        double farBoundary = Math.max(64.0, projectionFar * 0.7);
        // Position of the first live, not destroyed body with the sun's id, used as the light
        // source for every other body; null makes configurePlanetShader use its fixed light
        // direction.
        Vec3 starDirection = bodies.stream()
            .filter(body -> !body.remove() && body.state() != CosmosBodyState.DESTROYED
                && "dragonminez:sun".equals(body.bodyId()))
            .findFirst().map(body -> new Vec3(body.x(), body.y(), body.z())).orElse(null);
        Vec3 look = new Vec3(renderCamera.m_253058_());
        // Half of the view's diagonal angle, shared by every far-body cull check.
        double halfDiagonal = Math.atan(Math.sqrt(1.0 + Math.pow((double) Math.max(1, fbWidth) / Math.max(1, fbHeight), 2.0))
            / Math.max(0.001, Math.abs(projection.m11())));
        try {
            // Back to front, so a nearer body covers one behind it.
            for (CosmosBodyStateS2C body : bodies.stream()
                .sorted(Comparator.comparingDouble((CosmosBodyStateS2C value) ->
                    -new Vec3(value.x(), value.y(), value.z()).m_82557_(camera))).toList()) {
                // A body is skipped when flagged for removal or when hideBody says so for its
                // state and whether any explosion shares its generation.
                if (body.remove() || CosmosExplosionLifecycle.hideBody(body.state(), explosions.stream()
                    .anyMatch(effect -> effect.packet().generation().equals(body.generation())))) continue;
                double dx = body.x() - camera.f_82479_;
                double dy = body.y() - camera.f_82480_;
                double dz = body.z() - camera.f_82481_;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Non-finite coordinates would break sorting maths and matrices, so such bodies
                // are dropped.
                if (!Double.isFinite(distance)) continue;
                // Radius never goes under 0.25 blocks, so tiny or zero radii still draw.
                float radius = (float) Math.max(0.25, body.radius());
                // The drawn extent covers what surrounds the globe: rings reach 1.9 radii and
                // stars' glare and corona 7.2, so a ringed planet of radius 10 counts as 19 for
                // the split and culling.
                float drawnRadius = body.kind() == CosmosBodyKind.RINGED_PLANET ? radius * 1.9f
                    : body.kind() == CosmosBodyKind.STAR ? radius * 7.2f : radius;
                // The pass split sits at a fixed fraction of the projection's far plane.
                if (((distance + drawnRadius) > farBoundary) != distantPass) continue;
                // Bodies whose far fade is at most 0.004 are skipped outright.
                float alpha = CosmosFarPlanetsClient.fade(body, distance);
                if (alpha <= 0.004f) continue;
                if (distantPass && CosmosFarPlanetsClient.skipFarBody(body, dx, dy, dz, drawnRadius, look, halfDiagonal)) continue;
                // Near-pass frustum test uses a cube of the drawn radius around the centre.
                if (!distantPass && frustum != null && !frustum.m_113029_(new AABB(
                    body.x() - drawnRadius, body.y() - drawnRadius, body.z() - drawnRadius,
                    body.x() + drawnRadius, body.y() + drawnRadius, body.z() + drawnRadius))) continue;
                // Approximate on-screen radius in pixels: radius × height × m11 / (2 × distance).
                // A radius of 10 at 500 blocks with height 1080 and m11 1.732 gives about 18.7
                // pixels.
                double projectedRadius = radius * Math.max(1, minecraft.m_91268_().m_85442_())
                    * Math.abs(projection.m11()) / (2.0 * Math.max(.001, distance));
                // The LOD level is looked up per generation in the client state from the projected
                // radius; CULLED means too small to draw.
                CosmosLod.Level lod = ChampionsCosmosClientState.lod(body.generation(), projectedRadius);
                if (lod == CosmosLod.Level.CULLED) continue;

                // Ringed planets in the distant pass get their own cleared depth buffer so the ring
                // and the globe occlude each other correctly.
                boolean cosmosDepth = distantPass
                    && body.kind() == CosmosBodyKind.RINGED_PLANET
                    && !IrisCompat.isShaderPackInUse();
                // Scaling offset and radius by the same factor keeps the body's angular size while
                // bringing it inside the depth range. At distance 2000 with a boundary of 716.8
                // the factor is 179.2/2000 ≈ 0.09, so the body sits about 179 blocks away.
                if (distantPass) {
                    // Pull far bodies towards the camera, keeping their angular size.
                    double compress = Math.min(1.0, farBoundary * 0.25 / Math.max(.001, distance));
                    dx *= compress; dy *= compress; dz *= compress;
                    radius = (float) (radius * compress);
                }
                // The depth buffer is cleared before this body so the globe and ring test only
                // against each other.
                if (cosmosDepth) {
                    RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                } else if (distantPass) {
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthMask(false);
                } else {
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                }
                // The inner try lets the finally block reset bodyFade and the private depth buffer
                // even if a drawer throws.
                try {
                PlanetVisualDefinition visual = visual(body);
                CosmosLod.Level drawLod = lod;
                // BILLBOARD is drawn as the coarsest sphere mesh.
                if (lod == CosmosLod.Level.BILLBOARD) drawLod = CosmosLod.Level.SPHERE_16X8;
                // True only for far bodies without their own depth buffer; the sphere, ring and
                // glare drawers then turn depth testing off.
                boolean depthlessPass = distantPass && !cosmosDepth;
                bodyFade = alpha;
                drawSphere(minecraft, pose, projection, dx, dy, dz, radius, visual,
                    body, drawLod, partialTick, depthlessPass, starDirection);
                // The ring is drawn after the globe, so with a private depth buffer it tests
                // against the globe just written; depth testing is turned back on first.
                if (body.kind() == CosmosBodyKind.RINGED_PLANET && drawLod != CosmosLod.Level.CULLED) {
                    if (cosmosDepth) RenderSystem.enableDepthTest();
                    drawRing(pose, projection, dx, dy, dz, radius, visual, partialTick, depthlessPass);
                }
                // Asteroids get neither halo nor stress beams.
                if (body.kind() != CosmosBodyKind.ASTEROID) {
                    // Halo and beams are depth-tested only in the near pass, matching how the body
                    // itself was drawn.
                    if (distantPass) RenderSystem.disableDepthTest();
                    else RenderSystem.enableDepthTest();
                    drawHalo(minecraft, pose, projection, dx, dy, dz, radius, visual, body);
                    // Stress comes from the body's state and its smoothed phase; it is 0 outside
                    // destabilizing, critical and detonating.
                    float stress = stress(body.state(), phaseOf(body));
                    if (stress > 0f) drawCrackBeams(pose, projection, dx, dy, dz, radius, stress,
                        (double) minecraft.f_91073_.m_46467_() + partialTick, body.visualSeed(), 0f, 1f);
                    // The halo and beam drawers leave blending on through additive(), so it is
                    // switched off before the next body.
                    RenderSystem.disableBlend();
                }
                } finally {
                    // Resetting here keeps the fade from leaking into the next body or into later
                    // explosion drawing.
                    bodyFade = 1f;
                    // Drop this body's depth so it cannot occlude the next far body.
                    if (cosmosDepth) RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
                }
            }
            // Explosions are split between passes with the same rule as bodies, using a radius of
            // at least 0.5.
            List<ChampionsCosmosClientState.ExplosionEffect> passExplosions = explosions.stream()
                .filter(effect -> {
                    CosmosExplosionS2C packet = effect.packet();
                    double distance = new Vec3(packet.x(), packet.y(), packet.z()).m_82554_(camera);
                    return (distance + Math.max(.5, packet.radius()) > farBoundary) == distantPass;
                }).toList();
            if (!passExplosions.isEmpty()) {
                drawExplosions(minecraft, pose, projection, renderCamera,
                    passExplosions, partialTick, distantPass, farBoundary);
            }
        } finally {
            // Unbinds any vertex buffer and puts back the shader colour, shader, depth mask, depth
            // test, culling and blending captured at the start.
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.depthMask(depthWrite);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    // Removes the current pose's rotation, leaving a camera-aligned basis.
    private static void faceCamera(PoseStack pose) {
        pose.m_252781_(pose.m_85850_().m_252922_().getNormalizedRotation(new Quaternionf()).conjugate());
    }

    /** Orients +Z along the line between the camera and the current pose's position. */
    private static void faceCameraPosition(PoseStack pose) {
        // After faceCamera the pose translation is the point's position in view space, so its
        // negation points back at the camera at the origin.
        faceCamera(pose);
        Vector3f toCamera = pose.m_85850_().m_252922_().getTranslation(new Vector3f()).negate();
        // The negated test also rejects NaN; a point at the camera keeps the camera-aligned basis.
        if (!(toCamera.lengthSquared() > 1.0e-8f)) return;
        toCamera.normalize();
        // Right is world up crossed with the camera direction; when that direction is almost
        // vertical the cross product vanishes and +X is used instead.
        Vector3f right = new Vector3f(0f, 1f, 0f).cross(toCamera);
        if (right.lengthSquared() < 1.0e-6f) right.set(1f, 0f, 0f); else right.normalize();
        Vector3f up = new Vector3f(toCamera).cross(right);
        // The columns right, up and toCamera form a rotation taking local +Z onto the direction
        // towards the camera.
        pose.m_252781_(new Quaternionf().setFromNormalized(new Matrix3f(right, up, toCamera)));
    }

    public static RenderMode renderMode() { return renderMode; }
    /**
     * A null value resets the mode to AUTO.
     */
    public static void setRenderMode(RenderMode value) { renderMode = value == null ? RenderMode.AUTO : value; }
    private static RenderMode readRenderMode() {
        // The property is trimmed and matched case-insensitively, so " compat " gives COMPAT; any
        // other text, including an unknown name, gives AUTO.
        try { return RenderMode.valueOf(System.getProperty("dragonminez.cosmos.renderMode", "AUTO").trim().toUpperCase(Locale.ROOT)); }
        catch (RuntimeException ignored) { return RenderMode.AUTO; }
    }
    /**
     * A shader pack forces the compat backend even in AUTO mode.
     */
    public static boolean useCompatBackend() { return renderMode == RenderMode.COMPAT || IrisCompat.isShaderPackInUse(); }

    private static PlanetVisualDefinition visual(CosmosBodyStateS2C body) {
        synchronized (VISUALS) {
            // A cached entry is reused only if seed, generation version and profile all still
            // match the body; any change regenerates and replaces it under the same key.
            PlanetVisualDefinition existing = VISUALS.get(body.generation());
            if (existing != null && existing.visualSeed() == body.visualSeed()
                    && existing.visualGenerationVersion() == body.visualGenerationVersion()
                    && existing.visualProfile().equals(body.visualProfile())) return existing;
            try {
                PlanetVisualDefinition generated = PlanetVisualGenerator.generate(
                    body.visualSeed(), body.visualProfile(), body.visualGenerationVersion());
                VISUALS.put(body.generation(), generated);
                return generated;
            } catch (RuntimeException ignored) {
                // If generation throws, a rocky version-1 visual for the same seed is returned
                // without caching, so the profile is tried again on the next frame.
                return PlanetVisualGenerator.generate(body.visualSeed(), "ROCKY", 1);
            }
        }
    }

    private static double projectedRadius(Minecraft minecraft, double radius, double distance) {
        if (distance <= .001) return Double.POSITIVE_INFINITY;
        double fov = Math.max(1, Math.min(179, minecraft.f_91066_.m_231837_().m_231551_()));
        double height = Math.max(1, minecraft.m_91268_().m_85442_());
        return radius * height / (2.0 * distance * Math.tan(Math.toRadians(fov) * .5));
    }

    private static void drawSphere(Minecraft minecraft, PoseStack pose, Matrix4f projectionMatrix,
                                   double dx, double dy, double dz, float radius, PlanetVisualDefinition visual,
                                   CosmosBodyStateS2C body, CosmosLod.Level lod, float partialTick, boolean distantPass,
                                   Vec3 starDirection) {
        // Pose is pushed here and popped in the finally; translation, spin and scaling to the
        // radius let every path draw the unit-radius mesh in place.
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            double time = (double) minecraft.f_91073_.m_46467_() + partialTick;
            // Asteroids do not spin; other bodies turn 0.035 degrees per tick, one full turn every
            // 10286 ticks or so.
            float rotateSpeed = body.kind() == CosmosBodyKind.ASTEROID ? 0f : .035f;
            pose.m_252781_(Axis.f_252436_.m_252977_(visual.rotationDegrees() + (float) ((time * rotateSpeed) % 360)));
            pose.m_85841_(radius, radius, radius);

            // Compat backend: single-texture surface through the vanilla textured shader.
            if (useCompatBackend()) {
                // Blending is enabled only for partly faded bodies; the colour's top byte carries
                // the fade, so a fade of 0.5 gives an alpha of 128.
                if (bodyFade < 1f) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }
                drawTexturedSurface(mesh(body, visual, lod), pose.m_85850_().m_252922_(), projectionMatrix,
                    surfaceMaterial(body, visual),
                    Math.round(bodyFade * 255f) << 24 | (color(visual, body.state()) & 0xffffff));
                if (body.kind() == CosmosBodyKind.STAR) drawSolarGlare(pose, projectionMatrix, visual, time, distantPass);
                return;
            }
            // Kinds outside supportsProceduralSurface get a flat-coloured mesh with no texture.
            if (!supportsProceduralSurface(body.kind())) {
                drawMesh(mesh(body, visual, lod), pose.m_85850_().m_252922_(), projectionMatrix,
                    GameRenderer.m_172811_(), color(visual, body.state()));
                return;
            }
            ShaderInstance shader = DMZShaders.cosmosPlanetShader;
            // With no shader or after a failure, the surface is a textured mesh in the body's base
            // colour, with the glare still added for stars.
            if (shader == null || shaderFailed) {
                drawTexturedSurface(mesh(body, visual, lod), pose.m_85850_().m_252922_(), projectionMatrix,
                    surfaceMaterial(body, visual), color(visual, body.state()));
                if (body.kind() == CosmosBodyKind.STAR) drawSolarGlare(pose, projectionMatrix, visual, time, distantPass);
                return;
            }
            // In the far pass the shader surface neither tests nor writes depth.
            if (distantPass) {
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
            } else {
                RenderSystem.enableDepthTest();
            }
            // Face culling is on only in the far pass; the near pass draws both faces.
            if (distantPass) RenderSystem.enableCull(); else RenderSystem.disableCull();
            configurePlanetShader(shader, visual, body, time, starDirection);
            if (bodyFade < 1f) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); }
            VertexBuffer mesh = mesh(body, visual, lod);
            // Bind, draw with the planet shader and unbind the mesh before the shell drawers bind
            // their own.
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projectionMatrix, shader);
            VertexBuffer.m_85931_();

            // Only non-asteroid bodies with atmosphere strength above 0.12 get a shell: 5% larger
            // on the coarsest mesh, 2.2% otherwise, with the coarsest level raised to 32x16 for
            // the shell.
            if (body.kind() != CosmosBodyKind.ASTEROID && visual.atmosphereStrength() > .12f) {
                float shell = lod == CosmosLod.Level.SPHERE_16X8 ? 1.05f : 1.022f;
                drawAtmosphere(pose, projectionMatrix, shell, visual, lod == CosmosLod.Level.SPHERE_16X8
                    ? CosmosLod.Level.SPHERE_32X16 : lod);
            }
            // Stars get corona shells and then the glare card on top.
            if (body.kind() == CosmosBodyKind.STAR) drawStarCorona(pose, projectionMatrix, visual,
                lod == CosmosLod.Level.SPHERE_16X8 ? CosmosLod.Level.SPHERE_32X16 : lod, distantPass);
            if (body.kind() == CosmosBodyKind.STAR) drawSolarGlare(pose, projectionMatrix, visual, time, distantPass);
        } catch (RuntimeException error) {
            VertexBuffer.m_85931_();
            if (!shaderFailed) LogUtil.error(Env.CLIENT,
                "Cosmos planet shader/resource failed; using simple fallback until resource reload: {}", error.toString());
            shaderFailed = true;
            // Keep the body visible with the plain textured surface.
            try { drawTexturedSurface(mesh(body, visual, lod), pose.m_85850_().m_252922_(), projectionMatrix,
                surfaceMaterial(body, visual), color(visual, body.state())); }
            catch (RuntimeException ignored) { }
        } finally {
            // Leaves fixed state (cull on, depth writes on, blend off) rather than the captured
            // one; renderBodies restores the captured state once the pass ends.
            VertexBuffer.m_85931_();
            RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.disableBlend();
            pose.m_85849_();
        }
    }

    private static void configurePlanetShader(ShaderInstance shader, PlanetVisualDefinition visual, CosmosBodyStateS2C body,
                                              double time, Vec3 starDirection) {
        // Must match drawSphere's spin rate, so the light rotation below agrees with the mesh
        // rotation.
        float rotateSpeed = body.kind() == CosmosBodyKind.ASTEROID ? 0f : .035f;
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, SOLID_MASKS);
        RenderSystem.setShaderTexture(1, FEATURE_MASKS);
        RenderSystem.setShaderTexture(2, GAS_MASKS);
        boolean earth = "dragonminez:earth".equals(body.bodyId());
        ResourceLocation explicit = explicitSurfaceMaterial(body.bodyId());
        float explicitCode = explicitSurfaceMaterialCode(body.bodyId());
        // Sampler 3 holds the asteroid material, the body's own surface map, or the solid masks
        // for bodies without one.
        RenderSystem.setShaderTexture(3, body.kind() == CosmosBodyKind.ASTEROID
            ? asteroidMaterial(visual.visualSeed())
            : explicit != null ? explicit : earth ? EARTH_SURFACE : SOLID_MASKS);

        set(shader, "BaseColor", visual.baseColor(), 1f);
        set(shader, "SecondaryColor", visual.secondaryColor(), 1f);
        set(shader, "AccentColor", visual.accentColor(), 1f);
        set(shader, "CloudColor", visual.cloudColor(), 1f);
        set(shader, "EmissiveColor", visual.emissiveColor(), visual.emissiveStrength()
            * (body.kind() == CosmosBodyKind.STAR ? 2.25f : 1f));
        set(shader, "SurfaceParams", visual.surfaceScale(), visual.detailScale(),
            body.kind() == CosmosBodyKind.GAS_GIANT || body.kind() == CosmosBodyKind.RINGED_PLANET ? 1f : 0f,
            visual.continentThreshold());
        set(shader, "FeatureParams", visual.fissureIntensity(), visual.crystalIntensity(),
            visual.cloudCoverage(), visual.stormIntensity());
        set(shader, "MaterialParams", body.kind() == CosmosBodyKind.ASTEROID ? 1f : explicitCode > 0f ? explicitCode : 0f,
            body.kind() == CosmosBodyKind.ASTEROID ? asteroidMaterialIndex(visual.visualSeed()) : 0f, 0f, 0f);
        // stateTint returns a new array, so scaling its alpha by the fade does not affect other
        // bodies.
        float[] tint = stateTint(body.state());
        tint[3] *= bodyFade;
        set(shader, "StateTint", tint);
        // Cloud offset is the fraction of a cycle: time × cloudSpeed / 24000 mod 1, so a speed of
        // 1 at time 12000 gives 0.5.
        float cloudTime = (float) (time * visual.cloudSpeed() / 24000.0 % 1.0);
        set(shader, "CloudParams", 1f, cloudTime, (float) ((time / 20.0) % 1000.0), 0f);
        // The same smoothed phase drives the destructive flag and stress values the shader gets.
        float phase = ChampionsCosmosClientState.smoothPhase(body, time);
        set(shader, "StateParams", instability(body.instability()), body.state().destructive() ? 1f : 0f,
            phase, stress(body.state(), phase));
        double rotation = Math.toRadians(visual.rotationDegrees() + time * rotateSpeed % 360.0);
        // Light points from the body towards the sun; stars and scenes without a sun use a fixed
        // direction.
        Vec3 lightDirection = starDirection != null && body.kind() != CosmosBodyKind.STAR
            ? starDirection.m_82492_(body.x(), body.y(), body.z()).m_82541_()
            : new Vec3(.45, .70, .50);
        // Applies the inverse of the mesh's Y rotation so the light stays fixed in the world while
        // the surface turns under it.
        float lx = (float) (lightDirection.f_82479_ * Math.cos(rotation) - lightDirection.f_82481_ * Math.sin(rotation));
        float ly = (float) lightDirection.f_82480_;
        float lz = (float) (lightDirection.f_82479_ * Math.sin(rotation) + lightDirection.f_82481_ * Math.cos(rotation));
        set(shader, "LightDirection", lx, ly, lz);
    }

    /** Shaders set up by the stage calls below, so stageReset can take them back to the normal path. */
    private static ShaderInstance stagedPlanet;
    private static ShaderInstance stagedAtmosphere;

    /**
     * Staged (close-up) lighting for the planet shader: the stage has already bound the shader and
     * set its own colours and light direction; this adds the view direction in the mesh frame and
     * turns the staged mode on (StageParams w = 1), with the body kind's gas flag as in the sky path.
     */
    static void stageLitPlanet(ShaderInstance shader, PlanetVisualDefinition visual, CosmosBodyKind kind, Vec3 viewDirection) {
        // Without a shader or visual nothing is set and nothing is recorded for stageReset.
        if (shader == null || visual == null) return;
        stagedPlanet = shader;
        float gas = kind == CosmosBodyKind.GAS_GIANT || kind == CosmosBodyKind.RINGED_PLANET ? 1f : 0f;
        set(shader, "StageView", (float) viewDirection.f_82479_, (float) viewDirection.f_82480_, (float) viewDirection.f_82481_);
        set(shader, "StageParams", gas, visual.atmosphereStrength(), (float) viewDirection.m_82553_(), 1f);
    }

    /**
     * Staged lighting for the atmosphere shell: sun direction and view vector (in shell radii), and
     * the staged mode on.
     */
    static void stageLitAtmosphere(ShaderInstance shader, PlanetVisualDefinition visual, Vec3 sunDirection, Vec3 viewVector) {
        // Records the shader so stageReset can later turn its staged mode off.
        if (shader == null || visual == null) return;
        stagedAtmosphere = shader;
        set(shader, "StageLight", (float) sunDirection.f_82479_, (float) sunDirection.f_82480_, (float) sunDirection.f_82481_);
        set(shader, "StageView", (float) viewVector.f_82479_, (float) viewVector.f_82480_, (float) viewVector.f_82481_);
        set(shader, "StageParams", 0f, visual.atmosphereStrength(), (float) viewVector.m_82553_(), 1f);
    }

    /** Turns the staged mode off on the shaders the stage used, and restores the full body fade. */
    static void stageReset() {
        // Zeroing all four components clears w, which returns each shader to the normal sky path.
        if (stagedPlanet != null) set(stagedPlanet, "StageParams", 0f, 0f, 0f, 0f);
        if (stagedAtmosphere != null) set(stagedAtmosphere, "StageParams", 0f, 0f, 0f, 0f);
        stagedPlanet = null;
        stagedAtmosphere = null;
        // The stage may leave bodyFade changed, so it goes back to full opacity here.
        bodyFade = 1.0F;
    }

    /** Draws a procedural body for the sky renderer; returns false when the caller should use its fallback. */
    static boolean drawSkyBody(PoseStack pose, Matrix4f projection, PlanetVisualDefinition visual,
                               CosmosBodyKind kind, float radius, Vec3 lightDirection, double time) {
        ShaderInstance shader = DMZShaders.cosmosPlanetShader;
        // Returns false before touching the pose when the shader is missing, has failed, the
        // compat backend is on or the kind has no procedural surface.
        if (shader == null || shaderFailed || useCompatBackend() || !supportsProceduralSurface(kind)) return false;
        pose.m_85836_();
        try {
            // Sky bodies turn at 0.02 degrees per tick, slower than world bodies, and use a fixed
            // 32x16 mesh with the solid masks on sampler 3.
            double rotation = Math.toRadians(visual.rotationDegrees() + time * .02 % 360.0);
            pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(rotation)));
            pose.m_85841_(radius, radius, radius);
            RenderSystem.enableCull();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, SOLID_MASKS);
            RenderSystem.setShaderTexture(1, FEATURE_MASKS);
            RenderSystem.setShaderTexture(2, GAS_MASKS);
            RenderSystem.setShaderTexture(3, SOLID_MASKS);
            set(shader, "BaseColor", visual.baseColor(), 1f);
            set(shader, "SecondaryColor", visual.secondaryColor(), 1f);
            set(shader, "AccentColor", visual.accentColor(), 1f);
            set(shader, "CloudColor", visual.cloudColor(), 1f);
            set(shader, "EmissiveColor", visual.emissiveColor(), visual.emissiveStrength());
            boolean gas = kind == CosmosBodyKind.GAS_GIANT || kind == CosmosBodyKind.RINGED_PLANET;
            set(shader, "SurfaceParams", visual.surfaceScale(), visual.detailScale(), gas ? 1f : 0f,
                visual.continentThreshold());
            set(shader, "FeatureParams", visual.fissureIntensity(), visual.crystalIntensity(),
                visual.cloudCoverage(), visual.stormIntensity());
            set(shader, "MaterialParams", 0f, 0f, 0f, 0f);
            set(shader, "StateTint", stateTint(CosmosBodyState.INTACT));
            set(shader, "CloudParams", 1f, (float) (time * visual.cloudSpeed() / 24000.0 % 1.0), 0f, 0f);
            set(shader, "StateParams", 0f, 0f, 0f, 0f);
            // The light is normalized here, or the fixed direction is used when none is given,
            // then turned into the mesh frame as in configurePlanetShader.
            Vec3 direction = lightDirection == null ? new Vec3(.45, .70, .50) : lightDirection.m_82541_();
            set(shader, "LightDirection", (float) (direction.f_82479_ * Math.cos(rotation) - direction.f_82481_ * Math.sin(rotation)),
                (float) direction.f_82480_, (float) (direction.f_82479_ * Math.sin(rotation) + direction.f_82481_ * Math.cos(rotation)));

            VertexBuffer mesh = CosmosMeshCache.sphere(CosmosLod.Level.SPHERE_32X16);
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projection, shader);
            VertexBuffer.m_85931_();
            if (visual.atmosphereStrength() > .12f) drawAtmosphere(pose, projection, 1.03f, visual, CosmosLod.Level.SPHERE_32X16);
            return true;
        } catch (RuntimeException failure) {
            VertexBuffer.m_85931_();
            if (!shaderFailed) LogUtil.error(Env.CLIENT, "Surface sky body failed; using the flat fallback: {}", failure.toString());
            shaderFailed = true;
            return false;
        } finally {
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
    }

    static void drawSkyRing(PoseStack pose, Matrix4f projection, PlanetVisualDefinition visual, float radius) {
        // The ring is drawn at the pose origin, with no spin time and with depth off.
        drawRing(pose, projection, 0, 0, 0, radius, visual, 0f, true);
    }

    private static void drawAtmosphere(PoseStack pose, Matrix4f projectionMatrix, float scale,
                                       PlanetVisualDefinition visual, CosmosLod.Level lod) {
        ShaderInstance shader = DMZShaders.cosmosAtmosphereShader;
        // Without the atmosphere shader no shell is drawn and no state is changed.
        if (shader == null) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Shells blend over the body without writing depth and draw both faces, so the far side
        // shows through.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        set(shader, "AtmosphereColor", visual.atmosphereColor(), visual.atmosphereStrength() * .42f * bodyFade);
        pose.m_85836_();
        try {
            pose.m_85841_(scale, scale, scale);
            VertexBuffer mesh = CosmosMeshCache.sphere(lod);
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projectionMatrix, shader);
            VertexBuffer.m_85931_();
        } finally {
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
        // Leaves fixed state (cull on, depth writes on, blend off), which is what drawSphere
        // expects after it.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** Two translucent emissive shells around a star; GL state is restored afterwards. */
    private static void drawStarCorona(PoseStack pose, Matrix4f projectionMatrix,
                                       PlanetVisualDefinition visual, CosmosLod.Level lod, boolean distantPass) {
        ShaderInstance shader = DMZShaders.cosmosAtmosphereShader;
        if (shader == null) return;
        // State is captured and put back afterwards so the corona does not change what drawSphere
        // or the caller set.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            RenderSystem.setShader(() -> shader);
            // Inner shell at 1.045 radii in the accent colour at alpha 0.34, outer shell at 1.105
            // radii in the emissive colour at 0.18.
            PlanetVisualDefinition.Color hot = visual.accentColor();
            set(shader, "AtmosphereColor", hot, .34f);
            drawAtmosphereShell(pose, projectionMatrix, 1.045f, lod, shader);
            set(shader, "AtmosphereColor", visual.emissiveColor(), .18f);
            drawAtmosphereShell(pose, projectionMatrix, 1.105f, lod, shader);
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(depthWrite);
            if (depth) { RenderSystem.enableDepthTest(); } else { RenderSystem.disableDepthTest(); }
            if (cull) { RenderSystem.enableCull(); } else { RenderSystem.disableCull(); }
            if (blend) { RenderSystem.enableBlend(); } else { RenderSystem.disableBlend(); }
        }
    }

    /** Camera-facing additive glare card drawn just in front of a star. */
    private static void drawSolarGlare(PoseStack pose, Matrix4f projection, PlanetVisualDefinition visual, double time, boolean distantPass) {
        // Capture the current blend factors so they can be restored afterwards.
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        pose.m_85836_();
        try {
            faceCameraPosition(pose);
            // Planet body is a unit sphere; keep the glare just in front of it.
            pose.m_85837_(0, 0, 1.01);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            // Colour adds onto the background (source alpha, one) while alpha blends normally, so
            // the glare only brightens.
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            drawMesh(CosmosMeshCache.solarGlare(), pose.m_85850_().m_252922_(), projection,
                GameRenderer.m_172811_(), 0xffffffff);
        } finally {
            pose.m_85849_();
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            RenderSystem.depthMask(depthWrite);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        }
    }

    private static void drawAtmosphereShell(PoseStack pose, Matrix4f projectionMatrix, float scale,
                                            CosmosLod.Level lod, ShaderInstance shader) {
        // The caller binds the shader and sets its colour; this only scales and draws one sphere
        // shell.
        pose.m_85836_();
        try {
            pose.m_85841_(scale, scale, scale);
            VertexBuffer mesh = CosmosMeshCache.sphere(lod);
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projectionMatrix, shader);
        } finally {
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
    }

    private static void drawRing(PoseStack pose, Matrix4f projectionMatrix, double dx, double dy, double dz,
                                 float radius, PlanetVisualDefinition visual, float partialTick, boolean distantPass) {
        pose.m_85836_();
        // Culling is captured because the ring turns it off and must leave it as it was.
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        try {
            pose.m_85837_(dx, dy, dz);
            // Tilt runs from 12 to 42 degrees: the seed is cut to an int, and floorMod keeps
            // negatives in range, so seed 100 gives 100 mod 31 = 7, a 19-degree tilt.
            float tilt = 12f + Math.floorMod((int) visual.visualSeed(), 31);
            pose.m_252781_(Axis.f_252436_.m_252977_(visual.rotationDegrees()));
            pose.m_252781_(Axis.f_252529_.m_252977_(tilt));
            pose.m_85841_(radius, radius, radius);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Rings never write depth, so the three translucent bands do not hide each other;
            // depth testing is on only in the near pass.
            if (distantPass) { RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); }
            else { RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); }
            RenderSystem.setShader(GameRenderer::m_172811_);
            VertexBuffer mesh = CosmosMeshCache.ring();
            // Bands are drawn from outermost to innermost, each a scaled copy of one cached ring
            // mesh with its own colour and alpha.
            drawRingBand(mesh, pose, projectionMatrix, 1.85f, visual.accentColor(), 0.88f);
            drawRingBand(mesh, pose, projectionMatrix, 1.57f, visual.cloudColor(), 0.62f);
            drawRingBand(mesh, pose, projectionMatrix, 1.31f, visual.secondaryColor(), 0.48f);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        } finally {
            VertexBuffer.m_85931_();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(true);
            pose.m_85849_();
        }
    }

    private static void drawRingBand(VertexBuffer mesh, PoseStack pose, Matrix4f projectionMatrix, float scale,
                                     PlanetVisualDefinition.Color colour, float alpha) {
        pose.m_85836_();
        try {
            pose.m_85841_(scale, scale, scale);
            // Band colour and alpha go through the shader colour, since the ring mesh carries no
            // band-specific colour.
            RenderSystem.setShaderColor(colour.red(), colour.green(), colour.blue(), alpha);
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projectionMatrix, GameRenderer.m_172811_());
        } finally {
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
    }

    private static void drawMesh(VertexBuffer mesh, Matrix4f model, Matrix4f projection,
                                 ShaderInstance shader, int argb) {
        // Splits packed ARGB into floats: 0x80FF0000 gives alpha 0.502, red 1, green and blue 0.
        float alpha = (argb >>> 24 & 0xff) / 255f;
        float red = (argb >>> 16 & 0xff) / 255f;
        float green = (argb >>> 8 & 0xff) / 255f;
        float blue = (argb & 0xff) / 255f;
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(red, green, blue, alpha);
        mesh.m_85921_();
        mesh.m_253207_(model, projection, shader);
        VertexBuffer.m_85931_();
        // Shader colour goes back to white so later draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static void drawTexturedSurface(VertexBuffer mesh, Matrix4f model, Matrix4f projection,
                                            ResourceLocation texture, int argb) {
        float alpha = (argb >>> 24 & 0xff) / 255f;
        float red = (argb >>> 16 & 0xff) / 255f;
        float green = (argb >>> 8 & 0xff) / 255f;
        float blue = (argb & 0xff) / 255f;
        // Same ARGB unpacking as drawMesh, but through the vanilla textured shader with the
        // texture on sampler 0.
        ShaderInstance shader = GameRenderer.m_172814_();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(red, green, blue, alpha);
        mesh.m_85921_();
        mesh.m_253207_(model, projection, shader);
        VertexBuffer.m_85931_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static void drawBillboard(Minecraft minecraft, PoseStack pose, double dx, double dy, double dz,
                                      float radius, PlanetVisualDefinition visual, CosmosBodyState state) {
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            faceCameraPosition(pose);
            float apparentSize = radius;
            pose.m_85841_(apparentSize, apparentSize, apparentSize);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawMesh(CosmosMeshCache.billboard(), pose.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(),
                GameRenderer.m_172811_(), color(visual, state));
            RenderSystem.disableBlend();
        } finally {
            VertexBuffer.m_85931_();
            pose.m_85849_();
        }
    }

    private static void set(ShaderInstance shader, String name, PlanetVisualDefinition.Color color, float alpha) {
        // Each overload looks the uniform up and writes it only if the shader declares it, so a
        // shader without a given uniform is still usable.
        if (shader.m_173348_(name) != null) shader.m_173348_(name).m_5805_(color.red(), color.green(), color.blue(), alpha);
    }
    private static void set(ShaderInstance shader, String name, float a, float b, float c, float d) {
        if (shader.m_173348_(name) != null) shader.m_173348_(name).m_5805_(a, b, c, d);
    }
    private static void set(ShaderInstance shader, String name, float a, float b, float c) {
        if (shader.m_173348_(name) != null) shader.m_173348_(name).m_5889_(a, b, c);
    }
    private static void set(ShaderInstance shader, String name, float[] value) {
        if (shader.m_173348_(name) != null) shader.m_173348_(name).m_5805_(value[0], value[1], value[2], value[3]);
    }

    private static float[] stateTint(CosmosBodyState state) {
        // Destroyed bodies are greyed to 0.48, critical and detonating ones tinted warm, all
        // others untinted; a new array is returned on each call.
        if (state == CosmosBodyState.DESTROYED) return new float[] {0.48f, 0.48f, 0.48f, 1f};
        if (state == CosmosBodyState.CRITICAL || state == CosmosBodyState.DETONATING) return new float[] {1f, .84f, .78f, 1f};
        return new float[] {1f, 1f, 1f, 1f};
    }

    /** Crack stress for a state, rising with the phase within that state. */
    static float stress(CosmosBodyState state, float phase) {
        // Linear ramps across phase 0 to 1: destabilizing 0.12 to 0.50, critical 0.50 to 0.85,
        // detonating 0.85 to 1.0. Critical at phase 0.4 gives 0.50 + 0.35 × 0.4 = 0.64.
        float floor = switch (state) {
            case DESTABILIZING -> .12f + .38f * phase;
            case CRITICAL -> .50f + .35f * phase;
            case DETONATING -> .85f + .15f * phase;
            default -> 0f;
        };
        return floor;
    }

    private static float instability(String value) {
        // Parses a decimal string and clamps it to 0..1: "1.7" gives 1, "-0.2" gives 0, null or
        // blank gives 0, and text that does not parse also gives 0.
        try { return Math.max(0f, Math.min(1f, new BigDecimal(value == null || value.isBlank() ? "0" : value).floatValue())); }
        catch (RuntimeException ignored) { return 0f; }
    }

    private static int color(PlanetVisualDefinition visual, CosmosBodyState state) {
        // Opaque ARGB of the base colour, or a flat grey for destroyed bodies.
        PlanetVisualDefinition.Color color = state == CosmosBodyState.DESTROYED
            ? new PlanetVisualDefinition.Color(.40f, .40f, .40f) : visual.baseColor();
        return 0xff000000 | color.packedRgb();
    }

    private static boolean supportsProceduralSurface(CosmosBodyKind kind) {
        return kind == CosmosBodyKind.PLANET || kind == CosmosBodyKind.MOON
            || kind == CosmosBodyKind.GAS_GIANT || kind == CosmosBodyKind.RINGED_PLANET
            || kind == CosmosBodyKind.ASTEROID || kind == CosmosBodyKind.STAR;
    }

    private static VertexBuffer mesh(CosmosBodyStateS2C body, PlanetVisualDefinition visual, CosmosLod.Level lod) {
        // Asteroids get their own mesh keyed by LOD, seed and generation version; every other kind
        // shares the unit sphere for that level.
        return body.kind() == CosmosBodyKind.ASTEROID
            ? CosmosMeshCache.asteroid(lod, visual.visualSeed(), body.visualGenerationVersion())
            : CosmosMeshCache.sphere(lod);
    }

    /** Picks one of the three asteroid materials from the seed. */
    private static ResourceLocation asteroidMaterial(long visualSeed) {
        // floorMod keeps negative seeds in 0..2: seed -1 gives 2, the porous material.
        return switch ((int) Math.floorMod(visualSeed, 3L)) {
            case 1 -> ASTEROID_MATERIAL_FRACTURED;
            case 2 -> ASTEROID_MATERIAL_POROUS;
            default -> ASTEROID_MATERIAL_CRATERED;
        };
    }

    /** Texture for the non-shader surface path: a dedicated map if the body has one, else by kind. */
    private static ResourceLocation surfaceMaterial(CosmosBodyStateS2C body, PlanetVisualDefinition visual) {
        // A body's own map comes first, then the seeded asteroid material, then gas masks for gas
        // and ringed giants, else solid masks.
        ResourceLocation explicit = explicitSurfaceMaterial(body.bodyId());
        if (explicit != null) return explicit;
        if (body.kind() == CosmosBodyKind.ASTEROID) return asteroidMaterial(visual.visualSeed());
        return body.kind() == CosmosBodyKind.GAS_GIANT || body.kind() == CosmosBodyKind.RINGED_PLANET
            ? GAS_MASKS : SOLID_MASKS;
    }

    /** Dedicated surface texture for known bodies, or null. */
    private static ResourceLocation explicitSurfaceMaterial(String bodyId) {
        // A null id is treated as an empty one, so it falls through to null.
        return switch (bodyId == null ? "" : bodyId) {
            case "dragonminez:mercury" -> MERCURY_SURFACE; case "dragonminez:venus" -> VENUS_SURFACE;
            case "dragonminez:earth" -> EARTH_SURFACE; case "dragonminez:moon" -> MOON_SURFACE;
            case "dragonminez:mars" -> MARS_SURFACE; case "dragonminez:jupiter" -> JUPITER_SURFACE;
            case "dragonminez:saturn" -> SATURN_SURFACE; case "dragonminez:uranus" -> URANUS_SURFACE;
            case "dragonminez:neptune" -> NEPTUNE_SURFACE; case "dragonminez:europa" -> EUROPA_SURFACE;
            case "dragonminez:titan" -> TITAN_SURFACE; case "dragonminez:sun" -> SUN_SURFACE;
            default -> null;
        };
    }

    /** Zero means “use the generic kind material”; positive values select a dedicated map in the shader. */
    private static float explicitSurfaceMaterialCode(String bodyId) {
        // Codes follow the same id set as explicitSurfaceMaterial; 1 is left out here because it
        // marks asteroids in configurePlanetShader.
        return switch (bodyId == null ? "" : bodyId) {
            case "dragonminez:moon" -> 2f; case "dragonminez:earth" -> 3f;
            case "dragonminez:mercury" -> 4f; case "dragonminez:venus" -> 5f;
            case "dragonminez:mars" -> 6f; case "dragonminez:jupiter" -> 7f;
            case "dragonminez:saturn" -> 8f; case "dragonminez:uranus" -> 9f;
            case "dragonminez:neptune" -> 10f; case "dragonminez:europa" -> 11f;
            case "dragonminez:titan" -> 12f; case "dragonminez:sun" -> 13f;
            default -> 0f;
        };
    }

    /** Asteroid material index normalised to 0..1 for the shader. */
    private static float asteroidMaterialIndex(long visualSeed) {
        // Gives 0, 0.5 or 1 for materials 0, 1 and 2.
        return Math.floorMod(visualSeed, 3L) / 2f;
    }

    private static void drawExplosions(Minecraft minecraft, PoseStack pose, Matrix4f projection,
                                       Camera camera, List<ChampionsCosmosClientState.ExplosionEffect> explosions,
                                       float partialTick, boolean distantPass, double farBoundary) {
        if (explosions.isEmpty()) return;
        // Each effect's age comes from this shared clock minus its start, plus the partial tick.
        long clock = ChampionsCosmosClientState.explosionClock();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Budgets are shared by every explosion in this pass: 256 debris or crust pieces and 384
        // layer units for rays, embers and dust, spent in list order.
        int fragmentBudget = 256;
        int layerBudget = 384;
        try {
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            RenderSystem.disableCull(); RenderSystem.depthMask(false);
            for (ChampionsCosmosClientState.ExplosionEffect effect : explosions) {
                CosmosExplosionS2C packet = effect.packet();
                double local = clock + partialTick - effect.ageStart();
                // Landable kinds use the planet timeline; others use the generic one. Dead samples
                // are skipped.
                CosmosExplosionTimeline.Sample timeline = packet.kind().landable()
                    ? CosmosExplosionTimeline.planet(local, packet.duration())
                    : CosmosExplosionTimeline.sample(local, packet.duration());
                if (!timeline.alive()) continue;
                // Growth eases out from 0.10 to 1.55 of the radius as rupture goes from 0 to 1; at
                // 0.5 it is 0.10 + 1.45 × (1 − 0.5^2.15) ≈ 1.22.
                float expansion = (float) (.10 + 1.45 * (1.0 - Math.pow(1.0 - timeline.rupture(), 2.15)));
                // Full until 80% of the duration, then linear to 0 over the last 20% (at least one
                // tick): with duration 100, age 90 gives 1 − 10/20 = 0.5.
                float lifeFade = (float) Math.max(0.0, 1.0 - Math.max(0.0, local - packet.duration() * .80)
                    / Math.max(1.0, packet.duration() * .20));
                double dx = packet.x() - camera.m_90583_().f_82479_;
                double dy = packet.y() - camera.m_90583_().f_82480_;
                double dz = packet.z() - camera.m_90583_().f_82481_;
                float baseZoneScale = (float) Math.max(.5, packet.radius());
                float eventScale = (float) Math.max(.5, packet.radius() * expansion);
                // Distant explosions use the same compression as distant bodies.
                if (distantPass) {
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    double compress = Math.min(1.0, farBoundary * .25 / Math.max(.001, distance));
                    dx *= compress; dy *= compress; dz *= compress;
                    baseZoneScale *= (float) compress;
                    eventScale *= (float) compress;
                }
                // Every kind but asteroids goes through drawCataclysm, which spends from the
                // budget array; the updated values are read back before moving on.
                if (packet.kind() != CosmosBodyKind.ASTEROID) {
                    int[] cataclysmBudget = {fragmentBudget, layerBudget};
                    drawCataclysm(minecraft, pose, projection, camera, effect, local,
                        dx, dy, dz, baseZoneScale, distantPass, cataclysmBudget);
                    fragmentBudget = cataclysmBudget[0]; layerBudget = cataclysmBudget[1];
                    continue;
                }
                drawExplosionCore(pose, projection, camera, packet, dx, dy, dz, eventScale, timeline.impact(), 1f);
                boolean whole = packet.kind() == CosmosBodyKind.PLANET || packet.kind() == CosmosBodyKind.MOON
                    || packet.kind() == CosmosBodyKind.RINGED_PLANET;
                if (whole && fragmentBudget >= 32) {
                    RenderSystem.depthMask(true);
                    try { drawPlanetCrust(pose, projection, dx, dy, dz, baseZoneScale,
                        local / 20.0, lifeFade, effect); }
                    finally { RenderSystem.depthMask(false); }
                    fragmentBudget -= 32;
                }
                // The ray count is capped by what is left of the layer budget, and the full count
                // is charged even if drawExplosionRays draws fewer.
                int ray = packet.kind() == CosmosBodyKind.ASTEROID ? 32 : 96;
                ray = Math.min(ray, layerBudget);
                if (ray > 0) { drawExplosionRays(pose, projection, dx, dy, dz, baseZoneScale, timeline.front(), lifeFade,
                    packet.visualSeed(), packet.kind(), ray); layerBudget -= ray; }
                drawDust(pose, projection, dx, dy, dz, baseZoneScale, timeline.dust(), timeline.dustOpacity(),
                    packet.kind() == CosmosBodyKind.ASTEROID ? .72f : 1f, packet.visualSeed(), layerBudget);
                // The dust drawn above uses up to 7 clouds, so up to 7 units are charged.
                layerBudget = Math.max(0, layerBudget - Math.min(7, layerBudget));
                if (packet.fragmentCount() > 0 && fragmentBudget > 0) {
                    if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
                    RenderSystem.enableCull(); RenderSystem.depthMask(false);
                    double squaredDistance = dx * dx + dy * dy + dz * dz;
                    int debrisCount = whole ? Math.min(32, packet.fragmentCount()) : packet.fragmentCount();
                    // Debris is halved past 256 blocks and halved again past 512: 40 fragments at
                    // 600 blocks become 10, before the budget cap.
                    if (squaredDistance > 256.0 * 256.0) debrisCount /= 2;
                    if (squaredDistance > 512.0 * 512.0) debrisCount /= 2;
                    int emitted = drawAsteroidDebris(pose, projection, dx, dy, dz, baseZoneScale, timeline.fragments(),
                        lifeFade, packet.visualSeed(), packet.visualVersion(), packet.kind(),
                        Math.min(debrisCount, fragmentBudget));
                    fragmentBudget -= emitted;
                    RenderSystem.disableCull();
                    if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
                }
                // Shock alpha rises and falls as sin(π × front), peaking halfway through the front
                // and 0 before it starts.
                float shockWave = timeline.front() <= 0f ? 0f : lifeFade
                    * (float) Math.sin(Math.PI * timeline.front());
                drawExplosionRing(pose, projection, dx, dy, dz, baseZoneScale * (1f + timeline.front() * 4.5f),
                    shockWave * .65f, .24f,
                    unit(mix64(packet.visualSeed() ^ 0xab12)) * 360f, unit(mix64(packet.visualSeed() ^ 0xab13)) * 38f);
                drawExplosionRing(pose, projection, dx, dy, dz, baseZoneScale * (.80f + timeline.front() * 3.5f),
                    shockWave * .38f, .16f, unit(mix64(packet.visualSeed() ^ 0xab14)) * 360f,
                    unit(mix64(packet.visualSeed() ^ 0xab15)) * 72f);
            }
        } finally {
            // Blend factors, depth and culling captured at the start are put back, since every
            // branch above changes them.
            RenderSystem.blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            RenderSystem.depthMask(depthWrite);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    /** Draws seeded debris fragments flying outwards; returns how many were drawn. */
    private static int drawAsteroidDebris(PoseStack pose, Matrix4f projection, double x, double y, double z, float scale,
                                          float progress, float opacity, long seed, int version, CosmosBodyKind kind, int count) {
        // At most 128 fragments are drawn whatever the count asked for.
        int maxVisible = Math.max(0, Math.min(128, count));
        int emitted = 0;
        for (int i = 0; i < maxVisible; i++) {
            // Each fragment's values come from one hash of the seed and its index, so positions
            // are stable from frame to frame.
            long fragment = mix64(seed + 0x9e3779b97f4a7c15L * (i + 1L));
            float birthX = sampleUnit(fragment, 1L);
            float riseY = sampleUnit(fragment, 2L);
            float distribution = sampleUnit(fragment, 3L);
            double longitude = Math.PI * 2.0 * birthX;
            // Taking asin of a uniform value in −1..1 as latitude spreads directions evenly over
            // the sphere instead of clustering at the poles.
            double latitude = Math.asin(riseY * 2.0 - 1.0);
            double cosine = Math.cos(latitude);
            Vec3 direction = new Vec3(cosine * Math.cos(longitude), Math.sin(latitude),
                cosine * Math.sin(longitude));
            // Fragments start up to 0.14 of progress late and then travel over the remaining span:
            // with delay 0.07 at progress 0.5, local progress is 0.43/0.93 ≈ 0.46.
            float staggerDelay = .14f * sampleUnit(fragment, 4L);
            if (progress < staggerDelay) continue;
            float localProgress = Math.max(0f, Math.min(1f, (progress - staggerDelay) / Math.max(.01f, 1f - staggerDelay)));
            float travel = scale * (.22f + 1.30f * localProgress) * (.68f + .72f * distribution);
            // Fragment size never goes under 0.055 blocks; asteroid debris is a fixed 2.2% of
            // scale, other debris 3% to 10.2%.
            float size = Math.max(.055f, scale * (kind == CosmosBodyKind.ASTEROID ? .022f : .030f + .072f * sampleUnit(fragment, 5L)));
            float elongation = .72f + .72f * sampleUnit(fragment, 6L);
            float alpha = opacity * (.42f + .50f * (1f - localProgress * .35f));
            if (alpha <= .010f) continue;
            pose.m_85836_();
            try {
                pose.m_85837_(x + direction.f_82479_ * travel, y + direction.f_82480_ * travel, z + direction.f_82481_ * travel);
                pose.m_252781_(Axis.f_252436_.m_252977_(sampleUnit(fragment, 7L) * 360f + localProgress * 220f));
                pose.m_252781_(Axis.f_252529_.m_252977_(sampleUnit(fragment, 8L) * 360f - localProgress * 170f));
                pose.m_252781_(Axis.f_252403_.m_252977_(sampleUnit(fragment, 9L) * 360f));
                pose.m_85841_(size * elongation, size, size * (1.35f - elongation * .35f));
                int red = kind == CosmosBodyKind.ASTEROID ? 112 + (int) (sampleUnit(fragment, 10L) * 62)
                    : 164 + (int) (sampleUnit(fragment, 10L) * 70);
                int green = kind == CosmosBodyKind.ASTEROID ? 78 + (int) (sampleUnit(fragment, 11L) * 48)
                    : 62 + (int) (sampleUnit(fragment, 11L) * 70);
                int blue = kind == CosmosBodyKind.ASTEROID ? 54 + (int) (sampleUnit(fragment, 12L) * 38)
                    : 32 + (int) (sampleUnit(fragment, 12L) * 38);
                int encodedAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
                // One of 12 cached debris shapes is chosen from the hash; the cache is also told
                // whether at most 64 fragments are being drawn.
                int shape = (int) Math.floorMod(fragment, 12L);
                drawMesh(CosmosMeshCache.debris(shape, maxVisible <= 64), pose.m_85850_().m_252922_(), projection,
                    GameRenderer.m_172811_(),
                    encodedAlpha << 24 | red << 16 | green << 8 | blue);
                emitted++;
            } finally { pose.m_85849_(); }
        }
        // Returns only fragments actually drawn, so skipped early or faint ones do not use up
        // budget.
        return emitted;
    }

    /**
     * The planet's surface broken into 32 crust fragments that move with CosmosPlanetFracture,
     * drawn back to front with the planet shader when it is available.
     */
    private static void drawPlanetCrust(PoseStack pose, Matrix4f projection, double x, double y, double z, float scale,
                                        double seconds, float fade, ChampionsCosmosClientState.ExplosionEffect effect) {
        CosmosExplosionS2C packet = effect.packet();
        long seed = packet.visualSeed();
        // A synthetic intact body state is built from the packet so configurePlanetShader and
        // surfaceMaterial can be reused for the fragments.
        PlanetVisualDefinition visual = PlanetVisualGenerator.generate(seed, packet.visualProfile(),
            packet.visualVersion());
        CosmosBodyStateS2C body = new CosmosBodyStateS2C(packet.bodyId(), packet.generation(), 0L,
            CosmosBodyState.INTACT, packet.kind(), false, "0", 0, 0, packet.x(), packet.y(), packet.z(),
            packet.radius(), seed, packet.visualProfile(), packet.visualVersion());
        ShaderInstance shader = (useCompatBackend() || shaderFailed) ? null : DMZShaders.cosmosPlanetShader;
        Vec3 starDirection = ChampionsCosmosClientState.snapshot().stream()
            .filter(other -> "dragonminez:sun".equals(other.bodyId()) && !other.remove()).findFirst()
            .map(sun -> new Vec3(sun.x(), sun.y(), sun.z())).orElse(null);
        if (shader != null) {
            // The shader gets the effect's start tick, so clouds and spin stay frozen at the
            // moment of rupture.
            configurePlanetShader(shader, visual, body, effect.localStartTick(), starDirection);
            set(shader, "StateParams", 1f, 1f, 1f, (float) Math.exp(-Math.max(0.0, seconds - 0.72) * 0.9));
        }
        float rotation = visual.rotationDegrees() + (float) (effect.localStartTick() * 0.035 % 360.0);
        // Fragment indices are sorted farthest first using their moved positions, so nearer pieces
        // blend over farther ones.
        List<Integer> crustOrder = IntStream.range(0, 32).boxed()
            .sorted(Comparator.comparingDouble(piece ->
                -crustDistanceSquared(piece, seconds, seed, rotation, scale, x, y, z)))
            .toList();
        for (int piece : crustOrder) {
            CosmosPlanetFracture.Motion motion = CosmosPlanetFracture.motion(piece, seconds, seed);
            float alpha = (float) (fade * motion.opacity());
            if (alpha <= 0.001f) continue;
            // Spin each fragment about its own pivot: translate to the pivot, rotate, translate back.
            double[] c = CosmosPlanetFracture.direction(piece);
            pose.m_85836_();
            try {
                pose.m_85837_(x, y, z);
                pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
                pose.m_85841_(scale, scale, scale);
                pose.m_85837_(c[0] + motion.x(), c[1] + motion.y(), c[2] + motion.z());
                pose.m_252781_(Axis.f_252436_.m_252977_((float) motion.spin()));
                pose.m_252781_(Axis.f_252529_.m_252977_((float) motion.spin() * 0.37f));
                pose.m_85837_(-c[0], -c[1], -c[2]);
                // Inner face glows hot and cools over time.
                float heat = (float) Math.exp(-Math.max(0.0, seconds - 1.0) * 0.48);
                int rg = (int) (0x5f + 160 * heat), gg = (int) (0x25 + 106 * heat), bg = (int) (0x1a + 27 * heat);
                // The inner face is drawn first with the fractured asteroid texture in the heat
                // colour, then the outer surface over it.
                drawTexturedSurface(CosmosMeshCache.crust(piece, true), pose.m_85850_().m_252922_(), projection,
                    ASTEROID_MATERIAL_FRACTURED, Math.round(alpha * 255f) << 24 | rg << 16 | gg << 8 | bg);
                if (shader != null) {
                    // The shader is rebound after drawTexturedSurface replaced it, and only the
                    // tint alpha changes per piece.
                    RenderSystem.setShaderTexture(0, SOLID_MASKS);
                    set(shader, "StateTint", 1f, 1f, 1f, alpha);
                    RenderSystem.setShader(() -> shader);
                    VertexBuffer mesh = CosmosMeshCache.crust(piece);
                    mesh.m_85921_();
                    mesh.m_253207_(pose.m_85850_().m_252922_(), projection, shader);
                    VertexBuffer.m_85931_();
                } else {
                    drawTexturedSurface(CosmosMeshCache.crust(piece), pose.m_85850_().m_252922_(), projection,
                        surfaceMaterial(body, visual), Math.round(alpha * 255f) << 24 | 0xffffff);
                }
            } finally { pose.m_85849_(); }
        }
    }

    /** Squared camera distance of a crust fragment, used for back-to-front ordering. */
    private static double crustDistanceSquared(int piece, double seconds, long seed, float rotation, float scale,
                                               double x, double y, double z) {
        // Recomputes a fragment's centre with the same translation and Y rotation as
        // drawPlanetCrust, leaving out each piece's own spin, and returns its squared distance
        // from the camera at the origin.
        CosmosPlanetFracture.Motion motion = CosmosPlanetFracture.motion(piece, seconds, seed);
        double[] c = CosmosPlanetFracture.direction(piece);
        double a = Math.toRadians(rotation);
        double sx = c[0] + motion.x(), sy = c[1] + motion.y(), sz = c[2] + motion.z();
        double px = x + scale * (sx * Math.cos(a) + sz * Math.sin(a));
        double py = y + scale * sy;
        double pz = z + scale * (-sx * Math.sin(a) + sz * Math.cos(a));
        return px * px + py * py + pz * pz;
    }

    /**
     * The SplitMix64 finalizer: two xor-shift-multiply rounds that spread every input bit over the
     * output.
     */
    private static long mix64(long value) {
        value = (value ^ value >>> 30) * 0xBF58476D1CE4E5B9L;
        value = (value ^ value >>> 27) * 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }
    /**
     * The top 53 bits times 2^-53 give a double in [0, 1), which is then cast to float.
     */
    private static float unit(long value) { return (float) ((value >>> 11) * 0x1.0p-53); }

    /** Hash sample in [0, 1) for a seed and salt. */
    private static float sampleUnit(long seed, long salt) { return unit(mix64(seed ^ salt)); }

    /** Client-side phase of the body's current state. */
    private static float phaseOf(CosmosBodyStateS2C body) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Uses the level's game time plus the frame's partial tick, or 0 when there is no level.
        double now = minecraft.f_91073_ == null ? 0.0 : minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
        return ChampionsCosmosClientState.smoothPhase(body, now);
    }

    private static float window(double t, double start, double end) {
        // A ramp of zero or negative width becomes a step at end; otherwise a clamped linear ramp,
        // so window(1.5, 0.9, 2.4) is 0.6/1.5 = 0.4.
        if (end <= start) return t >= end ? 1f : 0f;
        return (float) Math.max(0.0, Math.min(1.0, (t - start) / (end - start)));
    }

    /** Shared additive setup for the world-space effects below. */
    private static void additive() {
        RenderSystem.enableBlend();
        // Colour adds onto the background while alpha blends normally; depth writes and culling
        // are turned off, and the position-colour shader is chosen.
        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    private static void restoreAfterAdditive() {
        // Puts back only the blend function and shader colour; callers restore depth mask, culling
        // and blend enable themselves.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Atmospheric limb glow: a camera-facing additive annulus at the visible rim, at least about
     * three pixels wide. Stars use the same path with a wider, hotter band.
     */
    private static void drawHalo(Minecraft minecraft, PoseStack pose, Matrix4f projection,
                                 double dx, double dy, double dz, float radius,
                                 PlanetVisualDefinition visual, CosmosBodyStateS2C body) {
        boolean star = body.kind() == CosmosBodyKind.STAR;
        // Non-star bodies with atmosphere strength below 0.05 get no halo.
        if (!star && visual.atmosphereStrength() < .05f) return;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated comparison also rejects NaN distances.
        if (!(distance > radius * 1.002)) return;            // camera at or inside the surface
        PlanetVisualDefinition.Color base = star ? visual.accentColor() : visual.atmosphereColor();
        float red = base.red(), green = base.green(), blue = base.blue();
        float alpha = (star ? .62f : Math.max(.20f, visual.atmosphereStrength()) * .60f) * bodyFade;
        float stress = stress(body.state(), phaseOf(body));
        if (stress > 0f) {
            // shift toward orange-white as stress grows
            red += (1f - red) * stress * .8f;
            green += (.5f - green) * stress * .8f;
            blue += (.18f - blue) * stress * .8f;
            alpha += stress * .45f;
        }
        double ratio = radius / distance;
        // The visible rim of a sphere seen from distance d is a circle of radius r√(1 − (r/d)²)
        // lying r²/d towards the camera; r = 10 at d = 20 gives radius 8.66 and depth 5.
        float limbRadius = (float) (radius * Math.sqrt(1.0 - ratio * ratio));
        float limbDepth = (float) (radius * ratio);
        // On-screen radius of that rim circle in pixels, worked out like the LOD estimate but at
        // the rim's distance.
        double screenScale = limbRadius * Math.max(1, minecraft.m_91268_().m_85442_())
            * Math.abs(projection.m11()) / (2.0 * Math.max(.001, distance - limbDepth));
        float width = (star ? 1.2f : .035f + .060f * visual.atmosphereStrength()) + stress * (star ? .4f : .3f);
        // Width is in rim-radius units, at least 3 pixels' worth and at most 0.6 (3 for stars):
        // atmosphere 0.5 gives 0.065, but with a rim of 20 pixels the floor raises it to 0.15.
        width = Math.min(star ? 3f : .6f, Math.max(width, (float) (3.0 / Math.max(1.0, screenScale))));
        // A thin inner ramp, at most 0.04, fades the glow in just inside the rim.
        float rampOuter = Math.min(.04f, width * .35f);
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            faceCameraPosition(pose);
            pose.m_252880_(0f, 0f, limbDepth);
            pose.m_85841_(limbRadius, limbRadius, limbRadius); // annuli are defined in unit terms
            additive();
            float[] tint = {red, green, blue};
            // Two annuli: the first rises from transparent to full alpha at the rim, the second
            // falls back to transparent outward.
            annulus(pose.m_85850_().m_252922_(), 1f - rampOuter, 1f, tint, 0f, alpha);
            annulus(pose.m_85850_().m_252922_(), 1f, 1f + width, tint, alpha, 0f);
        } finally { restoreAfterAdditive(); pose.m_85849_(); }
    }

    /**
     * Additive beams radiating from the surface: count, length and brightness grow with stress,
     * directions are seed-stable and brightness flickers over time.
     */
    private static void drawCrackBeams(PoseStack pose, Matrix4f projection, double dx, double dy, double dz,
                                       float radius, float stress, double time, long seed, float boost,
                                       float intensityScale) {
        // Since && binds tighter than ||, nothing is drawn when stress is below 0.35 with no
        // boost, or when intensity is at most 0.01.
        if (stress < .35f && boost <= 0f || intensityScale <= .01f) return;
        // Stress above 0.35 maps to 0..1 and sets the beam count: stress 0.675 gives emerge 0.5
        // and 6 + 13 = 19 beams, up to 32.
        float emerge = Math.max(0f, Math.min(1f, (stress - .35f) / .65f));
        int beams = Math.min(32, 6 + (int) (26f * emerge));
        additive();
        // All beams are added to one triangle buffer and uploaded once after the loop.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Vec3 centre = new Vec3(dx, dy, dz);
        for (int i = 0; i < beams; i++) {
            // Addition binds tighter than xor, so the seed is xored with the salt plus the index
            // step.
            long h = mix64(seed ^ 1588264960L + i * 0x9e3779b97f4a7c15L);
            double longitude = sampleUnit(h, 65) * Math.PI * 2.0, cosine;
            double latitude = Math.asin(sampleUnit(h, 66) * 2.0 - 1.0);
            Vec3 direction = new Vec3((cosine = Math.cos(latitude)) * Math.cos(longitude),
                Math.sin(latitude), cosine * Math.sin(longitude));
            // Each beam flickers between 0.1 and 1.0 at its own hashed rate and phase.
            float flicker = .55f + .45f * (float) Math.sin(time / 20.0 * (2.2 + 3.1 * sampleUnit(h, 67))
                + sampleUnit(h, 68) * 6.28);
            float length = radius * (.30f + 1.70f * emerge + boost) * (.55f + .90f * sampleUnit(h, 69));
            float width = radius * (.035f + .05f * sampleUnit(h, 70));
            Vec3 start = centre.m_82549_(direction.m_82490_(radius * .90f));
            Vec3 end = start.m_82549_(direction.m_82490_(length));
            Vec3 mid = start.m_82549_(end).m_82490_(.5);
            // Positions are relative to the camera at the origin, so crossing the beam direction
            // with the direction to its midpoint gives a side vector facing the viewer; either
            // fallback covers a zero cross product.
            Vec3 side = direction.m_82537_(mid.m_82556_() < 1.0e-8 ? new Vec3(0, 1, 0) : mid.m_82541_());
            if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(new Vec3(1, 0, 0));
            side = side.m_82541_();
            float alpha = intensityScale * flicker * (.25f + .55f * emerge);
            // Each beam is a wide orange glow at 0.55 of alpha plus a thin bright core 82% as
            // long.
            beam(builder, matrix, start, end, side.m_82490_(width), new float[] {1f, .52f, .16f}, alpha * .55f);
            beam(builder, matrix, start, start.m_82549_(direction.m_82490_(length * .82f)),
                side.m_82490_(width * .28f), new float[] {1f, .95f, .80f}, Math.min(1f, alpha * 1.3f));
        }
        BufferUploader.m_231202_(builder.m_231175_());
        restoreAfterAdditive();
    }

    /**
     * One triangle: its base is at start, offset both ways by side, and its tip is at end with
     * zero alpha, so the beam tapers and fades.
     */
    private static void beam(BufferBuilder builder, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 side, float[] rgb, float alpha) {
        Vec3 a = start.m_82549_(side); Vec3 b = start.m_82546_(side);
        builder.m_252986_(matrix, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
        builder.m_252986_(matrix, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
        builder.m_252986_(matrix, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_).m_85950_(rgb[0], rgb[1], rgb[2], 0f).m_5752_();
    }

    /** Flat annulus in model space (caller scales to world units). */
    private static void annulus(Matrix4f matrix, float inner, float outer, float[] rgb, float innerA, float outerA) {
        // 48 segments give 49 inner/outer vertex pairs, the last repeating the first to close the
        // strip; alpha goes from innerA to outerA across the band.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        int stacks = 48;
        for (int i = 0; i <= stacks; i++) {
            double angle = i * Math.PI * 2.0 / stacks;
            float ca = (float) Math.cos(angle), sa = (float) Math.sin(angle);
            builder.m_252986_(matrix, ca * inner, sa * inner, 0f).m_85950_(rgb[0], rgb[1], rgb[2], innerA).m_5752_();
            builder.m_252986_(matrix, ca * outer, sa * outer, 0f).m_85950_(rgb[0], rgb[1], rgb[2], outerA).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /** Flat filled disc, centre colour fading to the rim alpha. */
    private static void disc(Matrix4f matrix, float radius, float[] rgb, float centerA, float edgeA) {
        // A 40-segment fan drawn as separate triangles, each sharing the centre vertex.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 40;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments, a1 = (i + 1) * Math.PI * 2.0 / segments;
            builder.m_252986_(matrix, 0f, 0f, 0f).m_85950_(rgb[0], rgb[1], rgb[2], centerA).m_5752_();
            builder.m_252986_(matrix, (float) Math.cos(a0) * radius, (float) Math.sin(a0) * radius, 0f)
                .m_85950_(rgb[0], rgb[1], rgb[2], edgeA).m_5752_();
            builder.m_252986_(matrix, (float) Math.cos(a1) * radius, (float) Math.sin(a1) * radius, 0f)
                .m_85950_(rgb[0], rgb[1], rgb[2], edgeA).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /** Camera-facing additive glow: a ring or a filled disc at a world-space offset. */
    private static void billboardGlow(Minecraft minecraft, PoseStack pose, double x, double y, double z,
                                      float diameter, float[] rgb, float alpha, boolean ring, float thickness) {
        // Skips near-invisible or zero-size glows. A ring spans diameter ± thickness (inner edge
        // clamped at 0); a disc uses diameter as its radius.
        if (alpha <= .005f || diameter <= 0f) return;
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            faceCameraPosition(pose);
            additive();
            if (ring) annulus(pose.m_85850_().m_252922_(), Math.max(0f, diameter - thickness), diameter + thickness, rgb, alpha, 0f);
            else disc(pose.m_85850_().m_252922_(), diameter, rgb, alpha, 0f);
        } finally { restoreAfterAdditive(); pose.m_85849_(); }
    }

    /**
     * Staged whole-body explosion: the stressed body implodes, then a flash, hot and cold shock
     * shells and rings, embers, crust and debris, dust and a fading nebula ring follow.
     */
    private static void drawCataclysm(Minecraft minecraft, PoseStack pose, Matrix4f projection,
                                      Camera camera, ChampionsCosmosClientState.ExplosionEffect effect,
                                      double local, double dx, double dy, double dz, float baseZoneScale,
                                      boolean distantPass, int[] budgets) {
        CosmosExplosionS2C packet = effect.packet();
        // Time is in seconds. Implosion runs 0 to 0.9, burst 0.9 to 2.4, hot shock 0.9 to 4.5,
        // cold shock 1.05 to 6.1, and cooling from 1.5 to the end.
        double t = local / 20.0;
        // Total life is at least 1.9 seconds; a 200-tick explosion lasts 10 seconds and starts
        // dissolving at 7.
        double total = Math.max(1.9, packet.duration() / 20.0);
        float implode = window(t, 0.0, 0.9);
        float burst = window(t, 0.9, 2.4);
        float shock = window(t, 0.9, 4.5);
        float coldShock = window(t, 1.05, 6.1000000000000005);
        float cool = window(t, 1.5, total);
        float dissolve = 1f - window(t, total * .70, total);
        // The flash jumps to 1 at 0.9 seconds and decays as exp(−2.2 × elapsed): one second later
        // it is about 0.11.
        float flash = t < 0.9 ? 0f : (float) Math.exp(-(t - 0.9) * 2.2);
        long seed = packet.visualSeed();
        double time = effect.localStartTick() + local;
        PlanetVisualDefinition visual = PlanetVisualGenerator.generate(seed, packet.visualProfile(), packet.visualVersion());
        CosmosBodyKind kind = packet.kind();
        boolean planet = kind == CosmosBodyKind.PLANET || kind == CosmosBodyKind.MOON || kind == CosmosBodyKind.RINGED_PLANET;
        boolean star = kind == CosmosBodyKind.STAR;
        float[] ember = star ? new float[] {1f, .90f, .70f} : new float[] {1f, .72f, .38f};
        float[] white = {1f, .98f, .92f};

        // Implosion: the stressed body shrinks with a slight tremor, then fades out.
        if (t < 1.25) {
            // The body shrinks by up to 6% while shaking 0.4% at 90 radians per second.
            float squeeze = 1f - .06f * implode + .004f * (float) Math.sin(t * 90.0);
            float fade = t < 0.9 ? 1f : 1f - window(t, 0.9, 1.25);
            drawStressedBody(pose, projection, packet, visual, dx, dy, dz, baseZoneScale * squeeze, fade, time);
            // drawStressedBody leaves depth writes off; blend and culling are reset to what the
            // effects below expect.
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false);
            RenderSystem.disableCull();
        }
        // Crust pieces appear from 0.85 seconds for planets, moons and ringed planets, if at least
        // 32 fragment slots remain.
        if (planet && t >= 0.85 && budgets[0] >= 32) {
            RenderSystem.depthMask(true);
            try {
                // The crust clock is t − 0.18 before 0.9 (0.87 gives 0.69), then 0.72 + 4 × (1 −
                // exp(−0.55 × (t − 0.9))), which continues from 0.72 and levels off near 4.72.
                double crustClock = t < 0.9 ? Math.max(0.0, t - 0.18000000000000005)
                    : 0.72 + 4.0 * (1.0 - Math.exp(-(t - 0.9) * 0.55));
                drawPlanetCrust(pose, projection, dx, dy, dz, baseZoneScale, crustClock, dissolve, effect);
            } finally {
                RenderSystem.depthMask(false);
                RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
            }
            budgets[0] -= 32;
        }
        // Cooling core: white, then orange, then dark red.
        if (t >= 0.9) {
            // The core cools from white to orange over the first half of cooling, then to dark
            // red; cool 0.25 gives halfway between white and orange.
            float[] coreColor = cool < .5f ? mixColor(white, new float[] {1f, .45f, .10f}, cool * 2f)
                : mixColor(new float[] {1f, .45f, .10f}, new float[] {.45f, .06f, .03f}, (cool - .5f) * 2f);
            billboardGlow(minecraft, pose, dx, dy, dz, baseZoneScale * (.95f - .55f * cool), coreColor,
                (1f - cool) * .9f * dissolve, false, 0f);
        }
        // Beams run at full stress; intensity rises from 0.7 to 1.3 during the implosion, then
        // falls to 0 by the end of the burst, while boost lengthens them by up to five radii.
        drawCrackBeams(pose, projection, dx, dy, dz, baseZoneScale, 1f, time, seed, implode * .8f + burst * 5f,
            t < 0.9 ? .7f + .6f * implode : (1f - burst) * 1.4f);
        if (t < 0.9) {
            // A pale blue ring shrinks from 1.9 to 0.35 of scale as the implosion gathers.
            billboardGlow(minecraft, pose, dx, dy, dz, baseZoneScale * (1.9f - 1.55f * implode),
                new float[] {.75f, .88f, 1f}, .55f * implode, true, baseZoneScale * .12f);
        }
        if (flash > .01f) {
            billboardGlow(minecraft, pose, dx, dy, dz, baseZoneScale * (1.6f + 5f * (1f - flash)), white, flash, false, 0f);
            billboardGlow(minecraft, pose, dx, dy, dz, baseZoneScale * (4f + 9f * (1f - flash)), ember, flash * .35f, false, 0f);
            // Report the flash, weighted by apparent size and how directly the camera looks at it.
            Vec3 direction = new Vec3(packet.x(), packet.y(), packet.z()).m_82546_(camera.m_90583_());
            double distance = Math.max(1.0, direction.m_82553_());
            Vector3f forward = camera.m_253058_();
            // Alignment is the cosine between the camera's forward vector and the direction to the
            // explosion.
            float alignment = (float) ((forward.x() * direction.f_82479_ + forward.y() * direction.f_82480_
                + forward.z() * direction.f_82481_) / distance);
            float apparentSize = (float) Math.min(1.0, packet.radius() / distance * 6.0);
            // Flash strength goes to SpaceAmbience scaled by apparent size (radius 50 at 600
            // blocks gives 0.5) and by how directly it is viewed, from 0 at cosine 0.2 to 1 at
            // 0.8.
            SpaceAmbience.reportFlash(flash * apparentSize * Math.max(0f, Math.min(1f, (alignment - .20f) / .60f)));
        }
        // The hot shell grows to 8.55 times the scale and fades as (1 − shock)^1.5; the step
        // factor keeps it invisible before the shock starts.
        drawShockShell(pose, projection, dx, dy, dz, baseZoneScale * (1.05f + 7.5f * shock), ember,
            .6f * (float) Math.pow(1f - shock, 1.5) * (shock > 0f ? 1 : 0));
        drawShockShell(pose, projection, dx, dy, dz, baseZoneScale * (1f + 11f * coldShock),
            new float[] {.45f, .65f, 1f},
            .35f * (float) Math.pow(1f - coldShock, 1.3) * (coldShock > 0f ? 1 : 0));
        // Two tilted rings follow the hot shock, fading in and out as sin(π × shock) and with the
        // dissolve.
        if (shock > 0f && shock < 1f) {
            float ringFade = (float) Math.sin(Math.PI * shock) * dissolve;
            drawColoredRing(pose, dx, dy, dz, baseZoneScale * (1.2f + 10f * shock), ringFade * .7f, .22f,
                sampleUnit(seed, 0xab12L) * 360f, sampleUnit(seed, 0xab13L) * 30f,
                new float[] {1f, .85f, .55f}, white);
            drawColoredRing(pose, dx, dy, dz, baseZoneScale * (1f + 7f * shock), ringFade * .4f, .14f,
                sampleUnit(seed, 0xab14L) * 360f, 60f + sampleUnit(seed, 0xab15L) * 30f,
                new float[] {.6f, .8f, 1f}, white);
        }
        // Up to 240 embers are drawn, but only a quarter of them is charged to the layer budget,
        // so 240 embers cost 60.
        int embers = Math.min(240, budgets[1]);
        if (embers > 0 && t >= 0.9) {
            drawEmbers(minecraft, pose, dx, dy, dz, baseZoneScale, window(t, 0.9, 6.9), dissolve, seed, embers);
            budgets[1] -= embers / 4;
        }
        if (packet.fragmentCount() > 0 && budgets[0] > 0 && t >= 0.9) {
            if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            double squaredDistance = dx * dx + dy * dy + dz * dz;
            // Debris is capped at 32 and halved past 256 and again past 512 blocks, like asteroid
            // debris.
            int debrisCount = Math.min(32, packet.fragmentCount());
            if (squaredDistance > 256.0 * 256.0) debrisCount /= 2;
            if (squaredDistance > 512.0 * 512.0) debrisCount /= 2;
            budgets[0] -= drawAsteroidDebris(pose, projection, dx, dy, dz, baseZoneScale,
                window(t, 0.9, total), dissolve, seed,
                packet.visualVersion(), kind, Math.min(debrisCount, budgets[0]));
            RenderSystem.disableCull();
        }

        // Dust fades in between 1.1 and 2.3 seconds and fades out over the second half of the
        // explosion's life.
        float dustOpacity = window(t, 1.1, 2.3) * (1f - window(t, total * .5, total));
        drawDust(pose, projection, dx, dy, dz, baseZoneScale * 1.5f, window(t, 1.2, total),
            dustOpacity, 1f, seed, budgets[1]);
        budgets[1] = Math.max(0, budgets[1] - 7);
        if (t > 2.4) {
            // A wide nebula ring fades in between 2.4 and 4.9 seconds, going from the atmosphere
            // colour inside to the accent colour outside.
            float nebula = window(t, 2.4, 4.9) * dissolve;
            PlanetVisualDefinition.Color neutral = visual.atmosphereColor();
            PlanetVisualDefinition.Color roll = visual.accentColor();
            drawColoredRing(pose, dx, dy, dz, baseZoneScale * (4f + 3f * cool), nebula * .22f, .60f,
                sampleUnit(seed, 0xab16L) * 360f, sampleUnit(seed, 0xab17L) * 40f,
                new float[] {neutral.red(), neutral.green(), neutral.blue()},
                new float[] {roll.red(), roll.green(), roll.blue()});
        }
        // Leave the blend/depth state the explosion loop expects.
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false);
        RenderSystem.disableCull(); if (distantPass) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
    }

    /** Draws the body in its detonating state, fading out as the explosion begins. */
    private static void drawStressedBody(PoseStack pose, Matrix4f projection, CosmosExplosionS2C packet,
                                         PlanetVisualDefinition visual, double x, double y, double z,
                                         float scale, float fade, double phaseTicks) {
        // Builds a synthetic detonating body with instability "1" so the shader shows full stress
        // for the doomed body.
        if (fade <= .01f) return;
        CosmosBodyStateS2C stressed = new CosmosBodyStateS2C(packet.bodyId(), packet.generation(), 0L,
            CosmosBodyState.DETONATING, packet.kind(), false, "1", 0, 0, packet.x(), packet.y(), packet.z(),
            packet.radius(), packet.visualSeed(), packet.visualProfile(), packet.visualVersion());
        ShaderInstance shader = useCompatBackend() || shaderFailed
            ? null : DMZShaders.cosmosPlanetShader;
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            pose.m_252781_(Axis.f_252436_.m_252977_(visual.rotationDegrees() + (float) (phaseTicks * .035 % 360)));
            pose.m_85841_(scale, scale, scale);
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            // Depth is written only while the body is fully opaque, so a fading body does not hide
            // effects behind it.
            RenderSystem.enableCull(); RenderSystem.depthMask(fade > .99f);
            VertexBuffer deformed = CosmosMeshCache.sphere(CosmosLod.Level.SPHERE_64X32);
            if (shader != null) {
                configurePlanetShader(shader, visual, stressed, phaseTicks, null);
                set(shader, "StateParams", 1f, 1f, 1f, 1f);
                set(shader, "StateTint", 1f, .90f, .85f, fade);
                deformed.m_85921_(); deformed.m_253207_(pose.m_85850_().m_252922_(), projection, shader); VertexBuffer.m_85931_();
            } else {
                // Without the shader the body is a texture tinted orange at the faded alpha.
                drawTexturedSurface(deformed, pose.m_85850_().m_252922_(), projection, surfaceMaterial(stressed, visual),
                    Math.round(fade * 255f) << 24 | 0xff8a50);
            }
        } catch (RuntimeException ignored) {
            // A failure here only skips the body; shaderFailed is not set.
            VertexBuffer.m_85931_();
        } finally {
            VertexBuffer.m_85931_();
            // Depth writes end off, which is what drawCataclysm's following effects expect.
            RenderSystem.depthMask(false); pose.m_85849_();
        }
    }

    private static void drawShockShell(PoseStack pose, Matrix4f projection, double dx, double dy, double dz,
                                       float scale, float[] rgb, float alpha) {
        ShaderInstance shader = DMZShaders.cosmosAtmosphereShader;
        // Shells need the atmosphere shader and are skipped when nearly transparent.
        if (shader == null || alpha <= .01f) return;
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            additive(); RenderSystem.setShader(() -> shader);
            set(shader, "AtmosphereColor", rgb[0], rgb[1], rgb[2], alpha);
            drawAtmosphereShell(pose, projection, scale, CosmosLod.Level.SPHERE_32X16, shader);
        } finally { restoreAfterAdditive(); pose.m_85849_(); }
    }

    private static void drawColoredRing(PoseStack pose, double x, double y, double z, float outerRadius,
                                        float alpha, float width, float longitude, float tilt,
                                        float[] inner, float[] outer) {
        if (alpha <= .005f) return;
        pose.m_85836_();
        try {
            pose.m_85837_(x, y, z);
            pose.m_252781_(Axis.f_252436_.m_252977_(longitude)); pose.m_252781_(Axis.f_252529_.m_252977_(tilt));
            additive();
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            int stacks = 64;
            // The inner radius is the outer radius × max(0.2, 1 − 0.42 × width): width 0.22 gives
            // 0.9076 of the outer radius.
            float innerRadius = outerRadius * Math.max(.20f, 1f - width * .42f);
            for (int i = 0; i <= stacks; i++) {
                double angle = i * Math.PI * 2.0 / stacks; float ca = (float) Math.cos(angle), sa = (float) Math.sin(angle);
                // Inner edge in the inner colour at full alpha, outer edge transparent, so the
                // band fades outward.
                builder.m_252986_(matrix, ca * innerRadius, sa * innerRadius, 0f).m_85950_(inner[0], inner[1], inner[2], alpha).m_5752_();
                builder.m_252986_(matrix, ca * outerRadius, sa * outerRadius, 0f).m_85950_(outer[0], outer[1], outer[2], 0f).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        } finally { restoreAfterAdditive(); pose.m_85849_(); }
    }

    /** Camera-facing ember quads on deterministic hashed trajectories. */
    private static void drawEmbers(Minecraft minecraft, PoseStack pose, double dx, double dy, double dz,
                                   float scale, float progress, float fade, long seed, int count) {
        // Nothing is drawn before progress starts or once faded out.
        if (progress <= 0f || fade <= .01f) return;
        // The right and up vectors of the render camera's orientation let each ember quad face the
        // viewer without per-quad pose changes.
        Quaternionf inverseCamera = minecraft.m_91290_().m_253208_();
        Vector3f right = inverseCamera.transform(new Vector3f(1, 0, 0));
        Vector3f up = inverseCamera.transform(new Vector3f(0, 1, 0));
        additive(); BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Ease-out travel: 1 − (1 − progress)^2.6 gives about 0.83 at progress 0.5.
        float distance = 1f - (float) Math.pow(1f - progress, 2.6);
        for (int i = 0; i < count; i++) {
            // As in the beams, the salt plus index is xored into the seed.
            long h = mix64(seed ^ 3820012610L + i * 0x9e3779b97f4a7c15L);
            double azimuth = sampleUnit(h, 81) * Math.PI * 2, cosine;
            double elevation = Math.asin(sampleUnit(h, 82) * 2 - 1);
            // Speeds of 2.5 to 8.5 let embers fly far past the body: travel is scale × (0.9 +
            // speed × eased distance).
            float speed = 2.5f + 6f * sampleUnit(h, 83), travel = scale * (.9f + speed * distance);
            float cx = (float) (dx + (cosine = Math.cos(elevation)) * Math.cos(azimuth) * travel);
            float cy = (float) (dy + Math.sin(elevation) * travel);
            float cz = (float) (dz + cosine * Math.sin(azimuth) * travel);
            float heat = Math.max(0f, 1f - progress * (.8f + .4f * sampleUnit(h, 84)));
            // Heat above 0.5 blends orange towards pale yellow; below it, dark red towards orange.
            float[] rgb = heat > .5f ? mixColor(new float[] {1f, .50f, .12f}, new float[] {1f, .95f, .70f}, (heat - .5f) * 2f)
                : mixColor(new float[] {.60f, .10f, .05f}, new float[] {1f, .50f, .12f}, heat * 2f);
            float alpha = fade * (float) Math.pow(1f - progress, 1.2) * (.5f + .5f * sampleUnit(h, 85));
            if (alpha <= .01f) continue;
            // Quad half-size is about 1% of scale and shrinks by up to half as progress goes on.
            float side = scale * .012f * (.6f + sampleUnit(h, 86)) * (1f - progress * .5f);
            float rx = right.x() * side, ry = right.y() * side, rz = right.z() * side;
            float ux = up.x() * side, uy = up.y() * side, uz = up.z() * side;
            builder.m_252986_(matrix, cx - rx - ux, cy - ry - uy, cz - rz - uz).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
            builder.m_252986_(matrix, cx + rx - ux, cy + ry - uy, cz + rz - uz).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
            builder.m_252986_(matrix, cx + rx + ux, cy + ry + uy, cz + rz + uz).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
            builder.m_252986_(matrix, cx - rx + ux, cy - ry + uy, cz - rz + uz).m_85950_(rgb[0], rgb[1], rgb[2], alpha).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
        restoreAfterAdditive();
    }

    private static float[] mixColor(float[] a, float[] b, float t) {
        // Linear blend of two RGB triples, with the factor clamped to 0..1.
        float clamped = Math.max(0f, Math.min(1f, t));
        return new float[] {a[0] + (b[0] - a[0]) * clamped, a[1] + (b[1] - a[1]) * clamped, a[2] + (b[2] - a[2]) * clamped};
    }

    private static void drawExplosionCore(PoseStack pose, Matrix4f projection, Camera camera,
                                          CosmosExplosionS2C packet, double dx, double dy, double dz,
                                          float scale, float progress, float fade) {
        // Faint or not-yet-started cores are skipped.
        if (progress <= .01f || fade <= .01f) return;
        float size = progress;
        // Landable kinds draw a core of 1.05 to 1.4 times the scale; others 0.24 to 0.66.
        float drawScale = scale * (packet.kind().landable() ? 1.05f + size * .35f : .24f + size * .42f);
        // Alpha peaks at 210, reached only at full progress and fade.
        int alpha = Math.max(0, Math.min(255, Math.round(fade * size * 210f)));
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            faceCameraPosition(pose); pose.m_85841_(drawScale, drawScale, drawScale);
            drawTexturedQuad(pose, projection, EXPLOSION_PLASMA, alpha << 24 | 0x00ffffb0, 0f);
        } finally { pose.m_85849_(); }
    }

    private static void drawExplosionRays(PoseStack pose, Matrix4f projection, double dx, double dy, double dz,
                                          float scale, float progress, float fade, long seed,
                                          CosmosBodyKind kind, int count) {
        // Rays wait until 3.5% progress.
        if (progress < .035f || fade <= .01f) return;
        // At most 4 rays for asteroids, 12 otherwise, and never more than count.
        int rays = Math.min(count, kind == CosmosBodyKind.ASTEROID ? 4 : 12);
        for (int ray = 0; ray < rays; ray++) {
            long h = mix64(seed ^ 7640891576956012809L + ray * 0x9e3779b97f4a7c15L);
            float delay = .04f + sampleUnit(h, 33) * .34f;
            if (progress <= delay) continue;
            // Each ray starts 0.04 to 0.38 into progress and runs over 0.72 of it; alpha fades
            // over the last 32%, so local progress 0.84 gives 0.5.
            float local = Math.max(0f, Math.min(1f, (progress - delay) / .72f));
            float alpha = fade * (1f - Math.max(0f, local - .68f) / .32f);
            if (alpha <= .01f) continue;
            double longitude = sampleUnit(h, 34) * Math.PI * 2, cos;
            // Elevation spans about ±63 degrees (±1.1 radians).
            double elevation = (sampleUnit(h, 35) * 2.0 - 1.0) * 1.1;
            Vec3 direction = new Vec3((cos = Math.cos(elevation)) * Math.cos(longitude),
                Math.sin(elevation), cos * Math.sin(longitude)).m_82541_();
            float travel = scale * (.22f + local * 1.42f) * (.75f + sampleUnit(h, 36) * .55f);
            float length = scale * (.18f + sampleUnit(h, 37) * .34f) * (1f - local * .22f);
            float width = scale * (.022f + sampleUnit(h, 38) * .035f);
            // Alpha is capped at 220 so overlapping streaks do not fully saturate.
            int encoded = Math.max(0, Math.min(220, Math.round(alpha * (150f + sampleUnit(h, 39) * 70f))));
            pose.m_85836_();
            try {
                pose.m_85837_(dx + direction.f_82479_ * travel, dy + direction.f_82480_ * travel, dz + direction.f_82481_ * travel);
                // Yaw from atan2(z, x) and then a roll by the elevation turn the quad's x axis
                // along the ray, so length scales x and width y.
                pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_))));
                pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(Math.asin(direction.f_82480_))));
                pose.m_85841_(length, width, 1f);
                drawTexturedQuad(pose, projection, EXPLOSION_STREAK, encoded << 24 | 0x00ffffa0, 0f);
            } finally { pose.m_85849_(); }
        }
    }

    private static void drawDust(PoseStack pose, Matrix4f projection, double dx, double dy, double dz,
                                 float scale, float progress, float fade, float duskTint, long seed, int count) {
        // count only caps the cloud count at 7; no clouds are drawn once the fade is nearly 0.
        if (count <= 0 || fade <= .01f) return;
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, EXPLOSION_DUST);
        int clouds = Math.min(7, count);
        for (int cloud = 0; cloud < clouds; cloud++) {
            long h = mix64(seed + cloud * -2960836687051489901L);
            float angle = sampleUnit(h, 49) * 3.1415927f * 2f;
            // Clouds drift outward from 0.35 to 2.85 of scale as progress rises and grow up to 2.4
            // times.
            float offset = scale * (.35f + progress * 2.5f) * (.60f + sampleUnit(h, 50) * .40f);
            float size = scale * (.26f + .23f * sampleUnit(h, 51)) * (1f + progress * 1.4f);
            float alpha = fade * (.13f + .09f * sampleUnit(h, 52));
            pose.m_85836_();
            try {
                pose.m_85837_(dx + (float) Math.cos(angle) * offset,
                    dy + (float) Math.sin(angle * 1.37f) * offset,
                    dz + (float) Math.sin(angle) * offset);
                // Rotating by the render camera's orientation makes each cloud quad face the
                // viewer.
                pose.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
                pose.m_85841_(size, size, size);
                int encodedAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
                // The tint darkens with duskTint: 0.72 gives red 183 and green 108, while blue
                // stays at 0x40.
                int tinted = encodedAlpha << 24 | (int) (255 * duskTint) << 16
                    | (int) (150 * duskTint) << 8 | 0x40;
                drawTexturedQuad(pose, projection, EXPLOSION_DUST, tinted, sampleUnit(h, 53) * 360f);
            } finally { pose.m_85849_(); }
        }
    }

    private static void drawTexturedQuad(PoseStack pose, Matrix4f projection, ResourceLocation texture,
                                         int argb, float roll) {
        if (texture == null) return;
        // The roll is applied to the caller's pose, so callers push and pop around this call.
        if (roll != 0f) pose.m_252781_(Axis.f_252403_.m_252977_(roll));
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // The unit quad spans −1..1 in x and y, with texture v flipped so the image is upright;
        // each vertex sets position, texture and colour in that order.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float red = (argb >>> 16 & 255) / 255f, green = (argb >>> 8 & 255) / 255f;
        float blue = (argb & 255) / 255f, alpha = (argb >>> 24 & 255) / 255f;
        builder.m_252986_(matrix, -1f, -1f, 0f).m_7421_(0f, 1f).m_85950_(red, green, blue, alpha).m_5752_();
        builder.m_252986_(matrix, 1f, -1f, 0f).m_7421_(1f, 1f).m_85950_(red, green, blue, alpha).m_5752_();
        builder.m_252986_(matrix, 1f, 1f, 0f).m_7421_(1f, 0f).m_85950_(red, green, blue, alpha).m_5752_();
        builder.m_252986_(matrix, -1f, 1f, 0f).m_7421_(0f, 0f).m_85950_(red, green, blue, alpha).m_5752_();
        // Ending the tesselator draws the quad at once with the shader and texture set above.
        Tesselator.m_85913_().m_85914_();
    }

    private static void drawExplosionRing(PoseStack pose, Matrix4f projection, double dx, double dy, double dz,
                                          float radius, float alpha, float thickness, float longitude, float latitude) {
        pose.m_85836_();
        try {
            pose.m_85837_(dx, dy, dz);
            pose.m_252781_(Axis.f_252436_.m_252977_(longitude));
            pose.m_252781_(Axis.f_252529_.m_252977_(latitude));
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            int slices = 32;
            // Same inner-radius rule as drawColoredRing; the outer edge drops to 10% alpha in a
            // paler colour.
            float inner = radius * Math.max(.20f, 1f - thickness * .42f);
            for (int i = 0; i <= slices; i++) {
                double angle = i * Math.PI * 2 / slices;
                float cosine = (float) Math.cos(angle), sine = (float) Math.sin(angle);
                builder.m_252986_(matrix, cosine * inner, sine * inner, 0f).m_85950_(1f, .82f, .52f, alpha).m_5752_();
                builder.m_252986_(matrix, cosine * radius, sine * radius, 0f).m_85950_(1f, .96f, .78f, alpha * .10f).m_5752_();
            }
            // Uses whatever blend state the caller left, normally the default blend set by
            // drawExplosions.
            Tesselator.m_85913_().m_85914_();
        } finally { pose.m_85849_(); }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at its end.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Losing the level clears every cache and the client state, but only if a dimension
            // had been seen.
            if (!lastDimension.isEmpty()) { clearVisualCache(); ChampionsCosmosClientState.clearAll(); }
            lastDimension = "";
            return;
        }
        String dimension = minecraft.f_91073_.m_46472_().m_135782_().toString();
        // Switching shader packs on or off rebuilds all cached visuals and retries the shader path.
        boolean packActive = IrisCompat.isShaderPackInUse();
        // Toggling a shader pack clears the failure latch, visuals, meshes and LODs, so the shader
        // path is tried again.
        if (packActive != lastShaderPackActive) {
            lastShaderPackActive = packActive;
            shaderFailed = false;
            clearVisualCache(); CosmosMeshCache.clear();
            ChampionsCosmosClientState.resetLods();
        }
        if (!lastDimension.isEmpty() && !lastDimension.equals(dimension)) {
            // Entering or leaving space plays a cue unless a crossing is already in progress.
            if ((SPACE.equals(lastDimension) || SPACE.equals(dimension))
                && !TravessiaClient.ativa())
                minecraft.f_91074_.m_5496_(SoundEvents.f_144243_, .18f,
                    SPACE.equals(dimension) ? .72f : .58f);
            // Any dimension change drops visuals, explosions and LODs, but keeps body state and
            // meshes.
            clearVisualCache(); ChampionsCosmosClientState.clearExplosions(); ChampionsCosmosClientState.resetLods();
        }
        lastDimension = dimension;
        // Every 200 ticks, visuals whose generation no longer has client state are removed.
        if (minecraft.f_91073_.m_46467_() >= nextPruneTick) {
            nextPruneTick = minecraft.f_91073_.m_46467_() + 200L;
            synchronized (VISUALS) { VISUALS.keySet().removeIf(id -> ChampionsCosmosClientState.get(id) == null); }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only the local player leaving a client-side level clears resources; other entities are
        // ignored.
        if (event.getLevel().m_5776_() && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            clearResources(); lastDimension = "";
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears everything and resets lastDimension so the next world starts without
        // a change cue.
        clearResources(); lastDimension = "";
    }

    static void forgetVisual(UUID generation) {
        // A null generation is ignored.
        if (generation != null) synchronized (VISUALS) { VISUALS.remove(generation); }
    }

    private static void clearVisualCache() { synchronized (VISUALS) { VISUALS.clear(); } }
    /**
     * Drops visuals, meshes and all client-side body and explosion state.
     */
    public static void clearResources() {
        clearVisualCache(); CosmosMeshCache.clear(); ChampionsCosmosClientState.clearAll();
    }
    /**
     * Clears the failure latches here and in ChampionsSpaceEffects so shaders are tried again, and
     * drops visuals, meshes and LODs while keeping body state.
     */
    public static void reloadResources() {
        shaderFailed = false; ChampionsSpaceEffects.resetFailure();
        clearVisualCache();
        CosmosMeshCache.clear(); ChampionsCosmosClientState.resetLods();
    }
}
