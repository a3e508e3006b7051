/*
 * Draws the live event's client visuals on Forge render events and adjusts fog distance and colour
 * while the event runs. Each level stage reads one event sample and script from EvCliente: the sky
 * stage first stores the frame's projection and view matrices in EvVisual, which the later world
 * and post passes reuse. The sky, world and post passes each run inside try/finally so that a
 * failure is logged once and GalacticDraw state is reset. Primitives are collected into lists and
 * sent through desenhar, which fades cubes and puffs near the camera and hands everything else to
 * TravessiaFxDraw. The fog handlers share nevoa, which picks the fog for the current EvVisual
 * frame.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFx;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Desenho do Evento Ao Vivo:
 * <ul>
 *   <li>Céu: em AFTER_SKY, sem teste de profundidade.</li>
 *   <li>Mundo: em AFTER_LEVEL sem shader; com shader pack, em AFTER_PARTICLES pelo passe do pack.</li>
 *   <li>Pós: janela e composição logo após o mundo, só sem shader.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvFxRender {
    private EvFxRender() {}

    /**
     * Shares the client logger so failures here appear alongside the rest of the event's client
     * log.
     */
    static final Logger LOG = EvCliente.LOG;
    /**
     * Set by the first failure and not reset anywhere in this class, so only one error is ever
     * logged.
     */
    private static boolean avisou;

    /**
     * World unit axes passed to TravessiaFxDraw.rel, so primitive coordinates are read as plain
     * world axes relative to the origin.
     */
    static final double[] X = {1, 0, 0}, Y = {0, 1, 0}, Z = {0, 0, 1};

    /**
     * Maps a scene name to its ambient particle field type; a null scene falls through to the
     * default "motas", and "pre" yields null, which makes campo add no field. Being volatile, it
     * can be swapped at runtime.
     */
    public static volatile Function<String, String> CAMPO_DE = c -> switch (c == null ? "" : c) {
        case "salao" -> "brasas";
        case "real" -> "lanternas_ouro";
        case "anel" -> "lanternas_ouro";
        case "ceu" -> "estrelas_finas";
        case "pre" -> null;
        default -> "motas";
    };

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // Counts only the START phase, so EvVisual.quadro advances exactly once per rendered
        // frame.
        if (e.phase == TickEvent.Phase.START) EvVisual.quadro++;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before any drawing unless both client fields checked here are set.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean shader;
        // Nothing is drawn during the shader pack's shadow pass; if the shader check throws or its
        // classes are missing, drawing proceeds as if no pack is active.
        try { if (IrisCompat.isRenderingShadowPass()) return; shader = IrisCompat.isShaderPackInUse(); }
        catch (RuntimeException | LinkageError ignored) { shader = false; }
        EvMotor.Amostra S = EvCliente.amostra();
        if (S == null) return;

        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The matrices are captured in the sky stage because desenhar and porPx rely on them
            // later in the same frame, so this stage must run before the world stage.
            EvVisual.proj = new Matrix4f(e.getProjectionMatrix());
            EvVisual.vista = EvVisual.vistaDoQuadro();
            try {
                ceu(mc, S, e.getPartialTick());
            } catch (RuntimeException f) {
                falhou("c\u00e9u", f);
            } finally {
                // Cleared in finally because ceu turns depth-less drawing on, and a throw must not
                // leave it on for the world pass.
                GalacticDraw.semProfundidade = false;
                GalacticDraw.restaurar();
            }
            return;
        }

        // With a shader pack, the world is drawn after particles inside the pack's effect pass;
        // without one, it is drawn after the whole level.
        RenderLevelStageEvent.Stage alvo = shader ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_LEVEL;
        if (e.getStage() != alvo) return;

        float pt = e.getPartialTick();
        Runnable desenho = () -> {
            try {
                mundo(mc, S, pt);
            } catch (RuntimeException f) {
                falhou("mundo", f);
            } finally {
                GalacticDraw.restaurar();
                // Runs even after a failure, so the state this call sets is in place again for
                // whatever renders next.
                mc.m_91385_().m_83947_(true);
            }
        };
        if (shader) {
            // The world draw is handed to the pack's effect pass to run later, and the window and
            // post composition steps are skipped entirely in this mode.
            ShaderPackEffectPass.submit(EvFxRender.class, false, desenho);
        } else {
            desenho.run();
            try {
                // The window comes before composition, and both come after the world draw so they
                // see what it drew.
                EvJanela.depoisDoMundo(mc, S, pt);
                EvPos.compor(mc, S, pt);
            } catch (RuntimeException f) {
                falhou("p\u00f3s", f);
            } finally {
                GalacticDraw.restaurar();
                mc.m_91385_().m_83947_(true);
            }
        }
    }

    /**
     * onde names the failing pass in the log message; the exception is passed last so its stack
     * trace is printed too.
     */
    static void falhou(String onde, RuntimeException f) {
        if (!avisou) LOG.error("[EventoAoVivo] efeitos ({}) falharam: {}", onde, f.toString(), f);
        avisou = true;
    }

    // CÉU

    static void ceu(Minecraft mc, EvMotor.Amostra S, float pt) {
        // Skipped while a stage covers the view.
        if (EvPalcos.cobrindo()) return;
        EvRoteiro R = EvCliente.roteiro();
        EvFxBase.Ctx c = EvVisual.ctx(S, pt);
        // Lua no céu antes do evento, só em céu natural de superfície.
        if (EvVisual.quadroDoCtx() == EvVisual.Quadro.PRE
                && (S.t >= R.inicio - 1.0 || EvPresagios.liga(2))
                && ceuDeSuperficie(mc)) {
            EvCeuRender.luaNoMundo(mc, S, c, pt);
        }
        if ("ar".equals(c.fenda.modo())) return;       // no modo ar o céu é desenhado junto do mundo
        // The sky's primitive list is empty in many states, which returns before any depth change.
        EvFx.Mundo M = EvFx.mundo(R, S, c);
        if (M.ceu().isEmpty()) return;
        // Com distância de render curta, o céu é aproximado da câmera.
        double far = 256; try { far = mc.f_91063_.m_172790_(); } catch (RuntimeException ignored) {}
        // Example: far 256 gives 0.72*256/148 ≈ 1.25, capped to 1, so nothing is scaled; far 96
        // gives ≈ 0.467, pulling the sky to under half its distance. Scaling starts once far drops
        // below about 205.
        double s = Math.min(1.0, 0.72 * far / 148.0);
        GalacticDraw.semProfundidade = true;
        // Passing true for full light skips the per-cube light lookup, which would be meaningless
        // for sky primitives.
        desenhar(mc, s < 0.999 ? escalar(M.ceu(), EvVisual.origemDoCtx(), mc.f_91063_.m_109153_().m_90583_(), s) : M.ceu(), EvVisual.origemDoCtx(), true);
    }

    /** Céu natural de superfície, fora das dimensões do próprio mod. */
    static boolean ceuDeSuperficie(Minecraft mc) {
        if (mc.f_91073_ == null) return false;
        // Returns false for any dimension in the mod's own namespace, whatever its sky type.
        if ("dragonminez".equals(mc.f_91073_.m_46472_().m_135782_().m_135827_())) return false;
        return mc.f_91073_.m_6042_().f_223549_()
                && mc.f_91073_.m_104583_().m_108883_() == DimensionSpecialEffects.SkyType.NORMAL;
    }

    // MUNDO + ATORES

    static void mundo(Minecraft mc, EvMotor.Amostra S, float pt) {
        if (EvPalcos.cobrindo()) return;
        EvRoteiro R = EvCliente.roteiro();
        EvFxBase.Ctx c = EvVisual.ctx(S, pt);
        Vec3 o = EvVisual.origemDoCtx();
        List<TravessiaFx.Prim> l = new ArrayList<>();
        // EvJanela fills both the primitive list and the card pieces, and the pieces are then
        // handed to the scenery renderer.
        List<EvCenarios.Peca> cartao = new ArrayList<>();
        EvJanela.cartaoNoMundo(l, cartao, S, c);
        try {
            // Scenery errors are caught here so that actors and effects still draw when the
            // scenery fails.
            EvCenariosRender.mundo(mc, S, c, o, pt, cartao, l);
        } catch (RuntimeException f) {
            falhou("cen\u00e1rio", f);
        } finally {
            GalacticDraw.restaurar();
        }
        // Atores vivem no mundo.
        EvAtoresRender.desenhar(mc, S, c, pt, null, null);
        EvFx.Mundo M = EvFx.mundo(R, S, c);
        l.addAll(M.mundo());
        if ("ar".equals(c.fenda.modo())) l.addAll(M.ceu()); // modo ar: o céu entra com o mundo
        campo(l, S, c);
        if (EvVisual.quadroDoCtx() == EvVisual.Quadro.EVENTO) EvGuias.correntes(l, R, S); // os fios
        // Opening act: in the PRE frame, between the script start and 2.4 on the sample clock, the
        // world is lit at full brightness like the event itself. For example, with inicio 0, t =
        // 1.0 qualifies and t = 3 does not.
        boolean ato0 = EvVisual.quadroDoCtx() == EvVisual.Quadro.PRE && S.t >= R.inicio && S.t < 2.4;
        if (!l.isEmpty()) desenhar(mc, l, o, EvVisual.quadroDoCtx() == EvVisual.Quadro.EVENTO || ato0);
    }

    /** Campo de partículas ambiente do cenário. */
    static void campo(List<TravessiaFx.Prim> l, EvMotor.Amostra S, EvFxBase.Ctx c) {
        String tipo = CAMPO_DE.apply(S.cenario);
        // No field at all until one second before the script start.
        if (tipo == null || S.t < EvCliente.roteiro().inicio - 1.0) return;
        // The context is copied so that the field, wind and intensity changes stay out of the
        // context shared by the other effects.
        EvFxBase.Ctx cc = c.copia();
        cc.campos = EvCenarios.CAMPOS;
        // Vento da fenda: puxa o campo para a fenda que está abrindo.
        EvMotor.FendaS fa = null;
        // Picks the first rift in the opening phase whose tela flag is false, in list order.
        for (var f : S.fendas) if ("abre".equals(f.fase()) && !f.tela()) { fa = f; break; }
        // In the pre scene with a rift and positive wind, the wind pulls toward the rift frame
        // centre at up to strength 1; otherwise the opening rift pulls with 0.6 times its eased
        // progress.
        if ("pre".equals(S.cenario) && S.mundo.temFenda && S.mundo.fVento > 0) {
            var Q = EvFenda.quadroFenda(c);
            cc.vento = new EvFxBase.Vento(Q.c, Math.min(1, S.mundo.fVento));
        } else if (fa != null) cc.vento = new EvFxBase.Vento(fa.pos(), 0.6 * TfBase.ease(fa.u()));
        // The pre scene's field stays at 40% until six seconds after the script's "fenda" section
        // begins.
        cc.intensidade = "pre".equals(S.cenario) && S.t < EvCliente.roteiro().secaoDe("fenda") + 6.0 ? 0.4 : 1;
        for (EvFx.Particula p : EvFx.campo(tipo, c.olho, S.tv, cc))
            l.add(new TravessiaFx.Ponto(p.normal() ? TravessiaFx.Lote.POEIRA : TravessiaFx.Lote.PONTOS,
                p.p(), p.cor(), p.alfa(), p.tam()));
    }

    // DESENHO: cubos e puffs esmaecem perto da câmera; o resto vai para TravessiaFxDraw

    public static void desenhar(Minecraft mc, List<TravessiaFx.Prim> prims, Vec3 o, boolean luzCheia) {
        Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
        // Camera position relative to the primitives' origin, the frame the fade distances are
        // measured in.
        double[] cam = {camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_};
        desenhar(mc, prims, cam, camW, EvVisual.vista, EvVisual.porPx(), luzCheia);
    }

    public static void desenhar(Minecraft mc, List<TravessiaFx.Prim> prims, double[] cam, Vec3 camMundo, Matrix4f vista, double porPx, boolean luzCheia) {
        if (prims.isEmpty()) return;
        TravessiaFxDraw.Rel rel = TravessiaFxDraw.rel(X, Y, Z, cam);
        List<TravessiaFx.Prim> resto = new ArrayList<>(prims.size());
        TransformacaoFxDraw.comecar(vista);
        // Read once, since sky drawing without depth also uses full light.
        boolean semProf = GalacticDraw.semProfundidade;
        for (TravessiaFx.Prim p : prims) {
            if (p instanceof TravessiaFx.Cubo q) {
                double k = TfRegras.fatorPerto(TfRegras.distancia(q.c(), cam));
                // Cubes whose near-camera factor is 0.003 or less are dropped outright.
                if (k <= 0.003) continue;
                var cx = TfRegras.caixaCubo(q, rel::ponto, rel::dir, k);
                var m = cx.centro();
                // Full light uses a fixed value; otherwise light is sampled at the cube centre
                // offset by the camera's world position.
                int luz = luzCheia || semProf || mc.f_91073_ == null ? 0x00F000F0 : TransformacaoFxDraw.luz(mc.f_91073_, camMundo.f_82479_ + m[0], camMundo.f_82480_ + m[1], camMundo.f_82481_ + m[2]);
                TransformacaoFxDraw.cubo(cx, q.cor(), q.alfa(), luz);
            } else if (p instanceof TravessiaFx.Sprite q && q.lote() == TravessiaFx.Lote.PUFF) {
                double k = TfRegras.fatorPerto(TfRegras.distancia(q.p(), cam));
                // Puffs keep their instance when fully visible and otherwise get a copy with alpha
                // scaled by k; at k of 0 or less they are dropped.
                if (k > 0) resto.add(k >= 1 ? q : new TravessiaFx.Sprite(q.lote(), q.p(), q.tam(), q.cor(), q.alfa() * k));
            } else resto.add(p);
        }
        // Flushes the cubes batched since comecar before the remaining primitives are drawn.
        TransformacaoFxDraw.desenhar();
        if (!resto.isEmpty()) TravessiaFxDraw.desenhar(resto, vista, rel, porPx);
    }

    /** Aproxima as primitivas da câmera pelo fator s, escalando posições e tamanhos. */
    static List<TravessiaFx.Prim> escalar(List<TravessiaFx.Prim> l, Vec3 o, Vec3 camW, double s) {
        double[] cam = {camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_};
        List<TravessiaFx.Prim> out = new ArrayList<>(l.size());
        for (TravessiaFx.Prim p : l) {
            // Points along each ribbon move toward the camera and widths shrink by the same
            // factor, so its apparent shape is unchanged.
            if (p instanceof TravessiaFx.Fita f) {
                double[][] pts = new double[f.pts().length][];
                double[] lg = new double[f.larg().length];
                for (int i = 0; i < pts.length; i++) pts[i] = perto(f.pts()[i], cam, s);
                for (int i = 0; i < lg.length; i++) lg[i] = f.larg()[i] * s;
                out.add(new TravessiaFx.Fita(f.lote(), pts, lg, f.alfa(), f.cor(), f.fechada()));
            } else if (p instanceof TravessiaFx.Ponto q) {
                out.add(new TravessiaFx.Ponto(q.lote(), perto(q.p(), cam, s), q.cor(), q.alfa(), q.tam() * s));
            } else if (p instanceof TravessiaFx.Sprite q) {
                out.add(new TravessiaFx.Sprite(q.lote(), perto(q.p(), cam, s), q.tam() * s, q.cor(), q.alfa()));
            } else if (p instanceof TravessiaFx.Disco q) {
                out.add(new TravessiaFx.Disco(q.lote(), perto(q.c(), cam, s), q.n(), q.raio() * s, q.cor(), q.alfa()));
            } else if (p instanceof TravessiaFx.Cubo q) {
                out.add(new TravessiaFx.Cubo(q.lote(), perto(q.c(), cam, s), new double[]{q.tam()[0] * s, q.tam()[1] * s, q.tam()[2] * s}, q.rot(), q.cor(), q.alfa()));
            } else out.add(p);
        }
        return out;
    }

    private static double[] perto(double[] p, double[] cam, double s) {
        // Moves p along its line to the camera: at s = 0.5, a point 100 units away ends up 50
        // units away, and halving its size keeps the same on-screen size.
        return new double[]{cam[0] + (p[0] - cam[0]) * s, cam[1] + (p[1] - cam[1]) * s, cam[2] + (p[2] - cam[2]) * s};
    }

    static EvFx.Nevoa nevoa() {
        EvMotor.Amostra S = EvCliente.amostra();
        // Before the event has a sample, the omen sample drives the fog.
        if (S == null) S = EvPresagios.amostra(); // sem amostra do evento, usa a dos presságios
        EvRoteiro R = EvCliente.roteiro();
        if (S == null || R == null) return null;
        EvVisual.Quadro q = EvVisual.quadro();
        if (q == EvVisual.Quadro.PRE)
            return S.t < R.inicio - 1.0 && !EvPresagios.liga(4) ? null : EvFx.nevoaPresagio(S.t);
        if (q == EvVisual.Quadro.REAL) {
            EvFxBase.Ctx c = new EvFxBase.Ctx(); c.revelaEm = EvVisual.revelaEm();
            c.chegadaLimite = EvVisual.revelouPeloLimite;
            return EvFx.nevoaChegada(R, S.t, c);
        }
        // Frames other than PRE and REAL get no fog from here.
        return null;
    }

    /** Névoa: aproxima os planos de início e fim da névoa conforme o alfa. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void neblina(ViewportEvent.RenderFog e) {
        try {
            // A scene fog from EvNeblina takes precedence and ends this handler.
            if (EvNeblina.aplicar(e)) return;
            EvFx.Nevoa n = nevoa();
            if (n == null || n.alfa() <= 0.01) return;
            float a = (float) Math.min(1, n.alfa());
            // Each plane is blended from its current value toward the fog's by alpha, then capped
            // at the current value so fog only ever gets closer. Example: far 192, fim 40, alpha
            // 0.5 gives 116.
            float perto = (float) TfBase.mix(e.getNearPlaneDistance(), n.inicio(), a);
            float longe = (float) TfBase.mix(e.getFarPlaneDistance(), n.fim(), a);
            e.setNearPlaneDistance(Math.min(perto, e.getNearPlaneDistance()));
            e.setFarPlaneDistance(Math.min(longe, e.getFarPlaneDistance()));
            // Forge applies the changed fog planes only when the event is cancelled.
            e.setCanceled(true);
        } catch (RuntimeException ignored) {}
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corDaNeblina(ViewportEvent.ComputeFogColor e) {
        try {
            if (EvNeblina.cor(e)) return; // cena manda
            // In the REAL frame, the colour is first pulled 55% toward the "real" scene colour,
            // and the fog colour is then blended on top by its own alpha.
            if (EvCliente.ativo() && EvVisual.quadro() == EvVisual.Quadro.REAL) {
                float[] v = EvNeblina.cena("real").cor();
                e.setRed((float) TfBase.mix(e.getRed(), v[0], .55));
                e.setGreen((float) TfBase.mix(e.getGreen(), v[1], .55));
                e.setBlue((float) TfBase.mix(e.getBlue(), v[2], .55));
            }
            EvFx.Nevoa n = nevoa();
            if (n == null || n.alfa() <= 0.01) return;
            float a = (float) Math.min(1, n.alfa());
            e.setRed((float) TfBase.mix(e.getRed(), n.cor()[0], a));
            e.setGreen((float) TfBase.mix(e.getGreen(), n.cor()[1], a));
            e.setBlue((float) TfBase.mix(e.getBlue(), n.cor()[2], a));
        } catch (RuntimeException ignored) {}
    }
}
