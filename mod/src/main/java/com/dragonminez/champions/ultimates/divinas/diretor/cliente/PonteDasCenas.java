/*
 * Static facade that forwards each call to DiretorCliente, so code outside this package can
 * convert between scene and world coordinates and read the client's state without package access.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.Corpos;

import net.minecraft.world.phys.Vec3;

/**
 * Acesso público ao estado do DiretorCliente para o código de fora deste pacote.
 */
public final class PonteDasCenas {

    private PonteDasCenas() {
    }

    public static Vec3 mundo(Vec3 cena) {
        return DiretorCliente.mundo(cena);
    }

    public static Vec3 cena(Vec3 mundo) {
        return DiretorCliente.cena(mundo);
    }

    public static Vec3 direcao(Vec3 vetor) {
        return DiretorCliente.direcao(vetor);
    }

    public static Corpos corpos() {
        return DiretorCliente.corpos();
    }

    public static double chao() {
        return DiretorCliente.chao();
    }

    public static boolean reduzido() {
        return DiretorCliente.reduzido();
    }

    /** Poucos, ou o cliente em economia. */
    public static boolean poucos() {
        // Folds economy mode into this one answer: true if either DiretorCliente.poucos or
        // DiretorCliente.economia is true.
        return DiretorCliente.poucos() || DiretorCliente.economia();
    }

    public static boolean deFora() {
        return DiretorCliente.deFora();
    }

    public static boolean comMundo() {
        return DiretorCliente.comMundo();
    }
}
