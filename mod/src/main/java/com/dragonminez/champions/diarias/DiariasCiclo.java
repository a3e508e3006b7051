package com.dragonminez.champions.diarias;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Ciclo, sequência e baús das diárias. Só mexe no estado; não paga nada.
 */
public final class DiariasCiclo {

    private DiariasCiclo() {
    }

    /** Aplica a virada de dia, semana e mês no estado; devolve true se o dia mudou. */
    public static boolean virada(DiariasEstado e, long dia) {
        // The day from monotonico is saved as the new highest day seen.
        dia = DiariasRelogio.monotonico(dia, e.maiorDiaVisto);
        e.maiorDiaVisto = dia;

        int sem = DiariasRelogio.semana(dia);
        int mes = DiariasRelogio.mes(dia);
        // Week and month are checked on every call, even when the day has not changed, so their
        // counters and chest bits reset before the early return below.
        if (e.semanaId != sem) { e.semanaId = sem; e.diasSemana = 0; e.bausSemana = 0; }
        if (e.mesId != mes) { e.mesId = mes; e.diasMes = 0; e.bausMes = 0; }

        // Same day: daily time, swaps and missions are kept.
        if (e.diaAtual == dia) return false;
        e.diaAtual = dia;
        e.segundosHoje = 0;
        e.trocasUsadas = 0;
        // With missions on, missoesOk stays false until new missions are assigned.
        e.missoes.clear();
        return true;
    }

    public static boolean tempoOk(DiariasEstado e, DiariasRegras r) {
        // With minutosAtivos at 0 this is always true.
        return e.segundosHoje >= r.minutosAtivos * 60;
    }

    public static boolean missoesOk(DiariasEstado e, DiariasRegras r) {
        if (r.missoesPorDia <= 0) return true;
        if (e.missoes.isEmpty()) return false;
        for (DiariasEstado.Missao m : e.missoes) if (!m.feita()) return false;
        return true;
    }

    /**
     * Motivo pelo qual o diário do {@code dia} não pode ser liberado, ou {@code null} se pode.
     */
    public static String bloqueio(DiariasEstado e, long dia, DiariasRegras r) {
        // The order decides which reason is reported when several apply.
        if (!r.ativo) return "desligado";
        // Also blocks any day earlier than the last claim.
        if (e.ultimoResgate >= dia) return "ja_resgatou";
        if (!e.pendentes.isEmpty()) return "pendente";
        if (!tempoOk(e, r)) return "tempo";
        if (!missoesOk(e, r)) return "missoes";
        return null;
    }

    /** Sequência vista no {@code dia}: 0 se as faltas passam das graças disponíveis. */
    public static int sequenciaVisivel(DiariasEstado e, long dia, DiariasRegras r) {
        if (e.ultimoResgate < 0) return 0;
        // Days missed between claims. Example: last claim on day 10, today 13, gives 2. This only
        // reads the state and changes nothing.
        long faltas = Math.max(0, dia - e.ultimoResgate - 1);
        if (faltas == 0) return e.sequencia;

        // Grace only counts in grace mode. What is left of the cycle's graces never goes below 0.
        int disp = r.modoGraca() ? Math.max(0, r.gracasPorCiclo - e.gracasUsadas) : 0;
        return faltas <= disp ? e.sequencia : 0;
    }

    /** O que aconteceu num resgate, pra quem chamou poder pagar a casa certa e contar os baús. */
    public record Resgate(int casa, int ciclo, boolean bonusSequencia, int sequencia,
                           int faltasPerdoadas, boolean quebrou, long serial,
                           List<Integer> marcos) {}

    /**
     * Grava o resgate no estado: avança a sequência (com ou sem graça), a trilha e o contador
     * semanal/mensal. NÃO paga nada. Lança IllegalStateException se {@link #bloqueio} impedir.
     */
    public static Resgate resgatar(DiariasEstado e, long dia, DiariasRegras r) {
        if (bloqueio(e, dia, r) != null) throw new IllegalStateException(bloqueio(e, dia, r));

        int perdoadas = 0;
        boolean quebrou = false;

        // The very first claim starts the sequence at 1.
        if (e.ultimoResgate < 0) {
            e.sequencia = 1;
        } else {
            long faltas = Math.max(0, dia - e.ultimoResgate - 1);
            if (faltas == 0) {
                e.sequencia++;
            } else {
                int disp = r.modoGraca() ? Math.max(0, r.gracasPorCiclo - e.gracasUsadas) : 0;
                if (faltas <= disp) {
                    // Faltas perdoadas pela graça; guarda os dias perdoados (no máximo os 14 últimos).
                    perdoadas = (int) faltas;
                    e.gracasUsadas += perdoadas;
                    e.sequencia++;
                    // Example: last claim on day 10, claim on day 13, so days 11 and 12 are
                    // stored. The oldest are dropped beyond 14.
                    for (long d = e.ultimoResgate + 1; d < dia; d++) e.diasGraca.add(d);
                    while (e.diasGraca.size() > 14) e.diasGraca.remove(0);
                } else {
                    quebrou = true;
                    e.sequencia = 1;
                    // Blocks the day-7 bonus until the cycle ends. In zero mode the track
                    // restarts, so this claim pays casa 1.
                    e.cicloQuebrado = true;
                    if (r.modoZera()) e.trilha = 0;
                }
            }
        }

        int casa = e.trilha + 1;
        // Read before the increment below, so the record names the cycle of the casa being paid.
        int ciclo = e.ciclo;
        // Bit casa-1 marks a casa reached with forgiven days. It is cleared when the cycle ends.
        if (perdoadas > 0) e.gracaCasas |= (1 << (casa - 1));

        // Bônus só na casa 7 e se o ciclo não quebrou (faltas perdoadas não quebram).
        boolean bonus = casa == 7 && !e.cicloQuebrado && r.bonusSequenciaPct > 0;

        e.resgatesTotal++;
        e.ultimoResgate = dia;
        e.melhorSequencia = Math.max(e.melhorSequencia, e.sequencia);
        e.trilha++;
        // After the 7th casa a new cycle starts with fresh graces, no broken flag and no grace
        // bits.
        if (e.trilha >= 7) {
            e.trilha = 0;
            e.ciclo++;
            e.gracasUsadas = 0;
            e.cicloQuebrado = false;
            e.gracaCasas = 0;
        }
        if (r.semanalAtivo) e.diasSemana++;
        if (r.mensalAtivo) e.diasMes++;

        // marcos de sequência ainda não pagos e alcançados por esta sequência
        List<Integer> marcos = new ArrayList<>();
        // Each milestone is paid only once, since marcosPagos is never cleared here. A milestone
        // already below the current sequence but still unpaid fires on this claim.
        for (int m : r.marcosSequencia) {
            if (e.sequencia >= m && !e.marcosPagos.contains(m)) {
                e.marcosPagos.add(m);
                marcos.add(m);
            }
        }

        // serial is the total claim count after this claim, so the first claim is 1.
        return new Resgate(casa, ciclo, bonus, e.sequencia, perdoadas, quebrou, e.resgatesTotal, marcos);
    }

    // ---- baús ----

    public static boolean bauSemanalPronto(DiariasEstado e, int indice, DiariasRegras r) {
        if (!r.semanalAtivo || indice < 0 || indice >= r.semanalMarcos.length) return false;
        return e.diasSemana >= r.semanalMarcos[indice] && (e.bausSemana & (1 << indice)) == 0;
    }

    public static boolean bauMensalPronto(DiariasEstado e, int indice, DiariasRegras r) {
        if (!r.mensalAtivo || indice < 0 || indice >= r.mensalMarcos.length) return false;
        // The target depends on the month's length. Math.max keeps a negative diaAtual from
        // reaching diasNoMes.
        int alvo = r.marcoMensal(r.mensalMarcos[indice], DiariasRelogio.diasNoMes(Math.max(0, e.diaAtual)));
        return e.diasMes >= alvo && (e.bausMes & (1 << indice)) == 0;
    }

    /** Marca o baú semanal como pego e devolve a casa a pagar (ou null se não estava pronto). */
    public static String pegarBauSemanal(DiariasEstado e, int indice, DiariasRegras r) {
        if (!bauSemanalPronto(e, indice, r)) return null;
        // Once the bit is set, further calls return null until virada resets bausSemana for a new
        // week.
        e.bausSemana |= (1 << indice);
        // The key, e.g. "semanal3", has the form that casaValida accepts.
        return "semanal" + r.semanalMarcos[indice];
    }

    public static String pegarBauMensal(DiariasEstado e, int indice, DiariasRegras r) {
        if (!bauMensalPronto(e, indice, r)) return null;
        e.bausMes |= (1 << indice);
        return "mensal" + r.mensalMarcos[indice];
    }

    // ---- ids de evento (uuid sem traço) ----

    public static String hex(UUID u) { return u.toString().replace("-", ""); }

    public static String eventoDia(UUID u, long serial) { return "diaria_" + hex(u) + "_" + serial; }

    public static String eventoSemanal(UUID u, int semanaId, int marco) {
        return "diasem_" + hex(u) + "_" + semanaId + "_" + marco;
    }

    public static String eventoMensal(UUID u, int mesId, int marco) {
        return "diames_" + hex(u) + "_" + mesId + "_" + marco;
    }

    public static String eventoMarco(UUID u, int marco) {
        return "diamarco_" + hex(u) + "_" + marco;
    }

    /** Só a-z A-Z 0-9 _ -, de 1 a 64 caracteres. */
    public static boolean idValido(String s) {
        return s != null && s.matches("[A-Za-z0-9_-]{1,64}");
    }
}
