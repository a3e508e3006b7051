package com.dragonminez.common.init.entities.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * The frog Captain Ginyu's body swap left him in: a Namekian frog the Ginyu hunt looks for.
 */
public class NamekFrogGinyuEntity extends NamekFrogEntity {
	public NamekFrogGinyuEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}
}
