package com.dragonminez.common.init.entities.sagas;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

/**
 * One hitbox of a large saga body: a named box of its own size, placed at offsets (forward, to
 * the side and up) from the body. Hits on it are passed to the body.
 */
public class DBSagasPart extends PartEntity<DBSagasEntity> {
	public final DBSagasEntity owner;
	public final String name;
	public final float forwardOffset;
	public final float sideOffset;
	public final float yOffset;
	private final EntityDimensions size;

	public DBSagasPart(DBSagasEntity owner, String name, float width, float height, float forwardOffset, float sideOffset, float yOffset) {
		super(owner);
		this.owner = owner;
		this.name = name;
		this.forwardOffset = forwardOffset;
		this.sideOffset = sideOffset;
		this.yOffset = yOffset;
		this.size = EntityDimensions.m_20395_(width, height);
		this.m_6210_();
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		return size;
	}

	@Override
	public boolean m_6087_() {
		return true;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		return !this.m_6673_(source) && owner.receivePartDamage(source, amount, this);
	}

	@Override
	public boolean m_7306_(net.minecraft.world.entity.Entity entity) {
		return this == entity || owner == entity;
	}

	@Override
	protected void m_8097_() {
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}
}
