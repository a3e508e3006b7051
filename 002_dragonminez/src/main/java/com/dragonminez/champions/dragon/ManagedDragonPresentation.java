/*
 * Client-side staging of a dragon-summoning ritual, driven by ManagedDragonS2C packets that report
 * the ritual's phase and elapsed time. accept keeps the latest packet and anchors local nanosecond
 * clocks to it: ritualStart for ongoing phases, and farewellStart plus ritualAtEnd once a
 * CONFIRMED or INTERRUPTED phase arrives. beat() turns those clocks into a DragonSummonTimeline
 * sample and drops the packet when updates stop. The Forge handlers read that beat: sky darkens a
 * dome, fog tints the fog colour, render draws the dragon body in two passes through the
 * BodyBuffers and Fade wrappers and then the additive effects, and particles spawns world
 * particles each tick. Altar renderers query ownsAltar, altarGlow and ballPose, and all of this
 * static state is cleared on logout.
 */
package com.dragonminez.champions.dragon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsGhostRender;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ManagedDragonPresentation {
    /**
     * Uniform scale pushed onto the pose before the body is drawn, in both passes.
     */
    public static final float DRAGON_SCALE = 1.6F;
    /**
     * Height above the altar block at which the body's origin sits; also the base for the fade,
     * the smoke and the departure particles.
     */
    public static final float BASE_HEIGHT = 1.8F;
    /**
     * Presence ramps linearly from 0 at REACH to 1 at FULL_REACH, e.g. at 176 blocks it is (256 -
     * 176) / (256 - 96) = 0.5.
     */
    private static final double REACH = 256.0;
    private static final double FULL_REACH = 96.0;

    /**
     * Latest accepted packet other than DELIVERED; null means no ritual, and every query checks it
     * first.
     */
    private static ManagedDragonS2C packet;
    /**
     * nanoTime at which the ritual's own position was zero; shifted so that seconds() matches the
     * server's elapsed time.
     */
    private static long ritualStart;
    /**
     * nanoTime of the last accepted packet, used for the gap estimate and the silence cutoff.
     */
    private static long received;
    /**
     * nanoTime at which this client saw the switch into a terminal phase.
     */
    private static long farewellStart;
    /**
     * Smoothed seconds between non-terminal packets; -1 until two packets of one ritual have been
     * timed.
     */
    private static double packetGap = -1.0;
    /**
     * Ritual position frozen at the moment the terminal phase began, so the farewell can continue
     * counting from it.
     */
    private static double ritualAtEnd;

    /**
     * Rendering-only dragon entity, fixed to the shenron definition with its wish granted; its
     * m_8119_ override has an empty body.
     */
    private static final class Avatar extends DragonWishEntity {
        Avatar(Level level) {
            super(MainEntities.SHENRON.get(), level, "shenron");
            setDragonDefinitionId("shenron");
            setGrantedWish(true);
            f_19811_ = true;
        }

        @Override
        public void m_8119_() {
        }
    }

    /**
     * Rebuilt in render whenever the client level instance changes, and nulled on logout.
     */
    private static Avatar avatar;
    private static Level level;
    /**
     * Derived in accept from the altar position and dimension, so every client gets the same seed
     * for the same ritual.
     */
    private static long seed;
    /**
     * Created lazily on the first frame that has a beat.
     */
    private static ShenlongRenderer renderer;
    /**
     * Highest body point above the base, measured while drawing; it keeps 24 until a frame
     * measures more than 4 blocks.
     */
    private static float bodyHeight = 24.0F;
    /**
     * Two eye positions relative to the altar centre, filled from the renderer during render;
     * eyesSeen says whether the latest frame filled them.
     */
    private static final float[][] eyes = new float[2][3];
    private static boolean eyesSeen;
    /**
     * Ritual second of the previous particle tick; -1 makes the next tick look back one tick only.
     */
    private static double lastParticleTime = -1.0;
    private static final float BALL_REST_Y = 1.1625F;

    private ManagedDragonPresentation() {
    }

    /**
     * DELIVERED packets only queue a notification and leave all ritual state untouched; other
     * phases update the clocks and then replace the stored packet.
     */
    public static void accept(ManagedDragonS2C p) {
        if (p.phase().equals("DELIVERED")) {
            ChampionsNotificationHUD.enqueue("dragon:wish_delivered",
                    I18n.m_118938_("championscore.dragon.delivered"),
                    I18n.m_118938_("championscore.dragon.delivered_description"),
                    160, 0xFF92CBA8);
            return;
        }
        // A ritual counts as new when nothing is stored or the altar position or dimension differs
        // from the stored packet.
        boolean first = packet == null
                || !packet.position().equals(p.position()) || !packet.dimension().equals(p.dimension());
        // Once this altar has reached a terminal phase, a late non-terminal packet is dropped so
        // the farewell cannot fall back into the ritual.
        if (!first && terminal(packet) && !terminal(p)) {
            return;
        }
        long now = System.nanoTime();
        if (first) {
            // A pure function of the quest: every client decorates the world identically.
            seed = p.position().m_121878_() * -7046029254386353131L ^ p.dimension().hashCode();
            // A new ritual starts particle catch-up and the gap estimate from scratch.
            lastParticleTime = -1;
            packetGap = -1;
        } else if (!terminal(p) && !terminal(packet)) {
            // Smoothed estimate of the time between confessions; farewells are left out of it.
            double gap = Math.min(30.0, (now - received) / 1e9);
            // Exponential smoothing with weight 0.3 on the newest gap: a previous estimate of 4 s
            // and a new gap of 10 s give 4 * 0.7 + 10 * 0.3 = 5.8 s; gaps are capped at 30 s
            // first.
            packetGap = packetGap < 0 ? gap : packetGap * 0.7 + gap * 0.3;
        }
        if (terminal(p)) {
            // Only the switch into a terminal phase starts the farewell clock, so repeated
            // terminal packets leave it running. ritualSeconds() is read here while packet is
            // still the previous, non-terminal one, so it returns the live ritual clock; a first
            // packet that is already terminal assumes the ritual ended at 21.9 s.
            if (first || !terminal(packet)) {
                ritualAtEnd = first ? 21.9F
                        : ritualSeconds();
                farewellStart = now;
            }
        } else {
            // Server elapsed time arrives in milliseconds.
            double server = p.elapsed() / 1000.0;
            // An elapsed time below 1.5 s is treated as zero, so a freshly started ritual begins
            // exactly at its start.
            if (first) {
                // A confession describes where the ritual is right now: a late joiner starts
                // mid-ritual rather than from zero.
                ritualStart = now - (long) ((server < 1.5 ? 0 : server) * 1e9);
            } else if (Math.abs((now - ritualStart) / 1e9 - server) > 2.0) {
                // Only a noticeable drift re-anchors the clock to the confessed instant.
                ritualStart = now - (long) (server * 1e9);
            }
        }
        // Stored only after the clock work, because every branch above compares against the
        // previous packet.
        packet = p;
        received = now;
        // The cinematic receives the same packet and the same new-ritual flag.
        ShenlongCinematic.offer(p, first);
    }

    private static boolean terminal(ManagedDragonS2C p) {
        // Null-safe, so checks against a missing previous packet read as not terminal.
        return p != null && (p.phase().equals("CONFIRMED") || p.phase().equals("INTERRUPTED"));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        packet = null;
        avatar = null;
        level = null;
        renderer = null;
        ShenlongPose.reload();
    }

    static ManagedDragonS2C current() {
        return packet;
    }

    static boolean reduced() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Null means nothing to show: no packet, no client level, the player in another dimension, an
     * expired ritual or a finished beat.
     */
    static DragonSummonTimeline.Beat beat() {
        Minecraft mc = Minecraft.m_91087_();
        if (packet == null || mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension())) {
            return null;
        }
        // A farewell lasts at most eight seconds; otherwise the ritual expires once
        // confessions stop arriving.
        double since = (System.nanoTime() - (terminal(packet) ? farewellStart : received)) / 1e9;
        // Farewell example: 8.5 s after farewellStart the packet is discarded; an ongoing ritual
        // instead expires after silenceLimit() seconds without a packet.
        if (since > (terminal(packet) ? 8.0 : silenceLimit())) {
            // Clearing the packet makes the next packet a new ritual in accept.
            packet = null;
            return null;
        }
        DragonSummonTimeline.Beat beat = DragonSummonTimeline.sample(
                packet.phase(), seconds(), reduced(), ritualAtEnd);
        return beat.done() ? null : beat;
    }

    /** How long the ritual may wait for the next confession. */
    static double silenceLimit() {
        // Without a measured gap, or when the SHENLONG cutscene family is not real time, the limit
        // is a flat 3 s.
        if (packetGap < 0 || !CutsceneClock.Family.SHENLONG.realTime()) {
            return 3.0;
        }
        // Two and a half gaps, clamped to 3..12 s: a 2 s gap gives 5 s, a 6 s gap gives 15 s
        // clamped to 12 s.
        return Math.max(3.0, Math.min(12.0, packetGap * 2.5));
    }

    /**
     * Clock of the current phase: seconds since farewellStart in a terminal phase, otherwise
     * seconds since ritualStart.
     */
    private static double seconds() {
        long now = System.nanoTime();
        return terminal(packet) ? (now - farewellStart) / 1e9 : (now - ritualStart) / 1e9;
    }

    /** The ritual's own position; during the farewell it continues from where the ritual ended. */
    public static double ritualSeconds() {
        // For example, a ritual that ended at 20.0 s and a farewell 1.5 s old report 21.5 s; -1
        // means no ritual.
        return packet == null ? -1.0
                : (terminal(packet) ? ritualAtEnd + seconds() : seconds());
    }

    private static float presence(Vec3 camera) {
        BlockPos pos = packet.position();
        // Distance to the centre of the altar block in x and z, at the block's base height.
        double distance = camera.m_82554_(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
        return (float) Math.max(0, Math.min(1, (REACH - distance) / (REACH - FULL_REACH)));
    }

    /**
     * True only for the stored altar, and only while the client level is in the packet's
     * dimension.
     */
    public static boolean ownsAltar(BlockPos pos) {
        Minecraft mc = Minecraft.m_91087_();
        return packet != null && packet.position().equals(pos) && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension());
    }

    /**
     * Returns -1 as a "not driven by the ritual" marker, otherwise a glow clamped to 0..1; for
     * example rise 1 with no pulse or beam gives 0.35 + 0.65 = 1.0.
     */
    public static float altarGlow(BlockPos pos) {
        if (!ownsAltar(pos)) {
            return -1.0F;
        }
        DragonSummonTimeline.Beat timeline = beat();
        if (timeline == null) {
            return -1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, 0.35F + 0.65F * timeline.rise()
                + 1.2F * timeline.pulse() + 0.6F * timeline.beam()));
    }

    /**
     * One ball of the circle. Position is offset from the ball's resting slot on its plate.
     */
    public record BallPose(float dx, float dy, float dz, float yaw, float pitch,
                           float scale, float stone, boolean visible) {
    }

    /**
     * Null unless this altar has a live beat. Seven slots sit 2π/7 apart on a 1.35-block circle at
     * BALL_REST_Y, and subtracting the slot turns the scene's ball position into an offset; index
     * 0 rests at (1.35, 1.1625, 0).
     */
    public static BallPose ballPose(BlockPos altar, int index) {
        if (!ownsAltar(altar)) {
            return null;
        }
        DragonSummonTimeline.Beat timeline = beat();
        if (timeline == null) {
            return null;
        }
        double time = seconds();
        float[] orbit = DragonSummonScene.ball(index, timeline, time, seed);
        double angle = index * Math.PI * 2 / 7.0;
        // Visibility fades out as scatter goes from 0.8 to 1; the pose is marked visible while the
        // product stays above 0.02.
        float visible = timeline.ballsVisible()
                * (1.0F - DragonSummonScene.smooth(0.8F, 1.0F, timeline.scatter()));
        // Spin and wobble grow with the rise and stay full during the farewell.
        float steady = timeline.farewell() ? 1.0F : timeline.rise();
        float yaw = (float) (time * (1.2 + timeline.ballsLift() * 5.0F) * steady);
        float pitch = (float) (Math.sin(time * 0.8 + index) * 0.4 * steady
                + timeline.ballsLift() * time * 2.0);
        // Balls shrink by up to 40% as scatter goes from 0.3 to 1 and swell by 18% at a full
        // pulse.
        float scale = (1.0F - 0.4F * DragonSummonScene.smooth(0.3F, 1.0F, timeline.scatter()))
                * (1.0F + 0.18F * timeline.pulse());
        return new BallPose(
                orbit[0] - (float) (Math.cos(angle) * 1.35F),
                orbit[1] - BALL_REST_Y,
                orbit[2] - (float) (Math.sin(angle) * 1.35F),
                yaw, pitch, scale, timeline.ballsWhite(), visible > 0.02F);
    }

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        DragonSummonTimeline.Beat timeline = beat();
        if (timeline == null) {
            return;
        }
        float presence = presence(e.getCamera().m_90583_());
        float dark = timeline.dark() * presence;
        float flash = flash(timeline) * presence;
        if (dark <= 0.01F && flash <= 0.01F) {
            return;
        }
        // Depth and blend states are captured so the finally block can put them back even if
        // drawing throws.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        try {
            // With depth testing and depth writes off the dome covers the whole sky, and with
            // culling off it is visible from inside.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            Matrix4f matrix = e.getPoseStack().m_85850_().m_252922_();
            RenderSystem.defaultBlendFunc();
            // Dark tint with normal blending: alpha 0.78 of the darkness at the zenith and 0.55 at
            // the horizon.
            dome(matrix, 0.02F, 0.03F, 0.08F, dark * 0.78F, dark * 0.55F);
            if (flash > 0.01F) {
                // The flash is added on top with additive blending.
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                dome(matrix, 0.75F, 0.85F, 1.0F, flash * 0.35F, flash * 0.2F);
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
        }
    }

    /** Tints the fog with the ritual's darkness and lightning. */
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor e) {
        DragonSummonTimeline.Beat timeline = beat();
        if (timeline == null) {
            return;
        }
        float presence = presence(e.getCamera().m_90583_());
        // At full darkness and presence, red and green keep 0.38 of their value while blue keeps 1
        // - 0.62 * 0.8 = 0.504, so the fog turns bluish as it darkens.
        float dark = timeline.dark() * presence * 0.62F;
        float flash = flash(timeline) * presence * 0.3F;
        e.setRed(e.getRed() * (1.0F - dark) + flash * 0.8F);
        e.setGreen(e.getGreen() * (1.0F - dark) + flash * 0.88F);
        e.setBlue(e.getBlue() * (1.0F - dark * 0.8F) + flash);
    }

    /** The brighter of the timeline's flash and the current lightning strike. */
    private static float flash(DragonSummonTimeline.Beat timeline) {
        return Math.max(timeline.flash(), DragonSummonScene.boltFlash(timeline, seconds(), seed));
    }

    /** Lightning flash of the current beat, or zero when no ritual is shown. */
    static float boltFlash() {
        DragonSummonTimeline.Beat timeline = beat();
        return timeline == null ? 0.0F : DragonSummonScene.boltFlash(timeline, seconds(), seed);
    }

    static long seed() {
        return seed;
    }

    /** Zenith-to-horizon gradient of a hemisphere around the camera. */
    private static void dome(Matrix4f matrix, float r, float g, float b, float zenith, float horizon) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // 6 rings by 24 slices give 144 quads on an 80-block sphere.
        int rings = 6;
        int slices = 24;
        float radius = 80.0F;
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < slices; j++) {
                // Elevation runs from -0.25 rad up to π/2 - 0.25, so the lowest ring starts below
                // the horizon; alpha follows max(0, sin t), which holds the horizon value below it
                // and reaches about 0.97 of the zenith value at the top ring.
                double t0 = (Math.PI / 2) * i / rings - 0.25;
                double t1 = (Math.PI / 2) * (i + 1) / rings - 0.25;
                double p0 = Math.PI * 2 * j / slices;
                double p1 = Math.PI * 2 * (j + 1) / slices;
                float a0 = horizon + (zenith - horizon) * Math.max(0.0F, (float) Math.sin(t0));
                float a1 = horizon + (zenith - horizon) * Math.max(0.0F, (float) Math.sin(t1));
                domeVertex(builder, matrix, radius, t0, p0, r, g, b, a0);
                domeVertex(builder, matrix, radius, t1, p0, r, g, b, a1);
                domeVertex(builder, matrix, radius, t1, p1, r, g, b, a1);
                domeVertex(builder, matrix, radius, t0, p1, r, g, b, a0);
            }
        }
        // Drawn at once with the shader and blend state the caller set.
        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static void domeVertex(BufferBuilder builder, Matrix4f matrix, float radius,
                                   double t, double p, float r, float g, float b, float a) {
        // Spherical to Cartesian, with t as elevation and p as azimuth around the vertical axis.
        builder.m_252986_(matrix, (float) (Math.cos(t) * Math.cos(p)) * radius,
                (float) Math.sin(t) * radius, (float) (Math.cos(t) * Math.sin(p)) * radius)
                .m_85950_(r, g, b, a).m_5752_();
    }

    private static float smooth(float edge0, float edge1, float value) {
        // Smoothstep: with edges 3.6 and 4.8 a value of 4.2 gives t = 0.5 and a result of 0.5.
        float t = Math.max(0, Math.min(1, (value - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }

    // Bone count of the renderer's spine; each bone appears at its exit time.
    private static final int LINKS = ShenlongRenderer.LINKS;

    /**
     * Indices past the spine take an exit slightly before the last bone's; negative indices clamp
     * to the first bone.
     */
    private static float exit(int k) {
        return k >= LINKS ? ShenlongCinematicTimeline.BONE_EXIT[LINKS - 1] - 0.03F
                : ShenlongCinematicTimeline.BONE_EXIT[Math.max(0, k)];
    }

    /** A bone is solid once the assembly front has passed it. */
    private static float solid(int k, float t) {
        // The front sits at 16.1 s for bone 0 and moves linearly to 15.35 s at LINKS, so higher
        // bones solidify first; each bone's change takes 0.35 s around its front.
        float front = 15.35F + (1.0F - (float) Math.min(LINKS, k) / LINKS) * 0.75F;
        return smooth(-0.175F, 0.175F, t - front);
    }

    /**
     * Per-bone opacity and internal light of the body through the ritual: fully shown during the
     * farewell, a simple fade in reduced motion, otherwise each bone ignites at its exit and
     * solidifies as the assembly front passes.
     */
    private static ShenlongRenderer.Body body(float t, boolean farewell, boolean reduced) {
        if (farewell) {
            return new ShenlongRenderer.Body() {
                public float alpha(int k) {
                    return 1;
                }

                public float light(int k) {
                    return 0;
                }
            };
        }
        if (reduced) {
            // Reduced motion fades the whole body in between 3.6 and 4.8 s, with a glow that dies
            // out between 4.2 and 5.8 s.
            float in = smooth(3.6F, 4.8F, t);
            return new ShenlongRenderer.Body() {
                public float alpha(int k) {
                    return in;
                }

                public float light(int k) {
                    return 0.8F * in * (1.0F - smooth(4.2F, 5.8F, t));
                }
            };
        }
        return new ShenlongRenderer.Body() {
            public float alpha(int k) {
                float e = exit(k);
                if (t < e) {
                    return 0;
                }
                // A bone ignites over 0.35 s after its exit and holds 30% opacity until the front
                // solidifies it to full.
                float ignite = smooth(0, 0.35F, t - e);
                return ignite * (0.3F + 0.7F * solid(k, t));
            }

            public float light(int k) {
                float e = exit(k);
                if (t < e) {
                    return 0;
                }
                float ignite = smooth(0, 0.35F, t - e);
                float s = solid(k, t);
                // Bright when born, settling into a broad soft glow as the bone solidifies.
                float edge = (float) Math.exp(-((s - 0.5F) / 0.22F) * ((s - 0.5F) / 0.22F));
                float pop = 0.8F * Math.max(0, 1 - (t - e) / 0.25F);
                return Math.min(1.6F, ignite * ((1 - s) * 0.62F + 1.3F * edge) + pop);
            }
        };
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) {
            return;
        }
        // A new level instance gets a new avatar bound to it.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            avatar = new Avatar(level);
        }
        if (renderer == null) {
            renderer = ShenlongRenderer.create();
        }
        double time = seconds();
        float ritual = (float) ritualSeconds();
        boolean reduced = reduced();
        BlockPos pos = packet.position();
        Vec3 camera = e.getCamera().m_90583_();
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_();
        double cz = pos.m_123343_() + 0.5;
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Rows of the inverse view matrix let one model pose answer two questions: how high
        // above the altar a vertex is, and how far from the dragon's own axis.
        Matrix4f toWorld = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        // The pose holds camera-relative coordinates, so camera y is added back for true world
        // height; the x and z rows subtract the altar centre, so axis() measures horizontal
        // distance from the altar's vertical line.
        float[] worldRow = {toWorld.m01(), toWorld.m11(), toWorld.m21(), toWorld.m31() + (float) camera.f_82480_};
        float[] axisRowX = {toWorld.m00(), toWorld.m10(), toWorld.m20(), toWorld.m30() + (float) (camera.f_82479_ - cx)};
        float[] axisRowZ = {toWorld.m02(), toWorld.m12(), toWorld.m22(), toWorld.m32() + (float) (camera.f_82481_ - cz)};
        // Reset every frame; the eye effects below appear only when this frame's body pass located
        // the eyes.
        eyesSeen = false;
        // The body is drawn from 3.55 s into the ritual on, and throughout the farewell.
        boolean visible = beat.farewell() || ritual >= 3.55F;
        // A dissolve of 1 or more means the body is fully gone, so no pass runs.
        if (visible && beat.dissolve() < 1) {
            avatar.f_19797_ = (int) (ritual * 20);
            avatar.m_6034_(cx, cy + BASE_HEIGHT, cz);
            avatar.m_146922_(packet.facingYaw());
            avatar.f_19859_ = packet.facingYaw();
            avatar.f_20883_ = avatar.f_20884_ = packet.facingYaw();
            avatar.f_20885_ = avatar.f_20886_ = packet.facingYaw();
            // In reduced motion the renderer's clock is held at 21.9 s or later, the same instant
            // accept assumes for a ritual already ended, so the model skips its build-up.
            renderer.seconds = reduced && !beat.farewell() ? Math.max(ritual, 21.9F) : ritual;
            renderer.body = body(ritual, beat.farewell(), reduced);
            float base = (float) (cy + BASE_HEIGHT);
            // One-element array so Fade can write the highest body point back to this frame.
            float[] top = {0};
            // Fog is pushed away while the body draws and restored afterwards.
            float fogStart = RenderSystem.getShaderFogStart();
            float fogEnd = RenderSystem.getShaderFogEnd();
            FogShape fogShape = RenderSystem.getShaderFogShape();
            // Only the fog start is moved, but all three fog values are restored in the finally
            // block.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            try {
                // Pass 0 draws the fading, coloured body; pass 1 sets lightPass and draws only
                // bone light into the renderer's light texture.
                for (int pass = 0; pass < 2; pass++) {
                    renderer.lightPass = pass == 1;
                    pose.m_85836_();
                    try {
                        // Translation to the altar relative to the camera, raised by BASE_HEIGHT,
                        // then the uniform scale.
                        pose.m_85837_(cx - camera.f_82479_, cy + BASE_HEIGHT - camera.f_82480_,
                                cz - camera.f_82481_);
                        pose.m_85841_(DRAGON_SCALE, DRAGON_SCALE, DRAGON_SCALE);
                        MultiBufferSource source = new BodyBuffers(buffers, beat,
                                time, worldRow, axisRowX, axisRowZ, base, top, pass == 1);
                        renderer.m_7392_(avatar, packet.facingYaw(), e.getPartialTick(), pose, source, 15728880);
                        // Each pass flushes its own batch before lightPass changes for the next
                        // one.
                        buffers.m_109911_();
                    } catch (RuntimeException failure) {
                        // One client frame lost, never the ritual.
                        LogUtil.warn(Env.CLIENT, "Dragon presentation skipped a frame: {}",
                                failure.toString());
                    } finally {
                        // The pose is popped whether the pass succeeded or not, keeping the stack
                        // balanced.
                        pose.m_85849_();
                    }
                }
            } finally {
                RenderSystem.setShaderFogStart(fogStart);
                RenderSystem.setShaderFogEnd(fogEnd);
                RenderSystem.setShaderFogShape(fogShape);
            }
            // Only measurements above 4 blocks replace bodyHeight, so frames that drew little of
            // the body leave the last full height.
            if (top[0] > 4) {
                bodyHeight = top[0];
            }
            // Eye positions relative to the altar, shared by the eye glows and the comet.
            if (renderer.eyesSeen) {
                for (int i = 0; i < 2; i++) {
                    // The renderer's eye points are taken back through the inverse view matrix and
                    // made relative to the altar centre.
                    Vector4f w = toWorld.transform(new Vector4f(
                            renderer.eyes[i]));
                    eyes[i][0] = (float) (w.x() + camera.f_82479_ - cx);
                    eyes[i][1] = (float) (w.y() + camera.f_82480_ - cy);
                    eyes[i][2] = (float) (w.z() + camera.f_82481_ - cz);
                }
                eyesSeen = true;
            }
        }
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        try {
            // Depth testing on with depth writes off: the effects hide behind terrain but do not
            // hide one another.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            pose.m_85836_();
            pose.m_85837_(cx - camera.f_82479_, cy - camera.f_82480_, cz - camera.f_82481_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // Camera position relative to the altar, the same origin the scene geometry uses.
            float[] cam = {(float) (camera.f_82479_ - cx), (float) (camera.f_82480_ - cy), (float) (camera.f_82481_ - cz)};
            // Surface probe shared by the shockwave and the pulse ring, returning ground height
            // relative to the altar's y.
            DragonSummonScene.Ground surface = (x, z) -> ground(mc.f_91073_, cx + x, cy, cz + z);
            // The vortex is blended normally in its own batch; everything after it is additive.
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            // The vortex batch is skipped entirely when its strength is negligible.
            if (beat.vortex() > 0.01F) {
                RenderSystem.defaultBlendFunc();
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                DragonSummonScene.vortex((x, y, z, r, g, b, a) ->
                        builder.m_252986_(matrix, x, y, z).m_85950_(r, g, b,
                                Math.max(0, Math.min(1, a))).m_5752_(), beat, time, cam,
                        DragonSummonScene.boltFlash(beat, seconds(), seed));
                BufferUploader.m_231202_(builder.m_231175_());
            }
            // Additive blending for the rest; every sink call below goes into one batch uploaded
            // after the roar wave.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            DragonSummonScene.Sink sink = (x, y, z, r, g, b, a) ->
                    builder.m_252986_(matrix, x, y, z).m_85950_(r, g, b, Math.max(0, Math.min(1, a))).m_5752_();
            DragonSummonScene.beam(sink, beat, time, cam);
            DragonSummonScene.vortexEye(sink, beat, cam);
            DragonSummonScene.shockwave(sink, beat, 19.0F, surface);
            DragonSummonScene.pulseRing(sink, beat, 1.4F, 3.6F, surface);
            // Lightning ends at the MOTION_BLOCKING heightmap, expressed relative to the altar's
            // y.
            DragonSummonScene.lightning(sink, beat, time,
                    seed, cam, (x, z) -> (float) mc.f_91073_.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING,
                            (int) Math.floor(cx + x), (int) Math.floor(cz + z)) - (float) cy);
            DragonSummonScene.ballGlows(sink, beat, time, seed, cam);
            // Comet heads leave the dragon's eyes, then the same eyes carry the roar. Reduced
            // motion keeps only the roar.
            DragonSummonScene.comets(sink, beat, time, seed, cam);
            if (eyesSeen && !beat.farewell() && !reduced) {
                float comet = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.COMET, ritual);
                if (comet > 0.01F) {
                    // The comet head starts at the midpoint between the two eyes.
                    DragonSummonScene.cometHead(sink, new float[]{(eyes[0][0] + eyes[1][0]) / 2,
                            (eyes[0][1] + eyes[1][1]) / 2, (eyes[0][2] + eyes[1][2]) / 2},
                            cam, comet, time);
                }
            }
            if (eyesSeen && !beat.farewell()) {
                // Eye glows are drawn even in reduced motion; only the farewell or unseen eyes
                // turn them off.
                float glow = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.EYES_GLOW, ritual);
                for (float[] eye : eyes) {
                    DragonSummonScene.eye(sink, eye, cam, glow);
                }
                // The roar wave runs for 1.2 s from 18.2 s into the ritual, centred 1.2 blocks
                // below the eye midpoint.
                double roar = ritual - 18.2F;
                if (roar > 0 && roar < 1.2 && !reduced) {
                    DragonSummonScene.roarWave(sink, new float[]{(eyes[0][0] + eyes[1][0]) / 2,
                            (eyes[0][1] + eyes[1][1]) / 2 - 1.2F, (eyes[0][2] + eyes[1][2]) / 2},
                            cam, roar);
                }
            }
            BufferUploader.m_231202_(builder.m_231175_());
            pose.m_85849_();
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
        }
    }

    /**
     * Scans from 3 blocks above the altar down through 10 blocks, e.g. y 67 to 58 for an altar at
     * 64, and returns the top of the first block passing both state checks, relative to the
     * altar's y; if none is found the result is 0, the altar level.
     */
    private static float ground(Level level, double x, double cy, double z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos((int) Math.floor(x), (int) Math.floor(cy) + 3,
                (int) Math.floor(z));
        for (int i = 0; i < 10; i++) {
            BlockState state = level.m_8055_(at);
            if (!state.m_60795_() && state.m_280555_()) {
                VoxelShape shape = state.m_60812_(level, at);
                // The height comes from the block's shape: one full block when m_83281_ holds,
                // otherwise the shape's maximum y.
                return (float) (at.m_123342_() + (shape.m_83281_() ? 1.0 : shape.m_83297_(Direction.Axis.Y))
                        - cy);
            }
            at.m_122184_(0, -1, 0);
        }
        return 0.0F;
    }

    @SubscribeEvent
    public static void particles(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        DragonSummonTimeline.Beat timeline = beat();
        if (timeline == null || mc.f_91073_ == null) {
            return;
        }
        if (ConfigManager.getUserConfig().isChampionsReducedParticles()) {
            return;
        }
        RandomSource random = mc.f_91073_.f_46441_;
        BlockPos pos = packet.position();
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_();
        double cz = pos.m_123343_() + 0.5;
        float ritual = (float) ritualSeconds();
        // Cues are walked by their own instant: everything inside (last tick, now] that a frame
        // hitch skipped lands now.
        double previous = lastParticleTime < 0 ? ritual - 0.05 : lastParticleTime;
        lastParticleTime = ritual;
        // Three particles per tick rise within 1.3 blocks of the beam, spread up to at most 3
        // blocks in height.
        if (timeline.beam() > 0.05F) {
            for (int i = 0; i < 3; i++) {
                double a = random.m_188500_() * Math.PI * 2;
                double r = random.m_188500_() * 1.3;
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                        cx + Math.cos(a) * r, cy + 0.4 + random.m_188500_() * Math.min(3.0F, 64 * timeline.beamHeight()),
                        cz + Math.sin(a) * r, 0.0, 0.08 + random.m_188500_() * 0.12, 0.0);
            }
        }
        if (!timeline.farewell()) {
            // While shock is in [0, 0.6) particles ride an eased-out ring to 19 blocks: shock 0.5
            // gives 19 * (1 - 0.125) = 16.6 blocks, each set on the ground probed at its spot.
            if (timeline.shock() >= 0 && timeline.shock() < 0.6F) {
                for (int i = 0; i < 12; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    double u = timeline.shock();
                    double r = 19.0 * (1 - (1 - u) * (1 - u) * (1 - u));
                    double x = cx + Math.cos(a) * r;
                    double z = cz + Math.sin(a) * r;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x,
                            cy + ground(mc.f_91073_, x, cy, z) + 0.2, z,
                            Math.cos(a) * 0.12, 0.02 + random.m_188500_() * 0.05, Math.sin(a) * 0.12);
                }
            }
            // Each pulse instant crossed since the last tick emits one particle at each of the
            // seven balls, so a skipped tick does not lose a pulse.
            for (float p : ShenlongCinematicTimeline.PULSES) {
                if (p > previous && p <= ritual) {
                    for (int i = 0; i < 7; i++) {
                        float[] b = DragonSummonScene.ball(i, timeline, seconds(), seed);
                        mc.f_91073_.m_7106_(ParticleTypes.f_175827_,
                                cx + b[0], cy + b[1], cz + b[2], 0.0, 0.03, 0.0);
                    }
                }
            }
            // Smoke rising above the altar while the first bones emerge.
            if (ritual >= 3.6F && ritual <= ShenlongCinematicTimeline.BONE_EXIT[0] + 0.2F) {
                for (int i = 0; i < 4; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    double v = 0.15 + random.m_188500_() * 0.2;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, cx,
                            cy + BASE_HEIGHT + 0.8, cz,
                            Math.cos(a) * v, 0.1 + random.m_188500_() * 0.25, Math.sin(a) * v);
                }
            }
        }
        // Motes around the dragon's head while the comet is active.
        if (!timeline.farewell() && eyesSeen && !reduced() && ShenlongCinematicTimeline.scalar(
                ShenlongCinematicTimeline.COMET, ritual) > 0.05F) {
            float hx = (eyes[0][0] + eyes[1][0]) / 2;
            float hy = (eyes[0][1] + eyes[1][1]) / 2;
            float hz = (eyes[0][2] + eyes[1][2]) / 2;
            for (int i = 0; i < 2; i++) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                        cx + hx + (random.m_188500_() - 0.5) * 1.4,
                        cy + hy + (random.m_188500_() - 0.5) * 1.4,
                        cz + hz + (random.m_188500_() - 0.5) * 1.4,
                        (random.m_188500_() - 0.5) * 0.04, (random.m_188500_() - 0.5) * 0.04,
                        (random.m_188500_() - 0.5) * 0.04);
            }
        }
        // The departure front rising through the body.
        float front = timeline.dissolve() > 0 && timeline.dissolve() < 1 ? timeline.dissolve() : -1.0F;
        // Departure particles appear only while dissolve is strictly between 0 and 1.
        if (front < 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            double r = 1.0 + random.m_188500_() * 6.0;
            // The front climbs from 1.5 blocks below the base to bodyHeight + 2.5 above it; with a
            // 24-block body, dissolve 0.5 gives 12.5 blocks above the base.
            double y = cy + BASE_HEIGHT - 1.5
                    + front * (bodyHeight + 4.0F);
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                    cx + Math.cos(a) * r, y, cz + Math.sin(a) * r,
                    (random.m_188500_() - 0.5) * 0.05, 0.05 + random.m_188500_() * 0.08,
                    (random.m_188500_() - 0.5) * 0.05);
        }
    }

    /**
     * Per-pass buffer source handed to the renderer: it picks each part's render type and wraps
     * its consumer in Fade, sharing the view rows, the body base and the top array.
     */
    private static final class BodyBuffers implements MultiBufferSource {
        private final MultiBufferSource source;
        private final DragonSummonTimeline.Beat beat;
        private final double time;
        private final float[] row;
        private final float[] rowX;
        private final float[] rowZ;
        private final float[] top;
        private final float base;
        /**
         * Second pass: only the internal light is drawn, into the renderer's light texture.
         */
        private final boolean glow;

        BodyBuffers(MultiBufferSource source, DragonSummonTimeline.Beat beat, double time,
                    float[] row, float[] rowX, float[] rowZ, float base, float[] top, boolean glow) {
            this.source = source;
            this.beat = beat;
            this.time = time;
            this.row = row;
            this.rowX = rowX;
            this.rowZ = rowZ;
            this.base = base;
            this.top = top;
            this.glow = glow;
        }

        /**
         * Dot product of a received vertex position with the inverse-view row, giving its world
         * height.
         */
        float worldY(float x, float y, float z) {
            return row[0] * x + row[1] * y + row[2] * z + row[3];
        }

        /**
         * Horizontal distance of the vertex from the altar's vertical axis, built from the x and z
         * rows.
         */
        float axis(float x, float y, float z) {
            float wx = rowX[0] * x + rowX[1] * y + rowX[2] * z + rowX[3];
            float wz = rowZ[0] * x + rowZ[1] * y + rowZ[2] * z + rowZ[3];
            return (float) Math.sqrt(wx * wx + wz * wz);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            RenderType target;
            if (glow) {
                // Only textured parts take part in the light pass.
                if (ModRenderTypes.sourceTexture(type) == null) {
                    return NOOP;
                }
                target = RenderType.m_110436_(ShenlongRenderer.LIGHT, 0, 0);
            } else {
                // The body is drawn translucent so every vertex can carry the fade.
                target = ChampionsGhostRender.translucentOf(type);
            }
            return new Fade(source.m_6299_(target), this);
        }
    }

    /**
     * Vertex wrapper that rewrites colour per vertex; the position call stores height, axis
     * distance and nearness, and the next colour call reads them, so position must come before
     * colour as the vertex formats order them.
     */
    private static final class Fade implements VertexConsumer {
        private final VertexConsumer target;
        private final BodyBuffers owner;
        private float y;
        private float axis;
        private float near;

        /**
         * Dims light on vertices close to the camera, never below a fifth.
         */
        private static float near(float x, float y, float z) {
            float d = (float) Math.sqrt(x * x + y * y + z * z);
            // For example, a vertex 6 blocks from the camera gets (6 - 2.5) / 7 = 0.5.
            return Math.max(0.2F, Math.min(1.0F, (d - 2.5F) / 7.0F));
        }

        Fade(VertexConsumer target, BodyBuffers owner) {
            this.target = target;
            this.owner = owner;
        }

        /**
         * Opacity of the body at this height above its base; also records the highest point seen.
         */
        private float tail(float worldY) {
            float relY = worldY - owner.base;
            // The top array is shared by every Fade of the frame, so it ends holding the highest
            // point drawn in either pass.
            owner.top[0] = Math.max(owner.top[0], relY);
            return DragonSummonScene.bodyAlpha(relY, bodyHeight, owner.beat);
        }

        /**
         * Light the beam adds to the body, strongest near the dragon's axis.
         */
        private float extraLight(float worldY) {
            float relY = worldY - owner.base;
            // Beam glow times the body opacity sampled 2.5 blocks higher, scaled by the beam (full
            // during the farewell), fading out between 2 and 4.5 blocks from the axis.
            return DragonSummonScene.bodyGlow(relY, bodyHeight, owner.beat, owner.time)
                    * DragonSummonScene.bodyAlpha(relY + 2.5F, bodyHeight, owner.beat) * 0.9F
                    * (owner.beat.farewell() ? 1.0F : owner.beat.beam())
                    * (1 - DragonSummonScene.smooth(2.0F, 4.5F, axis));
        }

        /**
         * Bone light, the beam's extra light and nearness are combined and clamped to 0..1.
         */
        private float lit(float boneLight, float worldY) {
            // Bone light never drops below a quarter of its strength, even where the body fades.
            return Math.max(0, Math.min(1, (boneLight * Math.max(tail(worldY), 0.25F) + extraLight(worldY)) * near));
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Kept for the colour call that follows on this vertex.
            this.y = owner.worldY((float) x, (float) y, (float) z);
            axis = owner.axis((float) x, (float) y, (float) z);
            near = near((float) x, (float) y, (float) z);
            target.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The red channel carries the bone light: red 204 reads as 0.8 before lit() rescales
            // it.
            if (owner.glow) {
                // The light pass takes the bone brightness alone, as opaque grey.
                int k = Math.round(255 * lit(r / 255.0F, y));
                target.m_6122_(k, k, k, 255);
            } else {
                // The colour pass keeps the colour and scales alpha by the body's opacity at this
                // height.
                target.m_6122_(r, g, b, Math.round(a * tail(y)));
            }
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            target.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            target.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            target.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            target.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            target.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            target.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            target.m_141991_();
        }

        /**
         * Bulk vertex path: it recomputes height, axis and nearness itself, since no separate
         * position call comes first, and applies the same two rules to float colours.
         */
        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            float wy = owner.worldY(x, y, z);
            axis = owner.axis(x, y, z);
            near = near(x, y, z);
            if (owner.glow) {
                float k = lit(r, wy);
                target.m_5954_(x, y, z, k, k, k, 1, u, v, overlay, light, nx, ny, nz);
            } else {
                target.m_5954_(x, y, z, r, g, b, Math.max(0, Math.min(1, a * tail(wy))),
                        u, v, overlay, light, nx, ny, nz);
            }
        }
    }

    /** Additive light that keeps each sprite's texture. */
    private record Additive(MultiBufferSource source, float strength) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            ResourceLocation texture = ModRenderTypes.sourceTexture(type);
            if (texture == null) {
                return NOOP;
            }
            MultiBufferSource swirl = bufferSource -> source.m_6299_(
                    RenderType.m_110436_(texture, 0, 0));
            return ChampionsGhostRender.wrap(swirl, strength, strength,
                    strength * 0.95F, 1, false).m_6299_(type);
        }
    }

    /**
     * Consumer that discards everything, used for parts left out of the light pass.
     */
    private static final VertexConsumer NOOP = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    };
}
