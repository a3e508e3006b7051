package com.dragonminez.champions.torneio.servidor;

import java.util.UUID;

/** Caixa da taxa de inscricao: cobra e devolve a taxa de um jogador. */
public interface CaixaLumens {

    /**
     * CaixaCore maps an insufficient balance to SALDO. Every other failure, including exceptions,
     * is INDISPONIVEL.
     */
    enum Resultado { APROVADA, SALDO, INDISPONIVEL }

    /** Resultado da cobranca. ok() so e verdadeiro com a transacao em maos, pronta para a devolucao. */
    record Cobranca(Resultado resultado, UUID transacao) {
        public boolean ok() { return resultado == Resultado.APROVADA && transacao != null; }
    }

    /** Cobra {@code valor} do dono no recurso {@code origem}; a {@code operacao} identifica a cobranca. */
    Cobranca cobrar(UUID dono, String origem, long valor, String motivo, String operacao);

    /** Reembolsa uma cobranca. True se o dinheiro voltou ou ja havia sido devolvido. */
    boolean devolver(UUID transacao, String origem);
}
