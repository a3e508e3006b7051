// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
	protected BlockPos f_31698_ = BlockPos.f_121853_;

	protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128405_("TileX", f_31698_.m_123341_());
		tag.m_128405_("TileY", f_31698_.m_123342_());
		tag.m_128405_("TileZ", f_31698_.m_123343_());
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Always taken here, unlike the game, which ignores a saved anchor not within 16 blocks of
		// the entity.
		this.f_31698_ = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
	}
}
