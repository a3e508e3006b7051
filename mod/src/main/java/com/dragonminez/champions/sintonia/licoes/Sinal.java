/*
 * Signal kinds as plain constants with no fields, so only name and ordinal tell them apart.
 */
package com.dragonminez.champions.sintonia.licoes;

public enum Sinal {
    DEFESA_PERFEITA,
    ACERTO_TOMADO,
    GOLPE_FORTE_TOMADO,
    REACAO_FINTA,
    ACERTO_DADO,
    QUEBRA_POSTURA_WHIS,
    FINALIZACAO,
    KI_SOLTO,
    KI_FECHADO,
    POSTURA_QUEBRADA,
    VIGOR_ZERO,
    ATIVIDADE
}
