package com.dragonminez.champions.sagamotor.logica;

/**
 Regras de reserva dos objetivos: antes da revelação, "block" mantém o valor travado e os demais
 modos mostram o total; depois da revelação vale o acumulado.
 */
public final class ObjetivoReserva {

    private ObjetivoReserva() {}

    /**
     * Valor a gravar no objetivo: o acumulado (limitado a 0..total), ou o travado (block), ou o total.
     */
    public static int progresso(boolean revelado, String modoReserva, int acumulado, int travado, int total) {
        // The value is clamped to 0..total. For example, with total 10, acumulado 14 gives 10 and
        // -2 gives 0.
        if (revelado) return Math.max(0, Math.min(total, acumulado));
        if ("block".equalsIgnoreCase(modoReserva)) return travado;
        // Outros modos antes da revelação: o total.
        return total;
    }

    /**
     Se a condição de vitória (id de uma conta) bate com a conta. Com contribuição obrigatória, exige
     que todas as contribuições estejam ok; condição vazia aceita qualquer conta.
     */
    public static boolean domConta(String condicaoVitoria, String idConta,
                                    boolean temContribuicao, boolean todasContribuicoesOk) {
        // This is checked first, so even a blank condition fails while contributions are
        // incomplete.
        if (temContribuicao && !todasContribuicoesOk) return false;
        if (condicaoVitoria == null || condicaoVitoria.isBlank()) return true;
        // A null idConta compares as "", so it never matches a non-blank condition.
        return condicaoVitoria.trim().equalsIgnoreCase(idConta == null ? "" : idConta.trim());
    }
}
