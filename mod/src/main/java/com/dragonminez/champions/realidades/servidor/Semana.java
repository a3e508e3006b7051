package com.dragonminez.champions.realidades.servidor;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * Conta semanas ISO (segunda 00:00 a domingo 23:59:59).
 */
public final class Semana {

    private Semana() {
    }

    /** Fuso padrão de quem não configurou. */
    public static final ZoneId FUSO_PADRAO = ZoneId.of("America/Sao_Paulo");

    /** Id da semana ISO do instante, no fuso: {@code 2026-W19}. */
    public static String de(long instante, ZoneId fuso) {
        // The week-based year can differ from the calendar year. 2024-12-30 gives "2025-W01".
        ZonedDateTime agora = Instant.ofEpochMilli(instante).atZone(fuso);
        return String.format(Locale.ROOT, "%d-W%02d",
                agora.get(IsoFields.WEEK_BASED_YEAR),
                agora.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    public static boolean valida(String id) {
        // The regex only checks the shape. The round trip in segunda rejects weeks the year lacks,
        // such as "2026-W00" or "2021-W53".
        if (id == null || !id.matches("\\d{4}-W\\d{2}")) return false;
        try {
            segunda(id);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A segunda-feira que abre a semana informada. Valida o id: semana fora do ano ISO estoura. */
    static LocalDate segunda(String id) {
        int ano = Integer.parseInt(id.substring(0, 4));
        // Index 6 skips "yyyy-W". Callers must pass an id in that exact shape or parsing throws.
        int semana = Integer.parseInt(id.substring(6));
        LocalDate base = LocalDate.of(ano, 1, 4) // dia 4 de janeiro está SEMPRE na semana 1
                .with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, semana)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // Uma semana que o ano não tem pode cair noutra semana sem erro. Conferir o
        // id volta pelo mesmo caminho e pega o engano.
        String ida = String.format(Locale.ROOT, "%d-W%02d",
                base.get(IsoFields.WEEK_BASED_YEAR),
                base.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        if (!ida.equals(id)) throw new IllegalArgumentException("semana inexistente: " + id);
        return base;
    }

    /** Início da semana em milissegundos, no fuso. */
    public static long inicioMs(String id, ZoneId fuso) {
        // Midnight is taken in the given zone, so the same id yields different instants for
        // different zones.
        return segunda(id).atStartOfDay(fuso).toInstant().toEpochMilli();
    }

    /** Início da semana seguinte em milissegundos — que é também o fim (exclusivo) desta. */
    public static long fimMs(String id, ZoneId fuso) {
        return segunda(id).plusWeeks(1).atStartOfDay(fuso).toInstant().toEpochMilli();
    }

    /** Quantas semanas separam as duas, cruzando o virar do ano. Positivo se {@code depois} é a maior. */
    public static long entre(String antes, String depois) {
        // Works across year ends. entre("2025-W52", "2026-W01") is 1, and swapping the arguments
        // gives -1.
        return ChronoUnit.WEEKS.between(segunda(antes), segunda(depois));
    }

    /** Id da semana deslocada {@code semanas} semanas a partir desta. */
    public static String somar(String id, long semanas) {
        // Crossing a year end is handled. "2025-W52" plus 1 gives "2026-W01", while "2026-W52"
        // plus 1 gives "2026-W53".
        LocalDate destino = segunda(id).plusWeeks(semanas);
        return String.format(Locale.ROOT, "%d-W%02d",
                destino.get(IsoFields.WEEK_BASED_YEAR),
                destino.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    /** Nome minusculado; nulo vira vazio. */
    public static String minuscula(String nome) {
        return nome == null ? "" : nome.toLowerCase(Locale.ROOT);
    }

    /** O fuso de um nome de cfg; vazio ou inválido cai no fuso padrão. */
    public static ZoneId fuso(String nome) {
        try {
            // An unknown or malformed zone name throws a RuntimeException, which falls back to the
            // default zone.
            return nome == null || nome.isBlank() ? FUSO_PADRAO : ZoneId.of(nome);
        } catch (RuntimeException e) {
            return FUSO_PADRAO;
        }
    }
}
