/*
 * Receives one weapon event together with its server level, attacking entity and target entity.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.Evento;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface ArmasOuvinte {
    void evento(ServerLevel nivel, Evento evento, LivingEntity atacante, LivingEntity alvo);
}
