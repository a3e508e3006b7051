// Stand-in for Forge: fired when an entity teleports (chorus fruit, ender pearl...); cancelling it stops the teleport.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {

	/**
	 * The target coordinates are ignored here, while Forge keeps them with getters and setters so
	 * a listener can move the destination.
	 */
	public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
		super(entity);
	}

	@Cancelable
	public static class ChorusFruit extends EntityTeleportEvent {

		private final LivingEntity entityLiving;

		public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) {
			super(entity, targetX, targetY, targetZ);
			this.entityLiving = entity;
		}

		@Override
		public LivingEntity getEntity() {
			return entityLiving;
		}
	}

	@Cancelable
	public static class EnderPearl extends EntityTeleportEvent {

		private final ServerPlayer player;

		public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ) {
			super(entity, targetX, targetY, targetZ);
			this.player = entity;
		}

		public ServerPlayer getPlayer() {
			return player;
		}
	}
}
