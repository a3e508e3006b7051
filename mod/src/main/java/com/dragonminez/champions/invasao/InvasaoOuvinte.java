package com.dragonminez.champions.invasao;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Um pedaço da invasão que reage aos avisos do Diretor. Os métodos vêm vazios: cada ouvinte
 * sobrescreve só o que lhe cabe.
 */
public interface InvasaoOuvinte {

    /** A invasão começou na sala. */
    default void aoComecar(InvasaoSala s) {}

    /** A invasão mudou de ato. */
    default void aoAto(InvasaoSala s, InvasaoAto antes, InvasaoAto agora) {}

    /** Passo de um segundo. */
    default void aoSegundo(InvasaoSala s) {}

    /** Passo de tique. */
    default void aoTique(InvasaoSala s) {}

    /** A invasão terminou com este resultado. */
    default void aoFim(InvasaoSala s, String resultado) {}

    /** Um jogador entrou na sala. */
    default void aoEntrar(InvasaoSala s, ServerPlayer p) {}

    /** Um jogador saiu da sala. */
    default void aoSair(InvasaoSala s, ServerPlayer p) {}

    /** O estado comum da sala: quem ouve põe os seus dados. */
    default void aoEstado(InvasaoSala s, JsonObject estado) {}

    /** Os dados de um jogador só. */
    default void aoVoce(InvasaoSala s, ServerPlayer p, JsonObject voce) {}

    /** O relatório da sala. */
    default void aoRelatorio(InvasaoSala s, JsonObject relatorio) {}
}
