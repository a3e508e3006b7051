/*
 * Decodes a resource readout into a Valvula record, ranks it into a panel state, picks one status
 * caption with its tone, and paints the gear chip, tension ruler and chevrons. Both ver and
 * desenhar call ler, so the caption and the drawing use the same clamped values. ver tests cases
 * in a fixed order: decree, venting countdown, danger, recent event flash, then guard, zone and
 * composure. desenhar takes danger from the view already stored in the frame, and animates the
 * ruler marker through quadro.a().
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Válvula: a tensão vai de 0 a 100. Por padrão, a partir de 60 é zona quente
 * e a partir de 90 é crítica.
 */
public final class PainelRecursoFrostdemon implements PainelRecurso {

    public static final String RACA = "frostdemon";
    /**
     * Length of the window after an event in which ver shows that event's caption.
     */
    public static final long FLASH_MS = 1500L;
    /**
     * Remaining ramp time at or below which vazando and perigo hold.
     */
    public static final long AVISO_MS = 3000L;
    /**
     * Tension below this gives the VAZIO state.
     */
    public static final double VAZIO_ATE = 10.0;
    /**
     * Decree threshold used when slot 9 is missing or not positive.
     */
    public static final int DECRETO_MIN_PADRAO = 25;

    /**
     * Event codes that ver matches against eventoCodigo.
     */
    public static final int EV_ESFRIOU = 104;
    public static final int EV_DECRETO_ERROU = 106;

    /**
     * Common prefix of every text key passed to t.T.
     */
    static final String K = "hud.dragonminez.divino.";

    public static final String T_TENSAO = K + "freeza.tensao";
    public static final String T_SEGURO = K + "freeza.seguro";
    public static final String T_QUENTE = K + "freeza.zona_quente";
    public static final String T_CRITICO = K + "freeza.critico";
    public static final String T_COMPOSTURA = K + "freeza.compostura";
    public static final String T_SEM_GUARDA = K + "freeza.sem_guarda";
    public static final String T_DECRETO = K + "freeza.decreto";
    public static final String T_VAZA = K + "painel.frostdemon.vaza";
    public static final String T_ESFRIOU = K + "painel.frostdemon.esfriou";
    public static final String T_SEM_ALVO = K + "painel.frostdemon.sem_alvo";

    /**
     * The chip box spans 19 by 21 units from these corners.
     */
    static final int CHIP_X = 9;
    static final int CHIP_Y = 3;
    static final int CHIP_X1 = 28;
    static final int CHIP_Y1 = 24;
    /**
     * TX1 - TX equals REGUA_W, so the ruler fill and the marker scale over the same 62 units.
     */
    static final int TX = 32;
    static final int TX1 = 94;
    static final int REGUA_W = 62;
    static final int Y_TEXTO = 5;
    static final int Y_MARCA = 13;
    static final int Y_REGUA = 14;
    static final int REGUA_H = 5;
    static final int Y_DIVISA = 21;

    public record Valvula(
            int marcha,
            double tensao,
            long taxa,
            long rampaMs,
            boolean decreto,
            long decretoFaltaMs,
            long decretoTotalMs,
            boolean semGuarda,
            boolean compostura,
            boolean precoLigado,
            int quente,
            int critica,
            int decretoMin
    ) {

        /**
         * An active decree turns off both rising and cooling.
         */
        public boolean sobe() {
            return taxa > 0 && !decreto;
        }

        public boolean esfria() {
            return taxa < 0 && !decreto;
        }

        public int zona() {
            // With tensao 75, quente 60 and critica 90 this gives 1; 90 or more gives 2.
            return tensao >= critica ? 2 : tensao >= quente ? 1 : 0;
        }

        public long msAteVazar() {
            // Returns -1 when there is no countdown: not rising, or the price flag is off.
            return sobe() && precoLigado ? rampaMs : -1;
        }

        public boolean vazando() {
            long ms = msAteVazar();
            return ms >= 0 && ms <= AVISO_MS;
        }

        public boolean perigo() {
            // Danger needs a rise with the price flag on, plus critical tension or a ramp within
            // AVISO_MS.
            return sobe() && precoLigado && (tensao >= critica || rampaMs <= AVISO_MS);
        }

        public float carga() {
            // Fraction of the decree elapsed; with 500 ms left of 2000 it is 0.75, and the
            // Math.max guards a zero total.
            return decreto
                    ? 1F - Math.min(1F, (float) decretoFaltaMs / Math.max(1, decretoTotalMs))
                    : 0F;
        }
    }

    public static Valvula ler(PainelLeitura l) {
        // Gear is clamped to 1..4 because romano and the chevron count expect that range.
        int marcha = Math.max(1, Math.min(4, l.valor(0)));
        long taxa = l.valor(3);
        long falta = Math.max(0, l.falta(2));
        double tensao;
        // A zero rate means slot 1 holds tension in tenths. Otherwise tension comes from rate
        // times remaining time. With rate 20000 and 2000 ms left, ceu is 40, giving 60 while
        // rising and 40 while cooling.
        if (taxa == 0) {
            tensao = l.valor(1) / 10.0;
        } else {
            double ceu = Math.abs((double) taxa) * falta / 1_000_000.0;
            tensao = taxa > 0 ? 100.0 - ceu : ceu;
        }
        tensao = Math.max(0, Math.min(100, tensao));
        // Hot zone defaults to 60 within 1..99. Critical defaults to 90 and is pushed to at least
        // quente + 1, so the zones never overlap.
        int quente = Math.max(1, Math.min(99, l.valor(6) > 0 ? l.valor(6) : 60));
        int critica = Math.max(quente + 1, Math.min(100,
                l.valor(7) > 0 ? l.valor(7) : 90));
        // Slot 9 is read only when the readout has more than nine entries.
        int decretoMin = l.tamanho() > 9 && l.valor(9) > 0
                ? Math.min(100, l.valor(9))
                : DECRETO_MIN_PADRAO;
        // Bits of slot 5 in order: decree, no guard, composure, price on. The decree total is kept
        // at 1 or more for carga.
        return new Valvula(marcha, tensao, taxa, falta, l.bit(5, 0),
                Math.max(0, l.falta(4)), Math.max(1, l.valor(8)),
                l.bit(5, 1), l.bit(5, 2), l.bit(5, 3),
                quente, critica, decretoMin);
    }

    public static PainelEstado estado(Valvula v) {
        // Decree is tested first, so it shows CHEIO even when danger would hold.
        if (v.decreto()) return PainelEstado.CHEIO;
        if (v.perigo()) return PainelEstado.PERIGO;
        if (v.tensao() >= v.quente()) return PainelEstado.CHEIO;
        return v.tensao() < VAZIO_ATE ? PainelEstado.VAZIO : PainelEstado.MEIO;
    }

    @Override
    public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
        Valvula v = ler(l);
        PainelVista vista = PainelVista.de(estado(v))
                .comDom(!v.decreto() && v.tensao() >= v.decretoMin(), v.decreto());
        if (v.decreto()) return vista.comPreco(t.T(T_DECRETO), PainelTom.ACENTO);
        if (v.vazando()) return vista.comPreco(t.T(T_VAZA, decimos(v.msAteVazar())), PainelTom.PERIGO);
        if (v.perigo()) return vista.comPreco(t.T(v.semGuarda() ? T_SEM_GUARDA : T_CRITICO), PainelTom.PERIGO);
        // A negative age means there is no event, so no flash is shown.
        if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
            switch (l.eventoCodigo()) {
                case EV_ESFRIOU:
                    return vista.comPreco(t.T(T_ESFRIOU, l.eventoA()), PainelTom.BOM);
                case EV_DECRETO_ERROU:
                    return vista.comPreco(t.T(T_SEM_ALVO), PainelTom.MUDO);
                default:
                    break;
            }
        }
        // The no-guard caption repeats here for the case without danger, with the same tone.
        if (v.semGuarda()) return vista.comPreco(t.T(T_SEM_GUARDA), PainelTom.PERIGO);
        if (v.zona() == 2) return vista.comPreco(t.T(T_CRITICO), PainelTom.ALERTA);
        if (v.zona() == 1) return vista.comPreco(t.T(T_QUENTE), PainelTom.TEXTO);
        if (v.compostura()) return vista.comPreco(t.T(T_COMPOSTURA), PainelTom.BOM);
        return vista.comPreco(t.T(T_SEGURO), PainelTom.MUDO);
    }

    @Override
    public void desenhar(Pincel pincel, PainelQuadro quadro) {
        PainelPaleta paleta = quadro.c();
        Valvula v = ler(quadro.l());
        // Danger comes from the stored view state, so it matches the caption that ver chose.
        boolean perigo = quadro.v().estado() == PainelEstado.PERIGO;
        int zona = v.zona();
        // Channel 0 of the animator receives the tension as a 0..1 fraction and returns the marker
        // position that is drawn.
        float alvo = quadro.a().deslize(0, (float) (v.tensao() / 100.0), quadro.agoraMs(), 70.0F);
        // The shake alternates -1 and +1 every 55 ms only while rising in the critical zone, and
        // is off in reduced mode.
        int tremor = zona == 2 && v.sobe() && !quadro.reduzido()
                ? ((quadro.agoraMs() / 55L) % 2 == 0 ? -1 : 1) : 0;

        pincel.plate(CHIP_X, CHIP_Y, CHIP_X1 - CHIP_X, CHIP_Y1 - CHIP_Y, 3,
                opaco(v.semGuarda() ? Cor.mix(paleta.chipFundo(), paleta.perigo(), 0.22) : paleta.chipFundo()));

        int danca = perigo ? Cor.mix(paleta.texto(), paleta.perigo(), 0.5) : paleta.texto();
        if (v.semGuarda()) danca = paleta.perigo();
        // The gear numeral is centred on x 19, over the two triangles below.
        romano(pincel, v.marcha(), 19, Y_TEXTO, opaco(danca));
        // The upper triangle dims at gear 4 and the lower one at gear 1.
        int dentro = opaco(v.marcha() < 4 ? paleta.mudo() : paleta.apagado());
        int fora = opaco(v.marcha() > 1 ? paleta.mudo() : paleta.apagado());
        int cx = 19;
        pincel.fill(cx, Y_REGUA + 2, cx + 1, Y_REGUA + 3, dentro);
        pincel.fill(cx - 1, Y_REGUA + 3, cx + 2, Y_REGUA + 4, dentro);
        pincel.fill(cx - 2, Y_REGUA + 4, cx + 3, Y_REGUA + 5, dentro);
        pincel.fill(cx - 2, Y_REGUA + 6, cx + 3, Y_REGUA + 7, fora);
        pincel.fill(cx - 1, Y_REGUA + 7, cx + 2, Y_REGUA + 8, fora);
        pincel.fill(cx, Y_REGUA + 8, cx + 1, Y_REGUA + 9, fora);

        pincel.texto(quadro.t().T(T_TENSAO), TX, Y_TEXTO, opaco(paleta.mudo()), false, 0);
        int pct = perigo || zona == 2 ? paleta.perigo()
                : v.decreto() ? paleta.acento() : paleta.texto();
        // The 1e-6 nudge keeps a value like 59.9999999 from showing as 59.
        PainelPintor.textoDireita(pincel, Integer.toString((int) Math.floor(v.tensao() + 1e-6)),
                TX1 + tremor, Y_TEXTO, opaco(pct));

        if (v.decreto()) {
            pincel.fill(TX, Y_REGUA, TX1, Y_REGUA + REGUA_H, opaco(paleta.apagado()));
            // Half the decree elapsed gives round(62 * 0.5) = 31 units of fill.
            int ponta = Math.round(REGUA_W * v.carga());
            if (ponta > 0) {
                pincel.fill(TX, Y_REGUA, TX + ponta, Y_REGUA + REGUA_H, opaco(paleta.texto()));
                pincel.fill(TX, Y_REGUA + REGUA_H - 1, TX + ponta, Y_REGUA + REGUA_H, opaco(paleta.acento()));
            }
        } else {
            // With quente 60 and critica 90, x1 = 32 + 37 = 69 and x2 = 32 + 56 = 88.
            int x1 = TX + Math.round(REGUA_W * v.quente() / 100.0f);
            int x2 = TX + Math.round(REGUA_W * v.critica() / 100.0f);
            int ponta = TX + Math.round(REGUA_W * alvo);
            // Three bands are each lit up to the marker and faint past it, and stop one unit short
            // of the next band.
            faixa(pincel, TX, x1 - 1, ponta,
                    paleta.acento(), Cor.mix(paleta.acento(), paleta.placa(), 0.72),
                    paleta.placa());
            faixa(pincel, x1, x2 - 1, ponta,
                    paleta.texto(), Cor.mix(paleta.texto(), paleta.placa(), 0.70),
                    paleta.placa());
            faixa(pincel, x2, TX1, ponta,
                    paleta.perigo(), Cor.mix(paleta.perigo(), paleta.placa(), 0.66),
                    paleta.placa());
            // Tick for the decree minimum; the default 25 lands at 32 + 16 = 48, and it is
            // accented once tension reaches it.
            int minDecreto = TX + Math.round(REGUA_W * v.decretoMin() / 100.0f);
            pincel.fill(minDecreto, Y_MARCA + 6, minDecreto + 1, Y_DIVISA,
                    opaco(v.tensao() >= v.decretoMin() ? paleta.acento() : paleta.chipBorda()));

            // The marker plus shake is clamped so its three-wide cap stays inside the ruler.
            int px = Math.max(TX + 1, Math.min(TX1 - 2, ponta + tremor));
            int mira = opaco(perigo ? paleta.perigo() : paleta.texto());
            pincel.fill(px - 1, Y_MARCA, px + 2, Y_MARCA + 1, mira);
            pincel.fill(px, Y_REGUA, px + 1, Y_REGUA + REGUA_H, mira);
        }

        if (!v.decreto()) {
            if (v.esfria()) {
                divisa(pincel, TX, Y_DIVISA, false, opaco(paleta.bom()));
            } else if (v.sobe()) {
                // Rising shows gear minus one chevrons, from 1 to 3.
                int n = Math.max(1, Math.min(3, v.marcha() - 1));
                int cor = perigo ? paleta.perigo()
                        : n == 3 ? Cor.mix(paleta.texto(), paleta.perigo(), 0.6)
                        : n == 2 ? paleta.texto() : paleta.acento();
                int esmaecida = opaco(Cor.mix(cor, paleta.placa(), 0.5));
                // vaga cycles through 0..n every 220 ms. At vaga == n all chevrons are full;
                // otherwise only chevron vaga is full. One chevron or reduced mode turns this off.
                int vaga = quadro.reduzido() || n == 1 ? -1 : (int) ((quadro.agoraMs() / 220L) % (n + 1));
                for (int i = 0; i < n; i++) {
                    divisa(pincel, TX + i * 7, Y_DIVISA, true,
                            vaga >= 0 && i != vaga && vaga != n ? esmaecida : opaco(cor));
                }
            }
        }
    }

    private static void faixa(
            Pincel pincel, int a, int b, int ponta, int aceso, int acesoFraco, int placa
    ) {
        // An empty span draws nothing.
        if (b <= a) return;
        pincel.fill(a, Y_REGUA, b, Y_REGUA + REGUA_H, opaco(acesoFraco));
        // The lit part ends at the marker or the band end, whichever comes first.
        int que = Math.min(b, ponta);
        if (que > a) {
            pincel.fill(a, Y_REGUA, que, Y_REGUA + REGUA_H, opaco(aceso));
            pincel.fill(a, Y_REGUA + REGUA_H - 1, que, Y_REGUA + REGUA_H, opaco(Cor.mix(aceso, placa, 0.35)));
        }
    }

    private static void divisa(Pincel pincel, int x, int y, boolean cima, int cor) {
        // Three rows 1, 3 and 5 wide; cima puts the narrow row on top, giving an upward arrow.
        int yTra = cima ? y : y + 2;
        int yMeio = y + 1;
        int yFrente = cima ? y + 2 : y;
        pincel.fill(x + 2, yTra, x + 3, yTra + 1, cor);
        pincel.fill(x + 1, yMeio, x + 4, yMeio + 1, cor);
        pincel.fill(x, yFrente, x + 5, yFrente + 1, cor);
    }

    public static int larguraRomano(int algarismos) {
        return algarismos == 4 ? 12 : 4 * algarismos + (algarismos - 1);
    }

    static void romano(Pincel pincel, int algarismos, int cx, int y, int cor) {
        int x = cx - larguraRomano(algarismos) / 2;
        if (algarismos == 4) {
            um(pincel, x, y, cor);
            x += 5;
            pincel.fill(x, y, x + 2, y + 4, cor);
            pincel.fill(x + 5, y, x + 7, y + 4, cor);
            pincel.fill(x + 1, y + 4, x + 3, y + 7, cor);
            pincel.fill(x + 4, y + 4, x + 6, y + 7, cor);
            pincel.fill(x + 2, y + 7, x + 5, y + 9, cor);
            return;
        }
        for (int i = 0; i < algarismos; i++) um(pincel, x + i * 5, y, cor);
    }

    private static void um(Pincel pincel, int x, int y, int cor) {
        pincel.fill(x, y, x + 4, y + 1, cor);
        pincel.fill(x + 1, y + 1, x + 3, y + 8, cor);
        pincel.fill(x, y + 8, x + 4, y + 9, cor);
    }

    private static int opaco(int c) {
        return PainelPaleta.opaco(c);
    }

    static String decimos(long ms) {
        // Rounds up to tenths of a second. 1234 ms gives 13, shown as "1.3"; zero or negative
        // input gives "0.0".
        long d = Math.max(0, (ms + 99) / 100);
        return (d / 10) + "." + (d % 10);
    }
}
