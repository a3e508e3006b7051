/*
 * Draws a screen that compares two forms side by side from a FormasVista, animated by a compare
 * progress `comp` in 0..1. `desenhar` computes the whole layout and hands each piece to `q.entrar`
 * with a step index: the journey strip, the two column headers, the central compare control, one
 * row per `vista.linhas()` entry, the side stages and the bottom panel. The bottom panel shows
 * either the switch table by degree or the staff feats. `comparadas` keeps a static cache, and its
 * chosen scale `compEsc` is later read by `celula` and `direita`, so row heights must be computed
 * before the cells draw.
 */
package com.dragonminez.champions.sagarof.cliente.formas;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.GemaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Numeros;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.SeloPintor;
import com.dragonminez.champions.sagarof.cliente.kit.TeclaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/** Texto das duas colunas (verbo curto + detalhe), proezas do cajado e troca por grau. */
public final class FormasPintor {

    /**
     * Zone ids and tab names that `q.zona` and the `aba` argument use to tell apart the clickable
     * areas built below.
     */
    public static final String COMO_I = "como_i";
    public static final String COMO_II = "como_ii";
    public static final String COMPARAR = "comparar";
    public static final String BAIXO = "formas_baixo";
    public static final String TROCA = "troca";
    public static final String PROEZAS = "proezas";

    /**
     * Fixed heights in pixels of the column headers and the bottom switch panel, plus the spacing
     * used between blocks.
     */
    private static final int CAB_H = 36;
    private static final int TROCA_H = 68;
    private static final int GAP = 5;

    private FormasPintor() {
    }

    /**
     * Lays out the frame from the top down; most positions depend on `s = Kit.suave(comp)`, so the
     * same call serves the normal view (s near 0) and the full compare view (s near 1).
     */
    public static void desenhar(Quadro q, FormasVista vista, float comp, long fx, String aba) {
        // Block width is capped at 1040 and centered by the next line, leaving 18 px on each side
        // when space is short.
        int bw = Math.min(q.W - 36, 1040);
        int bx = (q.W - bw) / 2;
        int topo = 54;
        int fundo = q.H - 40 - 2;
        float s = Kit.suave(comp);

        // The journey strip fades out as s rises and is skipped once s reaches 0.98, when it is no
        // longer visible.
        if (s < 0.98f) {
            q.entrar(0, 0f, -6f, () -> q.p.comAlfa(1f - s,
                    () -> q.p.desloca(0f, -10f * s, () -> JornadaPintor.desenhar(q, vista.jornada(), bx, topo, bw))));
        }

        // The header row sits 27 px lower at s = 0 and rises to `topo` at s = 1, taking the space
        // the journey strip gave up.
        int append = topo + Math.round(27 * (1f - s));
        // The center spine is 13.5% of the block width, clamped to 84..112; e.g. bw = 1040 gives
        // 140 → 112, so col = (1040 − 112) / 2 = 464 and column II starts 576 px from bx.
        int esp = Math.max(84, Math.min(112, Math.round(bw * 0.135f)));
        int col = (bw - esp) / 2;
        int cxI = bx + col;
        int cxIi = cxI + esp;
        q.entrar(1, -10f, 0, () -> cabecalho(q, vista.i(), 1, vista, bx, append, col - 4));
        q.entrar(1, 10f, 0, () -> cabecalho(q, vista.ii(), 2, vista, cxIi + 4, append, col - 4));
        q.entrar(2, () -> espinhaTopo(q, vista, cxI, append, esp, comp));

        // Rows start one gap below the headers; the bottom panel's reserved height shrinks with (1
        // − s), so the row area grows to reach `fundo` in compare mode.
        int corpoY = append + CAB_H + GAP;
        int trocaH = TROCA_H;
        float trocaAlt = trocaH * (1f - s);
        float corpoFimF = fundo - (trocaH == 0 ? 0 : trocaAlt + GAP * (1f - s));
        int n = vista.linhas().size();
        // Side stage width is 27% of a column, clamped to 64..140 and scaled by (1 − s); col = 464
        // gives 125 px at s = 0 and 0 at s = 1.
        int palco = Math.round(Math.max(64f, Math.min(140f, col * 0.27f)) * (1f - s));

        float base = corpoFimF - corpoY;
        float[] alturasL = normais(vista, base);
        // Compare heights are measured against the full height down to `fundo`, since the bottom
        // panel is gone at full compare; below s = 0.01 the normal heights are reused to skip the
        // text measuring.
        float[] alturasD = s > 0.01f ? comparadas(q.p, vista, col - 18, fundo - corpoY) : alturasL;

        float yLinha = corpoY;
        // Row tops are accumulated as floats and each row rounds both of its edges, so rounding
        // never drifts down the list; 3 px are taken off each height as the gap between rows.
        for (int i = 0; i < n; i++) {
            float hLinha = Kit.vai(alturasL[i], alturasD[i], s);
            int linhaY = Math.round(yLinha);
            int linhaH = Math.round(yLinha + hLinha) - linhaY - 3;
            // Copies for the lambda, which can only capture effectively final locals.
            int idx = i;
            int palcoW = palco;
            q.entrar(2 + i, () -> linha(q, vista, vista.linhas().get(idx), idx, bx + palcoW, cxI,
                    cxIi, col - palcoW, esp, linhaY, linhaH, s, fx));
            yLinha += hLinha;
        }

        // The side stages only draw while they are wide enough (over 24 px) and compare mode is
        // still under 40%.
        if (palco > 24 && s < 0.4f) {
            int palcoY = corpoY;
            int palcoH = Math.round(corpoFimF) - 3 - corpoY;
            q.entrar(3, () -> {
                palco(q, vista.i(), bx, palcoY, palco - GAP, palcoH, vista.ladoAtual() == 1);
                palco(q, vista.ii(), cxIi + col - palco + GAP, palcoY, palco - GAP, palcoH,
                        vista.ladoAtual() == 2);
            });
            // Figure bodies are queued only once step 3 is almost fully entered, or at once under
            // reduced motion, and are inset 1–2 px inside each stage.
            if (q.reduzido || q.entrada(3) > 0.9f) {
                q.corpos.add(new Quadro.Corpo("I", bx + 1, palcoY + 2, palco - GAP - 2, palcoH - 8, 1f - s));
                q.corpos.add(new Quadro.Corpo("II", cxIi + col - palco + GAP + 1, palcoY + 2, palco - GAP - 2, palcoH - 8, 1f - s));
            }
        }

        // The bottom panel slides down by `trocaAlt` and fades with s; it shows feats when that
        // tab is chosen or whenever switching is off, so the switch table is never shown without
        // `troca().ligada()`.
        if (trocaH > 0 && s < 0.98f) {
            int fSlide = fundo - Math.round(trocaAlt);
            q.p.comAlfa(1f - s, () -> q.entrar(3 + n, () -> baixo(q, vista, bx, fSlide, bw, trocaH,
                    PROEZAS.equals(aba) || !vista.troca().ligada())));
        }
    }

    /**
     * Normal row heights: a row whose two cells both have a `sub` line weighs 1.8, other rows
     * weigh 1, and each row takes its share of `corpoH`, capped at 46 or 34 px. Example: three
     * rows, one weighted, corpoH = 200 → sum 3.8; plain rows get 52.6 capped to 34, the weighted
     * row 94.7 capped to 46.
     */
    private static float[] normais(FormasVista vista, float corpoH) {
        int n = vista.linhas().size();
        float soma = 0;
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            w[i] = vista.linhas().get(i).i().sub().isEmpty() && vista.linhas().get(i).ii().sub().isEmpty()
                    ? 1f : 1.8f;
            soma += w[i];
        }
        for (int i = 0; i < n; i++) {
            float alvo = w[i] > 1f ? 46f : 34f;
            // `Math.max(1f, soma)` keeps the divisor positive; the sum is below 1 only when there
            // are no rows.
            w[i] = Math.min(alvo, corpoH * w[i] / Math.max(1f, soma));
        }
        return w;
    }

    /**
     * Candidate text scales for compare mode, tried from largest to smallest.
     */
    private static final float[] ESC_COMP = {0.85f, 0.78f, 0.72f, 0.68f};
    /**
     * Cache of the last `comparadas` result; `compEsc` also sets the text scale for the compare
     * paragraphs in `celula` and `direita`.
     */
    private static float compEsc;
    private static FormasVista compV;
    private static int compL;
    private static float compT;
    private static float[] compH;

    /** Alturas das linhas no modo comparar, na maior escala (nunca menor que 0.68) que cabe; cacheado por vista e medidas. */
    private static float[] comparadas(Pincel p, FormasVista vista, int textoW, float disp) {
        // Hits only on the same vista instance and exactly equal width and height, so a new
        // FormasVista object always measures again.
        if (vista == compV && textoW == compL && disp == compT) {
            return compH;
        }
        int n = vista.linhas().size();
        float[] h = new float[n];
        float soma = 0;
        float usada = 0.85f;
        // Stops at the first scale whose summed heights fit `disp`; if none fits, `h` and `usada`
        // are left from the last scale, 0.68.
        for (float sc : ESC_COMP) {
            soma = 0;
            for (int i = 0; i < n; i++) {
                // Wrapping at `textoW / sc` gives the unscaled width that fills `textoW` once the
                // text is drawn at scale sc.
                int a = Kit.quebrar(p, vista.linhas().get(i).i().comp(), textoW / sc).size();
                int b = Kit.quebrar(p, vista.linhas().get(i).ii().comp(), textoW / sc).size();
                // 18 px for a row with no compare text on either side, otherwise 16.5 px plus the
                // taller side's line count times the line height at that scale.
                h[i] = (a == 0 && b == 0) ? 18 : 16.5f + Math.max(a, b) * Kit.entrelinha(sc);
                soma += h[i];
            }
            usada = sc;
            if (soma <= disp) {
                break;
            }
        }
        // When the rows fit, each gains an equal share of the spare height, at most 9 px; when
        // even 0.68 overflows, every row shrinks in proportion so the sum equals `disp`.
        float folga = Math.max(0, disp - soma) / n;
        for (int i = 0; i < n; i++) {
            if (soma > disp) {
                h[i] = h[i] * disp / soma;
            } else {
                h[i] += Math.min(9, folga);
            }
        }
        compEsc = usada;
        compV = vista;
        compL = textoW;
        compT = disp;
        compH = h;
        return h;
    }

    /** Palco de cada lado: degrade da cor da forma e base eliptica; o lado atual pulsa. */
    private static void palco(Quadro q, FormasVista.Coluna col, int x, int y, int w, int h, boolean ativo) {
        Pincel p = q.p;
        // Gradient runs from the bottom two thirds of the stage to 6 px above the base, from
        // transparent to 16% of the form color, or only 5% when the form is not held.
        int acento = Kit.legivel(col.cor());
        p.gradV(x, y + h / 3, x + w, y + h - 6,
                SintoniaCores.alfa(col.cor(), 0f), SintoniaCores.alfa(col.cor(), col.tem() ? 0.16f : 0.05f));
        float bcx = x + w / 2f;
        float bcy = y + h - 7;
        Kit.elipse(p, bcx, bcy, w * 0.44f, 5.2f, 0xB0060B11);
        // The base ring is brightest for the current side, dimmer for the other, and faint when
        // the form is not held; 6.2831855 radians makes it a full ellipse.
        Kit.arcoElipse(p, bcx, bcy, w * 0.44f, 5.2f, 1.1f, 0f, 6.2831855f,
                SintoniaCores.alfa(acento, col.tem() ? (ativo ? 0.95f : 0.6f) : 0.25f));
        // Only the current side gets a second, smaller ring whose alpha follows `q.onda`, which
        // makes it pulse.
        if (ativo) {
            Kit.arcoElipse(p, bcx, bcy, w * 0.36f, 3.9f, 0.8f, 0f, 6.2831855f,
                    SintoniaCores.alfa(acento, 0.35f + 0.3f * q.onda(1500, 0.5f)));
        }
    }

    /**
     * Header card for one column; `idx` is 1 or 2 and picks the side, the other column, the zone
     * ids and column II's extra link behaviour.
     */
    private static void cabecalho(Quadro q, FormasVista.Coluna col, int idx, FormasVista vista,
            int x, int y, int w) {
        Pincel p = q.p;
        int cor = col.cor();
        int acento = Kit.legivel(cor);
        Kit.cartao(p, x, y, w, CAB_H, acento, false);
        Kit.banho(p, x, y, w, CAB_H, cor, col.tem() ? 0.26f : 0.1f);

        boolean ativo = vista.ladoAtual() == idx;
        int ecx = x + 21;
        int ecy = y + 18;
        if (ativo) {
            p.halo(ecx, ecy, 19, 17, cor, 0.35f + 0.15f * q.onda(1500, 0.5f));
        }
        // Forms not held draw their emblem in a fixed grey instead of their own color.
        SeloPintor.emblema(p, ecx, ecy, 12.5f, idx, col.tem() ? cor : 0xFF55636F, col.borda(), col.tem());

        String como = q.t("sagaui.formas.como");
        int comoW = comoW(p, col, como);
        int nx = x + 30 + 10;
        // The name block starts after the 30 px emblem area and a 10 px margin, and leaves room
        // for the "how" button plus 14 px.
        int nw = w - 30 - 10 - comoW - 14;

        Kit.encaixa(p, col.nome(), nx, y + 8, nw, col.tem() ? 0xFFFFFFFF : 0xFF8C9DAC, 0);
        FormasVista.Coluna outra = idx == 1 ? vista.ii() : vista.i();
        // Both headers use the most shortened verb mode that either column needs, so the two verb
        // lines keep the same form.
        int linhasMax = Math.max(modo(q, col, nw),
                modo(q, outra, w - 30 - 10 - comoW(p, outra, como) - 14));
        String principal = linhaVerbo(q, col, 0);
        String modo = linhaVerbo(q, col, linhasMax);
        // When column II does not hold its form, its verb line becomes a link to "rito" in place
        // of the verb text.
        boolean linkOrigem = idx == 2 && !col.tem();

        boolean sobreBloco = q.sobre(nx, y + 18, nw, 13);
        if (sobreBloco) {
            // Hover hint: the missing-form hint for that link; for column II, the full verb line
            // plus the mastery hint; for column I, the full line only when the shown one was
            // shortened, else an empty string.
            String dica = linkOrigem ? q.t("sagaui.formas.falta.dica")
                    : idx == 2 ? principal + "\n" + q.t("sagaui.formas.maestria.dica")
                    : (modo.equals(principal) ? "" : principal);
            q.dica(dica, nx + nw / 2, y + 19);
        }
        String txt = linkOrigem ? q.t("sagaui.formas.nao_tem") : modo;
        int corTxt = SintoniaCores.mix(0xFF8C9DAC, acento, 0.55f);
        if (sobreBloco && idx == 2) {
            corTxt = 0xFFFFFFFF;
        }
        float wTxt = Kit.encaixa(p, txt, nx, y + 21, nw - (linkOrigem ? 12 : 0), 0.9f,
                linkOrigem ? 0xFFE58A80 : corTxt, 0);
        // Only column II's verb line is clickable, sending `saga_ir` with either "rito" or
        // "formas:proezas".
        if (idx == 2) {
            if (linkOrigem) {
                Kit.seta(p, nx + wTxt + 6, y + 24.2f, 2.4f, 0, sobreBloco ? 0xFFFFFFFF : 0xFF7FD4FF);
            }
            q.zona(nx, y + 18, nw, 13, "saga_ir",
                    linkOrigem ? "rito" : "formas:proezas");
        }

        if (comoW > 0) {
            int bx = x + w - comoW - 7;
            int by = y + 18 - 7;
            Kit.botao(p, bx, by, comoW, 15, como,
                    q.sobre(bx, by, comoW, 15), acento, true);
            q.zona(bx, by, comoW, 15, idx == 1 ? COMO_I : COMO_II, "");
        }
    }

    /**
     * The "how" button is 0 px wide when the column has no page, which also hides the button in
     * `cabecalho`; otherwise it is label width plus 18, clamped to 58..92.
     */
    private static int comoW(Pincel p, FormasVista.Coluna col, String como) {
        return col.temPagina() ? Math.min(92, Math.max(58, p.largura(como) + 18)) : 0;
    }

    /**
     * Mode 0 puts the verb into the "sagaui.formas.verbo" text, mode 1 uses the bare verb, mode 2
     * also drops the extra; an empty verb always yields only the extra.
     */
    private static String linhaVerbo(Quadro q, FormasVista.Coluna col, int modo) {
        if (col.verbo().isEmpty()) {
            return col.extra();
        }
        String main = modo == 0 ? q.t("sagaui.formas.verbo", col.verbo()) : col.verbo();
        return col.extra().isEmpty() || modo == 2 ? main : main + "  ·  " + col.extra();
    }

    /** 0 = texto completo, 1 = so o verbo e o extra, 2 = so o verbo. */
    private static int modo(Quadro q, FormasVista.Coluna col, int nw) {
        // The full line is measured at 0.75 and the short one at 0.7, the approximate scales at
        // which `cabecalho` draws them; an empty verb always returns mode 0.
        if (col.verbo().isEmpty() || q.p.largura(linhaVerbo(q, col, 0)) * 0.75f <= nw) {
            return 0;
        }
        return q.p.largura(linhaVerbo(q, col, 1)) * 0.7f <= nw ? 1 : 2;
    }

    /**
     * Center spine over the headers: the side-switch seal on top and a compare toggle under it.
     */
    private static void espinhaTopo(Quadro q, FormasVista vista, int x, int y, int w, float comp) {
        Pincel p = q.p;
        SeloPintor.troca(q, x + w / 2f, y + 10.5f, 10, vista.i().cor(), vista.ii().cor(),
                vista.ladoAtual(), 1f, 0);

        String lbl = q.t("sagaui.formas.comparar");
        int bw = w - 10;
        int bx = x + 5;
        int by = y + CAB_H - 13;
        // Above comp 0.5 the toggle draws as a selected chip and its hint is hidden; below, it
        // draws as a plain button with a hover hint.
        boolean duelo = comp > 0.5f;
        if (duelo) {
            Kit.chip(p, bx, by, bw, 13, lbl, true, q.sobre(bx, by, bw, 13), 0xFF7FD4FF, true);
        } else {
            Kit.botao(p, bx, by, bw, 13, lbl, q.sobre(bx, by, bw, 13), 0xFF7FD4FF, true);
        }
        q.zona(bx, by, bw, 13, COMPARAR, "");
        if (q.sobre(bx, by, bw, 13) && !duelo) {
            q.dica(q.t("sagaui.formas.comparar.dica"), bx + bw / 2, by);
        }
    }

    /** Uma linha da tabela: celula de cada forma, fio entre elas e rotulo do assunto no meio;
     *  a celula do II pisca depois de uma mudanca. */
    private static void linha(Quadro q, FormasVista vista, FormasVista.Linha l, int idx,
            int palcoX, int cxIni, int cxIi, int palcoW, int w, int y, int h, float comp, long fx) {
        Pincel p = q.p;
        boolean hover = q.sobre(palcoX, y, cxIi + palcoW - palcoX, h);
        boolean hI = q.sobre(palcoX, y, palcoW, h);
        boolean hIi = q.sobre(cxIi, y, palcoW, h);
        int accI = Kit.legivel(vista.i().cor());
        int accII = Kit.legivel(vista.ii().cor());

        // Highlight after a change: t runs from 0 to 1 over 900 units of `q.agora` after `fx`,
        // with each row starting 90 units later than the one above; the glow follows sin(πt) and
        // then stays at 0.14. Example: fx = 1000, agora = 1540, idx = 1 → t = 0.5, glow 1. Reduced
        // motion holds it at 0.35.
        float seta = 0;
        if (fx > 0) {
            float t = (q.agora - fx - 90f * idx) / 900f;
            seta = q.reduzido ? 0.35f
                    : (t > 0 && t < 1 ? (float) Math.sin(t * Math.PI) : (t >= 1 && !q.reduzido) ? 0.14f : 0);
        }

        celula(q, l.i(), palcoX, y, palcoW, h, accI, true, hI, comp, 0);
        celula(q, l.ii(), cxIi, y, palcoW, h, accII, false, hIi, comp, seta);

        int mx = cxIni + w / 2;
        // Connector and label are centered on the first 24 px of the row, not on its full height,
        // so they stay level with the cell names when rows grow tall.
        float curCy = y + Math.min(h, 24) / 2f;
        int cy = Math.round(curCy);
        p.gradH(cxIni, cy, mx, cy + 1, SintoniaCores.alfa(accI, hover ? 0.9f : 0.4f),
                SintoniaCores.alfa(0xFF7FD4FF, hover ? 0.5f : 0.2f));
        p.gradH(mx, cy, cxIi, cy + 1, SintoniaCores.alfa(0xFF7FD4FF, hover ? 0.5f : 0.2f),
                SintoniaCores.alfa(accII, hover ? 0.9f : 0.4f));

        String rotulo = q.t("sagaui.formas.linha." + l.id());
        // The label plate width comes from the widest label among all rows, so every row's plate
        // has the same width; it is capped at `w − 28` plus 24 px for the icon.
        float maxRot = 0;
        for (FormasVista.Linha outra : vista.linhas()) {
            maxRot = Math.max(maxRot, p.largura(q.t("sagaui.formas.linha." + outra.id())) * 0.8f);
        }
        int rotW = 24 + Math.round(Math.min(w - 28, maxRot));
        int rx = mx - rotW / 2;
        int ry = cy - 7;
        p.plate(rx, ry, rotW, 14, 4, hover ? 0xFF1B2D3B : 0xFF121E29);
        p.fill(rx + 4, ry, rx + rotW, ry + 1, SintoniaCores.alfa(0xFF7FD4FF, hover ? 0.9f : 0.35f));
        AssuntoIcone.desenhar(p, l.id(), rx + 9.5f, curCy, 4.6f, hover ? 0xFFFFFFFF : 0xFF7FD4FF);
        Kit.encaixa(p, rotulo, rx + 17, curCy - 3.2f, w - 28, 0.8f, hover ? 0xFFFFFFFF : 0xFFE4EDF3, 0);

        // Cell descriptions show as hints only while less than halfway into compare mode.
        if (comp < 0.5f) {
            if (hI && !l.i().desc().isEmpty()) {
                q.dica(l.i().desc(), palcoX + palcoW / 2, y);
            }
            if (hIi && !l.ii().desc().isEmpty()) {
                q.dica(l.ii().desc(), cxIi + palcoW / 2, y);
            }
        }
    }

    /** Celula de uma forma: nome, golpes abaixo, texto comparado e etiqueta 'novo'. */
    private static void celula(Quadro q, FormasVista.Celula cel, int cx, int y, int w, int h, int acc,
            boolean eOnI, boolean hover, float comp, float seta) {
        // `eOnI` is true for column I, which mirrors the cell: right-aligned text, gradient toward
        // the right, accent stripe on the right edge and the "new" tag on the left.
        Pincel p = q.p;
        p.plate(cx, y, w, h, 4, hover ? 0xE01A2B39 : 0xC0101B26);
        if (eOnI) {
            p.gradH(cx + w / 2, y + 1, cx + w, y + h - 1,
                    SintoniaCores.alfa(acc, 0f), SintoniaCores.alfa(acc, hover ? 0.17f : 0.1f));
        } else {
            p.gradH(cx, y + 1, cx + w / 2, y + h - 1,
                    SintoniaCores.alfa(acc, hover ? 0.17f : 0.1f), SintoniaCores.alfa(acc, 0f));
        }
        int faixaX = eOnI ? cx + w - 2 : cx;
        p.fill(faixaX, y + 3, faixaX + 2, y + h - 3, SintoniaCores.alfa(acc, hover ? 1f : 0.75f));
        // The change highlight from `linha` adds a tint and a ring whose alphas scale with `seta`;
        // below 0.01 nothing is drawn.
        if (seta > 0.01f) {
            p.plate(cx, y, w, h, 4, SintoniaCores.alfa(0xFF7FD4FF, 0.16f * seta));
            p.anel(cx, y, w, h, 4, SintoniaCores.alfa(0xFF7FD4FF, 0.85f * seta));
        }

        int nx = eOnI ? cx + w - 9 : cx + 9;
        int align = eOnI ? 2 : 0;
        int novoW = 0;
        String novo = q.t("sagaui.formas.novo");
        if (cel.novo()) {
            novoW = Kit.larguraEtiqueta(p, novo) + 6;
        }
        // The name loses the width of the "new" tag plus 6 px when the cell carries that tag.
        int nomeW = w - 18 - novoW;
        boolean temLink = !cel.sub().isEmpty();
        boolean desdobrado = comp > 0.02f && !cel.comp().isEmpty();
        // The sub line gets its own scale and is cut to two lines; `linhasY` centers the name
        // together with that block, and `fecha` moves the name toward the cell top as compare mode
        // grows.
        float s1 = temLink ? escalaGolpes(p, cel.sub(), w - 18, h) : 0;
        int subN = !temLink ? 0 : Math.min(2, Kit.quebrar(p, cel.sub(), (w - 18) / s1).size());
        float subAlt = subN * Kit.entrelinha(s1);
        float linhasY = temLink ? y + (h - 10.5f - subAlt) / 2f + 0.5f : y + (h - 8) / 2f;
        float fecha = Kit.vai(linhasY, y + 3, !desdobrado && !temLink ? comp * 0 : comp);

        // A long name with no sub line is split into two lines at scale 0.72 when the cell is at
        // least 14 px tall; any other split count falls back to a single fitted line.
        var nomePartes = p.largura(cel.nome()) * 0.68f > nomeW && !temLink && h >= 14
                ? Kit.quebrar(p, cel.nome(), nomeW / 0.72f) : List.<String>of();
        if (nomePartes.size() == 2) {
            for (int k = 0; k < 2; k++) {
                p.textoEscala(nomePartes.get(k), nx, fecha - 3.2f + k * 7.6f, 0.72f, 0xFFF2F7FB, false, align);
            }
        } else {
            Kit.encaixa(p, cel.nome(), nx, fecha, nomeW, 0xFFF2F7FB, align);
        }
        // The sub lines fade out as compare text fades in; lines past the two shown are reported
        // through `Kit.estouro` when a consumer is set.
        if (temLink && comp < 0.98f) {
            p.comAlfa(desdobrado ? 1f - comp : 1f, () -> {
                var ls = Kit.quebrar(p, cel.sub(), (w - 18) / s1);
                if (ls.size() > subN && Kit.estouro != null) {
                    Kit.estouro.accept(cel.sub() + " [golpes: " + ls.size() + " em " + subN + "]");
                }
                for (int k = 0; k < subN; k++) {
                    p.textoEscala(ls.get(k), nx, linhasY + 10.5f + k * Kit.entrelinha(s1), s1,
                            SintoniaCores.mix(0xFF8C9DAC, acc, 0.45f), false, align);
                }
            });
        }
        if (desdobrado) {
            // Compare text fades in only over comp 0.35..1; at full compare the line count fits
            // the cell height less 13 px, at least one line, and 9 lines are allowed while
            // animating.
            float tComp = Kit.limita((comp - 0.35f) / 0.65f);
            int linhas = comp > 0.98f ? Math.max(1, (int) ((h - 13 + 1f) / Kit.entrelinha(compEsc) + 0.3f)) : 9;
            if (tComp > 0.01f) {
                p.comAlfa(tComp, () -> {
                    if (eOnI) {
                        direita(p, cel.comp(), cx + w - 9, y + 12.5f, w - 18, linhas);
                    } else {
                        Kit.paragrafo(p, cel.comp(), cx + 9, y + 12.5f, w - 18, linhas, compEsc,
                                SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.35f), true);
                    }
                });
            }
        }

        if (cel.novo()) {
            int nw = Kit.larguraEtiqueta(p, novo);
            // The tag sits centered on the cell, moves to 2 px from the top with compare progress,
            // and stays at the top whenever there is a sub line.
            float yEtq = Kit.vai(y + (h - 9) / 2f, y + 2, temLink ? 1f : desdobrado ? comp : 0);
            Kit.etiqueta(p, eOnI ? cx + 6 : cx + w - nw - 6, Math.round(yEtq), novo, 0xFF7FD4FF, true);
        }
    }

    /** Maior escala (do subtitulo, nao do nome) em que o golpe cabe em ate 2 linhas dentro da celula. */
    private static float escalaGolpes(Pincel p, String txt, int w, int misturaH) {
        // A scale is accepted when the text wraps to at most two lines and the 10.5 px name space
        // plus those lines fits the cell with 0.6 px slack; if none does, 0.68 is returned anyway
        // and `celula` cuts the rest.
        for (float sc : new float[]{0.80f, 0.76f, 0.72f, 0.68f}) {
            int n = Kit.quebrar(p, txt, w / sc).size();
            if (n <= 2 && 10.5f + n * Kit.entrelinha(sc) <= misturaH + 0.6f) {
                return sc;
            }
        }
        return 0.68f;
    }

    /** Texto comparado da coluna I, alinhado a direita. */
    private static void direita(Pincel p, String txt, int ancora, float y, int w, int maxL) {
        // Scale starts from `compEsc` and is left to `Kit.escalaCerta` to fit `maxL` lines; each
        // line is drawn right-aligned (align 2) at `ancora`.
        float sc = Kit.escalaCerta(p, txt, w, maxL, compEsc);
        var ls = Kit.quebrar(p, txt, w / sc);
        float ent = Kit.entrelinha(sc);
        for (int k = 0; k < ls.size(); k++) {
            p.textoEscala(ls.get(k), ancora, y + k * ent, sc, SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.35f), false, 2);
        }
    }

    /**
     * Text keys for the four degree columns in `troca`, indexed by the column number compared with
     * `vista.degrau()`.
     */
    private static final String[] GRAUS = {"crua", "nivel_i", "nivel_ii", "lapidada"};

    private static void baixo(Quadro q, FormasVista vista, int x, int y, int w, int h, boolean proezasAtivo) {
        Pincel p = q.p;
        Kit.cartao(p, x, y, w, h, proezasAtivo ? 0xFFEBC568 : 0xFF7FD4FF, false);

        // Left description strip is 23% of the panel, clamped to 128..180; w = 1040 gives 239 →
        // 180.
        int desc = Math.max(128, Math.min(180, Math.round(w * 0.23f)));
        String vaza = q.t("sagaui.formas.troca");
        String cajado = q.t("sagaui.formas.proezas");
        if (vista.troca().ligada()) {
            int cw = desc - 12;
            int corpoW = cw - 3;
            // The two tab chips split the strip in proportion to their label widths plus 12.
            // Example: desc 180 → corpoW 165; labels 40 and 60 px → tw = round(165 × 52 / 124) =
            // 69, ew = 96.
            int tw = Math.round(corpoW * (p.largura(vaza) + 12f) / (p.largura(vaza) + p.largura(cajado) + 24f));
            int ew = corpoW - tw;
            int cx = x + 7;
            Kit.chip(p, cx, y + 4, tw, 12, vaza, !proezasAtivo, q.sobre(cx, y + 4, tw, 12), 0xFF7FD4FF, true);
            Kit.chip(p, cx + tw + 3, y + 4, ew, 12, cajado, proezasAtivo,
                    q.sobre(cx + tw + 3, y + 4, ew, 12), 0xFFEBC568, true);
            // Only the inactive chip gets a zone, carrying the tab it switches to.
            if (proezasAtivo) {
                q.zona(cx, y + 4, tw, 12, BAIXO, TROCA);
            } else {
                q.zona(cx + tw + 3, y + 4, ew, 12, BAIXO, PROEZAS);
            }
        } else {
            Kit.encaixa(p, Kit.maiusculas(cajado), x + 10, y + 6.5f, desc - 20, 0.9f,
                    0xFFEBC568, 0);
        }

        if (proezasAtivo) {
            proezas(q, vista, x, y, w, h, desc);
        } else {
            troca(q, vista, x, y, w, h, desc);
        }
    }

    private static void proezas(Quadro q, FormasVista vista, int x, int y, int w, int h, int desc) {
        Pincel p = q.p;
        var v = vista.proezas();
        int dx = x + 10;
        int dw = desc - 20;
        int acento = Kit.legivel(vista.ii().cor());
        // Mastery out of 100: label, value and bar at fraction maestria/100.
        Kit.encaixa(p, q.t("sagaui.cajado.maestria.rotulo"), dx, y + 21, dw - 34, 0.8f, 0xFF8C9DAC, 0);
        p.textoEscala(q.t("sagaui.de", v.maestria(), 100), dx + dw, y + 20.6f,
                0.85f, 0xFFFFFFFF, false, 2);
        Kit.barra(p, dx, y + 30, dw, 6, v.maestria() / 100f, acento);
        // Milestone ticks only for marks strictly between 0 and 100, white once mastery reaches
        // them; e.g. mark 50 with dw = 160 lands at dx + 80.
        for (int marco : v.marcos()) {
            if (marco > 0 && marco < 100) {
                int mx = Math.round(dx + 1 + (dw - 2) * marco / 100f);
                p.fill(mx, y + 29, mx + 1, y + 37,
                        v.maestria() >= marco ? 0xFFFFFFFF : SintoniaCores.alfa(0xFF8C9DAC, 0.8f));
            }
        }
        if (q.sobre(dx, y + 19, dw, 19)) {
            q.dica(q.t("sagaui.formas.proezas.marcos"), dx + dw / 2, y + 19);
        }
        if (v.teto() > 0) {
            Kit.encaixa(p, q.t("sagaui.formas.proezas.teto", Numeros.num(q.t, v.teto())),
                    dx, y + 41, dw, 0.78f, 0xFFE4EDF3, 0);
        }

        String ir = q.t("sagaui.formas.como");
        Ir.link(q, dx + Ir.larguraLink(p, ir, 0.8f), y + h - 12, ir, Ir.como("maestria"), 0.8f);

        int lx = x + desc;
        int lw = w - desc - 8;
        int cartoes = v.lista().size();
        // With no feat cards the area shows one message, which depends on whether column II's form
        // is held, and the method returns early.
        if (cartoes == 0) {
            Kit.paragrafoCentro(p, q.t(vista.ii().tem()
                            ? "sagaui.cajado.esperando" : "sagaui.formas.proezas.sem"),
                    lx + lw / 2f, y + h / 2f - 8, lw - 30, 2, 0.95f, 0xFF8C9DAC);
            return;
        }
        // Cards share the width equally with 5 px gaps; e.g. lw = 852 and three cards give (852 −
        // 10) / 3 = 280 px each.
        int cardW = (lw - (cartoes - 1) * 5) / cartoes;
        for (int i = 0; i < cartoes; i++) {
            SagaEstado.Proeza prova = v.lista().get(i);
            int cx = lx + i * (cardW + 5);
            boolean hover = q.sobre(cx, y + 5, cardW, h - 10);
            Kit.fundo(p, cx, y + 5, cardW, h - 10, hover);
            p.gradH(cx + 1, y + 6, cx + 1 + cardW / 2, y + h - 6,
                    SintoniaCores.alfa(0xFFEBC568, hover ? 0.16f : 0.09f), SintoniaCores.alfa(0xFFEBC568, 0f));
            String pontos = "+" + Numeros.num(q.t, prova.pontos());
            Kit.disco(p, cx + 15, y + h / 2f - 4, 10.5f, 0xFF1B1608);
            Kit.anel(p, cx + 15, y + h / 2f - 4, 10.5f, 1.2f, SintoniaCores.alfa(0xFFEBC568, 0.9f));
            Kit.encaixa(p, pontos, cx + 15.3f, y + h / 2f - 7.4f, 18, 0.95f, 0xFFEBC568, 1);
            Kit.encaixa(p, q.t("sagaui.formas.proezas.pontos"), cx + 15, y + h / 2f + 10f,
                    27, 0.68f, 0xFF8C9DAC, 1);
            // A missing feat text is passed as an empty string; the paragraph is centered
            // vertically from its measured height, up to 6 lines.
            String txt = q.ou(prova.texto(), "");
            float th = Kit.alturaParagrafo(p, txt, cardW - 36, 6, 0.85f);
            Kit.paragrafo(p, txt, cx + 31, y + (h - th) / 2f + 1f,
                    cardW - 36, 6, 0.85f, hover ? 0xFFFFFFFF : 0xFFE4EDF3, true);
        }
    }

    private static void comoTrocar(Quadro q, FormasVista vista, int x, float y, int w) {
        Pincel p = q.p;
        Teclas teclas = vista.teclas();
        // Without column II's form there are no keys to show, only the "rito" link.
        if (!vista.ii().tem()) {
            Ir.link(q, x + Ir.larguraLink(p, Ir.rotulo(q, "rito"), 0.78f), y, "rito", 0.78f);
            return;
        }
        float cx = x;
        String ou = q.t("sagaui.formas.troca.como.ou");
        String toque = q.t("sagaui.formas.troca.como.toque");
        // Layout runs left to right from `cx`: the optional divine-switch key and "or", then the
        // action key, then the tap text.
        if (!teclas.trocaDivina().isEmpty()) {
            cx += tecla(q, cx, y, teclas.trocaDivina()) + 4;
            p.textoEscala(ou, cx, y, 0.78f, 0xFF8C9DAC, false, 0);
            cx += p.largura(ou) * 0.78f + 4;
        }
        cx += tecla(q, cx, y, teclas.acao()) + 4;
        // Only when there is no divine-switch key does the line end with a controls link, and the
        // tap text gives up that link's width plus 10 px.
        boolean sem = teclas.trocaDivina().isEmpty();
        String controles = q.t("sagaui.ir.controles");
        int lkw = sem ? Ir.larguraLink(p, controles, 0.78f) : 0;
        Kit.encaixa(p, toque, cx, y, Math.round(x + w - cx - (sem ? lkw + 10 : 0)), 0.78f, 0xFFE4EDF3, 0);
        if (sem) {
            Ir.link(q, x + w - 4, y, controles, "controles", 0.78f);
        }
    }

    /**
     * Draws a key label at 0.76 scale centered on its width and returns that width so the caller
     * can advance `cx`.
     */
    private static float tecla(Quadro q, float cx, float y, String rotulo) {
        float tw = TeclaPintor.largura(q.p, rotulo) * 0.76f;
        TeclaPintor.desenhar(q.p, cx + tw / 2f, y - 1.6f, rotulo, tw, 0xFF7FD4FF);
        return tw;
    }

    private static void troca(Quadro q, FormasVista vista, int x, int y, int w, int h, int desc) {
        Pincel p = q.p;
        FormasVista.Troca v = vista.troca();
        int dx = x + 10;
        // Row keys in the same order as the `stats` arrays built below; the two lists must stay
        // aligned.
        String[] rot = {"tempo", "ki", "recarga", "perda", "resquicio"};
        // The panel height is split into six slots: five stat rows and a "how to switch" row at
        // the bottom. With h = 68, each slot is 7.92 px, rows start at y + 16.8 and the last row
        // at y + 57.6.
        float linha = (h - 20.5f) / 6f;
        float sub = y + 16.8f;
        float grade = y + 18f + 5f * linha;

        p.fill(x + 6, Math.round(grade - 1.4f), x + w - 6, Math.round(grade - 1.4f) + 1,
                SintoniaCores.alfa(0xFF2A3E50, 0.8f));
        Kit.encaixa(p, q.t("sagaui.formas.troca.como"), dx, grade + 0.6f, desc - 14, 0.78f,
                0xFF7FD4FF, 0);
        comoTrocar(q, vista, x + desc, grade + 0.6f, w - desc - 8);
        for (int i = 0; i < 5; i++) {
            // A hovered row gets a band and a hint; every row's hint gets `guardadoS` as its
            // value.
            boolean hover = q.sobre(x, Math.round(sub + i * linha), w, Math.round(linha));
            if (hover) {
                p.fill(x + 4, Math.round(sub + i * linha - 0.5f),
                        x + w - 4, Math.round(sub + (i + 1) * linha - 0.5f), 0x247FD4FF);
                q.dica(q.t("sagaui.formas.troca." + rot[i] + ".dica",
                        Numeros.num(q.t, v.guardadoS())), x + desc / 2, Math.round(sub + i * linha));
            }
            Kit.encaixa(p, q.t("sagaui.formas.troca." + rot[i]), dx, sub + i * linha, desc - 14, 0.78f,
                    hover ? 0xFFE4EDF3 : 0xFF8C9DAC, 0);
        }

        // Four equal degree columns fill the space right of the description strip.
        int coluna = (w - desc - 8) / 4;
        int yTit = y + 12 - 10;
        int altTit = Math.round(grade - 1.4f) - y - 2;
        for (int i = 0; i < 4; i++) {
            int cx = x + desc + i * coluna;
            boolean atual = i == vista.degrau();
            if (atual) {
                p.plate(cx + 1, yTit, coluna - 3, altTit, 4,
                        SintoniaCores.alfa(0xFF7FD4FF, 0.1f + 0.05f * q.onda(1800, 0.5f)));
                p.anel(cx + 1, yTit, coluna - 3, altTit, 4,
                        SintoniaCores.alfa(0xFF7FD4FF, 0.75f));
            }
            // Degrees up to and including the current one count as done and keep their gem and
            // label lit; the current one also gets a pulsing plate and ring.
            boolean concluida = i <= vista.degrau();
            GemaPintor.icone(p, cx + 12, y + 12 - 2, 5.4f, i,
                    vista.ii().cor(), vista.ii().borda(), concluida);
            Kit.encaixa(p, q.t("sagaui.jornada." + GRAUS[i]), cx + 21, y + 12 - 5.5f,
                    coluna - 26, 0.9f, atual ? 0xFFFFFFFF : concluida ? 0xFFE4EDF3 : 0xFF8C9DAC, 0);
            double[][] stats = {v.tempoS(), v.kiPct(), v.recargaS(), v.perdaPct(), v.resquicioS()};
            for (int r = 0; r < 5; r++) {
                // A missing array or one shorter than the degree index shows "-"; row 1 is
                // formatted as ki percent, row 3 as a percent reduction, and the others as
                // seconds.
                double val = stats[r] != null && stats[r].length > i ? stats[r][i] : Double.NaN;
                String txt = Double.isNaN(val) ? "-"
                        : r == 1 ? q.t("sagaui.formas.pct_ki", Numeros.num(q.t, val))
                        : r == 3 ? q.t("sagaui.formas.pct_menos", Numeros.num(q.t, val))
                        : q.t("sagaui.formas.seg", Numeros.num(q.t, val));
                Kit.encaixa(p, txt, cx + 21, sub + r * linha, coluna - 26,
                        0.78f, atual ? SintoniaCores.clarear(0xFFEBC568, 0.15f)
                                : concluida ? 0xFFE4EDF3 : 0xFF647686, 0);
            }
        }
    }
}
