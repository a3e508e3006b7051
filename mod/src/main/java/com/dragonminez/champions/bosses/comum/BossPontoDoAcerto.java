/*
 * Returns a hit point as a double array for a given source entity.
 */
package com.dragonminez.champions.bosses.comum;

import net.minecraft.world.entity.Entity;

public interface BossPontoDoAcerto {

    double[] pontoDoAcerto(Entity origem);
}
