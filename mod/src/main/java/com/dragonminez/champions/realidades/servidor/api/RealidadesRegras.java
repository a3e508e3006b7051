package com.dragonminez.champions.realidades.servidor.api;

/** Regras das realidades. */
public interface RealidadesRegras {

    /**
     * Liga a mecânica de {@code regra} nesta realidade.
     * Devolve um handle para o motor tiquear e encerrar.
     */
    RegraExecucao ligar(SubidaContexto c, String regra);

    /** A regra separada da divergência. Default: nada. */
    default RegraExecucao ligarDivergencia(SubidaContexto c, String chave) {
        // The default returns the shared no-op NADA, never null.
        return RegraExecucao.NADA;
    }

    /** Ajustes que a divergência aplica na subida. Default: {@link DivergenciaAjustes#padrao}. */
    default DivergenciaAjustes ajustes(String chave) {
        // Unknown or null keys end up as DivergenciaAjustes.NENHUM.
        return DivergenciaAjustes.padrao(chave);
    }
}
