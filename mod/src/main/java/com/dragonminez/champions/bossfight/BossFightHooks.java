package com.dragonminez.champions.bossfight;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

/** Pontos de entrada chamados pelos hooks; qualquer falha cai no valor padrão. */
public final class BossFightHooks {

    private BossFightHooks() {}

    /** Duração da transformação do Saga: a do encontro ativo do corpo, ou o padrão
     *  no cliente, sem encontro ou em caso de falha. */
    public static int transformDuration(DBSagasEntity saga, int padrao) {
        try {
            // A null saga or a true m_5776_() check returns padrao without a lookup.
            if (saga == null || saga.m_9236_().m_5776_()) return padrao;
            var e = BossFightService.encontroDoCorpo(saga);
            return e == null ? padrao : e.duracaoDaTransformacao(padrao);
        } catch (RuntimeException | LinkageError falha) {
            return padrao;
        }
    }
}
