package com.dragonminez.champions.diarias;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Locale;

/**
 * Regras configuráveis das diárias. {@link #normalizar} põe cada campo numa faixa válida.
 */
public final class DiariasRegras {

    public boolean ativo = true;
    /** fuso — zona IANA; inválida cai em America/Sao_Paulo. */
    public String fuso = "America/Sao_Paulo";
    /** virada — horário HH:MM em que o dia vira. */
    public String virada = "04:00";

    public int minutosAtivos = 60;
    public int afkSegundos = 120;
    public int semGiroMaxSegundos = 600;
    public double giroMinimoGraus = 2.0;

    /** missoesPorDia — quantas missões o pacote do dia traz. */
    public int missoesPorDia = 3;
    public int trocasPorDia = 1;

    /** falta — modo da falta: graca, congela ou zera. */
    public String falta = "graca";
    public int gracasPorCiclo = 1;

    public boolean semanalAtivo = true;
    /** semanalMarcos — marcos em dias da semana (1..7). */
    public int[] semanalMarcos = {3, 5, 7};
    public boolean mensalAtivo = true;
    /** mensalMarcos — marcos em dias do mês (1..31). */
    public int[] mensalMarcos = {12, 20, 28};
    /** mensalProporcional — escala os marcos mensais em meses com menos de 31 dias. */
    public boolean mensalProporcional = true;

    public int[] marcosSequencia = {7, 14, 30, 60, 100};
    public int bonusSequenciaPct = 50;
    public int limitePorIp = 3;

    public int idadeMinimaHoras = 0;
    public int piedadeCiclos = 4;

    /** segredo — entra nas sementes de sorteio. */
    public String segredo = "";

    /** A zona, com defesa: fuso inválido vira o padrão. */
    public ZoneId zona() {
        // An invalid or null fuso falls back to the fixed zone instead of throwing.
        try { return ZoneId.of(fuso); } catch (RuntimeException e) { return ZoneId.of("America/Sao_Paulo"); }
    }

    public int viradaHora() { return parteVirada(0, 4, 23); }
    public int viradaMinuto() { return parteVirada(1, 0, 59); }

    private int parteVirada(int i, int padrao, int max) {
        try {
            // "4" has no minute part, so the minute falls back to 0. "25:00" is out of range, so
            // the hour falls back to 4.
            String[] p = (virada == null ? "" : virada.trim()).split(":");
            int v = Integer.parseInt(p[i].trim());
            return v < 0 || v > max ? padrao : v;
        } catch (RuntimeException e) { return padrao; }
    }

    public boolean modoZera() { return "zera".equalsIgnoreCase(falta); }
    /** Modo graça — aceita com ou sem acento. */
    public boolean modoGraca() {
        return "graca".equalsIgnoreCase(falta) || "graça".equalsIgnoreCase(falta);
    }

    /** Marco mensal de um mês com {@code diasNoMes} dias, proporcional conforme config. */
    public int marcoMensal(int marco, int diasNoMes) {
        if (!mensalProporcional || diasNoMes >= 31) return marco;
        // A 28-day month turns marco 28 into floor(25.29) = 25 and marco 1 into floor(0.90) = 0,
        // raised to 1. The 1e-9 stops a product that should be whole from flooring one below.
        return Math.max(1, (int) Math.floor(marco * diasNoMes / 31.0 + 1e-9));
    }

    /** Faixas + normalização: campo inválido volta pro padrão, marcos filtrados, sem repetição e ordenados. */
    public DiariasRegras normalizar() {
        zona();
        // Rewrites virada in canonical form, so " 4:5 " becomes "04:05".
        virada = String.format("%02d:%02d", viradaHora(), viradaMinuto());
        minutosAtivos = clamp(minutosAtivos, 0, 1440);
        afkSegundos = clamp(afkSegundos, 30, 3600);
        semGiroMaxSegundos = clamp(semGiroMaxSegundos, 60, 86400);
        // The negated comparisons also catch NaN.
        if (!(giroMinimoGraus > 0) || !(giroMinimoGraus < 90)) giroMinimoGraus = 2.0;
        missoesPorDia = clamp(missoesPorDia, 0, 6);
        trocasPorDia = clamp(trocasPorDia, 0, 10);
        // A null or unknown falta becomes "graca", and the accented "graça" is reset here too.
        // After this, falta is always one of three lowercase values.
        if (!("graca".equalsIgnoreCase(falta) || "congela".equalsIgnoreCase(falta)
                || "zera".equalsIgnoreCase(falta)))
            falta = "graca";
        falta = falta.toLowerCase(Locale.ROOT);
        gracasPorCiclo = clamp(gracasPorCiclo, 0, 6);
        semanalMarcos = marcos(semanalMarcos, 7, new int[]{3, 5, 7});
        mensalMarcos = marcos(mensalMarcos, 31, new int[]{12, 20, 28});
        marcosSequencia = marcos(marcosSequencia, 100_000, new int[]{7, 14, 30, 60, 100});
        bonusSequenciaPct = clamp(bonusSequenciaPct, 0, 1000);
        limitePorIp = clamp(limitePorIp, 0, 1000);
        idadeMinimaHoras = clamp(idadeMinimaHoras, 0, 8760);
        piedadeCiclos = clamp(piedadeCiclos, 0, 100);
        if (segredo == null) segredo = "";
        return this;
    }

    private static int clamp(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }

    private static int[] marcos(int[] v, int max, int[] padrao) {
        // More than 31 entries rejects the whole list. Defaults are cloned so callers never share
        // the literal array.
        if (v == null || v.length == 0 || v.length > 31) return padrao.clone();
        // With max 7, {7, 0, 3, 3, 9} becomes {3, 7}.
        int[] o = Arrays.stream(v).filter(x -> x >= 1 && x <= max).distinct().sorted().toArray();
        return o.length == 0 ? padrao.clone() : o;
    }
}
