package com.dragonminez.champions.arenas.api;

/** Como uma reserva funciona como luta: dono, KO sem morte, proteção após KO, PvP, contenção,
 *  tempo de reconexão, passivas raciais e prioridade baixa. */
public record ArenaOpcoes(String dono, boolean koSemMorte, int protecaoPosKoMs, boolean pvp,
                          boolean conter, long reconexaoMs, boolean passivasRaciais,
                          boolean prioridadeBaixa) {

    /** Construtor sem prioridade: a reserva nasce com prioridade normal. */
    public ArenaOpcoes(String dono, boolean koSemMorte, int protecaoPosKoMs, boolean pvp,
                       boolean conter, long reconexaoMs, boolean passivasRaciais) {
        this(dono, koSemMorte, protecaoPosKoMs, pvp, conter, reconexaoMs, passivasRaciais, false);
    }

    /** Opções de luta padrão: KO sem morte, 3s de proteção, PvP, contenção, reconexão em 1 minuto
     *  e passivas raciais ligadas. */
    public static ArenaOpcoes luta(String dono) {
        // Both times are in milliseconds: 3000 is the protection after a KO and 60_000 is the
        // reconnection window. The record does no range checks, so custom options must use the
        // same unit.
        return new ArenaOpcoes(dono, true, 3000, true, true, 60_000L, true);
    }

    /**
     * Records are immutable, so this returns a new copy. Every other field, including
     * prioridadeBaixa, is carried over unchanged.
     */
    public ArenaOpcoes comPassivasRaciais(boolean ligadas) {
        return new ArenaOpcoes(dono, koSemMorte, protecaoPosKoMs, pvp, conter, reconexaoMs, ligadas, prioridadeBaixa);
    }

    /** Cópia destas opções com a prioridade baixa ligada ou desligada. */
    public ArenaOpcoes comPrioridadeBaixa(boolean baixa) {
        return new ArenaOpcoes(dono, koSemMorte, protecaoPosKoMs, pvp, conter, reconexaoMs, passivasRaciais, baixa);
    }
}
