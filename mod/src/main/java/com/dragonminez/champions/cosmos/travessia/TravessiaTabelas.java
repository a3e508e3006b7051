/*
 * Holds fixed timing tables for a two-way traversal sequence, one table set for "saida" and one
 * for "entrada". Each direction exposes, through Sentido, its beat times, named time segments,
 * keyframed effect curves, timed sounds and a music cue. Effect curves are arrays of {time, value}
 * points built by curva and read by amostra, which eases between neighbouring points and clamps
 * past either end. The single instances SAIDA and ENTRADA are built once at class load, and
 * trechoEm maps a time to the segment that covers it.
 */
package com.dragonminez.champions.cosmos.travessia;

import java.util.List;

public final class TravessiaTabelas {

    private TravessiaTabelas() {}

    /** Monta uma tabela de pontos {@code {em, valor}} a partir de pares planos ({@code em1, v1, em2, v2, …}). */
    public static double[][] curva(double... valores) {
        // Pairs are read two values at a time, so an odd trailing value is dropped: curva(0, 0,
        // 0.35, 1) gives {{0,0},{0.35,1}}, and five values still give two points.
        double[][] pontos = new double[valores.length / 2][];
        // The i + 1 bound stops the loop before an unpaired last value, so the array is filled
        // completely with no null rows.
        for (int i = 0; i + 1 < valores.length; i += 2) {
            pontos[i / 2] = new double[]{valores[i], valores[i + 1]};
        }
        return pontos;
    }

    /** Amostra a tabela em {@code t}, suavizando (smoothstep) entre pontos vizinhos; fora das pontas devolve o valor da ponta. */
    public static double amostra(double[][] curva, double t) {
        // Any t at or before the first point's time returns that point's value unchanged.
        if (t <= curva[0][0]) return curva[0][1];
        for (int i = 1; i < curva.length; i++) {
            if (t <= curva[i][0]) {
                double[] a = curva[i - 1], b = curva[i];
                // k is t's fraction of the way from a to b, in 0..1. The 1e-6 floor keeps the
                // divisor positive.
                double k = (t - a[0]) / Math.max(1e-6, b[0] - a[0]);
                // Smoothstep 3k² − 2k³ gives zero slope at both points: k = 0.5 → 0.5, k = 0.25 →
                // 0.15625. On barras, t = 0.175 lies halfway between {0,0} and {0.35,1}, so the
                // sample is 0.5.
                double z = k * k * (3 - 2 * k);
                return a[1] + (b[1] - a[1]) * z;
            }
        }
        // Past the last point the last value is held. Tables that end at time 99 use this to keep
        // a value for the rest of the sequence.
        return curva[curva.length - 1][1];
    }
    /**
     * Shorthand for the common case where the last flag is false.
     */
    private static Som som(double em, String caminho, double volume, double tom) {
        return som(em, caminho, volume, tom, false);
    }

    /** Cria um som com o prefixo de recurso {@code dragonminez:}. */
    private static Som som(double em, String caminho, double volume, double tom,
                           boolean aoTempo) {
        // Volume and pitch are narrowed to float here, and aoTempo becomes the record's c
        // component.
        return new Som(em, "dragonminez:" + caminho, (float) volume, (float) tom, aoTempo);
    }

    /**
     * ZERO is a single point {0,0}, so it samples to 0 at every t. Every Fx field starts as this
     * same array, so its contents must not be changed.
     */
    public static final double[][] ZERO = curva(0, 0);

    /**
     * de and ate bound a half-open interval [de, ate) that trechoEm tests. onde is a one-letter
     * tag ('A', 'B' or 'C' in the tables).
     */
    public record Trecho(String nome, double de, double ate, char onde, String tipo) {}

    /**
     * In the tables, entries with c set to true take their times straight from the Chegada offsets
     * (for example C.CARTAO) without adding B.C. Entries with c false use beat times counted from
     * the start.
     */
    public record Som(double t, String som, float vol, float tom,
                      boolean c) { }

    /**
     * In both tables, corte is set to B.C and rapido to that direction's T0_RAPIDO minus 0.02. fim
     * equals ate − de.
     */
    public record Musica(String faixa, double de, double ate, double entra, double sai,
                         double ganho, double corte, double rapido, String som,
                         String somRapido, String somChegada, double vol, double fim) {}

    /**
     * Public mutable curve holders. Each Sentido's instance initializer replaces the curves it
     * uses, and the rest stay ZERO and sample 0: Saida leaves fogo, nuvem, dissolve, auraVacuo and
     * auraTamVacuo, and Entrada leaves carga.
     */
    public static final class Fx {
        public double[][] barras = ZERO, clarao = ZERO, impacto = ZERO, linhas = ZERO,
                tremor = ZERO, carga = ZERO, altitude = ZERO, fogo = ZERO, nuvem = ZERO,
                dissolve = ZERO, aura = ZERO, auraTam = ZERO, auraVacuo = ZERO,
                auraTamVacuo = ZERO, soco = ZERO, pulso = ZERO, raios = ZERO,
                cometa = ZERO;
    }

    /**
     * Beat times in ascending order, which the curves built from them rely on. teleporteTicks
     * converts TELEPORTE at 20 ticks per unit.
     */
    public static final class BatidasSaida {
        public final double INICIO = 0.0;
        public final double PUXA = 0.584;
        public final double IMPULSO = 0.8;
        public final double PASSA = 1.4;
        public final double TELEPORTE = 2.45;
        public final double CORTE = 2.514;
        public final double LIMIAR = 3.111;
        public final double C = 3.75;
    }

    /**
     * Offsets counted from B.C. FIM sets the end of the whole saida sequence at 3.75 + 2.85 = 6.6.
     */
    public static final class ChegadaSaida {
        public final double FREIO = 0.0;
        public final double VIRA = FREIO + 0.66;
        public final double CARTAO = FREIO + 0.942;
        public final double FIM = FREIO + 2.85;
    }

    /** Um sentido da travessia: tempos, trechos, efeitos, sons e música. */
    public interface Sentido {
        String nome();
        boolean saida();
        double teleporte();
        /**
         * c() is the time where the 'C' segments begin, and fimC() is their length, so c() +
         * fimC() is the total: 6.6 for saida and 6.778 for entrada.
         */
        double c();
        double fimC();
        double cartao();
        int teleporteTicks();
        double t0Rapido();
        List<Trecho> trechos();
        Fx fx();
        List<Som> sons();
        Musica musica();
    }

    /**
     * Only instance is SAIDA, because the constructor is private.
     */
    public static final class Saida implements Sentido {
        public final String nome = "saida";
        /**
         * B and C must stay declared above trechos, FX and the initializer block. Fields
         * initialize in text order, so moving them lower would leave B null when the curves are
         * built.
         */
        public final BatidasSaida B = new BatidasSaida();
        public final ChegadaSaida C = new ChegadaSaida();
        /**
         * 2.45 × 20 = 49.0, which rounds to 49 ticks.
         */
        public final int TELEPORTE_TICKS = (int) Math.round(B.TELEPORTE * 20);
        /**
         * Segments are contiguous, with each ate equal to the next de, and together they cover 0
         * to B.C + C.FIM = 6.6.
         */
        public final List<Trecho> trechos = List.of(
                new Trecho("A carga", B.INICIO, B.IMPULSO, 'A', "carga"),
                new Trecho("O impulso", B.IMPULSO, B.PASSA, 'A', "impulso"),
                new Trecho("A alta atmosfera", B.PASSA, B.CORTE, 'B', "subida"),
                new Trecho("Ele vem no véu", B.CORTE, B.LIMIAR, 'B', "vem"),
                new Trecho("O limiar", B.LIMIAR, B.C, 'B', "limiar"),
                new Trecho("A órbita", B.C, B.C + C.FIM, 'C', "orbita"));

        public final Fx FX = new Fx();
        public final List<Som> SONS;
        {
            // The points are {0,0}, {0.35,1}, {6.0,1}, {6.6,0}: a rise to 1 by 0.35, a hold, then
            // a fall to 0 over the last 0.60 before the end.
            FX.barras = curva(0, 0, 0.35, 1, B.C + C.FIM - 0.60, 1, B.C + C.FIM, 0);
            // Each beat gets a zero point just before it, a peak just after it and a fall back, so
            // the flashes stay separate instead of blending across beats.
            FX.clarao = curva(B.IMPULSO - 0.01, 0, B.IMPULSO + 0.02, 0.55,
                    B.IMPULSO + 0.22, 0, B.PASSA - 0.12, 0, B.PASSA, 0.90,
                    B.PASSA + 0.18, 0, B.CORTE - 0.01, 0, B.CORTE + 0.02, 0.30,
                    B.CORTE + 0.16, 0, B.LIMIAR - 0.02, 0, B.LIMIAR + 0.05, 0.85,
                    B.LIMIAR + 0.40, 0.10, B.C - 0.10, 0.10, B.C, 0.55,
                    B.C + 0.35, 0);
            FX.impacto = curva(B.IMPULSO + 0.01, 0, B.IMPULSO + 0.04, 1.0,
                    B.IMPULSO + 0.12, 1.0, B.IMPULSO + 0.15, 0);
            FX.linhas = curva(B.IMPULSO - 0.01, 0, B.IMPULSO + 0.03, 1.0, B.PASSA, 0.55,
                    B.LIMIAR - 0.40, 0.35, B.LIMIAR + 0.05, 0.90,
                    B.C + 0.40, 0);
            // The final {99, 0} point makes the last segment very long. At t = 6.6, k = (6.6 −
            // 4.25) / 94.75 ≈ 0.025, so the value is still about 0.0499.
            FX.tremor = curva(B.IMPULSO - 0.02, 0, B.IMPULSO + 0.04, 1.10,
                    B.IMPULSO + 0.50, 0.35, B.PASSA, 0.30, B.CORTE, 0.45,
                    B.CORTE + 0.30, 0.25, B.LIMIAR - 0.05, 0.25,
                    B.LIMIAR + 0.05, 0.90, B.C + 0.50, 0.05, 99, 0);
            FX.carga = curva(0.05, 0, B.PUXA, 0.80,
                    B.IMPULSO - 0.03, 1.0, B.IMPULSO + 0.05, 0, 99, 0);
            // The last peak is placed at B.C + C.CARTAO, the same moment as the switch_on sound,
            // which is listed at plain C.CARTAO with the flag true.
            FX.soco = curva(B.IMPULSO - 0.01, 0, B.IMPULSO + 0.03, 7,
                    B.IMPULSO + 0.30, 0,
                    B.CORTE - 0.01, 0, B.CORTE + 0.03, 3,
                    B.CORTE + 0.25, 0,
                    B.LIMIAR - 0.01, 0, B.LIMIAR + 0.04, 6,
                    B.LIMIAR + 0.35, 0,
                    B.C - 0.01, 0, B.C + 0.03, 3, B.C + 0.30, 0,
                    B.C + C.CARTAO - 0.01, 0, B.C + C.CARTAO + 0.04, 2,
                    B.C + C.CARTAO + 0.40, 0);
            // Rises from 0.05 at PASSA to 1.0 at LIMIAR, then holds 1 up to 99.
            FX.altitude = curva(B.PASSA, 0.05, B.LIMIAR, 1.0, 99, 1);
            FX.aura = curva(0.02, 0, 0.30, 0.5, B.PUXA, 0.75,
                    B.IMPULSO - 0.02, 0.85, B.IMPULSO + 0.05, 1.0,
                    B.C, 0.90, B.C + C.VIRA, 0.85,
                    B.C + C.FIM - 0.60, 0.5, B.C + C.FIM, 0);
            FX.auraTam = curva(0, 0, B.PUXA, 0.12, B.IMPULSO, 0.20,
                    B.IMPULSO + 0.06, 0.55, B.IMPULSO + 0.50, 0.25,
                    B.C, 0.20, B.C + 0.30, 0.10, 99, 0.05);
            FX.pulso = curva(B.IMPULSO - 0.01, 0, B.IMPULSO + 0.02, 1.0,
                    B.IMPULSO + 0.35, 0,
                    B.LIMIAR - 0.01, 0, B.LIMIAR + 0.02, 0.7,
                    B.LIMIAR + 0.35, 0, B.C - 0.01, 0, B.C + 0.03, 0.6,
                    B.C + 0.35, 0,
                    B.C + C.CARTAO - 0.01, 0, B.C + C.CARTAO + 0.03, 0.45,
                    B.C + C.CARTAO + 0.40, 0);
            FX.raios = curva(0.25, 0, B.PUXA, 0.45, B.IMPULSO, 0.60,
                    B.IMPULSO + 0.25, 0, 99, 0);
            FX.cometa = curva(B.IMPULSO + 0.04, 0, B.IMPULSO + 0.10, 1.0,
                    B.C - 0.02, 1.0, B.C, 0, 99, 0);
            // List.of gives an immutable list. The last two entries carry the true flag and use
            // offsets from the start of 'C'.
            SONS = List.of(
                    som(0.02, "aura_start", 0.55, 0.80),
                    som(0.25, "ki_charge_loop", 0.45, 0.75),
                    som(B.IMPULSO, "champions_explosion_pop", 0.85, 0.70),
                    som(B.IMPULSO + 0.02, "champions_dash_comet", 0.90, 0.85),
                    som(B.PASSA - 0.08, "champions_zanzoken_tight", 0.70, 0.90),
                    som(B.PASSA + 0.15, "champions_fall_whoosh", 0.75, 1.15),
                    som(B.CORTE, "champions_zanzoken_tight", 0.40, 1.10),
                    som(B.LIMIAR - 0.05, "champions_zanzoken_tight", 0.60, 0.60),
                    som(B.LIMIAR, "ki_explosion_impact", 0.55, 1.20),
                    som(0.04, "champions_explosion_pop", 0.45, 1.15, true),
                    som(C.CARTAO, "switch_on", 0.50, 0.70, true));
        }
        /**
         * The music window runs from 34.614 to 42.300, and 42.300 − 34.614 = 7.686 is passed again
         * as fim.
         */
        public final Musica MUSICA = new Musica("menu_music-13", 34.614, 42.300,
                0.03, 0.60, 0.9, B.C, B.IMPULSO - 0.02,
                "dragonminez:travessia_saida", "dragonminez:travessia_saida_rapida",
                "dragonminez:travessia_saida_chegada", 1.0, 7.686);
        /**
         * 0.8, the impulse beat. The Musica rapido value is 0.02 earlier, at 0.78.
         */
        public final double T0_RAPIDO = B.IMPULSO;

        private Saida() {}

        @Override public String nome() { return nome; }
        @Override public boolean saida() { return true; }
        @Override public double teleporte() { return B.TELEPORTE; }
        @Override public double c() { return B.C; }
        @Override public double fimC() { return C.FIM; }
        @Override public double cartao() { return C.CARTAO; }
        @Override public int teleporteTicks() { return TELEPORTE_TICKS; }
        @Override public double t0Rapido() { return T0_RAPIDO; }
        @Override public List<Trecho> trechos() { return trechos; }
        @Override public Fx fx() { return FX; }
        @Override public List<Som> sons() { return SONS; }
        @Override public Musica musica() { return MUSICA; }
    }

    /**
     * DISSOLVE (0.35) and VIRA (0.352) are 0.002 apart, and TELEPORTE (0.75) falls before MERGULHO
     * (0.8).
     */
    public static final class BatidasEntrada {
        public final double INICIO = 0.0;
        public final double DISSOLVE = INICIO + 0.35;
        public final double VIRA = INICIO + 0.352;
        public final double TELEPORTE = INICIO + 0.75;
        public final double MERGULHO = INICIO + 0.800;
        public final double VEU = 1.36;
        public final double METEORO = 1.9;
        public final double NUVENS = 2.9;
        public final double C = 3.778;
    }

    /**
     * ALTURA is reachable only through Entrada.C, because Sentido has no accessor for it.
     */
    public static final class ChegadaEntrada {
        public final double FREIO = 0.45;
        public final double POUSO = 1.807;
        public final double CARTAO = 1.9;
        public final double FIM = 3.0;
        public final double ALTURA = 46.0;
    }

    /**
     * Only instance is ENTRADA, and B and C must precede the initializer for the same reason as in
     * Saida.
     */
    public static final class Entrada implements Sentido {
        public final String nome = "entrada";
        public final BatidasEntrada B = new BatidasEntrada();
        public final ChegadaEntrada C = new ChegadaEntrada();
        /**
         * 0.75 × 20 = 15 ticks.
         */
        public final int TELEPORTE_TICKS = (int) Math.round(B.TELEPORTE * 20);
        /**
         * The first four segments are tagged 'B' and end at B.C = 3.778. Descida ends at 3.778 +
         * 1.807 = 5.585, and pouso ends at 6.778.
         */
        public final List<Trecho> trechos = List.of(
                new Trecho("A mira", B.INICIO, B.MERGULHO, 'B', "mira"),
                new Trecho("A reentrada", B.MERGULHO, B.METEORO, 'B', "reentrada"),
                new Trecho("O meteoro", B.METEORO, B.NUVENS, 'B', "meteoro"),
                new Trecho("As nuvens", B.NUVENS, B.C, 'B', "nuvens"),
                new Trecho("A descida", B.C, B.C + C.POUSO, 'C', "descida"),
                new Trecho("O pouso", B.C + C.POUSO, B.C + C.FIM, 'C', "pouso"));

        public final Fx FX = new Fx();
        public final List<Som> SONS;
        {
            FX.barras = curva(0, 0, 0.35, 1, B.C + C.FIM - 0.60, 1, B.C + C.FIM, 0);
            FX.clarao = curva(B.MERGULHO - 0.01, 0, B.MERGULHO + 0.02, 0.50,
                    B.MERGULHO + 0.20, 0, B.C - 0.06, 0, B.C, 0.45,
                    B.C + 0.30, 0, B.C + C.POUSO - 0.02, 0,
                    B.C + C.POUSO, 0.35, B.C + C.POUSO + 0.25, 0);
            FX.impacto = curva(B.MERGULHO + 0.01, 0, B.MERGULHO + 0.04, 1.0,
                    B.MERGULHO + 0.12, 1.0, B.MERGULHO + 0.15, 0,
                    B.C + C.POUSO + 0.01, 0, B.C + C.POUSO + 0.03, 1.0,
                    B.C + C.POUSO + 0.10, 1.0, B.C + C.POUSO + 0.12, 0);
            FX.soco = curva(B.MERGULHO - 0.01, 0, B.MERGULHO + 0.03, 8,
                    B.MERGULHO + 0.32, 0,
                    B.VEU - 0.01, 0, B.VEU + 0.03, 4,
                    B.VEU + 0.30, 0,
                    B.C - 0.01, 0, B.C + 0.03, 5, B.C + 0.30, 0,
                    B.C + C.FREIO - 0.01, 0, B.C + C.FREIO + 0.03, 5,
                    B.C + C.FREIO + 0.30, 0,
                    B.C + C.POUSO - 0.01, 0, B.C + C.POUSO + 0.03, 9,
                    B.C + C.POUSO + 0.35, 0);
            FX.linhas = curva(B.MERGULHO - 0.01, 0, B.MERGULHO + 0.03, 1.0,
                    B.NUVENS, 0.60, B.C, 0.30,
                    B.C + 0.45, 0.70, B.C + 0.45 + 0.50, 0);
            FX.tremor = curva(B.MERGULHO - 0.02, 0, B.MERGULHO + 0.04, 0.90,
                    B.MERGULHO + 0.60, 0.45, B.NUVENS, 0.75,
                    B.C, 0.35, B.C + 0.45, 0.60, B.C + 0.45 + 0.40, 0.10,
                    B.C + C.POUSO - 0.02, 0.05, B.C + C.POUSO + 0.04, 1.2,
                    B.C + C.POUSO + 0.60, 0.10, 99, 0);
            // Fire builds from VEU, peaks just before NUVENS and falls back to 0 by B.C, so the
            // nuvem curve takes over as it fades.
            FX.fogo = curva(B.VEU - 0.04, 0, B.VEU + 0.35, 0.85,
                    B.NUVENS - 0.10, 1.0, B.NUVENS + 0.30, 0.40,
                    B.C, 0);
            FX.nuvem = curva(B.NUVENS, 0, B.NUVENS + 0.35, 0.55,
                    B.C - 0.20, 1.0, B.C + 0.05, 1.0, B.C + 0.45, 0);
            // Unlike saida, altitude falls here: 1.15 at the start, 1.0 at VEU, 0.1 from B.C
            // onward, held by clamping.
            FX.altitude = curva(0, 1.15, B.MERGULHO, 1.14, B.VEU, 1.0,
                    B.NUVENS, 0.15, B.C, 0.1);
            // Fades from 1 to 0 over the first 0.35; at t = 0.175 it samples 0.5.
            FX.dissolve = curva(0, 1, B.DISSOLVE, 0);
            // B.C + 0.45 repeats the C.FREIO offset (0.45) as a literal, so the aura burst lines
            // up with the braking sound. Changing FREIO alone would split them.
            FX.aura = curva(B.C + 0.45 - 0.02, 0, B.C + 0.45 + 0.04, 1,
                    B.C + C.POUSO, 0.90, B.C + C.POUSO + 0.60, 0);
            FX.auraTam = curva(B.C + 0.45 - 0.02, 0, B.C + 0.45 + 0.04, 0.50,
                    B.C + 0.45 + 0.40, 0.15, 99, 0.10);
            FX.auraVacuo = curva(B.MERGULHO - 0.02, 0, B.MERGULHO + 0.05, 1.0,
                    B.C - 0.10, 0.85, B.C + 0.45 - 0.02, 0.60,
                    B.C + 0.45 + 0.04, 1.0, B.C + C.POUSO, 0.90,
                    B.C + C.POUSO + 0.60, 0);
            FX.auraTamVacuo = curva(B.MERGULHO - 0.02, 0, B.MERGULHO + 0.05, 0.45,
                    B.MERGULHO + 0.50, 0.12, B.C + 0.45 - 0.02, 0.10,
                    B.C + 0.45 + 0.04, 0.50, B.C + 0.45 + 0.40, 0.15,
                    99, 0.10);
            FX.pulso = curva(B.MERGULHO - 0.01, 0, B.MERGULHO + 0.02, 0.80,
                    B.MERGULHO + 0.35, 0,
                    B.C + 0.45 - 0.01, 0, B.C + 0.45 + 0.02, 1.0,
                    B.C + 0.45 + 0.40, 0,
                    B.C + C.POUSO - 0.01, 0, B.C + C.POUSO + 0.02, 1.0,
                    B.C + C.POUSO + 0.40, 0);
            FX.raios = curva(B.C + 0.45 - 0.01, 0, B.C + 0.45 + 0.02, 0.60,
                    B.C + 0.45 + 0.40, 0,
                    B.C + C.POUSO - 0.01, 0, B.C + C.POUSO + 0.02, 0.50,
                    B.C + C.POUSO + 0.35, 0);
            FX.cometa = curva(B.MERGULHO + 0.04, 0, B.MERGULHO + 0.10, 1.0,
                    B.C + 0.45 - 0.06, 1.0, B.C + 0.45, 0, 99, 0);
            // Times for entries with the true flag are offsets from B.C, so C.POUSO = 1.807
            // matches the soco and tremor peaks at B.C + C.POUSO.
            SONS = List.of(
                    som(0.05, "champions_zanzoken_tight", 0.60, 0.70),
                    som(B.MERGULHO, "champions_dash_comet", 0.90, 0.70),
                    som(B.MERGULHO + 0.25, "ki_burning_charge", 0.60, 0.60),
                    som(B.NUVENS - 0.10, "champions_fall_whoosh", 0.85, 0.75),
                    som(0.0, "champions_zanzoken_tight", 0.45, 0.85, true),
                    som(C.FREIO, "champions_explosion_pop", 0.75, 0.85, true),
                    som(C.FREIO + 0.05, "aura_start", 0.50, 0.90, true),
                    som(C.POUSO, "champions_ground_impact", 1.0, 0.80, true),
                    som(C.CARTAO, "switch_on", 0.50, 0.70, true));
        }
        /**
         * fim holds 70.400 − 63.398 as computed in double arithmetic, hence the long tail of
         * digits.
         */
        public final Musica MUSICA = new Musica("menu_music-11", 63.398,
                70.400, 0.03, 0.6, 0.1, B.C, B.MERGULHO - 0.02,
                "dragonminez:travessia_entrada", "dragonminez:travessia_entrada_rapida",
                "dragonminez:travessia_entrada_chegada", 1.0, 7.0020000000000024);
        public final double T0_RAPIDO = B.MERGULHO;

        private Entrada() {}

        @Override public String nome() { return nome; }
        @Override public boolean saida() { return false; }
        @Override public double teleporte() { return B.TELEPORTE; }
        @Override public double c() { return B.C; }
        @Override public double fimC() { return C.FIM; }
        @Override public double cartao() { return C.CARTAO; }
        @Override public int teleporteTicks() { return TELEPORTE_TICKS; }
        @Override public double t0Rapido() { return T0_RAPIDO; }
        @Override public List<Trecho> trechos() { return trechos; }
        @Override public Fx fx() { return FX; }
        @Override public List<Som> sons() { return SONS; }
        @Override public Musica musica() { return MUSICA; }
    }

    /**
     * Static fields initialize in text order. ZERO sits above these, so every Fx default is
     * non-null when the two instances are built.
     */
    public static final Saida SAIDA = new Saida();
    public static final Entrada ENTRADA = new Entrada();

    public static final double TOLERANCIA_C = 0.1;
    public static final double FADE_ATRASO = 0.35;

    /**
     * Returns the first segment whose [de, ate) holds t. Any t before 0 or at or after the end
     * falls back to the last segment. For saida, t = 0.8 gives "O impulso" because "A carga"
     * excludes its end, and t = 7 gives "A órbita". The segment list must be non-empty.
     */
    public static Trecho trechoEm(Sentido topo, double t) {
        for (Trecho tr : topo.trechos()) {
            if (t >= tr.de() && t < tr.ate()) return tr;
        }
        return topo.trechos().get(topo.trechos().size() - 1);
    }
}
