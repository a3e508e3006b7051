/*
 * Renders one night scene of the show: it builds its meshes once, partly on a background task and
 * partly across several calls to preparar, and then draws them every frame. Shaders come from the
 * game's registration callback, or, if that leaves any of them null, from a one-time direct load
 * whose instances are closed again on the next registration. Each frame, desenhar reads the show
 * curves into fields and draws the sky, an optional floor mirror, the plates, the black fills, the
 * floor, the brush, the scythe and the hands. depoisDosCorpos then draws the web, lines, sprites,
 * slashes and crowd salvos. It reuses the fields that desenhar set (t, ouro, mvO, camO), so
 * desenhar must run first in each frame. Every pass reads its shader or mesh into a local and
 * returns early when it is null, so a missing resource drops only that one piece.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.AmSombrasCalc;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Reino da noite das Sombras: céu, teia, linhas, placas, chão refletido, mãos, foice e as salvas
 * da multidão.
 */
public final class AmNoiteSombras extends AmReino {

    /**
     * Written by the registration callbacks or by garantirShaders and read by every pass; volatile
     * because the callbacks and the render calls may touch them at different points in the load
     * cycle.
     */
    static volatile net.minecraft.client.renderer.ShaderInstance CEU;
    static volatile net.minecraft.client.renderer.ShaderInstance FITA;
    static volatile net.minecraft.client.renderer.ShaderInstance PINCEL;
    static volatile net.minecraft.client.renderer.ShaderInstance CHAO;
    /**
     * Diagnostic counters: regN counts registration events and cbN counts callbacks that delivered
     * a shader, so cbN ends up at 4 * regN when every shader arrives through registration.
     */
    public static volatile int regN, cbN;

    /**
     * Os quatro shaders desta noite. Sem o EventBusSubscriber o bus de mods não acha este método.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "dragonminez",
            bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD,
            value = net.minecraftforge.api.distmarker.Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void registrarAmNoiteSombras(
                net.minecraftforge.client.event.RegisterShadersEvent e) {
            // Releasing the fallback shaders first clears any field that still holds a directly
            // loaded instance and resets tentou, so the callbacks below can fill the field and
            // garantirShaders may try again for whatever stays null.
            soltarFeitos();
            regN++;
            // Each of the four registrations uses the same vertex format; its callback stores the
            // delivered instance in the matching static field and bumps cbN.
            AmPalcoGl.registrar(e, "am_sombras_ceu", DefaultVertexFormat.f_85811_, s -> {
                CEU = s;
                cbN++;
            });
            AmPalcoGl.registrar(e, "am_sombras_fita", DefaultVertexFormat.f_85811_, s -> {
                FITA = s;
                cbN++;
            });
            AmPalcoGl.registrar(e, "am_sombras_pincel", DefaultVertexFormat.f_85811_, s -> {
                PINCEL = s;
                cbN++;
            });
            AmPalcoGl.registrar(e, "am_sombras_chao", DefaultVertexFormat.f_85811_, s -> {
                CHAO = s;
                cbN++;
            });
        }
    }

    // Shaders que o próprio palco carregou quando o registro não os trouxe (plano B).
    static final java.util.List<net.minecraft.client.renderer.ShaderInstance> FEITOS =
            new java.util.ArrayList<>();
    /**
     * Set after the first fallback attempt so a shader that fails to load is not retried every
     * frame; only soltarFeitos clears it.
     */
    static boolean tentou;

    /**
     * Carrega, uma só vez, os shaders que o registro deixou nulos; o que veio do registro nunca é
     * trocado.
     */
    static void garantirShaders() {
        // Fast path: nothing to do once all four fields are filled, whatever their source.
        if (CEU != null && FITA != null && PINCEL != null && CHAO != null) return;
        // One attempt per registration cycle, and none at all when PLANO_B is off.
        if (tentou || !PLANO_B) return;
        tentou = true;
        net.minecraft.server.packs.resources.ResourceManager rm =
                net.minecraft.client.Minecraft.m_91087_().m_91098_();
        // Only null fields are filled, so an instance that came from registration is never
        // replaced.
        if (CEU == null) CEU = feito(rm, "am_sombras_ceu");
        if (FITA == null) FITA = feito(rm, "am_sombras_fita");
        if (PINCEL == null) PINCEL = feito(rm, "am_sombras_pincel");
        if (CHAO == null) CHAO = feito(rm, "am_sombras_chao");
    }

    /** Carrega o shader direto dos recursos, fora do registro; em falha devolve null. */
    static net.minecraft.client.renderer.ShaderInstance feito(
            net.minecraft.server.packs.resources.ResourceProvider rm, String nome) {
        // Loads the shader directly from the resource provider. On success the instance is
        // recorded in FEITOS so soltarFeitos can close it later, and aquiN is counted. An
        // IOException or RuntimeException is logged and yields null, which leaves the field empty
        // and skips that piece until the next registration.
        try {
            net.minecraft.client.renderer.ShaderInstance s =
                    new net.minecraft.client.renderer.ShaderInstance(rm,
                            new net.minecraft.resources.ResourceLocation("dragonminez", nome),
                            DefaultVertexFormat.f_85811_);
            FEITOS.add(s);
            aquiN++;
            AmCliente.LOG.warn(
                "[Amanhecer/sombras] o shader {} não veio do registro do jogo: o palco o fez (plano B)",
                        nome);
            return s;
        } catch (java.io.IOException | RuntimeException erro) {
            AmCliente.LOG.error(
                "[Amanhecer/sombras] o shader {} não carregou (a peça fica de fora): {}",
                        nome, erro.toString());
            return null;
        }
    }

    /** Fecha os shaders do plano B e os tira dos campos. */
    static void soltarFeitos() {
        // The identity comparisons clear only fields that still point to this fallback instance; a
        // field already refilled by registration is left alone.
        for (net.minecraft.client.renderer.ShaderInstance s : FEITOS) {
            if (CEU == s) CEU = null;
            if (FITA == s) FITA = null;
            if (PINCEL == s) PINCEL = null;
            if (CHAO == s) CHAO = null;
            try {
                // Errors from close are swallowed so that one bad instance does not stop the loop,
                // and FEITOS is still cleared afterwards.
                s.close();
            } catch (RuntimeException ignorado) {
            }
        }
        FEITOS.clear();
        // Allows garantirShaders to try a fresh fallback load after this release.
        tentou = false;
    }

    // Desligável com -Ddragonminez.champions.amanhecer.v4.sombras.planoB=false.
    static final boolean PLANO_B = !"false".equalsIgnoreCase(System.getProperty(
            "dragonminez.champions.amanhecer.v4.sombras.planoB", "true"));

    /** Quantos shaders o palco carregou por conta própria. */
    public static volatile int aquiN;

    /** Bits que desligam peças do desenho, para auditoria. */
    public static volatile int auditDesligar = 0;

    /**
     * Default configuration; preparar and desenhar both replace it with AmSombras.dados().cfg()
     * whenever the data is present.
     */
    AmSombrasCalc.Cfg cfg = new AmSombrasCalc.Cfg();

    /**
     * Built one per step in preparar (steps 2 to 5) and null until then; liberar nulls them again.
     */
    AmPalcoGl.Malha mTeia, mLinhas, mPreto, mPincel, mChao, mFoice;
    AmSombrasCalc.Placas placas;
    /**
     * mao is the hand template; maoXY and maoXY2 hold two floats per template vertex and are
     * rewritten for every hand drawn, one for the body and one for the thicker rim.
     */
    AmSombrasCalc.Molde mao; float[] maoXY, maoXY2;

    java.util.concurrent.CompletableFuture<Object[]> calc; // [0] teia, [1] linhas, [2] placas, [3] pincel, [4] foice, [5] mão

    /**
     * res holds the background result between steps; passo is the current preparation step; espera
     * counts calls spent waiting in step 1.
     */
    Object[] res; int passo, espera;

    // Lotes.
    final AmPalcoLote lPlaca = new AmPalcoLote("sombras_placa", AmPalcoLote.Mistura.ALFA);
    /**
     * Additive lots brighten what is behind them, while the two ALFA lots (plates and slashes)
     * blend over it.
     */
    final AmPalcoLote lAro = new AmPalcoLote("sombras_aro", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lAlmas = new AmPalcoLote("sombras_almas", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lGotas = new AmPalcoLote("sombras_gotas", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFaisca = new AmPalcoLote("sombras_faisca", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lRisco = new AmPalcoLote("sombras_risco", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFita = new AmPalcoLote("sombras_fita", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lCor = new AmPalcoLote("sombras_coracao", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lTalho = new AmPalcoLote("sombras_talho", AmPalcoLote.Mistura.ALFA);

    /**
     * Offscreen mirror target, static and shared; refletir recreates it when the wanted size
     * changes and liberar destroys it.
     */
    static TextureTarget REF;

    // Corpo + estado.
    double t, tau, ouro, med, tinta, cac, fio, kC, nivel, lua;
    double[] o = new double[3];     // origem do show
    double[] camO = new double[3];  // câmera menos a origem
    /**
     * Model-view moved to the show origin; set in desenhar and reused by the later passes,
     * including those in depoisDosCorpos.
     */
    org.joml.Matrix4f mvO = new org.joml.Matrix4f();
    /**
     * Whether the mirror pass finished this frame; chao uses it to pick its texture and its shader
     * flag.
     */
    boolean refletiu;

    @Override public String id() { return "sombras"; }

    /**
     * Step machine that does one step per call and returns false until the last step. Once passo
     * passes 5, every later call hits the default branch and returns true.
     */
    @Override public boolean preparar() {
        switch (passo) {
            case 0 -> {
                AmSombras.Dados dados = AmSombras.dados(); if (dados != null) cfg = dados.cfg();
                // The configuration is captured in a final local, so the worker computes with a
                // fixed snapshot even if cfg is replaced while it runs.
                final AmSombrasCalc.Cfg c = cfg;
                // All six results come from one task on the game's worker executor; the teia and
                // placas calls share the same veias result.
                calc = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    AmSombrasCalc.Veias V = AmSombrasCalc.veias(c);
                    return new Object[]{ AmSombrasCalc.teia(V, c), AmSombrasCalc.linhas(),
                            AmSombrasCalc.placas(V, c), AmSombrasCalc.pincel(),
                            AmSombrasCalc.foice(), AmSombrasCalc.mao() };
                }, net.minecraft.Util.m_183991_());
                // Step 0 only starts the task; the next call checks it.
                passo++; return false;
            }
            // Waits without blocking for up to 600 calls; after that join() blocks the calling
            // thread until the result is ready, and a failed task rethrows here.
            case 1 -> { if (!calc.isDone() && espera++ < 600) return false; res = calc.join(); passo++; return false; }
            case 2 -> { mTeia = fitas((AmSombrasCalc.Fitas) res[0], "sombras_teia"); passo++; return false; }
            case 3 -> {
                AmSombrasCalc.Linhas L = (AmSombrasCalc.Linhas) res[1];
                mLinhas = fitas(L.fitas, "sombras_linhas");
                // Os preenchimentos vão numa malha comum, em preto.
                AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
                // Near-black colour set once, before the two fill sets below add their vertices.
                b.cor(0.0039, 0.0039, 0.0078, 1);
                // Index 0 and index 1 hold the two fill sets, each as a position array with its
                // matching index array.
                for (int k = 0; k < 2; k++) faixas(b, L.preencheP[k], L.preencheI[k]);
                mPreto = b.enviar("sombras_preto");
                placas = (AmSombrasCalc.Placas) res[2];
                passo++; return false;
            }
            case 4 -> {
                mPincel = pincel((AmSombrasCalc.Pincel) res[3]);
                passo++; return false;
            }
            case 5 -> {
                AmSombrasCalc.Molde f = (AmSombrasCalc.Molde) res[4];
                AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
                // Each group of six indices gives four corners, entries 0, 1, 4 and 2 in that
                // order; leftover entries fewer than six are ignored. The normal slot is fixed at
                // (0, 0, 1) and the UV comes from the two a values of each vertex.
                for (int i = 0; i + 5 < f.index.length; i += 6) {
                    int ia = f.index[i], ib = f.index[i + 1], ic = f.index[i + 4], id = f.index[i + 2];
                    for (int v : new int[]{ia, ib, ic, id})
                        b.v(f.pos[v * 3], f.pos[v * 3 + 1], f.pos[v * 3 + 2],
                                f.a[v * 2], f.a[v * 2 + 1], 0, 0, 1);
                }
                mFoice = b.enviar("sombras_foice");
                // A single flat quad 4000 units on a side at height 0 with an upward normal; chao
                // later raises it by nivel.
                mChao = new AmPalcoGl.MalhaB().quad(AmPalcoGl.p(-2000, 0, 2000), AmPalcoGl.p(2000, 0, 2000),
                        AmPalcoGl.p(2000, 0, -2000), AmPalcoGl.p(-2000, 0, -2000), null,
                        AmPalcoGl.p(0, 1, 0)).enviar("sombras_chao");
                mao = (AmSombrasCalc.Molde) res[5];
                // Sized from the vertex count: for example, 300 position floats mean 100 vertices
                // and 200 XY floats.
                maoXY = new float[(mao.pos.length / 3) * 2];
                maoXY2 = new float[maoXY.length];
                // Drops the background result once every mesh has been built from it.
                res = null;
                passo++; return false;
            }
            // Calls the texture builders and the shader fallback before reporting ready, and on
            // every later call as well.
            default -> { ARO(); FITA_TEX(); AmPalcoLote.BRILHO(); AmPalcoLote.RASTRO(); AmPalcoLote.FAISCA(); garantirShaders(); return true; }
        }
    }

    /**
     * Builds a ribbon mesh and packs extra attributes into the colour: red is ad[0] mapped from
     * -1..1 to 0..1 (for example -1 becomes 0 and 1 becomes 1), green is ad[3] / 2.5, the UV is
     * ad[1] and ad[2], and the normal slot carries the ribbon direction.
     */
    static AmPalcoGl.Malha fitas(AmSombrasCalc.Fitas fita, String nome) {
        float[] pos = fita.position(), dir = fita.aDir(), ad = fita.aD();
        int[] idx = fita.index();
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        for (int i = 0; i + 5 < idx.length; i += 6) {
            int[] q = {idx[i], idx[i + 1], idx[i + 4], idx[i + 2]};
            for (int v : q) {
                b.cor((ad[v * 4] + 1) / 2, ad[v * 4 + 3] / 2.5, 0, 1);
                b.v(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2],
                        ad[v * 4 + 1], ad[v * 4 + 2],
                        dir[v * 3], dir[v * 3 + 1], dir[v * 3 + 2]);
            }
        }
        return b.enviar(nome);
    }

    /**
     * Uses the same four-of-six corner order as fitas, with zero UV and normal (0, 1, 0); the
     * colour is whatever was last set on b.
     */
    static void faixas(AmPalcoGl.MalhaB b, float[] pos, int[] idx) {
        for (int i = 0; i + 5 < idx.length; i += 6) {
            int[] q = {idx[i], idx[i + 1], idx[i + 4], idx[i + 2]};
            for (int v : q) b.v(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2], 0, 0, 0, 1, 0);
        }
    }

    /**
     * Carries each vertex's third UV component as b.modo, clamped to 0..30 and scaled by 1000: 2.5
     * becomes 2500, 31 becomes 30000 and -1 becomes 0.
     */
    static AmPalcoGl.Malha pincel(AmSombrasCalc.Pincel pin) {
        float[] pos = pin.position(), normal = pin.normal(), uv = pin.aU();
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        int n = pin.vertices();
        for (int v = 0; v < n; v++) {
            b.modo = Math.round(Math.max(0, Math.min(30, uv[v * 3 + 2])) * 1000);
            b.v(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2],
                    uv[v * 3], uv[v * 3 + 1], normal[v * 3], normal[v * 3 + 1], normal[v * 3 + 2]);
        }
        // Resets modo so it does not leak into later uses of the builder.
        b.modo = 0;
        return b.enviar("sombras_pincel");
    }

    /**
     * ed is the UV distance from the texel to the nearest border, so alpha depends only on
     * closeness to an edge and forms a frame shape before passing through AmPalcoLote.sr.
     */
    static AmPalcoGl.Tex ARO() {
        return AmPalcoGl.textura("sombras_aro", 64, 64, true, false, (x, y, u, v, out) -> {
            double ed = Math.min(Math.min(u, 1 - u), Math.min(v, 1 - v));
            double a = 1 - AmPalcoRuido.sss(0.006, 0.034, ed);
            out[0] = out[1] = out[2] = 1; out[3] = AmPalcoLote.sr(a);
        });
    }

    static AmPalcoGl.Tex FITA_TEX() {
        // Fita branca: núcleo forte no meio, bordas que somem.
        return AmPalcoGl.textura("sombras_fita", 64, 8, true, false, (x, y, u, v, out) -> {
            // l is the distance from the centre column (0 at the middle, 1 at either side), and
            // nuc is 1 - l put through a smoothstep. For u = 0.75, l = 0.5 and nuc = 0.5 * 0.5 *
            // (3 - 1) = 0.5, so the core factor is 0.3 + 0.35 = 0.65.
            double l = Math.abs(u * 2 - 1), nuc = 1 - l; nuc = nuc * nuc * (3 - 2 * nuc);
            out[0] = out[1] = out[2] = 1; out[3] = AmPalcoLote.sr((0.3 + 0.7 * nuc) * AmPalcoRuido.sss(0, 0.08, 1 - l));
        });
    }

    /**
     * Exposure is fixed and the background is black whatever the frame.
     */
    @Override public double exposicao(AmPalcoQuadro q) { return 1.475; }
    @Override public double[] fundo(AmPalcoQuadro q) { return new double[]{0, 0, 0}; }

    /**
     * Returns three vectors: a direction that switches between two fixed values at ouro 0.5, and
     * two colours mixed linearly by ouro. At ouro 0 the second is (0.34, 0.34, 0.37); at ouro 1 it
     * is (1.25, 0.82, 0.32).
     */
    @Override public double[][] luzCorpos(AmPalcoQuadro q) {
        double ou = clamp(q.curva("sombras.ouro", 0), 0, 1);
        return new double[][]{
            ou > 0.5 ? new double[]{0, 0.6, -0.8} : new double[]{-0.42, 0.9, 0.3},
            new double[]{mix(0.34, 1.25, ou), mix(0.34, 0.82, ou), mix(0.37, 0.32, ou)},
            new double[]{0.86, mix(0.865, 0.62, ou), mix(0.88, 0.42, ou)}};
    }

    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
    static double mix(double a, double b, double k) { return a + (b - a) * k; }
    /**
     * Smoothstep on a clamped input: ss(0.5) = 0.5, ss(-1) = 0 and ss(2) = 1.
     */
    static double ss(double u) { u = clamp(u, 0, 1); return u * u * (3 - 2 * u); }

    /**
     * The order matters: the fields are read first because every later pass and depoisDosCorpos
     * use them, then the sky is drawn behind everything, then the mirror is drawn into REF before
     * chao samples it.
     */
    @Override public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        garantirShaders();
        AmSombras.Dados dados = AmSombras.dados(); if (dados != null) cfg = dados.cfg();
        // tau falls back to the frame time when there is no state object.
        t = q.t; tau = q.est == null ? q.t : q.est.tau;
        ouro = clamp(q.curva("sombras.ouro", 0), 0, 1);
        med = clamp(q.curva("puxao.p_sombras_sai.medidor", 0), 0, 1);
        tinta = clamp(q.curva("sombras.tinta", 0), 0, 1);
        cac = Math.max(0, q.curva("sombras.cacos", 0));
        fio = q.curva("sombras.fio", 0);
        nivel = q.curva("sombras.nivel", 0);
        // Zero or negative moon values fall back to 1.
        lua = q.curva("sombras.lua", 1); if (lua <= 0) lua = 1;
        // kC scales how far the web and brush have progressed by the overall participation
        // fraction.
        kC = AmSombrasCalc.kConta(AmSombras.fracao());

        // o is the show origin in world space and camO is the camera relative to it; both,
        // together with mvO, must be set before any pass draws.
        o = q.doShow(new double[]{0, 0, 0});
        camO = new double[]{q.cam[0] - o[0], q.cam[1] - o[1], q.cam[2] - o[2]};
        mvO = new org.joml.Matrix4f(q.mv).translate((float) o[0], (float) o[1], (float) o[2]);

        ceu(q, q.mvGiro);

        // O espelho do chão.
        refletiu = false;
        // A failure inside the mirror is reported and only turns the reflection off for this
        // frame. The finally block rebinds the main framebuffer and restores state even after a
        // successful pass, because refletir leaves REF bound.
        if (podeRefletir(q)) {
            try { refletiu = refletir(q); }
            catch (RuntimeException | LinkageError erro) {
                AmPalco.falhou("sombras_reflexo", erro);
                refletiu = false;
            } finally {
                // Volta ao framebuffer principal.
                net.minecraft.client.Minecraft.m_91087_().m_91385_().m_83947_(true);
                AmPalco.restaurarEstado(q);
            }
        }

        // auditDesligar bits: 1 mirror, 2 plates, 4 brush, 8 web and lines, 16 sprites and
        // slashes, 32 salvos, 64 scythe and hands. For example, the value 6 hides the plates and
        // the brush.
        if ((auditDesligar & 2) == 0) placas(q);
        AmPalco.restaurarEstado(q);
        // The black fill and the floor come before the brush, scythe and hands.
        preto(q, mvO); chao(q);
        if ((auditDesligar & 4) == 0) pincel(q, mvO, camO);
        if ((auditDesligar & 64) == 0) {
            foice(q, mvO);
            maos(q);
        }
        AmPalco.restaurarEstado(q);
    }

    /**
     * Runs after the bodies are drawn and uses ouro, mvO and camO as desenhar left them in the
     * same frame.
     */
    @Override public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // Por cima dos corpos: a teia (até o ouro) e as linhas.
        if ((auditDesligar & 8) == 0) { if (ouro < 0.01) teia(q, mvO, camO); linhas(q, mvO, camO); }
        // Bit 8 covers both the web (drawn only while ouro is below 0.01) and the lines.
        AmPalco.restaurarEstado(q);
        if ((auditDesligar & 16) == 0) { sprites(q); talho(q); }
        // Salvos need bit 32 clear, AmSombras.tiros() true and the nanquim curve above 0.5.
        if ((auditDesligar & 32) == 0 && AmSombras.tiros() && clamp(q.curva("sombras.nanquim", 0), 0, 1) > 0.5) salvas(q);
        AmPalco.restaurarEstado(q);
        // Leaves depth writes on for whatever draws next.
        RenderSystem.depthMask(true);
    }

    // ── Passes ──

    void ceu(AmPalcoQuadro q, org.joml.Matrix4f mvGiro) {
        // tau is sent modulo 3600 so the value stays below 3600; the shard term is cac scaled by
        // 1.5 and clamped, so cac 0.4 becomes 0.6 and cac 1 becomes 1.
        net.minecraft.client.renderer.ShaderInstance s = CEU; if (s == null) return;
        double[] ld = AmSombrasCalc.dirCeu(cfg.luaAz, cfg.luaEl), ce = AmSombrasCalc.dirCeu(0, cfg.webEl);
        AmPalcoGl.u(s, "Ceu", (float) (tau % 3600), (float) ouro, (float) clamp(cac * 1.5, 0, 1), (float) lua);
        AmPalcoGl.u(s, "Ceu2", (float) tinta, (float) cfg.luaR, 0, 0);
        AmPalcoGl.u(s, "LuaDir", ld);
        AmPalcoGl.u(s, "Centro", ce);
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        // O céu fica atrás de tudo: sem teste nem escrita de profundidade e sem descarte de faces.
        RenderSystem.depthMask(false); RenderSystem.disableDepthTest(); RenderSystem.disableCull();
        // The sky sphere is drawn with the matrix it is given: mvGiro in the main pass, or the
        // flipped one from refletir.
        AmPalcoGl.desenhar(AmPalcoCeu.esfera(), s, mvGiro, q.proj);
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
    }

    void teia(AmPalcoQuadro q, org.joml.Matrix4f mv, double[] cam) {
        // The web uses additive blending and Fita flag (1, 0), while linhas uses alpha blending
        // and (1, 1); both use the FITA shader.
        net.minecraft.client.renderer.ShaderInstance s = FITA; if (s == null || mTeia == null) return;
        AmPalcoGl.aditivo(s);
        AmPalcoGl.u(s, "Cam", cam);
        AmPalcoGl.u(s, "Fita", 1, 0, 0, 0);
        // The first value is the wave front from AmSombrasCalc.frente, driven by the meter and kC;
        // time is sent modulo 3600.
        AmPalcoGl.u(s, "Veia", (float) AmSombrasCalc.frente(med, kC), (float) fio, (float) (t % 3600), (float) tinta);
        AmPalcoGl.u(s, "Veia2", (float) cfg.fioEl, (float) cfg.ceuR, (float) AmSombrasCalc.fioX(t, cfg), (float) cac);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.depthMask(false); // não grava profundidade
        AmPalcoGl.desenhar(mTeia, s, mv, q.proj);
        RenderSystem.depthMask(true);
    }

    void linhas(AmPalcoQuadro q, org.joml.Matrix4f mv, double[] cam) {
        // Skipped when the shader or the lines mesh is missing; depth writes stay off during the
        // draw so later passes are not hidden behind the lines.
        net.minecraft.client.renderer.ShaderInstance s = FITA; if (s == null || mLinhas == null) return;
        AmPalcoGl.alfa(s);
        AmPalcoGl.u(s, "Cam", cam);
        AmPalcoGl.u(s, "Fita", 1, 1, 0, 0);
        AmPalcoGl.u(s, "Linha", (float) ouro, (float) (t % 3600), 0, 0);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.depthMask(false); // não grava profundidade
        AmPalcoGl.desenhar(mLinhas, s, mv, q.proj);
        RenderSystem.depthMask(true);
    }

    /**
     * Draws opaque with the current depth state, so the black fills hide what is drawn behind them
     * later; the fourth Pincel value, 1, is the mode shared with the hands.
     */
    void preto(AmPalcoQuadro q, org.joml.Matrix4f mv) {
        net.minecraft.client.renderer.ShaderInstance s = PINCEL; if (s == null || mPreto == null) return;
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Pincel", 0, 0, 0, 1);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        AmPalcoGl.desenhar(mPreto, s, mv, q.proj);
    }

    void pincel(AmPalcoQuadro q, org.joml.Matrix4f mv, double[] cam) {
        // luz example: med 0.5 and kC 1 give clamp(0.675) = 0.675; with tinta 1 this drops to
        // 0.675 * 0.28 = 0.189, and it is 0 whenever the world is not painting.
        net.minecraft.client.renderer.ShaderInstance s = PINCEL; if (s == null || mPincel == null) return;
        // A pintura só acende quando o mundo pinta.
        double luz = AmSombras.mundoPinta() ? clamp(med * kC * 1.35, 0, 1) * (1 - 0.72 * tinta) : 0;
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Pincel", (float) luz, (float) ouro, (float) (t % 3600), 0);
        AmPalcoGl.u(s, "Cam", cam);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        AmPalcoGl.desenhar(mPincel, s, mv, q.proj);
    }

    /**
     * A foice atravessa o céu, balança na vertical e gira conforme {@code sombras.foice} vai de 0 a 1;
     * fora desse intervalo não é desenhada.
     */
    void foice(AmPalcoQuadro q, org.joml.Matrix4f mv) {
        // u is the scythe curve; the checks below skip drawing at or near either end.
        net.minecraft.client.renderer.ShaderInstance s = PINCEL;
        double u = q.curva("sombras.foice", 0);
        if (s == null || mFoice == null || u <= 0.001 || u >= 0.999) return;
        // Example at u = 0.5: x = 0, y = 33 - 6 = 27, z = -12 and a Z rotation of 0.05; at u =
        // 0.001 x is about 96.
        org.joml.Matrix4f m = new org.joml.Matrix4f(mv)
                .translate((float) mix(96, -96, u), (float) (33 - 6 * Math.sin(Math.PI * u)), -12)
                .rotateX(-0.34f).rotateZ((float) mix(0.72, -0.62, u));
        AmPalcoGl.opaco(s);
        // Mode 2 of the PINCEL shader is used only by the scythe.
        AmPalcoGl.u(s, "Pincel", 0, 0, 0, 2);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        AmPalcoGl.desenhar(mFoice, s, m, q.proj);
    }

    /** As mãos: a que a curva posiciona e as duas que tateiam subindo. */
    void maos(AmPalcoQuadro q) {
        // Without the hand template or the brush shader no hand is drawn.
        if (mao == null || PINCEL == null) return;
        // The hand placed by the curve sits at the curve's x and y, at z -10, turned a quarter
        // turn plus 0.06 and scaled by 0.72; uma receives the same centre and scale.
        if (q.curva("sombras.mao.vis", 0) > 0.5) {
            org.joml.Matrix4f m = new org.joml.Matrix4f(mvO)
                    .translate((float) q.curva("sombras.mao.x", 0), (float) q.curva("sombras.mao.y", 0), -10)
                    .rotateZ((float) (Math.PI / 2 + 0.06)).scale(0.72f);
            uma(q, m, q.curva("sombras.mao.curl", 0.2), t, 0.72,
                    new double[]{q.curva("sombras.mao.x", 0), q.curva("sombras.mao.y", 0), -10});
        }
        double ta = clamp(q.curva("sombras.tateia", 0), 0, 1);
        if (ta > 0.002) {
            // Height rises with the tateia curve: -146 at 0 and -20 at 1.
            double yy = -146 + 126 * ta;
            // Each side gives an azimuth for dirCeu and a phase offset for the bobbing and the
            // curl.
            double[][] lados = {{-35, 0}, {42, 1.7}};
            for (double[] l : lados) {
                double[] v = AmSombrasCalc.dirCeu(l[0], 0);
                // Each hand stands 205 units out in the horizontal direction of its azimuth and
                // bobs 3.5 units vertically.
                double px = v[0] * 205, pz = v[2] * 205, py = yy + 3.5 * Math.sin(t * 1.1 + l[1]);
                // A palma vira para o centro.
                double zx = -px, zz = -pz, zl = Math.sqrt(zx * zx + zz * zz); zx /= zl; zz /= zl;
                double xx = zz, xz = -zx;
                // JOML reads these sixteen values column by column, so local X maps to (xx, 0,
                // xz), local Y stays up and local Z maps to the horizontal direction toward the
                // origin.
                org.joml.Matrix4f rot = new org.joml.Matrix4f((float) xx, 0, (float) xz, 0, 0, 1, 0, 0, (float) zx, 0, (float) zz, 0, 0, 0, 0, 1);
                org.joml.Matrix4f m = new org.joml.Matrix4f(mvO).translate((float) px, (float) py, (float) pz).mul(rot).scale(1.25f);
                // The curl swings between 0.04 and 0.60, and t + l[1] desynchronises the two
                // hands.
                uma(q, m, 0.32 + 0.28 * Math.sin(t * 1.7 + l[1]), t + l[1], 1.25, new double[]{px, py, pz});
            }
        }
    }

    /**
     * Draws one hand twice: a thicker light rim first without depth writes, then the near-black
     * body writing depth on top, so only a border of the rim stays visible.
     */
    void uma(AmPalcoQuadro q, org.joml.Matrix4f m, double curl, double tt, double escala, double[] centro) {
        // Espessura do aro em pixels de tela, pela distância e pelo FOV.
        double dx = centro[0] - camO[0], dy = centro[1] - camO[1], dz = centro[2] - camO[2];
        double dist = Math.max(1, Math.sqrt(dx * dx + dy * dy + dz * dz));
        // px is the world size of one screen pixel at that distance. Example: distance 100, FOV 70
        // and height 1080 give 140 / 1080 = 0.1296; 3.2 * 0.1296 / 0.72 = 0.576, which clamps up
        // to 0.6.
        double px = dist * 2 * Math.tan(Math.toRadians(q.fov) / 2) / Math.max(1, q.altura);
        double engrossa = Math.max(0.6, Math.min(6.0, 3.2 * px / escala));
        AmSombrasCalc.maoEm(mao, curl, tt, engrossa, maoXY2); // aro
        AmSombrasCalc.maoEm(mao, curl, tt, 0, maoXY);         // corpo
        // The rim colour is light grey and its depth writes are off; the body that follows is near
        // black and does write depth.
        tris(q, m, maoXY2, mao.index, 0.84, 0.85, 0.90, false);
        tris(q, m, maoXY, mao.index, 0.0, 0.0046, 0.0046, true);
    }

    /**
     * Draws immediate-mode triangles with PINCEL: each index reads an XY pair at z = 0 and
     * transforms it by m on the CPU, with one colour for the whole call. Depth testing is on,
     * depth writes follow escreve, and depth writes are switched back on at the end.
     */
    static void tris(AmPalcoQuadro q, org.joml.Matrix4f m, float[] xy, int[] idx, double r, double g, double b, boolean escreve) {
        net.minecraft.client.renderer.ShaderInstance s = PINCEL; if (s == null) return;
        AmPalcoGl.opaco(s);
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Pincel", 0, 0, 0, 1);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(escreve);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85811_);
        org.joml.Vector4f v = new org.joml.Vector4f();
        for (int i : idx) {
            v.set(xy[i * 2], xy[i * 2 + 1], 0, 1); m.transform(v);
            bb.m_5483_(v.x, v.y, v.z).m_85950_((float) r, (float) g, (float) b, 1).m_7421_(0, 0).m_7120_(0, 0).m_5601_(0, 0, 1).m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.depthMask(true);
    }

    void placas(AmPalcoQuadro q) {
        // Nothing is drawn without plate data or while the shard curve is about zero.
        AmSombrasCalc.Placas P = placas; if (P == null || cac <= 0.001) return;
        // Only the plates already released into the sky at this time are drawn, never more than
        // the data holds.
        int n = Math.min(P.n, AmSombrasCalc.placasNoCeu(t, cfg));
        if (n < 1) return;
        // Before the gold phase the shard progress is weighted by kC; once ouro is above 0.001 the
        // raw value is used.
        double uC = ouro > 0.001 ? cac : cac * kC;

        lPlaca.limpar(); lPlaca.textura(AmPalcoLote.branco());
        lAro.limpar(); lAro.textura(ARO());
        double[][] c4 = new double[4][];
        double[] cAro = {1.858, 0.8024, 0.11};

        for (int k = 0; k < n; k++) {
            // Each plate spans six indices, and the first index is its base vertex; centre and
            // attributes are read from it, and the four corners are b0 to b0 + 3.
            int b0 = P.index[k * 6];
            double cx = P.centro[b0 * 3], cy = P.centro[b0 * 3 + 1], cz = P.centro[b0 * 3 + 2];
            double s = P.a[b0 * 4], ar = P.a[b0 * 4 + 1], br = P.a[b0 * 4 + 2], cr = P.a[b0 * 4 + 3];

            // Quanto a placa já se soltou; o giro cresce com isso, em sentido sorteado.
            double kk = clamp((uC * 1.25 - s) / 0.42, 0, 9);
            // kk = (uC * 1.25 - s) / 0.42 clamped to 0..9: for uC 0.8 and s 0.3 it is 0.7 / 0.42 =
            // 1.67. The spin angle grows with kk, and its sign comes from br.
            double an = kk * (0.5 + ar * 1.4) * (br < 0.5 ? -1 : 1);
            double ca = Math.cos(an), sa = Math.sin(an);
            // Eixo de giro, próprio de cada placa.
            double ax = ar - 0.5 + 0.001, ay = br - 0.5 + 0.001, az = cr - 0.5 + 0.001;
            // The 0.001 added to each component above keeps the axis from having zero length when
            // all three attributes are 0.5.
            double al = Math.sqrt(ax * ax + ay * ay + az * az); ax /= al; ay /= al; az /= al;

            double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
            double ex = cx - 0, ey = cy - 190, ez = cz + 525, el = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // Recua para dentro, avança rumo ao ponto (0, 190, -525) e cai.
            double desl = -16 * kk - 26 * kk * cr;
            // The offset has three parts: a radial move of desl (negative, so toward the origin),
            // a push of 24 * kk along the normalized difference between the centre and (0, 190,
            // -525), and a drop of 7 * kk² * (0.4 + ar).
            double ox = cx + cx / cl * desl + ex / el * 24 * kk;
            double oy = cy + cy / cl * desl + ey / el * 24 * kk - 7 * kk * kk * (0.4 + ar);
            double oz = cz + cz / cl * desl + ez / el * 24 * kk;
            // Shrinks by up to 10%, reached at kk = 1.
            double esc = 1 - 0.1 * clamp(kk, 0, 1);

            // Rodrigues: v*cos + (k×v)*sin + k*(k·v)*(1-cos), encolhido.
            for (int i = 0; i < 4; i++) {
                // Corners are rotated about the plate centre, then placed at the moved centre plus
                // the show origin.
                int v = b0 + i;
                double px = P.pos[v * 3] - cx, py = P.pos[v * 3 + 1] - cy, pz = P.pos[v * 3 + 2] - cz;
                double d = ax * px + ay * py + az * pz;
                double rx = (px * ca + (ay * pz - az * py) * sa + ax * d * (1 - ca)) * esc;
                double ry = (py * ca + (az * px - ax * pz) * sa + ay * d * (1 - ca)) * esc;
                double rz = (pz * ca + (ax * py - ay * px) * sa + az * d * (1 - ca)) * esc;
                c4[i] = new double[]{ox + rx + o[0], oy + ry + o[1], oz + rz + o[2]};
            }

            boolean solta = kk > 0.001;
            // A fixed plate keeps the base colour; a loose one gains extra tint in proportion to
            // ar.
            double bx = 0.0012 + (solta ? 0.012 * ar : 0);
            double by = 0.0012 + (solta ? 0.0045 * ar : 0);
            double bz = 0.0018 + (solta ? 0.002 * ar : 0);
            lPlaca.quad(q, c4[0], c4[1], c4[2], c4[3], bx, by, bz, 1);
            // Aro brilhante só nas placas soltas, mais fraco com o ouro.
            if (solta) {
                // Rim strength: br 0 with ouro 0 gives 0.34; br 1 with ouro 1 gives 0.74 * 0.75 =
                // 0.555.
                double kA = (0.34 + 0.40 * br) * (1.0 - 0.25 * ouro);
                lAro.quad(q, c4[0], c4[1], c4[2], c4[3], cAro[0] * kA, cAro[1] * kA, cAro[2] * kA, 1);
            }
        }
        RenderSystem.enableDepthTest();
        // Plates are drawn before their rims, so the additive rim lands on top.
        lPlaca.desenhar(q);
        lAro.desenhar(q);
        RenderSystem.depthMask(true);
    }

    /** Até 8 anéis no chão: x, z, raio e força de cada um. */
    final float[] aneis = new float[32];

    void chao(AmPalcoQuadro q) {
        net.minecraft.client.renderer.ShaderInstance s = CHAO; if (s == null || mChao == null) return;
        // Anéis dos últimos eventos "sombras_anel": crescem e somem ao longo da duração.
        java.util.Arrays.fill(aneis, 0);
        // Collects every active sombras_anel event in the order q.eventos() returns them; the
        // slots were zeroed first so unused rings have zero strength.
        List<AmShow.Evento> ev = new ArrayList<>();
        for (AmMotor.EventoS x : q.eventos()) if ("sombras_anel".equals(x.e().tipo)) ev.add(x.e());
        // Keeps at most the last eight: with 11 events, i runs from 3 to 10 while n fills slots 0
        // to 7.
        for (int i = Math.max(0, ev.size() - 8), n = 0; i < ev.size() && n < 8; i++, n++) {
            AmShow.Evento e = ev.get(i);
            double id = t - e.t;
            double f = e.num("forca", 1);
            // Events without a duration last 2.4.
            double dur = e.dur > 0 ? e.dur : 2.4;
            // Example: id 1 and forca 1 give a radius of 0.6 + 9.8 = 10.4 and a strength of (1 - 1
            // / 2.4)^1.6 ≈ 0.42; the strength reaches 0 once id reaches the duration.
            double r0 = 0.6 + id * (6.2 + 3.6 * f);
            double a = f * Math.pow(Math.max(0, 1 - id / dur), 1.6);
            double px = 0, pz = 0;
            com.google.gson.JsonArray pa = e.cru.has("pos") && e.cru.get("pos").isJsonArray() ? e.cru.getAsJsonArray("pos") : null;
            // The second pos element is negated into z; missing or malformed values keep the ring
            // at (0, 0).
            try { if (pa != null && pa.size() >= 2) { px = pa.get(0).getAsDouble(); pz = -pa.get(1).getAsDouble(); } } catch (RuntimeException ignorado) {}
            aneis[n * 4] = (float) px; aneis[n * 4 + 1] = (float) pz; aneis[n * 4 + 2] = (float) r0; aneis[n * 4 + 3] = (float) a;
        }
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Cam", camO);
        AmPalcoGl.u(s, "Desloca", 0, (float) nivel, 0);
        AmPalcoGl.u(s, "Chao", (float) (tau % 3600), (float) ouro, refletiu ? 1 : 0, 0);
        AmPalcoGl.u(s, "Tela", q.largura, q.altura, 0, 0);
        // All eight ring uniforms are sent every frame, including the zeroed slots.
        for (int i = 0; i < 8; i++)
            AmPalcoGl.u(s, "Anel" + i, aneis[i * 4], aneis[i * 4 + 1], aneis[i * 4 + 2], aneis[i * 4 + 3]);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        // Sem reflexo, o chão amostra a textura branca.
        RenderSystem.setShaderTexture(0, refletiu && REF != null ? REF.m_83975_() : AmPalcoLote.branco().id());
        // The floor writes depth, and is raised by nivel through the matrix rather than through
        // the mesh.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        AmPalcoGl.desenhar(mChao, s, new org.joml.Matrix4f(mvO).translate(0, (float) nivel, 0), q.proj);
        // Unbinds texture slot 0 so REF or the white texture does not stay bound for later draws.
        RenderSystem.setShaderTexture(0, 0);
    }

    static final double VOO = 0.62;

    /**
     * The mirror is skipped when bit 1 is set, when reflection is off in settings, in 2D
     * fullscreen, when the average frame time is above 25, with FAST graphics, or with the camera
     * below the floor.
     */
    boolean podeRefletir(AmPalcoQuadro q) {
        if ((auditDesligar & 1) != 0 || !AmSombras.reflexo() || q.telaCheia2D
                || AmPalco.msMedio > 25) return false;
        // Com gráficos rápidos não há espelho.
        try {
            // If reading the graphics option throws, the check is skipped and the remaining
            // conditions decide.
            if (net.minecraft.client.Minecraft.m_91087_().f_91066_.m_232060_().m_231551_()
                    == net.minecraft.client.GraphicsStatus.FAST) return false;
        } catch (RuntimeException ignorado) {
        }
        return camO[1] > nivel + 0.05; // só com a câmera acima do chão
    }

    /**
     * Renders a mirrored copy of part of the scene into REF at a reduced resolution; it returns
     * true whenever it completes, and failures leave as exceptions for desenhar to catch.
     */
    boolean refletir(AmPalcoQuadro q) {
        double esc = AmSombras.reflexoEscala();
        // Example: 1920 x 1080 at scale 0.5 gives 960 x 540; at scale 0.01 the sizes 19 and 11
        // rise to the minimum 96 x 54.
        int w = Math.max(96, (int) Math.round(q.largura * esc)), h = Math.max(54, (int) Math.round(q.altura * esc));
        // The target is rebuilt only when its size changes, and the old one is destroyed first.
        if (REF == null || REF.f_83915_ != w || REF.f_83916_ != h) {
            if (REF != null) REF.m_83930_();
            REF = new TextureTarget(w, h, true, net.minecraft.client.Minecraft.f_91002_);
            REF.m_83931_(0, 0, 0, 0);
        }
        REF.m_83954_(net.minecraft.client.Minecraft.f_91002_);
        // From here on the passes draw into REF; the finally block in desenhar switches back to
        // the main framebuffer.
        REF.m_83947_(true);
        double y = o[1] + nivel;
        // Espelha a cena no plano do chão.
        org.joml.Matrix4f esp = new org.joml.Matrix4f().translate(0, (float) y, 0).scale(1, -1, 1).translate(0, (float) -y, 0);
        // esp maps a height h to 2y - h, so with y = 5 a point at 8 lands at 2; it is applied
        // before the camera's model-view.
        org.joml.Matrix4f mvE = new org.joml.Matrix4f(q.mv).mul(esp);
        org.joml.Matrix4f mvOE = new org.joml.Matrix4f(mvE).translate((float) o[0], (float) o[1], (float) o[2]);
        // The sky's rotation-only matrix is flipped on Y directly, so the sky mirrors about the
        // view rather than about the floor height.
        org.joml.Matrix4f giroE = new org.joml.Matrix4f(q.mvGiro).scale(1, -1, 1);
        // The oblique projection clips anything below the mirror plane so it cannot show up in the
        // reflection.
        org.joml.Matrix4f proj = obliqua(q, y);
        org.joml.Matrix4f projAntes = new org.joml.Matrix4f(q.proj);
        // q.proj is changed in place and restored in the finally block, so later passes see the
        // original projection even when a mirrored pass throws.
        try {
            q.proj.set(proj);
            RenderSystem.setProjectionMatrix(q.proj, RenderSystem.getVertexSorting());
            // Only the sky, black fills, brush, web and lines go into the mirror, and they follow
            // the same audit bits as the main pass.
            ceu(q, giroE);
            RenderSystem.enableDepthTest();
            preto(q, mvOE);
            if ((auditDesligar & 4) == 0) pincel(q, mvOE, camO);
            if ((auditDesligar & 8) == 0) { if (ouro < 0.01) teia(q, mvOE, camO); linhas(q, mvOE, camO); }
        } finally {
            q.proj.set(projAntes);
            RenderSystem.setProjectionMatrix(q.proj, RenderSystem.getVertexSorting());
        }
        return true;
    }

    /** Projeção oblíqua: o plano do espelho passa a ser o plano de corte próximo. */
    static org.joml.Matrix4f obliqua(AmPalcoQuadro q, double yPlano) {
        // Planes transform by the inverse transpose, so this turns the world plane (0, -1, 0, y),
        // meaning height y with its normal pointing down, into view space as C.
        org.joml.Matrix4f inv = new org.joml.Matrix4f(q.mv).invert().transpose();
        org.joml.Vector4f C = inv.transform(new org.joml.Vector4f(0, -1, 0, (float) yPlano));
        org.joml.Matrix4f p = new org.joml.Matrix4f(q.proj);
        // Builds the clip-space corner opposite the plane, using the signs of the plane's X and Y,
        // and carries it back through the projection terms.
        float qx = (Math.signum(C.x) + p.m20()) / p.m00();
        float qy = (Math.signum(C.y) + p.m21()) / p.m11();
        float qz = -1;
        float qw = (1 + p.m22()) / p.m32();
        // Scale factor that places that corner exactly on the new far boundary.
        float k = 2f / (C.x * qx + C.y * qy + C.z * qz + C.w * qw);
        // Replaces the third row so the near clip plane becomes the mirror plane.
        p.m02(C.x * k); p.m12(C.y * k); p.m22(C.z * k + 1); p.m32(C.w * k);
        return p;
    }

    void sprites(AmPalcoQuadro q) {
        // The lots are rebuilt every frame; all three sprite groups share one budget through
        // usados.
        lAlmas.limpar(); lAlmas.textura(AmPalcoLote.BRILHO());
        lGotas.limpar(); lGotas.textura(AmPalcoLote.RASTRO());
        // Budget of 68 sprites, taken in order by souls, then sparks, then drops.
        int pode = pedir(q, 68);
        int usados = 0;
        // Almas subindo:
        for (int i = 0; i < 16 && usados < pode; i++) {
            // Fixed seeds per index keep each particle on its own path from frame to frame; only
            // time moves it, and the draw order of the rng calls must stay the same.
            AmMotor.Mulberry rng = new AmMotor.Mulberry(41381 + i * 31L);
            double a = rng.proximo() * Math.PI * 2, d = 18 + rng.proximo() * 44;
            double x = Math.sin(a) * d + Math.sin(tau * 0.7 + i) * 1.2, z = Math.cos(a) * d;
            // Height cycles from -2 up to 40 with a period of 42 / 1.4 = 30 time units.
            double f = rng.proximo() * 40, y = (tau * 1.4 + f) % 42 - 2;
            double tam = 0.5 + rng.proximo() * 0.5;
            // Fades in over the first 3 units of height and out over the last 8, and goes away as
            // ouro reaches 1; at y = 1.5 the fade-in factor is ss(0.5) = 0.5.
            double k = ss(y / 3) * ss((40 - y) / 8) * (1 - ouro);
            if (k > 0.01) { lAlmas.sprite(q, x + o[0], y + nivel + o[1], z + o[2], tam, 0.72 * k, 0.74 * k, 0.80 * k, 0.9); usados++; }
        }
        // Faíscas douradas subindo enquanto há ouro.
        if (ouro > 0.01 && t < cfg.c12 - 0.45) {
            // Sparks appear only while ouro is above 0.01 and t is before cfg.c12 - 0.45; each
            // spark iteration counts against the budget whether or not it is bright.
            for (int i = 0; i < 26 && usados < pode; usados++, i++) {
                AmMotor.Mulberry rng = new AmMotor.Mulberry(45477 + i * 17L);
                double a = rng.proximo() * Math.PI * 2, d = 8 + rng.proximo() * 70;
                double x = Math.sin(a) * d, z = Math.cos(a) * d;
                double sp = 1.6 + rng.proximo() * 2, of = rng.proximo() * 40, y = (tau * sp + of) % 40;
                double k = ouro * ss(y / 3) * ss((40 - y) / 6), tw = 0.6 + 0.4 * Math.sin(tau * (2 + rng.proximo() * 4) + i);
                double tam = 0.34 + rng.proximo() * 0.4;
                lAlmas.sprite(q, x + o[0], y + o[1], z + o[2], tam, 2.2 * k * tw, 1.25 * k * tw, 0.32 * k * tw, 0.9);
            }
        }
        // Gotas caindo.
        for (int i = 0; i < 26 && usados < pode; i++) {
            AmMotor.Mulberry rng = new AmMotor.Mulberry(49344 + i * 23L);
            double a = rng.proximo() * Math.PI * 2, d = 8 + rng.proximo() * 46;
            double x = Math.sin(a) * d, z = Math.cos(a) * d;
            // Falls from 34 to 0 and wraps around; with sp = 14 one fall takes about 2.43.
            double L = 34, sp = 14 + rng.proximo() * 6, of = rng.proximo() * L, y = L - (tau * sp + of) % L;
            double k = 0.4 * (1 - ouro);
            if (k > 0.01) {
                double cx = x + o[0], cy = y + nivel + o[1], cz = z + o[2];
                // Each drop is a streak 1.08 long centred on its point; only drops that are drawn
                // count against the budget.
                lGotas.traco(q, cx, cy + 0.54, cz, cx, cy - 0.54, cz, 0.09, 0.09, 0.62 * k, 0.64 * k, 0.72 * k, 0.75);
                usados++;
            }
        }
        RenderSystem.enableDepthTest();
        lAlmas.desenhar(q); lGotas.desenhar(q);
        RenderSystem.depthMask(true);
    }

    /** Os talhos: traço que vai de "de" a "para" e some ao longo da duração do evento. */
    void talho(AmPalcoQuadro q) {
        // Each active talho event draws its own stroke; events missing de or para are skipped.
        lTalho.limpar(); lTalho.textura(FITA_TEX());
        for (AmMotor.EventoS x : q.eventos()) {
            AmShow.Evento e = x.e();
            if (!"talho".equals(e.tipo)) continue;
            double[] a = pos(q, e, "de"), b = pos(q, e, "para");
            if (a == null || b == null) continue;
            double dur = e.dur > 0 ? e.dur : 0.9;
            double id = t - e.t;
            // Example with a duration of 0.9 and id 0.2: the head has covered u = 0.2 / 0.405 =
            // 0.49 of the way and the fade is (1 - 0.222)² = 0.6. The head arrives at 45% of the
            // duration and the stroke is gone by its end.
            double u = clamp(id / (dur * 0.45), 0, 1);
            double k = Math.pow(clamp(1 - id / dur, 0, 1), 2.0);
            double[] c = {mix(a[0], b[0], u), mix(a[1], b[1], u), mix(a[2], b[2], u)};
            // An event colour, or the default, is split into 8-bit channels and converted to
            // linear before it is used.
            int cor = e.cor(0xE8E8F0);
            double r = AmPalcoRuido.lin(((cor >> 16) & 0xff) / 255.0);
            double g = AmPalcoRuido.lin(((cor >> 8) & 0xff) / 255.0);
            double bl = AmPalcoRuido.lin((cor & 0xff) / 255.0);
            // The stroke widens from 0.2 at the start to 1.4 at the head, and k serves as its
            // alpha.
            lTalho.traco(q, a[0], a[1], a[2], c[0], c[1], c[2], 0.2, 1.4, r, g, bl, k);
        }
        RenderSystem.enableDepthTest();
        lTalho.desenhar(q);
        RenderSystem.depthMask(true);
    }

    /** Posição de um campo do evento: âncora (ou a origem, "o") mais o deslocamento, no show. */
    static double[] pos(AmPalcoQuadro q, AmShow.Evento e, String campo) {
        // Returns null when the field is absent. e.pos fills the offset and returns an anchor
        // name; "o" or a null anchor means the show origin, and any other name is looked up
        // through AmCliente.ancora.
        if (!e.cru.has(campo)) return null;
        double[] off = new double[3];
        String anc = e.pos(campo, off);
        double[] a = anc == null || "o".equals(anc) ? new double[3] : AmCliente.ancora(anc);
        return q.doShow(new double[]{a[0] + off[0], a[1] + off[1], a[2] + off[2]});
    }

    /** Pede partículas ao teto, se ele estiver ligado. */
    static int pedir(AmPalcoQuadro q, int n) {
        // When the ceiling is off, the full request is granted without asking the frame.
        return AmSombras.tetoParticulas() ? q.pedir(n) : n;
    }

    /**
     * Hora em que o corpo entra na janela, ou NaN se não entra. Sorteio fixo por corpo e janela:
     * entra com chance {@code frac}.
     */
    static double entrada(int id, double[] jan, double frac) {
        // The seed depends on the body id and the window start times 10, so the same body and
        // window give the same answer every frame.
        AmMotor.Mulberry rng = new AmMotor.Mulberry(22436 + id * 83L + Math.round(jan[0] * 10));
        // The two draws always happen in this order: u picks the time and quer picks
        // participation.
        double dur = jan[1] - jan[0], u = rng.proximo(), quer = rng.proximo();
        // Exponencial truncada: a maioria entra cedo, e todos antes do fim da janela.
        double tt = -Math.log(1 - u * (1 - Math.exp(-dur * 2.6))) / 2.6;
        // Truncated exponential with rate 2.6, scaled by 0.96 so entries land before 96% of the
        // window. Example: a window of 2 and u = 0.5 give -ln(1 - 0.5 * 0.9945) / 2.6 = 0.264, so
        // the body enters about 0.254 after the start.
        return quer < frac ? jan[0] + tt * 0.96 : Double.NaN;
    }

    static int idDe(AmMultidao.Corpo c) {
        // With a UUID, the two halves are XORed and masked to 22 bits, giving 0 to 4194303;
        // otherwise the plain id is used.
        return c.uuid == null ? c.id : (int) ((c.uuid.getMostSignificantBits() ^ c.uuid.getLeastSignificantBits()) & 0x3FFFFF);
    }

    static double[] bez(double[] A, double[] B, double[] C, double u) {
        // Quadratic Bézier with weights (1-u)², 2u(1-u) and u²: at u = 0.5 the point is 0.25A +
        // 0.5B + 0.25C.
        double a = (1 - u) * (1 - u), b = 2 * u * (1 - u), c = u * u;
        return new double[]{A[0] * a + B[0] * b + C[0] * c, A[1] * a + B[1] * b + C[1] * c, A[2] * a + B[2] * b + C[2] * c};
    }

    /** Ponto de impacto no céu: o meu, na direção dada; o dos outros, sorteado em volta do centro. */
    double[] acerto(AmMotor.Mulberry rng, boolean eu, double fx, double fy) {
        // The player's own hit uses the given offsets from the web centre; any other hit takes two
        // rng draws for up to ±17 in azimuth and ±8 in elevation. Both are placed on the sky
        // radius around the origin.
        double[] d = eu ? AmSombrasCalc.dirCeu(fx, cfg.webEl + fy)
                : AmSombrasCalc.dirCeu((rng.proximo() - 0.5) * 34, cfg.webEl + (rng.proximo() - 0.5) * 16);
        return new double[]{d[0] * cfg.ceuR + o[0], d[1] * cfg.ceuR + o[1], d[2] * cfg.ceuR + o[2]};
    }

    void salvas(AmPalcoQuadro q) {
        // Recomputes the crowd before reading LISTA.
        AmMultidao.calcular();
        List<AmMultidao.Corpo> L = AmMultidao.LISTA;
        lFaisca.limpar(); lFaisca.textura(AmPalcoLote.FAISCA());
        lRisco.limpar(); lRisco.textura(AmPalcoLote.RASTRO());
        lFita.limpar(); lFita.textura(FITA_TEX());
        lCor.limpar(); lCor.textura(AmPalcoLote.BRILHO());

        double frac = AmSombras.fracao(), tintaK = 1 - 0.7 * tinta;
        // Caps how many bodies fire per window: a fraction of 0.43 gives round(36 * 0.5) = 18, and
        // 0.86 or more gives 36.
        int nMax = (int) Math.round(36 * Math.min(1, frac / 0.86));
        // One budget of 150 covers the salvos of others and is checked before each body.
        int pode = pedir(q, 150);
        int usados = 0;
        AmMultidao.Corpo eu = null;
        // The first body flagged eu is the player; its own shots come from meusApertos, not from
        // entrada.
        for (AmMultidao.Corpo c : L) if (c.eu) { eu = c; break; }

        double[][] jans = {cfg.r1, cfg.r2};
        String[] ids = {"sombras_rachem1", "sombras_rachem2"};

        // (1) Salvas dos outros corpos, em cada janela.
        for (int w = 0; w < 2; w++) {
            double[] jan = jans[w];
            // A window stays active 1.6 past its end so that late shots can finish.
            if (t < jan[0] || t > jan[1] + 1.6) continue;
            double fj = AmSombras.fracao(ids[w]);
            // A negative per-window fraction falls back to the overall one.
            if (fj < 0) fj = frac;
            int conta = 0;
            for (AmMultidao.Corpo c : L) {
                // conta counts every chosen body, including those that have not fired yet, so nMax
                // caps how many take part; each body needs room for two sprites.
                if (c.eu || c.oc || c.m == null || conta >= nMax || usados + 2 > pode) continue;
                int id = idDe(c); double fogo = entrada(id, jan, fj); if (Double.isNaN(fogo)) continue;
                conta++;
                if (t < fogo) continue;   // ainda não disparou
                // Seeded per body and window; acerto takes two draws and the control point takes
                // two more, so the target and the arc stay the same across frames.
                AmMotor.Mulberry rng = new AmMotor.Mulberry(28944 + id * 29L + Math.round(jan[0] * 10));
                double[] S = q.doShow(c.show); S[1] += 1.4 + nivel * 0.5;
                double[] T = acerto(rng, false, 0, 0);
                double dd = t - fogo;
                // The flight lasts 0.62; the easing e = u²(0.42 + 0.58u) gives 0.1775 at u = 0.5
                // and 1 at u = 1.
                double u = dd / 0.62;
                if (u <= 1) {
                    // Em voo: cabeça e rastro numa curva de Bézier até o céu.
                    double e = u * u * (0.42 + 0.58 * u);
                    // The control point sits 42% of the way toward the target, lifted by 18 to 30
                    // and shifted sideways by up to ±15.
                    double[] M = {S[0] + (T[0] - S[0]) * 0.42, S[1] + (T[1] - S[1]) * 0.42, S[2] + (T[2] - S[2]) * 0.42};
                    M[1] += 18 + rng.proximo() * 12; M[0] += (rng.proximo() - 0.5) * 30;
                    // The trail runs from 0.05 earlier on the curve to the head.
                    double[] Q = bez(S, M, T, e), Qb = bez(S, M, T, Math.max(0, e - 0.05));
                    // Sizes grow with camera distance so that far shots stay visible.
                    double dq = dist(Q, q.cam); double tam = 0.07 + dq * 0.0026;
                    lRisco.traco(q, Qb[0], Qb[1], Qb[2], Q[0], Q[1], Q[2], tam, tam, 2.6, 1.42, 0.30, 0.92);
                    lFaisca.sprite(q, Q[0], Q[1], Q[2], 0.16 + dq * 0.0066, 2.4, 1.3, 0.28, 0.95);
                    usados += 2;
                } else if (dd < 1.04) {
                    // Impacto: clarão que cresce e apaga.
                    double k = 1 - (dd - 0.62) / 0.42; double tam = 3 + 9 * (1 - k);
                    // The flash runs from 0.62 to 1.04: k falls from 1 to 0 while the size grows
                    // from 3 to 12.
                    lFaisca.sprite(q, T[0], T[1], T[2], tam, 3.0 * k, 1.8 * k, 0.5 * k, 1.0);
                    usados++;
                }
            }
        }

        // (1b) As minhas salvas, a partir dos meus apertos.
        double[] meus = meusApertos();
        // The player's shots are skipped when no eu body exists, even if meusApertos found
        // presses.
        if (eu != null) {
            for (int f = 0; f < 2; f++) {
                double t0 = meus[f]; if (Double.isNaN(t0) || t < t0) continue;
                // Own shots stop drawing at cfg.c10 + 0.02.
                if (t >= cfg.c10 + 0.02) continue;
                double[] S = q.doShow(eu.show); S[1] += 1.42 + nivel * 0.5;
                // Fixed seeds per shot: the first goes straight to the web centre, the second is
                // offset by up to ±7 in azimuth and ±5 in elevation.
                AmMotor.Mulberry rng = new AmMotor.Mulberry(2016 + f * 19L);
                double[] T = f == 0 ? acerto(rng, true, 0, 0)
                        : acerto(rng, true, (rng.proximo() - 0.5) * 14, (rng.proximo() - 0.5) * 10);
                // The control point sits 36% of the way along and is raised by 22 (27 for the
                // second shot); the sideways shift is -16 for the first shot and +21 for the
                // second.
                double[] M = {S[0] + (T[0] - S[0]) * 0.36, S[1] + (T[1] - S[1]) * 0.36 + 22 + f * 5, S[2] + (T[2] - S[2]) * 0.36};
                M[0] += (f % 2 == 1 ? 1 : -1) * (16 + f * 5);
                double id = t - t0;
                double e0 = clamp(id / 0.62, 0, 1), e1 = e0 * e0 * (0.42 + 0.58 * e0);
                // Full brightness until arrival at 0.62, then decay toward 0.34: at id 1.62 it is
                // 0.34 + 0.66e^-0.9 ≈ 0.61, scaled by tintaK.
                double brilho = (0.34 + 0.66 * Math.exp(-Math.max(0, id - 0.62) * 0.9)) * tintaK;
                int nS = 40;
                double[] ant = S;
                // Forty segments from S up to the current head parameter e1, so the ribbon grows
                // as it flies and gets wider and brighter toward the head.
                for (int s = 1; s <= nS; s++) {
                    double uu = (double) s / nS * e1, cabeca = (double) s / nS;
                    double[] p = bez(S, M, T, uu);
                    double dc = dist(p, q.cam), larg = (0.05 + 0.0021 * dc) * (0.55 + 0.75 * cabeca) * 2;
                    double kk = brilho * (0.72 + 0.28 * cabeca) * 0.85;
                    lFita.traco(q, ant[0], ant[1], ant[2], p[0], p[1], p[2], larg, larg,
                            2.9 * kk, 1.6 * kk, 0.36 * kk, 1.0);
                    ant = p;
                }
                // Cabeça brilhando até chegar.
                if (e0 < 1) {
                    // The head flare is drawn only while in flight.
                    double[] p = bez(S, M, T, e1);
                    lFaisca.sprite(q, p[0], p[1], p[2], 1.5 + dist(p, q.cam) * 0.012, 3.1, 2.1, 0.7, 1.0);
                }
                // The impact lasts 0.5: the size grows from 8 to 34 while k fades from 1 to 0.
                if (id >= 0.62 && id < 1.12) { // o impacto: um estalo curto
                    double k = 1 - (id - 0.62) / 0.5;
                    lFaisca.sprite(q, T[0], T[1], T[2], 8 + 26 * (1 - k), 3.4 * k, 2.2 * k, 0.72 * k, 1.0);
                }
            }
        }

        // (2) Corações pulsando nos corpos que já dispararam.
        double pul = 0.86 + 0.14 * Math.sin(q.t * 6.2832 * 140 / 120);

        // pul oscillates between 0.72 and 1.0, at 140/120 cycles per time unit. Hearts have their
        // own budget of 90.
        int podeC = pedir(q, 90), nc = 0;
        for (AmMultidao.Corpo c : L) {
            // Unlike the salvo loop, this one includes the player's body.
            if (c.oc || c.m == null || nc >= podeC) continue;
            double t1, t2;
            if (c.eu) { t1 = meus[0]; t2 = meus[1]; }
            else {
                int id = idDe(c);
                double f1 = AmSombras.fracao(ids[0]), f2 = AmSombras.fracao(ids[1]);
                t1 = entrada(id, cfg.r1, f1 < 0 ? frac : f1); t2 = entrada(id, cfg.r2, f2 < 0 ? frac : f2);
            }
            // The first window's entry is used if there is one, otherwise the second's; bodies
            // that have not entered yet are skipped.
            double t0 = !Double.isNaN(t1) ? t1 : t2; if (Double.isNaN(t0) || t < t0) continue;
            // The heart is at full strength once the second window has fired, and 0.72 before
            // that.
            double forte = !Double.isNaN(t2) && t >= t2 ? 1.0 : 0.72;
            // b is a burst that fades after firing: e^-3 ≈ 0.05 after one time unit.
            double id = t - t0, b = Math.exp(-id * 3.0);
            double[] S = q.doShow(c.show); S[1] += 1.28 + nivel * 0.5;
            // Hearts closer than 1.6 to the camera are skipped.
            double dc = dist(S, q.cam); if (dc < 1.6) continue;
            double k = (0.8 + 1.6 * b) * forte * (1 - 0.2 * tinta) * pul;
            double tam = (c.eu ? 1.5 : 0.78) + 0.30 * b + dc * 0.0034;
            lCor.sprite(q, S[0], S[1], S[2], tam, 3.3 * k, 1.75 * k, 0.36 * k, 1.0);
            // The player's heart gets a second, 2.7 times wider and dimmer halo.
            if (c.eu) lCor.sprite(q, S[0], S[1], S[2], tam * 2.7, 1.25 * k, 0.5 * k, 0.07 * k, 0.72);
            nc++;
        }
        RenderSystem.enableDepthTest();
        // Trails, ribbons and sparks are depth tested against the scene.
        lRisco.desenhar(q); lFita.desenhar(q); lFaisca.desenhar(q);
        // Os corações ficam visíveis através de tudo.
        RenderSystem.disableDepthTest();
        // Depth testing is turned back on right after the hearts.
        lCor.desenhar(q);
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
    }

    static double dist(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Hora dos meus dois apertos (janelas rachem1/rachem2), NaN onde não houve. */
    static double[] meusApertos() {
        // Both slots start as NaN, meaning no press.
        double[] r = {Double.NaN, Double.NaN};
        try {
            // Reads up to 14 active janela events; the id picks slot 0 or 1, and a later matching
            // event overwrites an earlier one.
            for (AmCliente.EvAtivo ev : AmCliente.eventos("janela", 14)) {
                String id = ev.e().str("id", "");
                int w = "sombras_rachem1".equals(id) ? 0 : "sombras_rachem2".equals(id) ? 1 : -1;
                if (w < 0) continue;
                double t0 = AmParticipa.meuAperto(ev);
                if (!Double.isNaN(t0)) r[w] = t0;
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        return r;
    }

    /**
     * Drops the mesh and data references and resets the step machine, so the next preparar starts
     * again at step 0. REF is destroyed with errors ignored, and the static shaders are not
     * touched.
     */
    @Override public void liberar() {
        mChao = null; mPincel = null; mPreto = null; mLinhas = null; mTeia = null; mFoice = null; placas = null; mao = null;
        res = null; calc = null; passo = 0; espera = 0;
        if (REF != null) { try { REF.m_83930_(); } catch (RuntimeException ignorado) { }
            REF = null; }
    }
}
