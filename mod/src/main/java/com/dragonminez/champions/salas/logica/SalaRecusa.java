/*
 * Turns a snapshot of a player's situation into a refusal message key, returning null when nothing
 * blocks them.
 */
package com.dragonminez.champions.salas.logica;

public final class SalaRecusa {

    private SalaRecusa() {}

    public record Situacao(boolean morto, boolean dormindo, boolean espectador,
                           boolean montado, boolean noSalao, boolean emSala,
                           boolean temAncora, boolean emTreinoMental,
                           boolean emProvacao, boolean naArena,
                           boolean emInstancia, String esfera,
                           boolean emCombate, boolean emCena) {}

    /** Chave de mensagem da recusa, ou null se pode seguir. */
    public static String motivo(Situacao s) {
        // Checks run in fixed priority and the first match wins: a dead player in combat gets
        // "morto", a mounted player in combat gets "combate", and any non-empty esfera refuses
        // with "esfera".
        if (s == null) return "indisponivel";
        if (s.morto) return "morto";
        if (s.noSalao) return "salao";
        if (s.emSala || s.temAncora) return "em_sala";
        if (s.emTreinoMental || s.emProvacao) return "treino_mental";
        if (s.naArena || s.emInstancia) return "instancia";
        if (s.emCena) return "cena";
        if (s.emCombate) return "combate";
        if (s.esfera != null && !s.esfera.isEmpty()) return "esfera";
        if (s.espectador) return "espectador";
        if (s.dormindo || s.montado) return "ocupado";
        return null;
    }
}
