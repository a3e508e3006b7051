/*
 * Paints the Swiss-round batteries through a Pincel from a Quadro that pairs the battery list with
 * a BateriasLayout.Resultado whose cartoes share its indices. desenhar clips to the viewport and
 * shifts by the scroll. It then draws the belt, every card with its rows, and, when a Transicao is
 * set, ghost names flying to the decisive card, with the scrollbar drawn last. transicao matches
 * entries of round de against rows of the decisive battery. Its Transicao.t is advanced by the
 * caller, and cartao and fantasmas read progress from its timeline so that each destination row
 * stays dashed until its ghost lands.
 */
package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.anim.TransicaoLinhaTempo;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Desenho das BATERIAS do suico pelo Pincel: cartoes com destaque do proprio jogador,
// estado ao vivo, CINTURAO e DECISIVA a parte. As TRANSICOES (voo de nomes da rodada
// anterior para a decisiva) seguem TransicaoLinhaTempo.
public final class BateriasPintor {

    /**
     * Static helpers only; never instantiated.
     */
    private BateriasPintor() {
    }

    /**
     * origem is a battery index, linha a row in that battery, destino a row in the decisive
     * battery, and meu marks the player's own entry.
     */
    public record Mov(int origem, int linha, int destino, boolean meu, EntradaVista entrada) {
    }

    /** Voo das linhas da rodada anterior para a decisiva. */
    public static final class Transicao {
        /**
         * Round the names fly from; cards with a later rodada count as new and pulse through the
         * timeline instead of the live ring.
         */
        public final int de;
        public final TransicaoLinhaTempo linha;
        public final List<Mov> movs;
        /**
         * Time fed to the timeline queries; nothing here changes it, so the caller must advance it
         * each frame.
         */
        public long t;

        Transicao(int de, TransicaoLinhaTempo linha, List<Mov> movs) {
            this.de = de;
            this.linha = linha;
            this.movs = movs;
        }

        /**
         * Linear search for the first move landing on decisive row destino, or -1; the returned k
         * is the index given to avanco and clique, so the order of movs is the timeline order.
         */
        int chega(int destino) {
            for (int k = 0; k < movs.size(); k++) {
                if (movs.get(k).destino == destino) {
                    return k;
                }
            }
            return -1;
        }
    }

    // ---- Dados ----

    public static List<BateriaVista> baterias(ChaveIndice c) {
        // A missing index or view yields an empty list, so nothing is drawn.
        return c == null || c.vista == null ? List.of() : c.vista.baterias();
    }

    /**
     * Only the first battery flagged decisive counts; -1 when there is none.
     */
    public static int decisiva(List<BateriaVista> bs) {
        for (int i = 0; i < bs.size(); i++) {
            if (bs.get(i).decisiva()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Monta o voo das linhas das baterias da rodada {@code de} para a decisiva atual.
     * <p>Associa por UUID (ou pelo nome, quando nao ha UUID); entradas vazias nao se associam.
     */
    public static Transicao transicao(ChaveIndice c, int de, boolean reduzido) {
        List<BateriaVista> bs = baterias(c);
        int d = decisiva(bs);
        List<Mov> movs = new ArrayList<>();
        // Index inside movs of the player's move, taken just before the add; stays -1 if the
        // player does not fly.
        int meu = -1;
        // Without a decisive battery or with a negative round, movs stays empty and the timeline
        // is built for zero moves.
        if (d >= 0 && de >= 0) {
            List<BateriaVista.BateriaLinha> alvo = bs.get(d).linhas();
            for (int b = 0; b < bs.size(); b++) {
                if (b == d) {
                    continue; // a propria decisiva nao voa
                }
                BateriaVista x = bs.get(b);
                // Moves are collected in battery order, then row order, only from batteries of
                // round de.
                if (x.rodada() != de) {
                    continue;
                }
                for (int k = 0; k < x.linhas().size(); k++) {
                    EntradaVista e = x.linhas().get(k).entrada();
                    int dest = indice(alvo, e);
                    // Entries absent from the decisive card do not fly at all.
                    if (dest >= 0) {
                        if (e.eu()) {
                            meu = movs.size();
                        }
                        movs.add(new Mov(b, k, dest, e.eu(), e));
                    }
                }
            }
        }
        return new Transicao(de, TransicaoLinhaTempo.de(movs.size(), meu, reduzido), movs);
    }

    private static int indice(List<BateriaVista.BateriaLinha> ls, EntradaVista e) {
        if (ChaveIndice.vazia(e)) {
            return -1; // entrada vazia nunca se associa
        }
        for (int i = 0; i < ls.size(); i++) {
            EntradaVista o = ls.get(i).entrada();
            if (ChaveIndice.vazia(o)) {
                continue; // vaga vazia nao bate contra nada
            }
            // UUID versus name is chosen from the target row alone: when both halves of its UUID
            // are zero, names are compared instead.
            boolean uuid = o.uuid().getMostSignificantBits() != 0L || o.uuid().getLeastSignificantBits() != 0L;
            if (uuid ? o.uuid().equals(e.uuid()) : o.nome().equals(e.nome())) {
                return i;
            }
        }
        return -1;
    }

    // ---- Pintura ----

    public static final class Quadro {
        /**
         * Must come from BateriasLayout.calcular over this same list; a null card means that
         * battery is skipped.
         */
        public BateriasLayout.Resultado L;
        public List<BateriaVista> baterias = List.of();
        public Textos tx;
        /**
         * Subtracted from every y inside the viewport; the scrollbar maps it against
         * alturaConteudo minus the viewport height.
         */
        public int rolagem;
        /**
         * Compared with chamadaMs to build the countdown in estado.
         */
        public long servidorAgora;
        /**
         * A card is hovered when this equals "b:" followed by its index.
         */
        public String hover;
        /**
         * When true, live cards never swap their badge for the watch label.
         */
        public boolean mundo;
        /**
         * Null means no transition: no ghosts, no new-card pulse, no dashed rows.
         */
        public Transicao anim;
    }

    /**
     * The belt is drawn before the cards and the ghosts after them, so flights pass over cards;
     * the scrollbar sits outside the shifted block so it does not scroll.
     */
    public static void desenhar(Pincel p, Quadro q) {
        BateriasLayout.Resultado L = q.L;
        int[] v = L.viewport;
        p.recorte(v[0], v[1], v[2], v[3], () -> p.desloca(0, -q.rolagem, () -> {
            int d = decisiva(q.baterias);
            if (L.cinturao != null) {
                // Brilho cheio so com a decisiva encerrada; senao pulsa pelo relogio.
                boolean fim = d >= 0 && q.baterias.get(d).estado() == 3;
                // While the decisive battery is not finished the glow swings between 0.35 and 0.6,
                // one cycle every 2π·900 ms, about 5.7 s.
                float brilho = fim ? 1f : 0.35f + 0.25f * (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 900.0));
                ArteTorneio.cinturao(p, L.cinturao[0], L.cinturao[1], L.cinturao[2], brilho);
            }
            // Bounded by both sizes, so a layout built for fewer batteries cannot index past its
            // cards.
            for (int b = 0; b < q.baterias.size() && b < L.cartoes.length; b++) {
                if (L.cartoes[b] == null) {
                    continue; // bateria sem cartao
                }
                cartao(p, q, b);
            }
            if (q.anim != null) {
                fantasmas(p, q);
            }
        }));
        if (L.rola) {
            int total = L.alturaConteudo;
            int vh = v[3];
            int x = v[0] + v[2] - 3;
            int trilho = vh - 4;
            // Handle height is proportional, at least 12px: viewport 270, content 540, track 266
            // gives 266*270/540 = 133.
            int alca = Math.max(12, trilho * vh / Math.max(1, total));
            // Scroll fraction over the maximum scroll places the handle: rolagem 135 of 270 gives
            // 133*0.5, rounded to 67px below the track top.
            int y = v[1] + 2 + Math.round((trilho - alca) * ((float) q.rolagem / Math.max(1, total - vh)));
            p.fill(x, v[1] + 2, x + 2, v[1] + 2 + trilho, Cores.alfa(0xFF2A3E50, 0.6f));
            p.fill(x, y, x + 2, y + alca, Cores.alfa(0xFFE9845C, 0.8f));
        }
    }

    /** Texto de estado do cabecalho do cartao. */
    public static String estado(Textos tx, BateriaVista b, long agora) {
        // State 2 is live and 3 finished; otherwise a countdown while the call time is still
        // ahead, then waiting.
        if (b.estado() == 2) {
            return tx.t("torneio.grupos.ao_vivo");
        }
        if (b.estado() == 3) {
            return tx.t("torneio.baterias.encerrada");
        }
        if (b.chamadaMs() > agora) {
            return tx.t("torneio.chave.proxima", TorneioFormato.duracao(tx, b.chamadaMs() - agora));
        }
        return tx.t("torneio.baterias.aguardando");
    }

    /** Titulo do cartao da bateria. */
    public static String titulo(Textos tx, BateriaVista b) {
        // indice is zero-based, so the first battery is shown as 1.
        return b.decisiva() ? tx.t("torneio.baterias.decisiva") : tx.t("torneio.baterias.bateria", b.indice() + 1);
    }

    private static void cartao(Pincel p, Quadro q, int b) {
        BateriasLayout.Resultado L = q.L;
        BateriaVista bv = q.baterias.get(b);
        int[] c = L.cartoes[b];
        boolean dec = bv.decisiva();
        boolean vivo = bv.estado() == 2;
        boolean hv = ("b:" + b).equals(q.hover);
        boolean nova = q.anim != null && bv.rodada() > q.anim.de;
        // pulso da bateria ao vivo (periodo de 1,4s).
        float pulso = vivo ? (float) (0.5 + 0.5 * Math.sin(p.agoraMs() / 1400.0 * Math.PI * 2)) : 0f;

        int r = 4;
        p.plate(c[0], c[1], c[2], c[3], r, dec ? 0xF21E1A10 : Cores.alfa(0xFF101B27, 0.96f));
        p.anel(c[0], c[1], c[2], c[3], r, dec ? Cores.alfa(0xFFEBC568, 0.85f) : Cores.alfa(0xFF2A3E50, 0.9f));
        // A new card gets the timeline pulse at the same spot, so the live ring is left out to
        // avoid two rings.
        if (vivo && !nova) {
            p.anel(c[0] - 1, c[1] - 1, c[2] + 2, c[3] + 2, r + 1, Cores.alfa(0xFFE58A80, 0.35f + 0.5f * pulso));
        }
        if (hv) {
            p.anel(c[0], c[1], c[2], c[3], r, Cores.alfa(0xFFE9845C, 0.9f));
        }
        if (q.anim != null && nova) {
            float pn = q.anim.linha.pulso(q.anim.t);
            if (pn > 0.01f) {
                p.anel(c[0] - 1, c[1] - 1, c[2] + 2, c[3] + 2, r + 1, Cores.alfa(0xFFE9845C, 0.85f * pn));
            }
        }
        // Titulo + estado.
        int th = BateriasLayout.TITULO;
        p.fill(c[0] + 4, c[1], c[0] + c[2], c[1] + th, dec ? 0xFF2A2414 : 0xFF13202C);
        p.fill(c[0] + 4, c[1], c[0] + Math.min(c[2] - 4, 34), c[1] + 2, dec ? 0xFFEBC568 : 0xFFE9845C);
        // Hovering a live card outside mundo swaps its state text for the watch label.
        String est = hv && vivo && !q.mundo ? q.tx.t("torneio.chave.assistir") : estado(q.tx, bv, q.servidorAgora);
        // A live badge reserves the wider of its two labels so it keeps its size on hover, plus
        // 14px for the diamond; never more than half the card.
        int ew = Math.min(c[2] / 2,
                (vivo && !q.mundo
                        ? Math.max(p.largura(q.tx.t("torneio.grupos.ao_vivo")), p.largura(q.tx.t("torneio.chave.assistir")))
                        : p.largura(est)) + (vivo ? 14 : 2));
        int ty = ArteTorneio.ty(c[1], th);
        if (vivo) {
            int ex = c[0] + c[2] - ew - 3;
            p.plate(ex, c[1] + 2, ew, th - 3, 2, hv ? 0xFF3A1A1C : 0xFF2A1416);
            p.losango(ex + 3, c[1] + 2 + (th - 3 - 5) / 2, 5, Cores.alfa(0xFFE58A80, 0.25f + 0.75f * pulso));
            p.texto(p.caber(est, ew - 11), ex + 10, ty, 0xFFE58A80, false, 0);
        } else {
            p.texto(p.caber(est, ew), c[0] + c[2] - 4, ty, 0xFF8C9DAC, false, 2);
        }
        // The title gets what the badge leaves, minus 14px of margins.
        p.texto(p.caber(titulo(q.tx, bv).toUpperCase(Locale.ROOT), c[2] - ew - 14), c[0] + 6, ty,
                dec ? 0xFFEBC568 : 0xFFE4EDF3, true, 0);

        List<BateriaVista.BateriaLinha> ls = bv.linhas();
        // An empty battery shows one placeholder in row 0, the row that altura always reserves.
        if (ls.isEmpty()) {
            int[] r0 = L.linha(b, 0);
            p.texto(q.tx.t("torneio.chave.a_definir"), r0[0] + r0[2] / 2f, ArteTorneio.ty(r0[1], r0[3]),
                    0xFF5C6E7E, false, 1);
            return;
        }
        for (int k = 0; k < ls.size(); k++) {
            int[] r0 = L.linha(b, k);
            // Only decisive rows receive flights; chega maps row k to its move index.
            int chega = q.anim != null && dec ? q.anim.chega(k) : -1;
            // Until avanco reaches 1 the ghost from fantasmas stands in for the row, so only a
            // dashed outline marks where it lands.
            if (chega >= 0 && q.anim.linha.avanco(chega, q.anim.t) < 1f) {
                // Ainda voando: o alvo aparece tracejado no destino (avanco>=1 mostra a real).
                p.anelTracejado(r0[0] + 1, r0[1] + 1, r0[2] - 2, r0[3] - 2, Cores.alfa(0xFF5C6E7E, 0.6f));
                continue;
            }
            // Landed rows get the timeline's click flash; other rows get none.
            float clique = chega >= 0 ? q.anim.linha.clique(chega, q.anim.t) : 0f;
            linha(p, q, ls.get(k), r0, vivo, dec, clique);
        }
    }

    private static void linha(Pincel p, Quadro q, BateriaVista.BateriaLinha l, int[] r, boolean vivo,
                              boolean dec, float clique) {
        EntradaVista e = l.entrada();
        boolean eu = e.eu();
        // Dropped is only shown while the battery is live; afterwards the row looks normal.
        boolean caiu = vivo && !l.vivo(); // so marcado enquanto a bateria esta ao vivo
        boolean passa = l.classificado();
        if (eu) {
            p.plate(r[0], r[1], r[2], r[3], 2, 0xFF2E2A1C);
            p.anel(r[0], r[1], r[2], r[3], 2, Cores.alfa(0xFFEBC568, caiu ? 0.4f : 0.85f));
        }
        if (clique > 0f) {
            p.luz(r[0], r[1], r[0] + r[2], r[1] + r[3], Cores.alfa(eu ? 0xFFEBC568 : 0xFF94CFE2, 0.45f * clique));
        }
        if (passa && !dec) {
            p.fill(r[0], r[1] + 1, r[0] + 2, r[1] + r[3] - 1, 0xFFEBC568); // barra de classificado
        }
        int ty = ArteTorneio.ty(r[1], r[3]);
        int cx = r[0] + 9;
        // Place 1 is gold, 2 and 3 light, the rest grey; without a place a live competitor still
        // in gets a green diamond, anyone else a dash.
        if (l.colocacao() > 0) {
            int cor = l.colocacao() == 1 ? 0xFFEBC568 : l.colocacao() <= 3 ? 0xFFE4EDF3 : 0xFF8C9DAC;
            p.texto(q.tx.t("torneio.baterias.lugar", l.colocacao()), cx, ty, cor, false, 1);
        } else if (vivo && l.vivo()) {
            p.losango(cx - 2, r[1] + (r[3] - 5) / 2, 5, Cores.alfa(0xFF92CBA8, 0.85f));
        } else {
            p.texto("–", cx, ty, 0xFF5C6E7E, false, 1);
        }
        // Pontos a direita; KOs em mini (75%) quando nao atropelam o nome.
        String pts = String.valueOf(l.pontos());
        int xp = r[0] + r[2] - 4;
        p.texto(pts, xp, ty, passa ? 0xFFEBC568 : caiu ? 0xFF8C9DAC : 0xFFE4EDF3, !caiu, 2);
        // Right edge left for the name, 5px before the points.
        int fim = xp - p.largura(pts) - 5;
        if (l.kos() > 0) {
            String ko = q.tx.t("torneio.baterias.kos", l.kos());
            int kw = Math.round(p.largura(ko) * 0.75f);
            // KOs are only drawn if 50px remain from the row's left edge: row at 100 with fim 250
            // and kw 40 gives 210 > 150, so they fit and fim moves to 205.
            if (fim - kw > r[0] + 50) {
                p.textoEscala(ko, fim, r[1] + (r[3] - 6) / 2f, 0.75f, Cores.alfa(0xFFE9845C, caiu ? 0.5f : 0.9f),
                        false, 2);
                fim -= kw + 5;
            }
        }
        int nx = r[0] + 19;
        String n = ChaveIndice.vazia(e) ? q.tx.t("torneio.chave.a_definir") : e.nome();
        String cabe = p.caber(n, fim - nx);
        int corNome = ChaveIndice.vazia(e) ? 0xFF5C6E7E
                : caiu ? 0xFF5C6E7E : eu ? Cores.clarear(0xFFEBC568, 0.2f) : 0xFFE4EDF3;
        p.texto(cabe, nx, ty, corNome, false, 0);
        if (caiu) {
            // Strike-through as wide as the shown, possibly cut, name.
            p.fill(nx, r[1] + r[3] / 2, nx + p.largura(cabe), r[1] + r[3] / 2 + 1, Cores.alfa(0xFFE58A80, 0.6f));
        }
    }

    /** Fantasmas de {@link Transicao#movs} voando da origem ate a decisiva (arco + desenho). */
    private static void fantasmas(Pincel p, Quadro q) {
        Transicao a = q.anim;
        int d = decisiva(q.baterias);
        // Without a decisive card on the layout there is no destination.
        if (d < 0 || q.L.cartoes[d] == null) {
            return; // sem destino nao ha voo
        }
        for (int k = 0; k < a.movs.size(); k++) {
            Mov m = a.movs.get(k);
            float u = a.linha.avanco(k, a.t);
            // Only moves strictly mid-flight are drawn; before and after, the real rows show.
            if (u <= 0f || u >= 1f) {
                continue; // fora do voo o cartao real e quem aparece
            }
            if (q.L.cartoes[m.origem] == null) {
                continue;
            }
            int[] src = q.L.linha(m.origem, m.linha);
            int[] dst = q.L.linha(d, m.destino);
            float sx = src[0] + src[2] / 2f, sy = src[1] + src[3] / 2f;
            float ex = dst[0] + dst[2] / 2f, ey = dst[1] + dst[3] / 2f;
            // Reduced mode skips travel: the ghost sits on the target and fades in with alpha u.
            // Otherwise it moves linearly on an arc rising up to 22px at u = 0.5.
            float cx = a.linha.reduzido ? ex : sx + (ex - sx) * u;
            float cy = a.linha.reduzido ? ey : sy + (ey - sy) * u - (float) Math.sin(u * Math.PI) * 22f;
            // In flight the ghost is 70% of the narrower of the two rows; reduced, it is full
            // width.
            int w = Math.round(Math.min(src[2], dst[2]) * (a.linha.reduzido ? 1f : 0.7f));
            int h = dst[3] + 2;
            int x = Math.round(cx - w / 2f);
            int y = Math.round(cy - h / 2f);
            int cor = m.meu ? 0xFFEBC568 : 0xFF94CFE2;
            p.comAlfa(a.linha.reduzido ? u : 1f, () -> {
                p.halo(cx, cy, w * 0.7f, h * 1.6f, cor, 0.5f);
                p.plate(x, y, w, h, 3, m.meu ? 0xFF2E2A1C : 0xFF1F3547);
                p.anel(x, y, w, h, 3, Cores.alfa(cor, 0.95f));
                p.texto(p.caber(m.entrada.nome(), w - 8), cx, ArteTorneio.ty(y, h),
                        m.meu ? Cores.clarear(0xFFEBC568, 0.2f) : 0xFFE4EDF3, false, 1);
            });
        }
    }
}
