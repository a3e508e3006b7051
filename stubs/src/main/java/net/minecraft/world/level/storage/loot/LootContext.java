// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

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

	public net.minecraft.server.level.ServerLevel getLevel() {
		return m_78952_();
	}

	public boolean m_78936_(LootContextParam<?> param) {
		return params.containsKey(param);
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public <T> T m_78953_(LootContextParam<T> param) {
		return (T) params.get(param);
	}

	public <T> T m_165124_(LootContextParam<T> param) {
		T v = m_78953_(param);
		if (v == null) throw new java.util.NoSuchElementException(param.toString());
		return v;
	}

	public RandomSource m_230907_() {
		return random;
	}

	public RandomSource getRandom() {
		return m_230907_();
	}
}
