package com.dragonminez.champions.natal.contador.comum;

import com.dragonminez.champions.natal.show.comum.NsShowReal;

/** Logica pura do contador: decide a fase e formata o tempo. Sem Minecraft, testavel. */
public final class CtCalc {

    private CtCalc() {
    }

    /** Momentos do show. */
    public enum Fase { NADA, CONTA, AO_VIVO, ESPERA, LEMBRA }

    /** Se o alvo e o show ou a reprise. */
    public enum Tipo { SHOW, REPRISE }

    /** Faixa da contagem pelo tempo restante. */
    public enum Faixa { DIAS, DIA, HORA, DEZ, MINUTO }

    /** Agenda da configuracao. */
    public record Entrada(boolean ligado, long dataMs, long repriseMs, long duracaoMs, long lembrancaMs,
                          boolean seguirMotor) {
    }

    /** Estado do motor do show; {@code real} nulo vira {@link NsShowReal#NENHUM}. */
    public record Motor(boolean presente, NsShowReal real) {
        /**
         * Used when the motor argument is null.
         */
        public static final Motor AUSENTE = new Motor(false, NsShowReal.NENHUM);

        public Motor {
            // Normalised here, so calcular can call real() without a null check.
            if (real == null) {
                real = NsShowReal.NENHUM;
            }
        }
    }

    /** Fase decidida, com o alvo, o fim da fase e de onde veio a decisao. */
    public record Saida(Fase fase, Tipo tipo, long alvoMs, long ateMs, boolean motor, String origem) {
        /**
         * Shared result for "off". The origin text says why.
         */
        public static final Saida NADA = new Saida(Fase.NADA, Tipo.SHOW, 0L, 0L, false, "desligado");

        public boolean ativa() {
            return fase != Fase.NADA;
        }
    }

    // constantes do layout 3D da caixa e do texto.
    public static final float MINUTO_ALT = 1.6f;
    public static final float MINUTO_Y = -0.12f;
    public static final float ANEL_RY = 0.8f;
    public static final float ANEL_W = 0.06f;
    public static final float TOPO_EXTRA = 0.12f;
    public static final float TITULO_ALT = 0.54f;
    public static final float TITULO_Y = 0.42f;
    public static final float APOIO_ALT = 0.17f;
    public static final float APOIO_DESCE = 0.13f;
    public static final double ENTREGA_S = 2.2;

    /**
     * Decide a fase pela configuracao e, por cima, pelo motor quando ele esta presente e deve ser
     * seguido. Sem agenda no motor, recua pra configuracao.
     */
    public static Saida calcular(final long agora, final Entrada entrada, final Motor motor) {
        // A null entry and a switched-off entry both give NADA before the motor is looked at.
        if (entrada == null || !entrada.ligado()) {
            return Saida.NADA;
        }
        final Motor m = motor == null ? Motor.AUSENTE : motor;
        // Duration is at least one minute, so every phase window has some width.
        final long dur = Math.max(60_000L, entrada.duracaoMs());
        final long remb = Math.max(0L, entrada.lembrancaMs());
        final NsShowReal r = m.real();
        final boolean seMotor = entrada.seguirMotor() && m.presente();

        // 1) com o motor seguido, presente e com agenda, a etapa dele manda.
        if (seMotor && r.etapa() != NsShowReal.Etapa.SEM_AGENDA && r.t0Ms() > 0L) {
            final Tipo tipo = tipoDe(r.t0Ms(), entrada.dataMs(), entrada.repriseMs());
            switch (r.etapa()) {
                case AGENDADO:
                    return new Saida(Fase.CONTA, tipo, r.t0Ms(), r.t0Ms() + dur, true, "motor (agendado)");
                case AO_VIVO:
                    return new Saida(Fase.AO_VIVO, tipo, r.t0Ms(), 0L, true, "motor (ao vivo)");
                case TERMINOU: {
                    // If the motor gives no end, the end is estimated as now, held between t0 and
                    // t0 + dur.
                    final long fimMaos = r.fimMs() > 0L ? r.fimMs()
                            : Math.max(r.t0Ms(), Math.min(agora, r.t0Ms() + dur));
                    // reprise da configuracao ainda por vir, mais de 1h depois do show: conta pra ela.
                    if (tipo == Tipo.SHOW && entrada.repriseMs() > agora && entrada.repriseMs() > r.t0Ms() + 3_600_000L) {
                        return new Saida(Fase.CONTA, Tipo.REPRISE, entrada.repriseMs(),
                                entrada.repriseMs() + dur, false, "config (reprise depois do show)");
                    }
                    if (agora < fimMaos + remb) {
                        return new Saida(Fase.LEMBRA, tipo, r.t0Ms(), fimMaos + remb, true, "motor (terminou)");
                    }
                    // Returns here and does not fall back to the configured dates.
                    return new Saida(Fase.NADA, tipo, 0L, 0L, true, "motor (terminou há mais que a lembrança)");
                }
                // Any other stage uses the configured dates below.
                default:
                    break;
            }
        }

        // 2) sem motor valido: cai nas datas da configuracao (show e reprise), em ordem no tempo.
        // o fim da ultima cobre a lembranca.
        long[] datas = entrada.repriseMs() > 0L && entrada.dataMs() > 0L
                ? new long[]{ Math.min(entrada.dataMs(), entrada.repriseMs()),
                              Math.max(entrada.dataMs(), entrada.repriseMs()) }
                : entrada.dataMs() > 0L ? new long[]{ entrada.dataMs() }
                : entrada.repriseMs() > 0L ? new long[]{ entrada.repriseMs() } : new long[0];
        if (datas.length == 0) {
            return Saida.NADA;
        }
        for (final long d : datas) {
            // When the show and reprise dates are equal, the result is SHOW.
            final Tipo tipo = d == entrada.repriseMs() && d != entrada.dataMs() ? Tipo.REPRISE : Tipo.SHOW;
            if (agora < d) {
                return new Saida(Fase.CONTA, tipo, d, d + dur, false, "config");
            }
            if (agora < d + dur) {
                // Inside the show window with the motor followed: the clock alone does not declare
                // it live.
                if (seMotor) {
                    // passou da hora e o motor nao marcou ainda: espera por ele.
                    return new Saida(Fase.ESPERA, tipo, d, d + dur, true,
                            "config (passou da hora, o motor não marcou)");
                }
                // sem motor: ao vivo pelo relogio.
                return new Saida(Fase.AO_VIVO, tipo, d, d + dur, false, "config (ao vivo pelo relógio, sem motor)");
            }
        }
        // Every window has passed. The reminder counts from the end of the last date.
        final long quando = datas[datas.length - 1];
        final Tipo tipo = quando == entrada.repriseMs() && quando != entrada.dataMs() ? Tipo.REPRISE : Tipo.SHOW;
        if (agora < quando + dur + remb) {
            return new Saida(Fase.LEMBRA, tipo, quando, quando + dur + remb, false, "config (lembrança)");
        }
        return new Saida(Fase.NADA, tipo, 0L, 0L, false, "config (passou)");
    }

    // qual data da configuracao o t0 do motor representa: a mais proxima dele. sem data do show,
    // a reprise vale se estiver a menos de 12h.
    static Tipo tipoDe(final long t0, final long data, final long reprise) {
        if (reprise <= 0L) {
            return Tipo.SHOW;
        }
        if (data <= 0L) {
            return Math.abs(t0 - reprise) < 12 * 3_600_000L ? Tipo.REPRISE : Tipo.SHOW;
        }
        // On a tie, SHOW wins.
        return Math.abs(t0 - reprise) < Math.abs(t0 - data) ? Tipo.REPRISE : Tipo.SHOW;
    }

    /** Faixa pela distancia ao alvo. */
    public static Faixa faixa(final long ms) {
        // Limits are strict: exactly 24h left is DIA, and exactly 1 minute is MINUTO.
        if (ms > 86_400_000L) return Faixa.DIAS;
        if (ms > 3_600_000L) return Faixa.DIA;
        if (ms > 600_000L) return Faixa.HORA;
        if (ms > 60_000L) return Faixa.DEZ;
        return Faixa.MINUTO;
    }

    /** Segundos totais pra contagem, arredondados pra cima (o tempo que FALTA). */
    public static long segundos(final long ms) {
        // Rounds up: 1 ms gives 1, 1000 gives 1, 1001 gives 2. Zero or negative gives 0.
        return ms <= 0L ? 0L : (ms + 999L) / 1000L;
    }

    /** Digitos da contagem (d:hh:mm:ss, ou menos). */
    public static String digitos(final long ms) {
        final long s = segundos(ms);
        // Up to 60 s only the seconds are shown, so 60 s shows "60", not "01:00".
        if (s <= 60L) {
            return Long.toString(s);        // ate um minuto: so os segundos, sem dois-pontos
        }
        final long d = s / 86_400L;
        final long h = (s / 3_600L) % 24L;
        final long mi = (s / 60L) % 60L;
        final long se = s % 60L;
        if (d > 0L) {
            return d + ":" + dois(h) + ":" + dois(mi) + ":" + dois(se);
        }
        if (s >= 3_600L) {
            // With no days, the hours are not taken mod 24.
            return (s / 3_600L) + ":" + dois(mi) + ":" + dois(se);
        }
        return dois(mi) + ":" + dois(se);
    }

    /** Quantos grupos de unidade o anel mostra na faixa atual (menos digitos quando a conta esta curta). */
    public static int grupos(final long ms) {
        final long s = segundos(ms);
        // Uses the same limits as digitos: 0 groups for the plain-seconds form, 2 for mm:ss, 3 for
        // h:mm:ss, 4 with days.
        if (s <= 60L) return 0;
        if (s >= 86_400L) return 4;
        if (s >= 3_600L) return 3;
        return 2;
    }

    /** Tempo curto pro HUD: "2d 04h", "5h 30min", "02:05", "0:04". */
    public static String hud(final long ms) {
        final long s = segundos(ms);
        if (s >= 86_400L) {
            // Unlike digitos, 60 s already shows "01:00". The "0:" form is only for under a
            // minute.
            return (s / 86_400L) + "d " + dois((s / 3_600L) % 24L) + "h";
        }
        if (s >= 3_600L) {
            return (s / 3_600L) + "h " + dois((s / 60L) % 60L) + "min";
        }
        if (s >= 60L) {
            return dois(s / 60L) + ":" + dois(s % 60L);
        }
        return "0:" + dois(s);
    }

    static String dois(final long n) {
        return n < 10L ? "0" + n : Long.toString(n);
    }

    /** Micro-pulso: 0 quando o alvo passou; 1 na virada de cada segundo, caindo ao longo dele. */
    public static float pulso(final long msAteProx) {
        if (msAteProx <= 0L) {
            return 0f;
        }
        // fr is the fraction of the current second already gone. 999 ms left in the second gives
        // about 0.99, and 500 gives about 0.03.
        final float fr = (1000L - (msAteProx % 1000L)) / 1000f;
        return (float) Math.exp(-fr * 7.0);
    }

    /** Segundos passados desde que faltava um minuto pro alvo. */
    public static double desdeEntrega(final long msAteAlvo) {
        // 0 with 60 s left and 60 at the target. It goes negative above one minute and past 60
        // after the target.
        return (60_000L - msAteAlvo) / 1000.0;
    }

    // valor de gelo pela distancia exata ao alvo, interpolado dentro de cada faixa.
    public static float gelo(final long ms) {
        if (ms >= 86_400_000L) {
            // The segments meet at their limits, so there is no jump. Example: 35 min left gives
            // t=0.5, which is 0.585 in the 10..60 min segment.
            return mix(0.18f, 0.12f, cl((ms - 86_400_000L) / 1_123_200_000f));   // 24h..14d
        }
        if (ms >= 3_600_000L) {
            return mix(0.45f, 0.18f, cl((ms - 3_600_000L) / 82_800_000f));       // 60min..24h
        }
        if (ms >= 600_000L) {
            return mix(0.72f, 0.45f, cl((ms - 600_000L) / 3_000_000f));          // 10min..60min
        }
        if (ms >= 60_000L) {
            return mix(0.97f, 0.72f, cl((ms - 60_000L) / 540_000f));             // 1min..10min
        }
        return mix(1.0f, 0.97f, cl(ms / 60_000f));                               // <1min
    }

    static float mix(final float a, final float b, final float t) {
        return a + (b - a) * t;
    }

    static float cl(final float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    // altura do titulo: TITULO_ALT na escala dada, limitada por (2 * anelPj - anelCy) / altura.
    public static float tituloAlt(final float anelCy, final float anelPj, final float altura) {
        if (altura <= 0f) {
            // A zero or negative height would divide by zero, so only the scaled height is used.
            return TITULO_ALT * anelCy;
        }
        // Example: anelCy=1, anelPj=0.5, altura=0.2 gives min(0.54, 0/0.2) = 0.
        return Math.min(TITULO_ALT * anelCy, (2f * anelPj - 1f * anelCy) / altura);
    }

    // raio horizontal do anel: 1.3 em cyF = 1, abrindo ate 2.65 em cyF = 0.
    public static float anelRx(final float cyF) {
        return 1.3f + 1.35f * (1f - cyF);
    }

    // linhas A e B se revezam num ciclo de 16s: A de 0 a 7.4s, B de 8 a 15.4s, com passagem suave.
    public static float alfaLinhaA(final double t) {
        // Double mod brings negative t into [0,16) too.
        final float f = (float) ((t % 16.0 + 16.0) % 16.0);
        if (f < 7.4f) {
            return 1f;
        }
        // A fades out over 7.4-7.7 s before B fades in over 7.7-8 s, so the two lines never
        // overlap. The same happens around 15.4-16 s.
        if (f < 7.7f) {
            return 1f - suave(7.4f, 7.7f, f);
        }
        if (f < 15.7f) {
            return 0f;
        }
        return suave(15.7f, 16f, f);
    }

    public static float alfaLinhaB(final double t) {
        final float f = (float) ((t % 16.0 + 16.0) % 16.0);
        if (f < 7.7f) {
            return 0f;
        }
        if (f < 8f) {
            return suave(7.7f, 8f, f);
        }
        if (f < 15.4f) {
            return 1f;
        }
        if (f < 15.7f) {
            return 1f - suave(15.4f, 15.7f, f);
        }
        return 0f;
    }

    static float suave(final float a, final float b, final float x) {
        final float c = cl((x - a) / (b - a));
        return c * c * (3f - 2f * c);
    }
}
