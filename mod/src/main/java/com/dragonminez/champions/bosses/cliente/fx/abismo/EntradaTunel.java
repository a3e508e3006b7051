/*
 * Draws a tunnel scene in the world pass and, separately, a copy of the local player at the tunnel
 * origin, both only while EntradaCena reports a session and the current EntradaLinha frame asks
 * for them. desenhar builds a camera-relative rotation matrix and hands it to tubo. tubo rebuilds
 * the whole tube, the vortex fan, the core disc (through nucleo) and the ribbon streaks every
 * frame, from the session's origin o and axes f, u and r. The opaque tube and the core disc share
 * the static OPACO builder, so each draw closes and uploads it before the next begins. Ribbons go
 * through the GLOW and NUCLEO batches, which desenhar's finally block resets with
 * GalacticDraw.restaurar.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * O túnel da entrada do abismo: tubo opaco, vórtice no fundo, disco do núcleo e fitas de brilho.
 * Desenhado só no quadro do TÚNEL.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaTunel {

    private EntradaTunel() {
    }

    /* Paleta: aura no corpo, destino na garganta, e o escuro do núcleo. */
    private static final int AURA = 0xA78BFF;
    private static final int DESTINO = 0xE2DAFF;
    private static final int ESCURO = 0x02040A;


    /* halo largo das fitas */
    private static final GalacticDraw.Fitas GLOW = new GalacticDraw.Fitas();
    /* miolo estreito das fitas */
    private static final GalacticDraw.Fitas NUCLEO = new GalacticDraw.Fitas();
    /* malha opaca do tubo e do disco do núcleo */
    private static final BufferBuilder OPACO = new BufferBuilder(16 * 4096);
    /** leque do vórtice no fundo do tubo, desenhado com o shader {@link GalacticDraw#vortex}. */
    private static final BufferBuilder VORTICE = new BufferBuilder(4 * 4096);
    /* buffer próprio para o jogador desenhado dentro do túnel */
    private static final MultiBufferSource.BufferSource PROPRIO =
        MultiBufferSource.m_109898_(new BufferBuilder(4096));
    /**
     * Set by the first exception caught in desenhar, so the warning is logged once; drawing is
     * still attempted on every later frame.
     */
    private static boolean avisou;
    /**
     * Once set by a failure in heroi, nothing in this class clears it, so the player copy stops
     * being drawn for the rest of the run.
     */
    private static boolean falhouHeroi;
    /**
     * A fixed seed makes hash return the same value per index on every frame, so sparks and spikes
     * keep their placement and only move with time.
     */
    private static final long SEMENTE = 91L;

    /**
     * The event fires once per render stage, so the checks below admit exactly one stage per frame
     * and skip the shadow pass.
     */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent evento) {
        EntradaCena.Sessao sessao = EntradaCena.sessao();
        if (sessao == null) return;
        if (IrisCompat.isRenderingShadowPass()) return;
        EntradaLinha.Quadro quadro = EntradaCena.quadroAgora();
        if (quadro == null || !quadro.tunel) return;

        // com shaderpack desenha depois das partículas; sem ele, depois do céu
        boolean comShaders = IrisCompat.isShaderPackInUse();
        // With a shader pack in use the tunnel is drawn at AFTER_PARTICLES; without one it is
        // drawn at AFTER_SKY. Every other stage returns here, so the tube is not drawn twice in a
        // frame.
        if (evento.getStage()
            != (comShaders ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
            : RenderLevelStageEvent.Stage.AFTER_SKY)) return;

        Minecraft mc = Minecraft.m_91087_();
        try {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Inverting the inverse view rotation gives the view rotation, stored with no
            // translation. That is enough because every vertex is made camera-relative through rel
            // before it is transformed.
            tubo(mc, sessao, evento.getCamera().m_90583_(),
                new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert()));
        } catch (RuntimeException e) {
            // Errors are swallowed so a bad frame does not abort the level render, while the flag
            // keeps the log from filling up.
            if (!avisou) {
                avisou = true;
                LoggerFactory.getLogger("DMZ/Bosses").warn("túnel da entrada: {}", e.toString());
            }
        } finally {
            // restaura o estado de render deixado pelas fitas
            GalacticDraw.restaurar();
            // Resetting the color here also undoes anything a ribbon or shader left behind when
            // tubo threw partway.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Runs at AFTER_ENTITIES only, and at HIGH priority. It gives up early once falhouHeroi is set
     * or the frame does not ask for the player in the tunnel.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void heroi(RenderLevelStageEvent evento) {
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
            || EntradaCena.sessao() == null || falhouHeroi) return;
        EntradaLinha.Quadro quadro = EntradaCena.quadroAgora();
        if (quadro == null || !quadro.heroiNoTunel) return;
        // If the shadow-pass check itself throws, the error is ignored and drawing goes ahead as
        // if this were not a shadow pass.
        try {
            // não desenha na passada de sombras do shaderpack
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) {
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        EntradaCena.Sessao sessao = EntradaCena.sessao();
        if (jogador == null || mc.f_91073_ == null || sessao == null) return;
        float parcial = evento.getPartialTick();
        Vec3 cam = evento.getCamera().m_90583_();
        // o jogador fica centrado na origem do túnel
        double[] o = sessao.o;

        try {
            // The player is placed at the session origin minus the camera position, lowered by
            // half of m_20206_() so that point falls at the middle of the model. The angle is
            // interpolated with the partial tick, and the packed light 0xF000F0 draws it fully
            // lit.
            mc.m_91290_().m_114384_(jogador,
                o[0] - cam.f_82479_, o[1] - jogador.m_20206_() * 0.5 - cam.f_82480_, o[2] - cam.f_82481_,
                Mth.m_14179_(parcial, jogador.f_19859_, jogador.m_146908_()), parcial,
                evento.getPoseStack(), PROPRIO, 0xF000F0);
            // Flushes the private batch at once, so nothing drawn for the player waits in a shared
            // buffer.
            PROPRIO.m_109911_();
        } catch (RuntimeException | LinkageError e) {
            // Any runtime or linkage error turns the feature off for good rather than retrying and
            // logging every frame.
            falhouHeroi = true;
            LoggerFactory.getLogger("DMZ/Bosses").warn("herói no túnel: {}", e.toString());
        }
    }

    /**
     * Alias for EntradaLinha.ss, called as (start, end, value) wherever this class fades a factor
     * in or out.
     */
    private static double smooth(double a, double b, double t) {
        return EntradaLinha.ss(a, b, t);
    }

    /**
     * Color helpers take 0xRRGGBB ints and return one channel scaled to 0..1; for example, red of
     * 0x800000 is 128/255 ≈ 0.502.
     */
    private static float red(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    private static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    private static float blue(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

    /**
     * Interpolates each 8-bit channel linearly with t clamped to 0..1 and rounds the result. For
     * example, blend(0x000000, 0xFFFFFF, 0.5) gives 127.5, which rounds to 128 per channel, so
     * 0x808080; t = 2 behaves as t = 1.
     */
    private static int blend(int a, int b, double t) {
        double k = Math.max(0, Math.min(1, t));
        return (int) Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k) << 16
            | (int) Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k) << 8
            | (int) Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
    }

    /**
     * Mixes seed and index with multiplies and xor-shifts, then keeps the top 52 bits divided by
     * 2^52, so the result is a deterministic double in [0, 1).
     */
    private static double hash(long seed, int index) {
        long h = seed * -7046029254386353131L + index * -4417276706812531889L;
        h = (h ^ (h >>> 29)) * -4658895280553007687L;
        h = h ^ (h >>> 32);
        return (h >>> 12) / (double) (1L << 52);
    }

    /**
     * Subtracts the camera position, which keeps coordinates small before the float cast in
     * vertice.
     */
    private static double[] rel(double[] ponto, Vec3 cam) {
        return new double[]{ponto[0] - cam.f_82479_, ponto[1] - cam.f_82480_, ponto[2] - cam.f_82481_};
    }

    /**
     * Maps tunnel coordinates to world space as o + f·depth + u·up + r·side, so depth runs along
     * the tube axis f.
     */
    private static double[] local(double[] o, double[] f, double[] u, double[] r,
                                  double profundidade, double cima, double lado) {
        return new double[]{o[0] + f[0] * profundidade + u[0] * cima + r[0] * lado,
            o[1] + f[1] * profundidade + u[1] * cima + r[1] * lado,
            o[2] + f[2] * profundidade + u[2] * cima + r[2] * lado};
    }

    /**
     * Transforms the point by pose and writes an opaque color with alpha 1; it applies no
     * lighting.
     */
    private static void vertice(BufferBuilder buffer, Matrix4f pose, double[] ponto, float[] rgb) {
        buffer.m_252986_(pose, (float) ponto[0], (float) ponto[1], (float) ponto[2])
            .m_85950_(rgb[0], rgb[1], rgb[2], 1f).m_5752_();
    }

    /**
     * Builds and draws everything in the tunnel for one frame. Order matters: the opaque tube
     * first, then the vortex fan and core disc at the far end, then the ribbon halos and ribbon
     * cores.
     */
    private static void tubo(Minecraft mc, EntradaCena.Sessao sessao, Vec3 cam, Matrix4f pose) {
        double segundos = sessao.t();
        double t = EntradaLinha.tempoDeTunel(segundos, sessao.tardio);
        double desastre = EntradaLinha.chega(segundos, sessao.tardio);
        double[] o = sessao.o;
        double[] f = sessao.f;
        double[] u = sessao.u;
        double[] r = sessao.r;

        // Tube radius, which also sizes the vortex rim, the core disc and the outer spark lane.
        double raio = 9.0;
        // How far the tube extends behind the origin; the back cap sits at depth -atras.
        double atras = 26.0;
        double viewDistance = mc.f_91063_.m_172790_();
        // Visible length is 70% of viewDistance, clamped to 60..220. For example, 128 gives 89.6,
        // 40 gives 60 and 400 gives 220.
        double vistoAte = Math.max(60.0, Math.min(220.0, viewDistance * 0.70));
        // Far end of the tube: vistoAte when desastre is 0, closing to 14 at desastre 1. For
        // example, with vistoAte 100 and desastre 0.5 it is 100 − 86·0.25 = 78.5.
        double convergencia = vistoAte - (vistoAte - 14.0) * desastre * desastre;
        // Fades the animated detail in over the tunnel's early time; a late entry (tardio) starts
        // fully open.
        double abertura = sessao.tardio ? 1.0 : smooth(0.0, 0.18, t);

        int profundo = blend(AURA, ESCURO, 0.965);
        int longe = blend(blend(AURA, DESTINO, 0.25), ESCURO, 0.86);

        // parede opaca do tubo: anéis ondulando, faixas angulares e um pulso que corre pelo comprimento
        BufferBuilder opaco = OPACO;
        // A build left open, for example by an exception in an earlier frame that desenhar caught,
        // is ended and released first so begin starts clean.
        if (opaco.m_85732_()) opaco.m_231175_().m_231200_();
        opaco.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int anelDc = 64;
        int passos = 56;
        // 57 rings of 64 points, computed once and shared by neighbouring quads and the back cap.
        double[][][] pontos = new double[passos + 1][anelDc][];
        float[][][] cores = new float[passos + 1][anelDc][];
        int baixa = blend(AURA, 0xFFFFFF, 0.25);
        int alta = blend(DESTINO, 0xFFFFFF, 0.35);
        boolean suave = FightCamera.reducedMotion();
        for (int i = 0; i <= passos; i++) {
            // Depth steps evenly from -atras at i = 0 to vistoAte at i = 56.
            double d = -atras + (vistoAte + atras) * i / (double) passos;
            double prof = Math.max(0.0, d) / vistoAte;
            // Color shades from profundo toward longe with depth, using prof^2.2, so most of the
            // darkening stays near the far end.
            int base = blend(profundo, longe, Math.pow(prof, 2.2) * (0.85 + 0.15 * desastre));
            double luz = smooth(-atras, 12.0, d);
            // A travelling bright band. sin^12 keeps only narrow peaks; reduced motion slows it
            // from 13 to 5 and scales it by 0.4.
            double faixa = Math.pow(0.5 + 0.5 * Math.sin(d * 0.11 + t * (suave ? 5.0 : 13.0)), 12.0)
                * (0.25 + 0.45 * prof) * luz * abertura * (suave ? 0.4 : 1.0);
            // Each ring's radius wobbles by ±8% along the tube and over time.
            double raioAnel = raio * (1.0 + 0.08 * Math.sin(d * 0.08 - t * 3.0));
            for (int s = 0; s < anelDc; s++) {
                double angulo = 2.0 * Math.PI * s / anelDc;
                // Five angular stripes per ring (angle·5), sharpened by ^7 and dimmer behind the
                // origin through luz.
                int cor = blend(base, baixa,
                    Math.pow(0.5 + 0.5 * Math.sin(angulo * 5.0 + d * 0.05 - t * 2.6), 7.0)
                        * 0.42 * (0.35 + 0.65 * luz) * abertura);
                cor = blend(cor, alta, faixa);
                cores[i][s] = new float[]{red(cor), green(cor), blue(cor)};
                // The cosine goes on the u axis and the sine on the r axis, so each ring lies
                // across the tube axis f.
                pontos[i][s] = rel(local(o, f, u, r, d,
                    Math.cos(angulo) * raioAnel, Math.sin(angulo) * raioAnel), cam);
            }
        }
        // Each cell between rings i and i+1 becomes two triangles, 56·64·6 = 21504 vertices in
        // all.
        for (int i = 0; i < passos; i++) {
            for (int s = 0; s < anelDc; s++) {
                // Segment 63 wraps back to 0, which closes the seam.
                int s2 = (s + 1) % anelDc;
                vertice(opaco, pose, pontos[i][s], cores[i][s]);
                vertice(opaco, pose, pontos[i + 1][s], cores[i + 1][s]);
                vertice(opaco, pose, pontos[i + 1][s2], cores[i + 1][s2]);
                vertice(opaco, pose, pontos[i][s], cores[i][s]);
                vertice(opaco, pose, pontos[i + 1][s2], cores[i + 1][s2]);
                vertice(opaco, pose, pontos[i][s2], cores[i][s2]);
            }
        }
        // tampa opaca na ponta de trás do tubo
        double[] garganta = rel(local(o, f, u, r, -atras, 0.0, 0.0), cam);
        // Ring 0 already sits at depth -atras, so a fan from the axis point to it closes the back
        // with a flat profundo color.
        float[] rgbGarganta = new float[]{red(profundo), green(profundo), blue(profundo)};
        for (int s = 0; s < anelDc; s++) {
            int s2 = (s + 1) % anelDc;
            vertice(opaco, pose, garganta, rgbGarganta);
            vertice(opaco, pose, pontos[0][s], rgbGarganta);
            vertice(opaco, pose, pontos[0][s2], rgbGarganta);
        }
        ShaderInstance shader = GameRenderer.m_172811_();
        RenderSystem.setShader(() -> shader);
        if (shader != null) shader.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Culling is off so the inner walls show regardless of triangle winding; depth writes let
        // the later vortex and disc sort against the tube.
        RenderSystem.disableCull();
        BufferUploader.m_231202_(opaco.m_231175_());

        // vórtice: um leque no plano de convergência, fechando o fundo do tubo
        if (GalacticDraw.vortex != null) {
            BufferBuilder vortice = VORTICE;
            // Same open-build guard as the tube builder.
            if (vortice.m_85732_()) vortice.m_231175_().m_231200_();
            vortice.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
            // Fan center on the axis at the far end of the tube.
            double[] c = rel(local(o, f, u, r, convergencia, 0.0, 0.0), cam);
            // a cor do vértice só leva o canal vermelho
            float t0 = (float) Math.min(0.5, 0.20 + 0.30 * desastre) / 4f;
            // For example, t0 is 0.20/4 = 0.05 at desastre 0 and 0.5/4 = 0.125 at desastre 1.
            float r0 = t0, g0 = 0f, b0 = 0f;
            int seg = 48;
            for (int q = 0; q < seg; q++) {
                double a0 = 2.0 * Math.PI * q / seg, a1 = 2.0 * Math.PI * (q + 1) / seg;
                // The rim is 2% wider than the tube so the fan's edge tucks behind the tube wall.
                double[] borda0 = rel(local(o, f, u, r, convergencia, Math.cos(a0) * raio * 1.02, Math.sin(a0) * raio * 1.02), cam);
                double[] borda1 = rel(local(o, f, u, r, convergencia, Math.cos(a1) * raio * 1.02, Math.sin(a1) * raio * 1.02), cam);
                // UVs are (0, 0) at the center and (cos, sin)·0.95 at the rim, a circle centred on
                // zero for the vortex shader.
                vortice.m_252986_(pose, (float) c[0], (float) c[1], (float) c[2]).m_85950_(r0, g0, b0, 1f).m_7421_(0f, 0f).m_5752_();
                vortice.m_252986_(pose, (float) borda0[0], (float) borda0[1], (float) borda0[2]).m_85950_(r0, g0, b0, 1f).m_7421_((float) Math.cos(a0) * 0.95f, (float) Math.sin(a0) * 0.95f).m_5752_();
                vortice.m_252986_(pose, (float) borda1[0], (float) borda1[1], (float) borda1[2]).m_85950_(r0, g0, b0, 1f).m_7421_((float) Math.cos(a1) * 0.95f, (float) Math.sin(a1) * 0.95f).m_5752_();
            }
            // Shader time runs at 2.4 times tunnel time, and intensity rises from 1.15 to 1.35
            // with desastre.
            vortice(vortice.m_231175_(),
                t * 2.4,
                profundo, AURA, blend(AURA, DESTINO, 0.5), 1.15 + 0.20 * desastre);
        }
        // Drawn after the vortex; the disc plane lies 0.35 short of convergencia.
        nucleo(o, f, u, r, cam, pose, convergencia, raio, t, desastre, abertura, suave);

        int altura = mc.m_91268_().m_85442_();
        double fovFrac = mc.f_91066_.m_231837_().m_231551_();
        // For example, a field of view of 70 and a height of 1080 give tan(35°) ≈ 0.700, so px ≈
        // 1.400/1080 ≈ 0.0013.
        double meioLado = Math.tan(Math.toRadians(fovFrac / 2.0));
        // tamanho de um pixel a uma unidade de distância
        double px = meioLado * 2.0 / Math.max(1, altura);
        // The origin is zero because the ribbon points are already camera-relative.
        GLOW.comecar(pose, new double[]{0, 0, 0}, px);
        NUCLEO.comecar(pose, new double[]{0, 0, 0}, px);

        // faíscas correndo pelo tubo; as últimas 30 ficam mais perto do eixo e correm mais rápido
        int baixa2 = blend(AURA, 0xFFFFFF, 0.55);
        int alta2 = blend(DESTINO, 0xFFFFFF, 0.50);
        int faixas = 150;
        double intervalos = vistoAte + atras;
        for (int i = 0; i < faixas; i++) {
            // With 150 streaks, indices 120..149 take this branch.
            boolean foguinho = i >= (int) (faixas * 0.80);
            double ang = hash(SEMENTE, 1000 + i) * Math.PI * 2;
            // Inner streaks sit at radius 2.6..6.2; outer ones at 0.82..0.94 of raio, which is
            // 7.38..8.46.
            double raio2 = foguinho ? 2.6 + 3.6 * hash(SEMENTE, 1100 + i)
                : raio * (0.82 + 0.12 * hash(SEMENTE, 1200 + i));
            double comprimento = (foguinho ? 10 : 6) + 22.0 * hash(SEMENTE, 1300 + i);
            double velocidade = foguinho ? 260 + 120 * hash(SEMENTE, 1400 + i)
                : 150 + 120 * hash(SEMENTE, 1400 + i);
            // Each head starts at a fixed random phase and moves toward decreasing depth at its
            // own speed, wrapping every intervalos. It therefore ranges from convergencia down to
            // convergencia − intervalos.
            double cabeca = (convergencia - ((hash(SEMENTE, 1500 + i) * intervalos + t * velocidade) % intervalos));
            double cauda = Math.min(convergencia, cabeca + comprimento);
            // Streaks whose tail is within 2 of the back cap are skipped.
            if (cauda < -atras + 2.0) continue;

            double[][] caminho = new double[3][];
            for (int j = 0; j < 3; j++) {
                double prof = cabeca + (cauda - cabeca) * j / 2.0;
                caminho[j] = rel(local(o, f, u, r, prof,
                    Math.cos(ang) * raio2, Math.sin(ang) * raio2), cam);
            }
            double prof = Math.max(0.0, cabeca) / vistoAte;
            // as faíscas somem ao chegar perto do fundo
            double fusao = 1.0 - smooth(0.75, 1.0, prof);
            // Visibility combines the opening, a fade near the far end and a fade-in from 2 to 14
            // past the back cap; inner streaks are dimmer (0.55 against 0.85).
            double vida = abertura * fusao
                * smooth(-atras + 2.0, -atras + 14.0, cabeca)
                * (foguinho ? 0.55 : 0.85);
            // Near-invisible streaks are not submitted.
            if (vida < 0.01) continue;

            // Deeper streaks lean toward the lighter destination tint, up to 80% of the way.
            int cor = blend(baixa2, alta2, prof * 0.8);
            float rf = red(cor), gf = green(cor), bf = blue(cor);
            // miolo da fita mais estreito que o halo
            double meio = foguinho ? 0.05 : 0.09 + 0.08 * hash(SEMENTE, 1600 + i);
            // The halo is five times as wide as the core. At the head vertex (k == 0) the halo is
            // cut to 20% and the core to 25%, so the bright part trails behind.
            GLOW.fita(caminho, k -> meio * 5.0,
                k -> vida * 0.35 * (k == 0 ? 0.20 : 1.0), rf, gf, bf, false, false);
            NUCLEO.fita(caminho, k -> meio,
                k -> vida * (k == 0 ? 0.25 : 1.0), rf, gf, bf, false, true);
        }
        // seis serpentes de brilho girando em volta do eixo, afinando da cabeça ao rabo
        for (int serpente = 0; serpente < 6; serpente++) {
            // Each serpent has its own phase offset of 1.2 rad and turns slowly with time.
            double fase = serpente * 1.2 + t * 0.4;
            // Heads are spaced 16 apart, from about 26 to 106 deep, each bobbing ±6.
            double baseProf = 26 + 16 * serpente - 6.0 * Math.sin(t + serpente);
            double baseRaio = 5.0;
            double[] offX = new double[9];
            double[] offZ = new double[9];
            // Nine points, each turned 0.5 rad further on a radius of 5 and stepped back 1.6 in
            // depth, trace a helix segment.
            for (int i = 0; i < 9; i++) {
                offX[i] = Math.cos(fase + i * 0.5) * baseRaio;
                offZ[i] = Math.sin(fase + i * 0.5) * baseRaio;
            }
            double[][] onda = new double[9][];
            for (int i = 0; i < 9; i++)
                onda[i] = rel(local(o, f, u, r, baseProf - i * 1.6, offX[i], offZ[i]), cam);
            int cobre = blend(AURA, 0xFFFFFF, 0.2 + 0.05 * serpente);
            double m0 = 0.45, f0 = 0.28;
            // Alpha falls linearly from full at the head (k = 0) to zero at the last point.
            GLOW.fita(onda, k -> m0, k -> f0 * (1.0 - k / (double) (onda.length - 1)) * abertura,
                red(cobre), green(cobre), blue(cobre), false, false);
            NUCLEO.fita(onda, k -> 0.12, k -> 0.8 * (1.0 - k / (double) (onda.length - 1)) * abertura,
                red(cobre), green(cobre), blue(cobre), false, true);
        }

        // Cores are drawn after halos so they sit on top.
        GLOW.desenhar(true);
        NUCLEO.desenhar(true);
    }

    private static void nucleo(double[] o, double[] f, double[] u, double[] r,
                               Vec3 cam, Matrix4f pose, double convergencia, double raio,
                               double t, double desastre, double abertura, boolean suave) {
        // Smoothstep of desastre; for example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        double poder = desastre * desastre * (3.0 - 2.0 * desastre);
        // The disc radius grows from 0.22 to 0.72 of raio (1.98 to 6.48) with poder, plus a ±2.5%
        // pulse unless reduced motion is on.
        double raioDisco = raio * (0.22 + 0.50 * poder)
            * (1.0 + (suave ? 0.0 : 0.025 * Math.sin(t * 7.0)));
        // The disc lies 0.35 short of the vortex plane so the two don't share a depth.
        double plano = convergencia - 0.35;
        int centro = blend(AURA, ESCURO, 0.985);
        int volume = blend(AURA, ESCURO, 0.80);
        int guinada = blend(AURA, DESTINO, 0.55 + 0.35 * poder);
        int desfocado = blend(AURA, ESCURO, 0.55);
        int clarao = blend(AURA, ESCURO, 0.92);
        // Parallel arrays: anel holds radius fractions and cor the color at each fraction. Their
        // 10 entries give 9 annuli, each shading from its inner color to its outer one.
        double[] anel = {0.0, 0.62, 0.86, 0.90, 1.00, 1.05, 1.22, 1.26, 1.30, 1.75};
        int[] cor = {centro, centro, volume, guinada, guinada, desfocado,
            clarao, blend(guinada, desfocado, 0.5), clarao, blend(AURA, ESCURO, 0.93)};

        BufferBuilder opaco = OPACO;
        // Tubo has already uploaded this builder; this guard only matters if a build was left
        // open.
        if (opaco.m_85732_()) {
            opaco.m_231175_().m_231200_();
        }
        opaco.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int lados = 72;
        // The first annulus starts at radius 0, so a0 and a1 coincide and its second triangle has
        // no area.
        for (int anelIndice = 0; anelIndice + 1 < anel.length; anelIndice++) {
            float r0 = red(cor[anelIndice]), g0 = green(cor[anelIndice]), b0 = blue(cor[anelIndice]);
            float r1 = red(cor[anelIndice + 1]), g1 = green(cor[anelIndice + 1]), b1 = blue(cor[anelIndice + 1]);
            for (int i = 0; i < lados; i++) {
                double angulo0 = 2.0 * Math.PI * i / lados;
                double angulo1 = 2.0 * Math.PI * (i + 1) / lados;
                double[] a0 = rel(local(o, f, u, r, plano,
                    Math.cos(angulo0) * raioDisco * anel[anelIndice], Math.sin(angulo0) * raioDisco * anel[anelIndice]), cam);
                double[] a1 = rel(local(o, f, u, r, plano,
                    Math.cos(angulo1) * raioDisco * anel[anelIndice], Math.sin(angulo1) * raioDisco * anel[anelIndice]), cam);
                double[] b0p = rel(local(o, f, u, r, plano,
                    Math.cos(angulo0) * raioDisco * anel[anelIndice + 1], Math.sin(angulo0) * raioDisco * anel[anelIndice + 1]), cam);
                double[] b1p = rel(local(o, f, u, r, plano,
                    Math.cos(angulo1) * raioDisco * anel[anelIndice + 1], Math.sin(angulo1) * raioDisco * anel[anelIndice + 1]), cam);
                vertice(opaco, pose, a0, new float[]{r0, g0, b0});
                vertice(opaco, pose, b0p, new float[]{r1, g1, b1});
                vertice(opaco, pose, b1p, new float[]{r1, g1, b1});
                vertice(opaco, pose, a0, new float[]{r0, g0, b0});
                vertice(opaco, pose, b1p, new float[]{r1, g1, b1});
                vertice(opaco, pose, a1, new float[]{r0, g0, b0});
            }
        }

        // espinhos radiais opacos em volta do disco
        float rCentro = red(guinada), gCentro = green(guinada), bCentro = blue(guinada);
        float rPonta = red(clarao), gPonta = green(clarao), bPonta = blue(clarao);
        int pétalas = 28;
        for (int i = 0; i < pétalas; i++) {
            // Spikes are spread evenly, jittered by up to 0.31 rad each and slowly rotating unless
            // reduced motion is on.
            double ângulo = 2.0 * Math.PI * i / (double) pétalas + (suave ? 0.0 : t * 0.22) + 0.31 * hash(SEMENTE, 2100 + i);
            // Half-width of each spike root, 0.018..0.04 rad at the disc edge.
            double binário = 0.018 + 0.022 * hash(SEMENTE, 2200 + i);
            // Length is 1.5..3.4 disc radii scaled by poder and abertura; with abertura 0 every
            // spike collapses to a point.
            double comprimento = raioDisco * (1.5 + 1.9 * hash(SEMENTE, 2300 + i))
                * (0.55 + 0.45 * poder) * abertura;
            // Spikes sit 0.05 off the disc plane so they don't share depth with the rings beneath
            // them.
            double[] raizA = rel(local(o, f, u, r, plano - 0.05,
                Math.cos(ângulo - binário) * raioDisco, Math.sin(ângulo - binário) * raioDisco), cam);
            double[] raizB = rel(local(o, f, u, r, plano - 0.05,
                Math.cos(ângulo + binário) * raioDisco, Math.sin(ângulo + binário) * raioDisco), cam);
            double[] ponta = rel(local(o, f, u, r, plano - 0.05,
                Math.cos(ângulo) * (raioDisco + comprimento), Math.sin(ângulo) * (raioDisco + comprimento)), cam);
            vertice(opaco, pose, raizA, new float[]{rCentro, gCentro, bCentro});
            vertice(opaco, pose, raizB, new float[]{rCentro, gCentro, bCentro});
            vertice(opaco, pose, ponta, new float[]{rPonta, gPonta, bPonta});
        }

        ShaderInstance shader = GameRenderer.m_172811_();
        RenderSystem.setShader(() -> shader);
        if (shader != null) {
            shader.m_173363_();
        }
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        // Spikes are uploaded in the same batch as the disc.
        BufferUploader.m_231202_(opaco.m_231175_());
    }

    private static void vortice(BufferBuilder.RenderedBuffer construido,
                                double tempo, int corFundo, int corBrilho,
                                int corMiolo, double pulso) {
        // No null check here: tubo only calls this when GalacticDraw.vortex is set.
        ShaderInstance redemoinho = GalacticDraw.vortex;
        RenderSystem.setShader(() -> redemoinho);
        RenderSystem.setShaderTexture(0, GalacticDraw.REDEMOINHO);
        // Each uniform is looked up by name and set only if present, so a shader lacking one still
        // draws.
        if (redemoinho.m_173348_("CFundo") != null) {
            redemoinho.m_173348_("CFundo").m_5889_(red(corFundo), green(corFundo), blue(corFundo));
        }
        if (redemoinho.m_173348_("CBrilho") != null) {
            redemoinho.m_173348_("CBrilho").m_5889_(red(corBrilho), green(corBrilho), blue(corBrilho));
        }
        if (redemoinho.m_173348_("CMiolo") != null) {
            redemoinho.m_173348_("CMiolo").m_5889_(red(corMiolo), green(corMiolo), blue(corMiolo));
        }
        if (redemoinho.m_173348_("Tempo") != null) {
            redemoinho.m_173348_("Tempo").m_5985_((float) tempo);
        }
        if (redemoinho.m_173348_("Intens") != null) {
            redemoinho.m_173348_("Intens").m_5985_((float) pulso);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        // The fan built in tubo is uploaded with the same opaque, depth-writing, unculled state as
        // the tube.
        BufferUploader.m_231202_(construido);
    }
}
