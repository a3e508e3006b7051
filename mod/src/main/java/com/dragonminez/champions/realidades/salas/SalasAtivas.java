package com.dragonminez.champions.realidades.salas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Índice das salas ativas na JVM, consultado por jogador ou por entidade.
 */
public final class SalasAtivas {
    private SalasAtivas() {}

    /**
     * Plain ArrayList with no locking. Every method reads or changes it directly.
     */
    private static final List<Sala> ATIVAS = new ArrayList<>();

    static void entrar(Sala s) {
        // The contains check keeps each room listed only once, so a single remove in sair fully
        // drops it.
        if (!ATIVAS.contains(s)) ATIVAS.add(s);
    }

    static void sair(Sala s) {
        ATIVAS.remove(s);
    }

    public static boolean vazio() {
        return ATIVAS.isEmpty();
    }

    public static int quantas() {
        return ATIVAS.size();
    }

    /** Sala de que o jogador participa, ou null. */
    static Sala doJogador(UUID id) {
        if (id == null) return null;
        // If a player appears in more than one room, the room that entered first wins.
        for (Sala s : ATIVAS) if (s.jogadores().contains(id)) return s;
        return null;
    }

    /** Sala dona da entidade com este UUID, ou null. */
    static Sala daEntidade(String uuid) {
        if (uuid == null) return null;
        for (Sala s : ATIVAS) if (s.dona(uuid)) return s;
        return null;
    }

    /** Cópia imutável das salas ativas. */
    static List<Sala> todas() {
        // This is a snapshot, so callers can iterate over it while rooms enter or leave.
        return List.copyOf(ATIVAS);
    }

    public static void limpar() {
        ATIVAS.clear();
    }
}
