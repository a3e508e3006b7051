package com.dragonminez.champions.fight.defesa;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import java.util.UUID;

/**
 * O golpe em curso: quem ataca, o instante do contato e se é uma contra.
 */
public final class GolpeEmCurso {
    private GolpeEmCurso() {}

    /**
     * There is a single static slot, so only one blow is open at a time. abrir overwrites it
     * directly, and only fechar ends a counter's mark in GuardaJuiz.
     */
    private static UUID atacante;
    private static long contatoMs;
    private static boolean contra;
    private static long abertoMs;

    public static void abrir(UUID atacante, long contatoMs, boolean contra) {
        GolpeEmCurso.atacante = atacante;
        GolpeEmCurso.contatoMs = contatoMs;
        GolpeEmCurso.contra = contra;
        // The open time comes from the combat clock and the contact time from the caller.
        // GuardaRegras.instante treats the contact as delayed when the open time is at least 2 ms
        // later.
        abertoMs = ChampionsCombatClock.nowMs();
    }

    public static void fechar() {
        // Fechar uma contra encerra a marca de contra do atacante na Guarda do Juiz.
        if (contra && atacante != null) GuardaJuiz.contraTerminou(atacante);
        // The fields are cleared only after the check above, because it reads atacante and contra.
        atacante = null;
        contatoMs = 0L;
        contra = false;
        abertoMs = 0L;
    }

    /** Quem golpeia agora; null quando não há golpe aberto. */
    public static UUID atacante() { return atacante; }

    public static long contatoMs() { return contatoMs; }

    public static boolean contra() { return contra; }

    /** Instante em que o golpe foi aberto. */
    static long abertoMs() { return abertoMs; }
}
