package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaS2C;

import java.util.List;

/**
 * O desenho da fauna do espaço no cliente. Todos os ganchos são opcionais.
 */
public interface FaunaClienteDesenho {

    /** Chegou a lista: {@code completa} indica que ela substitui tudo. */
    default void aoLista(List<FaunaListaS2C.Item> mudou, List<Integer> saiu, boolean completa) {
    }

    /** Chegou um evento avulso. */
    default void aoEvento(FaunaEventoS2C evento) {
    }

    /** Limpa o que estiver desenhado. */
    default void aoLimpar() {
    }
}
