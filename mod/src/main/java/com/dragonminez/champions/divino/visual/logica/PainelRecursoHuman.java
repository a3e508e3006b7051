/*
 * Turns a panel reading into the state, hint text and ring drawing of a six-art resource HUD. ler
 * decodes the reading into a Roda snapshot of per-art countdowns, a completion countdown, flags
 * and repetition counts. estado ranks that snapshot, ver picks a hint and tone from it plus any
 * recent event, and desenhar paints the ring, two text lines and a bar. The static initializer
 * builds the ring geometry once, before any drawing. Each instance keeps per-timer peak values
 * across frames, so an instance should stay with one panel.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PainelRecursoHuman implements PainelRecurso {

    public static final String RACA = "human";

    public static final int ARTES = 6;

    public static final long FLASH_MS = 1500L;
    public static final long CLARAO_NO_MS = 350L;
    public static final long APAGANDO_MS = 2500L;

    /**
     * Codes compared against eventoCodigo(); for these events eventoA() carries the art index.
     */
    public static final int EV_ACESO = 100;
    public static final int EV_APAGADO = 101;
    public static final int EV_PERFEITA = 103;
    public static final int EV_CORTADA = 106;

    /**
     * Reasons carried in eventoB() with EV_APAGADO; MOTIVO_TEMPO is matched by the fallback branch
     * in ver rather than tested directly.
     */
    public static final int MOTIVO_TEMPO = 0;
    public static final int MOTIVO_GOLPE_FORTE = 1;
    public static final int MOTIVO_REPETICAO = 2;

    static final String K = "hud.dragonminez.divino.painel.human.";
    static final String KB = "hud.dragonminez.divino.humano.";
    public static final String T_ARTES = K + "artes";
    public static final String T_FALTAM = K + "faltam";
    public static final String T_FALTA_UMA = K + "falta_uma";
    public static final String T_FACA_AS_6 = K + "faca_as_6";
    public static final String T_FACA = K + "faca";
    public static final String T_COMPLETA = K + "completa";
    public static final String T_KI_LIVRE = K + "ki_livre";
    public static final String T_PERFEITA = K + "perfeita";
    public static final String T_REPETIU = K + "repetiu";
    public static final String T_APAGA = K + "apaga";
    public static final String T_PERDEU = K + "perdeu";
    public static final String T_QUEBROU = K + "quebrou";
    public static final String T_CORTADA = K + "cortada";
    public static final String T_FRACA = K + "fraca";
    public static final String T_SAIU = KB + "perfeita";

    /**
     * floorMod keeps any int inside the table, so -1 maps to "guarda" and 7 to "golpe".
     */
    public static String chaveArte(int arte) {
        return KB + "arte." + ARTE[Math.floorMod(arte, ARTES)];
    }

    static final String[] ARTE = {"punho", "golpe", "sopro", "onda", "passo", "guarda"};

    static final int CX = 19;
    static final int CY = 13;
    static final int RAIO = 8;

    /**
     * Node offsets from the ring centre, one per art, in clockwise order from the top; each lies
     * within half a pixel of radius 8 and in its own sector, e.g. (7,-4) gives about 0.167 turns,
     * which rounds to sector 1.
     */
    static final int[] NX = {0, 7, 7, 0, -7, -7};
    static final int[] NY = {-8, -4, 4, 8, 4, -4};

    static final int TX = 33;
    static final int TX1 = 95;
    static final int Y_L1 = 3;
    static final int Y_L2 = 12;
    static final int Y_BARRA = 22;
    static final int BARRA_W = 62;

    /**
     * Ring rectangles as {x0, y0, x1, y1} with exclusive ends, relative to CX/CY and ordered
     * clockwise from the top; SETOR holds each rectangle's art and NO_NO_ANEL the rectangle under
     * each node.
     */
    static final int[][] ANEL;
    static final int[] SETOR;
    static final int[] NO_NO_ANEL;

    // Angle as a fraction of a full turn, starting at the top and going clockwise.
    static double angulo(int x, int y) {
        double v = Math.atan2(x, -y) / (2.0 * Math.PI);
        return v < 0.0 ? v + 1.0 : v;
    }

    /**
     * Rounding after scaling by six centres each sector on its node, so sector 0 covers the top
     * from -1/12 to +1/12 turn; an angle of 0.95 gives floor(6.2) = 6, which wraps back to 0.
     */
    static int setor(int x, int y) {
        return (int) Math.floor(angulo(x, y) * ARTES + 0.5) % ARTES;
    }

    /**
     * falta holds milliseconds left per art, where 0 means unlit; ultima is the last art or -1.
     */
    public record Roda(long[] falta, long completaMs, boolean perfeitaArmada, boolean coringa,
                       boolean aviso, boolean semPreco, int ultima, int repeticoes, int repeticoesMax) {
        public boolean completa() { return completaMs > 0L; }
        public boolean aceso(int i) { return i >= 0 && i < ARTES && falta[i] > 0L; }

        public int acesos() {
            int n = 0;
            for (long f : falta) if (f > 0L) n++;
            return n;
        }

        /**
         * Picks the lit art closest to running out; a tie keeps the lower index because the
         * comparison is strict.
         */
        public int maisVelho() {
            int v = -1;
            for (int i = 0; i < ARTES; i++)
                if (falta[i] > 0L && (v < 0 || falta[i] < falta[v])) v = i;
            return v;
        }

        public int ameacada() {
            return aviso && ultima >= 0 ? ultima : -1;
        }

        /**
         * First unlit art in index order, skipping the one under threat; -1 once complete or when
         * nothing qualifies.
         */
        public int proxima() {
            if (completa()) return -1;
            for (int i = 0; i < ARTES; i++) if (falta[i] <= 0L && i != ameacada()) return i;
            return -1;
        }
    }

    public static Roda ler(PainelLeitura l) {
        long[] falta = new long[ARTES];
        // Slots 0-5 are the art countdowns, slot 6 is the completion countdown and slot 7 packs
        // four flags in bits 0-3; negatives clamp to 0.
        for (int i = 0; i < ARTES; i++) falta[i] = Math.max(0L, l.falta(i));
        // Slot 8 is one-based, so 0 or anything past six becomes -1 (no last art); the repetition
        // limit never drops below 2.
        int id = l.valor(8) - 1;
        return new Roda(falta, Math.max(0L, l.falta(6)), l.bit(7, 0), l.bit(7, 1), l.bit(7, 2),
                l.bit(7, 3), id >= 0 && id < ARTES ? id : -1,
                Math.max(0, l.valor(9)), Math.max(2, l.valor(11)));
    }

    /**
     * Completion outranks the warning, which outranks the lit count.
     */
    public static PainelEstado estado(Roda r) {
        if (r.completa()) return PainelEstado.CHEIO;
        if (r.aviso()) return PainelEstado.PERIGO;
        return r.acesos() == 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Roda r = ler(l);
        PainelEstado e = estado(r);
        // An event counts only during its first 1500 ms; a negative age means no event.
        boolean fresco = l.eventoIdadeMs() >= 0L && l.eventoIdadeMs() <= FLASH_MS;
        if (e == PainelEstado.CHEIO) {
            PainelVista v = PainelVista.de(e).comDom(false, false);
            if (fresco && l.eventoCodigo() == EV_CORTADA)
                return v.comPreco(t.T(T_CORTADA, decimos(l.eventoA())), PainelTom.ALERTA);
            if (fresco && l.eventoCodigo() == EV_PERFEITA)
                return v.comPreco(t.T(KB + "perfeita"), PainelTom.NUCLEO);
            return r.perfeitaArmada() ? v.comPreco(t.T(T_PERFEITA), PainelTom.BOM) : v;
        }
        // A PERIGO state returns before any event is examined, so the repetition warning hides
        // fresh EV_APAGADO messages.
        PainelVista v = PainelVista.de(e)
                .comDom(r.acesos() < ARTES, false);
        if (e == PainelEstado.PERIGO)
            return v.comPreco(t.T(T_APAGA,
                    Math.max(1, Math.min(9, r.repeticoesMax() - r.repeticoes()))), PainelTom.PERIGO);
        if (fresco && l.eventoCodigo() == EV_APAGADO) {
            if (l.eventoB() == MOTIVO_REPETICAO)
                return v.comPreco(t.T(T_PERDEU,
                        t.t(chaveArte(l.eventoA()))), PainelTom.PERIGO);
            if (l.eventoB() == MOTIVO_GOLPE_FORTE)
                return v.comPreco(t.T(T_QUEBROU), PainelTom.PERIGO);
            // Timeout shares the lost-art text with repetition but uses the muted tone.
            return v.comPreco(t.T(T_PERDEU, t.t(chaveArte(l.eventoA()))), PainelTom.MUDO);
        }
        if (e == PainelEstado.VAZIO)
            return r.semPreco() ? v : v.comPreco(t.T(T_FRACA), PainelTom.ALERTA);
        // With all six lit but not complete, proxima is -1 and no hint is shown.
        int a = r.proxima();
        return a < 0 ? v
                : v.comPreco(t.T(T_FACA, t.t(chaveArte(a))), PainelTom.TEXTO);
    }

    /**
     * Peak value seen per timer since it last hit zero: six arts plus the completion timer in the
     * last slot.
     */
    private final long[] total = new long[ARTES + 1];

    /**
     * Fraction of the current value against that peak, e.g. a peak of 3000 with 1500 left gives
     * 0.5; a value of zero resets the peak, so the next refill starts a new scale.
     */
    private float fracao(int i, long atual) {
        if (atual <= 0L) { total[i] = 0L; return 0f; }
        if (atual > total[i]) total[i] = atual;
        return Math.max(0f, Math.min(1f, (float) atual / Math.max(1L, total[i])));
    }

    @Override
    public void desenhar(Pincel g, PainelQuadro q) {
        PainelPaleta c = q.c();
        Roda r = ler(q.l());
        long t = q.agoraMs();
        boolean apagando = q.v().estado() == PainelEstado.PERIGO;
        boolean cheia = r.completa();
        float fase = PainelAnim.pulso(t, q.reduzido());
        int mv = r.maisVelho();
        float barra = 0f;
        // Every art goes through fracao even though only the oldest one's fraction is kept, so
        // each peak stays current if a different art later becomes the oldest.
        for (int i = 0; i < ARTES; i++) {
            float frac = fracao(i, r.falta()[i]);
            if (i == mv) barra = frac;
        }
        float ki = fracao(ARTES, r.completaMs());

        if (cheia) rodaCompleta(g, q, c, r, ki, t);
        else roda(g, q, c, r, fase, t);

        int n = r.acesos();
        if (cheia) {
            g.texto(q.t().T(T_COMPLETA), TX, Y_L1, PainelPaleta.opaco(c.nucleo()), false, 0);
            // Seconds are rounded up and capped at 99, e.g. 1001 ms shows 2.
            PainelPintor.textoDireita(g, Long.toString(Math.min(99L,
                    (r.completaMs() + 999L) / 1000L)), TX1, Y_L1, PainelPaleta.opaco(c.texto()));
            g.texto(q.t().T(T_KI_LIVRE),
                    TX, Y_L2, PainelPaleta.opaco(c.bom()), false, 0);
        } else {
            g.texto(q.t().T(T_ARTES), TX, Y_L1, PainelPaleta.opaco(c.mudo()), false, 0);
            PainelPintor.textoDireita(g, n + "/" + ARTES, TX1, Y_L1,
                    PainelPaleta.opaco(n >= 4
                            ? c.nucleo()
                            : n == 0 ? c.mudo() : c.texto()));
            // The repetition line appears only while warning about a known last art; with six lit
            // and incomplete, the second line stays blank.
            if (apagando && r.ultima() >= 0)
                g.texto(q.t().T(T_REPETIU,
                        q.t().t(chaveArte(r.ultima())),
                        Math.min(9, r.repeticoes())), TX, Y_L2,
                        PainelPaleta.opaco(c.perigo()), false, 0);
            else if (n == 0)
                g.texto(q.t().T(T_FACA_AS_6),
                        TX, Y_L2, PainelPaleta.opaco(c.texto()), false, 0);
            else if (n == ARTES - 1)
                g.texto(q.t().T(T_FALTA_UMA),
                        TX, Y_L2, PainelPaleta.opaco(c.nucleo()), false, 0);
            else if (n < ARTES)
                g.texto(q.t().T(T_FALTAM, ARTES - n),
                        TX, Y_L2, PainelPaleta.opaco(c.texto()), false, 0);
        }

        float mostrado = cheia ? ki : barra;
        // The bar value is smoothed through animation channel 0 rather than jumping to the new
        // fraction.
        float caindo = q.a().deslize(0, mostrado, t, 90f);
        // The bar turns to the alert colour once the oldest lit art has under 2500 ms.
        boolean fragil = !cheia && mv >= 0 && r.falta()[mv] < APAGANDO_MS;
        PainelPintor.barra(g, TX, Y_BARRA, BARRA_W, 2, caindo,
                cheia ? c.nucleo() : fragil ? c.alerta() : c.acento(), c.apagado());
        if (caindo > 0f && !fragil) {
            // The tip marker sits on the last filled pixel, e.g. 0.5 fills 31 pixels, putting it
            // at 33 + 31 - 1 = 63.
            int fim = TX + Math.max(1, Math.round(BARRA_W * caindo)) - 1;
            g.fill(fim, Y_BARRA, fim + 1, Y_BARRA + 2, PainelPaleta.opaco(cheia ? c.brasa() : c.nucleo()));
        }
    }

    // Collects the ring pixels in angular order and merges runs within a sector into rectangles.
    static {
        java.util.List<int[]> px = new java.util.ArrayList<>();
        // Keeps grid points on the 17x17 square whose distance from the centre is within half a
        // pixel of radius 8.
        for (int y = -8; y <= 8; y++) for (int x = -8; x <= 8; x++)
            if (Math.abs(Math.sqrt(x*x + y*y) - RAIO) <= 0.5) px.add(new int[]{x,y});
        px.sort(java.util.Comparator.comparingDouble(p -> angulo(p[0], p[1])));
        java.util.List<int[]> ret = new java.util.ArrayList<>();
        java.util.List<Integer> seto = new java.util.ArrayList<>();
        int[] cur = null; int curSetor = -1; boolean horizontal = false; boolean fundido = false;
        for (int[] p : px) {
            int s = setor(p[0], p[1]);
            boolean junta = false;
            if (cur != null && s == curSetor) {
                // A pixel extends a rectangle horizontally only while it is one row tall and the
                // pixel touches its left or right edge; vertical growth is the mirror case.
                boolean h = p[1] == cur[1] && cur[3] == cur[1] + 1
                        && (p[0] == cur[2] || p[0] == cur[0] - 1);
                boolean v = p[0] == cur[0] && cur[2] == cur[0] + 1
                        && (p[1] == cur[3] || p[1] == cur[1] - 1);
                // The first merge fixes the direction, so a rectangle never grows in both axes and
                // stays a straight run.
                if (!fundido) {
                    if (h || v) { junta = true; horizontal = h; fundido = true; }
                } else junta = horizontal ? h : v;
            }
            if (junta) {
                cur[0] = Math.min(cur[0], p[0]); cur[1] = Math.min(cur[1], p[1]);
                cur[2] = Math.max(cur[2], p[0] + 1); cur[3] = Math.max(cur[3], p[1] + 1);
            } else {
                cur = new int[]{p[0], p[1], p[0] + 1, p[1] + 1};
                curSetor = s; fundido = false; ret.add(cur); seto.add(s);
            }
        }
        ANEL = ret.toArray(new int[0][]); SETOR = seto.stream().mapToInt(Integer::intValue).toArray();
        NO_NO_ANEL = new int[ARTES];
        // A node whose pixel lies in no rectangle would keep index 0.
        for (int a = 0; a < ARTES; a++) for (int r = 0; r < ANEL.length; r++)
            if (NX[a] >= ANEL[r][0] && NX[a] < ANEL[r][2]
                    && NY[a] >= ANEL[r][1] && NY[a] < ANEL[r][3]) NO_NO_ANEL[a] = r;
    }

    private static void ret(Pincel g, int[] r, int c) {
        g.fill(CX + r[0], CY + r[1], CX + r[2], CY + r[3], PainelPaleta.opaco(c));
    }

    /**
     * Draws a five-pixel plus over a 3x3 block, with the single centre pixel in the core colour.
     */
    private static void no(Pincel g, int x, int y, int og, int core) {
        g.fill(x-2, y, x+3, y+1, PainelPaleta.opaco(og));
        g.fill(x, y-2, x+1, y+3, PainelPaleta.opaco(og));
        g.fill(x-1, y-1, x+2, y+2, PainelPaleta.opaco(og));
        g.fill(x, y, x+1, y+1, PainelPaleta.opaco(core));
    }
    /**
     * Draws a three-pixel plus, the marker for an unlit node.
     */
    private static void semente(Pincel g, int x, int y, int c) {
        g.fill(x-1, y, x+2, y+1, PainelPaleta.opaco(c));
        g.fill(x, y-1, x+1, y+2, PainelPaleta.opaco(c));
    }
    /**
     * Four single pixels three steps out along the axes, used as a flash or threat halo.
     */
    private static void pontas(Pincel g, int x, int y, int c) {
        g.fill(x - 3, y, x - 2, y + 1, PainelPaleta.opaco(c));
        g.fill(x + 3, y, x + 4, y + 1, PainelPaleta.opaco(c));
        g.fill(x, y - 3, x + 1, y - 2, PainelPaleta.opaco(c));
        g.fill(x, y + 3, x + 1, y + 4, PainelPaleta.opaco(c));
    }

    private void roda(Pincel g, PainelQuadro q, PainelPaleta c, Roda r, float fase, long t) {
        int fill = Cor.mix(c.acento(), c.placa(), 0.22);
        int faca = c.apagado();
        int prox = r.proxima(), ameacada = r.ameacada();
        boolean perfeitoAtivo = q.l().eventoCodigo() == EV_ACESO
                && q.l().eventoIdadeMs() >= 0L && q.l().eventoIdadeMs() <= CLARAO_NO_MS;
        // With reduced motion the blend stays fixed at 0.5; otherwise it follows the pulse phase,
        // so low-time segments and nodes throb.
        float energia = q.reduzido() ? .5f : .15f + .7f * (1f - fase);
        for (int r2 = 0; r2 < ANEL.length; r2++) {
            int a = SETOR[r2];
            // Unlit segments use the off colour, lit segments under 2500 ms pulse, and the rest
            // take the steady fill.
            int leitura = !r.aceso(a) ? faca
                    : r.falta()[a] < APAGANDO_MS ? Cor.mix(fill, faca, energia) : fill;
            ret(g, ANEL[r2], leitura);
        }
        for (int a = 0; a < ARTES; a++) {
            int cx = CX + NX[a], cy = CY + NY[a];
            if (r.aceso(a)) {
                boolean critico = r.falta()[a] < APAGANDO_MS;
                no(g, cx, cy, critico ? Cor.mix(c.acento(), c.mudo(), energia) : c.acento(),
                        critico ? c.alerta() : c.brasa());
                // The tips flash on the newly lit art only during the first 350 ms after EV_ACESO.
                if (perfeitoAtivo && q.l().eventoA() == a && !q.reduzido())
                    pontas(g, cx, cy, c.nucleo());
            } else if (a == prox) {
                semente(g, cx, cy, q.reduzido() ? c.alerta()
                        : Cor.mix(c.alerta(), c.chipBorda(), .55f * (1f - fase)));
            } else {
                semente(g, cx, cy, c.chipBorda());
            }
            // The threatened art gets a halo whether or not it is lit.
            if (a == ameacada) pontas(g, cx, cy,
                    Cor.mix(c.perigo(), c.rubro(), .5f * (1f - fase)));
        }
    }

    private void rodaCompleta(Pincel g, PainelQuadro q, PainelPaleta c, Roda r, float fill, long t) {
        // At least one rectangle stays lit even when the completion fraction reaches zero.
        int leds = Math.max(1, Math.round(ANEL.length * fill));
        // The flashing node steps through the six arts every 200 ms; -1 turns it off under reduced
        // motion.
        int pisca = q.reduzido() ? -1 : (int)((t / 200L) % ARTES);
        for (int i = 0; i < ANEL.length; i++)
            ret(g, ANEL[i], i < leds ? c.nucleo() : c.apagado());
        for (int a = 0; a < ARTES; a++) {
            int x = CX + NX[a], y = CY + NY[a];
            // Nodes light in the same clockwise order as the rectangles because they are compared
            // by their rectangle index.
            if (NO_NO_ANEL[a] < leds) {
                no(g, x, y, c.nucleo(), c.brasa());
                if (a == pisca) pontas(g, x, y, c.nucleo());
            } else semente(g, x, y, c.chipBorda());
        }
        if (r.perfeitaArmada()) {
            // The centre cross arms alternate between 2 and 3 pixels every 332 ms.
            int proj = q.reduzido() ? 2 : 2 + (int)((t / 332L) % 2L);
            g.fill(CX - proj, CY, CX + proj + 1, CY + 1, PainelPaleta.opaco(c.brasa()));
            g.fill(CX, CY - proj, CX + 1, CY + proj + 1, PainelPaleta.opaco(c.brasa()));
            g.fill(CX - 1, CY - 1, CX + 2, CY + 2, PainelPaleta.opaco(c.brasa()));
            g.fill(CX, CY, CX + 1, CY + 1, PainelPaleta.opaco(c.nucleo()));
        } else semente(g, CX, CY, c.chipBorda());
    }

    /**
     * Converts milliseconds to seconds with one decimal, dropping ".0": 1250 rounds to 13 tenths,
     * giving "1.3", 2000 gives "2", and negatives give "0".
     */
    static String decimos(int total) {
        long d = Math.round(Math.max(0, total) / 100.0);
        return d % 10 == 0 ? Long.toString(d / 10) : (d / 10) + "." + (d % 10);
    }
}
