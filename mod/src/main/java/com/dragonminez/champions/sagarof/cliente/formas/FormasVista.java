package com.dragonminez.champions.sagarof.cliente.formas;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;

import java.util.List;

/** O que a tela de formas precisa pra se pintar. */
public record FormasVista(
        String raca,
        Coluna i,
        Coluna ii,
        List<Linha> linhas,
        int degrau,
        Troca troca,
        Proezas proezas,
        JornadaPintor.Vista jornada,
        int ladoAtual,
        Teclas teclas) {

    /**
     * Uma coluna da matriz (I ou II).
     *
     * <p>{@code extra} e a linha de maestria da coluna; {@code tem} diz se o jogador tem a forma;
     * {@code temPagina} se o "Como funciona" tem pagina pra ela.
     */
    public record Coluna(int cor, int borda, String nome, String verbo, String extra, boolean tem, boolean temPagina) {
    }

    /** Uma celula de feature; {@code comp} e o texto do painel de detalhe e {@code novo} marca a celula propria do II. */
    public record Celula(String nome, String sub, String desc, String comp, boolean novo) {
    }

    /** Uma feature da matriz, com a celula do I e a do II. */
    public record Linha(String id, Celula i, Celula ii) {
    }

    /** Numeros da troca de forma, com os tempos ja em segundos. */
    public record Troca(
            boolean ligada,
            double[] tempoS,
            double[] kiPct,
            double[] recargaS,
            double[] perdaPct,
            double[] resquicioS,
            double guardadoS) {
    }

    /** As proezas do Patamar II. */
    public record Proezas(boolean chegou, List<SagaEstado.Proeza> lista, double teto, int[] marcos, int maestria) {
    }
}
