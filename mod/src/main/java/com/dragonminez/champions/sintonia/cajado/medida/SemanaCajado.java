package com.dragonminez.champions.sintonia.cajado.medida;

import com.dragonminez.champions.sintonia.cajado.Capricho;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

public final class SemanaCajado {
    private SemanaCajado() { }

    /** Fuso de calendario, igual em qualquer maquina. */
    public static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    /** A cadeia comeca numa segunda conhecida. */
    public static final long INDICE_ANCORA = indice(LocalDate.of(2026, 11, 30));

    /** Teto da caminhada do sorteio, em semanas. */
    public static final int CADEIA_MAX = 52 * 10;

    public static LocalDate segunda(long agoraMs) {
        // The instant becomes a local date in FUSO before stepping back to Monday, so weeks turn
        // at midnight there, not in UTC.
        return Instant.ofEpochMilli(agoraMs).atZone(FUSO).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /** Semanas contadas a partir do dia 4 da epoca (1970-01-05, a primeira segunda). Vale pra negativo. */
    public static long indice(LocalDate segunda) {
        // floorDiv, not plain division, puts days before the first Monday in week -1 rather than
        // 0. Epoch day 3 gives -1; day 11 gives 1.
        return Math.floorDiv(segunda.toEpochDay() - 4L, 7);
    }

    public static long indice(long agoraMs) {
        return indice(segunda(agoraMs));
    }

    public static LocalDate segundaDoIndice(long indice) {
        return LocalDate.ofEpochDay(indice * 7L + 4L);
    }

    /** Id ISO da semana, no formato ano + "w" + semana com dois digitos. */
    public static String id(long agoraMs) {
        return idDaSegunda(segunda(agoraMs));
    }

    public static String idDoIndice(long indice) {
        return idDaSegunda(segundaDoIndice(indice));
    }

    private static String idDaSegunda(LocalDate segunda) {
        int ano = segunda.get(IsoFields.WEEK_BASED_YEAR);
        int semana = segunda.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        // Week 5 becomes the suffix "w05". Near January the ISO week-based year can differ from
        // the calendar year.
        return ano + "w" + (semana < 10 ? "0" : "") + semana;
    }

    /** Inicio da proxima segunda no FUSO, em milissegundos. */
    public static long proximaVirada(long agoraMs) {
        // atStartOfDay in FUSO gives the first valid instant of that Monday, even when midnight is
        // skipped.
        return segunda(agoraMs).plusWeeks(1L).atStartOfDay(FUSO).toInstant().toEpochMilli();
    }

    /**
     * Opcao sorteada para a semana {@code indice}. Pura: nao guarda nada.
     *
     * <p>Deterministica por caminhada desde a ancora (no maximo CADEIA_MAX semanas); a cada passo
     * a opcao da semana anterior fica de fora, entao duas semanas seguidas nunca repetem.
     */
    public static int sortear(long indice, int opcoes, long sementeJogador, int semanaAnterior) {
        if (opcoes <= 0) return -1;
        // One option returns 0 early because escolher would otherwise take a modulo by zero.
        if (opcoes == 1) return 0;

        // The walk starts at most CADEIA_MAX weeks back, so the loop runs at most 520 steps. Older
        // weeks are dropped, and the result still depends only on the arguments.
        long inicio = Math.max(INDICE_ANCORA, indice - CADEIA_MAX);
        // At or before the anchor there is no walk and no veto, so repeats are possible there.
        if (indice <= inicio) return (int) Math.floorMod(mix(sementeJogador, indice), (long) opcoes);

        int sorteado = (int) Math.floorMod(mix(sementeJogador, inicio), (long) opcoes);
        for (long i = inicio + 1L; i < indice; i++) sorteado = escolher(sementeJogador, i, opcoes, sorteado);

        // Uma semana anterior conhecida substitui a da caminhada como veto.
        if (semanaAnterior >= 0 && semanaAnterior < opcoes) sorteado = semanaAnterior;
        return escolher(sementeJogador, indice, opcoes, sorteado);
    }

    private static int escolher(long semente, long i, int opcoes, int veto) {
        // It draws from opcoes - 1 values and shifts those at or above the veto up by one. With
        // four options and veto 2, draws 0, 1, 2 map to 0, 1, 3.
        int escolha = (int) Math.floorMod(mix(semente, i), (long) (opcoes - 1));
        return escolha >= veto ? escolha + 1 : escolha;
    }

    /** Capricho da semana entre os ativos, sem pesos; null sem ativos. */
    public static Capricho capricho(long indice, List<Capricho> ativos, long sementeJogador, Capricho semanaAnterior) {
        if (ativos == null || ativos.isEmpty()) return null;
        // A previous capricho missing from ativos counts as unknown (-1), so the walk's own pick
        // stays the veto.
        int anterior = semanaAnterior == null ? -1 : ativos.indexOf(semanaAnterior);
        // The fixed XOR makes this draw differ from a sortear call on the raw seed.
        return ativos.get(sortear(indice, ativos.size(), sementeJogador ^ 0x43414a41444fL, anterior));
    }

    /** Finalizador mix64 do SplittableRandom; mudar altera todos os sorteios. */
    static long mix(long semente, long i) {
        long z = semente + i * 0x9E3779B97F4A7C15L;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        return z ^ z >>> 31;
    }
}
