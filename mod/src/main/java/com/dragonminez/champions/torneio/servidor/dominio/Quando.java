/*
 * Parses a short user time expression into epoch milliseconds in the zone of the given agora, and
 * returns -1 for anything it cannot read. The input is trimmed and lowercased, then tried in a
 * fixed order: relative offset, ISO date, day/month date, weekday and finally a bare hour. The
 * first pattern that matches decides the result, even if its parts then fail. Every absolute form
 * reads its time part through hora.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * O relógio do usuário traduzido em relógio de verdade: "sáb 20h", "20h",
 * "+2h", "31/12 22h", "2026-11-08 20:00". Devolve o instante em millis; -1 quando não
 * entende.
 */
public final class Quando {

    private Quando() {
    }

    // "+2h", "+30m", "+1d3h15" - o prazo até abrir.
    private static final Pattern RELATIVO = Pattern.compile("\\+(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m?)?");
    // "20", "20h", "20:30" - uma hora qualquer.
    private static final Pattern HORA = Pattern.compile("(\\d{1,2})(?:[:h](\\d{2})?)?");
    // "31/12 22h" - no ano corrente; avançando pro próximo se já passou.
    private static final Pattern DATA = Pattern.compile("(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}))?[-@ t](.+)");
    // "2026-11-08 20:00"
    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})[t -](.+)");
    // "sáb 20h" = próximo sábado (ou hoje, se inda der).
    private static final Pattern DIA = Pattern.compile("([a-zçáéíóú]+)[-@ ](.+)");

    /** @return millis do instante pedido, ou -1 se não entendeu. */
    public static long interpretar(String texto, ZonedDateTime agora) {
        if (texto == null) {
            return -1;
        }
        String s = texto.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return -1;
        }

        Matcher m = RELATIVO.matcher(s);
        if (s.startsWith("+") && m.matches()) {
            long d = num(m.group(1));
            long h = num(m.group(2));
            long min = num(m.group(3));
            // Days and hours are summed into minutes and then into millis. A trailing number
            // without a unit counts as minutes, so "+1d3h15" is (24+3)*60+15 = 1635 minutes.
            long total = ((d * 24 + h) * 60 + min) * 60_000L;
            // A bare "+" or "+0h" totals zero and is refused.
            return total <= 0 ? -1 : agora.toInstant().toEpochMilli() + total;
        }

        m = ISO.matcher(s);
        if (m.matches()) {
            LocalTime t = hora(m.group(4));
            if (t == null) {
                return -1;
            }
            try {
                LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)));
                // An impossible date such as month 13 makes LocalDate throw and ends as -1. An ISO
                // instant in the past is returned unchanged.
                return LocalDateTime.of(d, t).atZone(agora.getZone()).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                return -1;
            }
        }

        m = DATA.matcher(s);
        if (m.matches()) {
            LocalTime t = hora(m.group(4));
            if (t == null) {
                return -1;
            }
            try {
                int ano = m.group(3) == null ? agora.getYear() : Integer.parseInt(m.group(3));
                LocalDate d = LocalDate.of(ano, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
                ZonedDateTime z = LocalDateTime.of(d, t).atZone(agora.getZone());
                // A moment already past rolls into next year only when the year was omitted. An
                // explicit year is kept even when it is past.
                if (m.group(3) == null && z.isBefore(agora)) {
                    z = LocalDateTime.of(d.plusYears(1), t).atZone(agora.getZone());
                }
                return z.toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                return -1;
            }
        }

        m = DIA.matcher(s);
        if (m.matches()) {
            DayOfWeek dia = Agenda.dia(m.group(1));
            LocalTime t = hora(m.group(2));
            if (dia == null || t == null) {
                return -1;
            }
            // nextOrSame lets today count when the weekday matches. The check below moves to next
            // week if that hour has passed or is exactly now.
            LocalDate d = agora.toLocalDate().with(TemporalAdjusters.nextOrSame(dia));
            ZonedDateTime z = LocalDateTime.of(d, t).atZone(agora.getZone());
            if (!z.isAfter(agora)) {
                z = LocalDateTime.of(d.plusWeeks(1), t).atZone(agora.getZone());
            }
            return z.toInstant().toEpochMilli();
        }

        LocalTime t = hora(s);
        if (t == null) {
            return -1;
        }
        ZonedDateTime z = LocalDateTime.of(agora.toLocalDate(), t).atZone(agora.getZone());
        // A bare hour that is not after now means tomorrow, so "20h" typed at 21:00 gives 20:00 of
        // the next day.
        if (!z.isAfter(agora)) {
            z = LocalDateTime.of(agora.toLocalDate().plusDays(1), t).atZone(agora.getZone());
        }
        return z.toInstant().toEpochMilli();
    }

    public static LocalTime hora(String s) {
        if (s == null) {
            return null;
        }
        // Accepts "20", "20h", "20:30", "20h30" and also "20:", where the minutes default to zero.
        Matcher m = HORA.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        int h = Integer.parseInt(m.group(1));
        int min = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        // Out-of-range values such as 24h or 20:75 give null, which the callers turn into -1.
        return h <= 23 && min <= 59 ? LocalTime.of(h, min) : null;
    }

    private static long num(String s) {
        // Optional groups that did not match come back null and count as zero.
        return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
    }
}
