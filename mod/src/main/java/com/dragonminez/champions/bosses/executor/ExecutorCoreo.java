package com.dragonminez.champions.bosses.executor;

import java.util.Map;

/**
 * Catalogo de golpes e resolucao de animacao do Executor. O cliente consome {@link #resolver} para escolher o
 * trecho de clipe a tocar; cada golpe esta tipado em {@link #GOLPES}.
 */
public final class ExecutorCoreo {

    private ExecutorCoreo() {
    }

    /* ------------------------------------------------------------------
     * Clipes puros (selecao trivial)
     * ------------------------------------------------------------------ */
    public static final String VIVO = "executor.vivo";
    public static final String ANDA = "executor.anda";
    public static final String PAIRA = "executor.paira";
    /** Ritmo maximo ao acelerar a carga para caber no aviso. */
    public static final double RITMO_MAX = 1.8;
    /** Folga descontada do aviso ao calcular o ritmo da carga. */
    public static final double FOLGA_S = 0.10;
    public static final double LACO_S = 3.2;
    /**
     * Golpe: {@code carga}/{@code cargaS} = clipe de carga e sua duracao; {@code armaS} = tempo de armar usado no
     * ritmo; {@code segura} = clipe em laco apos a carga; {@code solta}/{@code soltaS} = clipe do disparo e sua duracao.
     */
    public record Golpe(String carga, double cargaS, double armaS, String segura, String solta, double soltaS) {
    }

    /**
     * Prefixes every clip with "executor.", so "linha_carga" becomes "executor.linha_carga". A
     * null segura or solta stays null, because carga and resolver test for null to tell which
     * stages a move has.
     */
    private static Golpe g(String nome, double cargaS, double armaS, String segura, String solta, double soltaS) {
        return new Golpe("executor." + nome, cargaS, armaS,
                segura == null ? null : "executor." + segura,
                solta == null ? null : "executor." + solta, soltaS);
    }

    /** Golpes pelo nome usado no estado (golpe:aviso / golpe:solta). */
    public static final Map<String, Golpe> GOLPES = Map.ofEntries(
            Map.entry("linha", g("linha_carga", 2.4, 0.80, "linha_segura", "linha_solta", 1.4)),
            Map.entry("corte", g("corte_carga", 1.6, 0.70, "corte_segura", "corte_solta", 1.4)),
            Map.entry("pisao", g("pisao_carga", 1.4, 0.90, "pisao_segura", "pisao_solta", 1.4)),
            Map.entry("passo", g("passo_some", 0.8, 0.80, null, "passo_surge", 1.8)),
            Map.entry("cravar", g("cravar_carga", 1.8, 0.70, "cravar_segura", "cravar_solta", 1.4)),
            Map.entry("sentenca", g("aponta", 2.6, 0.86, "aponta_segura", null, 0.0)),
            Map.entry("ceifa", g("ceifa_carga", 1.4, 0.60, "ceifa_segura", "ceifa_solta", 1.5)),
            Map.entry("ceifa_alta", g("ceifa2_carga", 0.9, 0.60, "ceifa2_segura", "ceifa2_solta", 1.5)),
            Map.entry("guilhotina", g("guilhotina_carga", 1.3, 0.70, "guilhotina_segura", "guilhotina_solta", 1.3)),
            Map.entry("linha_tripla", g("linha_carga", 2.4, 0.80, "linha_segura", "tripla_solta", 2.0)),
            Map.entry("roda", g("roda_carga", 1.5, 0.70, "roda_gira", null, 0.0)),
            Map.entry("apagar_ceu", g("ceu_carga", 1.0, 0.60, "ceu_segura", "ceu_solta", 1.4))
    );

    /* ------------------------------------------------------------------
     * Clipes do apogeu (transformacao)
     * ------------------------------------------------------------------ */
    public static final String CORTE_ERGUE = "corte50:ergue";
    public static final String CORTE_DESCE = "corte50:desce";
    public static final String ABERTO = "aberto";
    public static final String LEVANTA = "levanta";
    public static final String REBATIDO = "rebatido";

    /* Atos da Sentenca Final. */
    public static final String ATO2 = "ato2";
    public static final String ATO3 = "ato3";

    /* Roda do Executor: o clipe gira em laco enquanto durar o estado. */
    public static final String RODA_GIRA = "roda:gira";
    /** Tapa (0.8s). */
    public static final String TAPA = "tapa";

    /** Chegada do Executor (10.6s no total). */
    public static final String CHEGADA = "chegada";
    /**
     * Equal to CHEGADA_SOME_S, which is the value the chegada functions actually use to end the
     * entrance.
     */
    public static final double CHEGADA_S = 10.6;
    public static final double[] CHEGADA_CRAVA_S = {2.6, 3.6, 4.3};
    public static final double CHEGADA_VOO_S = 0.38;
    /** Inicio do risco. */
    public static final double CHEGADA_RISCO_S = 1.0;
    /** Lente abre entre 4.7 e 5.3s. */
    public static final double CHEGADA_ABRE_S = 4.7;
    public static final double CHEGADA_ABERTA_S = 5.3;
    /** Lente fecha entre 6.7 e 7.2s. */
    public static final double CHEGADA_FECHA_S = 6.7;
    public static final double CHEGADA_FECHADA_S = 7.2;
    public static final double CHEGADA_SOME_S = 10.6;
    public static final double CHEGADA_PASSO_S = 4.7;
    public static final double CHEGADA_CORPO_S = 4.95;
    public static final double CHEGADA_PISA_S = 5.6;
    public static final double CHEGADA_FORA_S = 5.6;
    public static final double CHEGADA_OLHA_S = 6.45;
    public static final double CHEGADA_OLHOS_S = 7.1;
    public static final double CHEGADA_ERGUE_S = 7.4;
    public static final double CHEGADA_APONTA_S = 8.35;
    /** Arrancadas a partir dos 7.4s, uma a cada 0.15s. */
    public static final double CHEGADA_ARRANCA_S = 7.4;
    public static final double CHEGADA_ARRANCA_PASSO_S = 0.15;

    public static final double CHEGADA_LENTE_ALTURA = 27.0;
    public static final double CHEGADA_LENTE_LARGURA = 13.0;
    public static final double CHEGADA_RISCO_ALEM = 26.0;
    public static final double CHEGADA_LENTE_FRENTE = -3.0;
    /** Recuo inicial do corpo na chegada. */
    public static final double CHEGADA_FUNDO = 6.5;
    public static final double CHEGADA_TRIANGULO_RAIO = 9.0;
    public static final double CHEGADA_TRIANGULO_CENTRO = 2.5;
    public static final double CHEGADA_CRAVA_ALTURA = 10.5;
    public static final double LAMINA_PONTA = 12.0;
    public static final double LAMINA_CABO = 4.7;
    public static final double[] CHEGADA_TRIANGULO_GRAUS = {0.0, 125.0, -125.0};

    /** Smoothstep de {@code a} a {@code b}: 0 antes, 1 depois. */
    private static double ss(double a, double b, double t) {
        // If a equals b, one of the first two branches always returns, so the division below never
        // sees zero.
        if (t <= a) {
            return 0.0;
        }
        if (t >= b) {
            return 1.0;
        }
        // Example: ss(0, 1, 0.5) gives u = 0.5 and 0.25 * 2.0 = 0.5.
        double u = (t - a) / (b - a);
        return u * u * (3.0 - 2.0 * u);
    }

    /** Abertura da lente: abre com overshoot (easeOutBack) entre 4.7 e 5.3s e fecha suave entre 6.7 e 7.2s. */
    public static double chegadaLente(double tempo) {
        // Zero outside 4.7 to 7.2 s. Between 5.3 and 6.7 s the fall-through returns 1 because ss
        // is still 0.
        if (tempo < CHEGADA_ABRE_S || tempo >= CHEGADA_FECHADA_S) {
            return 0.0;
        }
        if (tempo < CHEGADA_ABERTA_S) {
            // u runs from 1 down to 0 while opening. With s = 1.2 the value overshoots above 1: at
            // 5.1 s, u = 0.333 and the result is about 1.052.
            double u = 1.0 - (tempo - CHEGADA_ABRE_S) / (CHEGADA_ABERTA_S - CHEGADA_ABRE_S);
            double s = 1.2;
            return 1.0 - u * u * ((s + 1.0) * u - s);
        }
        return 1.0 - ss(CHEGADA_FECHA_S, CHEGADA_FECHADA_S, tempo);
    }

    /** Risco: aparece logo apos 1.0s e some nos ultimos 0.8s da chegada. */
    public static double chegadaRisco(double tempo) {
        if (tempo < CHEGADA_RISCO_S || tempo >= CHEGADA_SOME_S) {
            return 0.0;
        }
        // Fades in over 0.08 s from 1.0 s and fades out from 9.8 to 10.6 s. The min lets the lower
        // ramp win.
        return Math.min(ss(CHEGADA_RISCO_S, CHEGADA_RISCO_S + 0.08, tempo),
                1.0 - ss(CHEGADA_SOME_S - 0.8, CHEGADA_SOME_S, tempo));
    }

    /** Alcance do risco: cresce ate 26, encolhe ao abrir a lente e recupera parte a partir dos 6.7s. */
    public static double chegadaRiscoAlem(double tempo) {
        // Zero before 1.0 s and full 26 from 1.35 s. It shrinks to 0 between 4.4 and 5.3 s, then
        // regrows between 6.7 and 7.8 s to 0.35 * 26 = 9.1.
        return CHEGADA_RISCO_ALEM * (1.0 - ss(4.4, CHEGADA_ABERTA_S, tempo) * (1.0 - 0.35 * ss(6.7, 7.8, tempo)))
                * ss(CHEGADA_RISCO_S, 1.35, tempo);
    }

    /** Corpo presente a partir de CHEGADA_CORPO_S. */
    public static boolean chegadaCorpo(double tempo) {
        return tempo >= CHEGADA_CORPO_S;
    }

    /** Olhos apagados ate CHEGADA_OLHOS_S. */
    public static boolean chegadaOlhosApagados(double tempo) {
        return tempo < CHEGADA_OLHOS_S;
    }

    /** Mascara: 0.32 ate os olhos acenderem, depois sobe a 1.0 em 0.35s; NaN = fora da chegada (1.0). */
    public static double chegadaMascara(double tempo) {
        // Must come first. Every comparison with NaN is false, so NaN would otherwise reach ss and
        // come back as NaN.
        if (Double.isNaN(tempo)) {
            return 1.0;
        }
        if (tempo < CHEGADA_OLHOS_S) {
            return 0.32;
        }
        // 0.32 at 7.1 s, rising to 1.0 at 7.45 s.
        return 0.32 + 0.68 * ss(CHEGADA_OLHOS_S, CHEGADA_OLHOS_S + 0.35, tempo);
    }

    /** Clarao dos olhos: sobe em 0.03s e apaga ao longo de 0.5s apos acenderem. */
    public static double chegadaOlhosClarao(double tempo) {
        double u = tempo - CHEGADA_OLHOS_S;
        if (u < 0 || u >= 0.5) {
            return 0.0;
        }
        // Linear rise over 0.03 s while k decays, so the peak is about 0.94 squared, roughly 0.88,
        // not 1.
        double k = 1.0 - u / 0.5;
        return k * k * Math.min(1.0, u / 0.03);
    }

    /** Recuo do corpo: 6.5 ate 4.95s, zera suave ate 5.6s. */
    public static double chegadaRecuo(double tempo) {
        // 6.5 until 4.95 s and 0 from 5.6 s on.
        return CHEGADA_FUNDO * (1.0 - ss(CHEGADA_CORPO_S, CHEGADA_PISA_S, tempo));
    }

    /** Inicio da arrancada {@code passo}: uma a cada 0.15s a partir dos 7.4s. */
    public static double chegadaArranca(int passo) {
        // passo is not bounded: 0 gives 7.4 s and 3 gives 7.85 s.
        return CHEGADA_ARRANCA_S + passo * CHEGADA_ARRANCA_PASSO_S;
    }

    /** Clipe base por fase da chegada; false fora da chegada. */
    public static boolean chegadaClipe(double tempo, Trecho trecho) {
        // Returns without touching trecho. resolver has already reset trecho to an empty clip, so
        // nothing plays.
        if (tempo < 0 || tempo >= CHEGADA_SOME_S) {
            return false;
        }
        if (tempo < CHEGADA_OLHA_S) {
            // Before 4.7 s the max holds the pisa clip at time 0. Later phases use parts 1 to 3
            // with blend times of 0.20, 0.15 and 0.12.
            trecho.por("executor.chegada_pisa", false, Math.max(0.0, tempo - CHEGADA_PASSO_S), 0.0, 0);
        } else if (tempo < CHEGADA_ERGUE_S) {
            trecho.por("executor.chegada_olha", false, tempo - CHEGADA_OLHA_S, 0.20, 1);
        } else if (tempo < CHEGADA_APONTA_S) {
            trecho.por("executor.chegada_ergue", false, tempo - CHEGADA_ERGUE_S, 0.15, 2);
        } else {
            trecho.por("executor.chegada_aponta", false, tempo - CHEGADA_APONTA_S, 0.12, 3);
        }
        return true;
    }

    /** (x,z) de espaco-objeto do n-esimo vertice do triangulo. */
    public static void chegadaTriangulo(int n, double[] saida) {
        // n must be non-negative, because n % 3 of a negative n is negative and fails as an index.
        // saida needs length 2. Vertex 0 is (11.5, 0).
        double a = Math.toRadians(CHEGADA_TRIANGULO_GRAUS[n % 3]);
        saida[0] = Math.cos(a) * CHEGADA_TRIANGULO_RAIO + CHEGADA_TRIANGULO_CENTRO;
        saida[1] = Math.sin(a) * CHEGADA_TRIANGULO_RAIO;
    }

    /* ------------------------------------------------------------------
     * Protocolo seq;estado;ms
     * ------------------------------------------------------------------ */

    public static String aviso(String golpe) {
        return golpe + ":aviso";
    }

    public static String solta(String golpe) {
        return golpe + ":solta";
    }

    /** Texto "seq;estado;ms"; vazio sem estado. */
    public static String texto(int seq, String estado, long avisoMs) {
        // Example: (4, "linha:aviso", 1500) gives "4;linha:aviso;1500". Negative ms become 0. An
        // empty result reads back as null in ler.
        return estado == null || estado.isEmpty() ? "" : seq + ";" + estado + ";" + Math.max(0L, avisoMs);
    }

    /** Estado analisado: golpe + etapa + duracao em segundos. */
    public record Estado(int seq, String estado, double duracaoS) {
        public String golpe() {
            // Splits at the first ':', so "corte50:ergue" gives golpe "corte50" and etapa "ergue".
            // A state with no colon has etapa "".
            int c = estado.indexOf(':');
            return c < 0 ? estado : estado.substring(0, c);
        }

        public String etapa() {
            int c = estado.indexOf(':');
            return c < 0 ? "" : estado.substring(c + 1);
        }
    }

    public static Estado ler(String valor) {
        if (valor == null || valor.isEmpty()) {
            return null;
        }
        // A state containing ';' would shift the fields. Fields after the third are ignored.
        String[] p = valor.split(";");
        if (p.length < 3 || p[1].isEmpty()) {
            return null;
        }
        try {
            // ms are turned into seconds, so 1500 becomes 1.5. Text that is not a number gives
            // null instead of an exception.
            return new Estado(Integer.parseInt(p[0]), p[1], Long.parseLong(p[2]) / 1000.0);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Trecho de clipe a tocar agora: clipe, laco, tempo no clipe, tempo de troca e parte. */
    public static final class Trecho {
        /**
         * An empty clip means play nothing; resolver resets to this before every choice.
         */
        public String clipe = "";
        /** true = clipe em laco. */
        public boolean laco;
        public double tempo;
        public double troca;
        public int parte;

        /**
         * Package-private, so only this package fills a Trecho.
         */
        void por(String clipe, boolean laco, double tempo, double troca, int parte) {
            this.clipe = clipe;
            this.laco = laco;
            this.tempo = tempo;
            this.troca = troca;
            this.parte = parte;
        }
    }

    /** Ritmo para a carga de {@code cargaS} caber no aviso (limitado a RITMO_MAX); 1.0 se ja cabe. */
    public static double ritmoDaCarga(double cargaS, double avisoS) {
        // The negated test treats a NaN charge length as not fitting. A warning of 0 or less keeps
        // rate 1.0. Example: 0.8 s of arming in a 0.5 s warning gives 0.8 / 0.4 = 2.0, capped at
        // 1.8.
        if (avisoS > 0 && !(avisoS >= cargaS + FOLGA_S)) {
            // The 0.2 floor keeps tiny warnings from dividing by zero or by a negative value.
            return Math.min(RITMO_MAX, cargaS / Math.max(0.2, avisoS - FOLGA_S));
        }
        return 1.0;
    }

    /* ------------------------------------------------------------------
     * Resolvedor de animacao (chao E ar)
     * ------------------------------------------------------------------ */

    /** Escolhe o trecho para o estado; {@code noAr} usa as variantes "_ar" quando existem. */
    public static void resolver(Estado estado, double tempo, double tempoCarga, double avisoS, boolean noAr,
            Trecho trecho) {
        // estado and its text must be non-null, because a switch on a null String throws.
        String s = estado.estado();
        String sufixo = noAr ? "_ar" : "";
        double t = Math.max(0.0, tempo);
        // Reset first, so a branch whose clip has run out (for example levanta after 1.0 s) leaves
        // nothing to play.
        trecho.por("", false, 0.0, 0.35, 0);
        switch (s) {
            case CORTE_ERGUE:
                if (t < 1.8) {
                    trecho.por("executor.apogeu_ergue", false, t, 0.35, 0);
                    break;
                }
                // The loop's time restarts at 0 exactly when the 1.8 s ergue clip ends.
                trecho.por("executor.apogeu_segura", true, t - 1.8, 0.2, 1);
                break;
            case CORTE_DESCE:
                if (t < 0.7) {
                    trecho.por("executor.apogeu_desce", false, t, 0.05, 0);
                    break;
                }
                if (t < 1.9) {
                    trecho.por("executor.ajoelha", false, t - 0.7, 0.12, 1);
                    break;
                }
                trecho.por("executor.ajoelhado", true, t - 1.9, 0.25, 2);
                break;
            case ABERTO:
                if (t < 1.2) {
                    trecho.por("executor.ajoelha" + sufixo, false, t, 0.25, 0);
                    break;
                }
                trecho.por("executor.ajoelhado" + sufixo, true, t - 1.2, 0.25, 1);
                break;
            case LEVANTA:
                if (t < 1.0) {
                    trecho.por("executor.levanta" + sufixo, false, t, 0.2, 0);
                }
                break;
            case REBATIDO:
                if (t < 1.3) {
                    trecho.por("executor.rebatido" + sufixo, false, t, 0.08, 0);
                }
                break;
            case CHEGADA:
                chegadaClipe(t, trecho);
                break;
            case ATO2:
                if (t < 2.6) {
                    trecho.por("executor.aponta", false, t, 0.4, 0);
                }
                break;
            case ATO3:
                if (t < 2.4) {
                    trecho.por("executor.abre", false, t, 0.5, 0);
                }
                break;
            case RODA_GIRA:
                // Gira em laco ate o fim da duracao (sem duracao = indefinido).
                if (estado.duracaoS() > 0.0 && !(t < estado.duracaoS())) {
                    break;
                }
                trecho.por("executor.roda_gira" + sufixo, true, t, 0.3, 0);
                break;
            case TAPA:
                if (t < 0.8) {
                    trecho.por("executor.tapa" + sufixo, false, t, 0.1, 0);
                }
                break;
            // Unknown moves return with the empty clip. Only moves in GOLPES reach the aviso or
            // solta logic.
            default: {
                Golpe golpe = GOLPES.get(estado.golpe());
                if (golpe == null) {
                    return;
                }
                if ("aviso".equals(estado.etapa())) {
                    // During aviso the state's own duration is the warning length.
                    carga(golpe, t, estado.duracaoS(), sufixo, trecho);
                    break;
                }
                if ("solta".equals(estado.etapa())) {
                    // Sem clipe de solta, continua na carga.
                    if (golpe.solta() == null) {
                        // Continues the charge timeline from the caller's tempoCarga and avisoS
                        // rather than the solta time.
                        carga(golpe, Math.max(0.0, tempoCarga), avisoS, sufixo, trecho);
                        break;
                    }
                    // After soltaS the clip ends and trecho stays empty.
                    if (t < golpe.soltaS()) {
                        trecho.por(golpe.solta() + sufixo, false, t, 0.06, 2);
                    }
                }
                break;
            }
        }
    }

    /** Carga do golpe: sem segura, estica a carga no aviso; com segura, acelera a carga e depois segura em laco. */
    private static void carga(Golpe golpe, double tempo, double avisoS, String sufixo, Trecho trecho) {
        if (golpe.segura() == null) {
            // Stretches the whole charge across the warning. For "passo", 0.8 s over a 1.6 s
            // warning gives scale 0.5, and the min holds the last frame.
            double escala = avisoS > 0.0 ? golpe.cargaS() / avisoS : 1.0;
            trecho.por(golpe.carga() + sufixo, false, Math.min(golpe.cargaS(), tempo * escala), 0.2, 0);
            return;
        }
        // The rate comes from armaS, not cargaS. For "linha" with a 0.5 s warning the rate is 1.8,
        // so the 2.4 s charge ends at 1.33 s.
        double ritmo = ritmoDaCarga(golpe.armaS(), avisoS);
        double tempoClipe = tempo * ritmo;
        if (tempoClipe < golpe.cargaS()) {
            trecho.por(golpe.carga() + sufixo, false, tempoClipe, 0.3, 0);
        } else {
            // Subtracting cargaS / ritmo starts the hold loop at 0 at the moment the sped-up
            // charge ends.
            trecho.por(golpe.segura() + sufixo, true, tempo - golpe.cargaS() / ritmo, 0.3, 1);
        }
    }

    /** Velocidade de andar em blocos/segundo que corresponde ao ritmo 1.0. */
    public static final double ANDA_BLOCOS_SEG = 6.5;
    /** Limites do ritmo de andar. */
    public static final double ANDA_RITMO_MIN = 0.45;
    public static final double ANDA_RITMO_MAX = 1.9;
    /** Limiar para comecar a andar. */
    public static final double ANDA_LIGA = 0.90;
    /** Histerese para nao piscar idle/andar perto do limiar. */
    public static final double ANDA_DESLIGA = 0.35;

    /** Ritmo do clipe de andar para a velocidade dada, limitado a [0.45, 1.9]. */
    public static double ritmoDeAndar(double blocosSeg) {
        // Example: 3.25 blocks/s gives 0.5, and 13 blocks/s gives 2.0, capped at 1.9.
        double r = blocosSeg / ANDA_BLOCOS_SEG;
        return r < ANDA_RITMO_MIN ? ANDA_RITMO_MIN : (r > ANDA_RITMO_MAX ? ANDA_RITMO_MAX : r);
    }

    public static boolean andando(boolean noAr, double blocosSeg) {
        // The air uses 0.35 and the ground 0.90. The previous walking state is not consulted.
        return noAr ? blocosSeg > ANDA_DESLIGA : blocosSeg > ANDA_LIGA;
    }

    /** Tempos da abertura animada do passo. */
    public static final double PASSO_AFINA_S = 0.30;
    public static final double PASSO_SOME_S = 0.06;

    /** Largura do passo no aviso: 1 ate 0.3s antes, afina a 3% e some nos ultimos 0.06s. */
    public static double passoLarguraNoAviso(double avisoS, double agora) {
        // Width is 1 while preAviso is at least 0.3 and 0 at 0.06 or less. At 0.18, u = 0.5 and
        // the width is 0.515. It reaches 0.03 just above 0.06.
        double preAviso = agora - avisoS;
        if (preAviso >= PASSO_AFINA_S) {
            return 1.0;
        }
        if (preAviso <= PASSO_SOME_S) {
            return 0.0;
        }
        double u = (PASSO_AFINA_S - preAviso) / (PASSO_AFINA_S - PASSO_SOME_S);
        double q = u * u * (3.0 - 2.0 * u);
        return 1.0 - q * 0.97;
    }

    public static final double PASSO_ESPERA_S = 0.10;
    public static final double PASSO_ABRE_S = 0.18;

    /** Largura do passo na chegada: espera 0.1s e abre com easeOutBack em 0.18s. */
    public static double passoLarguraNaChegada(double agora) {
        double localizado = agora - PASSO_ESPERA_S;
        if (localizado <= 0.0) {
            return 0.0;
        }
        if (localizado >= PASSO_ABRE_S) {
            return 1.0;
        }
        // u runs from 1 to 0. Just after the wait the width starts at 0.03, matching the 3% the
        // warning ends on. It overshoots near the middle: at 0.09 s it is about 1.085.
        double u = 1.0 - localizado / PASSO_ABRE_S;
        double c1 = 1.70158;
        double easeOutBack = 1.0 + (c1 + 1.0) * (-u * u * u) + c1 * u * u;
        return 0.03 + 0.97 * easeOutBack;
    }
}
