package com.dragonminez.champions.dragon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.client.ChampionsGhostRender;
import com.dragonminez.champions.client.CinematicaAlcance;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCena;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCorpo;
import com.dragonminez.champions.dragon.invocacao.InvocacaoLuzMundo;
import com.dragonminez.champions.dragon.invocacao.InvocacaoV2;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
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

/** Cliente: dirige la invocación gestionada (cielo, cuerpo, esferas y partículas). */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ManagedDragonPresentation {

    public static final float DRAGON_SCALE = 1.6F;
    /** Altura sobre el altar a la que se coloca el origen del dragón. */
    public static final float BASE_HEIGHT = 1.8F;
    private static final double REACH = 256.0;
    /** Dentro de este radio la presencia es plena; desde aquí cae lineal hasta el alcance. */
    private static final double FULL_REACH = 96.0;

    private static ManagedDragonS2C packet;
    private static long ritualStart;
    private static long received;
    private static long farewellStart;
    private static double packetGap = -1;
    private static double ritualAtEnd;
    private static Avatar avatar;
    private static Level level;
    private static long seed;
    private static ShenlongRenderer renderer;
    /** Altura del cuerpo medida en el último frame; las partículas de disolución la usan. */
    private static float bodyHeight = 24f;
    /** Ojos en mundo relativos al altar (copiados del renderer). */
    private static final float[][] eyes = new float[2][3];
    private static boolean eyesSeen;
    /** Instante (s) del último tick de partículas, para disparar cada pulso una sola vez. */
    private static double lastParticleTime = -1;
    /** Duración del adiós en V2. */
    private static final double ADEUS_V2 = 14.2;

    /** Entidad cliente sin tick: el renderer la anima a partir del tiempo del ritual. */
    private static final class Avatar extends DragonWishEntity {
        Avatar(Level level) {
            super(MainEntities.SHENRON.get(), level, "shenron");
            setDragonDefinitionId("shenron");
            setGrantedWish(true);
            // Sin culling: se dibuja aunque su caja quede fuera de la vista.
            f_19811_ = true;
        }

        @Override
        public void m_8119_() {}
    }

    /**
     * Otro director que puede reclamar un altar. Mientras lo posea, él decide el brillo del altar y
     * la pose de sus bolas.
     */
    public interface OutroAltar {
        boolean dono(BlockPos pos);
        float brilho(BlockPos pos);
        BallPose bola(BlockPos pos, int index);
    }

    /**
     * Callers copy this into a local before testing and using it, so the ownership check and the
     * delegated call always hit the same instance.
     */
    public static volatile OutroAltar outroAltar;

    /** Altura de reposo de las esferas sobre el bloque del altar. */
    private static final float BALL_REST_Y = 1.1625F;

    private ManagedDragonPresentation() {}

    public static void accept(ManagedDragonS2C p) {
        if (p.phase().equals("DELIVERED")) {
            // El deseo está entregado: solo se avisa con una notificación.
            ChampionsNotificationHUD.enqueue("dragon:wish_delivered",
                    I18n.m_118938_("championscore.dragon.delivered"),
                    I18n.m_118938_("championscore.dragon.delivered_description"),
                    160, 0xFF92CBA8);
            return;
        }
        // A packet for a different altar or dimension replaces the scene outright.
        boolean first = packet == null
                || !packet.position().equals(p.position())
                || !packet.dimension().equals(p.dimension());
        // Un ritual vivo en el mismo altar cuyo tiempo queda antes del final registrado es uno nuevo:
        // empieza de cero.
        if (!first && terminal(packet) && !terminal(p) && p.elapsed() / 1000.0 + 1.0 < ritualAtEnd) first = true;
        // Cualquier otro paquete vivo tras el final no reabre la escena.
        if (!first && terminal(packet) && !terminal(p)) return;
        long now = Util.m_137569_();
        if (first) {
            // The seed depends only on the altar position and dimension, so the same altar always
            // yields the same seed for random effects.
            seed = p.position().m_121878_() * 0x9E3779B97F4A7C15L ^ p.dimension().hashCode();
            lastParticleTime = -1;
            packetGap = -1; // una medida nueva empieza de cero
        } else if (!terminal(p) && !terminal(packet)) {
            // Media móvil del intervalo entre paquetes.
            double gap = Math.min(30, (now - received) / 1e9);
            // This is an exponential average with weights 0.7 for the old value and 0.3 for the
            // new. For example, an average of 2 s and a new gap of 4 s give 2.6 s. A negative
            // value is the "no sample yet" marker, so the first gap is taken as is.
            packetGap = packetGap < 0 ? gap : packetGap * 0.7 + gap * 0.3;
        }
        if (terminal(p)) {
            // Solo el primer paquete terminal fija el inicio del adiós; las repeticiones no lo mueven.
            if (first || !terminal(packet)) {
                // Order matters here: packet still holds the previous, non-terminal packet, so
                // ritualSeconds() returns the live ritual time at the moment the farewell starts.
                // If the first packet seen is already terminal, there is no ritual start to
                // measure from, so the fixed 21.9 s stands in as the end time.
                ritualAtEnd = first ? 21.9F : ritualSeconds();
                farewellStart = now;
            }
        } else {
            double server = p.elapsed() / 1000.0;
            // On first contact, a server time under 1.5 s counts as zero so the cutscene plays
            // from the start. Later packets re-anchor ritualStart only when the local clock drifts
            // more than 2 s from the server's, which keeps small jitter from making the animation
            // jump.
            if (first) ritualStart = now - (long) ((server < 1.5 ? 0 : server) * 1e9);
            else if (Math.abs((now - ritualStart) / 1e9 - server) > 2.0)
                ritualStart = now - (long) (server * 1e9);
        }
        packet = p;
        received = now;
        InvocacaoV2.sincronizarEsferas();
        ShenlongCinematic.offer(p, first);
    }

    /** CONFIRMED e INTERRUPTED van por el mismo final. */
    private static boolean terminal(ManagedDragonS2C p) {
        // A null packet is never terminal.
        return p != null && (p.phase().equals("CONFIRMED")
                || p.phase().equals("INTERRUPTED"));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything is cleared on logout, so the next world rebuilds its avatar and renderer and
        // starts without a scene.
        packet = null;
        avatar = null;
        level = null;
        renderer = null;
        ShenlongPose.reload();
        InvocacaoCorpo.liberar();
        InvocacaoLuzMundo.liberar();
    }

    /** Estado para la cinemática de cámara: el dragón vive en coordenadas del paquete. */
    static ManagedDragonS2C current() { return packet; }

    static boolean reduced() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /** Movimiento reducido del usuario, para que la cinemática de cámara lo pueda honrar. */
    public static boolean reducedMotion() { return reduced(); }

    /** Contexto de la invocación V2 para la escena compartida; null si no hay escena. */
    public static com.dragonminez.champions.dragon.invocacao.InvocacaoCena.Contexto contextoV2(Vec3 camera) {
        if (beat() == null || packet == null) return null;
        boolean fim = terminal(packet);
        return new com.dragonminez.champions.dragon.invocacao.InvocacaoCena.Contexto(
                packet.position(), packet.facingYaw(), (float) ritualSeconds(),
                fim ? (float) seconds() : -1f, seed,
                camera == null ? 1f : presence(camera));
    }

    private static boolean v2() {
        return com.dragonminez.champions.dragon.invocacao.InvocacaoV2.ativa();
    }

    /** La escena actual, o null si no hay invocación, es de otra dimensión, caducó o terminó. */
    static DragonSummonTimeline.Beat beat() {
        Minecraft mc = Minecraft.m_91087_();
        if (packet == null || mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension())) return null;
        // La presencia debe caducar: sin paquetes nuevos (o acabado el adiós) se suelta la escena.
        double since = (Util.m_137569_() - (terminal(packet) ? farewellStart : received)) / 1e9;
        double limiteAdeus = v2() ? ADEUS_V2 : 8.0;
        // Expiry clears packet itself, so every later caller sees no scene until another packet
        // arrives. A live scene is timed from the last packet received, a terminal one from the
        // start of the farewell.
        if (since > (terminal(packet) ? limiteAdeus : silenceLimit())) {
            packet = null;
            return null;
        }
        DragonSummonTimeline.Beat beat = DragonSummonTimeline.sample(packet.phase(), seconds(),
                reduced(), ritualAtEnd);
        // In V2, the terminal scene ends at about 13.9 s of farewell, before the 14.2 s expiry.
        // Beat.done() is not consulted on this path.
        if (v2() && terminal(packet)) return seconds() < 13.899999999999999 ? beat : null;
        return beat.done() ? null : beat;
    }

    /**
     * Silencio tolerable antes de dar la invocación por muerta: con reloj real crece con el ritmo
     * medido de paquetes, entre 3 y 12 s.
     */
    static double silenceLimit() {
        if (packetGap >= 0 && CutsceneClock.Family.SHENLONG.realTime()) {
            // The limit is the measured gap times 2.5, clamped to 3 to 12 s. For example, a 2 s
            // gap gives 5 s, a 0.5 s gap gives 3 s and a 10 s gap gives 12 s. Without a measured
            // gap, or without a real-time clock, the limit is always 3 s.
            return Math.max(3.0, Math.min(12.0, packetGap * 2.5));
        }
        return 3.0;
    }

    private static double seconds() {
        long now = Util.m_137569_();
        return terminal(packet) ? (now - farewellStart) / 1e9 : (now - ritualStart) / 1e9;
    }

    /**
     * Segundos desde el inicio del ritual; en el adiós sigue contando desde el final registrado.
     * -1 sin paquete.
     */
    public static double ritualSeconds() {
        if (packet == null) return -1;
        // During the farewell this keeps counting past the recorded end. For example, ritualAtEnd
        // 21.9 plus 2 s of farewell gives 23.9.
        return terminal(packet) ? ritualAtEnd + seconds() : seconds();
    }

    /** 1 dentro de FULL_REACH, cae a 0 en REACH. */
    private static float presence(Vec3 camera) {
        camera = CinematicaAlcance.olhoDoDesenho(camera);
        BlockPos p = packet.position();
        double dist = camera.m_82554_(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5));
        // Presence falls off linearly between FULL_REACH and REACH. For example, a distance of 176
        // gives (256 - 176) / 160 = 0.5. It is clamped to [0, 1], so beyond 256 blocks it is 0.
        return (float)Math.max(0, Math.min(1, (REACH - dist) / (REACH - FULL_REACH)));
    }

    /** ¿Este altar lo dirige esta presentación (o el otro director)? */
    public static boolean ownsAltar(BlockPos pos) {
        // Another director that claims the altar wins over this presentation's own packet.
        OutroAltar o = outroAltar;
        if (o != null && o.dono(pos)) return true;
        Minecraft mc = Minecraft.m_91087_();
        return packet != null && packet.position().equals(pos) && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension());
    }

    /** Brillo del bloque de altar; -1 = altar ajeno, el bloque dibuja normal. */
    public static float altarGlow(BlockPos pos) {
        OutroAltar o = outroAltar;
        if (o != null && o.dono(pos)) return o.brilho(pos);
        if (!ownsAltar(pos)) return -1f;
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) return -1f;
        if (v2()) {
            var e = com.dragonminez.champions.dragon.invocacao.InvocacaoV2
                    .estado((float) ritualSeconds(), terminal(packet) ? (float) seconds() : -1f, reduced());
            // This sum is clamped to [0, 1]. For example, with bolas 0.5 and pulse 0, the glow is
            // 0.3 + 0.3 = 0.6.
            return Math.max(0f, Math.min(1f, 0.3f + 0.6f * e.bolas()
                    + 1f * com.dragonminez.champions.dragon.invocacao.InvocacaoV2.pulso(e.t())));
        }
        // The weights add up past 1 at the peak of the pulse and beam, so the clamp saturates the
        // glow there.
        return Math.max(0f, Math.min(1f,
                0.35f + 0.65f * beat.rise() + 1.2f * beat.pulse() + 0.6f * beat.beam()));
    }

    /** Pose de la esfera relativa a su posición de reposo en el altar. */
    public record BallPose(float dx, float dy, float dz, float yaw, float pitch, float scale, float stone,
                           boolean visible) {}

    /** Pose de la esfera {@code index}; null = que el bloque la pinte fija. */
    public static BallPose ballPose(BlockPos altar, int index) {
        OutroAltar o = outroAltar;
        if (o != null && o.dono(altar)) return o.bola(altar, index);
        if (!ownsAltar(altar)) return null;
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) return null;
        if (v2()) {
            boolean fim = terminal(packet);
            float pul = com.dragonminez.champions.dragon.invocacao.InvocacaoV2.pulso((float) ritualSeconds());
            // En el adiós las esferas fijas se ocultan pasados 3,5 s.
            boolean visivel = !fim || seconds() < 3.5;
            // In V2 the balls stay at their rest spot and only bob and swell with the pulse. For
            // example, a pulse of 1 lifts them 0.04 and scales them to 1.12.
            return new BallPose(0f, 0.04f * pul, 0f, 0f, 0f, 1f + 0.12f * pul, 0f, visivel);
        }
        double time = seconds();
        float[] p = DragonSummonScene.ball(index, beat, time, seed);
        // This subtracts the ball's resting spot on a 1.35-radius ring at 2π/7 spacing, so the
        // pose is an offset from where the block would draw it. For example, index 0 rests at
        // (1.35, 0, 0).
        float ux = p[0] - (float)(Math.cos(index * Math.PI * 2 / 7) * 1.35F);
        float uz = p[2] - (float)(Math.sin(index * Math.PI * 2 / 7) * 1.35F);
        // Visibles mientras el beat las muestra; se apagan al final de la dispersión.
        float fade = beat.ballsVisible() * (1f - DragonSummonScene.smooth(0.8f, 1f, beat.scatter()));
        // Giran en el adiós y, antes, en proporción a la subida.
        float wake = beat.farewell() ? 1f : beat.rise();
        float yaw = (float)(time * (1.2 + beat.ballsLift() * 5) * wake);
        float pitch = (float)(Math.sin(time * 0.8 + index) * 0.4 * wake + beat.ballsLift() * time * 2);
        // Encogen al dispersarse y laten con el pulso.
        float size = (1f - 0.4f * DragonSummonScene.smooth(0.3f, 1f, beat.scatter()))
                * (1f + 0.18f * beat.pulse());
        // A ball is hidden once its fade falls to 0.02 or below.
        return new BallPose(ux, p[1] - BALL_REST_Y, uz, yaw, pitch, size, beat.ballsWhite(), fade > 0.02f);
    }

    // ------------------------------------------------------------------- cielo

    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        // Con escena activa y la cadena de posproceso disponible, se dibuja dentro de ella.
        if ((event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
                && (v2() ? contextoV2(event.getCamera().m_90583_()) != null : beat() != null)
                && CenaPosShader.adiar()) {
            // The render is deferred into the post-processing chain, which calls this handler
            // again, and the direct path is skipped.
            CenaPosShader.adiar(event, ManagedDragonPresentation::sky);
            return;
        }
        if (v2() && (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)) {
            var c = contextoV2(event.getCamera().m_90583_());
            if (c == null) return;
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                com.dragonminez.champions.dragon.invocacao.InvocacaoCena.depoisDoCeu(event, c);
            } else {
                com.dragonminez.champions.dragon.invocacao.InvocacaoCena.depoisDasEntidades(event, c);
            }
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) return;
        float presence = presence(event.getCamera().m_90583_());
        float dark = beat.dark() * presence;
        float flash = flash(beat) * presence;
        // When neither darkening nor flash is visible, nothing is drawn and the GL state is left
        // untouched.
        if (dark <= 0.01f && flash <= 0.01f) return;
        // Cúpula centrada en la cámara que oscurece el cielo y, con los relámpagos, lo ilumina.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
            RenderSystem.defaultBlendFunc();
            dome(matrix, 0.02f, 0.03f, 0.08f, dark * 0.78f, dark * 0.55f);
            if (flash > 0.01f) {
                RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                dome(matrix, 0.75f, 0.85f, 1f, flash * 0.35f, flash * 0.2f);
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        if (v2()) {
            var c = contextoV2(event.getCamera().m_90583_());
            if (c == null) return;
            float[] n = com.dragonminez.champions.dragon.invocacao.InvocacaoCena.nevoa(
                    event.getRed(), event.getGreen(), event.getBlue(), c);
            event.setRed(n[0]); event.setGreen(n[1]); event.setBlue(n[2]);
            return;
        }
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) return;
        float presence = presence(event.getCamera().m_90583_());
        float dark = beat.dark() * presence * 0.62f;
        float flash = flash(beat) * presence * 0.3f;
        event.setRed(event.getRed() * (1 - dark) + flash * 0.8f);
        event.setGreen(event.getGreen() * (1 - dark) + flash * 0.88f);
        event.setBlue(event.getBlue() * (1 - dark * 0.8f) + flash);
    }

    private static float flash(DragonSummonTimeline.Beat beat) {
        float bolt = DragonSummonScene.boltFlash(beat, seconds(), seed);
        return Math.max(beat.flash(), bolt);
    }

    /** Fogonazo de relámpago actual (0 sin escena). */
    static float boltFlash() {
        DragonSummonTimeline.Beat b = beat();
        return b == null ? 0 : DragonSummonScene.boltFlash(b, seconds(), seed);
    }

    /** Semilla de la invocación actual. */
    static long seed() { return seed; }

    /**
     * The dome is 6 rings by 24 slices, 144 quads in all, at radius 80 around the camera. Its
     * elevation runs from -0.25 rad up to π/2 - 0.25.
     */
    private static void dome(Matrix4f matrix, float r, float g, float b, float zenith, float horizon) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int rings = 6;
        int slices = 24;
        float radius = 80;
        for (int ring = 0; ring < rings; ring++) {
            for (int slice = 0; slice < slices; slice++) {
                // Desde algo bajo el horizonte hasta el cénit.
                double a0 = Math.PI * 0.5 * ring / rings - 0.25;
                double a1 = Math.PI * 0.5 * (ring + 1) / rings - 0.25;
                double o0 = Math.PI * 2 * slice / slices;
                double o1 = Math.PI * 2 * (slice + 1) / slices;
                // For rings below the horizon, sin is negative and is clamped to 0, so they use
                // the horizon alpha.
                float az0 = horizon + (zenith - horizon) * Math.max(0, (float)Math.sin(a0));
                float az1 = horizon + (zenith - horizon) * Math.max(0, (float)Math.sin(a1));
                domeVertex(buffer, matrix, radius, a0, o0, r, g, b, az0);
                domeVertex(buffer, matrix, radius, a1, o0, r, g, b, az1);
                domeVertex(buffer, matrix, radius, a1, o1, r, g, b, az1);
                domeVertex(buffer, matrix, radius, a0, o1, r, g, b, az0);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void domeVertex(BufferBuilder buffer, Matrix4f matrix, float radius,
                                   double elevation, double azimuth, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)(Math.cos(elevation) * Math.cos(azimuth)) * radius,
                (float)Math.sin(elevation) * radius, (float)(Math.cos(elevation) * Math.sin(azimuth)) * radius)
                .m_85950_(r, g, b, a).m_5752_();
    }

    private static float smooth(float a, float b, float x) {
        float t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static final int LINKS = ShenlongRenderer.LINKS;

    /** Momento en que aparece el eslabón {@code k}, según la cronología de salida. */
    private static float exit(int k) {
        // An index past the last link reuses the last exit time minus 0.03 s. A negative index is
        // clamped to the first entry.
        return k >= LINKS ? ShenlongCinematicTimeline.BONE_EXIT[LINKS - 1] - 0.03f
                : ShenlongCinematicTimeline.BONE_EXIT[Math.max(0, k)];
    }

    /** 0 = eslabón aún luminoso, 1 = sólido; el frente avanza de la cabeza a la cola. */
    private static float solid(int k, float t) {
        // The solidifying front is 16.1 s for link 0 and 15.35 s for the last link. Each link
        // turns solid over ±0.175 s around its front.
        float front = 15.35f + (1 - (float)Math.min(LINKS, k) / LINKS) * 0.75f;
        return smooth(-0.175f, 0.175f, t - front);
    }

    private static ShenlongRenderer.Body body(float t, boolean farewell, boolean reduced) {
        // In the farewell every link is fully opaque and unlit. The dissolve is handled by the
        // buffer wrapper instead.
        if (farewell) return new ShenlongRenderer.Body() {
            @Override
            public float alpha(int k) { return 1; }
            @Override
            public float light(int k) { return 0; }
        };
        if (reduced) {
            // Movimiento reducido: el cuerpo entero aparece con un fundido, sin salida por eslabones.
            float in = smooth(3.6f, 4.8f, t);
            return new ShenlongRenderer.Body() {
                @Override
                public float alpha(int k) { return in; }
                @Override
                public float light(int k) {
                    return 0.8f * in * (1 - smooth(4.2f, 5.8f, t));
                }
            };
        }
        return new ShenlongRenderer.Body() {
            @Override
            public float alpha(int k) {
                float e = exit(k);
                if (t < e) return 0;
                float ignite = smooth(0, 0.35f, t - e); // se enciende, no aparece de golpe
                return ignite * (0.3f + 0.7f * solid(k, t));
            }
            @Override
            public float light(int k) {
                float e = exit(k);
                if (t < e) return 0;
                float ignite = smooth(0, 0.35f, t - e);
                // edge is a bell curve peaking at s = 0.5 with width 0.22, so the band of light
                // rides the luminous-to-solid transition.
                float s = solid(k, t), edge = (float)Math.exp(-((s - .5f) / .22f) * ((s - .5f) / .22f));
                // Destello al nacer el eslabón, que se apaga en 0,25 s.
                float pop = 0.8f * Math.max(0, 1 - (t - e) / 0.25f);
                // The total light is capped at 1.6, because pop and edge can stack on the newest
                // links.
                return Math.min(1.6f, ignite * ((1 - s) * 0.62f + 1.3f * edge) + pop);
            }
        };
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Con la cadena de posproceso disponible, se dibuja dentro de ella.
        if (beat() != null && CenaPosShader.adiar()) {
            CenaPosShader.adiar(event, ManagedDragonPresentation::render);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null) return;
        // The avatar is bound to a level, so a new one is created whenever the client world
        // changes.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            avatar = new Avatar(level);
        }
        if (renderer == null) renderer = ShenlongRenderer.create();
        if (v2()) {
            var c = contextoV2(event.getCamera().m_90583_());
            if (c != null) com.dragonminez.champions.dragon.invocacao.InvocacaoCena
                    .depoisDasParticulas(event, c, renderer, avatar);
            return;
        }
        renderer.v2 = false;
        double time = seconds();
        float ritual = (float)ritualSeconds();
        boolean reduced = reduced();
        BlockPos pos = packet.position();
        Vec3 camera = event.getCamera().m_90583_();
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_(), cz = pos.m_123343_() + 0.5;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Inversa de la vista: filas para pasar vértices de vista a mundo (Y) y al eje del altar (X, Z).
        Matrix4f vi = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        // The pose matrix is camera-relative, so the translation term adds the camera's Y to yield
        // world Y. rowX and rowZ instead subtract the altar centre, so axis() measures from the
        // altar's vertical axis.
        float[] row = { vi.m01(), vi.m11(), vi.m21(), vi.m31() + (float)camera.f_82480_ };
        float[] rowX = { vi.m00(), vi.m10(), vi.m20(), vi.m30() + (float)(camera.f_82479_ - cx) };
        float[] rowZ = { vi.m02(), vi.m12(), vi.m22(), vi.m32() + (float)(camera.f_82481_ - cz) };
        eyesSeen = false;
        // The body stays hidden until 3.55 s of ritual, except during the farewell. It stops being
        // drawn once the dissolve reaches 1.
        boolean visible = beat.farewell() || ritual >= 3.55F;
        if (visible && beat.dissolve() < 1.0f) {
            // The tick count is derived from ritual time at 20 ticks per second, because the
            // avatar never ticks itself.
            avatar.f_19797_ = (int)(ritual * 20);
            avatar.m_6034_(cx, cy + BASE_HEIGHT, cz);
            avatar.m_146922_(packet.facingYaw());
            avatar.f_19859_ = packet.facingYaw();
            avatar.f_20883_ = avatar.f_20884_ = packet.facingYaw();
            avatar.f_20885_ = avatar.f_20886_ = packet.facingYaw();
            // Con movimiento reducido la pose salta directamente al final de la aparición.
            renderer.seconds = reduced && !beat.farewell()
                    ? Math.max(ritual, 21.9F) : ritual;
            renderer.body = body(ritual, beat.farewell(), reduced);
            float base = (float)(cy + BASE_HEIGHT);
            // This is a one-element array so that BodyBuffers can write back the highest body
            // point it sees this frame, measured from base.
            float[] top = { 0f };
            float fogStart = RenderSystem.getShaderFogStart();
            float fogEnd = RenderSystem.getShaderFogEnd();
            FogShape fogShape = RenderSystem.getShaderFogShape();
            // A fog start of Float.MAX_VALUE pushes fog out of reach for the body. The finally
            // block puts start, end and shape back even if a pass throws.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE); // el cuerpo se dibuja sin niebla
            try {
                // Dos pasadas: cuerpo translúcido y después su luz.
                for (int pass = 0; pass < 2; pass++) {
                renderer.lightPass = pass == 1;
                pose.m_85836_();
                try {
                    pose.m_85837_(cx - camera.f_82479_, cy + BASE_HEIGHT - camera.f_82480_,
                            cz - camera.f_82481_);
                    pose.m_85841_(DRAGON_SCALE, DRAGON_SCALE, DRAGON_SCALE);
                    MultiBufferSource source = new BodyBuffers(buffers, beat, time, row, rowX, rowZ,
                            base, top, pass == 1);
                    renderer.m_7392_(avatar, packet.facingYaw(), event.getPartialTick(), pose, source, 0xF000F0);
                    // Each pass must flush its batch, because lightPass and the buffer wrapper
                    // change between the two passes.
                    buffers.m_109911_(); // vacía el lote de esta pasada antes de la siguiente
                } catch (RuntimeException e) {
                    LogUtil.warn(Env.CLIENT, "Dragon presentation skipped a frame: {}", e.toString());
                } finally {
                    pose.m_85849_(); // un throw en mitad del cuerpo no debe desequilibrar la pila
                }
                }
            } finally {
                RenderSystem.setShaderFogStart(fogStart);
                RenderSystem.setShaderFogEnd(fogEnd);
                RenderSystem.setShaderFogShape(fogShape);
            }
            // Readings of 4 or less are ignored, for example when the body barely drew, so the
            // last good height survives for the dissolve particles.
            if (top[0] > 4f) bodyHeight = top[0];
            if (renderer.eyesSeen) {
                for (int e = 0; e < 2; e++) {
                    // The eye points come from the renderer in view space. The inverse view plus
                    // the camera offset turns them into offsets from the altar, the same frame
                    // used by the effect vertices below.
                    Vector4f w = vi.transform(new Vector4f(renderer.eyes[e]));
                    eyes[e][0] = (float)(w.x + camera.f_82479_ - cx);
                    eyes[e][1] = (float)(w.y + camera.f_82480_ - cy);
                    eyes[e][2] = (float)(w.z + camera.f_82481_ - cz);
                }
                eyesSeen = true;
            }
        }
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            pose.m_85836_();
            pose.m_85837_(cx - camera.f_82479_, cy - camera.f_82480_, cz - camera.f_82481_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float[] cam = { (float)(camera.f_82479_ - cx), (float)(camera.f_82480_ - cy),
                    (float)(camera.f_82481_ - cz) };
            // Ground heights are relative to the altar block's Y, searched from the offset column.
            DragonSummonScene.Ground surface = (x, z) -> ground(mc.f_91073_, cx + x, cy, cz + z);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Torbellino con mezcla normal.
            if (beat.vortex() > 0.01f) {
                RenderSystem.defaultBlendFunc();
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                DragonSummonScene.vortex((x, y, z, cr, cg, cb, ca) ->
                                buffer.m_252986_(matrix, x, y, z).m_85950_(cr, cg, cb, Math.max(0, Math.min(1, ca)))
                                        .m_5752_(),
                        beat, time, cam, DragonSummonScene.boltFlash(beat, seconds(), seed));
                BufferUploader.m_231202_(buffer.m_231175_());
            }
            // El resto de efectos, en mezcla aditiva.
            RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            DragonSummonScene.Sink sink = (x, y, z, cr, cg, cb, ca) ->
                    buffer.m_252986_(matrix, x, y, z).m_85950_(cr, cg, cb, Math.max(0, Math.min(1, ca))).m_5752_();
            DragonSummonScene.beam(sink, beat, time, cam);
            DragonSummonScene.vortexEye(sink, beat, cam);
            DragonSummonScene.shockwave(sink, beat, 19f, surface);
            DragonSummonScene.pulseRing(sink, beat, 1.4f, 3.6f, surface);
            // Los rayos caen hasta la altura del terreno.
            DragonSummonScene.lightning(sink, beat, time, seed, cam,
                    (x, z) -> (float)mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                            (int)Math.floor(cx + x), (int)Math.floor(cz + z)) - (float)cy);
            DragonSummonScene.ballGlows(sink, beat, time, seed, cam);
            DragonSummonScene.comets(sink, beat, time, seed, cam);
            if (eyesSeen && !beat.farewell() && !reduced) {
                // Cabeza del cometa entre los dos ojos.
                float comet = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.COMET, ritual);
                if (comet > 0.01f)
                    DragonSummonScene.cometHead(sink, new float[] {
                            (eyes[0][0] + eyes[1][0]) / 2, (eyes[0][1] + eyes[1][1]) / 2,
                            (eyes[0][2] + eyes[1][2]) / 2}, cam, comet, time);
            }
            if (eyesSeen && !beat.farewell()) {
                float glow = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.EYES_GLOW, ritual);
                for (float[] e : eyes) DragonSummonScene.eye(sink, e, cam, glow);
                // Onda del rugido: nace bajo los ojos a los 18,2 s y dura 1,2 s.
                double roar = ritual - 18.2F;
                if (roar > 0 && roar < 1.2 && !reduced)
                    DragonSummonScene.roarWave(sink, new float[] {
                            (eyes[0][0] + eyes[1][0]) / 2, (eyes[0][1] + eyes[1][1]) / 2 - 1.2f,
                            (eyes[0][2] + eyes[1][2]) / 2}, cam, roar);
            }
            BufferUploader.m_231202_(buffer.m_231175_());
            pose.m_85849_();
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        }
    }

    /**
     * Altura de la superficie relativa a {@code baseY}: busca hacia abajo desde tres bloques por encima,
     * hasta diez bloques; 0 si no encuentra suelo.
     */
    private static float ground(Level level, double wx, double baseY, double wz) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                (int)Math.floor(wx), (int)Math.floor(baseY) + 3, (int)Math.floor(wz));
        // The search covers 10 blocks, from 3 above baseY down to 6 below. If nothing qualifies,
        // the result is 0, the altar's own level.
        for (int i = 0; i < 10; i++, at.m_122184_(0, -1, 0)) {
            BlockState state = level.m_8055_(at);
            if (!state.m_60795_() && state.m_280555_()) {
                VoxelShape shape = state.m_60812_(level, at);
                // When the shape test holds, the top is taken as a full block, one above the
                // block's Y. Otherwise the shape's maximum Y is used.
                return (float)(at.m_123342_() + (shape.m_83281_() ? 1.0 : shape.m_83297_(Direction.Axis.Y))
                        - baseY);
            }
        }
        return 0;
    }

    @SubscribeEvent
    public static void particles(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        DragonSummonTimeline.Beat beat = beat();
        if (beat == null || mc.f_91073_ == null) return;
        if (v2()) return; // V2 pinta su propia escena
        if (ConfigManager.getUserConfig().isChampionsReducedParticles()) return;
        RandomSource random = mc.f_91073_.f_46441_;
        BlockPos pos = packet.position();
        double cx = pos.m_123341_() + 0.5, cy = pos.m_123342_(), cz = pos.m_123343_() + 0.5;
        float ritual = (float)ritualSeconds();
        // On the first tick the window reaches back 0.05 s, so a pulse that just happened still
        // fires. Pulses are matched against the half-open window (previous, ritual], so each one
        // fires once per pass through the timeline.
        double previous = lastParticleTime < 0 ? ritual - 0.05 : lastParticleTime;
        lastParticleTime = ritual;
        // Chispas que suben por el haz.
        if (beat.beam() > 0.05f) {
            for (int p = 0; p < 3; p++) {
                double angle = random.m_188500_() * Math.PI * 2, radius = random.m_188500_() * 1.3;
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                        cx + Math.cos(angle) * radius,
                        cy + 0.4 + random.m_188500_() * Math.min(3, 64 * beat.beamHeight()),
                        cz + Math.sin(angle) * radius, 0, 0.08 + random.m_188500_() * 0.12, 0);
            }
        }
        if (!beat.farewell()) {
            // Onda de choque: polvo en un aro que se abre sobre el suelo.
            if (beat.shock() >= 0 && beat.shock() < 0.6f) {
                for (int p = 0; p < 12; p++) {
                    double angle = random.m_188500_() * Math.PI * 2;
                    // This is a cubic ease-out of the radius. For example, u = 0.5 gives 19 × (1 -
                    // 0.125) = 16.6 blocks. The dust only spawns while shock is in [0, 0.6).
                    double u = beat.shock(), radius = 19 * (1 - (1 - u) * (1 - u) * (1 - u)); // ease-out
                    double x = cx + Math.cos(angle) * radius, z = cz + Math.sin(angle) * radius;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x, cy + ground(mc.f_91073_, x, cy, z) + 0.2,
                            z, Math.cos(angle) * 0.12, 0.02 + random.m_188500_() * 0.05, Math.sin(angle) * 0.12);
                }
            }
            // Cada pulso cruzado desde el último tick suelta un estallido en cada esfera.
            for (float pulse : ShenlongCinematicTimeline.PULSES) if (pulse > previous && pulse <= ritual)
                for (int b = 0; b < 7; b++) {
                    float[] p = DragonSummonScene.ball(b, beat, seconds(), seed);
                    mc.f_91073_.m_7106_(ParticleTypes.f_175827_,
                            cx + p[0], cy + p[1], cz + p[2], 0, 0.03, 0);
                }
            // Chorro de chispas sobre el altar mientras sale el cuerpo.
            if (ritual >= 3.6f && ritual <= ShenlongCinematicTimeline.BONE_EXIT[0] + 0.2f)
                for (int s = 0; s < 4; s++) {
                    double angle = random.m_188500_() * Math.PI * 2, speed = 0.15 + random.m_188500_() * 0.2;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, cx, cy + BASE_HEIGHT + 0.8, cz,
                            Math.cos(angle) * speed, 0.1 + random.m_188500_() * 0.25, Math.sin(angle) * speed);
                }
            // Estela del cometa alrededor de la cabeza.
            if (!beat.farewell() && eyesSeen && !reduced()
                    && ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.COMET, ritual) > 0.05f) {
                float ex = (eyes[0][0] + eyes[1][0]) / 2, ey = (eyes[0][1] + eyes[1][1]) / 2,
                        ez = (eyes[0][2] + eyes[1][2]) / 2;
                for (int s = 0; s < 2; s++) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                            cx + ex + (random.m_188500_() - 0.5) * 1.4,
                            cy + ey + (random.m_188500_() - 0.5) * 1.4,
                            cz + ez + (random.m_188500_() - 0.5) * 1.4,
                            (random.m_188500_() - 0.5) * 0.04,
                            (random.m_188500_() - 0.5) * 0.04,
                            (random.m_188500_() - 0.5) * 0.04);
                }
            }
        }
        // Disolución: chispas en el frente, que sube de la cola a la cabeza.
        float front = (beat.dissolve() > 0 && beat.dissolve() < 1) ? beat.dissolve() : -1;
        if (front >= 0) for (int s = 0; s < 4; s++) {
            double angle = random.m_188500_() * Math.PI * 2, radius = 1 + random.m_188500_() * 6;
            // The spark band rises from 1.5 below the dragon's origin to the top of the body plus
            // 4. For example, front 0.5 with bodyHeight 24 puts it at BASE_HEIGHT + 12.5 above the
            // altar.
            double y = cy + BASE_HEIGHT - 1.5 + front * (bodyHeight + 4);
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                    cx + Math.cos(angle) * radius, y, cz + Math.sin(angle) * radius,
                    (random.m_188500_() - 0.5) * 0.05, 0.05 + random.m_188500_() * 0.08,
                    (random.m_188500_() - 0.5) * 0.05);
        }
    }

    // --------------------------------------------------- rig del cuerpo: rellenos y visibilidad

    /**
     * Envoltura de los búferes del cuerpo. En la pasada normal pasa a translúcido con alfa por altura;
     * en la pasada de luz solo las capas con textura van al tipo de luz, el resto se descarta.
     */
    private static final class BodyBuffers implements MultiBufferSource {
        private final MultiBufferSource source;
        private final DragonSummonTimeline.Beat beat;
        private final double time;
        private final float[] row, rowX, rowZ;
        private final float[] top;
        private final float base;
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

        /** Y de mundo de un vértice en coordenadas de vista. */
        float worldY(float x, float y, float z) {
            return row[0] * x + row[1] * y + row[2] * z + row[3];
        }

        /** Distancia horizontal de un vértice al eje vertical del altar. */
        float axis(float x, float y, float z) {
            float wx = rowX[0] * x + rowX[1] * y + rowX[2] * z + rowX[3];
            float wz = rowZ[0] * x + rowZ[1] * y + rowZ[2] * z + rowZ[3];
            return (float)Math.sqrt(wx * wx + wz * wz);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (glow) {
                // Layers with no source texture are dropped from the light pass entirely.
                if (ModRenderTypes.sourceTexture(type) == null) return NOOP;
                type = RenderType.m_110436_(ShenlongRenderer.LIGHT, 0, 0);
            } else {
                type = ChampionsGhostRender.translucentOf(type);
            }
            return new Fade(source.m_6299_(type), this);
        }
    }

    private static final class Fade implements VertexConsumer {
        private final VertexConsumer target;
        private final BodyBuffers owner;
        // Estado del último vértice, usado al recibir su color.
        private float y, axis, near;

        /** Atenuación por cercanía a la cámara: plena a ≥9,5 bloques, mínimo 0,2 a ≤2,5. */
        private static float near(float x, float y, float z) {
            float d = (float)Math.sqrt(x * x + y * y + z * z);
            // Vertex distance is measured from the camera in view space. For example, 6 blocks
            // gives (6 - 2.5) / 7 = 0.5, and the factor never drops below 0.2.
            return Math.max(0.2f, Math.min(1f, (d - 2.5f) / 7f));
        }

        Fade(VertexConsumer target, BodyBuffers owner) {
            this.target = target;
            this.owner = owner;
        }

        /** Alfa según la altura sobre la base; de paso registra la mayor altura vista. */
        private float tail(float worldY) {
            float relY = worldY - owner.base;
            owner.top[0] = Math.max(owner.top[0], relY);
            return DragonSummonScene.bodyAlpha(relY, ManagedDragonPresentation.bodyHeight, owner.beat);
        }

        /** Luz extra del cuerpo cerca del eje, según la altura y el haz. */
        private float extraLight(float worldY) {
            float relY = worldY - owner.base;
            return DragonSummonScene.bodyGlow(relY, ManagedDragonPresentation.bodyHeight, owner.beat, owner.time)
                    * DragonSummonScene.bodyAlpha(relY + 2.5f, ManagedDragonPresentation.bodyHeight, owner.beat)
                    * 0.9f * (owner.beat.farewell() ? 1 : owner.beat.beam())
                    * (1 - DragonSummonScene.smooth(2f, 4.5f, axis));
        }

        /** Luminancia de la pasada de luz, limitada a [0, 1]. */
        private float lit(float boneLight, float worldY) {
            // The height fade never dims the bone light below 0.25 of its value in the light pass,
            // even where the normal pass is nearly transparent.
            float lit = (boneLight * Math.max(tail(worldY), 0.25f) + extraLight(worldY)) * near;
            return Math.max(0, Math.min(1, lit));
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.y = owner.worldY((float)x, (float)y, (float)z);
            this.axis = owner.axis((float)x, (float)y, (float)z);
            this.near = near((float)x, (float)y, (float)z);
            target.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            if (owner.glow) {
                // Pasada de luz: gris opaco con la luminancia calculada.
                int k = Math.round(255 * lit(r / 255f, y));
                target.m_6122_(k, k, k, 255);
                return this;
            }
            // Only alpha is scaled by the height fade. Colour is passed through unchanged.
            target.m_6122_(r, g, b, Math.round(a * tail(y)));
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) { target.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { target.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { target.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { target.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { target.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { target.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { target.m_141991_(); }

        @Override
        public void m_5954_(float x, float y, float z, float cr, float cg, float cb, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The bulk vertex path does not go through m_5483_, so axis and near have to be set
            // here before lit() or tail() read them.
            float wy = owner.worldY(x, y, z);
            this.axis = owner.axis(x, y, z);
            this.near = near(x, y, z);
            if (owner.glow) {
                float k = lit(cr, wy);
                target.m_5954_(x, y, z, k, k, k, 1, u, v, overlay, light, nx, ny, nz);
            } else {
                target.m_5954_(x, y, z, cr, cg, cb, Math.max(0, Math.min(1, a * tail(wy))),
                        u, v, overlay, light, nx, ny, nz);
            }
        }
    }

    /** Versión aditiva de un búfer: solo las capas con textura, teñidas con la intensidad dada. */
    private record Additive(MultiBufferSource source, float strength) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            ResourceLocation texture = ModRenderTypes.sourceTexture(type);
            if (texture == null) return NOOP;
            MultiBufferSource swirl = ignored -> source.m_6299_(RenderType.m_110436_(texture, 0, 0));
            return ChampionsGhostRender.wrap(swirl, strength, strength, strength * 0.95f, 1f, false).m_6299_(type);
        }
    }

    /** Consumidor que descarta todo. */
    private static final VertexConsumer NOOP = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() {}
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    };
}
