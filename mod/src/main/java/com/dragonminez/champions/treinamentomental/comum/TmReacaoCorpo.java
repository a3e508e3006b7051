package com.dragonminez.champions.treinamentomental.comum;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reação visual do corpo aos eventos da luta: golpes, tensão, pressentimento, exalação, apagão e
 * forma.
 *
 * <p>Puro e <b>determinístico</b>: nenhum gerador aleatório é usado. Cintilação e tremedeira vêm de
 * funções de hash do próprio tempo, então o mesmo instante produz sempre o mesmo quadro.</p>
 *
 * <p>O registro dos eventos é um inteiro (o tipo em 4 bits + um contador de 27 bits): reenviar o
 * mesmo evento não refaz a animação.</p>
 */
public final class TmReacaoCorpo {

    private TmReacaoCorpo() {}

    // ── eventos ─────────────────────────────────────────────────────────────────

    public static final byte NENHUM = 0;
    /** Golpe forte. */
    public static final byte GOLPE_FORTE = 1;
    /** Tensão. */
    public static final byte TENSAO = 2;
    /** Pressentimento. */
    public static final byte PRESSENTE = 3;
    /** Exalar: expande além do teto normal. */
    public static final byte EXALAR = 4;
    /** Apagar: a presença quase some e volta devagar. */
    public static final byte APAGAR = 5;
    /** Forma. */
    public static final byte FORMA = 6;

    static final int TIPOS = 7;

    private static final String[] NOMES = {"nenhum", "forte", "tensao", "pressente", "exalar", "apagar", "forma"};

    // ── config ──────────────────────────────────────────────────────────────────

    /** Vida (%) a partir da qual o perigo alto entra. */
    public static final int VIDA_BAIXA = 30;
    public static final int FORTE_INTERVALO_PASSOS = 10;
    public static final double FORTE_FRACAO_FASE = 0.06;
    public static final double FORTE_MEDIA = 1.75;
    public static final double FORTE_KI_MEDIA = 1.3;

    static final long DUR_GOLPE = 700L;
    static final long DUR_FORTE = 450L;
    static final long DUR_TENSAO = 2000L;
    static final long DUR_FORMA = 1200L;
    static final long DUR_PRESSENTE = 900L;
    static final long DUR_EXALAR = 2600L;
    static final long DUR_APAGAR = 4000L;

    public static final float TETO = 1.0f;
    public static final float TETO_EXALAR = 1.1f;

    // ── nomes e empacotamento ───────────────────────────────────────────────────

    public static String nome(byte tipo) {
        // An out-of-range type gives a marker such as "?9" instead of throwing.
        return tipo >= 0 && tipo < TIPOS ? NOMES[tipo] : "?" + tipo;
    }

    /** Tipo pelo nome (sem diferenciar maiúsculas); {@link #NENHUM} se desconhecido. */
    public static byte porNome(String nome) {
        if (nome == null) return NENHUM;
        String n = nome.trim().toLowerCase(Locale.ROOT);
        // The search starts at 1, so "nenhum" and unknown names both fall through to NENHUM.
        for (byte i = 1; i < TIPOS; i++) {
            if (NOMES[i].equals(n)) return i;
        }
        return NENHUM;
    }

    public static int empacotar(int contador, byte tipo) {
        // The counter must fit in 27 bits so the packed value stays positive. Only the low 4 bits
        // of the type are kept. Example: counter 5, type 2 gives 0x52 = 82.
        return (contador << 4) | (tipo & 0xf);
    }

    public static byte tipo(int evento) {
        return (byte) (evento & 0xf);
    }

    public static int contador(int evento) {
        // The unsigned shift keeps the counter non-negative even if the sign bit is set.
        return evento >>> 4;
    }

    /** Próximo evento: o contador avança (27 bits, com volta) e o tipo é trocado. */
    public static int proximo(int atual, byte tipo) {
        // The mask wraps the counter at 2^27, so 0x7ffffff becomes 0 and the packed value never
        // goes negative.
        return empacotar((contador(atual) + 1) & 0x7ffffff, tipo);
    }

    // ── regras ──────────────────────────────────────────────────────────────────

    /** Vida em porcentagem (arredondada para cima); 100 se os valores não forem utilizáveis. */
    public static int vidaPct(BigDecimal atual, BigDecimal max) {
        if (atual == null || max == null || max.signum() <= 0) return 100;
        if (atual.signum() <= 0) return 0;
        // DECIMAL64 keeps a non-terminating quotient such as 1/3 from throwing
        // ArithmeticException.
        double f = atual.divide(max, MathContext.DECIMAL64).doubleValue();
        // Catches NaN. Both signs are positive here, so a negative ratio can't reach this point.
        if (!(f >= 0.0)) return 100;
        // Rounding up shows any remaining health as at least 1%, so 1 of 300 gives 1. The 1e-9
        // keeps tiny float noise above an exact percentage from rounding it up one.
        return (int) Math.max(0.0, Math.min(100.0, Math.ceil(f * 100.0 - 1e-9)));
    }

    /**
     * Um golpe é forte se tira uma fração grande da fase, ou (com amostras suficientes) se supera a
     * média recente pelo multiplicador correspondente (ki ou físico).
     */
    public static boolean golpeForte(double valor, double media, int vistos, double fracaoFase, boolean ki) {
        // Rejects NaN as well as zero and negative values.
        if (!(valor > 0.0)) return false;
        // The phase fraction needs no history, so it is checked before the average.
        if (fracaoFase >= FORTE_FRACAO_FASE) return true;
        // The average is only trusted after at least 3 hits.
        if (vistos >= 3 && media > 0.0) {
            return valor >= media * (ki ? FORTE_KI_MEDIA : FORTE_MEDIA);
        }
        return false;
    }

    /** Média móvel exponencial dos golpes; valores não positivos ou infinitos são ignorados. */
    public static double media(double media, int vistos, double valor) {
        if (!(valor > 0.0) || Double.isInfinite(valor)) return media;
        // The first valid hit seeds the average. After that the weights are 85/15, so an average
        // of 100 followed by a hit of 200 gives 115.
        return vistos > 0 && media > 0.0 ? media * 0.85 + valor * 0.15 : valor;
    }

    // ── estado ──────────────────────────────────────────────────────────────────

    public static final class Estado {
        /** Último instante de cada evento (ms); MIN_VALUE = nunca. */
        private final long[] inicio = new long[TIPOS];
        private long golpeEm = Long.MIN_VALUE;
        private long ultimo = Long.MIN_VALUE;
        private float perigo;

        public float alfa;
        public float tamanho;
        public float tremor;
        public float fx = 1.0f;
        public float testa = 1.0f;

        public Estado() { Arrays.fill(inicio, Long.MIN_VALUE); }

        /** Registra um evento (só aceita os tipos reais; o relógio é passado por quem chama). */
        public void evento(byte tipo, long agora) {
            // NENHUM and out-of-range types are ignored. Sending the same type again restarts its
            // animation.
            if (tipo > 0 && tipo < TIPOS) inicio[tipo] = agora;
        }

        /** Marca o instante do golpe recebido. */
        public void golpeTomado(long agora) { golpeEm = agora; }

        /** Perigo suavizado em 0..1. */
        public float perigo() { return perigo; }

        /**
         * Calcula o quadro atual. {@code foco} controla a intensidade base; {@code vidaPct} o perigo
         * alto; {@code reduzido} é o modo sem cintilação nem tremedeira.
         */
        public void quadro(long agora, float foco, int vidaPct, boolean reduzido) {
            foco = cl01(foco);
            // Base alpha runs from 0.25 to 0.70, and base size from 0.5 to 0.88, as focus goes
            // from 0 to 1.
            float a0 = 0.25f + 0.45f * foco;
            float s0 = 0.5f + 0.38f * foco;

            float da = 0f, ds = 0f, fxSoma = 0f;
            float mulA = 1f, mulS = 1f, mulFx = 1f, mulTesta = 1f, trem = 0f;
            float teto = TETO;

            double u;

            // Golpe recebido: pico que decai, com tremor.
            if ((u = idade(agora, golpeEm, DUR_GOLPE)) >= 0) {
                // Quadratic decay gives 1 at impact and 0.25 halfway through.
                float k = (float) ((1d - u) * (1d - u));
                da += 0.6f * k; ds += 0.3f * k; fxSoma += 0.6f * k; trem = k;
            }
            // Golpe forte: lampejo curto.
            if ((u = idade(agora, inicio[GOLPE_FORTE], DUR_FORTE)) >= 0) {
                // Rises over the first 12% of the duration, then falls off squared.
                float k = (float) (u < 0.12 ? u / 0.12 : sq(1 - (u - 0.12) / 0.88));
                da += 0.28f * k; ds += 0.1f * k; fxSoma += 0.3f * k;
            }
            // Tensão: sobe, pulsa a 1 Hz e some.
            if ((u = idade(agora, inicio[TENSAO], DUR_TENSAO)) >= 0) {
                // Rises over the first 17.5% and fades over the last 30%.
                float e = sm(u / 0.175) * (1f - sm((u - 0.7) / 0.3));
                // The phase comes from elapsed ms, so the pulse starts at 0 and repeats every 1000
                // ms.
                float p = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * (agora - inicio[TENSAO]) / 1000d));
                da += e * (0.14f + 0.16f * p); ds += e * (0.07f + 0.06f * p); fxSoma += e * (0.2f + 0.2f * p);
            }
            // Forma: pulso curto.
            if ((u = idade(agora, inicio[FORMA], DUR_FORMA)) >= 0) {
                float e = sm(u / 0.15) * (1f - sm((u - 0.35) / 0.65));
                da += 0.18f * e; ds += 0.07f * e; fxSoma += 0.25f * e;
            }
            // Pressente: cintilação (brilho estável no modo reduzido).
            if ((u = idade(agora, inicio[PRESSENTE], DUR_PRESSENTE)) >= 0) {
                float e = sm(u / 0.08) * (1f - sm((u - 0.5) / 0.5));
                if (reduzido) {
                    da += 0.15f * e;
                } else {
                    float g = cintila(agora - inicio[PRESSENTE]);
                    mulA *= 1f - 0.55f * e * g;
                    da += 0.22f * e * (1f - g);
                    ds += 0.04f * e;
                    mulTesta *= 1f - 0.35f * e * g;
                }
            }
            // Perigo alto (<= VIDA_BAIXA): o alvo cresce conforme a vida cai.
            float alvo = (vidaPct > 0 && vidaPct <= VIDA_BAIXA)
                    ? 0.4f + 0.6f * cl01((VIDA_BAIXA - vidaPct) / 22f) : 0f;
            // The first frame assumes 1000 ms, so danger jumps about 94% of the way to its target.
            // Gaps are clamped to 0..1000 ms, so a backwards clock or a long pause can't
            // overshoot.
            long dt = ultimo == Long.MIN_VALUE ? 1000 : Math.max(0, Math.min(1000, agora - ultimo));
            ultimo = agora;
            // Time constant of 350 ms, so a 50 ms frame moves about 13% of the way. The target is
            // 0.4 at 30% health and reaches 1.0 at 8% or below. A health of 0 means no danger.
            perigo += (alvo - perigo) * (float) (1 - Math.exp(-dt / 350d));
            // The tiny residue is snapped to 0 only when the target is 0, so a real target is
            // never cut short.
            if (perigo < 0.002f) perigo = alvo == 0f ? 0f : perigo;   // zera o resto quando não há perigo
            if (perigo > 0f) {
                if (reduzido) {
                    mulA *= 1f - 0.25f * perigo;
                    mulTesta *= 1f - 0.45f * perigo;
                } else {
                    // Wrapping at one hour keeps the sine arguments small enough for good
                    // precision. The weights sum to 1, so n stays within 0..1.
                    double ts = (agora % 3_600_000L) / 1000d;
                    float n = (float) (0.5 + 0.5 * (0.5 * Math.sin(6.911503837897546 * ts)
                            + 0.3 * Math.sin(16.964600329384883 * ts + 1.3)
                            + 0.2 * Math.sin(27.01769682087222 * ts + 0.4)));
                    mulA *= 1f - 0.5f * perigo * n;
                    mulS *= 1f + 0.1f * perigo * (n - 0.5f) * 2f;
                    mulTesta *= 1f - perigo * (0.2f + 0.7f * falha(agora));
                }
            }
            // Exalar: expande, com teto maior.
            if ((u = idade(agora, inicio[EXALAR], DUR_EXALAR)) >= 0) {
                double ms = agora - inicio[EXALAR];
                // Ramps up over 600 ms, then fades over 2000 ms, ending exactly at DUR_EXALAR.
                float e = ms < 600 ? sm(ms / 600) : 1f - sm((ms - 600) / 2000);
                da += 0.45f * e; ds += 0.42f * e; fxSoma += 0.8f * e; mulTesta *= 1f + 0.35f * e;
                // The raised ceiling applies only while the exhale is active.
                teto = TETO_EXALAR;
            }
            // Apagar: apaga quase tudo e volta devagar.
            if ((u = idade(agora, inicio[APAGAR], DUR_APAGAR)) >= 0) {
                double ms = agora - inicio[APAGAR];
                // Drops over 350 ms and recovers over 3650 ms, which adds up to DUR_APAGAR.
                float k = sm(ms / 350) * (1f - sm((ms - 350) / 3650));
                mulA *= 1f - 0.88f * k; mulS *= 1f - 0.4f * k; mulFx *= 1f - 0.85f * k; mulTesta *= 1f - 0.8f * k;
            }

            alfa = cl01((a0 + da) * mulA);
            // Reduced mode ignores ds, mulS and the ceiling, leaving the base size capped at 1.
            // Otherwise size never goes below 0.05.
            tamanho = reduzido ? Math.min(1f, s0) : Math.max(0.05f, Math.min(teto, (s0 + ds) * mulS));
            tremor = reduzido ? 0f : cl01(trem);                // movimento reduzido: sem tremor
            fx = Math.max(0f, (1f + fxSoma) * mulFx);
            testa = Math.max(0f, Math.min(1.5f, mulTesta));
        }
    }

    /** idade ∈ [0,1) de um evento; -1 se nunca ocorreu ou já acabou. */
    static double idade(long agora, long de, long dur) {
        // An event stamped later than now counts as not running.
        if (de == Long.MIN_VALUE || agora < de) return -1;
        double u = (agora - de) / (double) dur;
        return u >= 1 ? -1 : u;
    }

    /** Liga/desliga por blocos de 45 ms, por hash do tempo. */
    static float cintila(long ms) { return hash(ms / 45L) > 0.45 ? 1f : 0.15f; }

    /** Tremedeira aperiódica 0..1 do perigo alto (valor-ruído por hash, passos de 110 ms). */
    static float falha(long agora) {
        long b = agora / 110L;
        double t = (agora % 110L) / 110.0;
        // Value noise blends the hashes of adjacent 110 ms blocks with smoothstep. Cubing the
        // result biases it toward low values with rare spikes.
        double a = hash(b * 7 + 3), c = hash((b + 1) * 7 + 3);
        double v = a + (c - a) * (t * t * (3 - 2 * t));
        return (float) (v * v * v);
    }

    /** Hash splitmix de 64 bits para [0,1). */
    static double hash(long n) {
        // Multiply and xor-shift mixing. The top 53 bits divided by 2^53 give a value in [0,1).
        long x = n * 0x9E3779B97F4A7C15L;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        return (x >>> 11) / 9007199254740992d;
    }

    private static float sm(double x) {
        // The input is clamped before smoothstep, so results outside 0..1 are impossible.
        x = x < 0 ? 0 : (x > 1 ? 1 : x);
        return (float) (x * x * (3 - 2 * x));
    }

    private static double sq(double x) { return x * x; }

    private static float cl01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
