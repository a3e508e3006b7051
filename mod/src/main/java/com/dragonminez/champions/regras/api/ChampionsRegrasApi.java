package com.dragonminez.champions.regras.api;

import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.regras.servidor.RegrasCongelamento;
import com.dragonminez.champions.regras.servidor.RegrasServico;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * <b>API pública</b> das regras de combate por jogador ({@link RegrasDeCombate}).
 *
 * <p>Delega ao {@link RegrasServico}. Para aplicar regras a jogadores, vincule-os a um contexto;
 * para CONSULTAR se o que o jogador quer fazer é permitido, use {@link #recusa}.</p>
 */
public final class ChampionsRegrasApi {

    /**
     * Only static entry points; the class is never instantiated.
     */
    private ChampionsRegrasApi() {}

    /**
     * Vincula os jogadores de um contexto de luta a um conjunto de regras.
     */
    public static void vincular(String contexto, Collection<UUID> jogadores, RegrasDeCombate regras) {
        RegrasServico.vincular(contexto, jogadores, regras);
    }

    /**
     * Desvincula todos os jogadores do contexto.
     */
    public static void desvincular(String contexto) { RegrasServico.desvincular(contexto); }

    /**
     * Remove um jogador do contexto.
     */
    public static void removerJogador(String contexto, UUID jogador) {
        RegrasServico.removerJogador(contexto, jogador);
    }

    /**
     * Conjunto efetivo do jogador, ou vazio se não está vinculado.
     */
    public static Optional<RegrasDeCombate> regrasDe(UUID jogador) {
        // A player who is not bound gets an empty Optional, never null.
        return Optional.ofNullable(RegrasServico.regras(jogador));
    }

    /** Contexto em que o jogador está vinculado agora, ou vazio. */
    public static Optional<String> contextoDe(UUID jogador) {
        return Optional.ofNullable(RegrasServico.contexto(jogador));
    }

    /**
     * Marca o início de um novo round do contexto.
     */
    public static void novoRound(String contexto) { RegrasServico.novoRound(contexto); }

    /**
     * Consulta o motivo pelo qual {@code player} não pode realizar a {@code acao}, conforme o
     * {@link RegrasGate}.
     */
    public static String recusa(ServerPlayer player, Acao acao, String idItem) {
        // Returns exactly what RegrasGate gives, so callers must treat its result the same way.
        return RegrasGate.recusa(player, acao, idItem);
    }

    /** Congela/descongela o jogador: fica parado no lugar até descongelar. */
    public static void congelar(UUID jogador, boolean congelar) {
        // The service is touched before freezing, the same order restaurarRodada uses before
        // resetting.
        RegrasServico.tocarJogador(jogador);
        // If no server is running yet, the freeze is still recorded and only the anchor is left
        // unset.
        RegrasCongelamento.congelar(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), jogador, congelar);
    }

    /** {@code true} se o jogador está congelado agora. */
    public static boolean congelado(UUID jogador) { return RegrasCongelamento.congelado(jogador); }

    /** Restaura a rodada de um jogador online; sem opções, usa {@code COMPLETO}. */
    public static void restaurarRodada(ServerPlayer jogador, com.dragonminez.champions.regras.RestauroOpcoes opcoes) {
        // A null player is ignored before the service is touched.
        if (jogador == null) return;
        RegrasServico.tocarJogador(jogador.m_20148_());
        // Null options fall back to COMPLETO, so a caller cannot request "restore nothing" with
        // null.
        com.dragonminez.champions.regras.servidor.RodadaReset.restaurar(jogador,
                opcoes == null ? com.dragonminez.champions.regras.RestauroOpcoes.COMPLETO : opcoes);
    }
}
