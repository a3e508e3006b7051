/*
 * Draws the client-side look of space dimensions: a fixed sky of stars and nebulae baked once into
 * static GPU buffers, a wrapping field of dust around the camera that stretches into streaks with
 * camera speed, and screen overlays for a sun lens flare, a solar heat border, a speed veil and a
 * detonation flash. Forge render-level events drive it: AFTER_SKY works out where the flare should
 * be, AFTER_TRANSLUCENT_BLOCKS samples camera velocity and draws dust, and AFTER_LEVEL draws the
 * overlays unless a shader pack is in use, in which case the GUI pre-render event draws them
 * instead. The passes share state through static fields: the dust pass updates velocity for the
 * veil, the flare position and target set at AFTER_SKY are eased during the overlay pass, and
 * reportFlash stores a flash that the next overlay pass uses and then resets. The sky, dust and
 * overlay passes each read the GL blend settings first and restore them in a finally block.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.SolarExposure;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;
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

/** Client-only sky layers, space dust, sun flare and screen effects for space dimensions. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SpaceAmbience {

    // Cold white-hot detonation tint.
    private static final float[] DETONATION = {1.0F, 0.95F, 0.86F};

    // Radius of the sphere the sky layers are built on.
    private static final float SKY = 96F;

    // Particle pool tiles a cube around the camera, wrapping so it never needs respawning.
    private static final int DUST = 720;
    /**
     * Dust coordinates are drawn from [0, CELL) on each axis, and wrap folds each one into [-36,
     * 36) around the camera, so the 720 motes fill a 72-block cube that moves with the viewer.
     */
    private static final float CELL = 72F;

    /**
     * A null faintStars is the signal that the sky has not been built. renderSkyLayers builds it
     * on demand, and clear closes all four buffers and sets them back to null.
     */
    private static VertexBuffer faintStars;
    private static VertexBuffer brightA;
    private static VertexBuffer brightB;
    private static VertexBuffer nebulae;

    /**
     * Packed x, y, z triples, DUST * 3 = 2160 floats. The array is created lazily from a fixed
     * seed, so the dust pattern is the same every time it is built.
     */
    private static float[] dust;

    /**
     * lastCamera and lastFrameNanos hold the previous dust-pass sample. While lastFrameNanos is 0,
     * trackVelocity only records a sample and does not compute a speed.
     */
    private static Vec3 lastCamera;
    private static long lastFrameNanos;
    /**
     * Smoothed camera velocity in blocks per 50 ms, since trackVelocity divides elapsed
     * nanoseconds by 50,000,000. The dust streaks and the speed veil both read it.
     */
    private static Vec3 velocity = Vec3.f_82478_;
    /**
     * flareX and flareY are normalized device coordinates in roughly [-1.35, 1.35].
     * drawScreenEffects converts them to pixels.
     */
    private static float flareX;
    private static float flareY;
    /**
     * flareStrength eases toward flareTarget once per overlay frame. flareNanos is the time of the
     * last overlay frame, and 0 means no frame has run yet, so dt starts at 0.
     */
    private static float flareStrength;
    private static float flareTarget;
    private static long flareNanos;
    // Solar heat eases toward the computed target.
    private static float solarHeat;

    /**
     * Holds the strongest flash reported since the last overlay frame, capped at 1.
     * drawScreenEffects reads it and resets it to 0, so each report shows for a single frame.
     */
    private static float detonationFlash;

    /** Records a detonation flash to be washed over the screen on the next frame. */
    public static void reportFlash(float strength) {
        // NaN and infinite strengths are ignored. Several reports within one frame keep the
        // strongest instead of adding up, and a negative strength cannot lower the stored value.
        if (Float.isFinite(strength)) {
            detonationFlash = Math.max(detonationFlash, Math.min(1F, strength));
        }
    }

    private SpaceAmbience() {
    }

    private static boolean inSpace(Minecraft mc) {
        // True only when f_91073_ is non-null and its m_104583_ result is a ChampionsSpaceEffects.
        // Both event handlers use this to skip every other dimension.
        return mc.f_91073_ != null && mc.f_91073_.m_104583_() instanceof ChampionsSpaceEffects;
    }

    /** Closes the GPU buffers; they are rebuilt on next use. */
    public static void clear() {
        // Once faintStars is null again, the next renderSkyLayers call rebuilds all four layers.
        // The build uses a fixed seed, so the rebuilt sky is identical.
        VertexBuffer[] buffers = {faintStars, brightA, brightB, nebulae};
        for (VertexBuffer vb : buffers) {
            if (vb != null) {
                vb.close();
            }
        }
        faintStars = brightA = brightB = nebulae = null;
    }

    public static void renderSkyLayers(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // This method does not call inSpace, so it relies on its caller to decide where the sky is
        // drawn. It only skips when f_91073_ is missing or during the shader-pack shadow pass.
        if (mc.f_91073_ == null || IrisCompat.isRenderingShadowPass()) {
            return;
        }
        // Checking faintStars alone is enough, because build assigns all four buffers in the same
        // call.
        if (faintStars == null) {
            build();
        }

        // The value is the m_46467_ count plus partialTick, divided by 20. For example, the nebula
        // pulse with rate 0.21 repeats every 2π/0.21 ≈ 30 of these units.
        double time = (mc.f_91073_.m_46467_() + partialTick) / 20.0D;
        int blendSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        try {
            RenderSystem.enableBlend();
            // Colour blending is additive (source alpha, one), so overlapping stars and nebula
            // fans brighten instead of covering each other. The alpha channel uses ordinary
            // over-blending.
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The shader is looked up once so that all four draws and the lambda given to
            // setShader use the same instance.
            ShaderInstance shader = GameRenderer.m_172811_();
            RenderSystem.setShader(() -> shader);

            // Each layer pulses at its own rate through the shader color alpha.
            draw(nebulae, poseStack, projectionMatrix, shader, 0.85F + 0.15F * (float) Math.sin(time * 0.21));
            draw(faintStars, poseStack, projectionMatrix, shader, 1.0F);
            // The twinkle alpha swings between 0.4 and 1.0. brightB uses a different rate and a
            // 2.1 phase offset, so the two groups rarely peak together.
            draw(brightA, poseStack, projectionMatrix, shader, 0.70F + 0.30F * (float) Math.sin(time * 1.7));
            draw(brightB, poseStack, projectionMatrix, shader, 0.70F + 0.30F * (float) Math.sin(time * 1.3 + 2.1));
        } finally {
            // The shader colour must be reset to opaque white, because the alpha from draw would
            // otherwise tint everything drawn later in the frame.
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.blendFuncSeparate(blendSrc, blendDst, blendSrcAlpha, blendDstAlpha);
            if (blendEnabled) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Sets the per-layer alpha through the shader colour, which multiplies the baked vertex alpha.
     * It then binds the buffer, draws it with the current pose and projection, and unbinds it. A
     * layer that was never built is skipped.
     */
    private static void draw(VertexBuffer buffer, PoseStack poseStack, Matrix4f projectionMatrix, ShaderInstance shader, float alpha) {
        if (buffer == null) {
            return;
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        buffer.m_85921_();
        buffer.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, shader);
        VertexBuffer.m_85931_();
    }

    private static void build() {
        // Every layer draws from this single seeded Random in sequence. Changing a star count or
        // the order of the calls reshuffles every later layer, not just the one that was edited.
        Random rng = new Random(3227131109L);

        // Faint field: partly flattened toward the horizontal band, each star tinted warm or cool.
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int faint = 2600;
        for (int i = 0; i < faint; i++) {
            Vec3 dir = randomDirection(rng);
            // Stars with |y| above 0.35 have a 45% chance to have y multiplied by 0.3 and are then
            // rescaled to unit length. For example, (0, 0.8, 0.6) becomes about (0, 0.37, 0.93),
            // which pulls stars toward a horizontal band.
            if (Math.abs(dir.f_82480_) > 0.35 && rng.nextFloat() < 0.45F) {
                dir = new Vec3(dir.f_82479_, dir.f_82480_ * 0.3, dir.f_82481_).m_82541_();
            }
            // Each quad has a half-size of 0.06 to 0.22 and a brightness of 0.25 to 0.8. With warm
            // = 1 the colour is (b, 0.88b, 0.75b), and with warm = 0 it is (0.8b, 0.88b, b).
            float size = 0.06F + rng.nextFloat() * 0.16F;
            float b = 0.25F + rng.nextFloat() * 0.55F;
            float warm = rng.nextFloat();
            float tint = 0.8F + 0.2F * warm;
            billboard(bb, dir.m_82490_(SKY), dir, size, b * tint, b * 0.88F, b * (1.0F - 0.25F * warm), 0.9F);
        }
        // Each layer is uploaded before m_166779_ starts the next one on the builder from the same
        // Tesselator.
        faintStars = upload(bb);

        // Two twinkle groups pulsing out of phase.
        brightA = upload(brightStars(rng));
        // Both groups take their stars from the same Random one after the other, so brightB gets a
        // different set of 40 stars from brightA.
        brightB = upload(brightStars(rng));

        // Faint nebulae just inside the star sphere.
        bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        float[][] palette = {
                {0.12F, 0.55F, 0.50F},
                {0.15F, 0.45F, 0.70F},
                {0.20F, 0.62F, 0.55F},
                {0.10F, 0.35F, 0.62F},
        };
        // Seven clouds, each with a radius from 22 to 48 and a colour picked at random from the
        // four-entry palette.
        for (int i = 0; i < 7; i++) {
            Vec3 dir = randomDirection(rng);
            float[] color = palette[rng.nextInt(palette.length)];
            float radius = 22F + rng.nextFloat() * 26F;
            Vec3 center = dir.m_82490_(SKY * 0.99F);
            // Three overlapping fans offset sideways read as one soft cloud.
            for (int k = 0; k < 3; k++) {
                Vec3 offset = randomDirection(rng).m_82490_(radius * 0.25F);
                // The three fans use alpha 0.030, 0.044 and 0.058 at radii of 1.0, 0.72 and 0.44
                // times radius. The smaller inner fans stack brighter toward the middle, and each
                // fan fades to alpha 0 at its rim.
                float alpha = 0.030F + k * 0.014F;
                fan(bb, center.m_82549_(offset), dir, radius * (1.0F - k * 0.28F), color, alpha, 0.0F);
            }
        }
        nebulae = upload(bb);
    }

    /**
     * Builds one twinkle group of 40 stars into a fresh TRIANGLES builder and returns it without
     * uploading; the caller passes it to upload. Each star is two 20-segment fans and two spikes
     * of two triangles each, which makes 44 triangles.
     */
    private static BufferBuilder brightStars(Random rng) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < 40; i++) {
            Vec3 dir = randomDirection(rng);
            Vec3 center = dir.m_82490_(SKY * 0.985F);
            float warm = rng.nextFloat();
            // warm = 1 gives the tint (1.0, 0.9, 0.7) and warm = 0 gives (0.85, 0.9, 1.0), so
            // colours range from bluish to yellowish.
            float[] tint = {0.85F + 0.15F * warm, 0.9F, 1.0F - 0.3F * warm};
            float coreSize = 0.25F + rng.nextFloat() * 0.30F;
            // Soft bloom, a tiny white-hot core, and two cross spikes.
            fan(bb, center, dir, coreSize * 3.2F, tint, 0.35F, 0.0F);
            fan(bb, center, dir, coreSize, new float[]{1F, 1F, 1F}, 1.0F, 0.2F);
            Vec3 right = perpendicular(dir);
            Vec3 up = dir.m_82537_(right).m_82541_();
            // Each arm extends 6 to 12 core sizes from the centre. The second spike runs along the
            // up axis at 80% of that length, and both have a half-width of 0.12 core sizes.
            float arm = coreSize * (6.0F + rng.nextFloat() * 6.0F);
            spike(bb, center, right, up, arm, coreSize * 0.12F, tint);
            spike(bb, center, up, right, arm * 0.8F, coreSize * 0.12F, tint);
        }
        return bb;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The handler runs once for every render stage, and each of the three stage checks is
        // independent. Any other stage falls through without drawing.
        Minecraft mc = Minecraft.m_91087_();
        if (!inSpace(mc) || mc.f_91074_ == null || IrisCompat.isRenderingShadowPass()) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            captureFlare(event, mc);
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            renderDust(event, mc);
        }
        // When a shader pack is in use, onRenderGui draws the overlays instead, so they are drawn
        // by only one of the two paths in a frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && !IrisCompat.isShaderPackInUse()) {
            drawScreenEffectsInWorld(mc);
        }
    }

    /**
     * Elapsed time is measured in 50 ms units with a floor of 0.001, so a zero-length frame cannot
     * divide by zero. For example, moving 0.5 blocks in a 16.7 ms frame gives dt ≈ 0.333 and an
     * instant speed of 1.5.
     */
    private static void trackVelocity(Vec3 camera) {
        long now = System.nanoTime();
        if (lastCamera != null && lastFrameNanos != 0L) {
            double dt = Math.max(0.001, (now - lastFrameNanos) / 50_000_000.0);
            Vec3 instant = camera.m_82546_(lastCamera).m_82490_(1.0D / dt);
            // A teleport frame is not motion: discard it rather than wake the speed cue.
            if (instant.m_82556_() > 400.0D) {
                instant = Vec3.f_82478_;
            }
            // Each frame blends the new sample into velocity with weight 0.2, which smooths out
            // frame-to-frame jitter.
            velocity = velocity.m_165921_(instant, 0.2D);
        }
        lastCamera = camera;
        lastFrameNanos = now;
    }

    private static void renderDust(RenderLevelStageEvent event, Minecraft mc) {
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        Vec3 camera = event.getCamera().m_90583_();
        // The velocity is tracked before the MINIMAL return, so the speed veil keeps working even
        // when dust is turned off.
        trackVelocity(camera);
        if (status == ParticleStatus.MINIMAL) {
            return;
        }
        if (dust == null) {
            Random rng = new Random(0xD057L);
            dust = new float[DUST * 3];
            for (int i = 0; i < dust.length; i++) {
                dust[i] = rng.nextFloat() * CELL;
            }
        }

        // The DECREASED particle setting draws only the first 360 motes. The array still holds all
        // 720.
        int count = status == ParticleStatus.DECREASED ? DUST / 2 : DUST;
        double speed = velocity.m_82553_();
        // backward points against the velocity, with length min(22, speed × 3.2). For example,
        // speed 2 gives 6.4 and speed 10 hits the cap of 22. Below a speed of 0.001 it is zero,
        // which avoids dividing by zero.
        Vec3 backward = speed < 0.001 ? Vec3.f_82478_ : velocity.m_82490_(-(Math.min(22.0D, speed * 3.2D)) / speed);
        // stretch is 0 up to a speed of 0.4 and reaches 1 at 3.4. Speed 2 gives 0.533, so the tail
        // sits about 6.4 × 0.533 ≈ 3.4 blocks behind each mote.
        float stretch = (float) Mth.m_14008_((speed - 0.4D) / 3.0D, 0.0D, 1.0D);
        float half = CELL * 0.5F;
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();

        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWriteMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int blendSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            ChampionsBlend.additiveSeparate(GameRenderer::m_172811_);
            // With depth writes off, the many overlapping translucent quads cannot hide each
            // other, but they are still tested against terrain.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // Dust stays hidden behind terrain.
            RenderSystem.enableDepthTest();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int i = 0; i < count; i++) {
                // Each mote's offset from the camera is folded into [-36, 36). When the camera
                // moves far enough that a mote crosses one face of the cube, it reappears on the
                // opposite face.
                float ox = wrap(dust[i * 3] - camera.f_82479_, half);
                float oy = wrap(dust[i * 3 + 1] - camera.f_82480_, half);
                float oz = wrap(dust[i * 3 + 2] - camera.f_82481_, half);
                float dist = Mth.m_14116_(ox * ox + oy * oy + oz * oz);
                // The fade is 0 within 1.5 blocks of the camera, full from 6 to 25.2 blocks (0.7 ×
                // 36), and back to 0 at 36. This hides the jump when a mote wraps at the cube
                // edge.
                float fade = smooth(1.5F, 6.0F, dist) * (1.0F - smooth(half * 0.7F, half, dist));
                if (fade <= 0.02F) {
                    continue;
                }
                Vec3 center = new Vec3(ox, oy, oz);
                Vec3 view = center.m_82541_();
                if (stretch > 0.02F) {
                    // Velocity streak: a ribbon bright at the head, fading out toward the tail.
                    Vec3 tail = center.m_82549_(backward.m_82490_(stretch));
                    // The side vector is the cross product of the streak direction and the view
                    // direction. When the camera moves straight toward or away from a mote these
                    // are parallel, the cross product vanishes, and perpendicular supplies an axis
                    // instead.
                    Vec3 side = backward.m_82537_(view);
                    if (side.m_82556_() < 1.0E-6D) {
                        side = perpendicular(view);
                    }
                    // The ribbon's half-width is 0.035 blocks. The head alpha runs from 0.35 to
                    // 0.7 times the fade as stretch grows, and the tail vertices have alpha 0.
                    side = side.m_82541_().m_82490_(0.035D);
                    float head = fade * (0.35F + 0.35F * stretch);
                    vertex(bb, matrix, center.m_82549_(side), 0.8F, 0.9F, 1.0F, head);
                    vertex(bb, matrix, center.m_82546_(side), 0.8F, 0.9F, 1.0F, head);
                    vertex(bb, matrix, tail.m_82546_(side), 0.6F, 0.75F, 1.0F, 0.0F);
                    vertex(bb, matrix, tail.m_82549_(side), 0.6F, 0.75F, 1.0F, 0.0F);
                } else {
                    // A still mote is a quad 0.09 blocks across that faces the camera, at 32% of
                    // its fade.
                    Vec3 right = perpendicular(view).m_82490_(0.045D);
                    Vec3 up = view.m_82537_(right).m_82541_().m_82490_(0.045D);
                    float alpha = fade * 0.32F;
                    vertex(bb, matrix, center.m_82546_(right).m_82546_(up), 0.85F, 0.9F, 1.0F, alpha);
                    vertex(bb, matrix, center.m_82549_(right).m_82546_(up), 0.85F, 0.9F, 1.0F, alpha);
                    vertex(bb, matrix, center.m_82549_(right).m_82549_(up), 0.85F, 0.9F, 1.0F, alpha);
                    vertex(bb, matrix, center.m_82546_(right).m_82549_(up), 0.85F, 0.9F, 1.0F, alpha);
                }
            }
            // All visible motes go out in a single draw call.
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            RenderSystem.blendFuncSeparate(blendSrc, blendDst, blendSrcAlpha, blendDstAlpha);
            RenderSystem.depthMask(depthWriteMask);
            if (cullEnabled) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (blendEnabled) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Sets flareTarget and the flare's screen position from the cosmos snapshot. Only the first
     * STAR in the list that is neither removed nor DESTROYED counts as the sun.
     */
    private static void captureFlare(RenderLevelStageEvent event, Minecraft mc) {
        // No sun alive = no flare: the target drops to zero and the strength eases after it.
        flareTarget = 0.0F;
        List<CosmosBodyStateS2C> bodies = ChampionsCosmosClientState.snapshot();
        CosmosBodyStateS2C sun = null;
        for (CosmosBodyStateS2C body : bodies) {
            if (!body.remove() && body.kind() == CosmosBodyKind.STAR
                    && body.state() != CosmosBodyState.DESTROYED) {
                sun = body;
                break;
            }
        }
        if (sun == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 toSun = new Vec3(sun.x(), sun.y(), sun.z()).m_82546_(camera);
        double distance = toSun.m_82553_();
        // From within 1.05 sun radii of the centre, no flare is drawn.
        if (distance <= sun.radius() * 1.05D) {
            return;
        }
        Vec3 direction = toSun.m_82490_(1.0D / distance);

        // Bodies between the camera and the sun dim the flare by how much of the sun's disc they cover.
        double discAngle = Math.asin(Math.min(1.0D, sun.radius() / distance));
        float transmission = 1.0F;
        for (CosmosBodyStateS2C body : bodies) {
            if (body == sun || body.remove() || body.state() == CosmosBodyState.DESTROYED) {
                continue;
            }
            Vec3 span = new Vec3(body.x(), body.y(), body.z()).m_82546_(camera);
            // along is the body's distance along the line to the sun. Only bodies that lie between
            // the camera and the sun can dim the flare.
            double along = span.m_82526_(direction);
            if (along <= 0.0D || along >= distance) {
                continue; // behind the camera or beyond the sun
            }
            double center = span.m_82553_();
            if (center <= body.radius()) {
                return; // the camera is inside this body
            }
            double half = Math.asin(Math.min(1.0D, body.radius() / center));
            // half is the body's angular radius, and separation is the angle between the
            // directions to the body and to the sun. The argument is clamped to [-1, 1] so that
            // rounding cannot give NaN.
            double separation = Math.acos(Mth.m_14008_(along / center, -1.0D, 1.0D));
            if (separation >= half + discAngle) {
                continue;
            }
            // Overlap of the two discs decides how much daylight gets through.
            double overlap = (half + discAngle - separation) / (2.0D * Math.min(half, discAngle));
            // block is the ratio of the body's disc area to the sun's, capped at 1, so a small
            // body can only dim the flare by its share of the area. For example, half = 0.5 ×
            // discAngle gives block 0.25, so at least 75% of the light gets through.
            double block = Math.min(1.0D, (half * half) / (discAngle * discAngle));
            // Several occluders multiply together. Two bodies that each let half the light through
            // leave a transmission of 0.25.
            transmission *= (float) (1.0D - Mth.m_14008_(overlap, 0.0D, 1.0D) * block);
            if (transmission < 0.01F) {
                return;
            }
        }

        Vector4f clip = new Vector4f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_, 0.0F);
        // The sun rides the sky dome, so project its direction with camera rotation (not position).
        event.getPoseStack().m_85850_().m_252922_().transform(clip);
        clip.w = 1.0F;
        Vector4f projected = new Matrix4f(event.getProjectionMatrix()).transform(new Vector4f(clip.x, clip.y, clip.z, 1.0F));
        // A w of zero or below means the sun's direction is behind the camera, so it cannot be
        // projected onto the screen.
        if (projected.w <= 0.0F) {
            return;
        }
        float x = projected.x / projected.w;
        float y = projected.y / projected.w;
        // beyond is the larger of |x| and |y| in normalized device coordinates, so any value above
        // 1 lies off screen.
        float beyond = Math.max(Math.abs(x), Math.abs(y));
        if (!Float.isFinite(beyond) || !Float.isFinite(transmission) || beyond > 1.35F) {
            return;
        }
        flareX = x;
        flareY = y;
        // Fully on screen at 0.85, gone by 1.35 so no hard edge ever pops.
        flareTarget = transmission * (1.0F - smooth(0.85F, 1.35F, beyond));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!inSpace(mc) || mc.f_91066_.f_92062_ || !IrisCompat.isShaderPackInUse()) {
            return;
        }
        GuiGraphics guiGraphics = event.getGuiGraphics();
        drawScreenEffects(guiGraphics.m_280168_().m_85850_().m_252922_(), guiGraphics.m_280182_(), guiGraphics.m_280206_());
    }

    /**
     * Draws the overlays from the world-render path. It swaps in a pixel-space orthographic
     * projection and a reset model-view matrix, disables depth so the overlays cover the whole
     * scene, and restores all of these afterwards.
     */
    private static void drawScreenEffectsInWorld(Minecraft mc) {
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        Matrix4f previousProjection = RenderSystem.getProjectionMatrix();
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWriteMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Passing height as the bottom and 0 as the top makes y grow downward, which matches the
        // GUI coordinates used by the onRenderGui path. Both paths therefore share the pixel maths
        // in drawScreenEffects.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, width, height, 0.0F, -1000.0F, 1000.0F), VertexSorting.f_276633_);
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            drawScreenEffects(new Matrix4f(), width, height);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            RenderSystem.depthMask(depthWriteMask);
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
        }
    }

    /**
     * Eases the flare and solar heat toward their targets using the real time between overlay
     * frames, then layers the flash, veil, heat border and flare in that order. Because this is
     * the only consumer of detonationFlash, each reported flash lasts exactly one overlay frame.
     */
    private static void drawScreenEffects(Matrix4f matrix, int width, int height) {
        float detonation = detonationFlash;
        detonationFlash = 0.0F;

        long now = System.nanoTime();
        // dt is measured in seconds and capped at 0.1, so a long pause cannot make the flare jump.
        // On the first frame it is 0, which leaves the values unchanged.
        double dt = flareNanos == 0L ? 0.0D : Math.min(0.1D, (now - flareNanos) / 1_000_000_000.0D);
        flareNanos = now;
        if (!Float.isFinite(flareTarget)) {
            flareTarget = 0.0F;
        }
        if (!Float.isFinite(flareStrength)) {
            flareStrength = 0.0F;
        }
        if (!Float.isFinite(solarHeat)) {
            solarHeat = 0.0F;
        }
        // This is exponential easing with a 0.08 s time constant, because -expm1(-dt/τ) equals 1 -
        // e^(-dt/τ). At 60 fps the factor is about 0.188 per frame, and the result is about the
        // same at any frame rate.
        flareStrength += (flareTarget - flareStrength) * (float) -Math.expm1(-dt / 0.08D);
        // Snapping tiny residues to zero lets the strength test below switch the flare off cleanly
        // once the target is 0.
        if (flareStrength < 0.002F && flareTarget <= 0.0F) {
            flareStrength = 0.0F;
        }
        solarHeat = SolarExposure.approach(solarHeat, solarHeatTarget(), dt);
        if (solarHeat < 0.0005F) {
            solarHeat = 0.0F;
        }

        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int blendSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int blendDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            RenderSystem.setShader(GameRenderer::m_172811_);
            GameRenderer.m_172811_().m_173363_();
            RenderSystem.enableBlend();
            RenderSystem.disableCull();

            if (detonation > 0.01F) {
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                float alpha = ChampionsFlash.wash(detonation * 0.85F);
                if (alpha > 0.004F) {
                    screenQuadFull(matrix, width, height, DETONATION, alpha);
                }
            }

            // Dark veil fades in at high speed.
            float veil = (float) Mth.m_14008_((velocity.m_82553_() - 1.2D) / 5.0D, 0.0D, 1.0D);
            if (veil > 0.01F) {
                RenderSystem.defaultBlendFunc();
                // A radius of 0.62 times the screen diagonal, rather than 0.5, makes the darkest
                // part of the rim fall beyond the corners.
                screenFan(matrix, width * 0.5F, height * 0.5F, (float) Math.hypot(width, height) * 0.62F,
                        new float[]{0.0F, 0.02F, 0.05F}, 0.0F, 0.55F * veil);
            }

            // Solar proximity: a gold-orange field creeping in from every edge, at most ~28% alpha.
            if (solarHeat > 0.0F) {
                RenderSystem.defaultBlendFunc();
                // The border thickness is one fifth of the shorter screen side. For example, 1920
                // × 1080 gives 216 pixels.
                screenBorder(matrix, width, height, Math.min(width, height) / 5.0F,
                        new float[]{1.0F, 0.416F, 0.098F}, 0.282F * solarHeat);
            }

            if (flareStrength > 0.01F) {
                RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                // Converts normalized device coordinates to pixels with y flipped. flareY = 1 maps
                // to sy = 0, the top edge.
                float sx = (flareX * 0.5F + 0.5F) * width;
                float sy = (1.0F - (flareY * 0.5F + 0.5F)) * height;
                float cx = width * 0.5F;
                float cy = height * 0.5F;
                float s = flareStrength;
                float minSide = Math.min(width, height);

                // Wide warm halo, bright core, and an anisotropic horizontal streak: a lens, not dots.
                screenFan(matrix, sx, sy, minSide * 0.42F, new float[]{1.0F, 0.86F, 0.62F}, 0.22F * s, 0.0F);
                screenFan(matrix, sx, sy, minSide * 0.12F, new float[]{1.0F, 0.97F, 0.9F}, 0.45F * s, 0.0F);
                // The streak's half-length grows from 0.30 to 0.52 of the screen width as the
                // flare strength goes from 0 to 1.
                float streak = width * (0.30F + 0.22F * s);
                screenStreak(matrix, sx, sy, streak, minSide * 0.022F, new float[]{1.0F, 0.80F, 0.42F}, 0.30F * s);
                screenStreak(matrix, sx, sy, streak * 0.72F, minSide * 0.005F, new float[]{1.0F, 0.95F, 0.80F}, 0.55F * s);

                // Ghosts slide along the sun-center line.
                float[][] ghosts = {
                        {0.35F, 0.050F, 0.90F, 0.75F, 0.50F},
                        {0.70F, 0.025F, 0.60F, 1.00F, 0.75F},
                        {1.25F, 0.070F, 1.00F, 0.60F, 0.35F},
                        {1.60F, 0.035F, 0.50F, 0.85F, 1.00F},
                        {2.10F, 0.110F, 0.85F, 0.50F, 0.90F},
                };
                for (float[] g : ghosts) {
                    // g[0] places each ghost as a fraction of the way from the sun to the screen
                    // centre. Values above 1 land past the centre on the opposite side. For
                    // example, sun (100, 100), centre (960, 540) and g[0] = 2.1 gives gx = 1906.
                    // g[1] is the radius as a fraction of minSide, and g[2..4] is the colour.
                    float gx = sx + (cx - sx) * g[0];
                    float gy = sy + (cy - sy) * g[0];
                    screenFan(matrix, gx, gy, minSide * g[1], new float[]{g[2], g[3], g[4]}, 0.10F * s, 0.02F * s);
                }
            }
        } finally {
            GameRenderer.m_172811_().m_173362_();
            RenderSystem.blendFuncSeparate(blendSrc, blendDst, blendSrcAlpha, blendDstAlpha);
            if (blendEnabled) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cullEnabled) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }
    }

    /**
     * Unlike captureFlare, this finds the sun by its body id "dragonminez:sun" and ignores its
     * state. The distance is measured from the m_82399_ point of the player's m_20191_ to the
     * body's centre. The first matching body decides the result, and a non-finite intensity counts
     * as 0.
     */
    private static float solarHeatTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return 0.0F;
        }
        for (CosmosBodyStateS2C body : ChampionsCosmosClientState.snapshot()) {
            if (body.remove() || !"dragonminez:sun".equals(body.bodyId())) {
                continue;
            }
            double distance = mc.f_91074_.m_20191_().m_82399_()
                    .m_82554_(new Vec3(body.x(), body.y(), body.z()));
            float heat = (float) SolarExposure.intensity(distance, body.collisionRadius());
            return Float.isFinite(heat) ? heat : 0.0F;
        }
        return 0.0F;
    }

    /** Vignette-style border: three eased concentric bands fading toward the screen interior. */
    private static void screenBorder(Matrix4f matrix, float width, float height, float thickness,
                                     float[] color, float edgeAlpha) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The three bands run from the screen edge inward in thirds of the thickness.
        float[] fractions = {0.0F, 1.0F / 3.0F, 2.0F / 3.0F, 1.0F}; // outer -> inner
        for (int band = 0; band < 3; band++) {
            float od = fractions[band] * thickness;
            float id = fractions[band + 1] * thickness;
            // Quadratic falloff keeps the band seams invisible.
            float ao = edgeAlpha * (1.0F - fractions[band]) * (1.0F - fractions[band]);
            float ai = edgeAlpha * (1.0F - fractions[band + 1]) * (1.0F - fractions[band + 1]);
            // top, bottom, left, right bands as outer->inner frames
            band(bb, matrix, od, od, width - od, od, width - id, id, id, id, color, ao, ai);
            band(bb, matrix, od, height - od, width - od, height - od, width - id, height - id, id, height - id, color, ao, ai);
            band(bb, matrix, od, od, od, height - od, id, height - id, id, id, color, ao, ai);
            band(bb, matrix, width - od, od, width - od, height - od, width - id, height - id, width - id, id, color, ao, ai);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Emits one quad in the order outer start, outer end, inner end, inner start, so the caller's
     * points go around its perimeter without crossing.
     */
    private static void band(BufferBuilder bb, Matrix4f m,
                             float ox1, float oy1, float ox2, float oy2,
                             float ix1, float iy1, float ix2, float iy2,
                             float[] color, float oa, float ia) {
        bb.m_252986_(m, ox1, oy1, 0.0F).m_85950_(color[0], color[1], color[2], oa).m_5752_();
        bb.m_252986_(m, ox2, oy2, 0.0F).m_85950_(color[0], color[1], color[2], oa).m_5752_();
        bb.m_252986_(m, ix1, iy1, 0.0F).m_85950_(color[0], color[1], color[2], ia).m_5752_();
        bb.m_252986_(m, ix2, iy2, 0.0F).m_85950_(color[0], color[1], color[2], ia).m_5752_();
    }

    /**
     * Draws a filled 40-segment disc in pixel space and submits it right away as its own draw
     * call. The alpha goes from centreAlpha at the middle to rimAlpha at the edge.
     */
    private static void screenFan(Matrix4f matrix, float cx, float cy, float radius, float[] color,
                                  float centerAlpha, float rimAlpha) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 40;
        for (int i = 0; i < segments; i++) {
            double a1 = Math.PI * 2.0 * i / segments;
            double a2 = Math.PI * 2.0 * (i + 1) / segments;
            bb.m_252986_(matrix, cx, cy, 0.0F).m_85950_(color[0], color[1], color[2], centerAlpha).m_5752_();
            bb.m_252986_(matrix, cx + (float) Math.cos(a2) * radius, cy + (float) Math.sin(a2) * radius, 0.0F)
                    .m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
            bb.m_252986_(matrix, cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius, 0.0F)
                    .m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Horizontal anamorphic streak: eased strip that fades both away from its center line and tip-to-tip. */
    private static void screenStreak(Matrix4f matrix, float cx, float cy, float half, float thickness,
                                     float[] color, float centerAlpha) {
        // Skips a streak that would be invisible or has zero length, without building a buffer.
        if (centerAlpha <= 0.005F || half <= 0.0F) {
            return;
        }
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            // u runs from -1 at the left tip to 1 at the right tip. Each of the 32 segments gets
            // two triangles above and two below the centre line, bright along the line and at
            // alpha 0 on the outer edge.
            float u1 = -1.0F + 2.0F * i / segments;
            float u2 = -1.0F + 2.0F * (i + 1) / segments;
            float x1 = cx + u1 * half;
            float x2 = cx + u2 * half;
            float a1 = centerAlpha * streakProfile(u1);
            float a2 = centerAlpha * streakProfile(u2);
            // Thickness eases too, so the streak narrows toward each tip.
            float t1 = thickness * (1.0F - 0.55F * Math.abs(u1));
            float t2 = thickness * (1.0F - 0.55F * Math.abs(u2));
            for (int side = -1; side <= 1; side += 2) {
                bb.m_252986_(matrix, x1, cy, 0.0F).m_85950_(color[0], color[1], color[2], a1).m_5752_();
                bb.m_252986_(matrix, x1, cy + side * t1, 0.0F).m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
                bb.m_252986_(matrix, x2, cy + side * t2, 0.0F).m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();

                bb.m_252986_(matrix, x1, cy, 0.0F).m_85950_(color[0], color[1], color[2], a1).m_5752_();
                bb.m_252986_(matrix, x2, cy + side * t2, 0.0F).m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
                bb.m_252986_(matrix, x2, cy, 0.0F).m_85950_(color[0], color[1], color[2], a2).m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static float streakProfile(float u) {
        // (1 - |u|)^2 envelope, sharpened further toward the center.
        float base = 1.0F - Math.abs(u);
        // For example, u = 0 gives 1, u = 0.5 gives 0.25 × 0.675 ≈ 0.169, and u = ±1 gives 0.
        return base * base * (0.35F + 0.65F * base);
    }

    /**
     * Fills the whole rectangle from (0, 0) to (width, height) with one flat-coloured quad in a
     * single draw call.
     */
    private static void screenQuadFull(Matrix4f matrix, int width, int height, float[] color, float alpha) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bb.m_252986_(matrix, 0, 0, 0.0F).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        bb.m_252986_(matrix, 0, height, 0.0F).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        bb.m_252986_(matrix, width, height, 0.0F).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        bb.m_252986_(matrix, width, 0, 0.0F).m_85950_(color[0], color[1], color[2], alpha).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Flat radial fan: bright center fading to the rim, oriented perpendicular to the normal. */
    private static void fan(BufferBuilder bb, Vec3 center, Vec3 normal, float radius,
                            float[] color, float centerAlpha, float rimAlpha) {
        Vec3 right = perpendicular(normal);
        Vec3 up = normal.m_82537_(right).m_82541_();
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            double a1 = Math.PI * 2.0 * i / segments;
            double a2 = Math.PI * 2.0 * (i + 1) / segments;
            Vec3 r1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            Vec3 r2 = center.m_82549_(right.m_82490_(Math.cos(a2) * radius)).m_82549_(up.m_82490_(Math.sin(a2) * radius));
            bb.m_5483_(center.f_82479_, center.f_82480_, center.f_82481_).m_85950_(color[0], color[1], color[2], centerAlpha).m_5752_();
            bb.m_5483_(r1.f_82479_, r1.f_82480_, r1.f_82481_).m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
            bb.m_5483_(r2.f_82479_, r2.f_82480_, r2.f_82481_).m_85950_(color[0], color[1], color[2], rimAlpha).m_5752_();
        }
    }

    /** Narrow diamond along one axis, faded at the tips. */
    private static void spike(BufferBuilder bb, Vec3 center, Vec3 axisA, Vec3 axisB,
                              float length, float width, float[] color) {
        // pA and pB are the tips along ±axisA at alpha 0. pC and pD form the base across axisB,
        // with width as the half-width, at alpha 0.5. Each tip forms one triangle with the base.
        Vec3 pA = center.m_82549_(axisA.m_82490_(length));
        Vec3 pB = center.m_82546_(axisA.m_82490_(length));
        Vec3 pC = center.m_82549_(axisB.m_82490_(width));
        Vec3 pD = center.m_82546_(axisB.m_82490_(width));
        for (Vec3 tip : new Vec3[]{pA, pB}) {
            bb.m_5483_(pC.f_82479_, pC.f_82480_, pC.f_82481_).m_85950_(color[0], color[1], color[2], 0.5F).m_5752_();
            bb.m_5483_(pD.f_82479_, pD.f_82480_, pD.f_82481_).m_85950_(color[0], color[1], color[2], 0.5F).m_5752_();
            bb.m_5483_(tip.f_82479_, tip.f_82480_, tip.f_82481_).m_85950_(color[0], color[1], color[2], 0.0F).m_5752_();
        }
    }

    /** Camera-agnostic quad perpendicular to direction (layers rotate with the sky). */
    private static void billboard(BufferBuilder bb, Vec3 center, Vec3 direction, float size,
                                  float r, float g, float b, float a) {
        // Each side of the quad is 2 × size long. The corners are emitted in order around the
        // quad, as QUADS mode requires.
        Vec3 right = perpendicular(direction).m_82490_(size);
        Vec3 up = direction.m_82537_(right).m_82541_().m_82490_(size);
        Vec3[] corners = {
                center.m_82546_(right).m_82546_(up),
                center.m_82549_(right).m_82546_(up),
                center.m_82549_(right).m_82549_(up),
                center.m_82546_(right).m_82549_(up),
        };
        for (Vec3 corner : corners) {
            bb.m_5483_(corner.f_82479_, corner.f_82480_, corner.f_82481_).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /**
     * Finishes the builder and copies its contents into a new STATIC VertexBuffer, which is bound
     * during the copy and unbound afterwards. The caller owns the result and closes it through
     * clear.
     */
    private static VertexBuffer upload(BufferBuilder bb) {
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(bb.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    /**
     * Unlike fan and billboard, this applies the given matrix. The dust pass uses it with the
     * camera pose.
     */
    private static void vertex(BufferBuilder bb, Matrix4f matrix, Vec3 pos, float r, float g, float b, float a) {
        bb.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Three independent Gaussian samples scaled to unit length give a direction that is uniform
     * over the sphere. Nearly zero vectors are drawn again, so the scaling never divides by a
     * value close to zero.
     */
    private static Vec3 randomDirection(Random rng) {
        Vec3 dir;
        do {
            dir = new Vec3(rng.nextGaussian(), rng.nextGaussian(), rng.nextGaussian());
        } while (dir.m_82556_() < 1.0E-4D);
        return dir.m_82541_();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // The Y axis is used unless the direction is nearly vertical (|y| > 0.9), in which case X
        // is used. This keeps the cross product away from zero.
        Vec3 axis = Math.abs(direction.f_82480_) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        return direction.m_82537_(axis).m_82541_();
    }

    /**
     * Maps value into [-half, half). For example, with half = 36, the value 50 gives floor(86/72)
     * = 1 and so 50 - 72 = -22, while -40 gives floor(-4/72) = -1 and so -40 + 72 = 32.
     */
    private static float wrap(double value, float half) {
        double cell = half * 2.0D;
        return (float) (value - Math.floor((value + half) / cell) * cell);
    }

    private static float smooth(float edge0, float edge1, float value) {
        // This is smoothstep: 0 at or below edge0, 1 at or above edge1, with a gentle start and
        // finish. For example, smooth(1.5, 6, 3.75) = 0.5. If edge0 equals edge1 the division is
        // undefined, and every call here passes distinct edges.
        float t = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
