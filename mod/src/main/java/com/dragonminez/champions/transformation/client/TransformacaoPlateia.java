package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Efeitos das transformacoes no mundo de quem esta por perto: o ceu escurece
 * com peso pela distancia, e quem assiste recebe clarao e tremor atenuados.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoPlateia {
    /**
     * Inside 12 blocks a session weighs fully. Beyond 40 it has no weight. At 26 blocks, t = 0.5,
     * smoothstep gives 0.5 and the weight is 0.5.
     */
    static final double PERTO = 12.0;
    static final double LONGE = 40;

    /**
     * An onlooker gets at most 35% of the scene's flash alpha and 40% of its shake, further scaled
     * by distance weight.
     */
    static final double CLARAO_PLATEIA = 0.35;
    static final double TREMOR_PLATEIA = 0.4;

    /** Constante de tempo (s) da suavizacao do ceu. */
    static final double CEU_TAU = 0.3;
    /** O ceu nunca escurece abaixo disto. */
    static final double CEU_MIN = 0.3;

    /** 1 = ceu intacto. 0 = preto. */
    private static double ceu = 1.0;
    /**
     * A value of 0 means there is no previous frame, so the first frame after a reset uses dt = 0
     * and leaves the sky where it is.
     */
    private static long antes;

    private static double clarao;
    private static double tremor;
    private static double[] corClarao;

    /**
     * One flag covers both failure paths and zerar never clears it, so only the first failure of
     * the game session is logged.
     */
    private static boolean avisou;

    private TransformacaoPlateia() {}

    public static double ceu() {
        return ceu;
    }

    /** A luz do mundo para o escurecimento do ceu: 1 intacto, ate CEU_MIN numa cena perto. */
    public static float luzDoMundo() {
        return (float) ceu;
    }

    /**
     * A luz empacotada de um solido da cena com o ceu escurecido: a parte do ceu cai junto com o
     * mundo, a luz de bloco fica.
     */
    public static int pisoDosSolidos(int luz) {
        int bloco = net.minecraft.client.renderer.LightTexture.m_109883_(luz);
        int doCeu = net.minecraft.client.renderer.LightTexture.m_109894_(luz);
        return net.minecraft.client.renderer.LightTexture.m_109885_(bloco, (int) Math.round(doCeu * ceu));
    }

    /**
     * 1 perto, 0 longe, com transicao suave (smoothstep) entre PERTO e LONGE.
     */
    static double peso(Vec3 olho, Vec3 pes) {
        double d = olho.m_82554_(pes);
        double t = Math.max(0, Math.min(1, (d - PERTO) / (LONGE - PERTO)));
        double s = t * t * (3 - 2 * t);
        return 1 - s;
    }

    /** Volta o ceu e os efeitos ao estado neutro. */
    private static void zerar() {
        ceu = 1;
        antes = 0;
        clarao = 0;
        tremor = 0;
        corClarao = null;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        zerar();
        mundo = null;
    }

    private static Level mundo;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent evento) {
        if (evento.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // On a world change (join, leave or dimension) the sky and effects start neutral, so
        // darkness from the old world is not carried over.
        if (mc.f_91073_ != mundo) {
            mundo = mc.f_91073_;
            zerar();
        }
        if (mc.f_91073_ == null) return;

        long agora = System.nanoTime();
        // dt is capped at 0.1 s so a stall or pause does not jump the sky most of the way to its
        // target in one frame.
        double dt = antes == 0 ? 0 : Math.min(0.1, (agora - antes) / 1_000_000_000.0);
        antes = agora;

        double alvo = 1;
        double cla = 0;
        double tre = 0;
        double[] cor = null;

        try {
            Vec3 olho = mc.f_91063_.m_109153_().m_90583_();
            float partial = evento.renderTickTime;

            for (TransformacaoClient.Sessao s : TransformacaoClient.sessoes()) {
                Entity corpo = mc.f_91073_.m_6815_(s.entidade);
                if (corpo == null) continue; // fora de carga

                // Camera da cena ativa: o dono usa o ceu da propria tela.
                if (s.dono && s.cameraQuer() && TransformacaoCamera.ativa()) {
                    TransformacaoCenas.Tela t = s.amostraDono(corpo, partial).tela();
                    if (t != null) alvo = Math.min(alvo, t.ceu());
                    continue;
                }

                double p = s.dono ? 1 : peso(olho, s.pes);
                // Below 0.001 weight the session is ignored completely, and its sky is skipped
                // too.
                if (p <= 0.001) continue; // muito longe: a sessao nao exige nada do mundo

                // Entre varias sessoes, a mais escura ganha.
                double k = TransformacaoCenas.atual().ceu(s.cena, s.t(partial), s.ctx(corpo, partial));
                // Distance weight scales how much a session darkens the sky. With k = 0.2 and p =
                // 0.5, the target is 1 - 0.8 * 0.5 = 0.6.
                alvo = Math.min(alvo, 1 - (1 - k) * p);

                if (s.dono) continue; // clarao e tremor aqui sao so da plateia

                TransformacaoCenas.Tela t = s.amostra(corpo, partial).tela();
                if (t == null) continue;

                // Only the strongest flash is kept, and its colour goes with it. Flashes from
                // different sessions are not mixed.
                double a = t.clarao() == null ? 0 : TransformacaoClient.clamp01(t.clarao().alfa()) * CLARAO_PLATEIA * p;
                if (a > cla) {
                    cla = a;
                    cor = t.clarao().cor();
                }
                tre = Math.max(tre, TransformacaoClient.clamp01(t.tremor()) * TREMOR_PLATEIA * p);
            }
        } catch (RuntimeException falha) {
            if (!avisou) LogUtil.error(Env.CLIENT,
                    "Transformation audience effects failed: {}", falha.toString());
            avisou = true;
        }

        // Aproxima o ceu do alvo de forma exponencial.
        alvo = Math.max(CEU_MIN, Math.min(1, alvo));
        // Each frame closes a fraction 1 - e^(-dt/0.3) of the gap. At the 0.1 s cap that is about
        // 28%.
        ceu += (alvo - ceu) * (1 - Math.exp(-dt / CEU_TAU));
        // Snaps to exactly 1 so the 0.999 early returns in nevoa and depoisDoCeu turn fully off,
        // instead of drifting just below 1 forever.
        if (alvo >= 1 && ceu > 0.999) ceu = 1;

        clarao = cla;
        corClarao = cor;
        tremor = tre;
    }

    /** Escurece a cor da nevoa junto com o ceu. */
    @SubscribeEvent
    public static void nevoa(ViewportEvent.ComputeFogColor evento) {
        if (ceu >= 0.999) return;
        float k = (float) ceu;
        evento.setRed(evento.getRed() * k);
        evento.setGreen(evento.getGreen() * k);
        evento.setBlue(evento.getBlue() * k);
    }

    @SubscribeEvent
    public static void depoisDoCeu(RenderLevelStageEvent evento) {
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // With a shader pack active the veil is not drawn; only the fog colour is darkened.
        if (ceu >= 0.999 || IrisCompat.isShaderPackInUse()) return;

        float alfa = (float) (1 - ceu);

        // Projection and sorting are copied here so the finally block can put them back after the
        // identity projection below.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();

        // An identity model-view plus an identity projection make the vertices land directly in
        // clip space, covering the whole screen.
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();

        /*
         * Quadrado em coordenadas de CLIPE, de canto a canto, depois do ceu e
         * antes do resto do mundo.
         */
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // No depth test or depth write, so the veil does not hide world geometry drawn after
            // it.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172811_);

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            buffer.m_5483_(-1, -1, 0).m_85950_(0, 0, 0, alfa).m_5752_();
            buffer.m_5483_(1, -1, 0).m_85950_(0, 0, 0, alfa).m_5752_();
            buffer.m_5483_(1, 1, 0).m_85950_(0, 0, 0, alfa).m_5752_();
            buffer.m_5483_(-1, 1, 0).m_85950_(0, 0, 0, alfa).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } catch (RuntimeException falha) {
            if (!avisou) LogUtil.error(Env.CLIENT,
                    "Transformation sky veil failed: {}", falha.toString());
            avisou = true;
        } finally {
            // Restores the matrices and render state even when drawing fails, so the rest of the
            // frame renders normally.
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
            GalacticDraw.restaurar();
        }
    }

    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post evento) {
        // Flashes at or below 0.004 alpha are treated as off.
        if (clarao <= 0.004) return;
        Minecraft mc = Minecraft.m_91087_();
        // HUD escondido ou camera da cena ativa: sem clarao.
        if (mc.f_91066_.f_92062_ || TransformacaoCamera.ativa()) return;
        // Lista de jogadores aberta esconde o HUD.
        if (TabListGate.hidesHud()) return;

        float alfa = ChampionsFlash.wash((float) clarao);
        if (alfa <= 0.004f) return;
        GuiGraphics graficos = evento.getGuiGraphics();
        graficos.m_280168_().m_85836_();
        // Lifts the fill in z so it covers GUI layers drawn beneath it.
        graficos.m_280168_().m_252880_(0, 0, 400);
        graficos.m_280509_(0, 0, graficos.m_280182_(), graficos.m_280206_(),
                FightScreen.argb(alfa, rgb(corClarao)));
        graficos.m_280168_().m_85849_();
    }

    /** Camera absorvida pela cena e camera sacudindo nunca dividem o mesmo angulo. */
    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles evento) {
        if (tremor <= 0.001 || TransformacaoCamera.ativa()) return;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        if (cfg.isChampionsReducedMotion()
                || cfg.getCinematicShakeIntensity() <= 0
                || !cfg.getCinematicScreenEffects()) return;
        if (ChampionsCinematicClientState.isLocalParticipant()) return;

        // Escala pela intensidade configurada e pela opcao de efeitos de tela.
        float k = (float) (tremor * 0.9 * cfg.getCinematicShakeIntensity()
                * Minecraft.m_91087_().f_91066_.m_231924_().m_231551_());
        // LOW cinematic quality cuts the shake to 55%.
        if ("LOW".equals(cfg.getCinematicQuality())) k *= 0.55f;
        if (k <= 0.001f) return;

        // Three sines at unrelated frequencies keep yaw, pitch and roll out of step. Pitch uses
        // 70% of the amplitude and roll 50%.
        double t = System.nanoTime() / 1_000_000_000.0;
        evento.setYaw(evento.getYaw() + (float) (Math.sin(t * 31.1) * k));
        evento.setPitch(evento.getPitch() + (float) (Math.sin(t * 37.7 + 0.7) * k * 0.7));
        evento.setRoll(evento.getRoll() + (float) (Math.sin(t * 23.3) * k * 0.5));
    }

    /**
     * A null or short colour gives white. For example, {1, 0.5, 0} gives 0xFF8000.
     */
    private static int rgb(double[] c) {
        if (c == null || c.length < 3) return 0xFFFFFF;
        return (int) Math.round(TransformacaoClient.clamp01(c[0]) * 255) << 16
                | (int) Math.round(TransformacaoClient.clamp01(c[1]) * 255) << 8
                | (int) Math.round(TransformacaoClient.clamp01(c[2]) * 255);
    }
}
