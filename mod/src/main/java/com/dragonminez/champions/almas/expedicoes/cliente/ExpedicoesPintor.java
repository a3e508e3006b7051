/*
 * Draws the expeditions tab with the Pincel and returns the list of clickable rectangles for the
 * frame; desenhar is the entry point and hands one shared target list to the header, both slots
 * and the bottom panel. Each section fades and slides in on its own delay through bloco, using the
 * seconds value the caller passes. The bottom panel shows either the reports or the soul and route
 * chooser, depending on Estado.enviando. Estado holds the UI state that the caller keeps between
 * frames, and the caller hit-tests the returned targets with Alvo.em.
 */
package com.dragonminez.champions.almas.expedicoes.cliente;

import com.dragonminez.champions.almas.cliente.tela.AlmaArte;
import com.dragonminez.champions.almas.cliente.tela.AlmasIcones;
import com.dragonminez.champions.almas.cliente.tela.AlmasTexturas;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Desenha a aba Expedições. Tudo vetorial via o Pincel; os alvos clicáveis dos botões são
 * preenchidos aqui.
 *
 * O layout muda conforme o tamanho da tela: quando falta altura, os blocos ficam compactos e os
 * textos longos são quebrados em linhas. O layout vem do ExpedicoesLayout.
 */
public final class ExpedicoesPintor {

    /**
     * Accent color used by panels, headings, the energy serpent and most enabled buttons.
     */
    private static final int COR = 0xFFEFC36A;

    private ExpedicoesPintor() {}

    /**
     * A clickable rectangle tagged with an action id. em uses half-open bounds: with x=10 and w=20
     * it accepts 10 up to but not including 30, so targets that touch each other never both match.
     */
    public record Alvo(String id, int x, int y, int w, int h) {
        public boolean em(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /** Estado de UI da tela. */
    public static final class Estado {
        /**
         * When true, the bottom panel becomes the chooser and every free slot's send button is
         * disabled but drawn selected.
         */
        public boolean enviando;
        public String almaEscolhida = "";
        /**
         * Index of the shown report. relato clamps it to the list, so a stale value still draws.
         */
        public int relato;
        public int paginaGrade;
        /**
         * Compared against cost button ids of the form seg:route:currency to draw the hold bar
         * under that button.
         */
        public String segurando = "";     // id do botão sendo segurado
        public float segurandoF;          // progresso 0..1 do segurar
        public long chegouMs;             // instante da chegada
        public long agoraMs;              // instante atual
        /**
         * Ids of active expeditions whose receive button is drawn disabled and gets no target.
         */
        public final Set<String> noAr = new HashSet<>();
        /**
         * When non-empty, it is drawn as a banner near the bottom of the tab.
         */
        public String mensagem = "";
    }

    // ── primitivas ────────────────────────────────────────────────────────────

    /** Entrada em cascata: o bloco desliza de baixo + fade. */
    private static void bloco(Pincel p, float t, float atraso, Runnable f) {
        // Alpha reaches full 0.12 s after the delay, and the eased slide over 0.18 s moves the
        // block from 6 px below to its place. With delay 0.10 and t=0.16, alpha is sat(0.5)=0.5.
        float e = AlmaArte.ease((t - atraso) / 0.18f);
        p.comAlfa(AlmaArte.sat((t - atraso) / 0.12f),
                () -> p.desloca(0, (1f - e) * 6f, f));
    }

    /** Botão de texto com alvo. {@code on=false} deixa acinzentado. */
    private static void botaoTx(Pincel p, List<Alvo> alvos, String id, String txt, int x, int y, int w, int h,
                                boolean on, boolean sel, int tint, int mx, int my) {
        // Hover highlight only applies to enabled buttons.
        boolean sobre = on && mx >= x && my >= y && mx < x + w && my < y + h;
        AlmaArte.botao(p, x, y, w, h, sobre ? 1f : 0f, sel, on, tint);
        int corTx = on ? (sel ? tint : 0xFFE4EDF3) : 0xFF8C9DAC;
        // setas como triângulos vetoriais
        if (txt.equals("<") || txt.equals(">")) {
            // d sets which way the triangle points. For "<", d=-3 puts the tip at cx-3 and the
            // base at cx+3. The fourth vertex repeats the third so quad draws a triangle.
            float cx = x + w / 2f, cy = y + h / 2f, d = txt.equals("<") ? -3f : 3f;
            p.quad(cx + d, cy, cx - d, cy - 3f, cx - d, cy + 3f, cx - d, cy + 3f, corTx);
        } else {
            p.texto(p.caber(txt, w - 8), x + w / 2f, y + (h - 8) / 2f, corTx, false, 1);
        }
        // Disabled buttons add no target, so clicks on them fall through.
        if (on) alvos.add(new Alvo(id, x, y, w, h));
    }

    /** Quebra um texto em linhas que cabem na largura (palavra inteira, sem cortar). */
    public static List<String> quebrar(Pincel p, String s, int max) {
        // Greedy word wrap. A word is appended while the line fits, otherwise the current line is
        // flushed. A single word wider than max still gets its own line and is never cut. Null or
        // empty input returns an empty list.
        List<String> r = new ArrayList<>();
        StringBuilder ln = new StringBuilder();
        for (String w : (s == null ? "" : s).split(" ")) {
            String pr = ln.length() == 0 ? w : ln + " " + w;
            if (p.largura(pr) > max && ln.length() > 0) { r.add(ln.toString()); ln = new StringBuilder(w); }
            else ln = new StringBuilder(pr);
        }
        if (ln.length() > 0) r.add(ln.toString());
        return r;
    }

    /** Tempo restante em horas e minutos (arredonda para o minuto seguinte, não encurta). */
    public static String tempo(Textos t, long ms) {
        // Adding 59,999 before dividing rounds up to whole minutes: 1 ms gives 1 min, 60,000 gives
        // 1, 60,001 gives 2. So 3,700,000 ms becomes 62 min, formatted as 1 h and 2 min.
        long min = (ms + 59_999L) / 60_000L;
        return t.t("almas.expedicao.ui.tempo", min / 60, min % 60);
    }

    /** Milhar com PONTO. */
    private static String milhar(long v) { return String.format(Locale.ROOT, "%,d", v).replace(',', '.'); }

    /** Preço do botão (senzu ou zeni). */
    public static String custo(Textos t, ExpedicoesModelo.Custo c) {
        // Only the exact currency "SENZU" uses the senzu label. Any other value is shown as zeni,
        // with dotted thousands, so 12500 becomes 12.500.
        return "SENZU".equals(c.moeda())
                ? t.t("almas.expedicao.ui.custo.senzu", c.quantidade())
                : t.t("almas.expedicao.ui.custo.zeni", milhar(c.quantidade()));
    }

    /** Serpente de energia: um fio ondulado que se acende até o avanço ({@code f} 0..1), com um
     *  ponto brilhante na ponta. Quando pronta ({@code pronta}), inteira e pulsando. */
    static void serpente(Pincel p, int x, int y, int w, float f, float t, boolean pronta) {
        // Lit width clamped to the strip. With w=100 and f=0.4, columns 0..39 are lit.
        int fw = Math.round(w * AlmaArte.sat(f));
        for (int i = 0; i < w; i++) {
            // Each column is offset by a sine of amplitude 2 px, giving a wave with a period of
            // about 33 px.
            int dy = Math.round((float) Math.sin(i * 0.19f) * 2f);
            boolean aceso = i < fw;
            // A 3 px tall column: a darker accent tone when lit, dark otherwise. Lit columns also
            // get a bright top pixel.
            p.fill(x + i, y + dy, x + i + 1, y + dy + 3, aceso ? AlmaArte.ramp(COR, -0.25f) : 0xFF1B2733);
            if (aceso) p.fill(x + i, y + dy, x + i + 1, y + dy + 1, AlmaArte.ramp(COR, 0.40f));
        }
        // The head sits on the last lit column, or at x when nothing is lit.
        int hx = x + Math.max(0, fw - 1);
        // Same wave phase as column hx - x, so the head rides on the strip.
        int hy = y + Math.round((float) Math.sin(hx * 0.19f - x * 0.19f) * 2f);
        // A ready serpent pulses between 0.2 and 1.0. Otherwise the glow stays at a fixed 0.75.
        float pulso = pronta ? 0.6f + 0.4f * (float) Math.sin(t * 4f) : 0.75f;
        p.halo(hx + 0.5f, hy + 1.5f, 6f, 6f, AlmaArte.ramp(0xFF9DB2FF, 0.30f), 0.55f * pulso);
        p.fill(hx - 1, hy, hx + 2, hy + 3, AlmaArte.ramp(0xFF9DB2FF, 0.55f));
    }

    // ── o quadro ──────────────────────────────────────────────────────────────

    /** Desenha a aba e devolve os alvos clicáveis. */
    public static List<Alvo> desenhar(Pincel p, Textos t, AlmasTexturas tx, ExpedicoesLayout L,
                                      ExpedicoesModelo m, Estado e, int mx, int my, float seg) {
        // Every section appends to this list from inside its bloco lambda. Its order follows the
        // drawing order.
        List<Alvo> alvos = new ArrayList<>();

        bloco(p, seg, 0.05f, () -> cabecalho(p, t, L, m));

        // Fechadas e sem expedições ativas: só o aviso.
        if (!m.ligada && m.ativas.isEmpty()) {
            bloco(p, seg, 0.10f, () -> {
                // The notice panel spans from the first slot's top to the bottom of the layout
                // area.
                AlmaArte.painel(p, L.vagas[0][0], L.vagas[0][1], L.w, L.y + L.h - L.vagas[0][1], COR);
                p.texto(p.caber(t.t("almas.expedicao.ui.fechadas"), L.w - 16), L.x + L.w / 2f,
                        L.y + L.h / 2f, 0xFF8C9DAC, false, 1);
            });
            return alvos;
        }

        // as duas vagas
        for (int i = 0; i < 2; i++) {
            // Copy of the loop index so the lambda captures an effectively final value.
            int n = i;
            // Slots enter at 0.10 and 0.15 s, before the bottom panel at 0.20.
            bloco(p, seg, 0.10f + i * 0.05f, () -> vaga(p, t, tx, L, m, e, n, alvos, mx, my, seg));
        }

        // o painel de baixo alterna entre o relato e a escolha de alma + rota (mesmo lugar)
        bloco(p, seg, 0.20f, () -> {
            if (e.enviando) escolher(p, t, tx, L, m, e, alvos, mx, my);
            else relato(p, t, tx, L, m, e, alvos, mx, my);
        });

        // mensagem
        if (!e.mensagem.isEmpty()) {
            // The banner is drawn outside bloco, so it appears without animation. Its width is the
            // fitted text plus 14, centered, 16 px above the bottom.
            String s = p.caber(e.mensagem, L.w - 20);
            int bw = p.largura(s) + 14, bx = L.x + (L.w - bw) / 2, by = L.y + L.h - 16;
            p.plate(bx, by, bw, 14, 3, 0xF0351F1F);
            p.texto(s, bx + bw / 2f, by + 3, 0xFFE58C8C, false, 1);
        }
        return alvos;
    }

    private static void cabecalho(Pincel p, Textos t, ExpedicoesLayout L, ExpedicoesModelo m) {
        int[] r = L.cab;
        AlmaArte.painel(p, r, COR);
        // Both branches give px=1, so the text indent ico is 28.
        int px = L.compacto ? 1 : 1, ico = 16 * px + 12;
        AlmaArte.sprite(p, AlmasIcones.OUTRO, r[0] + 7, r[1] + (r[3] - 16 * px) / 2, COR, px, 1f);
        // The in-field count is shown only when the model reports slots.
        String campo = m.vagas > 0 ? t.t("almas.expedicao.ui.em_campo", m.ativas.size(), m.vagas) : "";
        int cw = p.largura(campo);
        // The title's width leaves room for the right-hand count so the two don't overlap.
        p.texto(p.caber(t.t("almas.expedicao.ui.caminho"), r[2] - ico - cw - 16), r[0] + ico,
                r[1] + (L.compacto ? 4 : 6), 0xFFE4EDF3, false, 0);
        p.texto(campo, r[0] + r[2] - 8, r[1] + (L.compacto ? 4 : 6), COR, false, 2);
        p.texto(p.caber(t.t("almas.expedicao.frase.regra"), r[2] - ico - 8), r[0] + ico,
                r[1] + (L.compacto ? 14 : 18), 0xFF8C9DAC, false, 0);
    }

    /** Uma vaga: livre (botão de enviar) ou ocupada (retrato, avanço e tempo ou botão de receber). */
    private static void vaga(Pincel p, Textos t, AlmasTexturas tx, ExpedicoesLayout L, ExpedicoesModelo m,
                             Estado e, int n, List<Alvo> alvos, int mx, int my, float seg) {
        int[] r = L.vagas[n];
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int R = L.retratoVaga;
        // Slot n shows active expedition n. Slots past the list are drawn free.
        ExpedicoesModelo.Ativa a = n < m.ativas.size() ? m.ativas.get(n) : null;
        p.plate(x, y, w, h, 4, 0xD0152231);
        if (a == null) {
            // Sending is possible only when open, souls exist, and the slot index is below max(1,
            // vagas). With vagas=0, slot 0 still qualifies but slot 1 does not.
            boolean tem = m.ligada && n < Math.max(1, m.vagas) && !m.almas.isEmpty();
            p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(COR, 0.25f));
            p.texto(p.caber(t.t(m.almas.isEmpty() ? "almas.expedicao.ui.sem_almas" : "almas.expedicao.ui.vaga_livre"), w - 16),
                    x + w / 2f, y + (L.compacto ? 6 : 14), 0xFF8C9DAC, false, 1);
            int bw = Math.min(w - 24, 110), bh = L.compacto ? 16 : 20;
            botaoTx(p, alvos, "enviar", t.t("almas.expedicao.ui.enviar"), x + (w - bw) / 2, y + h - bh - (L.compacto ? 5 : 10), bw, bh,
                    tem && !e.enviando, e.enviando, COR, mx, my);
            return;
        }

        int cor = AlmaArte.tier(a.raridade());
        p.fill(x + 6, y, x + w, y + 1, AlmaArte.alfa(cor, 0.6f));
        long falta = ExpedicoesModelo.falta(a, e.chegouMs, e.agoraMs);
        // Time left alone is not enough: an expedition in state PAGANDO never counts as ready.
        boolean pronta = falta <= 0 && !"PAGANDO".equals(a.estado());

        AlmaArte.retrato(p, tx, a.icone(), x + 5, y + (h - R) / 2, R, a.raridade(), 0, 1f);

        int cx = x + R + 11, cw = w - R - 17;
        p.texto(p.caber(a.nome(), cw), cx, y + 5, 0xFFE4EDF3, false, 0);
        AlmaArte.estrelas(p, cx, y + (L.compacto ? 14 : 17), a.estrelas(), 5, 1);
        String rota = t.t("almas.expedicao.rota." + a.rota());
        if (!L.compacto) p.texto(p.caber(rota, cw), cx, y + 29, 0xFF8C9DAC, false, 0);

        // Progress is the elapsed share of the duration. With duration 3,600,000 and 900,000 left,
        // f=0.75. A duration of zero or less counts as complete.
        float f = a.duracaoMs() <= 0 ? 1f : 1f - (float) falta / a.duracaoMs();
        int sy = y + (L.compacto ? 25 : 45);
        // A ready slot forces a full, pulsing serpent whatever f is.
        serpente(p, cx, sy, cw, pronta ? 1f : f, seg, pronta);
        if (pronta) {
            int bh = L.compacto ? 13 : 16;
            // The receive target id carries the expedition id after "receber:".
            botaoTx(p, alvos, "receber:" + a.id(), t.t("almas.expedicao.ui.receber"), cx, y + h - bh - 3,
                    cw, bh, !e.noAr.contains(a.id()), true, 0xFFEBC568, mx, my);
        } else {
            // While paying, an ellipsis replaces the time left.
            String tempo = "PAGANDO".equals(a.estado()) ? "..." : tempo(t, falta);
            p.texto(p.caber(tempo, cw), cx + cw, y + h - (L.compacto ? 11 : 14), COR, false, 2);
        }
    }

    // ── relato ────────────────────────────────────────────────────────────────

    private static void relato(Pincel p, Textos t, AlmasTexturas tx, ExpedicoesLayout L, ExpedicoesModelo m,
                               Estado e, List<Alvo> alvos, int mx, int my) {
        int[] r = L.baixo;
        AlmaArte.painel(p, r, COR);
        p.texto(t.t("almas.expedicao.ui.relato"), r[0] + 8, r[1] + 4, COR, false, 0);

        if (m.relatos.isEmpty()) {
            p.texto(p.caber(t.t("almas.expedicao.ui.sem_relato"), r[2] - 16), r[0] + r[2] / 2f,
                    r[1] + r[3] / 2f, 0xFF8C9DAC, false, 1);
            return;
        }

        // Clamped into range so a stale index or a shrunk list still picks a valid report.
        int i = Math.max(0, Math.min(m.relatos.size() - 1, e.relato));
        ExpedicoesModelo.Relato v = m.relatos.get(i);
        int R = L.retratoRelato;
        int topo = r[1] + (L.compacto ? 14 : 18);
        AlmaArte.retrato(p, tx, v.icone(), r[0] + 8, topo, R, v.raridade(), 0, 1f);

        int cx = r[0] + R + 16, cw = r[2] - R - 24;
        // Title and body are looked up by appending .titulo and .texto to the report's key. The
        // title is capped at 180 px.
        p.texto(p.caber(t.t(v.relato() + ".titulo"), Math.min(cw, 180)), cx, topo, 0xFFE4EDF3, false, 0);

        // texto do relato quebrado em linhas (até 4)
        int ly = topo + (L.compacto ? 9 : 12);
        // Only the first four wrapped lines are drawn, and the rest is dropped.
        List<String> linhas = quebrar(p, t.t(v.relato() + ".texto"), cw);
        for (int k = 0; k < Math.min(4, linhas.size()); k++) {
            p.texto(linhas.get(k), cx, ly + k * L.passoLinha, 0xFF8C9DAC, false, 0);
        }
        int usadas = Math.min(4, linhas.size());
        // The payout line follows the drawn lines but never goes below the panel bottom minus a
        // margin.
        int py = Math.min(r[1] + r[3] - (L.compacto ? 11 : 14),
                ly + usadas * L.passoLinha + (L.compacto ? 2 : 6));
        String pago = t.t("almas.expedicao.ui.pago", v.fragmentos(), milhar(v.tp()));
        p.texto(p.caber(pago, cw - 50), cx, py, 0xFFB9C9FF, false, 0);
        // The cut notice has no room in compact mode.
        if (v.cortado() && !L.compacto)
            p.texto(p.caber(t.t("almas.expedicao.frase.cortado"), cw), cx, py + L.passoLinha + 1, 0xFFEBC568, false, 0);

        // The arrows carry delta ids (-1, 1) and are disabled at the first and last report.
        if (m.relatos.size() > 1) {
            int bx = r[0] + r[2] - 42, ay = r[1] + r[3] - (L.compacto ? 14 : 17);
            botaoTx(p, alvos, "relato:-1", "<", bx, ay, 18, 13, i > 0, false, COR, mx, my);
            botaoTx(p, alvos, "relato:1", ">", bx + 20, ay, 18, 13, i < m.relatos.size() - 1, false, COR, mx, my);
        }
    }

    // ── escolher alma + rota ──────────────────────────────────────────────────

    private static void escolher(Pincel p, Textos t, AlmasTexturas tx, ExpedicoesLayout L, ExpedicoesModelo m,
                                 Estado e, List<Alvo> alvos, int mx, int my) {
        int[] r = L.baixo;
        AlmaArte.painel(p, r, COR);

        int by = r[1] + (L.compacto ? 3 : 5);
        p.texto(t.t("almas.expedicao.ui.escolha_alma"), r[0] + 8, by, COR, false, 0);
        p.texto(t.t("almas.expedicao.ui.escolha_rota"), L.rotas[0], by, COR, false, 0);
        // The back button is sized to its translated text plus padding.
        int vw = p.largura(t.t("almas.ui.voltar")) + 12;
        botaoTx(p, alvos, "voltar", t.t("almas.ui.voltar"), r[0] + r[2] - vw - 4, r[1] + 2, vw, L.compacto ? 11 : 13, true, false, COR, mx, my);

        // grade de almas (paginada)
        int colunas = L.colunasGrade(), linhas = L.linhasGrade(), porPagina = colunas * linhas, Rg = L.retratoGrade;
        // Ceiling division with at least one page: 13 souls at 4×2=8 per page give 2 pages.
        int paginas = Math.max(1, (m.almas.size() + porPagina - 1) / porPagina);
        // Clamped so a stale page still shows souls.
        int pagina = Math.max(0, Math.min(paginas - 1, e.paginaGrade));
        for (int i = 0; i < porPagina; i++) {
            // k is the soul's index in the whole list, and i is its cell on the page.
            int k = pagina * porPagina + i;
            if (k >= m.almas.size()) break;
            ExpedicoesModelo.Livre a = m.almas.get(k);
            // Cells step by portrait size plus a 3 px gap, filling row by row.
            int gx = L.grade[0] + (i % colunas) * (Rg + 3), gy = L.grade[1] + (i / colunas) * (Rg + 3);
            AlmaArte.retrato(p, tx, a.icone(), gx, gy, Rg, a.raridade(), 0, 1f);
            boolean sel = a.id().equals(e.almaEscolhida);
            // The selection ring takes precedence over the hover ring.
            if (sel) p.anel(gx - 1, gy - 1, Rg + 2, Rg + 2, 2, 0xFFEBC568);
            else if (mx >= gx && my >= gy && mx < gx + Rg && my < gy + Rg)
                p.anel(gx - 1, gy - 1, Rg + 2, Rg + 2, 2, 0xFF9DB2FF);
            // Every shown portrait is clickable, including the selected one.
            alvos.add(new Alvo("alma:" + a.id(), gx, gy, Rg, Rg));
        }
        if (paginas > 1) {
            int ay = L.grade[1] + L.grade[3] - 11;
            botaoTx(p, alvos, "gpag:-1", "<", L.grade[0], ay, 16, 11, pagina > 0, false, COR, mx, my);
            botaoTx(p, alvos, "gpag:1", ">", L.grade[0] + 18, ay, 16, 11, pagina < paginas - 1, false, COR, mx, my);
        }

        // alma escolhida
        ExpedicoesModelo.Livre escolhida = null;
        // Looks up the chosen soul by id. It stays null when the id matches no soul, which
        // disables every cost button.
        for (ExpedicoesModelo.Livre a : m.almas) if (a.id().equals(e.almaEscolhida)) escolhida = a;

        // até três rotas em uma coluna; cada uma com info (nome + duração + prévia) em cima
        // e os botões de custo embaixo.
        for (int i = 0; i < Math.min(3, m.rotas.size()); i++) {
            ExpedicoesModelo.Rota rota = m.rotas.get(i);
            int rx = L.rotas[0], ry = L.rotas[1] + i * (L.rotaH + 2), rw = L.rotas[2], rh = L.rotaH;
            p.plate(rx, ry, rw, rh, 3, 0xD0152231);
            String nome = t.t("almas.expedicao.rota." + rota.id());
            String dur = t.t("almas.expedicao.ui.duracao", rota.horas());
            int dw = p.largura(dur);
            p.texto(p.caber(nome, rw - dw - 16), rx + 5, ry + 2, 0xFFE4EDF3, false, 0);
            p.texto(dur, rx + rw - 5, ry + 2, COR, false, 2);
            // botões de custo, ancorados na borda de baixo
            int bh = Math.min(13, rh - 13);
            // Width is split evenly with 2 px gaps: rw=120 with two costs gives (120-10-2)/2=54.
            // Math.max avoids dividing by zero when a route has no costs.
            int bw = (rw - 10 - 2 * (rota.custos().size() - 1)) / Math.max(1, rota.custos().size());
            // The reward preview only fits when the route box is at least 34 px tall.
            if (rh >= 34) {
                // prévia de fragmentos e TP máximos, só quando há altura
                int corPrevia = rota.reduzida() ? 0xFFEBC568 : 0xFF8C9DAC;
                p.texto(p.caber(t.t("almas.expedicao.ui.previa.fragmentos", rota.fragmentosMax()), rw / 2 - 6),
                        rx + 5, ry + 11, corPrevia, false, 0);
                p.texto(p.caber(t.t("almas.expedicao.ui.previa.tp", milhar(rota.tpMax())), rw / 2 - 6),
                        rx + rw - 5, ry + 11, corPrevia, false, 2);
            }
            int by2 = ry + rh - bh - 1;
            for (int c = 0; c < rota.custos().size(); c++) {
                ExpedicoesModelo.Custo custo = rota.custos().get(c);
                // One target per route and currency. This id is what Estado.segurando is compared
                // against.
                String id = "seg:" + rota.id() + ":" + custo.moeda();
                int bx = rx + 5 + c * (bw + 2);
                // Cost buttons stay disabled until a listed soul is chosen.
                botaoTx(p, alvos, id, custo(t, custo), bx, by2, bw, bh, escolhida != null, false, COR, mx, my);
                if (id.equals(e.segurando))
                    p.fill(bx + 2, by2 + bh - 2, bx + 2 + Math.round((bw - 4) * AlmaArte.sat(e.segurandoF)), by2 + bh - 1, 0xFFEBC568);
            }
        }

        // The warning is shown only when the chosen soul is flagged noElo.
        if (escolhida != null && escolhida.noElo()) {
            String s = p.caber(t.t("almas.expedicao.ui.sai_do_elo"), L.grade[2]);
            p.texto(s, L.grade[0], r[1] + r[3] - 11, 0xFFEBC568, false, 0);
        }
    }
}
