/*
 * Daily and weekly bookkeeping for ranked queues. Timestamps map to day numbers whose day starts
 * at a configurable reset hour instead of midnight. decair applies daily inactivity decay to
 * placed accounts at or above a minimum step, and corte recomputes which top-step accounts hold
 * the limited celestial slots. Both change each account's per-queue state in place (reserve, PDL,
 * step, celestial flags) and return records describing what changed. diasPendentes lists the day
 * numbers between the last processed day and today.
 */
package com.dragonminez.champions.ranqueada.nucleo;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Diario {

    /**
     * Milliseconds in one day (86,400,000), used to turn day counts from the rules into time
     * spans.
     */
    public static final long DIA = 24L * 60L * 60L * 1000L;

    private Diario() {
    }

    // Epoch day counted from the daily reset hour instead of midnight.
    public static long dia(long millis, ZoneId fuso, int horaReinicio) {
        // With reset hour 6, a moment at 05:00 local on day D shifts to 23:00 of D-1, so it counts
        // as D-1, while 06:00 counts as D.
        return Instant.ofEpochMilli(millis).atZone(fuso).minusHours(horaReinicio).toLocalDate().toEpochDay();
    }

    /**
     * Inverse of dia: local midnight of the given day plus the reset hour, as epoch milliseconds.
     */
    public static long inicio(long diaEpoch, ZoneId fuso, int horaReinicio) {
        return LocalDate.ofEpochDay(diaEpoch).atStartOfDay(fuso).plusHours(horaReinicio)
                .toInstant().toEpochMilli();
    }

    public static long semana(long millis, ZoneId fuso, int horaReinicio) {
        long dia = dia(millis, fuso, horaReinicio);
        // Returns the epoch day of the Monday that starts the reset-shifted week; a Monday maps to
        // itself.
        return LocalDate.ofEpochDay(dia).with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)).toEpochDay();
    }

    public record Decaiu(String uuid, int fila, int antes, int depois, int degrauAntes, int degrauDepois) {
    }

    /**
     * Accounts that are not placed, or are below degrauDecaimento, are skipped. Every PDL loss
     * goes through Escada.andarPdl, with that same step as its last argument.
     */
    public static List<Decaiu> decair(RanqRegras regras, Collection<ContaRanq> contas, int fila,
                                      long inicioDiaAtualMs, long agoraMs) {
        List<Decaiu> resultado = new ArrayList<>();
        int degrauMinimo = regras.degrauDecaimento();
        for (ContaRanq conta : contas) {
            ContaRanq.EstadoFila est = conta.fila(fila);
            if (!est.colocado || est.degrau < degrauMinimo) {
                continue;
            }
            int antesPdl = est.pdl;
            int antesDegrau = est.degrau;
            if (est.celestial) {
                long ociosoMs = agoraMs - est.ultimaPartidaMs;
                // Celestial accounts lose decaiPdl on each call once idle for decaiDias days. An
                // account with no recorded match (ultimaPartidaMs 0) never decays here.
                if (est.ultimaPartidaMs > 0 && ociosoMs >= regras.celestial.decaiDias * DIA) {
                    Escada.andarPdl(regras, est, -regras.celestial.decaiPdl, degrauMinimo);
                }
            } else {
                // A match at or after the start of the current day exempts the account from this
                // round.
                boolean jogouHoje = est.ultimaPartidaMs >= inicioDiaAtualMs;
                if (jogouHoje) {
                    continue;
                }
                // Reserved days are spent before any PDL is lost.
                if (est.reserva > 0) {
                    est.reserva--;
                } else {
                    Escada.andarPdl(regras, est, -regras.decaimento.pdlDia, degrauMinimo);
                }
            }
            // Spending a reserve day changes neither PDL nor step, so it is not reported.
            if (est.pdl == antesPdl && est.degrau == antesDegrau) {
                continue;
            }
            resultado.add(new Decaiu(conta.uuid, fila, antesPdl, est.pdl, antesDegrau, est.degrau));
        }
        return resultado;
    }

    public record Corte(int pdl, List<String> celestiais, List<String> entraram, List<String> sairam) {
    }

    public static boolean elegivel(RanqRegras regras, ContaRanq.EstadoFila est, long agoraMs) {
        // Eligible only on the top step (DEGRAU_MAX), with at least the minimum PDL and enough
        // season matches, and with enough distinct opponents within the last oponentesDias days.
        if (!est.colocado || est.degrau != Elo.DEGRAU_MAX || est.pdl < regras.celestial.corteMinimo
                || est.partidas < regras.celestial.partidasTemporada) {
            return false;
        }
        long janela = agoraMs - regras.celestial.oponentesDias * DIA;
        return est.distintosDesde(janela) >= regras.celestial.oponentesDistintos;
    }

    public static Corte corte(RanqRegras regras, Collection<ContaRanq> contas, int fila, long agoraMs) {
        List<ContaRanq> elegiveis = new ArrayList<>();
        for (ContaRanq conta : contas) {
            if (elegivel(regras, conta.fila(fila), agoraMs)) {
                elegiveis.add(conta);
            }
        }
        // Highest PDL first, then highest rating, then uuid as a stable tiebreak.
        elegiveis.sort(Comparator
                .comparingInt((ContaRanq c) -> c.fila(fila).pdl).reversed()
                .thenComparing(Comparator.comparingDouble((ContaRanq c) -> c.fila(fila).nota).reversed())
                .thenComparing(c -> c.uuid));
        int tamanho = Math.min(elegiveis.size(), regras.celestial.vagas);
        List<ContaRanq> topo = elegiveis.subList(0, tamanho);
        // If every slot is filled, the cut is the lowest selected PDL, but not below corteMinimo;
        // otherwise it is corteMinimo. Example: 3 slots, minimum 100, selected PDLs 250, 180, 140
        // give a cut of 140; with only two eligible accounts it is 100.
        int pdlCorte = topo.size() >= regras.celestial.vagas
                ? Math.max(regras.celestial.corteMinimo, topo.get(topo.size() - 1).fila(fila).pdl)
                : regras.celestial.corteMinimo;

        List<String> celestiais = new ArrayList<>();
        List<String> entraram = new ArrayList<>();
        List<String> sairam = new ArrayList<>();
        Set<String> selecionados = new HashSet<>();
        for (ContaRanq conta : topo) {
            selecionados.add(conta.uuid);
            celestiais.add(conta.uuid);
        }
        // Each account's old celestial flag is compared with the new selection before being
        // overwritten. celestialAlcancado is set here but never cleared.
        for (ContaRanq conta : contas) {
            ContaRanq.EstadoFila est = conta.fila(fila);
            boolean selecionado = selecionados.contains(conta.uuid);
            if (selecionado && !est.celestial) {
                entraram.add(conta.uuid);
            }
            if (!selecionado && est.celestial) {
                sairam.add(conta.uuid);
            }
            est.celestial = selecionado;
            if (selecionado) {
                est.celestialAlcancado = true;
            }
        }
        return new Corte(pdlCorte, celestiais, entraram, sairam);
    }

    // Days after the last processed one up to today, at most the last 30.
    public static List<Long> diasPendentes(long ultimoDiaProcessado, long diaAtual) {
        List<Long> dias = new ArrayList<>();
        // A negative last day means nothing has been processed yet, which gives an empty list.
        if (ultimoDiaProcessado < 0) {
            return dias;
        }
        // Example: last 10, today 50 gives days 20 through 50; last 48 gives 49 and 50; a last day
        // at or after today gives an empty list.
        long primeiro = Math.max(ultimoDiaProcessado + 1, diaAtual - 30);
        for (long d = primeiro; d <= diaAtual; d++) {
            dias.add(d);
        }
        return dias;
    }
}
