/*
 * Paints a double-elimination bracket from a precomputed layout and animates what changed between
 * two readings of it. `transicao` turns one round's results, or the first drop-in when `de` is
 * negative, into an ordered list of moves with a timeline. `desenhar` draws the fixed header
 * labels first. Then, inside a clipped and scrolled viewport, it draws section labels, bands,
 * wires, the centre belt, every match's plates and the travelling ghosts, and finally a scrollbar.
 * `Quadro` carries the per-frame state these painters share, including the active `Transicao`,
 * whose `t` the caller advances.
 */
package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoLinhaTempo;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static painters; the private constructor keeps it from being instantiated.
 */
public final class ChaveDuplaPintor {

    private ChaveDuplaPintor() {}

    /** Um avanço observado (origem → destino). origem=-1 na largada para a
     * 1ª rodada. */
    public record Mov(int origem, int ladoOrig, int destino, int ladoDest,
                      boolean meu, boolean queda, EntradaVista entrada) {}

    /** Transição entre a leitura anterior e a atual (mata-mata). */
    public static final class Transicao {
        /**
         * Round the moves leave from; -1 marks the drop-in into the first upper round.
         */
        public final int de;
        /**
         * Gives each move's progress, pulse, click and loser fade from its index in `movs` and the
         * elapsed time.
         */
        public final TransicaoLinhaTempo linha;
        /**
         * Order matters: a move's index here is the index handed to `linha`, so the list must not
         * be reordered after the timeline is built.
         */
        public final List<Mov> movs;
        /**
         * Advanced by the caller and read by every `linha` query; nothing in this class changes
         * it.
         */
        public long t;   // tempo desde o início

        Transicao(int de, TransicaoLinhaTempo linha, List<Mov> movs) {
            this.de = de; this.linha = linha; this.movs = movs;
        }

        /** Índice do movimento que CHEGA na placa dada (para animar o pouso). */
        int chegaEm(int id, int lado) {
            // The first match wins; -1 means no move lands on that plate, so it keeps showing its
            // real entry.
            for (int k = 0; k < movs.size(); k++)
                if (movs.get(k).destino == id && movs.get(k).ladoDest == lado) return k;
            return -1;
        }

        /** O movimento (sem queda) cuja origem É este confronto. */
        int saiDe(int id) {
            // Moves flagged as drops are skipped, so this finds the winner's advance out of the
            // match; `fios` and `confronto` use it to tell whether that match is mid-animation.
            for (int k = 0; k < movs.size(); k++)
                if (movs.get(k).origem == id && !movs.get(k).queda) return k;
            return -1;
        }
    }

    /**
     * Extrai os avanços da rodada {@code de} (vencedor→destino, perdedor→rebaixe).
     * Ignora entradas vazias e passes.
     */
    public static Transicao transicao(ChaveIndice c, int de, boolean reduzido) {
        // `meu` ends as the index of the last move that belongs to the viewer, or -1, and is
        // passed to the timeline.
        List<Mov> movs = new ArrayList<>();
        int meu = -1;
        // Without a view there is nothing to read, so an empty transition with zero moves is
        // returned.
        if (c.vista == null) return new Transicao(de, TransicaoLinhaTempo.de(0, -1, reduzido), movs);
        if (de < 0) {
            // Entrada na chave: os participantes "largam" para a 1ª rodada.
            for (ConfrontoVista x : c.secao((byte) 0)) {
                // Only round 0 of the upper section is filled by the drop-in.
                if (x.rodadaSecao() != 0) continue;
                for (int lado = 1; lado <= 2; lado++) {
                    EntradaVista e = ChaveIndice.lado(x, lado);
                    if (ChaveIndice.vazia(e)) continue;
                    if (e.eu()) meu = movs.size();
                    // Drop-in moves have origin -1 and origin side 0, which `fios` and `fantasmas`
                    // treat as coming from the belt.
                    movs.add(new Mov(-1, 0, x.id(), lado, e.eu(), false, e));
                }
            }
            return new Transicao(de, TransicaoLinhaTempo.de(movs.size(), meu, reduzido), movs);
        }
        for (ConfrontoVista x : c.vista.confrontos()) {
            // Other rounds and undecided matches (winner 0) produce no moves.
            if (x.rodada() != de || x.vencedor() == 0) continue;
            EntradaVista v = ChaveIndice.vencedor(x);
            EntradaVista l = ChaveIndice.derrotado(x);
            ConfrontoVista dv = c.porId(x.destinoVencedor());
            ConfrontoVista dp = c.porId(x.destinoPerdedor());
            // For example, match 5 decided on side 1, with winner destination 9 and loser
            // destination 14, yields a winner move 5→9 and then a drop move 5→14, each with the
            // side computed by `ladoNoDestino`.
            if (dv != null && v != null && !ChaveIndice.vazia(v)) {
                if (v.eu()) meu = movs.size();
                movs.add(new Mov(x.id(), x.vencedor(), dv.id(),
                        ChaveDuplaLayout.ladoNoDestino(c, x, dv, false), v.eu(), false, v));
            }
            // The loser only moves when its destination exists and the entry is neither empty nor
            // a pass.
            if (dp != null && l != null && !ChaveIndice.vazia(l) && !ChaveIndice.passe(l)) {
                if (l.eu()) meu = movs.size();
                movs.add(new Mov(x.id(), ChaveIndice.perdedor(x), dp.id(),
                        ChaveDuplaLayout.ladoNoDestino(c, x, dp, true), l.eu(), true, l));
            }
        }
        return new Transicao(de, TransicaoLinhaTempo.de(movs.size(), meu, reduzido), movs);
    }

    public static final class Quadro {
        /**
         * Layout that supplies every rectangle, path and label position used below.
         */
        public ChaveDuplaLayout.Resultado L;    // layout calculado
        public ChaveIndice c;
        public Textos tx;
        /**
         * Vertical scroll in pixels; content is shifted up by this amount inside the viewport.
         */
        public int rolagem;
        public long servidorAgora;
        /**
         * Hover key, compared against "faixa" and against "c:<id>:<side>" plate keys.
         */
        public String hover;
        /**
         * When null, all animation-dependent branches fall back to the settled bracket.
         */
        public Transicao anim;                  // null = leitura estática
        /**
         * When set, the tight-pair point marker and the duel seal are not drawn.
         */
        public boolean mundo;
    }

    public static void desenhar(Pincel p, Quadro q) {
        ChaveDuplaLayout.Resultado L = q.L;
        // Drawn before the clip and the scroll shift, so column headers stay put while the bracket
        // scrolls.
        rotulosCabecalho(p, q);                 // fixos (não rolam)

        int[] v = L.viewport;
        // Paint order sets stacking: wires sit under plates, and ghosts come last so they cover
        // everything.
        p.recorte(v[0], v[1], v[2], v[3], () ->
                p.desloca(0, -q.rolagem, () -> {
                    rotulosSecao(p, q);
                    faixas(p, q);
                    fios(p, q);
                    centro(p, q);
                    for (int id : L.ids()) confronto(p, q, q.c.porId(id));
                    if (q.anim != null) fantasmas(p, q);
                }));

        // Example: viewport height 200 and content 500 give a track of 196 and a handle of max(12,
        // 196·200/500) = 78. At scroll 150 of a maximum 300, the handle top is at
        // v[1]+2+round(118·0.5) = v[1]+61. The max(1, …) guards keep both divisions away from
        // zero.
        if (L.rola) { // barra de rolagem vertical
            int total = L.alturaConteudo;
            int vh = v[3];
            int x = v[0] + v[2] + 3;
            int trilho = vh - 4;
            int alca = Math.max(12, trilho * vh / Math.max(1, total));
            int y = v[1] + 2 + Math.round((trilho - alca)
                    * ((float) q.rolagem / Math.max(1, total - vh)));
            p.fill(x, v[1] + 2, x + 2, v[1] + 2 + trilho, Cores.alfa(0xFF2A3E50, 0.6F));
            p.fill(x, y, x + 2, y + alca, Cores.alfa(0xFFE9845C, 0.8F));
        }
    }

    // ------------------------------------------------------------------
    // Cabeçalho / rótulos de seção
    // ------------------------------------------------------------------

    /** Nomeia uma coluna pela rodada na seção superior (0) ou inferior (1). */
    public static String nomeColuna(Textos tx, byte secao, int r, int n) {
        // In the lower section the last round gets the lower-final label; other rounds get a
        // 1-based number.
        if (secao == 1) {
            return r == n - 1 ? tx.t("torneio.chave.col.final_inferior")
                    : tx.t("torneio.chave.col.inferior", r + 1);
        }
        return r == n - 1 ? tx.t("torneio.chave.col.final_superior")
                : TorneioFormato.colunaRodada(tx, r, n);
    }

    private static void rotulosCabecalho(Pincel p, Quadro q) {
        ChaveDuplaLayout.Resultado L = q.L;
        // Round counts per section, used as `n` so `nomeColuna` can recognise each section's last
        // column.
        int U = ChaveDuplaLayout.rodadasDe(q.c, (byte) 0);
        int I = ChaveDuplaLayout.rodadasDe(q.c, (byte) 1);
        for (Map.Entry<String, int[]> e : L.rotulos.entrySet()) {
            String k = e.getKey();
            int[] r = e.getValue();
            String s;
            int cor = 0xFF8C9DAC;
            // The part after the eight-character prefix is the round index, so "col.sup.2" names
            // round 2. Keys that match none of these branches are skipped here and handled in
            // `rotulosSecao`.
            if (k.startsWith("col.sup.")) s = nomeColuna(q.tx, (byte) 0, Integer.parseInt(k.substring(8)), U);
            else if (k.startsWith("col.inf.")) s = nomeColuna(q.tx, (byte) 1, Integer.parseInt(k.substring(8)), I);
            else if (k.equals("col.final")) { s = q.tx.t("torneio.chave.col.grande_final"); cor = 0xFFEBC568; }
            else continue;
            p.texto(p.caber(s, r[2]), r[0] + r[2] / 2f, r[1] + 1, cor, false, 1);
        }
    }

    /**
     * Runs inside the scrolled area, so section titles move with their section, unlike the column
     * headers.
     */
    private static void rotulosSecao(Pincel p, Quadro q) {
        for (Map.Entry<String, int[]> e : q.L.rotulos.entrySet()) {
            int[] r = e.getValue();
            String s = switch (e.getKey()) {
                case "secao.sup" -> q.tx.t("torneio.chave.secao.superior");
                case "secao.inf" -> q.tx.t("torneio.chave.secao.inferior");
                case "reinicio" -> q.tx.t("torneio.chave.col.reinicio");
                default -> null;
            };
            if (s == null) continue;
            boolean reinicio = e.getKey().equals("reinicio");
            if (reinicio) {
                p.texto(p.caber(s, r[2]), r[0] + r[2] / 2f, r[1] + 1,
                        Cores.alfa(0xFFEBC568, 0.85F), false, 1);
            } else {
                // The plate fits the text plus 10 px of padding, capped at the label width. The
                // rest of the width gets a 1 px rule at mid-height, starting 3 px after the plate.
                int w = Math.min(r[2], p.largura(s) + 10);
                p.plate(r[0], r[1], w, r[3], 3,
                        e.getKey().equals("secao.inf") ? 0xC02A1416 : 0xC0162838);
                p.texto(p.caber(s, w - 8), r[0] + 5, r[1] + 2,
                        e.getKey().equals("secao.inf") ? 0xFFE58A80 : 0xFF94CFE2, false, 0);
                p.fill(r[0] + w + 3, r[1] + r[3] / 2, r[0] + r[2],
                        r[1] + r[3] / 2 + 1, Cores.alfa(0xFF2A3E50, 0.7F));
            }
        }
    }

    private static void faixas(Pincel p, Quadro q) {
        for (int[] f : new int[][]{q.L.faixaSup, q.L.faixaInf}) {
            if (f == null) continue;
            // Both bands share the single "faixa" hover key, so hovering one highlights both.
            boolean hv = "faixa".equals(q.hover);
            p.plate(f[0], f[1], f[2], f[3], 3, hv ? 0xFF1A2A38 : 0xFF101B27);
            p.anel(f[0], f[1], f[2], f[3], 3, Cores.alfa(hv ? 0xFFE9845C : 0xFF2A3E50, hv ? 0.8F : 1F));
            // glifo central (duas diagonais em escada)
            int cx = f[0] + f[2] / 2, my = f[1] + f[3] / 2;
            // Each pass sets one pixel on each diagonal. The upper one steps down from (cx-1,
            // my-3) and the lower one steps up from (cx-1, my+3), and both meet at (cx+2, my),
            // forming a right-pointing chevron.
            for (int j = 0; j < 4; j++) {
                p.fill(cx - 1 + j, my - 3 + j, cx + j, my - 2 + j, 0xFF8C9DAC);
                p.fill(cx - 1 + j, my + 3 - j, cx + j, my + 4 - j, 0xFF8C9DAC);
            }
        }
    }

    // ------------------------------------------------------------------
    // Fios
    // ------------------------------------------------------------------

    private static void fios(Pincel p, Quadro q) {
        ChaveDuplaLayout.Resultado L = q.L;
        // Caminhos dos vencedores e dos "MEUS", desenhados por cima da ossatura.
        List<float[][]> vencedores = new ArrayList<>();
        List<float[][]> meus = new ArrayList<>();
        for (int id : L.ids()) {
            ConfrontoVista c = q.c.porId(id);
            if (c == null) continue;
            ConfrontoVista d = q.c.porId(c.destinoVencedor());
            // Wires are drawn only toward destinations the layout currently shows.
            if (d == null || !L.visivel(d.id())) continue;
            int ld = ChaveDuplaLayout.ladoNoDestino(q.c, c, d, false);
            // A winner path that changes section, other than into section 2, counts as crossing.
            boolean cruza = c.secao() != d.secao() && d.secao() != 2;
            for (int lado = 1; lado <= 2; lado++) {
                float[][] cam = L.caminho(id, lado, d.id(), ld);
                if (cam == null) continue;
                // Crossing wires and wires leaving section 2 are drawn dashed only and never get a
                // winner highlight.
                if (cruza || c.secao() == 2) { // figurativo (cruza / Final GF)
                    tracejado(p, cam, Cores.alfa(0xFFEBC568, 0.5F));
                    continue;
                }
                ChavePintor.linhaCaminho(p, cam, 1, 0xFF2A3E50, 1F); // ossatura
                // While a match's winner move is animating, its static highlight is held back; the
                // growing line drawn below stands in for it.
                boolean animando = q.anim != null && q.anim.saiDe(id) >= 0;
                if (c.vencedor() != lado || animando) continue;
                // The viewer's winning paths are collected apart and drawn last, thicker and in
                // gold.
                if (ChaveIndice.lado(c, lado).eu()) meus.add(cam); else vencedores.add(cam);
            }
        }
        for (float[][] cam : vencedores)
            ChavePintor.linhaCaminho(p, cam, 1, Cores.alfa(0xFF94CFE2, 0.75F), 1F);
        for (float[][] cam : meus)
            ChavePintor.linhaCaminho(p, cam, 2, 0xFFEBC568, 1F);

        // Movimentos em curso: o fio avança junto com o fantasma.
        if (q.anim != null) for (int k = 0; k < q.anim.movs.size(); k++) {
            Mov m = q.anim.movs.get(k);
            if (m.origem < 0 || m.queda) continue; // largada e queda têm animação própria
            float[][] cam = L.caminho(m.origem, m.ladoOrig, m.destino, m.ladoDest);
            if (cam == null) continue;
            // `u` is the fraction of the path drawn so far; moves that have not started are
            // skipped.
            float u = q.anim.linha.avanco(k, q.anim.t);
            if (u <= 0) continue;
            ChavePintor.linhaCaminho(p, cam, m.meu ? 2 : 1,
                    Cores.alfa(m.meu ? 0xFFEBC568 : 0xFF94CFE2, 0.9F), u);
        }
    }

    /** Tracejado discreto ao longo do caminho (figurativo). */
    private static void tracejado(Pincel p, float[][] cam, int cor) {
        // A 3.5 px dash starts every 7 px of path length; a 20 px path gets dashes at 0–3.5,
        // 7–10.5 and 14–17.5. A zero-length path draws nothing.
        float total = ChavePintor.comprimento(cam);
        for (float d = 0; d < total; d += 7) {
            float[][] t = ChavePintor.trecho(cam, d / total, Math.min(total, d + 3.5F) / total);
            for (int s = 0; s + 1 < t.length; s++)
                ChavePintor.linhaCaminho(p, new float[][]{t[s], t[s + 1]}, 1, cor, 1F);
        }
    }

    // ------------------------------------------------------------------
    // Centro: cinturão e campeão
    // ------------------------------------------------------------------

    private static void centro(Pincel p, Quadro q) {
        ChaveDuplaLayout.Resultado L = q.L;
        EntradaVista campeao = q.c.campeao();
        // With a champion the belt is fully lit; otherwise the brightness swings between 0.35 and
        // 0.60 as a sine of time over 900 ms.
        float brilho = campeao != null ? 1F : 0.35F + 0.25F * (float)
                (0.5 + 0.5 * Math.sin(p.agoraMs() / 900.0));
        // A layout width of 0 means there is no belt to draw.
        if (L.cinturao[2] > 0)
            ArteTorneio.cinturao(p, L.cinturao[0], L.cinturao[1], L.cinturao[2], brilho);
        int[] lg = L.legenda;
        // A champion gets a centred name plate; without one, the belt caption is shown only when
        // the belt itself is drawn.
        if (campeao != null && !ChaveIndice.vazia(campeao)) {
            String s = p.caber(q.tx.t("torneio.chave.campeao", campeao.nome()), lg[2] - 8);
            int w = Math.min(lg[2], p.largura(s) + 12);
            int x = lg[0] + (lg[2] - w) / 2;
            p.plate(x, lg[1], w, lg[3], 3, campeao.eu() ? 0xFF2E2A1C : 0xFF2A2414);
            p.texto(s, lg[0] + lg[2] / 2f, lg[1] + 1, 0xFFEBC568, true, 1);
        } else if (L.cinturao[2] > 0) {
            p.texto(p.caber(q.tx.t("torneio.chave.cinturao"), lg[2]), lg[0] + lg[2] / 2f,
                    lg[1] + 1, Cores.alfa(0xFFEBC568, 0.85F), false, 1);
        }
    }

    // ------------------------------------------------------------------
    // Placas + selos (+ proveniência "Perdedor de")
    // ------------------------------------------------------------------

    private static void confronto(Pincel p, Quadro q, ConfrontoVista cf) {
        if (cf == null) return;
        ChaveDuplaLayout.Resultado L = q.L;
        // Matches in rounds after `de` are not revealed yet during the animation: they are never
        // shown as live and get no seal.
        boolean nova = q.anim != null && cf.rodada() > q.anim.de;
        // State 2 is what this painter treats as live, which drives the pulse and the seal.
        boolean vivo = cf.estado() == 2 && !nova;
        float pulsoVivo = vivo ? (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2)) : 0;
        // Only the round receiving the moves, `de`+1, gets the landing pulse.
        float pulsoNovo = q.anim != null && cf.rodada() == q.anim.de + 1 ? q.anim.linha.pulso(q.anim.t) : 0;

        for (int lado = 1; lado <= 2; lado++) {
            int[] b = L.placa(cf.id(), lado);
            if (b == null) continue;
            EntradaVista e = ChaveIndice.lado(cf, lado);
            int chega = q.anim == null ? -1 : q.anim.chegaEm(cf.id(), lado);
            // While the chip heading here is still travelling (progress below 1), the plate shows
            // an undefined entry instead of the name.
            if (chega >= 0 && q.anim.linha.avanco(chega, q.anim.t) < 1F)
                e = EntradaVista.A_DEFINIR; // chip viaja: placa ainda sem nome
            float corte = -1F;
            // The losing side of a decided match gets a fade value while that match's winner move
            // is animating; otherwise it stays at -1.
            if (cf.vencedor() != 0 && cf.vencedor() != lado && q.anim != null) {
                int k = q.anim.saiDe(cf.id());
                if (k >= 0) corte = q.anim.linha.perdedor(k, q.anim.t);
            }
            float clique = chega >= 0 ? q.anim.linha.clique(chega, q.anim.t) : 0;
            String id = "c:" + cf.id() + ":" + lado;
            int[] outra = L.placa(cf.id(), lado == 1 ? 2 : 1);
            // True when the gap between the two plates is under 9 px. For example, tops at 100 and
            // 120 with height 14 leave 20-14 = 6.
            boolean semVao = outra != null && Math.abs(outra[1] - b[1]) - b[3] < 9;
            // The point marker goes only on side 1 of a live, tightly paired match outside world
            // mode.
            boolean pontoS = vivo && lado == 1 && semVao && !q.mundo;
            ChavePintor.desenharPlaca(p, q.tx, e, cf, lado, b,
                    new ChavePintor.Estilo(id.equals(q.hover), L.pw >= 88, q.mundo, vivo,
                            pulsoVivo, corte, clique, pontoS, vazio(q, cf, lado)));
            // Empty entries get no landing glow.
            if (pulsoNovo > 0.01F && !ChaveIndice.vazia(e)) // "pouso": glow decaindo
                p.anel(b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, 4,
                        Cores.alfa(0xFFE9845C, 0.85F * pulsoNovo));
        }
        // Selo de duelo (entre as placas), fora do mundo e só para confrontos
        // já revelados.
        if (!q.mundo && !nova) ChavePintor.selo(p, q.tx, cf,
                L.placa(cf.id(), 1), L.placa(cf.id(), 2), q.servidorAgora, vivo, pulsoVivo,
                q.hover != null && q.hover.startsWith("c:" + cf.id() + ":"));
    }

    /** "Perdedor de {id}" para um lado da seção inferior que recebe o perdedor
     * desse confronto. */
    private static String vazio(Quadro q, ConfrontoVista cf, int lado) {
        // Only lower-section plates can show where their entry comes from.
        if (cf.secao() != 1 || q.c.vista == null) return null;
        // Takes the first match whose loser lands on this side; null when none does.
        for (ConfrontoVista o : q.c.vista.confrontos())
            if (o.destinoPerdedor() == cf.id()
                    && ChaveDuplaLayout.ladoNoDestino(q.c, o, cf, true) == lado)
                return q.tx.t("torneio.chave.perdedor_de", o.id());
        return null;
    }

    // ------------------------------------------------------------------
    // Fantasmas viajando
    // ------------------------------------------------------------------

    private static void fantasmas(Pincel p, Quadro q) {
        ChaveDuplaLayout.Resultado L = q.L;
        Transicao a = q.anim;
        for (int k = 0; k < a.movs.size(); k++) {
            Mov m = a.movs.get(k);
            float u = a.linha.avanco(k, a.t);
            // Only in-flight moves are drawn; before launch and after landing the plates
            // themselves show the entry.
            if (u <= 0 || u >= 1) continue; // antes de largar / após pousar
            int[] dst = L.placa(m.destino, m.ladoDest);
            if (dst == null) continue;
            float ex = dst[0] + dst[2] / 2f, ey = dst[1] + dst[3] / 2f;
            // Drop-in moves have no source plate.
            int[] src = m.origem < 0 ? null : L.placa(m.origem, m.ladoOrig);
            float cx, cy;
            // Reduced mode keeps the ghost at the destination and only fades it in, using `u` as
            // the alpha below.
            if (a.linha.reduzido) {
                cx = ex; cy = ey; // modo reduzido: só esmaece no destino
            } else if (src != null && !m.queda) {
                // Segue o traçado do fio.
                float[][] cam = L.caminho(m.origem, m.ladoOrig, m.destino, m.ladoDest);
                if (cam == null) { cx = ex; cy = ey; }
                else {
                    // The path is padded with the source plate's centre x at the path's first y,
                    // and the destination centre x at its last y, so the ghost starts and ends
                    // over the plates.
                    float[][] tudo = new float[cam.length + 2][];
                    tudo[0] = new float[]{src[0] + src[2] / 2f, cam[0][1]};
                    System.arraycopy(cam, 0, tudo, 1, cam.length);
                    tudo[tudo.length - 1] = new float[]{ex, cam[cam.length - 1][1]};
                    float[] pt = ChavePintor.ponto(tudo, u);
                    cx = pt[0]; cy = pt[1];
                }
            } else { // largada (do cinturão) ou queda (arco curto para baixo)
                // With no source rectangle the ghost starts at the belt centre.
                float sx = src == null ? L.cinturao[0] + L.cinturao[2] / 2f : src[0] + src[2] / 2f;
                float sy = src == null ? L.cinturao[1] + L.cinturao[3] / 2f : src[1] + src[3] / 2f;
                cx = sx + (ex - sx) * u;
                // The arc offset is largest at u = 0.5: an 18 px lift for drop-ins, and a 10 px
                // dip for drops.
                cy = sy + (ey - sy) * u - (float) Math.sin(u * Math.PI) * (m.queda ? -10 : 18);
            }
            // Encolhe no meio do trajeto e volta ao tamanho no pouso.
            float esc = a.linha.reduzido ? 1F : 0.62F + 0.38F * (float)
                    Math.abs(Math.cos(u * Math.PI));
            int w = Math.round(dst[2] * esc), h = dst[3];
            int x = Math.round(cx - w / 2f), y = Math.round(cy - h / 2f);
            // The viewer's colour takes precedence over the drop colour.
            int cor = m.meu ? 0xFFEBC568 : m.queda ? 0xFFE58A80 : 0xFF94CFE2;
            p.comAlfa(a.linha.reduzido ? u : 1F, () -> {
                p.halo(cx, cy, w * 0.7F, h * 1.6F, cor, 0.5F);
                p.plate(x, y, w, h, 3, m.meu ? 0xFF2E2A1C : m.queda ? 0xFF2A1416 : 0xFF1F3547);
                p.anel(x, y, w, h, 3, Cores.alfa(cor, 0.95F));
                p.texto(p.caber(m.entrada.nome(), w - 8), cx, ArteTorneio.ty(y, h),
                        m.meu ? Cores.clarear(0xFFEBC568, 0.2F) : 0xFFE4EDF3, false, 1);
            });
        }
    }
}
