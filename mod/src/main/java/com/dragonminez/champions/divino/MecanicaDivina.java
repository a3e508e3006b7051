/*
 * Contract for a race's divine mechanic, generic over its per-player state S. novoEstado builds
 * the state from a ContextoDivino, and that state is passed back with the context into each hook.
 * Only raca, esquemaPainel, novoEstado and painel must be implemented. Every other hook defaults
 * to doing nothing or returning a neutral value (1.0, null, false, NADA or SEM_REGRA), so a
 * mechanic overrides only the events it reacts to. Hooks cover transformation, ticks, caused and
 * received damage, gift use, movement, defenses, posture, training and patamar-II events.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.linhagem.TipoDefesa;

import java.util.Map;
import java.util.UUID;

public interface MecanicaDivina<S> {

    RacaDivina raca();

    int esquemaPainel();

    S novoEstado(ContextoDivino ctx);

    /**
     * Named default tunables for this mechanic; an empty map supplies none.
     */
    default Map<String, DivinoConfig.Par> numerosPadrao() {
        return Map.of();
    }

    default void aoTransformar(ContextoDivino ctx, S s) {}

    default void aoPasso(ContextoDivino ctx, S s, long tick) {}

    /**
     * Adds to the PedidosDano for a hit the holder causes; DivinoTetos.resolver reads sums,
     * shield, deferral and nullification from that same type.
     */
    default void contribuirCausado(ContextoDivino ctx, S s, GolpeDivino golpe, PedidosDano p) {}

    default void contribuirRecebido(ContextoDivino ctx, S s, GolpeDivino golpe, PedidosDano p) {}

    /**
     * Gets the Resultado of a received hit, whose absorvido and adiado parts are reported apart
     * from the final valor.
     */
    default void aoResolverRecebido(ContextoDivino ctx, S s, GolpeDivino golpe, DivinoTetos.Resultado res) {}

    default void aoAcertar(ContextoDivino ctx, S s, GolpeDivino golpe) {}

    default void aoApanhar(ContextoDivino ctx, S s, GolpeDivino golpe) {}

    default void aoMover(ContextoDivino ctx, S s, Movimento mvto) {}

    /**
     * Without an override, gift taps and holds do nothing; sentido carries a DomEntrada direction
     * code.
     */
    default ResultadoDom aoUsarDom(ContextoDivino ctx, S s, DomEntrada.Acao acao, int sentido) {
        return ResultadoDom.NADA;
    }

    default boolean domRespeitaRecarga(DomEntrada.Acao acao) {
        return true;
    }

    /**
     * The state-aware overload delegates to the state-free one, so overriding either changes the
     * outcome, and the cooldown rule can depend on state.
     */
    default boolean domRespeitaRecarga(S s, DomEntrada.Acao acao) {
        return domRespeitaRecarga(acao);
    }

    default void aoTrocarMundo(ContextoDivino ctx, S s) {}

    default void aoDestransformar(ContextoDivino ctx, S s, MotivoFim motivo) {}

    void painel(ContextoDivino ctx, S s, PainelDados dados);

    default void aoDefesaPerfeita(ContextoDivino ctx, S s, TipoDefesa tipo, UUID atacante) {}

    default boolean aoChamadoDeAlma(ContextoDivino ctx, S s) {
        return false;
    }

    default void aoQuebrarPostura(ContextoDivino ctx, S s, UUID alvo) {}

    default void aoPosturaQuebrada(ContextoDivino ctx, S s) {}

    default void aoDerrotar(ContextoDivino ctx, S s, UUID alvo) {}

    default void aoMorteEvitada(ContextoDivino ctx, S s) {}

    /**
     * Defaults of 1.0 leave posture and movement cost unchanged.
     */
    default double fatorPostura(ContextoDivino ctx, S s, GolpeDivino golpe) {
        return 1.0;
    }

    default double fatorCustoMovimento(ContextoDivino ctx, S s, Movimento mvto) {
        return 1.0;
    }

    default void visivel(ContextoDivino ctx, S s, VisivelDados out) {}

    default AvaliacaoTreino avaliarTreino(ContextoDivino ctx, S s) {
        return AvaliacaoTreino.SEM_REGRA;
    }

    /**
     * Mechanics sit on patamar 1 unless they override this.
     */
    default int patamar() {
        return 1;
    }

    default void aoEmenda(ContextoDivino ctx, S s, GanchosII.Emenda emenda) {}

    default void aoFinta(ContextoDivino ctx, S s, GanchosII.Finta finta) {}

    default void aoReacaoAlvo(ContextoDivino ctx, S s, GanchosII.ReacaoAlvo reacao) {}

    default void aoTecnicaDoAlvo(ContextoDivino ctx, S s, GanchosII.TecnicaUsada tecnica) {}

    default String aoGolpeForteVindo(ContextoDivino ctx, S s, GanchosII.GolpeVindo golpe) {
        return null;
    }

    default void aoInterceptou(ContextoDivino ctx, S s, GanchosII.GolpeVindo golpe, String tecnica) {}

    default void aoDuploApanhou(ContextoDivino ctx, S s, String habilidade, boolean vindoDoAlvo) {}

    default void aoCargaDoAlvo(ContextoDivino ctx, S s, GanchosII.TecnicaUsada tecnica) {}

    default double fatorPosturaRecebida(ContextoDivino ctx, S s, GolpeDivino golpe) {
        return 1.0;
    }

    default void aoGolpeEvitado(ContextoDivino ctx, S s, GolpeEvitado evitado) {}

    default void aoGuarda(ContextoDivino ctx, S s, boolean emPe, long totalTicks) {}
}
