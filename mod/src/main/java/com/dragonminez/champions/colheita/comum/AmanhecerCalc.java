package com.dragonminez.champions.colheita.comum;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * Cálculos puros do Amanhecer: agenda automática, meta da Aurora, assistência,
 * parte e elegibilidade de cada jogador, avisos, lugares dos blocos, ondas e
 * posições em espiral.
 *
 * <p>Estático, sem Minecraft e determinístico pelos argumentos — o tempo e os
 * sorteios chegam de fora.
 */
public final class AmanhecerCalc {

    private AmanhecerCalc() {
    }

    // --- 1. O Amanhecer -----------------------------------------------------

    /**
     * Em que instante abre o Amanhecer: na hora {@code hora} do dia em que cai
     * {@code desdeMs} + {@code antecedenciaHoras}, ou no dia seguinte se essa hora
     * já passou. Hora inválida vale 20h30. Devolve ms epoch.
     */
    public static long agendaAutomatica(long desdeMs, String hora, ZoneId zona,
                                        double antecedenciaHoras) {
        LocalTime t;
        try {
            // Null, blank or malformed text falls back to 20:30. "8:30" is malformed because parse
            // needs two-digit hours.
            t = LocalTime.parse(hora == null ? "" : hora.trim());
        } catch (RuntimeException e) {
            t = LocalTime.of(20, 30);
        }
        // A negative antecedencia counts as 0. 1.5 h adds 5,400,000 ms.
        long minimo = desdeMs + Math.round(Math.max(0.0, antecedenciaHoras) * 3_600_000.0);
        ZonedDateTime z = Instant.ofEpochMilli(minimo).atZone(zona);
        // A local time that falls in a daylight-saving gap is moved later by atZone.
        ZonedDateTime c = z.toLocalDate().atTime(t).atZone(zona);
        // If minimo falls at 21:00 and hora is 20:30, the result is 20:30 the next day. An exact
        // match stays on the same day.
        if (c.toInstant().toEpochMilli() < minimo) c = c.plusDays(1);
        return c.toInstant().toEpochMilli();
    }

    // --- 2. Meta e partilha -------------------------------------------------

    /** Meta da Aurora: Lumes por jogador (≥ 1) × o maior entre os presentes e o
     *  mínimo de jogadores (≥ 1). */
    public static double metaAurora(double lumesPorJogador, int presentes, int minimoJogadores) {
        // With 2.0 Lumes per player, 3 present and a minimum of 5, the meta is 2 × 5 = 10.
        return Math.max(1.0, lumesPorJogador)
                * Math.max(Math.max(1, minimoJogadores), presentes);
    }

    /** Multiplicador de assistência pelo tempo decorrido: {@code mult2} a partir de
     *  {@code aposSeg2}, {@code mult1} a partir de {@code aposSeg1} (ambos ≥ 1),
     *  senão 1. Não empilham. */
    public static double assistencia(double segundos, double aposSeg1, double mult1,
                                     double aposSeg2, double mult2) {
        // aposSeg2 is checked first, which assumes it is later than aposSeg1. Multipliers below 1
        // are raised to 1.
        if (segundos >= aposSeg2) return Math.max(1.0, mult2);
        if (segundos >= aposSeg1) return Math.max(1.0, mult1);
        return 1.0;
    }

    /**
     * Fração da parte de um jogador — metade pelos golpes e metade pelos Lumes,
     * cada metade saturando na sua cota (cota ≤ 0 vale 0).
     */
    public static double parte(double golpesAplicados, double cotaGolpes,
                               double lumesPegos, double cotaLumes) {
        double g = cotaGolpes <= 0 ? 0.0 : Math.min(1.0, Math.max(0.0, golpesAplicados) / cotaGolpes);
        double l = cotaLumes <= 0 ? 0.0 : Math.min(1.0, Math.max(0.0, lumesPegos) / cotaLumes);
        // With 3 of 6 golpes and 10 Lumes against a cota of 5, the parte is 0.25 + 0.5 = 0.75.
        return 0.5 * g + 0.5 * l;
    }

    /** Elegível: presença mínima + (golpes mínimos OU Lumes mínimos). */
    public static boolean elegivel(double presencaSeg, double presencaMin,
                                   double golpes, double golpesMin,
                                   double lumesPegos, double lumesMin) {
        return presencaSeg >= presencaMin && (golpes >= golpesMin || lumesPegos >= lumesMin);
    }

    // --- 3. Avisos ----------------------------------------------------------

    /**
     * Qual aviso dar agora: o aviso ({@code avisosSeg}, em segundos faltando) cuja
     * janela {@code (x − max(2s, x/10), x]} contém {@code faltaMs} e que ainda não
     * foi dado ({@code dadosMask}, um bit por aviso). Se mais de um cabe, vale o de
     * menos segundos. Sem aviso devido, {@code −1}.
     */
    public static int avisoDevido(long faltaMs, int[] avisosSeg, long dadosMask) {
        int melhor = -1;
        int idx = -1;
        for (int i = 0; i < avisosSeg.length; i++) {
            // Bit i matches index i in avisosSeg, so the long mask covers up to 64 avisos.
            if ((dadosMask & (1L << i)) != 0) continue;
            long a = avisosSeg[i] * 1000L;
            // A 60 s aviso has a 6000 ms window, (54000, 60000]. A 10 s aviso gets the 2000 ms
            // floor, (8000, 10000]. A tick that jumps over a window misses that aviso.
            long janela = Math.max(2000L, a / 10L);
            if (faltaMs <= a && faltaMs > a - janela && (melhor < 0 || avisosSeg[i] < melhor)) {
                melhor = avisosSeg[i];
                idx = i;
            }
        }
        return idx;
    }

    // --- 4. Lugares dos blocos ----------------------------------------------

    /** Os lugares por onde o evento passa. */
    public enum Lugar {
        NENHUM,
        PRACA,
        BOSQUE,
        PANTANO,
        SPAWN;

        public String id() {
            // The id is the lower-case name, such as "praca", and does not depend on the default
            // locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Onde o bloco começa. */
    public static Lugar lugarInicial(String bloco) {
        if (bloco == null) return Lugar.NENHUM;
        return switch (bloco) {
            case "abertura", "aurora", "amanhecer", "viagem" -> Lugar.PRACA;
            case "guardiao1", "batida1" -> Lugar.BOSQUE;
            case "guardiao2", "furia" -> Lugar.PANTANO;
            case "geada" -> Lugar.SPAWN;
            default -> Lugar.NENHUM;
        };
    }

    /** Para onde o bloco leva, ou {@link Lugar#NENHUM} se ele não muda de lugar. */
    public static Lugar lugarDestino(String bloco) {
        if (bloco == null) return Lugar.NENHUM;
        return switch (bloco) {
            case "abertura" -> Lugar.BOSQUE;
            case "batida1" -> Lugar.PANTANO;
            case "furia" -> Lugar.PRACA;
            case "viagem" -> Lugar.SPAWN;
            default -> Lugar.NENHUM;
        };
    }

    /** Lugar do bloco no instante {@code t}: o destino a partir de {@code janelaDe}
     *  (se houver destino e {@code janelaDe} não for NaN), senão o inicial. */
    public static Lugar lugar(String bloco, double t, double janelaDe) {
        Lugar d = lugarDestino(bloco);
        // A NaN janelaDe means no switch time is set, so the bloco stays at its initial lugar.
        if (d != Lugar.NENHUM && !Double.isNaN(janelaDe) && t >= janelaDe) return d;
        return lugarInicial(bloco);
    }

    // --- 5. Ondas -----------------------------------------------------------

    /**
     * Instante (ms) devido ao item {@code k} (0-based) de {@code n}: em ondas de
     * {@code tamanho}, a primeira em {@code deMs} e as seguintes a cada
     * {@code intervaloMs}. Se as ondas não cabem até {@code ateMs}, o intervalo é
     * comprimido para {@code (ateMs − deMs) / (ondas − 1)}.
     */
    public static long ondaDevida(int k, int n, long deMs, long ateMs,
                                  int tamanho, long intervaloMs) {
        int t = Math.max(1, tamanho);
        // With n=10 and tamanho 4 there are 3 waves: k 0–3 fall at deMs, 4–7 at deMs + passo, 8–9
        // at deMs + 2·passo.
        int ondas = Math.max(1, (Math.max(1, n) + t - 1) / t);
        long passo = Math.max(0L, intervaloMs);
        if (ondas > 1 && deMs + (ondas - 1) * passo > ateMs) {
            // With deMs 0, ateMs 10000, 3 waves and an 8000 ms interval, 16000 overruns, so passo
            // becomes 5000. If ateMs is before deMs, passo becomes 0.
            passo = Math.max(0L, (ateMs - deMs) / (ondas - 1));
        }
        // k is not checked against n; a larger k simply lands in later waves.
        return deMs + (k / t) * passo;
    }

    // --- 6. O anel girassol --------------------------------------------------

    /** Ângulo de ouro, π(3 − √5). */
    private static final double GIRASSOL = 2.399963229728653d;

    /**
     * Ponto {@code i} de {@code n} numa espiral de Fermat: raio entre
     * {@code raioMin} e {@code raioMax} por {@code √((i mod n + 0,5)/n)} e ângulo
     * {@code i} × ângulo de ouro. Escreve {@code x, z} em {@code out}, sem alocar.
     */
    public static void girassol(int i, int n, double raioMin, double raioMax, double[] out) {
        int m = Math.max(1, n);
        // floorMod keeps a negative i in range. The radius repeats every n points while the angle
        // keeps growing with i.
        double f = Math.sqrt((Math.floorMod(i, m) + 0.5) / m);
        double r = raioMin + (raioMax - raioMin) * f;
        double a = i * GIRASSOL;
        // out needs at least two slots: x goes to out[0] and z to out[1].
        out[0] = Math.cos(a) * r;
        out[1] = Math.sin(a) * r;
    }

    // --- 7. Limiares de vida -------------------------------------------------

    public static final double[] LIMIARES = {0.75, 0.5, 0.25};
    /**
     * SUFIXOS lines up with LIMIARES by index.
     */
    public static final String[] SUFIXOS = {"_75", "_50", "_25"};

    /** Índice do primeiro limiar ainda não feito ({@code feitos} é bitmask), se a
     *  vida já o cruzou; senão −1. */
    public static int sobrepostoDevido(double vidaFrac, int feitos) {
        for (int i = 0; i < LIMIARES.length; i++) {
            if ((feitos & (1 << i)) != 0) continue;       // esse já foi
            // The 1e-9 lets a vida of exactly 0.5, carried with float error, still count. At most
            // one limiar is returned per call: vida 0.2 with feitos 0 gives 0, then 1 after bit 0
            // is set.
            if (vidaFrac <= LIMIARES[i] + 1e-9) return i; // cruzou
            return -1;                                     // esse ainda não chegou — e o de baixo nem começa
        }
        return -1;
    }
}
