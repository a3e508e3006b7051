package com.dragonminez.champions.arenas.comum;

/** Fase de uma reserva (vaga). A sequência esperada é {@code PREPARANDO → PRONTA → LIBERADA}; também é permitido
 *  saltar {@code PREPARANDO → LIBERADA}, mas nunca retroceder nem transicionar para a própria fase.
 *  {@code LIBERADA} é terminal. */
public enum ReservaFase {
    PREPARANDO,
    PRONTA,
    LIBERADA;

    /** {@code true} se passar para {@code nova} é uma transição válida (diferente da própria fase). */
    public boolean podeIrPara(ReservaFase nova) {
        // Null and same-phase targets are rejected first, so the switch only judges real changes.
        if (nova == null || nova == this) return false;
        // There is no default, so adding a phase stops this from compiling until its transitions
        // are decided.
        return switch (this) {
            case PREPARANDO -> nova == PRONTA || nova == LIBERADA;   // pode saltar a pronta
            case PRONTA -> nova == LIBERADA;
            case LIBERADA -> false;                  // terminal
        };
    }
}
