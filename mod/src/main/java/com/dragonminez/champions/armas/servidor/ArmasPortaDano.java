/*
 * Takes one hit: attacker, target, damage amount and the Evento it came from.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.Evento;

import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface ArmasPortaDano {
    void acerto(LivingEntity atacante, LivingEntity alvo, double dano, Evento evento);
}
