/*
 * Lets combat code query and notify the tier-2 chain mechanic of a player by UUID. Each public
 * method first resolves the session through sessaoII, then hands the session's own state to the
 * raw-cast hook. Numeric answers are clamped to fixed ranges and text answers never come back
 * null. With no eligible session, queries return their neutral value and notifications return
 * false.
 */
package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import java.util.UUID;

/**
 * Ponte do combate para os ganchos de {@link CorrenteII} da sessão do patamar 2, com os
 * resultados limitados.
 */
public final class LutaIIPonte {

    private LutaIIPonte() {}

    public static int elosExtra(UUID jogador, boolean arma) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        return sessao == null ? 0 : elos(sessao, arma);
    }

    public static double alcanceFinalExtra(UUID jogador, UUID alvo) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        return sessao == null ? 0.0 : alcance(sessao, alvo);
    }

    /**
     * The current time is read here from DivinoServico.agora(), not supplied by the caller.
     */
    public static int reacaoExtra(UUID jogador, UUID alvo, LadoGolpe lado, boolean arma) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        return sessao == null ? 0 : reacao(sessao, alvo, lado, arma, DivinoServico.agora());
    }

    public static String finalVira(UUID jogador) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        return sessao == null ? "" : vira(sessao);
    }

    /** Repassa um golpe exclusivo à construção; devolve se havia quem o recebesse. */
    public static boolean golpeExclusivo(UUID jogador, String golpe, UUID alvo, boolean arma, double causa) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        // A null golpe returns false before any hook runs.
        if (sessao == null || golpe == null) return false;
        exclusivo(sessao, golpe, alvo, arma, causa, DivinoServico.agora());
        return true;
    }

    /** Avisa a construção de que o final errou; devolve se havia quem o recebesse. */
    public static boolean finalErrou(UUID jogador, boolean arma) {
        SessaoDivina<?> sessao = sessaoII(jogador);
        if (sessao == null) return false;
        errou(sessao, arma, DivinoServico.agora());
        return true;
    }

    /** A sessão deste jogador, só se ela for do patamar 2, fora de treino e com mecânica de corrente. */
    static SessaoDivina<?> sessaoII(UUID jogador) {
        if (jogador == null) return null;
        if (DivinoServico.patamarAtivo(jogador) != 2) return null;
        SessaoDivina<?> sessao = DivinoServico.sessao(jogador);
        return sessao == null || sessao.treino
                || !(sessao.mecanica instanceof CorrenteII<?>) ? null : sessao;
    }

    /**
     * The raw casts are valid because a session keeps a mechanic and a state of the same recipe
     * together.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int elos(SessaoDivina<?> sessao, boolean arma) {
        int extra = ((CorrenteII) sessao.mecanica).elosExtra(sessao.estado, arma);
        // The result is clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
        return Math.max(0, Math.min(3, extra));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static double alcance(SessaoDivina<?> sessao, UUID alvo) {
        double extra = ((CorrenteII) sessao.mecanica).alcanceFinalExtra(sessao.estado, alvo);
        // NaN or infinite values become 0.0, and finite values are clamped to 0..3 blocks, so 4.5
        // gives 3.0.
        return !Double.isFinite(extra) ? 0.0
                : Math.max(0.0, Math.min(3.0, extra));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int reacao(SessaoDivina<?> sessao, UUID alvo, LadoGolpe lado, boolean arma, long agora) {
        int extra = ((CorrenteII) sessao.mecanica).reacaoExtra(sessao.estado, alvo, lado, arma, agora);
        // The result is clamped to 0..2 extra reactions.
        return Math.max(0, Math.min(2, extra));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String vira(SessaoDivina<?> sessao) {
        String modo = ((CorrenteII) sessao.mecanica).finalVira(sessao.estado);
        // A null mode becomes "", which leaves the final where it is.
        return modo == null ? "" : modo;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void exclusivo(SessaoDivina<?> sessao, String golpe, UUID alvo, boolean arma, double causa, long agora) {
        ((CorrenteII) sessao.mecanica).aoGolpeExclusivo(sessao.estado, golpe, alvo, arma, causa, agora);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void errou(SessaoDivina<?> sessao, boolean arma, long agora) {
        ((CorrenteII) sessao.mecanica).aoFinalErrou(sessao.estado, arma, agora);
    }
}
