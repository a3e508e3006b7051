package com.dragonminez.champions.garimpo.cliente.musica;

/** A trilha do evento: escolhe a deixa de cada fase e alinha as trocas ao início das frases. */
public final class GxTrilha {
    private GxTrilha() {}

    public static final double XF_FASE_S = 6.0;
    public static final double CHEGADA_SOBREPOE_S = 7.0;
    public static final double ENTRA_S = 3.0;
    public static final double SAI_S = 3.0;
    public static final double XF_RESULTADO_S = 4.0;

    /** Tempos por frase musical. */
    public static final int FRASE_TEMPOS = 8;

    /** Espera máxima até a próxima frase; acima disso troca na hora. */
    public static final double ESPERA_MAX_S = 8.0;

    /** Ganho da trilha para o papel abatido. */
    public static final double ABATIDO_GANHO = 0.35;
    public static final float PASSO_PAPEL = 0.07F;

    public enum Deixa {
        /**
         * Fields after the id: loop flag, length in s, beat length in s, first beat in s. Example:
         * a beat of 0.7357 s is about 81.6 beats per minute.
         */
        CHEGADA("chegada", false, 57.0, 0.7357, 0.699),
        TREGUA("tregua", true, 184.214, 0.5548, 0.0),
        DISPUTA("disputa", true, 153.741, 0.7251, 0.0),
        KATCHIN("katchin", true, 232.496, 0.7357, 0.0),
        ERUPCAO("erupcao", true, 153.931, 0.4693, 0.0),
        DESABAMENTO("desabamento", true, 113.761, 0.4587, 0.0),
        ULTIMA("ultima", false, 63.353, 0.4587, 0.458),
        RESULTADO("resultado", false, 59.759, 0.6826, 0.682);

        public final String id;
        /** Toca em laço. */
        public final boolean laco;
        /** Duração em segundos. */
        public final double dur;
        /** Duração de um tempo em segundos. */
        public final double tempo;
        /** Posição (s) da primeira batida. */
        public final double primeiro;

        Deixa(String id, boolean laco, double dur, double tempo, double primeiro) {
            this.id = id;
            this.laco = laco;
            this.dur = dur;
            this.tempo = tempo;
            this.primeiro = primeiro;
        }

        public String som() {
            return "coleta.musica_" + id;
        }
    }

    public static boolean noEvento(boolean dentro, int estado) {
        // Only states 2 to 6, inclusive, count as inside the event.
        return dentro && estado >= 2 && estado <= 6;
    }

    /** Deixa pedida pela fase, ou {@code null} se a fase não tem trilha. */
    public static Deixa daFase(int fase, boolean katchin) {
        // Phases outside 3 to 11 have no cue.
        Deixa deixa;
        switch (fase) {
            case 3:
            case 4:
                deixa = Deixa.TREGUA;
                break;
            case 5:
            case 6:
                deixa = Deixa.DISPUTA;
                break;
            case 7:
                deixa = katchin ? Deixa.KATCHIN : Deixa.DISPUTA;
                break;
            case 8:
                deixa = Deixa.ERUPCAO;
                break;
            case 9:
                deixa = Deixa.DESABAMENTO;
                break;
            case 10:
            case 11:
                deixa = Deixa.ULTIMA;
                break;
            default:
                deixa = null;
                break;
        }
        return deixa;
    }

    /** A trégua começa pela chegada enquanto ela ainda não tocou. */
    public static Deixa comChegada(Deixa deixa, boolean chegou) {
        // Only TREGUA is swapped; every other cue passes through.
        return deixa == Deixa.TREGUA && !chegou ? Deixa.CHEGADA : deixa;
    }

    public static Deixa desejada(boolean dentro, int estado, int fase, boolean katchin, boolean chegou,
            boolean resultado) {
        // The result cue wins even outside the event.
        if (resultado) {
            return Deixa.RESULTADO;
        }
        if (!noEvento(dentro, estado)) {
            return null;
        }
        return comChegada(daFase(fase, katchin), chegou);
    }

    /** Posição dentro da faixa, dando a volta nas deixas em laço. */
    public static double posicao(Deixa deixa, double segundos) {
        // Zero or negative time maps to the start.
        if (segundos <= 0.0) {
            return 0.0;
        }
        // A non-looping cue returns the raw seconds, which may pass dur; acabou checks for that.
        return deixa.laco && deixa.dur > 0.0 ? segundos % deixa.dur : segundos;
    }

    /** Segundos até o início da próxima frase; 0 se passar de {@link #ESPERA_MAX_S}. */
    public static double esperaAteFrase(Deixa deixa, double segundos) {
        // With a null cue or non-positive beat length, the switch happens at once.
        if (deixa != null && !(deixa.tempo <= 0.0)) {
            double pos = posicao(deixa, segundos);
            double frase = FRASE_TEMPOS * deixa.tempo;
            // The 1e-9 keeps a position on a phrase start at a wait of 0 rather than a full
            // phrase. Example with KATCHIN: phrase 8 × 0.7357 = 5.8856 s; at pos 10, ceil(1.699) =
            // 2, next start 11.7712, wait 1.7712 s.
            double n = Math.ceil((pos - deixa.primeiro) / frase - 1e-09);
            double espera = deixa.primeiro + n * frase - pos;
            // Clamps tiny negatives left by rounding.
            if (espera < 0.0) {
                espera = 0.0;
            }
            // The wait never exceeds one phrase, so only a beat longer than 1 s can reach the 8 s
            // cap.
            return espera > ESPERA_MAX_S ? 0.0 : espera;
        }
        return 0.0;
    }

    public static boolean acabou(Deixa deixa, double segundos) {
        // A looping cue never ends.
        return !deixa.laco && deixa.dur > 0.0 && segundos >= deixa.dur;
    }

    public static double ganhoPapel(int papel) {
        // Papel 4 plays at 0.35; all others at full gain.
        return papel == 4 ? ABATIDO_GANHO : 1.0;
    }

    /** Curva de entrada (seno) para t em [0, 1]. */
    public static double entrando(double t) {
        // t is clamped, so the curve stays in [0, 1]. Since sin² + cos² = 1, pairing this with
        // saindo keeps the summed power constant through a crossfade.
        return Math.sin((t < 0.0 ? 0.0 : t > 1.0 ? 1.0 : t) * Math.PI / 2.0);
    }

    /** Curva de saída (cosseno) para t em [0, 1]. */
    public static double saindo(double t) {
        return Math.cos((t < 0.0 ? 0.0 : t > 1.0 ? 1.0 : t) * Math.PI / 2.0);
    }
}
