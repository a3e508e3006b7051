package com.dragonminez.champions.treinamentomental.comum;

/**
 * A linha do tempo como dados puros: duração de cada fase, o salto para a próxima e a
 * reação a eventos da sessão.
 */
public final class TmLinhaDoTempo {

    private TmLinhaDoTempo() {}

    // === Durações (ticks) ===

    /** Duração da fase em ticks; 0 para fases sem duração fixa. */
    public static int duracao(TmFase fase, boolean entradaCurta, boolean quebra, int transicao) {
        // The switch is exhaustive, so a new phase fails to compile until it gets a duration here.
        return switch (fase) {
            case ENTRANDO -> TmTempos.entradaTotal(entradaCurta);
            case REVELACAO -> 70;      // 3.5s
            // The transition lasts at least 20 ticks (1s), whatever the caller passes.
            case TRANSICAO -> Math.max(20, transicao);
            case RESULTADO -> 50;      // 2.5s
            case SAINDO -> quebra ? 24 : 60; // quebra = saída rápida; senão 3s
            case RECOMPENSA -> 120;    // 6s
            case NENHUMA, LUTA -> 0;
        };
    }

    /**
     * Tick da fase em que ocorre o teleporte. {@code -1} = sem teleporte.
     */
    public static int tickTeleporte(TmFase fase, boolean entradaCurta, boolean quebra) {
        // The teleport ticks fall inside the SAINDO durations: tick 4 of 24 on a quick exit, 34 of
        // 60 otherwise.
        return fase == TmFase.ENTRANDO ? TmTempos.entradaTeleporte(entradaCurta)
                : fase == TmFase.SAINDO ? (quebra ? 4 : 34) : -1;
    }

    // === Saltos de fase ===

    /** Resultados que pulam direto para SAINDO, sem a fase RESULTADO. */
    public static boolean pulaResultado(TmResultado r) {
        return r == TmResultado.INTERROMPIDA || r == TmResultado.QUEDA;
    }

    /** Saída rápida só quando a sessão foi interrompida. */
    public static boolean saidaRapida(TmResultado r) {
        return r == TmResultado.INTERROMPIDA;
    }

    /** Próxima fase a partir da atual e do resultado (se já houver). */
    public static TmFase proxima(TmFase atual, TmResultado resultado) {
        // Null and NENHUM both mean the fight goes on.
        boolean acabou = resultado != null && resultado != TmResultado.NENHUM;
        return switch (atual) {
            // A result during ENTRANDO goes straight to SAINDO, even for results that would
            // otherwise show RESULTADO.
            case ENTRANDO -> acabou ? TmFase.SAINDO : TmFase.REVELACAO;
            case REVELACAO, TRANSICAO -> acabou
                    ? (pulaResultado(resultado) ? TmFase.SAINDO : TmFase.RESULTADO) : TmFase.LUTA;
            // LUTA has no fixed duration and returns itself, so it only ends once a result exists.
            case LUTA -> acabou
                    ? (pulaResultado(resultado) ? TmFase.SAINDO : TmFase.RESULTADO) : TmFase.LUTA;
            case RESULTADO -> TmFase.SAINDO;
            case SAINDO -> TmFase.RECOMPENSA;
            case RECOMPENSA -> TmFase.NENHUMA;
            // NENHUMA is terminal: it never advances on its own.
            case NENHUMA -> TmFase.NENHUMA;
        };
    }

    /** SÓ nesta fase o timer da luta conta. */
    public static boolean contaTempo(TmFase fase) {
        return fase == TmFase.LUTA;
    }

    // === Reação da sessão a eventos ===

    public enum Acao { NADA, VOLTAR_ANCORA, LIMPAR_ANCORA, EXPULSAR, DESISTIR }

    /** Ao entrar no jogo: com âncora e sem sessão viva, volta para a âncora. */
    public static Acao aoEntrarNoJogo(boolean temAncora, boolean sessaoViva) {
        if (!temAncora) return Acao.NADA;
        // A live session keeps the player where it is.
        return sessaoViva ? Acao.NADA : Acao.VOLTAR_ANCORA;
    }

    /** Saiu da mente durante a sessão sem ser pelo teleporte do serviço = DESISTIU. */
    public static Acao aoMudarDeDimensao(boolean sessaoViva, boolean saiuDaMente, boolean teleporteDoServico) {
        return sessaoViva && saiuDaMente && !teleporteDoServico ? Acao.DESISTIR : Acao.NADA;
    }

    /** Na mente sem sessão e sem ser admin: expulsa. */
    public static Acao guarda(boolean naMente, boolean sessaoViva, boolean admin) {
        // Admins may stay in the mind without a session.
        return naMente && !sessaoViva && !admin ? Acao.EXPULSAR : Acao.NADA;
    }
}
