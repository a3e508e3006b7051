package com.dragonminez.champions.diarias;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;

/**
 * Matemática pura de tempo das diárias.
 *
 * <p>Tudo deriva de <b>o dia-jogo</b>: o epochDay da data local no fuso, deslocada pela virada.
 * Semana e mês são derivados desse número.
 */
public final class DiariasRelogio {

    private DiariasRelogio() {
    }

    /** Dia-jogo do instante {@code epochMs}: data local na zona, com o dia virando em hora:minuto. */
    public static long dia(long epochMs, ZoneId zona, int viradaHora, int viradaMinuto) {
        // Subtracting the virada moves early hours back a day. With virada 04:00, 03:30 local
        // counts as 23:30 of the previous date.
        return Instant.ofEpochMilli(epochMs).atZone(zona)
                .minusHours(viradaHora).minusMinutes(viradaMinuto).toLocalDate().toEpochDay();
    }

    /** Atalho usando a config. */
    public static long dia(long epochMs, DiariasRegras r) {
        return dia(epochMs, r.zona(), r.viradaHora(), r.viradaMinuto());
    }

    /** O epochMs da próxima virada do dia no fuso. */
    public static long proximaVirada(long epochMs, ZoneId zona, int viradaHora, int viradaMinuto) {
        long d = dia(epochMs, zona, viradaHora, viradaMinuto) + 1;
        // The next turnover is day-game d + 1 at the virada time in the zone.
        return LocalDate.ofEpochDay(d).atTime(viradaHora, viradaMinuto).atZone(zona).toInstant().toEpochMilli();
    }

    /** Semana-calendário (ISO, seg→dom), como ano*100+semana. */
    public static int semana(long dia) {
        LocalDate d = LocalDate.ofEpochDay(dia);
        // Days in early January can fall in the previous year's last ISO week, so the year part
        // may differ from the calendar year.
        return d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** Mês-calendário, como ano*100+mês. */
    public static int mes(long dia) {
        LocalDate d = LocalDate.ofEpochDay(dia);
        return d.getYear() * 100 + d.getMonthValue();
    }

    /** Dias no mês do dia-jogo — base dos marcos mensais proporcionais. */
    public static int diasNoMes(long dia) {
        return LocalDate.ofEpochDay(dia).lengthOfMonth();
    }

    /** Relógio calculado clampeado pelo maior visto: o dia nunca volta. */
    public static long monotonico(long calculado, long maiorVisto) {
        // If the system clock goes back, the day stays at maiorVisto.
        return Math.max(calculado, maiorVisto);
    }
}
