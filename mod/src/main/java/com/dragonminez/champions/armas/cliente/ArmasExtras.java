package com.dragonminez.champions.armas.cliente;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

/**
 * Registro das {@linkplain ArmasExtensao extensões} do cliente e despachante das suas chamadas, cada uma atrás
 * de um catch por extensão: a que falha é desligada sem afetar as demais.
 */
public final class ArmasExtras {
    private ArmasExtras() {}

    private static final Logger LOG = LogUtils.getLogger();

    private static final List<ArmasExtensao> TODAS = new CopyOnWriteArrayList<>();
    /**
     * VIVAS loses an extension when it fails, while TODAS never does. Both are
     * CopyOnWriteArrayList, so falhou can remove from VIVAS while a dispatch loop is still
     * iterating it; the loop walks a snapshot and throws no ConcurrentModificationException.
     */
    private static final List<ArmasExtensao> VIVAS = new CopyOnWriteArrayList<>();
    /** Extensões vivas que já receberam {@code criar}; só estas recebem as demais chamadas fora do tick. */
    private static final List<ArmasExtensao> CRIADAS = new CopyOnWriteArrayList<>();

    /** Registra uma extensão. Nulo ou a mesma extensão registrada de novo são ignorados. */
    public static void registrar(ArmasExtensao ext) {
        if (ext == null || TODAS.contains(ext)) return;
        TODAS.add(ext);
        VIVAS.add(ext);
    }

    /** Extensões vivas, em ordem de registro. */
    public static List<ArmasExtensao> vivas() { return VIVAS; }

    /** Todas as registradas, vivas ou desligadas. */
    public static List<ArmasExtensao> todas() { return TODAS; }

    /** Existe uma extensão viva com exatamente este estilo? */
    public static boolean temViva(String estilo) {
        // estilo must not be null, since equals is called on it.
        for (ArmasExtensao e : VIVAS)
            if (estilo.equals(seguro(e))) return true;
        return false;
    }

    /** O estilo da extensão; nulo ou exceção viram {@code ""}. */
    private static String seguro(ArmasExtensao e) {
        try {
            String k = e.estilo();
            return k == null ? "" : k;
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /** A extensão falhou: sai de VIVAS (continua em TODAS) e o erro vai para o log. */
    private static void falhou(ArmasExtensao e, String onde, Throwable t) {
        VIVAS.remove(e);
        // The trailing Throwable has no placeholder, so SLF4J logs it with its stack trace.
        LOG.error("[armas] a extensão {} ({}) falhou em {} e foi desligada",
                e.getClass().getName(), seguro(e), onde, t);
    }

    // ---------------------------------------------------------------- despacho
    // `criar` é chamado uma única vez por extensão, no primeiro tick; os outros despachos só alcançam as CRIADAS.

    /** Cria as extensões ainda não criadas e repassa o tick. */
    static void tick(ArmasCtx ctx) {
        for (ArmasExtensao e : VIVAS) try {
            // Marked as created before criar runs, so criar is not called twice in one cycle. If
            // criar throws, tick is skipped and the extension is turned off.
            if (!CRIADAS.contains(e)) { CRIADAS.add(e); e.criar(ctx); }
            e.tick(ctx);
        } catch (RuntimeException | LinkageError t) { falhou(e, "tick/criar", t); }
    }

    static void quadro(ArmasCtx ctx, float dtMillis, float frameTime) {
        for (ArmasExtensao e : VIVAS) try {
            // Render-side dispatches skip extensions that have not had their first tick yet, so a
            // frame drawn before that tick reaches none of them.
            if (!CRIADAS.contains(e)) continue;
            e.quadro(ctx, dtMillis, frameTime);
        } catch (RuntimeException | LinkageError t) { falhou(e, "quadro", t); }
    }

    static void desenhar(ArmasCtx ctx, RenderLevelStageEvent ev) {
        for (ArmasExtensao e : VIVAS) try {
            if (!CRIADAS.contains(e)) continue;
            e.desenhar(ctx, ev);
        } catch (RuntimeException | LinkageError t) { falhou(e, "desenhar", t); }
    }

    static void hud(ArmasCtx ctx, GuiGraphics g, float agora, int lw, int lh) {
        for (ArmasExtensao e : VIVAS) try {
            if (!CRIADAS.contains(e)) continue;
            e.hud(ctx, g, agora, lw, lh);
        } catch (RuntimeException | LinkageError t) { falhou(e, "hud", t); }
    }

    /**
     * Repassa um evento às extensões cujo estilo casa com o de algum dos corpos envolvidos (pelo estilo ou pelo
     * id do estilo) ou com o estilo da cena; as de estilo {@code "*"} recebem todos.
     */
    static void evento(ArmasCtx ctx, ArmasEv ev) {
        String corpoDe   = ev.corpoDe   == null ? "" : ctx.estiloDe(ev.corpoDe);
        String corpoPara = ev.corpoPara == null ? "" : ctx.estiloDe(ev.corpoPara);
        String idPresso   = ev.corpoDe   == null ? "" : ArmasCliente.estiloIdDe(ev.corpoDe);
        String idAlvo     = ev.corpoPara == null ? "" : ArmasCliente.estiloIdDe(ev.corpoPara);
        String daCena    = ev.cena == null || ev.cena.estilo == null ? "" : ev.cena.estilo;
        for (ArmasExtensao e : VIVAS) try {
            if (!CRIADAS.contains(e)) continue;
            String k = seguro(e);
            // A "*" extension gets every event; any other needs an exact match with one of the
            // five keys above.
            boolean fala = "*".equals(k) || k.equals(corpoDe) || k.equals(corpoPara)
                    || k.equals(idPresso) || k.equals(idAlvo) || k.equals(daCena);
            if (fala) e.evento(ctx, ev);
        } catch (RuntimeException | LinkageError t) { falhou(e, "evento", t); }
    }

    /** Reinicia as extensões criadas e esquece quem foi criado (o próximo tick as cria de novo). */
    static void reiniciar(ArmasCtx ctx) {
        for (ArmasExtensao e : VIVAS) try {
            if (!CRIADAS.contains(e)) continue;
            e.reiniciar(ctx);
        } catch (RuntimeException | LinkageError t) { falhou(e, "reiniciar", t); }
        // Cleared after the loop, so every extension still alive gets criar again on the next
        // tick.
        CRIADAS.clear();
    }
}
