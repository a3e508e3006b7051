// Stand-in for Forge: what Forge adds to players (the reach check).
package net.minecraftforge.common.extensions;

import net.minecraft.world.entity.Entity;

public interface IForgePlayer {

	boolean isCloseEnough(Entity entity, double dist);
}
