package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Planejador de layout do painel de Invasão: {@link #planejar} calcula os retângulos de cada quadro
 * num {@link Plano}, evitando os retângulos já ocupados na tela.
 */
public final class InvasaoHudLayout {

    // ── margens e alturas por destino ──────────────────────────────────
    public static final int TOPO_Y = 4;
    public static final int FOLGA = 4;
    public static final int LINHA2_GAP = 2;
    public static final int MIN_W = 196;
    public static final int CRONICA_Y = 14 + 46;
    public static final int GOLPE_FUNDO = 102;
    public static final int PROMPT_FUNDO = 104;
    public static final int TOAST_FUNDO = 144;

    // chaves dos pedidos de parte e pacto
    public static final String PARTE = "iv_parte";
    public static final String PACTO = "iv_pacto";

    /** pedidos com prioridade a partir desta já contam como obstáculo no planejamento. */
    static final int PRIORIDADE_FIXA = 74;

    private InvasaoHudLayout() {}

    /** O que cada quadro quer pintar neste frame, em largura/altura úteis. {@code linha2W <= 0} =
     * sem linha secundária; {@code linha2Min} = largura mínima aceita para a linha-2. */
    public record Demanda(boolean card, int linha2W, int linha2H, int linha2Min,
                          boolean alerta, boolean cronica, boolean golpe, int promptW, int promptH,
                          int[] toastsW, int cartaoW, boolean cartaoSub, int parteH, int pactoH,
                          InvasaoHudEstado.Forma cartaoForma) {

        /** construtor sem {@code cartaoForma}: usa {@link InvasaoHudEstado#CARTAO}. */
        public Demanda(boolean card, int linha2W, int linha2H, int linha2Min,
                       boolean alerta, boolean cronica, boolean golpe, int promptW, int promptH,
                       int[] toastsW, int cartaoW, boolean cartaoSub, int parteH, int pactoH) {
            this(card, linha2W, linha2H, linha2Min, alerta, cronica, golpe, promptW, promptH,
                    toastsW, cartaoW, cartaoSub, parteH, pactoH, InvasaoHudEstado.CARTAO);
        }

        /**
         * This ignores heights and minimum widths. Only the switches and widths decide.
         */
        public boolean vazia() {
            return !card && linha2W <= 0 && !alerta && !cronica && !golpe && promptW <= 0
                    && (toastsW == null || toastsW.length == 0) && cartaoW <= 0
                    && parteH <= 0 && pactoH <= 0;
        }
    }

    public static final class Plano {
        public OverlayPacking.Box card, linha2, alerta, cronica, golpe, prompt, cartao;
        public OverlayPacking.Box[] toasts = new OverlayPacking.Box[0];
        /** escala e deslocamento do subtítulo escolhidos pelo planejador para o {@link #cartao}. */
        public float cartaoEsc = 5f;
        public int cartaoSubDy = 76;
        /** y logo abaixo da união do topo (0 sem topo). */
        public int fundoTopo;
        /** retângulo-união das bandas do topo. */
        public OverlayPacking.Box uniaoTopo;

        /** todos os retângulos não nulos do plano. */
        public List<OverlayPacking.Box> todas() {
            List<OverlayPacking.Box> l = new ArrayList<>();
            for (OverlayPacking.Box b : new OverlayPacking.Box[]{card, linha2, alerta, cronica, golpe, prompt, cartao}) {
                if (b != null) l.add(b);
            }
            // Entries are null for toasts that were not placed.
            for (OverlayPacking.Box b : toasts) if (b != null) l.add(b);
            return l;
        }
    }

    /**
     * Planeja o painel. {@code occupied} são os retângulos que já estão na tela e recebe os que forem
     * fixados; {@code pedidos} recebe os pedidos de parte/pacto. {@code ignorar} fica fora dos
     * obstáculos. A crônica não cobre a {@code mira} e o cartão fica abaixo dela.
     */
    public static Plano planejar(int w, int h, List<OverlayPacking.Box> occupied,
                                 List<OverlayPacking.Request> pedidos, Demanda d,
                                 OverlayPacking.Box ignorar, OverlayPacking.Box mira) {
        Plano pl = new Plano();
        List<OverlayPacking.Box> obst = new ArrayList<>();
        // Every box equal to ignorar is skipped, not just the first one.
        for (OverlayPacking.Box o : occupied) if (ignorar == null || !o.equals(ignorar)) obst.add(o);
        // pedidos de prioridade alta já entram como obstáculo
        for (OverlayPacking.Request r : pedidos) if (r.priority() >= PRIORIDADE_FIXA) obst.add(r.preferred());

        // ── topo: cabeçalho + alerta ───────────────────────────────
        int y = TOPO_Y;
        if (d.cronica()) {
            // a crônica encolhe se não couber acima da mira
            int ch = 150 + 24;
            int yc = CRONICA_Y;
            int teto = (mira == null) ? h - 8 : mira.y() - 4;
            // If the full chronicle would reach the ceiling, it shrinks from 174 to 142 high and
            // moves up, but never above TOPO_Y. With mira.y=200 the ceiling is 196, yc becomes
            // min(60, 54) = 54, and 54+142 = 196 fits exactly.
            if (yc + ch > teto) { ch = 118 + 24; yc = Math.max(TOPO_Y, Math.min(yc, teto - ch)); }
            OverlayPacking.Box c = (yc + ch <= teto) ? topo(w, h, 320, ch, yc, obst, 320) : null;
            // se ainda cruzar a mira, a crônica não é pintada
            if (c != null && mira != null && cruza(c, mira)) c = null;
            pl.cronica = c;
            if (c != null) y = fim(c) + FOLGA;
        } else {
            if (d.card()) {
                pl.card = topo(w, h, 268, 44, TOPO_Y, obst, 220);
                y = fim(pl.card) + LINHA2_GAP;
            }
            if (d.linha2W() > 0) {
                pl.linha2 = topo(w, h, d.linha2W(), d.linha2H(), y, obst, d.linha2Min());
                y = fim(pl.linha2) + FOLGA;
            } else if (pl.card != null) {
                y = fim(pl.card) + FOLGA;
            }
            if (d.alerta()) {
                pl.alerta = topo(w, h, 320, 36, y, obst, 196);
                y = fim(pl.alerta) + FOLGA;
            }
        }
        // união do topo
        OverlayPacking.Box uniao = null;
        for (OverlayPacking.Box b : new OverlayPacking.Box[]{pl.card, pl.linha2, pl.alerta, pl.cronica}) {
            if (b != null) uniao = (uniao == null) ? b : uniao(uniao, b);
        }
        // sem alerta/crônica, a união reserva também o espaço de um alerta (320×36) centrado abaixo
        if (uniao != null && pl.alerta == null && pl.cronica == null) {
            int ax = Math.max(0, uniao.x() + (uniao.width() - 320) / 2);
            uniao = uniao(uniao, new OverlayPacking.Box(ax, y, Math.min(320, w), 36));
        }
        pl.uniaoTopo = uniao;
        pl.fundoTopo = (uniao == null) ? 0 : fim(uniao);

        // as bandas do topo passam a ser obstáculos
        for (OverlayPacking.Box b : new OverlayPacking.Box[]{pl.card, pl.linha2, pl.alerta, pl.cronica}) fixar(b, occupied, obst);

        // ── rente ao chão (de baixo para cima) ─────────────────────
        int teto = Integer.MAX_VALUE;
        if (d.golpe()) {
            pl.golpe = baixo(w, h, Math.min(340, w - 16), 62, h - GOLPE_FUNDO, obst);
            if (pl.golpe != null) { teto = pl.golpe.y(); fixar(pl.golpe, occupied, obst); }
        }
        if (d.promptW() > 0) {
            int pw = Math.min(d.promptW(), w - 16);
            // The prompt sits 4 px above the golpe box when one was placed.
            int yIni = teto == Integer.MAX_VALUE ? h - PROMPT_FUNDO : teto - 4 - d.promptH();
            pl.prompt = baixo(w, h, pw, d.promptH(), yIni, obst);
            if (pl.prompt != null) { teto = Math.min(teto, pl.prompt.y()); fixar(pl.prompt, occupied, obst); }
        }
        if (d.toastsW() != null && d.toastsW().length > 0) {
            pl.toasts = new OverlayPacking.Box[d.toastsW().length];
            for (int i = 0; i < d.toastsW().length; i++) {
                int tw = Math.min(d.toastsW()[i], w - 16);
                // Toasts stack upward from the lowest free spot, and none starts lower than h -
                // TOAST_FUNDO. With h=480 and a prompt top at 376, yIni = min(336, 352) = 336.
                int yIni = Math.min(h - TOAST_FUNDO, teto == Integer.MAX_VALUE ? h - TOAST_FUNDO : teto - 4 - 20);
                OverlayPacking.Box b = baixo(w, h, tw, 20, yIni, obst);
                pl.toasts[i] = b;
                if (b != null) { teto = Math.min(teto, b.y()); fixar(b, occupied, obst); }
            }
        }
        if (d.cartaoW() > 0) cartao(pl, w, h, d, obst, occupied, teto, mira);

        // ── parte e pacto: viram pedidos para o packer ──
        if (d.parteH() > 0) pedidos.add(new OverlayPacking.Request(PARTE,
                new OverlayPacking.Box(w - 150 - 8, Math.round(h * 0.30f), 150, d.parteH()), 45));
        if (d.pactoH() > 0) pedidos.add(new OverlayPacking.Request(PACTO,
                new OverlayPacking.Box(10, Math.round(h * 0.35f), 118, d.pactoH()), 44));
        return pl;
    }

    /**
     * O cartão: tenta escalas decrescentes (de inteiro em inteiro, até 2) e, com subtítulo, primeiro o
     * deslocamento da forma e depois um colado ao título. Fica com a primeira caixa livre abaixo da mira
     * e acima do chão; sem caixa livre, o cartão não é pintado.
     */
    private static void cartao(Plano pl, int w, int h, Demanda d,
                               List<OverlayPacking.Box> obst, List<OverlayPacking.Box> occupied, int teto,
                               OverlayPacking.Box mira) {
        InvasaoHudEstado.Forma f = (d.cartaoForma() == null) ? InvasaoHudEstado.CARTAO : d.cartaoForma();
        int wFala = Math.min(880, w - 16);
        // The card width never exceeds w - 16 or 880.
        int cw = Math.min(d.cartaoW(), Math.min(wFala, w - 16));
        // o chão fica acima do que já foi posto embaixo e nunca abaixo de h - 36
        int chao = Math.min((teto == Integer.MAX_VALUE) ? h - 36 : teto, h - 36) - 4;
        // Without an aim box, the card is assumed to start below h/2 + 10.
        int miraFim = (mira == null) ? h / 2 + 10 : fim(mira);
        // y540 is scaled from a 540-high reference. With h=720 and y540=400, the preferred y is
        // 533.
        int preferido = Math.round(h * f.y540() / 540.0f);
        List<Float> escalas = new ArrayList<>();
        // The tolerance absorbs float drift. esc=5 tries 5, 4, 3, 2. A scale below 2 is tried only
        // as it is.
        for (float e = f.esc(); e >= 1.999f; e -= 1.0f) escalas.add(e);
        if (escalas.isEmpty()) escalas.add(f.esc());
        for (float esc : escalas) {
            int titulo = Math.round(7 * esc);
            int[] dys = d.cartaoSub() ? new int[]{f.subDy(), titulo + 10} : new int[]{0};
            for (int dy : dys) {
                // The compact offset is tried only when it is not larger than the form's own
                // offset.
                if (d.cartaoSub() && dy > f.subDy()) continue;
                int alto = InvasaoHudPecas.alturaCartao(esc, dy, d.cartaoSub(), f.subTam());
                // The card is pulled up so its bottom stays on or above the floor. It is then
                // rejected if that puts it within 6 px of the aim box.
                int ytop = Math.min(preferido, chao - alto);
                if (ytop < miraFim + 6) continue;
                OverlayPacking.Box b = new OverlayPacking.Box((w - cw) / 2, ytop, cw, alto);
                boolean livre = true;
                // Edges that only touch do not count as a collision.
                for (OverlayPacking.Box o : obst) if (cruza(b, o)) { livre = false; break; }
                if (!livre) continue;
                pl.cartao = b;
                pl.cartaoEsc = esc;
                pl.cartaoSubDy = dy;
                fixar(b, occupied, obst);
                return;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // auxiliares
    // ═══════════════════════════════════════════════════════════

    static int fim(OverlayPacking.Box b) { return b.y() + b.height(); }

    /**
     * The comparisons are strict, so boxes that share an edge do not cross.
     */
    static boolean cruza(OverlayPacking.Box a, OverlayPacking.Box b) {
        return a.x() < b.x() + b.width() && a.x() + a.width() > b.x()
                && a.y() < b.y() + b.height() && a.y() + a.height() > b.y();
    }

    static OverlayPacking.Box uniao(OverlayPacking.Box a, OverlayPacking.Box b) {
        int x0 = Math.min(a.x(), b.x()), y0 = Math.min(a.y(), b.y());
        int x1 = Math.max(a.x() + a.width(), b.x() + b.width()), y1 = Math.max(fim(a), fim(b));
        return new OverlayPacking.Box(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * This adds the box to the caller's occupied list as well as the local obstacles.
     */
    private static void fixar(OverlayPacking.Box b, List<OverlayPacking.Box> occupied, List<OverlayPacking.Box> obst) {
        if (b != null) { occupied.add(b); obst.add(b); }
    }

    /** Coluna do topo: busca o melhor vão LIVRE perto do centro (largura preferida {@code quer}, piso
     *  {@code min}), senão DESCE logo abaixo do que bate. */
    static OverlayPacking.Box topo(int w, int h, int quer, int alto, int yIni,
                                   List<OverlayPacking.Box> obst, int min) {
        // The preferred width is kept between 1 and w - 16, and minW never exceeds it.
        int querW = Math.min(quer, Math.max(1, w - 16));
        int meio = w / 2;
        int minW = Math.min(min, querW);
        int y = yIni;
        // There are at most 12 descents. After that the centered fallback below is used.
        for (int volta = 0; volta < 12; volta++) {
            // A band that would pass h - 8 is clamped to the bottom and the search stops.
            if (y + alto > h - 8) { y = Math.max(0, h - alto - 8); break; }
            // um obstáculo na faixa que cruza o centro da tela obriga a descer abaixo dele
            int desce = -1;
            List<int[]> ocup = new ArrayList<>();
            for (OverlayPacking.Box b : obst) {
                // Obstacles count if they come within FOLGA of the band vertically.
                if (b.y() >= y + alto + FOLGA || fim(b) + FOLGA <= y) continue;
                if (b.x() < meio && b.x() + b.width() > meio) { desce = Math.max(desce, fim(b) + FOLGA); continue; }
                // Each side obstacle blocks its horizontal span widened by FOLGA on both sides.
                ocup.add(new int[]{b.x() - FOLGA, b.x() + b.width() + FOLGA});
            }
            if (desce >= 0) { y = desce; continue; }
            ocup.sort((p, q) -> Integer.compare(p[0], q[0]));
            List<int[]> livres = new ArrayList<>();
            // Free gaps are searched between x=6 and w - 6.
            int cur = 6;
            for (int[] o : ocup) {
                if (o[0] > cur) livres.add(new int[]{cur, o[0]});
                cur = Math.max(cur, o[1]);
            }
            if (w - 6 > cur) livres.add(new int[]{cur, w - 6});

            // 1) trecho livre mais próximo do centro
            OverlayPacking.Box melhor = melhorTrecho(w, y, alto, querW, minW, livres);
            if (melhor != null) return melhor;

            // 2) nada cabe: desce para logo abaixo do obstáculo mais alto da faixa
            int abaixo = Integer.MAX_VALUE;
            for (OverlayPacking.Box b : obst) {
                if (b.y() >= y + alto + FOLGA || fim(b) + FOLGA <= y) continue;
                abaixo = Math.min(abaixo, fim(b) + FOLGA);
            }
            // The search stops when nothing in the band is left to descend under, or descending
            // would pass h - 8.
            if (abaixo == Integer.MAX_VALUE || abaixo + alto > h - 8) break;
            y = abaixo;
        }
        // fallback: centralizado, com a largura mínima e dentro da tela
        int larg = Math.min(querW, minW);
        return new OverlayPacking.Box((w - larg) / 2, Math.min(y, Math.max(0, h - alto - 8)), larg, alto);
    }

    /** O trecho livre que comporta a largura preferida, mais próximo do centro da tela; senão o maior
     * trecho com ao menos {@code minW}. {@code null} se nenhum trecho serve. */
    private static OverlayPacking.Box melhorTrecho(int w, int y, int alto, int querW, int minW, List<int[]> livres) {
        OverlayPacking.Box melhor = null;
        int melhorD = Integer.MAX_VALUE;
        for (int[] l : livres) {
            if (l[1] - l[0] < querW) continue;
            // The centered x is clamped into the gap. For gap [6,200], querW=150 and w=400: max(6,
            // min(50, 125)) = 50.
            int x = Math.max(l[0], Math.min(l[1] - querW, (w - querW) / 2));
            int dist = Math.abs(x + querW / 2 - w / 2);
            if (dist < melhorD) { melhorD = dist; melhor = new OverlayPacking.Box(x, y, querW, alto); }
        }
        if (melhor != null) return melhor;
        int[] maior = null;
        for (int[] l : livres) {
            // When sizes tie, the leftmost gap wins.
            if (l[1] - l[0] >= minW && (maior == null || l[1] - l[0] > maior[1] - maior[0])) maior = l;
        }
        return maior == null ? null : new OverlayPacking.Box(maior[0], y, maior[1] - maior[0], alto);
    }

    /** Rente ao chão: o y livre mais perto de {@code yIni}, sem subir acima dele, entre o próprio
     *  {@code yIni} e as posições encostadas acima ou abaixo de cada obstáculo. */
    static OverlayPacking.Box baixo(int w, int h, int larg, int alto, int yIni, List<OverlayPacking.Box> obst) {
        OverlayPacking.Box hotbar = ChampionsHotbarLayout.reservation(w, h);
        // a hotbar e caixas presas ao canto inferior esquerdo não contam como obstáculo
        List<OverlayPacking.Box> conta = new ArrayList<>();
        // The hotbar and boxes anchored at x=0 with their bottom at h are not treated as
        // obstacles.
        for (OverlayPacking.Box b : obst) if (!b.equals(hotbar) && !(b.x() == 0 && fim(b) == h)) conta.add(b);
        // Candidates lie between y=8 and h - 36 - alto.
        int x = (w - larg) / 2, teto = 8, chao = h - 36 - alto;
        int melhor = Integer.MIN_VALUE, melhorD = Integer.MAX_VALUE;
        List<Integer> ys = new ArrayList<>(List.of(Math.max(teto, Math.min(chao, yIni))));
        // Candidates are yIni and the spots flush above and below each obstacle, FOLGA apart.
        for (OverlayPacking.Box b : conta) { ys.add(b.y() - FOLGA - alto); ys.add(fim(b) + FOLGA); }
        for (int y : ys) {
            // A candidate may sit above yIni but never below it.
            if (y < teto || y > chao || y > yIni) continue; // nunca abaixo do pedido
            OverlayPacking.Box c = new OverlayPacking.Box(x, y, larg, alto);
            boolean livre = true;
            for (OverlayPacking.Box b : conta) if (c.overlaps(b)) { livre = false; break; }
            if (livre && Math.abs(y - yIni) < melhorD) { melhorD = Math.abs(y - yIni); melhor = y; }
        }
        if (melhor != Integer.MIN_VALUE) return new OverlayPacking.Box(x, melhor, larg, alto);
        // sem vão livre: delega ao packer
        return OverlayPacking.place(w, h, new OverlayPacking.Box(x, Math.max(teto, Math.min(chao, yIni)), larg, alto), conta);
    }
}
