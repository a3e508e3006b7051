/*
 * Builds the Demon race's resource panel. `ler` decodes a `PainelLeitura` into a `Selos` snapshot:
 * three seal slots, the circle state and the fervor counts. `estado` maps that snapshot to a
 * `PainelEstado`, `ver` picks one caption and tone, and `desenhar` paints the circle, the seal
 * triangle, the eye, the text rows and a bar. `ver` checks danger first, then an event younger
 * than `FLASH_MS`, then the steady state. The instance keeps countdown-bar state in `tempoTotal`
 * and `tempoUltimo`, which `desenhar` updates through `tempo` on each frame, so values from one
 * frame carry into the next.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Monta o Painel de recursos da raca Demon. */
public final class PainelRecursoDemon implements PainelRecurso {

    public static final String RACA = "demon";
    /**
     * Events older than FLASH_MS no longer override the caption in ver. A seal timer below FIM_MS
     * counts as about to end: its diamond blinks, and the timer text and bar take the alert color.
     */
    public static final long FLASH_MS = 1_500L;
    public static final long FIM_MS = 3_000L;

    /**
     * Codes compared with l.eventoCodigo() in ver; ABRIU_OLHO and LIMPO_OLHO are l.eventoA()
     * payloads that select the eye caption for EV_CIRCULO_ABRIU and EV_SELOS_LIMPOS.
     */
    public static final int EV_SELO_POSTO = 100;
    public static final int EV_CIRCULO_FECHOU = 101;
    public static final int EV_CIRCULO_ABRIU = 102;
    public static final int EV_SELO_QUEBROU = 103;
    public static final int EV_SELO_TRINCOU = 104;
    public static final int EV_OLHO = 105;
    public static final int EV_FERVOR = 106;
    public static final int EV_SELO_EXPIROU = 107;
    public static final int EV_VIDA_PAGA = 108;
    public static final int EV_SELOS_LIMPOS = 109;
    public static final int EV_CIRCULO_INVALIDO = 110;
    public static final int ABRIU_OLHO = 3;
    public static final int LIMPO_OLHO = 4;

    /**
     * Translation key prefixes; most keys sit under P, but T_CIRCULO and T_FERVOR sit directly
     * under K.
     */
    static final String K = "hud.dragonminez.divino.";
    static final String P = K + "painel.demon.";
    public static final String T_SELOS = P + "selos";
    public static final String T_FALTA = P + "falta";
    public static final String T_FALTAM = P + "faltam";
    public static final String T_CIRCULO = K + "demon.circulo";
    public static final String T_ABERTO = P + "aberto";
    public static final String T_CUSTO = P + "custo";
    public static final String T_FORA = P + "fora";
    public static final String T_FORA_CALMO = P + "fora_calmo";
    public static final String T_DENTRO = P + "dentro";
    public static final String T_VIDA_BAIXA = P + "vida_baixa";
    public static final String T_TRINCADO = P + "trincado";
    public static final String T_QUEBROU = P + "quebrou";
    public static final String T_EXPIROU = P + "expirou";
    public static final String T_FECHOU = P + "fechou";
    public static final String T_SEM_CIRCULO = P + "sem_circulo";
    public static final String T_OLHO = P + "olho";
    public static final String T_FERVOR = K + "demon.fervor";
    public static final String T_FERVOR_ACESO = P + "fervor_aceso";
    /**
     * Prefix only; motivo appends a code from 1 to MOTIVOS, or 0 when the code is out of that
     * range.
     */
    public static final String T_MOTIVO = P + "motivo.";
    public static final int MOTIVOS = 5;

    static final float CX = 21f;
    static final float CY = 16f;
    static final float RAIO = 10f;
    static final int LADOS = 12;
    static final float[] VX = new float[3];
    static final float[] VY = new float[3];
    static final float[] AX = new float[LADOS + 1];
    static final float[] AY = new float[LADOS + 1];
    static {
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(i * 120d);
            VX[i] = CX + (float) (RAIO * Math.sin(a));
            VY[i] = CY - (float) (RAIO * Math.cos(a));
        }
        for (int i = 0; i <= LADOS; i++) {
            double a = Math.toRadians(i * 360d / LADOS);
            AX[i] = CX + (float) (RAIO * Math.sin(a));
            AY[i] = CY - (float) (RAIO * Math.cos(a));
        }
    }
    /**
     * Five rows of seven columns, handed to PainelPintor.bitmap at (OLHO_X, OLHO_Y).
     */
    static final String[] OLHO = {
            "..###..", ".#...#.", "#.....#", ".#...#.", "..###.."};
    static final int OLHO_X = 18;
    static final int OLHO_Y = 14;
    /**
     * TX is the left edge of the text and bars, and TX1 is the right edge for right-aligned
     * numbers. Y1 and Y2 are the two text rows, and Y_BARRA is the bar row.
     */
    static final int TX = 36;
    static final int TX1 = 95;
    static final int Y1 = 3;
    static final int Y2 = 14;
    static final int Y_BARRA = 24;
    static final int BARRA_W = 58;

    /**
     * Arrays are indexed by seal slot 0..2, in the same order as the VX/VY vertices.
     */
    public record Selos(int vivos, int max, boolean[] vaga, long[] faltaMs, int[] integridade,
                        int integridadeMax, boolean fechado, boolean dentro,
                        boolean penalidade, boolean fervor, boolean olhoPronto,
                        boolean semFechar, boolean semVida, boolean trincado, int custoPorMil,
                        int motivo, int consagrados, int pedidos) {

        /**
         * Returns the smallest positive time left among occupied slots, or -1 when there is none;
         * vaga {t,t,f} with faltaMs {0,4200,900} gives 4200, since slot 0 is at zero and slot 2 is
         * empty.
         */
        public long menorFaltaMs() {
            long menor = -1L;
            for (int i = 0; i < 3; i++) {
                if (vaga[i] && faltaMs[i] > 0 && (menor < 0 || faltaMs[i] < menor)) {
                    menor = faltaMs[i];
                }
            }
            return menor;
        }

        /**
         * Cracked only when the slot is occupied and its integrity is below integridadeMax.
         */
        public boolean trincado(int i) {
            return vaga[i] && integridade[i] < integridadeMax;
        }

        /**
         * The share of pedidos already consagrados, clamped to [0,1]; it returns 0 for zero or
         * negative pedidos, so there is no division by zero.
         */
        public float fervorFracao() {
            if (pedidos <= 0) {
                return 0;
            }
            return Math.max(0f, Math.min(1f, consagrados / (float) pedidos));
        }
    }

    /**
     * Bits 0-2 of word 1 give slot occupancy, and later bits give the flags. Word 5 packs one
     * 4-bit integrity per slot at bits 4i..4i+3, so 0xA3 gives 3, 10 and 0. A word-11 max of 0 or
     * less means 3, and larger values are capped at 3. integridadeMax is kept at 1 or more, and
     * the counts are kept non-negative.
     */
    public static Selos ler(PainelLeitura l) {
        boolean[] vaga = {l.bit(1, 0), l.bit(1, 1), l.bit(1, 2)};
        long[] falta = new long[3];
        int[] integ = new int[3];
        int blocos = l.valor(5);
        for (int i = 0; i < 3; i++) {
            falta[i] = Math.max(0L, l.falta(2 + i));
            integ[i] = (blocos >> (4 * i)) & 0x0F;
        }
        int bruto = l.valor(11);
        int max = bruto <= 0 ? 3 : Math.min(3, bruto);
        return new Selos(Math.max(0, Math.min(3, l.valor(0))), max, vaga, falta, integ,
                Math.max(1, l.valor(6)),
                l.bit(1, 3), l.bit(1, 4),
                l.bit(1, 6), l.bit(1, 7), l.bit(1, 8), l.bit(1, 9), l.bit(1, 10), l.bit(1, 11),
                Math.max(0, l.valor(7)), l.valor(8),
                Math.max(0, l.valor(9)), Math.max(0, l.valor(10)));
    }

    /**
     * A closed circle is CHEIO, or PERIGO when the penalty flag is set; an open circle is VAZIO
     * with no living seals, else MEIO.
     */
    public static PainelEstado estado(Selos s) {
        if (s.fechado()) {
            return s.penalidade() ? PainelEstado.PERIGO : PainelEstado.CHEIO;
        }
        return s.vivos() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    /**
     * Formats a per-mille value as a percent with one comma decimal, dropping a zero decimal: 125
     * gives "12,5" and 40 gives "4".
     */
    public static String porMil(int porMil) {
        return porMil % 10 == 0 ? Integer.toString(porMil / 10)
                : (porMil / 10) + "," + (porMil % 10);
    }

    static String motivo(PainelTextos t, int codigo) {
        return t.T(T_MOTIVO + (codigo < 1 || codigo > MOTIVOS ? 0 : codigo));
    }

    /**
     * The dom flag shows when the eye is ready or life is not low, and counts as held only while
     * the eye is ready and l.domSegurando() is true.
     */
    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Selos s = ler(l);
        PainelEstado estado = estado(s);
        PainelVista vista = PainelVista.de(estado)
                .comDom(s.olhoPronto() || !s.semVida(), s.olhoPronto() && l.domSegurando());

        // Danger outranks any event flash.
        if (estado == PainelEstado.PERIGO) {
            return vista.comPreco(t.T(T_FORA), PainelTom.PERIGO);
        }

        // An event aged 0..FLASH_MS replaces the steady caption. EV_SELO_POSTO and EV_SELOS_LIMPOS
        // return only when their condition holds; otherwise the arrow case ends without falling
        // through and the steady-state checks below run.
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            switch (l.eventoCodigo()) {
                case EV_SELO_POSTO -> {
                    if (s.custoPorMil() > 0 && !s.fechado()) {
                        return vista.comPreco(t.T(T_CUSTO, porMil(s.custoPorMil())), PainelTom.ALERTA);
                    }
                }
                case EV_CIRCULO_FECHOU ->
                        { return vista.comPreco(t.T(T_FECHOU), PainelTom.NUCLEO); }
                case EV_CIRCULO_ABRIU -> {
                    return l.eventoA() == ABRIU_OLHO
                            ? vista.comPreco(t.T(T_OLHO), PainelTom.NUCLEO)
                            : vista.comPreco(t.T(T_SEM_CIRCULO), PainelTom.ALERTA);
                }
                case EV_SELO_QUEBROU ->
                        { return vista.comPreco(t.T(T_QUEBROU), PainelTom.PERIGO); }
                case EV_SELO_TRINCOU ->
                        { return vista.comPreco(t.T(T_TRINCADO), PainelTom.ALERTA); }
                case EV_OLHO ->
                        { return vista.comPreco(t.T(T_OLHO), PainelTom.NUCLEO); }
                case EV_FERVOR ->
                        { return vista.comPreco(t.T(T_FERVOR_ACESO), PainelTom.NUCLEO); }
                case EV_SELO_EXPIROU ->
                        { return vista.comPreco(t.T(T_EXPIROU), PainelTom.MUDO); }
                case EV_VIDA_PAGA ->
                        { return vista.comPreco(t.T(T_CUSTO, porMil(Math.max(0, l.eventoA()))), PainelTom.ALERTA); }
                case EV_SELOS_LIMPOS -> {
                    if (l.eventoA() == LIMPO_OLHO) {
                        return vista.comPreco(t.T(T_OLHO), PainelTom.NUCLEO);
                    }
                }
                case EV_CIRCULO_INVALIDO ->
                        { return vista.comPreco(motivo(t, l.eventoA()), PainelTom.ALERTA); }
                default -> { }
            }
        }

        // Closed-circle priority is fervor lit, then fervor progress while inside with at least
        // one consagrado, then inside or outside. The open circle checks low life, then the reason
        // it cannot close, then a crack, then the seal cost.
        if (s.fechado()) {
            if (s.fervor()) {
                return vista.comPreco(t.T(T_FERVOR_ACESO), PainelTom.NUCLEO);
            }
            if (s.dentro() && s.pedidos() > 0 && s.consagrados() > 0) {
                return vista.comPreco(t.T(T_FERVOR, s.consagrados(), s.pedidos()), PainelTom.ALERTA);
            }
            return s.dentro()
                    ? vista.comPreco(t.T(T_DENTRO), PainelTom.BOM)
                    : vista.comPreco(t.T(T_FORA_CALMO), PainelTom.MUDO);
        }
        if (s.semVida()) {
            return vista.comPreco(t.T(T_VIDA_BAIXA), PainelTom.ALERTA);
        }
        if (s.semFechar()) {
            return vista.comPreco(motivo(t, s.motivo()), PainelTom.ALERTA);
        }
        if (s.trincado()) {
            return vista.comPreco(t.T(T_TRINCADO), PainelTom.ALERTA);
        }
        if (s.custoPorMil() > 0) {
            return vista.comPreco(t.T(T_CUSTO, porMil(s.custoPorMil())), PainelTom.MUDO);
        }
        return vista;
    }

    /**
     * Decodes the reading again from q.l(). Draws the ring, triangle edges, eye, seal diamonds and
     * sparks, then the text rows and the bar.
     */
    @Override
    public void desenhar(Pincel p, PainelQuadro q) {
        PainelPaleta cor = q.c();
        Selos s = ler(q.l());
        boolean perigo = q.v().estado() == PainelEstado.PERIGO;
        boolean reduzido = q.reduzido();
        long t = q.agoraMs();
        // A sine that cycles between 0 and 1 every 2400 ms, held at 1 in reduced mode so nothing
        // breathes.
        float pulso = reduzido
                ? 1f : 0.5f + 0.5f * (float) Math.sin(2 * Math.PI * (t % 2_400) / 2_400.0);
        float vivoP = PainelAnim.pulso(t, reduzido);
        int acento = perigo
                ? Cor.mix(cor.acento(), cor.perigo(), 0.55f + 0.45f * vivoP)
                : cor.acento();

        // Animates toward 1 when closed and toward 0 when open, on animation slot 0; from 0.5 up
        // everything draws as closed. Below 0.5, odd ring segments are skipped, which gives a
        // dashed circle.
        float ench = q.a().deslize(0, s.fechado() ? 1f : 0f, t, 110f);
        for (int i = 0; i < LADOS; i++) {
            if (ench < 0.5f && (i & 1) == 1) {
                continue;
            }
            int c = ench >= 0.5f
                    ? argb(acento, 0.55f + 0.3f * pulso)
                    : argb(Cor.mix(cor.apagado(), cor.mudo(), 0.22), 1f);
            p.linha(AX[i], AY[i], AX[i + 1], AY[i + 1], 1f, c);
        }

        // Edge i joins vertex i to vertex (i+1) mod 3 and lights only when both end slots hold
        // seals. When the circle is closed, a lit edge gets a wide, faint glow drawn beneath it.
        for (int i = 0; i < 3; i++) {
            int prox = (i + 1) % 3;
            if (s.vaga()[i] && s.vaga()[prox]) {
                if (ench >= 0.5f) {
                    p.linha(VX[i], VY[i], VX[prox], VY[prox], 2.6f,
                            argb(cor.acento(), 0.2f + 0.1f * pulso));
                }
                p.linha(VX[i], VY[i], VX[prox], VY[prox], 1f,
                        argb(ench >= 0.5f
                                ? cor.acento()
                                : Cor.mix(cor.acento(), cor.apagado(), 0.4), 1f));
            } else {
                p.linha(VX[i], VY[i], VX[prox], VY[prox], 1f,
                        argb(Cor.mix(cor.apagado(), cor.mudo(), 0.3), 1f));
            }
        }

        // Only the closed circle shows the eye. In danger its color blends from rubro toward
        // perigo by vivoP; otherwise it is nucleo inside and acento outside.
        if (ench >= 0.5f) {
            int oc = perigo
                    ? Cor.mix(cor.rubro(), cor.perigo(), vivoP)
                    : (s.dentro() ? cor.nucleo() : cor.acento());
            PainelPintor.bitmap(p, OLHO_X, OLHO_Y, opaco(oc), OLHO);
            if (s.olhoPronto()) {
                losango(p, CX + 0.5f, CY + 0.5f, 2.2f + 0.4f * pulso,
                        argb(cor.brasa(), 0.3f));
            }
            p.fill((int) CX, (int) CY - 1, (int) CX + 1, (int) CY + 2,
                    opaco(s.olhoPronto() ? cor.brasa() : Cor.mix(oc, cor.apagado(), 0.45)));
        }

        for (int i = 0; i < 3; i++) {
            if (s.vaga()[i]) {
                boolean trincado = s.trincado(i);
                // A timer below FIM_MS blinks on a 600 ms cycle, with alpha from 0.45 to 1, unless
                // reduced mode is on.
                boolean prestes = s.faltaMs()[i] > 0 && s.faltaMs()[i] < FIM_MS;
                float vivoS = prestes && !reduzido
                        ? 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(2 * Math.PI * (t % 600) / 600.0))
                        : 1f;
                int sc = trincado ? cor.brasa() : cor.acento();
                losango(p, VX[i], VY[i], 4f, argb(sc, (0.16f + 0.14f * pulso) * vivoS));
                losango(p, VX[i], VY[i], 3f, argb(sc, vivoS));
                // The single core pixel; subtracting 0.5 before rounding centers it on the vertex.
                int px = Math.round(VX[i]), py = Math.round(VY[i] - 0.5f);
                p.fill(px, py, px + 1, py + 1,
                        argb(trincado ? cor.rubro() : cor.nucleo(), vivoS));
            } else {
                losango(p, VX[i], VY[i], 2.5f,
                        argb(Cor.mix(cor.apagado(), cor.mudo(), 0.5), 1f));
                losango(p, VX[i], VY[i], 1.4f, opaco(cor.placa()));
            }
        }

        // Two sparks run along the triangle half a lap apart (1.5 of 3 edges), one lap per 2400
        // ms. The integer part of x picks the edge and the fraction interpolates along it. At
        // t%2400 = 400, the first spark has x = 0.5 (halfway from vertex 0 to 1) and the second
        // has x = 2.0 (at vertex 2).
        if (ench >= 0.5f && !reduzido) {
            for (int w = 0; w < 2; w++) {
                float x = (((t % 2_400) / 2_400f * 3f) + w * 1.5f) % 3f;
                int i = (int) x, prox = (i + 1) % 3;
                float f = x - i;
                float mx = VX[i] + (VX[prox] - VX[i]) * f;
                float my = VY[i] + (VY[prox] - VY[i]) * f;
                int px = Math.round(mx - 0.5f), py = Math.round(my - 0.5f);
                p.fill(px, py, px + 1, py + 1, opaco(cor.nucleo()));
            }
        }

        p.texto(q.t().T(T_SELOS), TX, Y1, opaco(cor.mudo()), false, 0);
        int numC = s.fechado()
                ? acento : (s.vivos() > 0 ? cor.texto() : cor.mudo());
        PainelPintor.textoDireita(p, s.vivos() + "/" + s.max(), TX1, Y1, opaco(numC));

        String linha2;
        int corL2;
        if (s.fechado()) {
            linha2 = q.t().T(T_CIRCULO);
            corL2 = acento;
        } else if (s.semFechar()) {
            linha2 = q.t().T(T_ABERTO);
            corL2 = cor.alerta();
        } else {
            // At least 1, so the open circle still asks for one more seal when vivos already
            // equals max.
            int faltam = Math.max(1, s.max() - s.vivos());
            linha2 = q.t().T(faltam == 1 ? T_FALTA : T_FALTAM, faltam);
            corL2 = cor.mudo();
        }
        p.texto(linha2, TX, Y2, opaco(corL2), false, 0);
        long menor = s.menorFaltaMs();
        // The timer shows only below 100 s when closed, or below 9001 ms when open, and rounds up
        // to whole seconds: 2001 ms shows "3".
        if (menor > 0 && menor < (s.fechado() ? 100_000L : 9_001L)) {
            int corF = menor < FIM_MS
                    ? cor.alerta() : (s.fechado() ? cor.texto() : cor.mudo());
            PainelPintor.textoDireita(p, Long.toString((menor + 999L) / 1_000L), TX1, Y2, opaco(corF));
        }

        // A closed circle with pedidos shows fervor progress, full when fervor is lit and animated
        // on slot 1; an open circle shows the nearest seal timer through tempo.
        if (s.fechado()) {
            if (s.pedidos() > 0) {
                PainelPintor.barra(p, TX, Y_BARRA, BARRA_W, 2,
                        q.a().deslize(1, s.fervor() ? 1f : s.fervorFracao(), t, 110f),
                        s.fervor() ? cor.nucleo() : cor.brasa(), cor.apagado());
            }
        } else if (menor > 0) {
            PainelPintor.barra(p, TX, Y_BARRA, BARRA_W, 2, tempo(menor),
                    menor < FIM_MS
                            ? cor.alerta()
                            : Cor.mix(cor.acento(), cor.apagado(), 0.35),
                    cor.apagado());
        }
    }

    /**
     * tempoTotal holds the remaining time when the current countdown was first seen; tempoUltimo
     * holds the previous frame's value.
     */
    private long tempoTotal;
    private long tempoUltimo;

    /**
     * Returns the fraction of the countdown left. With no total, or after a rise of more than 250
     * ms over the last value, the current value becomes the new full length; total 6000 with 1500
     * left gives 0.25. Zero or less resets both fields.
     */
    private float tempo(long restanteMs) {
        if (restanteMs <= 0) {
            tempoTotal = 0;
            tempoUltimo = 0;
            return 0f;
        }
        if (tempoTotal <= 0 || restanteMs > tempoUltimo + 250) {
            tempoTotal = restanteMs;
        }
        tempoUltimo = restanteMs;
        return Math.max(0f, Math.min(1f, restanteMs / (float) Math.max(1L, tempoTotal)));
    }
    /**
     * Draws a diamond with half-diagonal r, with vertices at the top, right, bottom and left.
     */
    static void losango(Pincel p, float cx, float cy, float r, int cor) {
        p.quad(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, cor);
    }

    private static int opaco(int rgb) { return PainelPaleta.opaco(rgb); }

    private static int argb(int rgb, float a) { return PainelPaleta.argb(rgb, a); }
}
