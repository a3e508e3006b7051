/*
 * Draws the world-space effects of every live transformation session once per frame, after the
 * level or after particles when a shader pack is active. mundo picks the stage and tunes the
 * effect load, then desenharMundo samples each session's primitives and builds a scene frame from
 * the session's yaw and feet position. separar sends cubes, solid discs and plates to
 * TransformacaoFxDraw at once, holds glass plates back, and fades puffs and block points near the
 * camera. Once the direct primitives are flushed, each session's glass and remaining primitives
 * are drawn in that session's own frame.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.dragonminez.champions.transformation.motor.TfFx;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Efeitos de mundo das transformacoes: cubos, discos solidos e placas sao
 * desenhados direto; vidros e o resto (sprites, pontos, linhas) por sessao,
 * cada uma no seu sistema relativo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoMundoFx {
    private TransformacaoMundoFx() {}

    /** Por sessao: primitivos restantes, vidros e o sistema relativo da cena. */
    private record Passe(List<TravessiaFx.Prim> resto, List<TravessiaFx.Placa> vidros, TravessiaFxDraw.Rel rel) {}

    /**
     * Set after the first failure, so only the first exception is logged; later failures are
     * swallowed quietly.
     */
    private static boolean avisou;

    @SubscribeEvent
    public static void mundo(RenderLevelStageEvent e) {
        if (IrisCompat.isRenderingShadowPass()) return;
        // shaderpack: AFTER_PARTICLES; sem pacote: AFTER_LEVEL
        boolean shaderPack = IrisCompat.isShaderPackInUse();
        // Any other stage returns at once, so effects are drawn a single time per frame.
        if (e.getStage() != (shaderPack ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
        // carga dos efeitos pela qualidade, particulas reduzidas e flash
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        // Runs before the session check, so the quality, reduced-particle and flash settings are
        // passed on even on frames with nothing to draw.
        TfFx.ajustar("LOW".equals(cfg.getCinematicQuality()),
                cfg.isChampionsReducedParticles(),
                ChampionsFlash.hidden());
        // sem sessao ou sem mundo: nada a desenhar
        if (TransformacaoClient.sessoes().isEmpty() || Minecraft.m_91087_().f_91073_ == null) return;
        // With a shader pack the drawing is handed to ShaderPackEffectPass as a deferred callback,
        // which is why desenharMundo checks sessions and level again itself.
        if (shaderPack) ShaderPackEffectPass.submit(TransformacaoMundoFx.class, false, () -> desenharMundo(e));
        else desenharMundo(e);
    }

    /** Desenha os efeitos de todas as sessoes vivas. */
    private static void desenharMundo(RenderLevelStageEvent e) {
        Collection<TransformacaoClient.Sessao> sessoes = TransformacaoClient.sessoes();
        if (sessoes.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        float partial = e.getPartialTick();
        Matrix4f vista = vistaDoQuadro();
        // tamanho de um pixel em unidades de mundo a distancia 1
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        // World-units-per-pixel at distance 1 is 2 / (m11 × window height); e.g. m11 = 1.0 at 1080
        // pixels gives about 0.00185. Both max guards keep a zero m11 or zero height from dividing
        // by zero.
        double porPx = 2.0 / (Math.max(0.001, projecao.m11()) * Math.max(1, mc.m_91268_().m_85442_()));
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        List<Passe> passes = new ArrayList<>();
        try {
            TransformacaoFxDraw.comecar(vista);
            for (TransformacaoClient.Sessao s : sessoes) {
                // Sessions whose entity is not in the client level are skipped for this frame.
                Entity e2 = mc.f_91073_.m_6815_(s.entidade);
                if (e2 == null) continue;
                List<TravessiaFx.Prim> fx = s.amostra(e2, partial).fx();
                if (fx == null || fx.isEmpty()) continue;
                // sistema da cena: eixos pelo yaw da sessao, camera relativa aos pes
                double[] X = TransformacaoPes.direita(s.yaw);
                double[] Y = {0, 1, 0};
                double[] Z = TransformacaoPes.frente(s.yaw);
                Vec3 d = camera.m_82546_(s.pes);
                double[] cam = {d.f_82479_ * X[0] + d.f_82481_ * X[2], d.f_82480_,
                        d.f_82479_ * Z[0] + d.f_82481_ * Z[2]};
                TravessiaFxDraw.Rel rel = TravessiaFxDraw.rel(X, Y, Z, cam);
                List<TravessiaFx.Placa> vidros = new ArrayList<>();
                passes.add(new Passe(separar(fx, cam, rel, camera, mc.f_91073_, vidros), vidros, rel));
            }
            // The direct primitives go through TransformacaoFxDraw between comecar and desenhar,
            // so they come before every session's glass and remainder.
            TransformacaoFxDraw.desenhar();
            // depois dos cubos: vidros e o resto, cada sessao no seu sistema
            for (Passe p : passes) {
                TransformacaoFxDraw.vidros(p.vidros(), vista, p.rel());
                if (!p.resto().isEmpty()) TravessiaFxDraw.desenhar(p.resto(), vista, p.rel(), porPx);
            }
        } catch (RuntimeException falha) {
            // The try wraps the whole loop, so one failing session stops the drawing of every
            // session for this frame.
            if(!avisou){
                LogUtil.error(Env.CLIENT,"Transformation world effects failed: {}",falha.toString());
            }
            avisou = true;
        }
    }

    /**
     * Desenha cubos, discos solidos e placas direto; separa os vidros; esmaece puffs
     * e pontos perto da camera; devolve o resto.
     */
    private static List<TravessiaFx.Prim> separar(List<TravessiaFx.Prim> fx, double[] cam,
                                                  TravessiaFxDraw.Rel rel, Vec3 olho,
                                                  BlockAndTintGetter mundo, List<TravessiaFx.Placa> vidros) {
        List<TravessiaFx.Prim> resto = new ArrayList<>(fx.size());
        // MIN_VALUE marks that the light hasn't been sampled yet, so the world is queried at most
        // once per call, at the first plain plate.
        int luzPlacas = Integer.MIN_VALUE;
        for (TravessiaFx.Prim p : fx) {
            if (p instanceof TravessiaFx.Cubo c) {
                // Near-camera fade comes first; the debris factor is queried only when the cube is
                // still visible. Adding olho to the camera-relative point from rel gives its world
                // position.
                double k = TfRegras.fatorPerto(TfRegras.distancia(c.c(), cam));
                if (k > 0.003) {
                    double[] cr = rel.ponto(c.c());
                    k = Math.min(k, TransformacaoClient.fatorDetrito(olho.f_82479_ + cr[0], olho.f_82480_ + cr[1], olho.f_82481_ + cr[2]));
                }
                // Cubes with alpha or fade at or below 0.003 are skipped entirely, so no box or
                // light lookup is made.
                if (c.alfa() > 0.003 && k > 0.003) {
                    TfRegras.Caixa q = TfRegras.caixaCubo(c, rel::ponto, rel::dir, k);
                    double[] m = q.centro();
                    TransformacaoFxDraw.cubo(q, c.cor(), c.alfa(), TransformacaoFxDraw.luz(mundo, olho.f_82479_ + m[0], olho.f_82480_ + m[1], olho.f_82481_ + m[2]));
                }
            } else if (p instanceof TravessiaFx.Disco q && q.lote() == TravessiaFx.Lote.DISCO_SOLIDO) {
                double[] c1 = rel.ponto(q.c());
                TransformacaoFxDraw.discoSolido(c1, rel.dir(q.n()), q.raio(), q.cor(), q.alfa(), TransformacaoFxDraw.luz(mundo, olho.f_82479_ + c1[0], olho.f_82480_ + c1[1], olho.f_82481_ + c1[2]));
            } else if (p instanceof TravessiaFx.Placa placa) {
                if (placa.lote() == TravessiaFx.Lote.PLACA) {
                    if (luzPlacas == Integer.MIN_VALUE) {
                        // luz das placas: uma amostra so, um bloco acima dos pes
                        double[] c1 = rel.ponto(UM_ACIMA);
                        luzPlacas = TransformacaoFxDraw.luz(mundo, olho.f_82479_ + c1[0], olho.f_82480_ + c1[1], olho.f_82481_ + c1[2]);
                    }
                    TransformacaoFxDraw.placa(placa, rel, luzPlacas);
                } else vidros.add(placa);
            } else if (p instanceof TravessiaFx.Sprite s && s.lote() == TravessiaFx.Lote.PUFF) {
                // puff esmaece perto da camera
                double k = TfRegras.fatorPerto(TfRegras.distancia(s.p(), cam));
                // A factor of 0 or less drops the puff, 1 or more keeps the record as is, and
                // anything between copies it with scaled alpha; e.g. alpha 0.8 at k 0.5 becomes
                // 0.4.
                if (k > 0.0) resto.add(k >= 1.0 ? s : new TravessiaFx.Sprite(s.lote(), s.p(), s.tam(), s.cor(), s.alfa() * k));
            } else if (p instanceof TravessiaFx.Ponto pt && pt.lote() == TravessiaFx.Lote.BLOCO) {
                // ponto de bloco esmaece perto da camera
                double k = TfRegras.fatorPerto(TfRegras.distancia(pt.p(), cam));
                if (k > 0.0) resto.add(k >= 1.0 ? pt : new TravessiaFx.Ponto(pt.lote(), pt.p(), pt.cor(), pt.alfa() * k, pt.tam()));
            } else {
                resto.add(p);
            }
        }
        return resto;
    }

    /**
     * Point one block above the feet in the scene frame, used as the single light sample for
     * plates.
     */
    private static final double[] UM_ACIMA = {0, 1, 0};

    /** Rotacao da vista do quadro, sem translacao (camera na origem). */
    private static Matrix4f vistaDoQuadro() {
        // Inverting the inverse view rotation gives the view rotation; set(Matrix3f) puts it in a
        // 4×4 matrix with zero translation, matching the camera-relative coordinates that rel
        // produces.
        Matrix3f r = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        return new Matrix4f().set(r);
    }
}
