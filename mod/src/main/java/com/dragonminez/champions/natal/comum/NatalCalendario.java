package com.dragonminez.champions.natal.comum;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/** Fases do evento e contagens do calendário. Tudo com o fuso explícito. */
public final class NatalCalendario {

    private NatalCalendario() {
    }

    /** Estado do calendário num instante. */
    public enum Fase {DESLIGADO, ANTES, ABERTO, NATAL, PRAZO_EXTRA, ENCERRAMENTO, FIM}

    /**
     * An override naming a Fase, in any case, wins over the dates but not over an inactive config.
     */
    public static Fase fase(NatalConfig cfg, long agora, String override, long testABorda) {
        if (cfg == null || !cfg.ativo) return Fase.DESLIGADO;
        if (override != null && !override.isBlank()) {
            try {
                return Fase.valueOf(override.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // override inválido cai no calendário real
            }
        }
        NatalConfig.Calendario c = cfg.calendario;
        long abre = cfg.ms(c.abre);
        // modo teste: a borda de teste pode antecipar a abertura, nunca adiá-la
        if (testABorda > 0) {
            // A value of ms <= 0 means unset; a test edge replaces an unset opening or an earlier
            // one.
            abre = abre <= 0 ? testABorda : Math.min(abre, testABorda);
        }
        // With no opening configured, the phase stays ANTES forever.
        if (abre <= 0 || agora < abre) return Fase.ANTES;
        long fim = cfg.ms(c.fim);
        long enc = cfg.ms(c.encerramento);
        long prazo = cfg.ms(c.prazoExtra);
        long natal = cfg.ms(c.natal);
        // The checks run from latest to earliest milestone, so the latest one passed wins; unset
        // milestones are skipped.
        if (fim > 0 && agora >= fim) return Fase.FIM;
        if (enc > 0 && agora >= enc) return Fase.ENCERRAMENTO;
        if (prazo > 0 && agora >= prazo) return Fase.PRAZO_EXTRA;
        if (natal > 0 && agora >= natal) return Fase.NATAL;
        return Fase.ABERTO;
    }

    /** Se o evento está jogável na fase. */
    public static boolean jogavel(Fase fase) {
        return fase == Fase.ABERTO || fase == Fase.NATAL || fase == Fase.PRAZO_EXTRA;
    }

    /** Início efetivo da janela jogável (mesma regra do {@link #fase}). */
    public static long abre(NatalConfig cfg, long testABorda) {
        long a = cfg.ms(cfg.calendario.abre);
        if (testABorda > 0) a = a <= 0 ? testABorda : Math.min(a, testABorda);
        return a;
    }

    /** Semana atual: 0 antes da primeira quebra, senão o número da última quebra já passada. */
    public static int semana(NatalConfig cfg, long agora) {
        int week = 0;
        // Every break is checked, and the highest index already passed wins, even if the list is
        // out of order.
        for (int i = 0; i < cfg.calendario.semanas.size(); i++) {
            long marco = cfg.ms(cfg.calendario.semanas.get(i));
            if (marco > 0 && agora >= marco) {
                week = i + 1;
            }
        }
        return week;
    }

    /** Quebras de semana em ms. */
    public static long[] semanas(NatalConfig cfg) {
        long[] out = new long[cfg.calendario.semanas.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = cfg.ms(cfg.calendario.semanas.get(i));
        }
        return out;
    }

    /** Dia "lógico" (epoch-day) deslocado pela hora de virada local. */
    public static long diaEpoch(long ms, ZoneId zona, int viradaHora) {
        // Shifting back before taking the date makes instants before the turn hour count as the
        // previous day. With virada 6, 05:59 on day D is day D-1. The hour is clamped to 0..23.
        return Instant.ofEpochMilli(ms).atZone(zona)
                .minusHours(Math.max(0, Math.min(23, viradaHora))).toLocalDate().toEpochDay();
    }

    /** O dia lógico do instante {@code agora}, com o fuso e a virada da config. */
    public static long diaEpoch(NatalConfig cfg, long agora) {
        return diaEpoch(agora, cfg.zona(), cfg.viradaHora);
    }

    /** Próximo instante em que o dia lógico vira, no fuso local. */
    public static long proximaVirada(long agora, ZoneId zona, int viradaHora) {
        ZonedDateTime zdt = Instant.ofEpochMilli(agora).atZone(zona);
        ZonedDateTime virada = zdt.toLocalDate().atTime(Math.max(0, Math.min(23, viradaHora)), 0).atZone(zona);
        // An instant exactly at the turn moves to the next day's turn.
        if (!virada.isAfter(zdt)) {
            virada = virada.plusDays(1);
        }
        return virada.toInstant().toEpochMilli();
    }

    /** ms no início do dia-de-evento {@code diaEp} (inverso de {@link #diaEpoch}). */
    public static long inicioDoDia(long diaEp, ZoneId zona, int viradaHora) {
        return LocalDate.ofEpochDay(diaEp)
                .atTime(Math.max(0, Math.min(23, viradaHora)), 0).atZone(zona).toInstant().toEpochMilli();
    }

    /** Semana-teto no dia lógico {@code dia}: 1 na primeira semana, +1 a cada 7 dias (0 antes). */
    public static int semanaTeto(NatalConfig cfg, long dia) {
        // With no breaks, semana is 0 and the result is 1. The first break's day gives 1 and seven
        // days later gives 2; an unset first break is treated as epoch 0.
        long semana = dia - (cfg.calendario.semanas.isEmpty() ? dia
                : diaEpoch(cfg, Math.max(0L, cfg.ms(cfg.calendario.semanas.get(0)))));
        return semana < 0 ? 0 : (int) (semana / 7) + 1;
    }

    /** Número do dia do evento (1 = {@code dia1}) para o dia lógico {@code dia}. */
    public static int diaPresente(NatalConfig cfg, long dia) {
        // The day dia1 gives 1; earlier days give 0 or negative values.
        return (int) (dia - cfg.dia1().toEpochDay() + 1);
    }

    /** Quando o presente do dia {@code dia} destrava: a virada daquele dia, mas nunca antes da
     * janela abrir. */
    public static long liberaPresente(NatalConfig cfg, int dia, long testABorda) {
        long vira = inicioDoDia(cfg.dia1().toEpochDay() + dia - 1, cfg.zona(), cfg.viradaHora);
        return Math.max(vira, abre(cfg, testABorda));
    }

    /** Primeira-noite: [inicio, fim) em ms. {@code [0,0)} = inativo/sem âncora. {@code iniciadoMs}
     * (se maior que 0) vence o início configurado. */
    public static long[] primeiraNoite(NatalConfig cfg, long testABorda, long iniciadoMs) {
        if (!cfg.sistemas.primeiraNoite) return new long[]{0L, 0L};
        long ini = iniciadoMs > 0 ? iniciadoMs : cfg.ms(cfg.pvp.primeiraNoite.inicio);
        if (ini <= 0) {
            // sem início configurado, a âncora é a abertura do calendário
            ini = NatalCalendario.abre(cfg, testABorda);
        }
        if (ini <= 0) return new long[]{0L, 0L};
        // A negative duration is clamped to 0, which gives an empty window with multiplier 1.
        return new long[]{ini, ini + Math.max(0, cfg.pvp.primeiraNoite.duracaoMinutos) * 60000L};
    }

    /** Multiplicador de cristais no instante {@code agora}: o da primeira-noite dentro dela, 1 fora. */
    public static double multiplicadorCristais(NatalConfig cfg, long agora, long testABorda, long iniciadoMs) {
        long[] noite = primeiraNoite(cfg, testABorda, iniciadoMs);
        // Multipliers below 1 are raised to 1.
        return noite[1] > noite[0] && agora >= noite[0] && agora < noite[1]
                ? Math.max(1.0, cfg.pvp.primeiraNoite.multiplicador) : 1.0;
    }

    /** Coração: início da janela ativa que contém {@code agora} ou, se a duração desta rodada já
     * passou, o início da próxima. Grade {@code aCadaMinutos}+{@code deslocamentoMinutos}, janela
     * {@code duracaoSegundos}. */
    public static long coracaoInicio(NatalConfig cfg, long agora) {
        // A minimum period of 1 minute avoids a zero modulus.
        long a = Math.max(1, cfg.pvp.coracao.aCadaMinutos) * 60_000L;
        // floorMod folds negative or oversized offsets into [0, a).
        long o = Math.floorMod(cfg.pvp.coracao.deslocamentoMinutos * 60_000L, a);
        // The grid is aligned to epoch ms, not local time. In minutes, with a=60, o=15 and
        // agora=100, inicio is 75; with a 5-minute window, 80 <= 100, so the result becomes 135.
        long inicio = Math.floorDiv(agora - o, a) * a + o;
        if (agora >= inicio + Math.max(1, cfg.pvp.coracao.duracaoSegundos) * 1_000L) inicio += a;
        return inicio;
    }

    /** Se a janela do coração está aberta em {@code agora}. */
    public static boolean coracaoAberto(NatalConfig cfg, long agora) {
        long inicio = coracaoInicio(cfg, agora);
        return agora >= inicio
                && agora < inicio + Math.max(1, cfg.pvp.coracao.duracaoSegundos) * 1_000L;
    }

    /** Próximo horário de general depois de {@code agora}: testa hoje e amanhã nos horários da
     * config. 0 = não achou; horários inválidos são ignorados. */
    public static long proximoGeneral(NatalConfig cfg, long agora) {
        ZoneId zona = cfg.zona();
        ZonedDateTime zdt = Instant.ofEpochMilli(agora).atZone(zona);
        long melhor = 0L;
        // Only today and tomorrow are tried, so a time already past today is found tomorrow.
        for (int dia = 0; dia <= 1; dia++) {
            for (String horario : cfg.pve.generais.horarios) {
                try {
                    // This accepts HH:mm or HH:mm:ss; bad or null entries throw and are skipped by
                    // the catch.
                    LocalTime hora = LocalTime.parse(horario.trim());
                    long ms = zdt.toLocalDate().plusDays(dia).atTime(hora).atZone(zona).toInstant()
                            .toEpochMilli();
                    if (ms > agora && (melhor == 0L || ms < melhor)) {
                        melhor = ms;
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return melhor;
    }
}
