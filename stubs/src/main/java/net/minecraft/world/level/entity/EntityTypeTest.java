// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
	static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> clazz) {
		return new EntityTypeTest<>() {
			@Nullable
			@Override
			public T m_141992_(B value) {
				return clazz.isInstance(value) ? clazz.cast(value) : null;
			}

		};
	}

	@Nullable
	T m_141992_(B value);

}
