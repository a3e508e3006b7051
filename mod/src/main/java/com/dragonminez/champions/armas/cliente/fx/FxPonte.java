/*
 * Connects the weapon extension hooks to the Fx effect modules. criar switches off the default Ki
 * trail, projectiles and summon, then loads FxDados. tick and quadro advance each module and the
 * shared clock tS. desenhar draws one world batch, which is deferred through ShaderPackEffectPass
 * when a shader pack is active. evento and fxCena send server events and scene effects to the
 * right module by type or id. desenhoKi records the hand matrix and Ki colour into FxOssos, while
 * desenhoKiMao draws Ki on the item with the current projection swapped into FxGl.PROJ.
 */
package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCorpo;
import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasEv;
import com.dragonminez.champions.armas.cliente.ArmasExtensao;
import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class FxPonte implements ArmasExtensao {
    public static final FxPonte INSTANCIA = new FxPonte();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keys are location strings, so each distinct failure point is logged once for the whole
     * session; fxCena builds "fxCena." plus the id, so every scene id gets its own key.
     */
    private static final Set<String> FALHAS = new HashSet<>();
    private static volatile boolean ligado = true;
    public static boolean ligado() { return ligado; }

    /** Loga cada ponto de falha só uma vez. */
    public static void falhou(String onde, Throwable t) {
        // Set.add returns false for a key already present, which skips the log on repeats.
        if (FALHAS.add(onde)) LOG.error("[armas] efeito {} falhou (segue sem ele)", onde, t);
    }

    private FxPonte() {}

    @Override public String estilo() { return "*"; }

    @Override public void criar(ArmasCtx ctx) {
        ctx.padrao.rastroKi = false;
        ctx.padrao.projeteis = false;
        ctx.padrao.invocar = false;
        FxDados.ler();
    }

    /**
     * Seconds accumulated from the clamped frame delta; it is FxKi's time base, and the deferred
     * hand draw captures its value at submit time.
     */
    static double tS;
    private static long ultimoLimpar;

    @Override public void tick(ArmasCtx ctx) {
        FxKi.tick(ctx);
        // Every 600 frames this drops FxOssos entries not requested in the last 600 frames. For
        // example, at quadroN 1800 with ultimoLimpar 1199, 601 > 600, so entries with ultimoUso
        // below 1200 are removed.
        if (FxGl.quadroN - ultimoLimpar > 600) {
            ultimoLimpar = FxGl.quadroN;
            FxOssos.limpar(FxGl.quadroN - 600);
        }
    }

    @Override public void quadro(ArmasCtx ctx, float dtMs, float parcial) {
        // Clamps the delta to 0..100 ms, so a 250 ms hitch advances tS by only 0.1 s, and a
        // negative delta adds nothing.
        double dt = Math.max(0f, Math.min(100f, dtMs));
        tS += dt / 1000.0;
        FxKi.quadro(ctx, dt, tS);
        FxIai.quadro(dt);
        FxPesada.quadro(ctx, dt, ctx.tempo());
    }

    private static double ultimoDesenho = -1;
    private static final int NR = 32;

    /** Desenha os efeitos no mundo; fora do passe de sombra. */
    @Override public void desenhar(ArmasCtx ctx, RenderLevelStageEvent ev) {
        // Nothing is drawn into the shader pack's shadow pass.
        if (IrisCompat.isRenderingShadowPass()) return;
        Vec3 c = ev.getCamera().m_90583_();
        if (IrisCompat.isShaderPackInUse()) {
            // com shader pack o desenho é adiado; copia as matrizes porque as
            // originais mudam até lá
            Matrix4f vista = new Matrix4f(ev.getPoseStack().m_85850_().m_252922_());
            Matrix4f proj = new Matrix4f(ev.getProjectionMatrix());
            ShaderPackEffectPass.submit(this, false,
                    () -> desenharMundo(ctx, vista, proj, c));
        } else {
            desenharMundo(ctx, ev.getPoseStack().m_85850_().m_252922_(),
                    ev.getProjectionMatrix(), c);
        }
    }

    private static void desenharMundo(ArmasCtx ctx, Matrix4f vista, Matrix4f proj,
                                      Vec3 c) {
        // Loads the view, projection and camera position into FxGl before any module draws,
        // because they all read from those shared values.
        FxGl.quadro(vista, proj, c.f_82479_, c.f_82480_, c.f_82481_);
        FxGl.aquecer();   // fora da leva
        double agora = ctx.tempo();
        // The finally block closes the batch and updates ultimoDesenho even if a module throws
        // partway through.
        FxGl.comecarLeva();
        try {
            FxIai.ossos(ctx);
            FxKi.desenhar(ctx, tS, agora);
            FxPesada.desenhar(agora);
            // Δt real desde o último desenho (até 100 ms); 16.67 ms no primeiro
            FxRelampago.desenhar(agora, ultimoDesenho < 0 ? 16.67
                    : Math.min(100, agora - ultimoDesenho));
            FxIai.desenhar();
        } finally {
            FxGl.terminarLeva();
            ultimoDesenho = agora;
        }
    }

    /** Despacha os eventos do servidor pelo tipo. */
    @Override public void evento(ArmasCtx ctx, ArmasEv e) {
        // Repeats are filtered before dispatch; any type not listed in the switch is ignored.
        if (repetido(e, ctx.tempo())) return;
        switch (e.tipo) {
            case 23, 24, 25, 45 -> FxPesada.evento(ctx, e);
            case 27, 29, 44 -> FxIai.evento(ctx, e);
            case 30, 31, 32, 33, 34, 35, 36, 37, 46, 54 -> FxKi.evento(ctx, e, tS);
            case 38 -> ArmasCenaCliente.previsto(e);
            case 41 -> FxKi.evento(ctx, e, tS);
            default -> { }
        }
    }

    @Override public void reiniciar(ArmasCtx ctx) {
        FxKi.reiniciar();
        FxIai.reiniciar();
        FxPesada.reiniciar();
        FxRelampago.reiniciar();
        FxOssos.zerar();
    }

    // --- anti-reemissão: ignora um evento de mesmo tipo e dono que chegue a
    // menos de 1.5 bloco de um visto nos últimos 200 ms ---
    private static final int[] R_TIPO = new int[32];
    private static final int[] R_DE = new int[32];
    private static final double[] R_X = new double[32], R_Y = new double[32],
            R_Z = new double[32], R_T = new double[32];
    private static int rI;

    // os tipos 30, 38 e 41 nunca são filtrados
    static boolean repetido(ArmasEv e, double agora) {
        // These types bypass the check and are also never recorded in the ring.
        if (e.tipo == 30 || e.tipo == 38 || e.tipo == 41) return false;
        for (int i = 0; i < 32; i++)
            if (R_TIPO[i] == e.tipo && R_DE[i] == e.de
                    && !(agora - R_T[i] > 200)) {
                double dx = R_X[i] - e.x, dy = R_Y[i] - e.y, dz = R_Z[i] - e.z;
                // 2.25 is 1.5 squared. An offset of (1, 1, 0) gives 2, so the event counts as a
                // repeat; an offset of (1.5, 0, 0.1) gives 2.26, so it counts as new.
                if (dx * dx + dy * dy + dz * dz < 2.25) return true;
            }
        // Only events that pass the filter overwrite the oldest slot, so a dropped repeat does not
        // refresh the timestamp of the event it matched.
        int i = rI++ % 32;
        R_TIPO[i] = e.tipo;
        R_DE[i] = e.de;
        R_X[i] = e.x;
        R_Y[i] = e.y;
        R_Z[i] = e.z;
        R_T[i] = agora;
        return false;
    }

    /** Despacha um efeito de cena para o módulo certo pelo id. */
    public static void fxCena(String id, JsonObject j, int atk, double[] ponto,
                              double chao, double ax, double ay, double az, double t,
                              ArmasCenaCliente.Conversor conv) {
        ArmasCtx ctx = ArmasCtx.get();
        try {
            // Checks run in order: "ki_" prefix, "iai_" prefix, the four ids handled by FxPesada,
            // and then FxRelampago receives every other id, including unknown ones.
            if (id.startsWith("ki_")) FxKi.fxCena(ctx, id, j, atk, ponto, chao, t, tS);
            else if (id.startsWith("iai_")) FxIai.fxCena(ctx, id, j, atk, conv);
            else if (id.equals("cratera") || id.equals("pedras")
                    || id.equals("poeira") || id.equals("brilho_alto"))
                FxPesada.fxCena(ctx, id, j, atk, ponto, ctx.tempo());
            else FxRelampago.fxCena(ctx, id, j, atk, ponto, ax, ay, az, ctx.tempo());
        } catch (RuntimeException x) {
            falhou("fxCena." + id, x);
        }
    }

    static ArmasCorpo corpo(int entidade) {
        // Returns null instead of propagating when the context or body lookup throws, including
        // linkage errors.
        try { return ArmasCtx.get().corpo(entidade); } catch (RuntimeException | LinkageError x) { return null; }
    }

    // ===================================================================
    // Ki na mão do jogador.
    // ===================================================================

    private static final Matrix4f MAO = new Matrix4f();
    private static final Matrix4f PROJ_ANTES = new Matrix4f();

    /** Grava a matriz do item e a cor do Ki do jogador.
     *  true = tratado; false = nada foi feito (ou falhou). */
    public static boolean desenhoKi(AbstractClientPlayer jogador, PoseStack quadroDoItem,
                                    String tipo, float[] cor, float parcial, int luz) {
        int k = FxKi.tipoDoMod(tipo);
        // Returns false when effects are off, there is no player, the type is unknown, or FxGl
        // programs 0 and 5 are not ready.
        if (!ligado || jogador == null || k < 0 || !FxGl.pronto(0) || !FxGl.pronto(5)) return false;
        // The shadow pass and the m_20145_ case return true, so the caller treats the call as
        // handled even though nothing is recorded.
        if (IrisCompat.isRenderingShadowPass()) return true;
        if (jogador.m_20145_()) return true;
        try {
            FxOssos.Ossos o = FxOssos.de(jogador.m_19879_());
            // 0.0625 is 1/16, which scales item pixel units to blocks.
            o.item.set(quadroDoItem.m_85850_().m_252922_()).scale(0.0625f);
            // Stamping the current frame makes temItem true only until FxGl.quadroN advances.
            o.qItem = FxGl.quadroN;
            // Colour changes only when at least three components arrive; otherwise the last colour
            // is kept, or corR stays NaN if none was ever set.
            if (cor != null && cor.length >= 3) { o.corR = cor[0]; o.corG = cor[1]; o.corB = cor[2]; }
            FxKi.lam(jogador.m_19879_()).tipoMod = k;
            return true;
        } catch (RuntimeException x) {
            falhou("desenhoKi", x);
            return false;
        }
    }

    /** Desenha o Ki na mão, na matriz do item com a projeção atual.
     *  Erro é logado e devolve false. */
    public static boolean desenhoKiMao(AbstractClientPlayer jogador, PoseStack quadroDoItem,
                                       MultiBufferSource buffer, String tipo, float[] cor,
                                       int luz) {
        int k = FxKi.tipoDoMod(tipo);
        if (!ligado || jogador == null || k < 0 || !FxGl.pronto(0) || !FxGl.pronto(5)) return false;
        if (IrisCompat.isRenderingShadowPass()) return true;
        if (jogador.m_20145_()) return true;
        try {
            if (IrisCompat.isShaderPackInUse()) {
                // com shader pack o desenho é adiado: copia matriz, projeção e
                // cor, e troca a projeção só durante o desenho
                Matrix4f mao = new Matrix4f(quadroDoItem.m_85850_().m_252922_()).scale(0.0625f);   // pixels→1 bloco (como o item)
                Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
                // Cloned because the deferred lambda reads the colour after the caller may have
                // reused its array.
                float[] cores = cor == null ? null : cor.clone();
                int entidade = jogador.m_19879_();
                double tempo = tS;
                FxKi.lam(entidade).tipoMod = k;
                ShaderPackEffectPass.submit(entidade, true, () -> {
                    // The deferred draw saves and restores FxGl.PROJ around itself, so later world
                    // effects keep their own projection.
                    PROJ_ANTES.set(FxGl.PROJ);
                    FxGl.PROJ.set(proj);
                    try {
                        FxGl.comecarLeva();
                        FxKi.desenharNaMao(mao, entidade, cores, tempo);
                    } finally {
                        FxGl.terminarLeva();
                        FxGl.PROJ.set(PROJ_ANTES);
                    }
                });
                return true;
            }
            // pixels do item → blocos
            MAO.set(quadroDoItem.m_85850_().m_252922_()).scale(0.0625f);
            PROJ_ANTES.set(FxGl.PROJ);
            FxGl.PROJ.set(RenderSystem.getProjectionMatrix());
            FxKi.lam(jogador.m_19879_()).tipoMod = k;
            FxGl.comecarLeva();
            try { FxKi.desenharNaMao(MAO, jogador.m_19879_(), cor, tS); }
            finally {
                FxGl.terminarLeva();
                // The restore in finally puts the world projection back even if desenharNaMao
                // throws.
                FxGl.PROJ.set(PROJ_ANTES);
            }
            return true;
        } catch (RuntimeException x) {
            falhou("desenhoKiMao", x);
            return false;
        }
    }
}
