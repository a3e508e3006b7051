package com.dragonminez.champions.fauna.espaco;

import net.minecraft.world.phys.Vec3;

/**
 * Um nascimento de fauna: espécie, vaga de origem, posição, casa, nível,
 * região, semente e lugar.
 */
public record FaunaNascimento(
        EspecieDef especie, String vagaId, int indice, int grupo, Vec3 posicao, Vec3 casa,
        int nivel, Regiao regiao, long semente, String lugarId) {
}
