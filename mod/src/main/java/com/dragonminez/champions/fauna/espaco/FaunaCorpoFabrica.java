package com.dragonminez.champions.fauna.espaco;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * A fábrica de corpo da fauna: monta a entidade de uma espécie.
 */
@FunctionalInterface
public interface FaunaCorpoFabrica {

    /** A entidade montada ou {@code null} se não souber montar este tipo. */
    Mob criar(EntityType<Mob> tipo, Level nivel, EspecieDef especie);
}
