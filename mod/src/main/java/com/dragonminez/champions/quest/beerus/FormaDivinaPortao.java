package com.dragonminez.champions.quest.beerus;

import com.dragonminez.common.stats.StatsData;

/** Pré-requisito para a Forma Divina. */
public interface FormaDivinaPortao {

    /**
     * NENHUMA means nothing is pending.
     */
    enum Tipo { NENHUMA, GRAU, MARCA, PROVA, RITO }

    /** Próximo requisito pendente. */
    record Falta(Tipo tipo, String selo, int numero) {
        /**
         * Shared value returned once the gate is conquered.
         */
        public static final Falta NENHUMA = new Falta(Tipo.NENHUMA, "", 0);

        /** Chave de tradução do requisito pendente. */
        public String chaveTexto() {
            // Exhaustive switch: a new Tipo does not compile until it gets a key here.
            return switch (tipo) {
                case GRAU -> "missoes.beerus.portao.falta_grau";
                case MARCA -> "missoes.beerus.portao.falta_marca";
                case PROVA -> "missoes.beerus.portao.falta_prova";
                case RITO -> "missoes.beerus.portao.falta_rito";
                case NENHUMA -> "missoes.beerus.portao.requisito";
            };
        }
    }

    /** Diz se o jogador já conquistou o portão, sem alterar o estado dele. */
    boolean conquistou(StatsData dados);

    /**
     * Both implementations return PROVA for null data and NENHUMA once conquered.
     */
    Falta proximaFalta(StatsData dados);
}
