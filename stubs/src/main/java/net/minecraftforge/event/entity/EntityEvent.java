// Stand-in for Forge: base of the events about one entity.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {

	private final Entity entity;

	public EntityEvent(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/** Fired when an entity's size is worked out; listeners may set a new size and eye height. */
	public static class Size extends EntityEvent {

		private EntityDimensions newSize;
		private float newEyeHeight;

		public Size(Entity entity, Pose pose, EntityDimensions size, float defaultEyeHeight) {
			super(entity);
			this.newSize = size;
			this.newEyeHeight = defaultEyeHeight;
		}

		public EntityDimensions getNewSize() {
			return newSize;
		}

		public void setNewSize(EntityDimensions size) {
			this.newSize = size;
		}

		public float getNewEyeHeight() {
			return newEyeHeight;
		}

		public void setNewEyeHeight(float eyeHeight) {
			this.newEyeHeight = eyeHeight;
		}
	}
}
