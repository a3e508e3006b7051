package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * De onde os efeitos do LS leem os atores.
 */
public interface LsEntidades {

    /** A posicao do ator agora, ou null quando ele nao esta disponivel. */
    @Nullable
    Vec3 pos(int ator);

    /** A altura do ator agora, em bloco. */
    float altura(int ator);

    /** A largura do ator agora. */
    float largura(int ator);

    /** Pra que lado o ator esta virado, em graus. */
    float yaw(int ator);

    /** O ator do proprio jogador. */
    int eu();

    /** O vetor de frente horizontal derivado do yaw. */
    default Vec3 frente(int ator) {
        double y = Math.toRadians(yaw(ator));

        // This is a unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(y), 0, Math.cos(y));
    }
}
