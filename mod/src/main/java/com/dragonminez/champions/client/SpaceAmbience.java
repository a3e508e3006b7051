/*
 * Draws the space sky, drifting dust and full-screen light effects for the client. Star, nebula
 * and dust-lane layers are generated once from fixed seeds into static vertex buffers.
 * renderSkyLayers draws them each frame, tinted by SpaceAtmosphere, and rebuilds them after
 * clear(). onRenderLevel sends work by render stage: at AFTER_SKY captureFlare projects the sun to
 * the screen; at AFTER_TRANSLUCENT_BLOCKS renderDust records camera velocity and draws
 * camera-wrapped particles; at AFTER_LEVEL, or in onRenderGui when a shader pack is active,
 * drawScreenEffects draws the explosion wash, speed vignette, solar-heat border and lens flare.
 * The static flare, flash and velocity fields carry values between these steps within a frame and
 * from one frame to the next.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.SolarExposure;
import com.dragonminez.champions.cosmos.client.SpaceAtmosphereApi;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpaceAmbience {

    /**
     * Radius of the sky sphere that the baked layers sit on; layers are placed at slightly
     * different fractions of it (0.99, 0.992, 0.995, 0.985).
     */
    private static final float SKY = 96f;
    /**
     * Number of near dust particles; the dust array holds three coordinates for each, so 2160
     * floats.
     */
    private static final int DUST = 720;
    /**
     * Edge length of the cube that dust positions tile in; wrap uses half of it, so dust sits
     * within 36 blocks of the camera on each axis.
     */
    private static final float CELL = 72f;

    /**
     * faintStars also serves as the built flag: renderSkyLayers calls build() while it is null,
     * and clear() sets it back to null.
     */
    private static VertexBuffer faintStars;
    private static VertexBuffer brightA;
    private static VertexBuffer brightB;
    private static VertexBuffer nebulae;
    private static VertexBuffer denseStars;
    private static VertexBuffer brightC;
    private static VertexBuffer brightD;
    private static VertexBuffer dustLanes;

    /**
     * Filled lazily in renderDust with DUST*3 values in [0, CELL).
     */
    private static float[] dust;

    /**
     * Four floats per mote: x, y and z in [0, MOTE_CELL), then a seed in [0, 1) that sets size,
     * brightness and warm tint.
     */
    private static float[] motes;
    private static final int MOTES = 260;
    private static final float MOTE_CELL = 720f;

    /**
     * Previous camera sample for trackVelocity; velocity is a smoothed speed in blocks per game
     * tick, read by renderDust and by the wind vignette.
     */
    private static Vec3 lastCamera;
    private static long lastFrameNanos;
    private static Vec3 velocity = Vec3.f_82478_;

    /**
     * Flare state: flareX and flareY are the sun's normalized device coordinates, flareTarget is
     * set by each captureFlare, flareStrength eases toward it, and flareNanos stamps the last
     * drawScreenEffects for its time step.
     */
    private static float flareX;
    private static float flareY;
    private static float flareStrength;
    private static float flareTarget;
    private static long flareNanos;

    private static final float[] DETONATION = {1f, 0.95f, 0.86f};
    /**
     * Largest flash reported since the last drawScreenEffects, which reads it and resets it to
     * zero.
     */
    private static float detonationFlash;

    /**
     * Heat level eased toward solarHeatTarget once per drawScreenEffects.
     */
    private static float solarHeat;

    /**
     * Keeps the largest intensity seen, capped at 1; NaN and infinite values are ignored, and
     * smaller or negative reports never lower a pending flash. Example: reports of 0.4 then 1.7
     * leave 1.0.
     */
    public static void reportFlash(float intensity) {
        if (Float.isFinite(intensity)) detonationFlash = Math.max(detonationFlash, Math.min(1f, intensity));
    }

    private SpaceAmbience() {
    }

    /**
     * True only when a level is loaded and its m_104583_() result is a ChampionsSpaceEffects.
     */
    private static boolean inSpace(Minecraft mc) {
        return mc.f_91073_ != null && mc.f_91073_.m_104583_() instanceof ChampionsSpaceEffects;
    }

    /**
     * Closes every built buffer and nulls all eight, so the next renderSkyLayers rebuilds them;
     * null entries are skipped, so a second call does nothing.
     */
    public static void clear() {
        for (VertexBuffer b : new VertexBuffer[]{faintStars, brightA, brightB, nebulae,
                denseStars, brightC, brightD, dustLanes}) {
            if (b != null) b.close();
        }
        faintStars = brightA = brightB = nebulae = null;
        denseStars = brightC = brightD = dustLanes = null;
    }

    /**
     * Draws back to front: dust lanes and nebulae with translucent blending, then the star layers
     * additively. t is world time in seconds (20 ticks per second) plus the partial tick. It
     * drives the slow nebula pulse and a separate twinkle for each bright layer, each with its own
     * frequency and phase. Example: brightA's alpha is sl*(0.78+0.22*sin(1.7t)), so it swings
     * between 0.56 and 1.0 of sl.
     */
    public static void renderSkyLayers(PoseStack pose, Matrix4f projection, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || IrisCompat.isRenderingShadowPass()) return;
        if (faintStars == null) build();
        double t = (mc.f_91073_.m_46467_() + partialTick) / 20.0;

        // The blend factors and enable flag are saved so the finally block can put them back even
        // if a draw throws.
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        boolean blended = GL11.glIsEnabled(GL11.GL_BLEND);
        float sl = SpaceAtmosphere.starLight();
        float gl = SpaceAtmosphere.glowLight();
        float dk = SpaceAtmosphere.darkness();
        // Darkness dims the grade unevenly: at dk = 1 red is scaled by 0.7, green by 0.88, and
        // blue is left unchanged.
        float r = SpaceAtmosphere.gradeR() * (1f - 0.3f * dk);
        float g = SpaceAtmosphere.gradeG() * (1f - 0.12f * dk);
        float b = SpaceAtmosphere.gradeB();
        try {
            ShaderInstance pos = ChampionsBlend.translucent(GameRenderer::m_172811_);
            // Dust lanes take no colour grade; only their alpha follows skyLight.
            draw(dustLanes, pose, projection, pos, 1f, 1f, 1f, SpaceAtmosphere.skyLight());
            draw(nebulae, pose, projection, pos, r, g, b,
                    gl * (0.85f + 0.15f * (float) Math.sin(t * 0.21)));
            // The star layers switch to the additive shader, so overlapping stars brighten instead
            // of hiding each other.
            pos = ChampionsBlend.additiveSeparate(GameRenderer::m_172811_);
            draw(denseStars, pose, projection, pos, r, g, b, sl);
            draw(faintStars, pose, projection, pos, r, g, b, sl);
            draw(brightA, pose, projection, pos, r, g, b, sl * (0.78f + 0.22f * (float) Math.sin(t * 1.7)));
            draw(brightB, pose, projection, pos, r, g, b, sl * (0.78f + 0.22f * (float) Math.sin(t * 1.3 + 2.1)));
            draw(brightC, pose, projection, pos, r, g, b, sl * (0.80f + 0.20f * (float) Math.sin(t * 2.3 + 4.0)));
            draw(brightD, pose, projection, pos, r, g, b, sl * (0.80f + 0.20f * (float) Math.sin(t * 0.9 + 5.3)));
        } finally {
            // Unbinds, then resets the shader colour so later vanilla draws are not tinted by the
            // last layer, then restores the saved blend state.
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
            if (blended) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    /**
     * Skips a null buffer or shader and alphas of 0.002 or less, so unbuilt or invisible layers
     * cost no draw call. Otherwise it sets the tint, binds, draws with the current pose and the
     * given projection, and unbinds.
     */
    private static void draw(VertexBuffer buffer, PoseStack pose, Matrix4f projection,
                             ShaderInstance shader, float r, float g, float b, float a) {
        if (buffer == null || shader == null || a <= 0.002f) return;
        RenderSystem.setShaderColor(r, g, b, a);
        buffer.m_85921_();
        buffer.m_253207_(pose.m_85850_().m_252922_(), projection, shader);
        VertexBuffer.m_85931_();
    }

    /**
     * A fixed seed gives the same sky every time it is built. The faint stars, both bright layers
     * and the nebulae all draw from this one generator in order. Any extra or reordered random
     * call therefore changes every layer built after it.
     */
    private static void build() {
        Random rnd = new Random(3227131109L);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < 2600; i++) {
            Vec3 dir = randomDirection(rnd);
            // About 45% of the stars with |y| above 0.35 have y scaled by 0.3 and the vector
            // renormalized, thinning the poles. Example: y = 0.8 becomes 0.24 before
            // renormalizing.
            if (Math.abs(dir.f_82480_) > 0.35 && rnd.nextFloat() < 0.45f)
                dir = new Vec3(dir.f_82479_, dir.f_82480_ * 0.3, dir.f_82481_).m_82541_();
            // Size ranges from 0.06 to 0.22 and brightness from 0.25 to 0.8; a higher tint raises
            // red and lowers blue.
            float size = 0.06f + rnd.nextFloat() * 0.16f;
            float b = 0.25f + rnd.nextFloat() * 0.55f;
            float tint = rnd.nextFloat();
            billboard(bb, dir.m_82490_(SKY), dir, size,
                    b * (0.80f + 0.20f * tint), b * 0.88f, b * (1f - 0.25f * tint), 0.9f);
        }
        // Each builder is uploaded before a new one is begun.
        faintStars = upload(bb);
        brightA = upload(brightStars(rnd));
        brightB = upload(brightStars(rnd));
        bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Seven nebulae, each three fans offset up to a quarter of its size from a centre just
        // inside the sky sphere. Radii shrink by 28% per blob and centre alpha rises 0.030, 0.044,
        // 0.058, while edge alpha is 0 for a soft rim. Example: size 40 gives radii 40, 28.8 and
        // 17.6.
        float[][] palettes = {{0.12f, 0.55f, 0.50f}, {0.15f, 0.45f, 0.70f},
                {0.20f, 0.62f, 0.55f}, {0.10f, 0.35f, 0.62f}};
        for (int n = 0; n < 7; n++) {
            Vec3 c = randomDirection(rnd);
            float[] col = palettes[rnd.nextInt(palettes.length)];
            float size = 22f + rnd.nextFloat() * 26f;
            Vec3 cc = c.m_82490_(SKY * 0.99f);
            for (int blob = 0; blob < 3; blob++) {
                Vec3 off = randomDirection(rnd).m_82490_(size * 0.25f);
                fan(bb, cc.m_82549_(off), c, size * (1f - blob * 0.28f), col, 0.030f + blob * 0.014f, 0f);
            }
        }
        nebulae = upload(bb);
        buildDeep();
    }

    /**
     * Builds the deep-sky layers from a second fixed seed: 5200 stars, 14 clusters of 46 stars,
     * two 26-star bright layers, then five dust lanes of 14 puffs each. As in build, the order of
     * random calls fixes the whole layout.
     */
    private static void buildDeep() {
        Random rnd = new Random(1587928809L);
        // Unit normal of the galactic band plane; the band, clusters and dust lanes are all pulled
        // toward the plane perpendicular to it.
        Vec3 band = new Vec3(0.30, 0.86, -0.41).m_82541_();
        float[][] spectra = {{0.7f, 0.8f, 1.0f}, {0.84f, 0.9f, 1.0f}, {1f, 1f, 1f},
                {1f, 0.95f, 0.84f}, {1f, 0.82f, 0.62f}};
        // The weights for pick add up to 1.00 (0.16+0.30+0.30+0.17+0.07), so each spectrum is
        // chosen with that probability.
        float[] spectrumW = {0.16f, 0.30f, 0.30f, 0.17f, 0.07f};
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < 5200; i++) {
            Vec3 dir = randomDirection(rnd);
            // Pull most stars toward the galactic band plane
            if (rnd.nextFloat() < 0.62f) {
                // Removes most of the component along the band normal; what remains is
                // over*0.16*|g|. Example: over = 0.5 and |g| = 0.5 leave 0.04 along the normal
                // before renormalizing, so stars scatter thinly around the plane.
                double over = dir.m_82526_(band);
                dir = dir.m_82546_(band.m_82490_(over * (1.0 - 0.16 * Math.abs(rnd.nextGaussian()))))
                        .m_82541_();
            }
            float[] c = pick(spectra, spectrumW, rnd);
            // The product of two uniforms leans toward dim values; brightness spans 0.14 to 0.56.
            float bright = 0.14f + 0.42f * rnd.nextFloat() * rnd.nextFloat();
            float size = 0.055f + rnd.nextFloat() * 0.045f;
            billboard(bb, dir.m_82490_(SKY * 0.995f), dir, size,
                    c[0] * bright, c[1] * bright, c[2] * bright, 0.95f);
        }
        // Cluster centres keep 30% of their distance from the band plane. Stars scatter by
        // Gaussian offsets in the tangent plane built from right and forward, with a spread of
        // 0.012 to 0.042 before renormalizing.
        for (int cl = 0; cl < 14; cl++) {
            Vec3 center = randomDirection(rnd);
            center = center.m_82546_(band.m_82490_(center.m_82526_(band) * 0.7)).m_82541_();
            Vec3 right = perpendicular(center);
            Vec3 forward = center.m_82537_(right).m_82541_();
            float[] c = pick(spectra, spectrumW, rnd);
            for (int star = 0; star < 46; star++) {
                double spread = 0.012 + 0.03 * rnd.nextFloat();
                Vec3 dir = center.m_82549_(right.m_82490_(rnd.nextGaussian() * spread))
                        .m_82549_(forward.m_82490_(rnd.nextGaussian() * spread)).m_82541_();
                float bright = 0.20f + 0.45f * rnd.nextFloat();
                billboard(bb, dir.m_82490_(SKY * 0.995f), dir, 0.05f + rnd.nextFloat() * 0.04f,
                        c[0] * bright, c[1] * bright, c[2] * bright, 0.95f);
            }
        }
        denseStars = upload(bb);
        brightC = upload(brightStars(rnd, 26));
        brightD = upload(brightStars(rnd, 26));
        bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Each lane walks across the sky: it steps 0.05 to 0.09 along side (band × p) with a small
        // Gaussian jitter along the band normal. side is recomputed after every step so the walk
        // stays tangent to the sphere.
        for (int cloud = 0; cloud < 5; cloud++) {
            Vec3 p = randomDirection(rnd);
            p = p.m_82546_(band.m_82490_(p.m_82526_(band) * 0.85)).m_82541_();
            Vec3 side = band.m_82537_(p).m_82541_();
            for (int puff = 0; puff < 14; puff++) {
                p = p.m_82549_(side.m_82490_(0.05 + 0.04 * rnd.nextFloat()))
                        .m_82549_(band.m_82490_(rnd.nextGaussian() * 0.025)).m_82541_();
                side = band.m_82537_(p).m_82541_();
                float size = 3f + rnd.nextFloat() * 6f;
                // Near-black colour with centre alpha 0.16 to 0.26 and a transparent rim.
                fan(bb, p.m_82490_(SKY * 0.992f), p, size,
                        new float[]{0f, 0.010f, 0.012f}, 0.16f + 0.10f * rnd.nextFloat(), 0f);
            }
        }
        dustLanes = upload(bb);
    }

    /**
     * Subtracts each weight from a uniform x until it drops to zero or below. Example: x = 0.5
     * gives 0.34, 0.04, then -0.26, so the third spectrum (white) is returned. The final return
     * covers x left over when rounding makes the weights sum just under it.
     */
    private static float[] pick(float[][] values, float[] weights, Random rnd) {
        float x = rnd.nextFloat();
        for (int i = 0; i < values.length; i++) {
            x -= weights[i];
            if (x <= 0f) return values[i];
        }
        return values[values.length - 1];
    }

    private static BufferBuilder brightStars(Random rnd) {
        return brightStars(rnd, 40);
    }

    /**
     * For each star: a tinted halo fan 3.2 times the core radius (alpha 0.35 to 0), a white core
     * fan (alpha 1 to 0.2), and two crossed spikes, the second 80% as long. Core ranges from 0.25
     * to 0.55 and spike length from 6 to 12 cores. The returned builder is still open; callers
     * upload it straight away.
     */
    private static BufferBuilder brightStars(Random rnd, int count) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int n = 0; n < count; n++) {
            Vec3 dir = randomDirection(rnd);
            Vec3 pos = dir.m_82490_(SKY * 0.985f);
            float tint = rnd.nextFloat();
            float[] col = {0.85f + 0.15f * tint, 0.90f, 1.0f - 0.30f * tint};
            float core = 0.25f + rnd.nextFloat() * 0.30f;
            fan(bb, pos, dir, core * 3.2f, col, 0.35f, 0f);
            fan(bb, pos, dir, core, new float[]{1f, 1f, 1f}, 1f, 0.2f);
            Vec3 right = perpendicular(dir);
            Vec3 up = dir.m_82537_(right).m_82541_();
            float spike = core * (6f + rnd.nextFloat() * 6f);
            spike(bb, pos, right, up, spike, core * 0.12f, col);
            spike(bb, pos, up, right, spike * 0.8f, core * 0.12f, col);
        }
        return bb;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || IrisCompat.isRenderingShadowPass()) return;
        boolean space = inSpace(mc);
        SpaceAtmosphereApi.Backdrop backdrop = space ? null : SpaceBackdrop.current();
        if (!space && backdrop == null) return;
        // Flare capture here happens only in space; backdrop scenes capture it through backdropSky
        // instead.
        if (space && event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            captureFlare(event, mc);
        }
        // backdrop.dust() is reached only when space is false, and the early return has then
        // ensured backdrop is non-null.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && (space || backdrop.dust())) {
            renderDust(event, mc);
        }
        // Screen effects are drawn in the world pass only without a shader pack; with one,
        // onRenderGui draws them, so each frame uses one path.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && !IrisCompat.isShaderPackInUse()) {
            drawScreenEffectsInWorld(mc);
        }
    }

    /**
     * Flare capture for backdrop skies, needing only a player.
     */
    static void backdropSky(net.minecraftforge.client.event.RenderLevelStageEvent event, Minecraft mc) {
        if (mc.f_91074_ != null) captureFlare(event, mc);
    }

    /**
     * Divides the frame's camera displacement by elapsed game ticks, floored at 0.001 so it never
     * divides by zero. Example: 0.5 blocks in 25 ms is 0.5 ticks, so 1 block per tick. A squared
     * speed above 400 (20 blocks per tick) is treated as a jump and counted as zero. The result
     * moves 20% toward the instant value each frame. The first call only records a sample.
     */
    private static void trackVelocity(Vec3 camera) {
        long now = System.nanoTime();
        if (lastCamera != null && lastFrameNanos != 0L) {
            // Velocity in blocks per game tick (50 ms)
            double ticks = Math.max(0.001, (now - lastFrameNanos) / 50_000_000.0);
            Vec3 instant = camera.m_82546_(lastCamera).m_82490_(1.0 / ticks);
            if (instant.m_82556_() > 400) instant = Vec3.f_82478_;
            velocity = velocity.m_165921_(instant, 0.2);
        }
        lastCamera = camera;
        lastFrameNanos = now;
    }
    private static void renderDust(RenderLevelStageEvent event, Minecraft mc) {
        // Velocity is tracked before the MINIMAL check, so the wind vignette stays current even
        // when dust is hidden.
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        Vec3 camera = event.getCamera().m_90583_();
        trackVelocity(camera);
        if (status == ParticleStatus.MINIMAL) return;
        // Both particle arrays are seeded with fixed values, so the particle layout never changes
        // between frames or sessions.
        if (dust == null) {
            Random rnd = new Random(0xD057L);
            dust = new float[DUST * 3];
            for (int i = 0; i < dust.length; i++) dust[i] = rnd.nextFloat() * CELL;
        }
        // DECREASED halves both dust and mote counts; the rest of the arrays stays allocated.
        int count = status == ParticleStatus.DECREASED ? DUST / 2 : DUST;
        if (motes == null) {
            Random m = new Random(12517L);
            motes = new float[MOTES * 4];
            for (int i = 0; i < MOTES; i++) {
                motes[i * 4] = m.nextFloat() * MOTE_CELL;
                motes[i * 4 + 1] = m.nextFloat() * MOTE_CELL;
                motes[i * 4 + 2] = m.nextFloat() * MOTE_CELL;
                motes[i * 4 + 3] = m.nextFloat();
            }
        }
        float glow = SpaceAtmosphere.glowLight();
        // With glow at 0.01 or less nothing is drawn, but the arrays are already built.
        if (glow <= 0.01f) return;
        float gR = SpaceAtmosphere.gradeR();
        float gG = SpaceAtmosphere.gradeG();
        float gB = SpaceAtmosphere.gradeB();
        double speed = velocity.m_82553_();
        // The streak points opposite the velocity with length min(22, 3.2*speed). blur ramps from
        // speed 0.4 to 3.4. Example: speed 2 gives length 6.4 and blur 0.533, so tips trail about
        // 3.4 blocks behind each particle.
        Vec3 streak = speed < 0.001 ? Vec3.f_82478_
                : velocity.m_82490_(-Math.min(22.0, speed * 3.2) / speed);
        float blur = (float) Mth.m_14008_((speed - 0.4) / 3.0, 0.0, 1.0);
        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        // Blend, depth-write, cull and blend-factor state are saved for the finally block.
        boolean blended = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            ChampionsBlend.additiveSeparate(GameRenderer::m_172811_);
            // Depth writes are off so the translucent particles do not cut into each other; the
            // depth test stays on so terrain hides them.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Half the tile size: positions relative to the camera wrap into [-36, 36) on each
            // axis, so the camera is always surrounded by one tile of dust.
            float fade = CELL * 0.5f;
            for (int i = 0; i < count; i++) {
                float x = wrap(dust[i * 3] - camera.f_82479_, fade);
                float y = wrap(dust[i * 3 + 1] - camera.f_82480_, fade);
                float z = wrap(dust[i * 3 + 2] - camera.f_82481_, fade);
                float dist = Mth.m_14116_(x * x + y * y + z * z);
                // Alpha fades in between 1.5 and 6 blocks, so nothing sits on the lens. It fades
                // out between 25.2 and 36 blocks, so particles vanish before they jump across the
                // wrap edge.
                float alpha = smooth(1.5f, 6f, dist) * (1f - smooth(fade * 0.7f, fade, dist));
                if (alpha <= 0.02f) continue;
                Vec3 rel = new Vec3(x, y, z);
                Vec3 far = rel.m_82541_();
                if (blur > 0.02f) {
                    // Motion streak trailing opposite to the camera's velocity
                    Vec3 tip = rel.m_82549_(streak.m_82490_(blur));
                    // The quad's width follows streak × view direction, 0.035 each side. The
                    // perpendicular fallback covers a streak nearly parallel to the line of sight,
                    // where the cross product is near zero.
                    Vec3 side = streak.m_82537_(far);
                    if (side.m_82556_() < 1e-6) side = perpendicular(far);
                    side = side.m_82541_().m_82490_(0.035);
                    float a = alpha * (0.35f + 0.35f * blur) * glow;
                    // The two vertices at the particle carry alpha a and the two at the tip carry
                    // zero, so the streak fades along its length.
                    vertex(bb, pose, rel.m_82549_(side), 0.8f * gR, 0.9f * gG, 1.0f * gB, a);
                    vertex(bb, pose, rel.m_82546_(side), 0.8f * gR, 0.9f * gG, 1.0f * gB, a);
                    vertex(bb, pose, tip.m_82546_(side), 0.6f * gR, 0.75f * gG, 1.0f * gB, 0f);
                    vertex(bb, pose, tip.m_82549_(side), 0.6f * gR, 0.75f * gG, 1.0f * gB, 0f);
                } else {
                    // Without blur each particle is a 0.09-wide quad facing the camera.
                    Vec3 right = perpendicular(far).m_82490_(0.045);
                    Vec3 up = far.m_82537_(right).m_82541_().m_82490_(0.045);
                    float a = alpha * 0.32f * glow;
                    vertex(bb, pose, rel.m_82546_(right).m_82546_(up), 0.85f * gR, 0.9f * gG, 1.0f * gB, a);
                    vertex(bb, pose, rel.m_82549_(right).m_82546_(up), 0.85f * gR, 0.9f * gG, 1.0f * gB, a);
                    vertex(bb, pose, rel.m_82549_(right).m_82549_(up), 0.85f * gR, 0.9f * gG, 1.0f * gB, a);
                    vertex(bb, pose, rel.m_82546_(right).m_82549_(up), 0.85f * gR, 0.9f * gG, 1.0f * gB, a);
                }
            }
            // Motes tile in 720-block cells. They appear between 24 and 80 blocks and fade out
            // between 216 and 342, so they read as distant drifting specks.
            float moteFade = MOTE_CELL * 0.5f;
            int moteCount = status == ParticleStatus.DECREASED ? MOTES / 2 : MOTES;
            for (int i = 0; i < moteCount; i++) {
                float x = wrap(motes[i * 4] - camera.f_82479_, moteFade);
                float y = wrap(motes[i * 4 + 1] - camera.f_82480_, moteFade);
                float z = wrap(motes[i * 4 + 2] - camera.f_82481_, moteFade);
                float dist = Mth.m_14116_(x * x + y * y + z * z);
                float alpha = smooth(24f, 80f, dist)
                        * (1f - smooth(moteFade * 0.6f, moteFade * 0.95f, dist));
                if (alpha <= 0.02f) continue;
                float seed = motes[i * 4 + 3];
                float size = 0.30f + 0.45f * seed;
                Vec3 rel = new Vec3(x, y, z);
                Vec3 far = rel.m_82541_();
                Vec3 right = perpendicular(far).m_82490_(size);
                Vec3 up = far.m_82537_(right).m_82541_().m_82490_(size);
                float a = alpha * (0.16f + 0.14f * seed) * glow;
                // Seeds above 0.85 (about 15% of motes) are warm: red is raised and green and blue
                // lowered.
                float warm = seed > 0.85f ? 1.0f : 0f;
                float mR = (0.7f + 0.3f * warm) * gR;
                float mG = (0.92f - 0.05f * warm) * gG;
                float mB = (1.0f - 0.25f * warm) * gB;
                vertex(bb, pose, rel.m_82546_(right).m_82546_(up), mR, mG, mB, a);
                vertex(bb, pose, rel.m_82549_(right).m_82546_(up), mR, mG, mB, a);
                vertex(bb, pose, rel.m_82549_(right).m_82549_(up), mR, mG, mB, a);
                vertex(bb, pose, rel.m_82546_(right).m_82549_(up), mR, mG, mB, a);
            }
            // Dust and motes go into one builder and are drawn in a single call.
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
            RenderSystem.depthMask(depthWrite);
            if (cullEnabled) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blended) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    private static void captureFlare(RenderLevelStageEvent event, Minecraft mc) {
        // flareTarget is zeroed first, so every early return below leaves no flare target for this
        // frame. SunFlare.capture still receives the matrices each call.
        flareTarget = 0f;
        SunFlare.capture(event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix());
        if (!SpaceAtmosphere.hasSun()) return;
        float visible = SpaceAtmosphere.sunVisibleTarget() * SpaceAtmosphere.glowLight();
        if (visible < 0.01f) return;
        Vec3 dir = SpaceAtmosphere.sunDirection();
        // w = 0 makes the model-view transform apply rotation only, treating the sun as infinitely
        // far. w is then set to 1 for projection, and a copy of the projection matrix is used so
        // the event's matrix is not changed.
        Vector4f clip = new Vector4f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, 0f);
        event.getPoseStack().m_85850_().m_252922_().transform(clip);
        clip.w = 1f;
        Vector4f proj = new Matrix4f(event.getProjectionMatrix())
                .transform(new Vector4f(clip.x, clip.y, clip.z, 1f));
        // w at or below zero means the sun is behind the camera.
        if (proj.w <= 0f) return;
        float sx = proj.x / proj.w;
        float sy = proj.y / proj.w;
        // The larger absolute coordinate gives the distance from screen centre. The flare fades
        // over 0.85 to 1.35 and is dropped beyond 1.35. Example: magnitude 1.1 gives smooth = 0.5,
        // so the target is half of visible.
        float magnitude = Math.max(Math.abs(sx), Math.abs(sy));
        if (!Float.isFinite(magnitude) || !Float.isFinite(visible) || magnitude > 1.35f) return;
        flareX = sx;
        flareY = sy;
        flareTarget = visible * (1f - smooth(0.85f, 1.35f, magnitude));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!inSpace(mc) || mc.f_91066_.f_92062_ || !IrisCompat.isShaderPackInUse()) return;
        GuiGraphics g = event.getGuiGraphics();
        drawScreenEffects(g.m_280168_().m_85850_().m_252922_(), g.m_280182_(), g.m_280206_(), false);
    }
    /**
     * Sets a pixel orthographic projection with y running downward and an identity model-view, and
     * turns the depth test and depth writes off. The finally block pops and restores the matrices
     * and depth state even if drawing throws.
     */
    private static void drawScreenEffectsInWorld(Minecraft mc) {
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, width, height, 0f, -1000f, 1000f),
                VertexSorting.f_276633_);
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            drawScreenEffects(new Matrix4f(), width, height, true);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.depthMask(depthWrite);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        }
    }

    /**
     * Takes the pending flash and resets it, so a flash shows for one frame unless reported again.
     * The time step is in seconds, capped at 0.1 and zero on the first call. Non-finite state is
     * reset to zero before it is used in the easing.
     */
    private static void drawScreenEffects(Matrix4f matrix, int width, int height,
                                          boolean inWorld) {
        float detonation = detonationFlash;
        detonationFlash = 0f;
        long now = System.nanoTime();
        double dtSeconds = flareNanos == 0L ? 0.0 : Math.min(0.1, (now - flareNanos) / 1_000_000_000.0);
        flareNanos = now;
        if (!Float.isFinite(flareTarget)) flareTarget = 0f;
        if (!Float.isFinite(flareStrength)) flareStrength = 0f;
        if (!Float.isFinite(solarHeat)) solarHeat = 0f;
        // Frame-rate independent exponential approach toward the target strength
        flareStrength += (flareTarget - flareStrength) * (float) -Math.expm1(-dtSeconds / 0.08);
        // Snaps a faded flare to exactly zero once there is no target.
        if (flareStrength < 0.002f && flareTarget <= 0f) flareStrength = 0f;
        solarHeat = SolarExposure.approach(solarHeat, solarHeatTarget(), dtSeconds);
        if (solarHeat < 0.0005f) solarHeat = 0f;
        boolean blended = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            RenderSystem.setShader(GameRenderer::m_172811_);
            GameRenderer.m_172811_().m_173363_();
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            if (detonation > 0.01f) {
                // The colour is added to the screen (source alpha, one), with alpha set by
                // ChampionsFlash.wash of 85% of the flash.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                float a = ChampionsFlash.wash(detonation * 0.85f);
                if (a > 0.004f) screenQuadFull(matrix, width, height, DETONATION, a);
            }
            // Wind rises from speed 1.2 to 6.2 blocks per tick; example, 3.7 gives 0.5. The dark
            // fan is transparent at the centre and reaches 0.55*wind at a radius of 0.62 of the
            // diagonal, beyond the corners at 0.5, so the screen edges darken.
            float wind = (float) Mth.m_14008_((velocity.m_82553_() - 1.2) / 5.0, 0.0, 1.0);
            if (wind > 0.01f) {
                RenderSystem.defaultBlendFunc();
                screenFan(matrix, width * 0.5f, height * 0.5f, (float) Math.hypot(width, height) * 0.62f,
                        new float[]{0f, 0.02f, 0.05f}, 0f, 0.55f * wind);
            }
            // The border depth is one fifth of the smaller screen side.
            if (solarHeat > 0f) {
                RenderSystem.defaultBlendFunc();
                screenBorder(matrix, width, height, Math.min(width, height) / 5f,
                        new float[]{1f, 0.416f, 0.098f}, 0.282f * solarHeat);
            }
            // SunFlare.draw is attempted only in space or with a backdrop; otherwise rendered is
            // false and the fallback below may draw.
            boolean rendered = inSpaceOrBackdrop()
                    && SunFlare.draw(matrix, width, height, flareStrength, dtSeconds, inWorld);
            // Fallback lens flare when SunFlare did not draw
            if (!rendered && flareStrength > 0.01f) {
                // The shader and additive blend are set again because SunFlare.draw may have
                // changed them.
                RenderSystem.setShader(GameRenderer::m_172811_);
                GameRenderer.m_172811_().m_173363_();
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                // Converts device coordinates to pixels; y is flipped because device y points up
                // and screen y points down. Example: flareY = 0.5 maps to a quarter of the height
                // from the top.
                float centerX = (flareX * 0.5f + 0.5f) * width;
                float centerY = (1f - (flareY * 0.5f + 0.5f)) * height;
                float screenX = width * 0.5f;
                float screenY = height * 0.5f;
                float intensity = flareStrength;
                float radius = Math.min(width, height);
                screenFan(matrix, centerX, centerY, radius * 0.42f,
                        new float[]{1f, 0.86f, 0.62f}, 0.22f * intensity, 0f);
                screenFan(matrix, centerX, centerY, radius * 0.12f,
                        new float[]{1f, 0.97f, 0.90f}, 0.45f * intensity, 0f);
                float length = width * (0.30f + 0.22f * intensity);
                screenStreak(matrix, centerX, centerY, length, radius * 0.022f,
                        new float[]{1f, 0.80f, 0.42f}, 0.30f * intensity);
                screenStreak(matrix, centerX, centerY, length * 0.72f, radius * 0.005f,
                        new float[]{1f, 0.95f, 0.80f}, 0.55f * intensity);
                // Each ghost row holds: position along the line from the sun (0) through screen
                // centre (1) and beyond, radius as a fraction of the smaller side, then RGB.
                float[][] ghosts = {
                        {0.35f, 0.05f, 0.9f, 0.75f, 0.5f},
                        {0.70f, 0.025f, 0.6f, 1.0f, 0.75f},
                        {1.25f, 0.07f, 1.0f, 0.6f, 0.35f},
                        {1.60f, 0.035f, 0.5f, 0.85f, 1.0f},
                        {2.10f, 0.11f, 0.85f, 0.5f, 0.9f},
                };
                for (float[] ghost : ghosts) {
                    float gx = centerX + (screenX - centerX) * ghost[0];
                    float gy = centerY + (screenY - centerY) * ghost[0];
                    screenFan(matrix, gx, gy, radius * ghost[1],
                            new float[]{ghost[2], ghost[3], ghost[4]}, 0.10f * intensity,
                            0.02f * intensity);
                }
            }
        } finally {
            // Pairs with the m_173363_ call at the start, then restores the saved blend and cull
            // state.
            GameRenderer.m_172811_().m_173362_();
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
            if (blended) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cullEnabled) RenderSystem.enableCull(); else RenderSystem.disableCull();
        }
    }

    private static boolean inSpaceOrBackdrop() {
        Minecraft mc = Minecraft.m_91087_();
        return inSpace(mc) || SpaceBackdrop.current() != null;
    }

    /**
     * Zero without a player or outside space. Uses the first non-removed body whose id is
     * dragonminez:sun, measuring distance from the player's m_20191_().m_82399_() point to the
     * body's position. Non-finite intensity counts as zero.
     */
    private static float solarHeatTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !inSpace(mc)) return 0f;
        for (CosmosBodyStateS2C body : ChampionsCosmosClientState.snapshot()) {
            if (body.remove() || !"dragonminez:sun".equals(body.bodyId())) continue;
            double distance = mc.f_91074_.m_20191_().m_82399_()
                    .m_82554_(new Vec3(body.x(), body.y(), body.z()));
            float heat = (float) SolarExposure.intensity(distance, body.collisionRadius());
            return Float.isFinite(heat) ? heat : 0f;
        }
        return 0f;
    }

    /**
     * Three rings run from the screen edge inward. Alpha follows (1 - r)^2, so it is peak at the
     * edge, 0.444 of peak at one third, 0.111 at two thirds and zero at the inner edge. Each ring
     * is four bands (top, bottom, left, right), whose outer vertices carry the outer alpha, so
     * colour blends smoothly across each ring.
     */
    private static void screenBorder(Matrix4f m, float w, float h, float depth,
                                     float[] color, float peak) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float[] rings = {0f, 0.33333334f, 0.6666667f, 1f};
        for (int ring = 0; ring < 3; ring++) {
            float o = rings[ring] * depth;
            float i = rings[ring + 1] * depth;
            float ao = peak * (1f - rings[ring]) * (1f - rings[ring]);
            float ai = peak * (1f - rings[ring + 1]) * (1f - rings[ring + 1]);
            band(bb, m, o, o, w - o, o, w - i, i, i, i, color, ao, ai);
            band(bb, m, o, h - o, w - o, h - o, w - i, h - i, i, h - i, color, ao, ai);
            band(bb, m, o, o, o, h - o, i, h - i, i, i, color, ao, ai);
            band(bb, m, w - o, o, w - o, h - o, w - i, h - i, w - i, i, color, ao, ai);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * The first two points lie on the outer edge with aOut and the last two on the inner edge with
     * aIn, ordered so the four make one quad.
     */
    private static void band(BufferBuilder bb, Matrix4f m, float x1, float y1, float x2, float y2,
                             float x3, float y3, float x4, float y4, float[] color,
                             float aOut, float aIn) {
        bb.m_252986_(m, x1, y1, 0f).m_85950_(color[0], color[1], color[2], aOut).m_5752_();
        bb.m_252986_(m, x2, y2, 0f).m_85950_(color[0], color[1], color[2], aOut).m_5752_();
        bb.m_252986_(m, x3, y3, 0f).m_85950_(color[0], color[1], color[2], aIn).m_5752_();
        bb.m_252986_(m, x4, y4, 0f).m_85950_(color[0], color[1], color[2], aIn).m_5752_();
    }

    /**
     * A 40-triangle disc in screen space; alpha blends from centreA at the middle to edgeA at the
     * rim.
     */
    private static void screenFan(Matrix4f m, float cx, float cy, float r, float[] c,
                                  float centerA, float edgeA) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int seg = 40;
        for (int s = 0; s < seg; s++) {
            double a1 = 2 * Math.PI * s / seg;
            double a2 = 2 * Math.PI * (s + 1) / seg;
            bb.m_252986_(m, cx, cy, 0f).m_85950_(c[0], c[1], c[2], centerA).m_5752_();
            bb.m_252986_(m, cx + (float) Math.cos(a2) * r, cy + (float) Math.sin(a2) * r, 0f)
                    .m_85950_(c[0], c[1], c[2], edgeA).m_5752_();
            bb.m_252986_(m, cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r, 0f)
                    .m_85950_(c[0], c[1], c[2], edgeA).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * A horizontal streak from cx - length to cx + length in 32 slices. Each slice has one
     * triangle pair above the centre line and one below. Alpha is highest on the centre line and
     * zero at the top and bottom edges, and height tapers to 45% at the ends.
     */
    private static void screenStreak(Matrix4f m, float cx, float cy, float length, float height,
                                     float[] c, float peak) {
        if (peak <= 0.005f || length <= 0f) return;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int seg = 32;
        for (int s = 0; s < seg; s++) {
            float t1 = -1f + 2f * s / seg;
            float t2 = -1f + 2f * (s + 1) / seg;
            float x1 = cx + t1 * length;
            float x2 = cx + t2 * length;
            float a1 = peak * streakProfile(t1);
            float a2 = peak * streakProfile(t2);
            float h1 = height * (1f - 0.55f * Math.abs(t1));
            float h2 = height * (1f - 0.55f * Math.abs(t2));
            for (int sign = -1; sign <= 1; sign += 2) {
                bb.m_252986_(m, x1, cy, 0f).m_85950_(c[0], c[1], c[2], a1).m_5752_();
                bb.m_252986_(m, x1, cy + sign * h1, 0f).m_85950_(c[0], c[1], c[2], 0f).m_5752_();
                bb.m_252986_(m, x2, cy + sign * h2, 0f).m_85950_(c[0], c[1], c[2], 0f).m_5752_();
                bb.m_252986_(m, x1, cy, 0f).m_85950_(c[0], c[1], c[2], a1).m_5752_();
                bb.m_252986_(m, x2, cy + sign * h2, 0f).m_85950_(c[0], c[1], c[2], 0f).m_5752_();
                bb.m_252986_(m, x2, cy, 0f).m_85950_(c[0], c[1], c[2], a2).m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Example values: u = 0 gives 1, u = 0.5 gives 0.25*0.675 ≈ 0.169, and u = ±1 gives 0.
     */
    private static float streakProfile(float u) {
        float a = 1f - Math.abs(u);
        return a * a * (0.35f + 0.65f * a);
    }

    /**
     * One quad covering the whole screen with a single colour and alpha.
     */
    private static void screenQuadFull(Matrix4f m, int w, int h, float[] c, float a) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bb.m_252986_(m, 0f, 0f, 0f).m_85950_(c[0], c[1], c[2], a).m_5752_();
        bb.m_252986_(m, 0f, h, 0f).m_85950_(c[0], c[1], c[2], a).m_5752_();
        bb.m_252986_(m, w, h, 0f).m_85950_(c[0], c[1], c[2], a).m_5752_();
        bb.m_252986_(m, w, 0f, 0f).m_85950_(c[0], c[1], c[2], a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * A 20-triangle disc facing along normal, written with raw coordinates, unlike the screen
     * helpers, which apply a matrix.
     */
    private static void fan(BufferBuilder bb, Vec3 center, Vec3 normal, float radius,
                            float[] color, float centerAlpha, float edgeAlpha) {
        Vec3 right = perpendicular(normal);
        Vec3 up = normal.m_82537_(right).m_82541_();
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            double a = 2 * Math.PI * i / segments;
            double b = 2 * Math.PI * (i + 1) / segments;
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a) * radius)).m_82549_(up.m_82490_(Math.sin(a) * radius));
            Vec3 p2 = center.m_82549_(right.m_82490_(Math.cos(b) * radius)).m_82549_(up.m_82490_(Math.sin(b) * radius));
            bb.m_5483_(center.f_82479_, center.f_82480_, center.f_82481_)
                    .m_85950_(color[0], color[1], color[2], centerAlpha).m_5752_();
            bb.m_5483_(p1.f_82479_, p1.f_82480_, p1.f_82481_)
                    .m_85950_(color[0], color[1], color[2], edgeAlpha).m_5752_();
            bb.m_5483_(p2.f_82479_, p2.f_82480_, p2.f_82481_)
                    .m_85950_(color[0], color[1], color[2], edgeAlpha).m_5752_();
        }
    }

    /**
     * Two thin triangles share a base of width 2*width across the centre and reach out to tips
     * length away on either side; the base has alpha 0.5 and each tip 0.
     */
    private static void spike(BufferBuilder bb, Vec3 center, Vec3 dir, Vec3 across,
                              float length, float width, float[] color) {
        Vec3 tipA = center.m_82549_(dir.m_82490_(length));
        Vec3 tipB = center.m_82546_(dir.m_82490_(length));
        Vec3 edgeA = center.m_82549_(across.m_82490_(width));
        Vec3 edgeB = center.m_82546_(across.m_82490_(width));
        for (Vec3 tip : new Vec3[]{tipA, tipB}) {
            bb.m_5483_(edgeA.f_82479_, edgeA.f_82480_, edgeA.f_82481_)
                    .m_85950_(color[0], color[1], color[2], 0.5f).m_5752_();
            bb.m_5483_(edgeB.f_82479_, edgeB.f_82480_, edgeB.f_82481_)
                    .m_85950_(color[0], color[1], color[2], 0.5f).m_5752_();
            bb.m_5483_(tip.f_82479_, tip.f_82480_, tip.f_82481_)
                    .m_85950_(color[0], color[1], color[2], 0f).m_5752_();
        }
    }

    /**
     * A square of half-size size facing along facing, built from the same right and up
     * construction as fan.
     */
    private static void billboard(BufferBuilder bb, Vec3 center, Vec3 facing, float size,
                                  float r, float g, float b, float a) {
        Vec3 right = perpendicular(facing).m_82490_(size);
        Vec3 up = facing.m_82537_(right).m_82541_().m_82490_(size);
        Vec3[] corners = {
                center.m_82546_(right).m_82546_(up),
                center.m_82549_(right).m_82546_(up),
                center.m_82549_(right).m_82549_(up),
                center.m_82546_(right).m_82549_(up)};
        for (Vec3 c : corners) {
            bb.m_5483_(c.f_82479_, c.f_82480_, c.f_82481_).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Uploads the finished builder data to a static GPU buffer and unbinds it.
     */
    private static VertexBuffer upload(BufferBuilder bb) {
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vbo;
    }

    /**
     * Transforms by the given pose while building, so dust positions relative to the camera land
     * in view space without a stored buffer.
     */
    private static void vertex(BufferBuilder bb, Matrix4f m, Vec3 p, float r, float g, float b, float a) {
        bb.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Normalized Gaussian components spread directions evenly over the sphere; near-zero vectors
     * are rejected because they cannot be normalized.
     */
    private static Vec3 randomDirection(Random rnd) {
        Vec3 v;
        do {
            v = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
        } while (v.m_82556_() < 1e-4);
        return v.m_82541_();
    }

    /**
     * Crosses with the y axis unless v is nearly vertical (|y| > 0.9), then with the x axis, so
     * the cross product is never close to zero.
     */
    private static Vec3 perpendicular(Vec3 v) {
        Vec3 axis = Math.abs(v.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        return v.m_82537_(axis).m_82541_();
    }

    // Wraps value into [-fade, fade) so particles tile around the camera
    private static float wrap(double value, float fade) {
        // Example with fade 36: a value of 40 gives floor(76/72) = 1, so 40 - 72 = -32; -36 stays
        // -36.
        double cell = fade * 2.0;
        return (float) (value - Math.floor((value + fade) / cell) * cell);
    }

    /**
     * Smoothstep from edge0 to edge1; the midpoint gives 0.5. The edges must differ, and every
     * caller here passes distinct ones.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Mth.m_14036_((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
