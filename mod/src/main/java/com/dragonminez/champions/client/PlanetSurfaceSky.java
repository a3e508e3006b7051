/*
 * Draws the sky around the camera for a planet surface in a fixed back-to-front order: a
 * colour-gradient dome, a star field, the sun, one or two companion bodies, a cloud layer, and
 * finally a translucent horizon band over all of them. render first derives a Sky record from the
 * level time, the planet's visual definition and the seed. It then saves the GL and RenderSystem
 * state, draws with depth and culling off and blending on, and restores the saved state in a
 * finally block. The star mesh is built once into a static VertexBuffer and reused until clear
 * closes it. Tilt, yaw and companions come from Randoms seeded with the given seed, so they stay
 * the same from frame to frame for one seed.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.PlanetVisualArchetype;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Renders a procedurally-shaped sky for the currently loaded Champions planet.
 *
 * The gradient dome, star field, sun, companion bodies and cloud layer are derived from the
 * planet's visual definition and seed, so different worlds feel atmospherically different.
 */
public final class PlanetSurfaceSky {
    /**
     * Dome radius in pose units; stars, sun and companions are placed at 98, 96 and 90, just
     * inside it.
     */
    private static final float RADIUS = 100.0F;
    /**
     * Latitude bands pole to pole and longitude slices: 24 x 48 = 1152 quads, 4608 vertices, per
     * dome pass.
     */
    private static final int LAT = 24;
    private static final int LON = 48;
    /**
     * Holds a default until the first render, then a fresh clone each frame rather than being
     * written in place; volatile so a reader on another thread sees the latest array.
     */
    private static volatile float[] horizonColor = {0.62F, 0.72F, 0.86F};

    private PlanetSurfaceSky() {}

    /** Horizon tint of the most recently rendered sky. */
    public static float[] horizonColor() {
        return horizonColor;
    }

    /**
     * Closes the star buffer and nulls the field so the next drawStars rebuilds it; a second call
     * does nothing because of the null check.
     */
    public static void clear() {
        if (stars != null) {
            stars.close();
            stars = null;
        }
    }

    public static void render(ClientLevel level, float partialTick, PoseStack pose, Matrix4f projection,
            PlanetVisualDefinition visual, long seed, ResourceLocation clouds, float cloudRotation) {
        // The horizon colour is published before any GL work, so it updates even if a later draw
        // throws.
        Sky sky = sky(level, partialTick, visual, seed);
        horizonColor = sky.horizon().clone();
        // Continuous time including the partial tick, passed only to the companion renderer.
        double time = (double) level.m_46467_() + partialTick;
        // Raw GL state is queried here so the finally block can put back exactly what the caller
        // had, including the blend functions that drawStars and drawSun change.
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Cloned so the setShaderColor calls below cannot alter the saved values.
        float[] color = RenderSystem.getShaderColor().clone();
        ShaderInstance previousShader = RenderSystem.getShader();
        try {
            // With depth writes and the depth test off, each layer simply paints over the previous
            // one in call order; culling is off because the dome is seen from inside.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The dome goes first as background; the horizon band goes last so its haze lies over
            // the sun, companions and clouds near the horizon.
            dome(pose, projection, sky, false);
            drawStars(pose, projection, sky);
            drawSun(pose, projection, sky);
            drawCompanions(pose, projection, sky, visual, seed, time);
            drawClouds(pose, projection, sky, visual, clouds, cloudRotation);
            dome(pose, projection, sky, true);
        } finally {
            // Unbinds any vertex buffer left bound, including when a draw threw part-way.
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            RenderSystem.depthMask(depthMask);
            // RenderSystem has no set-from-boolean toggle, so each saved flag is replayed with an
            // explicit enable or disable.
            if (depthTest) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
        }
    }

    // ---- Sky state --------------------------------------------------------------------------

    private record Sky(Vec3 sun, float daylight, float twilight, float[] zenith, float[] horizon,
            float[] glow, float stars, float air, float spin, float tilt, float yaw) {}

    /**
     * A new Random with the same seed each call gives the same tilt (8 to 32 degrees) and yaw (0
     * to 360) every frame for one world.
     */
    private static Sky sky(ClientLevel level, float pt, PlanetVisualDefinition visual, long seed) {
        Random random = new Random(seed ^ 0x51E5D0A1L);
        float tilt = 8.0F + random.nextFloat() * 24.0F;
        float yaw = random.nextFloat() * 360.0F;
        // Day progress from 0 to 1 over a 24000-tick cycle; floorMod keeps negative times in
        // range. Example: time 6000 gives progress 0.25, a spin of 90 degrees, and a local sun at
        // (0, 1, 0) before tilting.
        double progress = (Math.floorMod(level.m_46468_(), 24000L) + pt) / 24000.0;
        float spin = (float) (progress * 360.0);

        // The sun circles in the XY plane, starting on +x at progress 0; orient then tilts and
        // turns that circle.
        Vec3 local = new Vec3(Math.cos(progress * Math.PI * 2.0), Math.sin(progress * Math.PI * 2.0), 0.0);
        Vec3 sun = orient(local, tilt, yaw);

        float air = visual.atmosphereStrength();
        // Smoothstep from 0 at sun height -0.14 to 1 at 0.28.
        float daylight = smooth(-0.14F, 0.28F, (float) sun.f_82480_);
        // Peaks at 1 when the sun is on the horizon and falls to 0 at |height| 0.34; it is forced
        // to 0 below -0.28. Example: height 0.17 gives 1 - 0.5 = 0.5.
        float twilight = Mth.m_14036_(1.0F - Math.abs((float) sun.f_82480_) / 0.34F, 0.0F, 1.0F)
                * (sun.f_82480_ > -0.28 ? 1.0F : 0.0F);

        float[] atm = {visual.atmosphereColor().red(), visual.atmosphereColor().green(), visual.atmosphereColor().blue()};
        // At air 1 the day zenith is 60 percent of the atmosphere colour; at air 0 it is moved 72
        // percent toward near-black blue, so thin atmospheres look dark overhead.
        float[] zenithDay = mix(scale(atm, 0.60F), new float[]{0.020F, 0.030F, 0.070F}, (1.0F - air) * 0.72F);
        float[] horizonDay = mix(mix(atm, new float[]{1.0F, 1.0F, 1.0F}, 0.36F), zenithDay, (1.0F - air) * 0.45F);
        // Night colours are a small fixed blue base plus a faint share of the atmosphere tint.
        float[] zenithNight = add(new float[]{0.006F, 0.008F, 0.022F}, scale(atm, 0.020F));
        float[] horizonNight = add(new float[]{0.012F, 0.014F, 0.030F}, scale(atm, 0.070F));
        float[] zenith = mix(zenithNight, zenithDay, daylight);
        float[] horizon = mix(horizonNight, horizonDay, daylight);

        // An orange base moved 25 percent toward the accent colour; scaled by twilight, so glow is
        // zero when the sun is far from the horizon.
        float[] warm = mix(new float[]{1.0F, 0.52F, 0.26F},
                new float[]{visual.accentColor().red(), visual.accentColor().green(), visual.accentColor().blue()}, 0.25F);
        float[] glow = scale(warm, twilight * (0.35F + 0.65F * air));

        // Example: daylight 0.5 and air 0 give 1 - 0.5 x 0.6 x 1.15 = 0.655; full daylight at air
        // 1 clamps to 0.
        float stars = Mth.m_14036_(1.0F - daylight * (0.6F + air * 0.4F) * 1.15F, 0.0F, 1.0F);
        return new Sky(sun, daylight, twilight, zenith, horizon, glow, stars, air, spin, tilt, yaw);
    }

    // ---- Dome -------------------------------------------------------------------------------

    private static void dome(PoseStack pose, Matrix4f projection, Sky sky, boolean horizonBand) {
        // Each vertex gets a position and a colour, which this shader draws with the current
        // shader colour reset to white.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Vertices are transformed on the CPU by the pose matrix as they are written.
        Matrix4f pos = pose.m_85850_().m_252922_();

        for (int i = 0; i < LAT; i++) {
            // Latitudes run from -pi/2 to pi/2 in steps of pi/24, i.e. 7.5 degrees.
            double lat0 = -Math.PI / 2.0 + Math.PI * i / LAT;
            double lat1 = -Math.PI / 2.0 + Math.PI * (i + 1) / LAT;
            // The band pass skips bands whose top edge is below -0.35 radians; the rest are kept
            // and faded by alpha in domeVertex.
            if (horizonBand && lat1 < -0.35) {
                continue;
            }
            for (int j = 0; j < LON; j++) {
                double lon0 = 2.0 * Math.PI * j / LON;
                double lon1 = 2.0 * Math.PI * (j + 1) / LON;
                // The corner order lat0/lon0, lat1/lon0, lat1/lon1, lat0/lon1 walks each quad's
                // outline.
                domeVertex(buffer, pos, sky, lat0, lon0, horizonBand);
                domeVertex(buffer, pos, sky, lat1, lon0, horizonBand);
                domeVertex(buffer, pos, sky, lat1, lon1, horizonBand);
                domeVertex(buffer, pos, sky, lat0, lon1, horizonBand);
            }
        }
        // Finishes the buffer and draws it at once with the shader set above.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void domeVertex(BufferBuilder buffer, Matrix4f pos, Sky sky, double lat, double lon,
            boolean horizonBand) {
        // Point on the unit sphere, scaled by RADIUS when written.
        double clat = Math.cos(lat);
        float x = (float) (clat * Math.cos(lon));
        float y = (float) Math.sin(lat);
        float z = (float) (clat * Math.sin(lon));
        // Maps latitude to -1 at the bottom pole, 0 at the horizon and 1 at the top.
        float elevation = (float) (lat / (Math.PI / 2.0));

        float[] color;
        if (elevation >= 0.0F) {
            // The horizon weight (1 - e)^2.2 drops fast with height: at e = 0.5 it is about 0.22,
            // so most of the upper sky is near the zenith colour.
            color = mix(sky.zenith(), sky.horizon(), (float) Math.pow(1.0F - elevation, 2.2F));
        } else {
            // Below the horizon the colour darkens by up to 35 percent, reaching the full amount
            // at elevation -1/3.
            float depth = Math.min(1.0F, -elevation * 3.0F);
            color = scale(sky.horizon(), 1.0F - depth * 0.35F);
        }

        // Cosine of the angle between this vertex and the sun direction, clamped at 0 for the far
        // side. Power 6 gives a wide halo, power 48 a tight core; the halo rides on glow, so it
        // shows only around twilight, while the core also adds a fixed near-white tint scaled by
        // daylight.
        float toSun = Math.max(0.0F, (float) (x * sky.sun().f_82479_ + y * sky.sun().f_82480_ + z * sky.sun().f_82481_));
        float halo = (float) Math.pow(toSun, 6.0) * (1.0F - Math.min(1.0F, Math.abs(elevation)) * 0.6F);
        float core = (float) Math.pow(toSun, 48.0) * sky.daylight() * 0.35F;
        color = add(color, scale(sky.glow(), halo + core));
        color = add(color, scale(new float[]{1.0F, 0.96F, 0.88F}, (float) Math.pow(toSun, 48.0) * sky.daylight() * 0.25F));

        float alpha = 1.0F;
        if (horizonBand) {
            // Alpha peaks at the horizon and reaches 0 at |elevation| 0.625. Example: elevation
            // 0.3 gives band 0.52, squared about 0.27, before the daylight and air factors.
            float band = 1.0F - Math.min(1.0F, Math.abs(elevation) * 1.6F);
            alpha = 0.55F * band * band * (0.35F + 0.65F * sky.daylight()) * (0.4F + 0.6F * sky.air());
        }
        // The adds above can push channels past 1, so each is clamped.
        buffer.m_252986_(pos, x * RADIUS, y * RADIUS, z * RADIUS).m_85950_(clamp(color[0]), clamp(color[1]), clamp(color[2]), alpha).m_5752_();
    }

    // ---- Stars ------------------------------------------------------------------------------

    private static VertexBuffer stars;

    /**
     * Skips drawing when stars have faded to 1 percent or less; the mesh is built lazily on first
     * use.
     */
    private static void drawStars(PoseStack pose, Matrix4f projection, Sky sky) {
        if (sky.stars() <= 0.01F) {
            return;
        }
        if (stars == null) {
            stars = buildStars();
        }
        pose.m_85836_();
        try {
            // The same yaw and tilt as the sun, then a turn by spin, so the field moves with the
            // time of day.
            orientPose(pose, sky);
            pose.m_252781_(Axis.f_252403_.m_252977_(sky.spin()));
            ShaderInstance shader = GameRenderer.m_172811_();
            // Additive blending, with the star brightness carried by the shader colour's alpha.
            ChampionsBlend.additiveSeparate(() -> shader);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, sky.stars());
            stars.m_85921_();
            stars.m_253207_(pose.m_85850_().m_252922_(), projection, shader);
            VertexBuffer.m_85931_();
        } finally {
            // Runs even if a draw fails, so later layers start with white colour, the default
            // blend and a balanced pose stack.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();
            pose.m_85849_();
        }
    }

    private static VertexBuffer buildStars() {
        // A fixed seed, so every planet shares the same star field.
        Random random = new Random(0x5EED5EEDL);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // 1800 tries; near-zero directions are skipped, so the count can be slightly lower.
        int count = 1800;
        for (int i = 0; i < count; i++) {
            // Three Gaussian components, once normalised, give directions spread evenly over the
            // sphere.
            Vec3 direction = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            if (direction.m_82556_() < 1.0E-4) {
                continue;
            }
            direction = direction.m_82541_();
            float size = 0.12F + random.nextFloat() * 0.34F;
            // Brightness from 0.3^2.4 (about 0.056) up to 1, skewed toward dim stars.
            float brightness = (float) Math.pow(0.30F + random.nextFloat() * 0.70F, 2.4F);
            float warm = random.nextFloat();
            // warm shifts red up by up to 18 percent and blue down by up to 20 percent.
            float red = brightness * (0.82F + 0.18F * warm);
            float green = brightness * (0.90F);
            float blue = brightness * (1.00F - 0.20F * warm);
            Vec3 center = direction.m_82490_(98.0);
            // The reference axis is switched when the direction is nearly vertical, so the cross
            // product never collapses to zero.
            Vec3 right = direction.m_82537_(Math.abs(direction.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(size);
            Vec3 up = direction.m_82537_(right).m_82541_().m_82490_(size);
            // Corners sit at center plus or minus right plus or minus up, so each star is 2 x size
            // wide: 0.24 to 0.92.
            quad(buffer, center, right, up, red, green, blue, 1.0F);
        }
        // Uploaded once to a static buffer; the BufferBuilder contents are not kept.
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(buffer.m_231175_());
        VertexBuffer.m_85931_();
        return vbo;
    }

    // ---- Sun --------------------------------------------------------------------------------

    private static void drawSun(PoseStack pose, Matrix4f projection, Sky sky) {
        // The sun is hidden only when well below the horizon, so its glow still shows during dusk.
        if (sky.sun().f_82480_ < -0.22) {
            return;
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        // SRC_ALPHA, ONE, ONE, ONE_MINUS_SRC_ALPHA: additive colour, regular alpha
        RenderSystem.blendFuncSeparate(770, 1, 1, 771);
        // Twilight moves the colour up to 80 percent toward orange.
        float[] warmth = mix(new float[]{1.0F, 0.95F, 0.86F}, new float[]{1.0F, 0.60F, 0.34F}, sky.twilight() * 0.8F);
        // Fades from 0 at sun height -0.22 to 1 at 0.02.
        float visible = smooth(-0.22F, 0.02F, (float) sky.sun().f_82480_);
        Vec3 center = sky.sun().m_82490_(96.0);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Four discs facing along the sun direction: a wide faint glow scaled by air, a middle
        // glow, a solid near-white core, and a slightly wider warm disc whose rim fades to 0 to
        // soften the core's edge.
        fan(matrix, center, sky.sun(), 34.0F, warmth, 0.16F * (0.4F + 0.6F * sky.air()) * visible, 0.0F);
        fan(matrix, center, sky.sun(), 11.0F, warmth, 0.42F * visible, 0.0F);
        fan(matrix, center, sky.sun(), 3.4F, new float[]{1.0F, 0.99F, 0.95F}, visible, visible);
        fan(matrix, center, sky.sun(), 4.1F, warmth, visible, 0.0F);
        RenderSystem.defaultBlendFunc();
    }

    // ---- Companion bodies (moons / giants in the sky) ---------------------------------------

    /** A celestial companion visible in the firmament, derived deterministically from the seed. */
    private record Companion(PlanetVisualDefinition visual, CosmosBodyKind kind,
            float azimuth, float elevation, float size, float tiltWith) {}

    private static void drawCompanions(PoseStack pose, Matrix4f projection, Sky sky,
            PlanetVisualDefinition visual, long seed, double time) {
        // The companions are rebuilt from the seed each frame and come out the same each time.
        for (Companion body : companions(seed)) {
            // Place the body in the sky; bodies with a non-zero tiltWith drift with the star field.
            Vec3 direction = orient(fromAngles(body.azimuth(), body.elevation()),
                    sky.tilt() * body.tiltWith(),
                    sky.yaw() + sky.spin() * body.tiltWith() * 0.25F);
            pose.m_85836_();
            try {
                // The pose is moved 90 units out, so the body renderers draw around the origin.
                Vec3 at = direction.m_82490_(90.0);
                pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                // The ring is drawn in its own push/pop; the state reset after it puts the sky
                // pipeline back before the body is drawn.
                if (body.kind() == CosmosBodyKind.RINGED_PLANET) {
                    pose.m_85836_();
                    ChampionsCosmosClientRenderer.drawSkyRing(pose, projection, body.visual(), body.size());
                    pose.m_85849_();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableDepthTest();
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                }
                boolean drawn = ChampionsCosmosClientRenderer.drawSkyBody(pose, projection, body.visual(), body.kind(),
                        body.size(), sky.sun(), time);
                // Restore the skybox state so the next companion starts from a known pipeline state.
                RenderSystem.depthMask(false);
                RenderSystem.disableDepthTest();
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Fallback disc centred at the translated origin, facing along the direction, at
                // alpha 0.92 across its whole face.
                if (!drawn) {
                    // Fallback: a flat disc in the body's base colour.
                    RenderSystem.setShader(GameRenderer::m_172811_);
                    PlanetVisualDefinition.Color base = body.visual().baseColor();
                    fan(new Matrix4f(pose.m_85850_().m_252922_()), Vec3.f_82478_, direction, body.size(),
                            new float[]{base.red(), base.green(), base.blue()}, 0.92F, 0.92F);
                }
            } finally {
                pose.m_85849_();
            }
        }
    }

    /**
     * A different seed mix from sky(), so these draws do not follow the tilt and yaw values. The
     * order of random calls fixes every world's companions; reordering them changes them all. A
     * giant (ringed half the time, azimuth 0 to 360, elevation 18 to 48, size 9 to 15) is always
     * present, and with 55 percent odds a moon is added (elevation 30 to 70, size 2.4 to 4.8).
     */
    private static Companion[] companions(long seed) {
        Random random = new Random(seed ^ 0xC0FFEE11L);
        boolean ringed = random.nextFloat() < 0.5F;
        Companion giant = new Companion(
                PlanetVisualGenerator.generate(random.nextLong(), PlanetVisualArchetype.GAS_GIANT, 1),
                ringed ? CosmosBodyKind.RINGED_PLANET : CosmosBodyKind.GAS_GIANT,
                random.nextFloat() * 360.0F,
                18.0F + random.nextFloat() * 30.0F,
                9.0F + random.nextFloat() * 6.0F,
                0.0F);
        // With 45 percent odds only the giant is returned.
        if (random.nextFloat() < 0.45F) {
            return new Companion[]{giant};
        }
        PlanetVisualArchetype[] moonTypes = {PlanetVisualArchetype.LUNAR, PlanetVisualArchetype.BARREN,
                PlanetVisualArchetype.CRYSTALLINE};
        Companion moon = new Companion(
                PlanetVisualGenerator.generate(random.nextLong(), moonTypes[random.nextInt(moonTypes.length)], 1),
                CosmosBodyKind.MOON,
                random.nextFloat() * 360.0F,
                30.0F + random.nextFloat() * 40.0F,
                2.4F + random.nextFloat() * 2.4F,
                1.0F);
        return new Companion[]{giant, moon};
    }

    // ---- Clouds -----------------------------------------------------------------------------

    private static void drawClouds(PoseStack pose, Matrix4f projection, Sky sky, PlanetVisualDefinition visual,
            ResourceLocation texture, float rotation) {
        // A null texture means no cloud layer.
        if (texture == null) {
            return;
        }
        // Example: coverage 0.5 gives 0.31 at full day and 0.093 at night.
        float alpha = (0.16F + 0.3F * visual.cloudCoverage()) * (0.3F + 0.7F * sky.daylight());
        if (alpha <= 0.01F) {
            return;
        }
        pose.m_85836_();
        try {
            // Rotated by the caller's cloud rotation, then scaled to a 94-unit shell.
            pose.m_252781_(Axis.f_252436_.m_252977_(rotation));
            pose.m_85841_(94.0F, 94.0F, 94.0F);
            // Uses a shader that samples texture unit 0, which is bound to the cloud texture just
            // below.
            ShaderInstance shader = GameRenderer.m_172814_();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, texture);
            // The horizon colour moved 30 percent toward white at night and 70 percent at full
            // day.
            float[] tint = mix(sky.horizon(), new float[]{1.0F, 1.0F, 1.0F}, 0.3F + 0.4F * sky.daylight());
            RenderSystem.setShaderColor(tint[0], tint[1], tint[2], alpha);
            // A shared mesh from CosmosMeshCache is drawn with the current pose and projection.
            VertexBuffer mesh = CosmosMeshCache.skybox();
            mesh.m_85921_();
            mesh.m_253207_(pose.m_85850_().m_252922_(), projection, shader);
            VertexBuffer.m_85931_();
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
        }
    }

    // ---- Geometry helpers -------------------------------------------------------------------

    private static void fan(Matrix4f matrix, Vec3 center, Vec3 normal, float radius, float[] color,
            float centerAlpha, float rimAlpha) {
        // A zero normal falls back to +z, so the basis below is always defined.
        Vec3 forward = normal.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : normal.m_82541_();
        // The same degenerate-axis guard as in buildStars.
        Vec3 right = forward.m_82537_(Math.abs(forward.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // 32 separate triangles (96 vertices) around the centre; alpha blends from centerAlpha to
        // rimAlpha across each one.
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            Vec3 p0 = center.m_82549_(right.m_82490_(Math.cos(a0) * radius)).m_82549_(up.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            buffer.m_252986_(matrix, (float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_).m_85950_(color[0], color[1], color[2], centerAlpha).m_5752_();
            buffer.m_252986_(matrix, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
            buffer.m_252986_(matrix, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Writes the four corners in order around the square for QUADS mode; positions are not
     * transformed here.
     */
    private static void quad(BufferBuilder buffer, Vec3 center, Vec3 right, Vec3 up, float r, float g, float b, float a) {
        Vec3[] corners = {center.m_82546_(right).m_82546_(up), center.m_82549_(right).m_82546_(up),
                center.m_82549_(right).m_82549_(up), center.m_82546_(right).m_82549_(up)};
        for (Vec3 corner : corners) {
            buffer.m_5483_(corner.f_82479_, corner.f_82480_, corner.f_82481_).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Yaw is applied first, then tilt, following the pose stack's multiplication order.
     */
    private static void orientPose(PoseStack pose, Sky sky) {
        pose.m_252781_(Axis.f_252436_.m_252977_(sky.yaw()));
        pose.m_252781_(Axis.f_252529_.m_252977_(sky.tilt()));
    }

    /**
     * Rotates about X by the tilt, then about Y by the yaw. Example: (1, 0, 0) with yaw 90 becomes
     * (0, 0, -1) whatever the tilt.
     */
    private static Vec3 orient(Vec3 direction, float tiltDegrees, float yawDegrees) {
        double pitch = Math.toRadians(tiltDegrees);
        double yaw = Math.toRadians(yawDegrees);
        double y = direction.f_82480_ * Math.cos(pitch) - direction.f_82481_ * Math.sin(pitch);
        double z = direction.f_82480_ * Math.sin(pitch) + direction.f_82481_ * Math.cos(pitch);
        double x = direction.f_82479_ * Math.cos(yaw) + z * Math.sin(yaw);
        z = -direction.f_82479_ * Math.sin(yaw) + z * Math.cos(yaw);
        return new Vec3(x, y, z);
    }

    /**
     * Azimuth is measured from +x toward +z and elevation up from that plane. Example: elevation
     * 90 gives (0, 1, 0).
     */
    private static Vec3 fromAngles(float azimuthDegrees, float elevationDegrees) {
        double azimuth = Math.toRadians(azimuthDegrees);
        double elevation = Math.toRadians(elevationDegrees);
        return new Vec3(Math.cos(azimuth) * Math.cos(elevation), Math.sin(elevation),
                Math.sin(azimuth) * Math.cos(elevation));
    }

    /**
     * Hermite smoothstep; edge0 and edge1 must differ, and the input is clamped to 0..1 first.
     */
    private static float smooth(float edge0, float edge1, float value) {
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value) {
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /**
     * Linear blend of RGB: t 0 gives a, t 1 gives b; t is not clamped.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Returns a new array, so shared Sky arrays are never changed.
     */
    private static float[] scale(float[] a, float s) {
        return new float[]{a[0] * s, a[1] * s, a[2] * s};
    }

    /**
     * Returns a new array; the results are not clamped.
     */
    private static float[] add(float[] a, float[] b) {
        return new float[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }
}
