// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface NeutralMob {
	int m_6784_();

	void m_7870_(int ticks);

	void m_6925_(@Nullable UUID target);

}
