/*
 * Exposes the queries an effect makes about its surroundings: point positions and velocities,
 * floor height and free space.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;

import net.minecraft.world.phys.Vec3;

public interface FxContexto {

    double r();

    double det();

    Vec3 cam();

    Vec3 olha();

    Vec3 ponto(Ponto p);

    Vec3 velocidade(Ponto p);

    double piso(double x, double z);

    boolean livre(Vec3 p, double raio);
}
