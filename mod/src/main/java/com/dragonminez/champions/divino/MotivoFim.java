/*
 * Lists the reasons handed to aoDestransformar when a divine form ends, from untransforming and
 * death to a race change.
 */
package com.dragonminez.champions.divino;

public enum MotivoFim {
    DESTRANSFORMOU,
    MORREU,
    SAIU,
    DESLIGADO,
    MECANICA,
    TROCOU_RACA
}
