// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/**
 * Keeps a parameter map instead of the game's LootParams, and holds no loot data resolver.
 */
public class LootContext {
	private final Map<LootContextParam<?>, Object> params;
	private final RandomSource random;
	private final net.minecraft.server.level.ServerLevel level;

	public LootContext(net.minecraft.server.level.ServerLevel level, Map<LootContextParam<?>, Object> params, RandomSource random) {
		this.level = level;
		this.params = new HashMap<>(params);
		this.random = random;
	}

	public net.minecraft.server.level.ServerLevel m_78952_() {
		return level;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public <T> T m_78953_(LootContextParam<T> param) {
		return (T) params.get(param);
	}

	public RandomSource m_230907_() {
		return random;
	}

	public RandomSource getRandom() {
		return m_230907_();
	}
}
