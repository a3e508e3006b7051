/*
 * Contract for a piece that emits geometry into a LuzMalha.Saida. trisMax sizes the buffer and
 * novoEstado creates the state object passed back to montar, caixa and vista. montar fills the
 * output for a given tick and colour array. The optional hooks default to doing nothing.
 */
package com.dragonminez.champions.divino.visual.peca;

import java.util.List;

public interface PecaDef {

    boolean vale();

    String osso();

    /**
     * Defaults to a one-element array holding osso().
     */
    default String[] ossos() {
        return new String[]{osso()};
    }

    boolean substitui(String grupo);

    List<String> validar();

    default boolean sobreAura() {
        return true;
    }

    default float recuaVista() {
        return 0f;
    }

    default float recuaVistaCima() {
        return 0f;
    }

    default boolean quadroDoPai(int tick) {
        return false;
    }

    default void caixa(Object estado, int tick, float[] out) {
    }

    default boolean querVista() {
        return false;
    }

    default void vista(Object estado, int tick, float[] origem, float[] direcao, float tile) {
    }

    int trisMax();

    Object novoEstado();

    void montar(int[] cor, boolean editor, long vida, Object estado, int tick, LuzMalha.Saida out);
}
