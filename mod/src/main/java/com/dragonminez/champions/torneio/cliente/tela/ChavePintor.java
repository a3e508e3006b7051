/*
 * Draws a tournament bracket screen: round labels, strips for collapsed rounds, connector wires,
 * participant plates, state seals, the central belt with the champion, and an animated move from
 * one round to the next. `transicao` builds a Transicao once from a ChaveIndice, listing every
 * entrant that moves into a next-round slot, or every first-round entrant when starting from the
 * belt. Its `t` is read but never written here, so its owner must advance it, and its
 * TransicaoLinhaTempo turns `t` into progress per move. For each frame the caller fills a Quadro
 * and calls `desenhar`, which draws labels unclipped, then strips, wires, centre, plates and ghost
 * plates inside the clipped, scrolled viewport in that order, so later layers cover earlier ones.
 * `banda` and `cartao` are standalone helpers for a title band and a result card.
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

/** Desenha a tela da chave: rotulos, fios, placas, selos, transicao e campeao. */
public final class ChavePintor {

    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private ChavePintor() {}

    /**
     * One entrant travelling from slot (rOrig, iOrig, ladoOrig) to slot (rDest, iDest, ladoDest);
     * rOrig is -1 for moves out of the belt, sides are 1 or 2, and meu marks the local player's
     * entry.
     */
    public record Mov(int rOrig, int iOrig, int ladoOrig, int rDest, int iDest, int ladoDest, boolean meu, EntradaVista entrada) {}

    /**
     * One round-to-round animation: its moves plus the timeline that gives each move its progress.
     */
    public static final class Transicao {
        public final int de;
        public final int para;
        public final TransicaoLinhaTempo linha;
        public final List<Mov> movs;
        /**
         * Current time fed to the timeline; nothing in this class changes it.
         */
        public long t;

        public Transicao(int de, int para, TransicaoLinhaTempo linha, List<Mov> movs) {
            this.de = de;
            this.para = para;
            this.linha = linha;
            this.movs = movs;
        }

        /** Indice do movimento que chega em (r,i,lado), ou -1. */
        int chegaEm(int r, int i, int lado) {
            // Linear scan that returns the first match; it runs once per plate per frame, so cost
            // grows with the number of moves.
            for (int k = 0; k < movs.size(); k++) {
                Mov m = movs.get(k);
                if (m.rDest == r && m.iDest == i && m.ladoDest == lado) return k;
            }
            return -1;
        }

        /** Indice do movimento que sai de (r,i), ou -1. */
        int saiDe(int r, int i) {
            // Side is not compared because a match sends only its winner forward, so at most one
            // move of each match is expected here.
            for (int k = 0; k < movs.size(); k++) {
                Mov m = movs.get(k);
                if (m.rOrig == r && m.iOrig == i) return k;
            }
            return -1;
        }
    }

    /** Constroi a transicao entre duas rodadas. {@code de < 0} = chave inicial. */
    public static Transicao transicao(ChaveIndice c, int de, int para, boolean reduzido) {
        // Moves are appended in bracket order, so a move's index k is also its index in the
        // timeline.
        List<Mov> movs = new ArrayList<>();
        // Index of the player's own move in movs, or -1 when the player does not move; the
        // timeline receives it to treat that move specially.
        int meu = -1;
        // Initial bracket: each non-empty first-round slot gets a move from the belt (rOrig -1) to
        // itself.
        if (de < 0) {
            for (int i = 0; i < c.partidas(0); i++) {
                for (int lado = 1; lado <= 2; lado++) {
                    EntradaVista e = c.lado(0, i, lado);
                    if (ChaveIndice.vazia(e)) continue;
                    // Read before the add, so the index equals the position the new move will
                    // take.
                    if (e.eu()) meu = movs.size();
                    movs.add(new Mov(-1, 0, 0, 0, i, lado, e.eu(), e));
                }
            }
        } else {
            for (int i = 0; i < c.partidas(de); i++) {
                ConfrontoVista cf = c.em(de, i);
                // Skips missing or undecided matches (winner 0) and the last round, which has no
                // next round to move into.
                if (cf == null || cf.vencedor() == 0 || de + 1 >= c.rodadas) continue;
                EntradaVista v = ChaveIndice.vencedor(cf);
                if (v == null || ChaveIndice.vazia(v)) continue;
                if (v.eu()) meu = movs.size();
                // Match i feeds match i/2 of the next round, even i on side 1 and odd on side 2;
                // for example match 5 goes to match 2, side 2. The destination is always de + 1,
                // whatever `para` holds.
                movs.add(new Mov(de, i, cf.vencedor(), de + 1, i / 2, (i % 2) == 0 ? 1 : 2, v.eu(), v));
            }
        }
        return new Transicao(de, para, TransicaoLinhaTempo.de(movs.size(), meu, reduzido), movs);
    }

    /** Contexto de desenho de um quadro: geometria + estado + animacao. */
    public static final class Quadro {
        /**
         * Layout for this frame; every position and visibility test comes from it.
         */
        public ChaveLayout.Resultado L;
        public ChaveIndice c;
        public Textos tx;
        public int rolagem;
        /**
         * Server clock in ms, compared with a match's call time to show the countdown.
         */
        public long servidorAgora;
        /** Id do que esta sob o cursor. */
        public String hover;
        /**
         * Running transition, or null; while set it hides finished trails, delays names and limits
         * live states.
         */
        public Transicao anim;
        /**
         * World mode hides seals, the running energy and the live dot.
         */
        public boolean mundo;
        /** Desenha a coluna de rotulos. */
        public boolean rotulos = true;
    }

    /**
     * Labels go first and outside the clip, so they stay fixed while the bracket scrolls under
     * them.
     */
    public static void desenhar(Pincel p, Quadro q) {
        ChaveLayout.Resultado L = q.L;
        if (q.rotulos) rotulos(p, q);
        int[] v = L.viewport;
        // Clip to the viewport, then shift up by the scroll amount so all bracket layers scroll
        // together.
        p.recorte(v[0], v[1], v[2], v[3], () -> p.desloca(0, -q.rolagem, () -> {
            faixas(p, q);
            fios(p, q);
            centro(p, q);
            // As placas ficam por cima dos fios.
            for (int r = L.r0; r < L.R; r++) {
                // Matches in round r: with R = 4, round 0 has 8, round 1 has 4 and the final has
                // 1.
                int n = 1 << (L.R - 1 - r);
                for (int i = 0; i < n; i++) if (L.visivel(r, i)) confronto(p, q, r, i);
            }
            // Ghost plates are drawn last so moving names pass over the plates.
            if (q.anim != null) fantasmas(p, q);
        }));
        // The scrollbar sits outside the clip, to the right of the viewport.
        if (L.rola) barraRolagem(p, q);
    }

    // --- geometria ---------------------------------------------------------

    private static void rotulos(Pincel p, Quadro q) {
        ChaveLayout.Resultado L = q.L;
        // First round still open; its labels are highlighted.
        int atual = q.c.primeiraAberta();
        for (int r = L.r0; r < L.R; r++) {
            // Every round but the last asks for two label positions and the last for one; a null
            // position is skipped.
            for (int m = 0; m < (r == L.R - 1 ? 1 : 2); m++) {
                int[] rr = L.rotuloColuna(r, m);
                if (rr == null) continue;
                String s = TorneioFormato.colunaRodada(q.tx, r, L.R);
                // Final is gold, the current open round orange, every other round grey.
                int cor = r == L.R - 1 ? 0xFFEBC568 : (r == atual ? 0xFFE9845C : 0xFF8C9DAC);
                p.texto(p.caber(s, rr[2]), rr[0] + rr[2] / 2f, rr[1] + 1, cor, false, 1);
            }
        }
    }

    private static void faixas(Pincel p, Quadro q) {
        ChaveLayout.Resultado L = q.L;
        // Either strip can be null; both share the same hover state.
        for (int[] f : new int[][] {L.faixaEsq, L.faixaDir}) {
            if (f == null) continue;
            // A hover id of "faixa" highlights both strips at once.
            boolean hv = "faixa".equals(q.hover);
            p.plate(f[0], f[1], f[2], f[3], 3, hv ? 0xFF1A2A38 : 0xFF101B27);
            p.anel(f[0], f[1], f[2], f[3], 3, Cores.alfa(hv ? 0xFFE9845C : 0xFF2A3E50, hv ? 0.8f : 1f));

            // Uma marca por rodada recolhida.
            int cx = f[0] + f[2] / 2;
            // One diamond per collapsed round r < r0, stacked 8 px apart from 6 px below the top.
            for (int r = 0; r < L.r0; r++) p.losango(cx - 2, f[1] + 6 + r * 8, 5, Cores.alfa(0xFF8C9DAC, 0.8f));

            // Chevron: dois V deitados, um a frente do outro, apontando para fora.
            int my = f[1] + f[3] / 2;
            // Identity comparison against the left strip picks the mirrored direction.
            boolean esquerda = (f == L.faixaEsq);
            for (int k = 0; k < 2; k++) {
                // Second V is offset 3 px from the first, away from or toward the centre depending
                // on the side.
                int ax = cx - 2 + (esquerda ? k * 3 : -k * 3);
                // Cada braco do V tem 4 px na diagonal.
                for (int j = 0; j < 4; j++) {
                    // Each j paints one pixel on the upper arm and one on the lower; at j = 3 both
                    // reach row my, joining the arms.
                    int xx = esquerda ? ax + j - 1 : ax - j + 1;
                    p.fill(xx, my - 3 + j, xx + 1, my - 2 + j, 0xFF8C9DAC);
                    p.fill(xx, my + 3 - j, xx + 1, my + 4 - j, 0xFF8C9DAC);
                }
            }
        }
    }

    /**
     * Grey base wires first, then highlighted trails on top, then animated trails growing over
     * both.
     */
    private static void fios(Pincel p, Quadro q) {
        ChaveLayout.Resultado L = q.L;
        ChaveIndice c = q.c;
        // Winner trails are collected and drawn after every base wire so no grey wire covers them.
        List<float[][]> vencedores = new ArrayList<>();
        List<float[][]> meus = new ArrayList<>();
        // Holds at most one path; if several slots qualify, the last one found is used.
        final float[][][] energia = {null};

        // Stops before the final, which has no outgoing wire.
        for (int r = L.r0; r < L.R - 1; r++) {
            int n = 1 << (L.R - 1 - r);
            for (int i = 0; i < n; i++) {
                if (!L.visivel(r, i)) continue;
                ConfrontoVista cf = c.em(r, i);
                for (int lado = 1; lado <= 2; lado++) {
                    float[][] cam = L.caminho(r, i, lado);
                    if (cam == null) continue;
                    linhaCaminho(p, cam, 1, 0xFF2A3E50, 1f);

                    boolean ganhou = cf != null && cf.vencedor() == lado;
                    // Vencedor que ainda esta saindo na animacao fica com o trilho dela.
                    boolean animando = q.anim != null && q.anim.saiDe(r, i) >= 0;
                    EntradaVista e = c.lado(r, i, lado);
                    if (ganhou && !animando) {
                        if (e.eu()) meus.add(cam); else vencedores.add(cam);
                    }
                    // Trilho do jogador ate a partida ainda aberta.
                    if (q.anim == null && e.eu()
                            && cf != null && cf.vencedor() == 0 && !ChaveIndice.vazia(c.lado(r, i, lado))) {
                        energia[0] = cam;
                    }
                }
            }
        }

        // Recolhidas: liga a borda da faixa ate a placa.
        if (L.recolhidas && L.r0 < L.R - 1) {
            int n = 1 << (L.R - 1 - L.r0);
            for (int i = 0; i < n; i++) {
                if (!L.visivel(L.r0, i)) continue;
                // Only layout mode 0 sends the second half to the right strip; other modes always
                // use the left one.
                boolean direita = L.modo == 0 && L.metade(L.r0, i) == 1;
                int[] f = direita ? L.faixaDir : L.faixaEsq;
                if (f == null) continue;
                for (int lado = 1; lado <= 2; lado++) {
                    int[] pl = L.placa(L.r0, i, lado);
                    if (pl == null) continue;
                    int y = Math.round(L.cy(L.r0, i, lado));
                    // On the right the line runs from the plate's right edge to the strip's left
                    // edge; on the left, from the strip's right edge to the plate.
                    int x0 = direita ? pl[0] + pl[2] : f[0] + f[2];
                    int x1 = direita ? f[0] : pl[0];
                    // Nothing is drawn when plate and strip touch or overlap.
                    if (x1 > x0) p.fill(x0, y, x1, y + 1, Cores.alfa(0xFF2A3E50, 0.7f));
                }
            }
        }

        // Ordem de desenho = ordem de prioridade: o trilho do jogador fica por cima.
        for (float[][] cam : vencedores) linhaCaminho(p, cam, 1, Cores.alfa(0xFF94CFE2, 0.75f), 1f);
        for (float[][] cam : meus) linhaCaminho(p, cam, 2, 0xFFEBC568, 1f);
        if (energia[0] != null) {
            linhaCaminho(p, energia[0], 2, Cores.alfa(0xFFEBC568, 0.55f), 1f);
            // The running dashes animate on the wall clock and are skipped in world mode.
            if (!q.mundo) energiaCorrendo(p, energia[0], p.agoraMs());
        }

        // Trilhos da animacao, crescendo ate a fracao atual.
        if (q.anim != null) {
            Transicao a = q.anim;
            for (int k = 0; k < a.movs.size(); k++) {
                Mov m = a.movs.get(k);
                // Moves out of the belt have no wire path; their ghosts fly instead.
                if (m.rOrig < 0) continue;
                float[][] cam = L.caminho(m.rOrig, m.iOrig, m.ladoOrig);
                if (cam == null) continue;
                // Progress 0..1 of move k at the current time; moves not yet started are skipped.
                float u = a.linha.avanco(k, a.t);
                if (u <= 0f) continue;
                int cor = m.meu ? 0xFFEBC568 : 0xFF94CFE2;
                linhaCaminho(p, cam, m.meu ? 2 : 1, Cores.alfa(cor, 0.9f), u);
                // The halo marks the head of the trail only while it is still growing.
                if (u > 0f && u < 1f) {
                    float[] pt = ponto(cam, u);
                    p.halo(pt[0], pt[1], 10, 10, cor, 0.5f);
                }
            }
        }
    }

    /** Desenha o trilho ate a fracao {@code u} do comprimento. */
    static void linhaCaminho(Pincel p, float[][] cam, int esp, int cor, float u) {
        // Length uses |dx| + |dy|, which is exact for the axis-aligned segments these paths use.
        float total = comprimento(cam);
        float alvo = total * Math.max(0f, Math.min(1f, u));
        float feito = 0;
        // Walks segments until the drawn length reaches the target, cutting the last one short.
        // Example: segments 10 and 20 long, u = 0.5 gives target 15, so the first is drawn whole
        // and the second to k = 5/20 = 0.25.
        for (int s = 0; s + 1 < cam.length && feito < alvo; s++) {
            float[] a = cam[s];
            float[] b = cam[s + 1];
            float len = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            // A zero-length segment uses k = 1 and is drawn as a single point.
            float k = len <= 0 ? 1 : Math.min(1f, (alvo - feito) / len);
            float bx = a[0] + (b[0] - a[0]) * k;
            float by = a[1] + (b[1] - a[1]) * k;
            segmento(p, a[0], a[1], bx, by, esp, cor);
            feito += len;
        }
    }

    /**
     * Thickness is split around the centre line: esp 1 gives 0 above and 1 below, esp 2 gives 1
     * and 1.
     */
    private static void segmento(Pincel p, float ax, float ay, float bx, float by, int esp, int cor) {
        int h0 = esp / 2;
        int h1 = esp - h0;
        // Segments with equal y are horizontal; any other segment is drawn vertically at ax, so
        // only axis-aligned input comes out right.
        if (Math.abs(ay - by) < 0.01f) {
            int y = Math.round(ay);
            int x0 = Math.round(Math.min(ax, bx));
            int x1 = Math.round(Math.max(ax, bx));
            // At least 1 px wide; thicker lines gain one extra pixel at the end so the end column
            // is covered.
            p.fill(x0, y - h0, Math.max(x0 + 1, x1 + (esp > 1 ? 1 : 0)), y + h1, cor);
        } else {
            int x = Math.round(ax);
            int y0 = Math.round(Math.min(ay, by));
            int y1 = Math.round(Math.max(ay, by));
            p.fill(x - h0, y0, x + h1, Math.max(y0 + 1, y1 + 1), cor);
        }
    }

    /**
     * Sum of |dx| + |dy| over consecutive points; 0 for a path of fewer than two points.
     */
    static float comprimento(float[][] cam) {
        float t = 0;
        for (int s = 0; s + 1 < cam.length; s++)
            t += Math.abs(cam[s + 1][0] - cam[s][0]) + Math.abs(cam[s + 1][1] - cam[s][1]);
        return t;
    }

    /**
     * Point at fraction u of the length, interpolated inside the first segment whose end reaches
     * the target.
     */
    static float[] ponto(float[][] cam, float u) {
        float total = comprimento(cam);
        float alvo = total * Math.max(0f, Math.min(1f, u));
        float feito = 0;
        for (int s = 0; s + 1 < cam.length; s++) {
            float[] a = cam[s];
            float[] b = cam[s + 1];
            float len = Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]);
            if (feito + len >= alvo) {
                float k = len <= 0 ? 0 : (alvo - feito) / len;
                return new float[] {a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k};
            }
            feito += len;
        }
        // Fallback when float rounding leaves the target past the last segment; a copy is returned
        // so callers cannot change the path.
        return cam[cam.length - 1].clone();
    }

    /**
     * Dashes 6 units long every 13 units slide along the path, one spacing every 1200 ms.
     */
    private static void energiaCorrendo(Pincel p, float[][] cam, long agora) {
        float total = comprimento(cam);
        // Paths of length 1 or less are too short for dashes and halo.
        if (total <= 1) return;
        float fase = (agora % 1200) / 1200f * 13f;
        // Starts one spacing before zero so a dash can enter from the start. Example: agora % 1200
        // = 600 gives fase 6.5, so dashes start at -6.5, 6.5, 19.5 and so on; the first is skipped
        // because its end (-0.5) is not past its clamped start (0).
        for (float d = fase - 13; d < total; d += 13) {
            float a = Math.max(0, d) / total;
            float b = Math.min(total, d + 6) / total;
            if (b <= a) continue;
            float[][] parte = trecho(cam, a, b);
            for (int s = 0; s + 1 < parte.length; s++) {
                segmento(p, parte[s][0], parte[s][1], parte[s + 1][0], parte[s + 1][1], 2,
                        Cores.clarear(0xFFEBC568, 0.35f));
            }
        }
        float[] ponta = ponto(cam, 1f);
        // Sine pulse with a period of 2π·260 ms, about 1.6 s, driving the halo at the end of the
        // path.
        float pulso = 0.5f + 0.5f * (float) Math.sin(agora / 260.0);
        p.halo(ponta[0], ponta[1], 7, 7, 0xFFEBC568, 0.25f + 0.25f * pulso);
    }

    /** Recorte do caminho entre duas fracoes, como polilinha. */
    static float[][] trecho(float[][] cam, float a, float b) {
        java.util.List<float[]> out = new java.util.ArrayList<>();
        out.add(ponto(cam, a));
        float total = comprimento(cam);
        float feito = 0;
        for (int s = 0; s + 1 < cam.length; s++) {
            feito += Math.abs(cam[s + 1][0] - cam[s][0]) + Math.abs(cam[s + 1][1] - cam[s][1]);
            // A zero-length path gives fraction 1, so no interior vertex is added.
            float f = total <= 0 ? 1 : feito / total;
            if (f <= a || f >= b) continue;
            out.add(cam[s + 1].clone());
        }
        out.add(ponto(cam, b));
        return out.toArray(new float[0][]);
    }

    private static void centro(Pincel p, Quadro q) {
        ChaveLayout.Resultado L = q.L;
        int[] cb = L.cinturao;
        EntradaVista campeao = q.c.campeao();
        // Full brightness once there is a champion; otherwise it breathes between 0.35 and 0.6
        // every 900·2π ms.
        float brilho = campeao != null ? 1f : 0.35f + 0.25f * (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 900.0));
        ArteTorneio.cinturao(p, cb[0], cb[1], cb[2], brilho);

        int[] lg = L.legenda;
        // The champion plate fits the text plus 12 px, capped at the legend width and centred in
        // it.
        if (campeao != null && !ChaveIndice.vazia(campeao)) {
            String s = p.caber(q.tx.t("torneio.chave.campeao", campeao.nome()), lg[2] - 8);
            int w = Math.min(lg[2], p.largura(s) + 12);
            int x = lg[0] + (lg[2] - w) / 2;
            p.plate(x, lg[1], w, lg[3], 3, campeao.eu() ? 0xFF2E2A1C : 0xFF2A2414);
            p.texto(s, lg[0] + lg[2] / 2f, lg[1] + 1, 0xFFEBC568, true, 1);
        } else {
            p.texto(p.caber(q.tx.t("torneio.chave.cinturao"), lg[2]),
                    lg[0] + lg[2] / 2f, lg[1] + 1, Cores.alfa(0xFFEBC568, 0.85f), false, 1);
        }
    }

    // --- confronto ---------------------------------------------------------

    private static void confronto(Pincel p, Quadro q, int r, int i) {
        ChaveLayout.Resultado L = q.L;
        ConfrontoVista cf = q.c.em(r, i);
        // State 2 is treated as live.
        boolean vivo = cf != null && cf.estado() == 2
                // O ao vivo so vale nas rodadas que a animacao ainda nao alcancou.
                && (q.anim == null || r < q.anim.para);
        // Live pulse from 0 to 1, one cycle every 1400 ms.
        float pulsoVivo = vivo ? (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2)) : 0f;

        // Pulso da placa que recebeu alguem neste avanco.
        float pulsoNovo = 0f;
        // Only plates in the round the animation is filling get the arrival ring.
        if (q.anim != null && r == q.anim.para) pulsoNovo = q.anim.linha.pulso(q.anim.t);

        for (int lado = 1; lado <= 2; lado++) {
            int[] b = L.placa(r, i, lado);
            if (b == null) continue;
            placa(p, q, r, i, lado, b, cf, vivo, pulsoVivo);

            // The ring goes only on slots that already hold an entrant.
            if (pulsoNovo > 0.01f && !ChaveIndice.vazia(q.c.lado(r, i, lado))) {
                p.anel(b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, 4,
                        Cores.alfa(0xFFE9845C, 0.85f * pulsoNovo));
            }
        }

        // Selo de estado entre as placas; nao aparece no modo mundo.
        if (q.mundo || cf == null) return;
        // Seals wait until the animation has passed this round.
        if (q.anim != null && r >= q.anim.para) return;

        // O selo reage ao hover de qualquer placa do confronto.
        boolean hv = q.hover != null && q.hover.startsWith("p:" + r + ":" + i + ":");
        selo(p, q.tx, cf, L.placa(r, i, 1), L.placa(r, i, 2), q.servidorAgora, vivo, pulsoVivo, hv);
    }

    /** Selo de estado no vao entre as duas placas do confronto. */
    public static void selo(Pincel p, Textos tx, ConfrontoVista cf, int[] a, int[] b,
                            long servidorAgora, boolean vivo, float pulsoVivo) {
        // Same seal without hover.
        selo(p, tx, cf, a, b, servidorAgora, vivo, pulsoVivo, false);
    }

    public static void selo(Pincel p, Textos tx, ConfrontoVista cf, int[] a, int[] b,
                            long servidorAgora, boolean vivo, float pulsoVivo, boolean hover) {
        // Nothing is drawn unless the match and both plate rectangles exist.
        if (cf == null || a == null || b == null) return;
        String selo = null;
        int corSelo = 0xFF8C9DAC;
        boolean fundo = false;
        if (vivo) {
            // The round shown is at least 1.
            String aoVivo = tx.t("torneio.chave.ao_vivo", Math.max(1, cf.roundAtual()));
            // Com hover mostra "assistir"; sem ele, "ao vivo".
            String assistir = tx.t("torneio.chave.assistir");
            // Com vao de ao menos 9 px o selo vira uma barra com fundo.
            int vao = b[1] - (a[1] + a[3]);
            if (vao >= 9) {
                // The width fits the longer of the two texts, so the band keeps its size when
                // hover switches the text.
                int w = Math.min(a[2], Math.max(p.largura(aoVivo), p.largura(assistir)) + 16);
                int x = a[0] + (a[2] - w) / 2;
                // Centred in the gap: a 13 px gap puts the band 2 px below plate a.
                int y = a[1] + a[3] + (vao - 9) / 2;
                p.plate(x, y, w, 9, 2, hover ? 0xFF3A1A1C : 0xFF2A1416);
                if (hover) {
                    p.anel(x, y, w, 9, 2, Cores.alfa(0xFFE58A80, 0.9f));
                    // Triangulo de play: quad com o ultimo vertice repetido.
                    int cy = y + 4;
                    p.quad(x + 3, cy - 3, x + 7, cy, x + 3, cy + 3, x + 3, cy + 3, 0xFFE58A80);
                    p.texto(p.caber(assistir, w - 12), x + 10, y + 1, 0xFFE58A80, false, 0);
                } else {
                    p.losango(x + 3, y + 2, 5, Cores.alfa(0xFFE58A80, 0.25f + 0.75f * pulsoVivo));
                    p.texto(p.caber(aoVivo, w - 12), x + 10, y + 1, 0xFFE58A80, false, 0);
                }
                return;
            }
            selo = aoVivo;
            corSelo = 0xFFE58A80;
            fundo = true;
        } else if (cf.estado() == 1 && cf.chamadaMs() > servidorAgora) {
            selo = tx.t("torneio.chave.proxima",
                    TorneioFormato.duracao(tx, cf.chamadaMs() - servidorAgora));
        }
        // No live state and no countdown means no seal.
        if (selo == null) return;
        int vao = b[1] - (a[1] + a[3]);
        if (vao < 9) return;
        // Plain text seals need only 4 px of margin; the result never exceeds the plate width.
        int w = Math.min(a[2], p.largura(selo) + (fundo ? 16 : 4));
        int x = a[0] + (a[2] - w) / 2;
        int y = a[1] + a[3] + (vao - 9) / 2;
        if (fundo) {
            p.plate(x, y, w, 9, 2, 0xFF2A1416);
            int dot = Cores.alfa(0xFFE58A80, 0.25f + 0.75f * pulsoVivo);
            p.losango(x + 3, y + 2, 5, dot);
            p.texto(p.caber(selo, w - 12), x + 10, y + 1, corSelo, false, 0);
        } else {
            p.texto(p.caber(selo, a[2]), a[0] + a[2] / 2f, y + 1, corSelo, false, 1);
        }
    }

    /**
     * Works out animation-dependent styling for one plate, then delegates to desenharPlaca.
     */
    private static void placa(Pincel p, Quadro q, int r, int i, int lado, int[] b,
                              ConfrontoVista cf, boolean vivo, float pulsoVivo) {
        ChaveLayout.Resultado L = q.L;
        EntradaVista e = q.c.lado(r, i, lado);
        // Enquanto o nome ainda viaja ate esta vaga, ela aparece vazia.
        String id = "p:" + r + ":" + i + ":" + lado;
        int chega = q.anim == null ? -1 : q.anim.chegaEm(r, i, lado);
        // While the incoming move has not reached 1, the slot is drawn empty so the name seems to
        // arrive with the ghost.
        if (chega >= 0 && q.anim.linha.avanco(chega, q.anim.t) < 1f) {
            e = EntradaVista.A_DEFINIR;
        }

        // -1 means no animated value, leaving desenharPlaca to derive the fade from the result.
        float corte = -1f;
        int venc = cf == null ? 0 : cf.vencedor();
        if (venc != 0 && venc != lado && q.anim != null) {
            int k = q.anim.saiDe(r, i);
            // For the losing side during the winner's move, the timeline gives how faded the loser
            // is.
            if (k >= 0) corte = q.anim.linha.perdedor(k, q.anim.t);
        }
        // Arrival glow strength for the slot that receives a move, 0 otherwise.
        float clique = chega >= 0 ? q.anim.linha.clique(chega, q.anim.t) : 0f;

        // The live dot goes on side 1 of the first visible round only, when the layout has no
        // first-round seal and not in world mode.
        boolean ponto = vivo && lado == 1 && r == L.r0 && !L.seloPrimeira && !q.mundo;
        desenharPlaca(p, q.tx, e, cf, lado, b,
                new Estilo(id.equals(q.hover), L.semente, q.mundo, vivo, pulsoVivo, corte, clique, ponto, null));
    }

    /** Como desenhar esta placa. */
    public record Estilo(boolean hover, boolean semente, boolean mundo, boolean vivo,
                         float pulsoVivo, float corte, float clique, boolean pontoVivo,
                         String vazio) {
        /** Placa em repouso, sem o que a cerca. */
        public static final Estilo SIMPLES = new Estilo(false, false, false, false, 0f, -1f, 0f, false, null);
    }

    /** Desenha uma placa de participante. */
    public static void desenharPlaca(Pincel p, Textos tx, EntradaVista e, ConfrontoVista cf,
                                     int lado, int[] b, Estilo s) {
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];
        // Cantos cortados proporcionais a altura.
        int cut = Math.min(4, h / 3);

        // Empty slot: translucent plate with a dashed outline, no score.
        if (ChaveIndice.vazia(e)) {
            p.plate(x, y, w, h, cut, 0x60101B27);
            p.anelTracejado(x, y, w, h, Cores.alfa(0xFF5C6E7E, 0.8f));
            String v = s.vazio() != null ? s.vazio() : tx.t("torneio.chave.a_definir");
            // Text only outside world mode and on plates at least 50 px wide.
            if (!s.mundo() && w >= 50) {
                // Texto vazio proprio que nao cabe: tenta em escala 0.75 antes de cortar.
                if (s.vazio() != null && p.largura(v) > w - 10
                        && p.largura(v) * 0.75f <= w - 10) {
                    p.textoEscala(v, x + 6, y + (h - 6) / 2f, 0.75f, 0xFF5C6E7E, false, 0);
                } else {
                    p.texto(p.caber(v, w - 10), x + 6, ArteTorneio.ty(y, h), 0xFF5C6E7E, false, 0);
                }
            }
            // Vaga vazia sob o mouse recebe so o contorno.
            if (s.hover()) p.anel(x, y, w, h, cut, Cores.alfa(0xFFE9845C, 0.6f));
            return;
        }
        // A bye gets a dark plate with its label and no score.
        if (ChaveIndice.passe(e)) {
            p.plate(x, y, w, h, cut, 0xFF0D151E);
            p.texto(p.caber(tx.t("torneio.chave.passe"), w - 10), x + 6,
                    ArteTorneio.ty(y, h), 0xFF5C6E7E, false, 0);
            return;
        }

        int venc = cf == null ? 0 : cf.vencedor();
        boolean perdeu = venc != 0 && venc != lado;
        boolean ganhou = venc == lado;
        // corte >= 0 vem da animacao; sem ela, o perdedor fica todo apagado.
        float corte = s.corte() >= 0f ? s.corte() : (perdeu ? 1f : 0f);

        int fundo;
        if (e.eu()) fundo = 0xFF2E2A1C;
        else if (ganhou) fundo = 0xFF1F3547;
        else fundo = 0xFF16283A;
        // Background moves toward the dark plate colour as corte goes from 0 to 1.
        if (corte > 0f) fundo = Cores.mix(fundo, 0xFF0D151E, corte);

        p.plate(x, y, w, h, cut, fundo);
        if (e.eu()) p.anel(x, y, w, h, cut, Cores.alfa(0xFFEBC568, perdeu ? 0.45f : 0.95f));
        if (s.vivo()) p.anel(x - 1, y - 1, w + 2, h + 2, cut + 1, Cores.alfa(0xFFE58A80, 0.35f + 0.5f * s.pulsoVivo()));
        // Hover e so cor de borda.
        if (s.hover()) p.anel(x, y, w, h, cut, Cores.alfa(0xFFE9845C, 0.9f));

        // Brilho de chegada, que decai com a animacao.
        if (s.clique() > 0f) p.luz(x, y, x + w, y + h, Cores.alfa(e.eu() ? 0xFFEBC568 : 0xFF94CFE2, 0.45f * s.clique()));

        // Text colours fade toward grey with the same corte.
        int texto = Cores.mix(0xFFE4EDF3, 0xFF5C6E7E, corte);
        int mudo = Cores.mix(0xFF8C9DAC, 0xFF5C6E7E, corte);
        int ty = ArteTorneio.ty(y, h);
        int lx = x + 5;
        // The seed prefix reserves at least 16 px so names line up across plates.
        if (s.semente() && e.semente() > 0) {
            String sd = "#" + e.semente();
            p.texto(sd, lx, ty, Cores.mix(0xFF5C6E7E, 0xFF8C9DAC, 0.4f), false, 0);
            lx += Math.max(16, p.largura(sd) + 4);
        }

        int corPlacar = texto;
        String placar;
        // Reason code 4 shows the wo text on the loser in place of a score.
        if (cf != null && cf.motivo() == 4 && perdeu) {
            placar = tx.t("torneio.chave.wo");
            corPlacar = Cores.mix(0xFFE58A80, 0xFF5C6E7E, 0.3f);
        } else if (cf == null || (cf.estado() != 3
                && !s.vivo() && venc == 0)) {
            placar = "\u2013";
        } else {
            placar = String.valueOf(lado == 1 ? cf.placarA() : cf.placarB());
        }
        // O placar de quem nao venceu fica esmaecido.
        if (venc != 0 && !ganhou) corPlacar = Cores.mix(corPlacar, 0xFF5C6E7E, 0.6f);

        int pw = p.largura(placar);
        p.texto(placar, x + w - 5, ty, ganhou ? 0xFFE4EDF3 : corPlacar, ganhou, 2);

        // The name ends 8 px before the right-aligned score; the live dot takes 9 px more.
        int fimNome = x + w - 8 - pw;
        if (s.pontoVivo()) {
            p.losango(fimNome - 6, y + (h - 5) / 2, 5,
                    Cores.alfa(0xFFE58A80, 0.3f + 0.7f * s.pulsoVivo()));
            fimNome -= 9;
        }

        String nome = e.nome();
        String cla = e.clanTag() == null || e.clanTag().isEmpty() ? "" : " [" + e.clanTag() + "]";
        int livre = fimNome - lx;
        // The clan tag appears only when name and tag fit together; otherwise the name is cut to
        // the free space alone.
        if (cla.isEmpty() || p.largura(nome + cla) > livre) {
            p.texto(p.caber(nome, livre), lx, ty, e.eu() && !perdeu ? Cores.clarear(0xFFEBC568, 0.2f) : texto, false, 0);
        } else {
            p.texto(nome, lx, ty, e.eu() && !perdeu ? Cores.clarear(0xFFEBC568, 0.2f) : texto, false, 0);
            p.texto(cla, lx + p.largura(nome), ty, mudo, false, 0);
        }

        // Risco diagonal sobre o perdedor, crescendo com o corte.
        if (corte > 0.01f) {
            float u = Math.min(1f, corte * 1.4f);
            p.linha(x + 3, y + h - 3, x + 3 + (w - 9) * u, y + h - 3 - (h - 6) * u,
                    1.2f, Cores.alfa(0xFFE58A80, 0.6f));
        }
    }

    /** Placa fantasma deslizando da origem para o destino, encolhendo no meio. */
    private static void fantasmas(Pincel p, Quadro q) {
        // Only moves strictly between start and end get a ghost; finished ones are already shown
        // in their slot.
        ChaveLayout.Resultado L = q.L;
        Transicao a = q.anim;
        for (int k = 0; k < a.movs.size(); k++) {
            Mov m = a.movs.get(k);
            float u = a.linha.avanco(k, a.t);
            if (u <= 0f || u >= 1f) continue;
            int[] dst = L.placa(m.rDest, m.iDest, m.ladoDest);
            if (dst == null) continue;

            float cx, cy;
            // Reduced mode skips travel: the ghost sits on the destination and fades in with u.
            if (a.linha.reduzido) {
                cx = dst[0] + dst[2] / 2f;
                cy = dst[1] + dst[3] / 2f;
            } else if (m.rOrig < 0) {
                // Saida do cinturao, em arco.
                int[] cb = L.cinturao;
                float sx = cb[0] + cb[2] / 2f;
                float sy = cb[1] + cb[3] / 2f;
                float ex = dst[0] + dst[2] / 2f;
                float ey = dst[1] + dst[3] / 2f;
                cx = sx + (ex - sx) * u;
                cy = sy + (ey - sy) * u - (float) Math.sin(u * Math.PI) * 18f;
            } else {
                float[][] cam = L.caminho(m.rOrig, m.iOrig, m.ladoOrig);
                if (cam == null) continue;
                // O percurso parte do centro da placa de origem e termina no centro da de destino.
                int[] src = L.placa(m.rOrig, m.iOrig, m.ladoOrig);
                // The wire path is extended at both ends to the centres of the source and
                // destination plates, keeping its end heights, and the ghost is placed along it.
                float[][] tudo = new float[cam.length + 2][];
                tudo[0] = new float[] {src[0] + src[2] / 2f, cam[0][1]};
                System.arraycopy(cam, 0, tudo, 1, cam.length);
                tudo[tudo.length - 1] = new float[] {dst[0] + dst[2] / 2f, cam[cam.length - 1][1]};
                float[] pt = ponto(tudo, u);
                cx = pt[0];
                cy = pt[1];
            }

            // "Giro de carta": a placa encurta e abre de volta para a largura cheia.
            float esc = a.linha.reduzido ? 1f : 0.62f + 0.38f * (float) Math.abs(Math.cos(u * Math.PI));
            int w = Math.round(dst[2] * esc);
            int h = dst[3];
            int x = Math.round(cx - w / 2f);
            int y = Math.round(cy - h / 2f);
            int cor = m.meu ? 0xFFEBC568 : 0xFF94CFE2;
            float alfa = a.linha.reduzido ? u : 1f;

            // Final copies for use inside the lambda.
            int xf = x;
            int yf = y;
            p.comAlfa(alfa, () -> {
                p.halo(cx, cy, w * 0.7f, h * 1.6f, cor, 0.55f);
                p.plate(xf, yf, w, h, 3, m.meu ? 0xFF2E2A1C : 0xFF1F3547);
                p.anel(xf, yf, w, h, 3, Cores.alfa(cor, 0.95f));
                p.texto(p.caber(m.entrada.nome(), w - 8), cx, ArteTorneio.ty(yf, h),
                        m.meu ? Cores.clarear(0xFFEBC568, 0.2f) : 0xFFE4EDF3, false, 1);
            });
        }
    }

    /**
     * Thumb size and position are proportional to how much of the content is visible and how far
     * it is scrolled.
     */
    private static void barraRolagem(Pincel p, Quadro q) {
        int[] v = q.L.viewport;
        int total = q.L.alturaConteudo;
        int vh = v[3];
        // No bar when the content fits.
        if (total <= vh) return;
        int x = v[0] + v[2] + 3;
        int trilho = vh - 4;
        // Example: vh 100 and total 400 give track 96 and thumb 24; scroll 150 of a maximum 300
        // puts the thumb 36 px down.
        int alca = Math.max(12, trilho * vh / total);
        int y = v[1] + 2 + Math.round((trilho - alca) * ((float) q.rolagem / Math.max(1, total - vh)));
        p.fill(x, v[1] + 2, x + 2, v[1] + 2 + trilho, Cores.alfa(0xFF2A3E50, 0.6f));
        p.fill(x, y, x + 2, y + alca, Cores.alfa(0xFFE9845C, 0.8f));
    }

    // --- banda e resultado -------------------------------------------------

    public static void banda(Pincel p, int[] r, String velho, String novo,
                             float sai, float entra, boolean reduzido,
                             String esquerda, String direita) {
        // Band that cross-fades an old title out and a new one in, with optional side texts.
        int x = r[0], y = r[1], w = r[2], h = r[3];
        p.plate(x, y, w, h, 4, 0xC00A121B);
        p.fill(x + 4, y + h - 1, x + w - 4, y + h, Cores.alfa(0xFFE9845C, 0.45f));

        // Escala do titulo conforme a altura da banda.
        float esc = h >= 18 ? 1.5f : 1.25f;
        p.recorte(x, y, w, h, () -> {
            // The old title fades out as `sai` goes to 1, sliding left and up unless reduced.
            if (velho != null && sai < 1f) {
                float k = reduzido ? 0f : sai;
                int tw = p.larguraTitulo(velho, esc);
                p.titulo(velho, x + (w - tw) / 2f - k * w * 0.35f,
                        y + (h - 8f * esc) / 2f - k * h * 1.2f, esc,
                        0xFFFFF7EC, 1f - sai, 0xE9845C);
            }
            // The new title fades in as `entra` goes to 1, arriving from the right and below
            // unless reduced.
            if (novo != null && entra > 0f) {
                float k = reduzido ? 0f : (1f - entra);
                int tw = p.larguraTitulo(novo, esc);
                p.titulo(novo, x + (w - tw) / 2f + k * w * 0.35f,
                        y + (h - 8f * esc) / 2f + k * h * 1.2f, esc,
                        0xFFFFF7EC, entra, 0xE9845C);
            }

            // Faixa que atravessa da esquerda para a direita enquanto um titulo
            // sai e o outro entra.
            if (!reduzido && sai > 0f && entra < 1f) {
                // The streak position follows the mean of both progress values, crossing from x -
                // h to x + w + h.
                float u = (sai + entra) / 2f;
                float cx = x - h + (w + 2 * h) * u;
                p.quad(cx - 6, y + h, cx, y, cx + 10, y, cx + 4, y + h, Cores.alfa(0xFFE9845C, 0.35f));
                p.quad(cx + 6, y + h, cx + 12, y, cx + 14, y, cx + 8, y + h, Cores.alfa(0xFFF2D6, 0.45f));
            }
        });

        // Side texts are each limited to a quarter of the band width.
        if (esquerda != null && !esquerda.isEmpty()) {
            p.texto(p.caber(esquerda, w / 4), x + 8, ArteTorneio.ty(y, h), 0xFF8C9DAC, false, 0);
        }
        if (direita != null && !direita.isEmpty()) {
            p.texto(p.caber(direita, w / 4), x + w - 8, ArteTorneio.ty(y, h), 0xFF8C9DAC, false, 2);
        }
    }

    /**
     * Cartao de resultado centrado em {@code cx}, entrando de baixo conforme {@code a}.
     *
     * @return {@code {x, y, larg, alt}}, ou null quando ainda invisivel.
     */
    public static int[] cartao(Pincel p, float cx, int y, String titulo, String linha, float a) {
        // Near-zero visibility draws nothing and returns null.
        if (a <= 0.01f) return null;
        // Card width fits the wider of the two texts plus 28 px; height is fixed at 30.
        int w = Math.max(p.largura(titulo), p.largura(linha)) + 28;
        int h = 30;
        int x = Math.round(cx - w / 2f);
        // The card rises 8 px into place as `a` goes from 0 to 1.
        int dy = Math.round((1f - a) * 8);
        p.comAlfa(a, () -> {
            p.plate(x, y + dy, w, h, 5, 0xF0101B27);
            p.anel(x, y + dy, w, h, 5, Cores.alfa(0xFFEBC568, 0.7f));
            p.fill(x + 5, y + dy, x + Math.min(w - 5, 40), y + dy + 2, 0xFFEBC568);
            p.texto(titulo, cx, y + dy + 5, 0xFFEBC568, true, 1);
            p.texto(linha, cx, y + dy + 17, 0xFFE4EDF3, false, 1);
        });
        // The rectangle includes the current slide offset, so it matches where the card was drawn.
        return new int[] {x, y + dy, w, h};
    }
}
