/*
 * Contract for sending a boss front back to the arena; voltandoParaArena answers false unless an
 * implementation overrides it.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.servidor.EventoBoss;

import net.minecraft.world.phys.Vec3;

public interface VoltaArena {

	boolean voltarParaArena(EventoBoss boss, EventoBoss.Frente frente, Vec3 pos);

	default boolean voltandoParaArena(EventoBoss.Frente frente) {
		return false;
	}
}
