// Stand-in for Forge: events about a mob spawning (the placement check, and the spawn being finalized).
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class MobSpawnEvent extends EntityEvent {

	private final ServerLevelAccessor level;
	private final double x;
	private final double y;
	private final double z;

	protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
		super(mob);
		this.level = level;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Mob getEntity() {
		return (Mob) super.getEntity();
	}

	public ServerLevelAccessor getLevel() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Event.HasResult
	public static class SpawnPlacementCheck extends Event {

		private final ServerLevelAccessor level;
		private final MobSpawnType spawnType;
		private final RandomSource random;

		/**
		 * The entity type, position and default result are dropped, while Forge returns them from
		 * getEntityType, getPos and getDefaultResult.
		 */
		public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType,
				BlockPos pos, RandomSource random, boolean defaultResult) {
			this.level = level;
			this.spawnType = spawnType;
			this.random = random;
		}

		public ServerLevelAccessor getLevel() {
			return level;
		}

		public MobSpawnType getSpawnType() {
			return spawnType;
		}

		public RandomSource getRandom() {
			return random;
		}

	}

	@Cancelable
	public static class FinalizeSpawn extends MobSpawnEvent {

		private final MobSpawnType spawnType;

		public FinalizeSpawn(Mob entity, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
			super(entity, level, x, y, z);
			this.spawnType = spawnType;
		}

		public MobSpawnType getSpawnType() {
			return spawnType;
		}

		/**
		 * This does nothing here, while in Forge it records the cancellation, which
		 * isSpawnCancelled then reports.
		 */
		public void setSpawnCancelled(boolean cancel) {
		}

	}
}
