/*
 * Reasons a player left a room, passed to the listener's exit hook.
 */
package com.dragonminez.champions.arenas.api;

public enum SaidaMotivo {
    PEDIDO,
    DESCONECTOU,
    TELEPORTE_EXTERNO,
    MORTE,
    LIBERADA
}
