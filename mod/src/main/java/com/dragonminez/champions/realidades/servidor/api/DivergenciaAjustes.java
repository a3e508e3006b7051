package com.dragonminez.champions.realidades.servidor.api;

/**
 * Ajustes que a divergência da subida aplica no motor.
 *
 * @param vidasFixas        vidas iniciais fixas; 0 = sem fixar
 * @param limiteRealidadeMs tempo máximo por realidade em ms (0 = sem limite)
 * @param fatorPontos       multiplicador da pontuação da subida
 * @param maxPrototipos     teto de protótipos (-1 = sem teto)
 * @param mkForcado         MK imposto às escolhas (0 = livre)
 */
public record DivergenciaAjustes(int vidasFixas, long limiteRealidadeMs, double fatorPontos,
                                 int maxPrototipos, int mkForcado) {

    /** Sem alteração nenhuma. */
    public static final DivergenciaAjustes NENHUM = new DivergenciaAjustes(0, 0L, 1.0, -1, 0);

    /** Ajustes padrão por chave de divergência; {@link #NENHUM} para chave nula ou desconhecida. */
    public static DivergenciaAjustes padrao(String chave) {
        // A null key becomes "", which reaches default and returns the shared NENHUM.
        return switch (chave == null ? "" : chave) {
            // One fixed life with a 1.5 points factor. For example, 100 points become 150.
            case "vida_unica" -> new DivergenciaAjustes(1, 0L, 1.5, -1, 0);
            // 360_000 ms is a 6-minute limit per reality.
            case "contra_relogio" -> new DivergenciaAjustes(0, 360_000L, 1.0, -1, 0);
            case "bulma_sem_pecas" -> new DivergenciaAjustes(0, 0L, 1.0, 1, 0);
            case "prototipos_sobrecarregados" -> new DivergenciaAjustes(0, 0L, 1.0, -1, 3);
            default -> NENHUM;
        };
    }
}
