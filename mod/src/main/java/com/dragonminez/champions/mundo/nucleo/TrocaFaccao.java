package com.dragonminez.champions.mundo.nucleo;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * Troca de faccao: fechamento semanal, primeira escolha e aplicacao dos overrides do config sobre as regras.
 */
public final class TrocaFaccao {
    private TrocaFaccao() {}

    /**
     * Proximo fechamento = proxima segunda-feira 4h no fuso de {@code agora}. Sempre no futuro.
     */
    public static long proximoFechamento(ZonedDateTime agora) {
        // Shifting back 4 hours before next(MONDAY) handles Monday before the close. At Monday
        // 03:00 the result is the same day at 04:00. At Monday 05:00 it is the next week's Monday.
        ZonedDateTime ref = agora.minusHours(4L);
        ZonedDateTime segunda = ref.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .withHour(4).withMinute(0).withSecond(0).withNano(0);
        return segunda.toInstant().toEpochMilli();
    }

    /** Primeira escolha = ainda sem lado e sem troca registrada. */
    public static boolean primeiraEscolha(String ladoAtual, long ultimaTroca) {
        return (ladoAtual == null || ladoAtual.isEmpty()) && ultimaTroca <= 0;
    }

    /**
     * Copia a reserva e aplica os overrides do config (valores negativos mantem o da reserva).
     */
    public static InfluenciaGuerra.Regras aplicar(InfluenciaGuerra.Regras reserva, int cooldownDias,
                                                  int bloqueioHoras, double reputacao) {
        // With a null reserva, every field keeps the value of a fresh Regras.
        InfluenciaGuerra.Regras r = new InfluenciaGuerra.Regras();
        if (reserva != null) { // copia defensiva, sem compartilhar referencia com a reserva
            r.limite = reserva.limite; r.faixaNeutra = reserva.faixaNeutra; r.faixaDominio = reserva.faixaDominio;
            r.inclinacao = reserva.inclinacao; r.pisoGanho = reserva.pisoGanho;
            r.decaimentoDia = reserva.decaimentoDia; r.resetSemanal = reserva.resetSemanal;
            r.bonusResistencia = reserva.bonusResistencia; r.semanasParaResistencia = reserva.semanasParaResistencia;
            r.tetoContaDia = reserva.tetoContaDia; r.cooldownTrocaMs = reserva.cooldownTrocaMs;
            r.bloqueioAntesFechamentoMs = reserva.bloqueioAntesFechamentoMs; r.reputacaoAoTrocar = reserva.reputacaoAoTrocar;
        }
        // Zero is a real override, for example no cooldown. Only negative values keep the reserva
        // value. The long literal stops overflow, so 7 days gives 604_800_000 ms.
        if (cooldownDias >= 0) r.cooldownTrocaMs = cooldownDias * 86_400_000L;
        if (bloqueioHoras >= 0) r.bloqueioAntesFechamentoMs = bloqueioHoras * 3_600_000L;
        if (reputacao >= 0) r.reputacaoAoTrocar = reputacao;
        return r;
    }
}
