// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
	@Nullable
	UUID m_21805_();

	@Nullable
	default LivingEntity m_269323_() {
		UUID id = m_21805_();
		if (id == null) return null;
		Entity self = (Entity) this;
		return self.m_9236_() == null || !(self.m_9236_().m_8791_(id) instanceof LivingEntity l) ? null : l;
	}
}
