/*
 * Charges and refunds the registration fee through the resource bridge. cobrar turns the bridge's
 * charge snapshot into one of the three Resultado values. devolver first tries a direct refund; if
 * that fails, it checks the transaction's state, binds it for refund and tries once more. Both
 * methods catch runtime and linkage errors, log them, and report failure to the caller instead of
 * throwing.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import org.slf4j.Logger;

public final class CaixaCore implements CaixaLumens {

    private static final Logger LOG = LogUtils.getLogger();

    @Override
    public Cobranca cobrar(UUID dono, String origem, long valor, String motivo, String operacao) {
        try {
            // The charge is requested with operacao as its identifying key, along with the owner,
            // resource, amount and reason.
            ResourceTransactionSnapshot s = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(
                    dono, origem, valor, motivo, operacao);
            // A missing snapshot or a missing decision is treated as unavailable, never as
            // approved.
            if (s == null || s.decision() == null)
                return new Cobranca(Resultado.INDISPONIVEL, null);
            if (s.decision() == ResourceDecision.APPROVED) {
                // An approved charge that is already refunded is reported as unavailable, so ok()
                // never returns a transaction whose money is already back.
                if (s.refunded()) return new Cobranca(Resultado.INDISPONIVEL, null);
                return new Cobranca(Resultado.APROVADA, s.id());
            }
            // Only INSUFFICIENT maps to SALDO; every other non-approved decision falls through to
            // INDISPONIVEL.
            if (s.decision() == ResourceDecision.INSUFFICIENT)
                return new Cobranca(Resultado.SALDO, null);
            return new Cobranca(Resultado.INDISPONIVEL, null);
        } catch (RuntimeException | LinkageError falha) {
            // LinkageError is caught as well, so a bridge class that cannot be linked at runtime
            // yields INDISPONIVEL instead of propagating to the caller.
            LOG.warn("[Torneios] a cobran\u00e7a da taxa ({}) falhou: {}", operacao, falha.toString());
            return new Cobranca(Resultado.INDISPONIVEL, null);
        }
    }

    @Override
    public boolean devolver(UUID transacao, String origem) {
        if (transacao == null) return false;
        try {
            // caminho direto: o reembolso ja funciona sem vincular nada
            if (ChampionsResourceBridgeApi.refund(transacao)) return true;
            // When the direct refund returns false, the stored snapshot decides whether a
            // bind-and-retry is worth attempting.
            ResourceTransactionSnapshot s = ChampionsResourceBridgeApi.transaction(transacao);
            if (s == null) return false;
            if (s.refunded()) return true; // ja devolvida
            // Only approved charges go on to binding; any other decision returns false without
            // touching the bridge again.
            if (s.decision() != ResourceDecision.APPROVED) return false;
            // reconciliacao em aberto: nao vincular nem devolver
            if (ChampionsResourceBridgeApi.pendingReconciliation().contains(transacao)) return false;
            try {
                // An IllegalArgumentException from binding is read as no provider being available
                // for origem.
                ChampionsResourceBridgeApi.bindForRefund(transacao, origem);
            } catch (IllegalArgumentException semProvedor) {
                return false; // sem provedor disponivel
            }
            // The result of this second refund attempt is the final answer.
            return ChampionsResourceBridgeApi.refund(transacao);
        } catch (RuntimeException | LinkageError falha) {
            LOG.warn("[Torneios] a devolu\u00e7\u00e3o da taxa {} falhou: {}", transacao, falha.toString());
            return false;
        }
    }
}
