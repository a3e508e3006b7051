// Stand-in for Forge: asks whether an entity may change the world (its result overrides the mobGriefing rule).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

@Event.HasResult
public class EntityMobGriefingEvent extends EntityEvent {

	public EntityMobGriefingEvent(Entity entity) {
		super(entity);
	}
}
