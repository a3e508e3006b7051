/*
 * Base for race tree passives: the constructor turns path and position into a node index and
 * checks it against the race's tree, while the final accessors pin race and node, so subclasses
 * override only hooks.
 */
package com.dragonminez.champions.linhagem;

/**
 * Base de implementação: fixa raça e nó e deixa os hooks neutros.
 */
public abstract class PassivaBase implements Passiva {

    private final int raca;
    private final int no;

    protected PassivaBase(int raca, int caminho, int posicao) {
        this.raca = raca;
        this.no = LinhagemIds.no(caminho, posicao);
        // A negative global index counts as a node outside the tree, so construction fails instead
        // of producing a passive with a bad index.
        if (LinhagemIds.global(raca, this.no) < 0) {
            throw new IllegalArgumentException("nó fora da árvore: " + raca + "/" + this.no);
        }
    }

    @Override
    public final int raca() {
        return this.raca;
    }

    @Override
    public final int no() {
        return this.no;
    }

    @Override
    public String toString() {
        return this.id();
    }
}
