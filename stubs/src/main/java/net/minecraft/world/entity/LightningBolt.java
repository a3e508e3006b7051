// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
	private int life = 2;
	@Nullable
	private ServerPlayer cause;
	private float damage = 5.0F;

	public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
		super(type, level);
		this.f_19811_ = true;
	}

	/**
	 * Does nothing in this stub; in Minecraft it marks the bolt visual only, so it lights no fire
	 * and hurts nothing.
	 */
	public void m_20874_(boolean visualOnly) {
	}

	@Nullable
	public ServerPlayer m_147158_() {
		return cause;
	}

	@Nullable
	public ServerPlayer getCause() {
		return m_147158_();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (--life < 0 && m_9236_() != null && !m_9236_().m_5776_()) m_146870_();
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}
}
