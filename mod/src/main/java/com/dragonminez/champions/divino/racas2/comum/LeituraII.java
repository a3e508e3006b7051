package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import java.util.List;
import java.util.UUID;

/**
 * A porta por onde o resto enxerga o que uma sessão do patamar 2 mediu — e nada além disso.
 */
public final class LeituraII {

    private LeituraII() {}

    /** O valor que a mecânica mediu, pela chave de texto, ou {@code NaN} quando não há com o que medir. */
    public static double valor(UUID jogador, String chave) {
        SessaoDivina<?> sessao = sessao(jogador);
        return sessao == null ? Double.NaN : lerValor(sessao, chave);
    }

    /** A contagem que a mecânica guardou para a chave, ou 0. */
    public static long contagem(UUID jogador, String chave) {
        SessaoDivina<?> sessao = sessao(jogador);
        return sessao == null ? 0L : lerContagem(sessao, chave);
    }

    /** As chaves de valor que esta sessão mede. */
    public static List<String> valores(UUID jogador) {
        SessaoDivina<?> sessao = sessao(jogador);
        // The key lists come from the mechanic alone and never consult the session state.
        return sessao == null ? List.of() : medir(sessao).valores();
    }

    /** As chaves de evento que esta sessão sabe contar. */
    public static List<String> eventos(UUID jogador) {
        SessaoDivina<?> sessao = sessao(jogador);
        return sessao == null ? List.of() : medir(sessao).eventos();
    }

    /** A sessão deste jogador, só se ela for do patamar 2 e sua mecânica medir. */
    static SessaoDivina<?> sessao(UUID jogador) {
        if (jogador == null) return null;
        // Only tier-2 sessions are read. Any other active tier gives NaN, 0 or empty lists.
        if (DivinoServico.patamarAtivo(jogador) != 2) return null;
        SessaoDivina<?> sessao = DivinoServico.sessao(jogador);
        // A session whose mechanic doesn't implement MedidasII is treated as absent. Unlike
        // LutaIIPonte, training sessions are still read here.
        return sessao == null || !(sessao.mecanica instanceof MedidasII<?>) ? null : sessao;
    }

    /** A sessão guarda a mecânica e o estado da mesma receita, lado a lado. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static MedidasII<Object> medir(SessaoDivina<?> sessao) {
        // Unchecked cast: sessao.estado is assumed to be the state type that this mechanic works
        // with.
        return (MedidasII<Object>) sessao.mecanica;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static double lerValor(SessaoDivina<?> sessao, String chave) {
        // Raw call, so a state of the wrong type only fails inside the mechanic.
        return ((MedidasII) sessao.mecanica).valor(sessao.estado, chave);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static long lerContagem(SessaoDivina<?> sessao, String chave) {
        return ((MedidasII) sessao.mecanica).contagem(sessao.estado, chave);
    }
}
