/*
 * Hostile body variant: it behaves exactly like FaunaEspacoEntity but implements the Enemy marker,
 * and the factory picks it for predator species.
 */
package com.dragonminez.champions.fauna.espaco.entidade;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** variante hostil (Enemy) do corpo de fauna */
public class FaunaEspacoPredador extends FaunaEspacoEntity implements Enemy {

    public FaunaEspacoPredador(EntityType<?> tipo, Level nivel) {
        super(tipo, nivel);
    }
}
