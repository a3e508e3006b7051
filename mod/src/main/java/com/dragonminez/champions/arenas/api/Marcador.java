package com.dragonminez.champions.arenas.api;

import net.minecraft.world.phys.Vec3;

/** Marcador nomeado do modelo: posição + orientação. */
public record Marcador(String nome, Vec3 posicao, float yaw, float pitch) {
}
