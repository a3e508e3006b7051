package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Uma trajetoria livre: a posicao e uma funcao do tick, dada pelo autor.
 */
public final class PontoLivre extends Ponto {

    private final DoubleFunction<Vec3> onde;

    private PontoLivre(DoubleFunction<Vec3> onde) {
        this.onde = onde;
    }

    public static Ponto de(DoubleFunction<Vec3> caminho) {
        // A null function is rejected here, so em never calls a missing function.
        if (caminho == null) throw new IllegalArgumentException("ponto livre: a funcao");
        return new PontoLivre(caminho);
    }

    @Override
    public Vec3 em(double tick, Contexto contexto) {
        // Position depends only on the tick; the context is ignored and no pieces are reported.
        return onde.apply(tick);
    }
}
