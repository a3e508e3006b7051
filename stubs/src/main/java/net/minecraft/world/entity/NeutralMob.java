// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface NeutralMob {
	int m_6784_();

	void m_7870_(int ticks);

	@Nullable
	UUID m_6120_();

	void m_6925_(@Nullable UUID target);

	void m_6825_();

	default boolean m_21660_() {
		return m_6784_() > 0;
	}

	default void m_21662_() {
		m_6925_(null);
		m_7870_(0);
	}
}
