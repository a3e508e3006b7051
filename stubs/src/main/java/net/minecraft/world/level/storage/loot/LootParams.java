// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
	private final ServerLevel level;

	/**
	 * Keeps only the level, dropping the parameters and luck, unlike the game.
	 */
	public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
		this.level = level;
	}

	public static class Builder {
		private final ServerLevel level;
		private final Map<LootContextParam<?>, Object> params = new HashMap<>();
		private float luck;

		public Builder(ServerLevel level) {
			this.level = level;
		}

		public <T> Builder m_287286_(LootContextParam<T> param, T value) {
			params.put(param, value);
			return this;
		}

		public <T> Builder m_287289_(LootContextParam<T> param, @Nullable T value) {
			if (value == null) params.remove(param);
			else params.put(param, value);
			return this;
		}

		public Builder m_287239_(float luck) {
			this.luck = luck;
			return this;
		}

		/**
		 * Parameters outside the set pass here, while the game also rejects them.
		 */
		public LootParams m_287235_(LootContextParamSet set) {
			for (LootContextParam<?> p : set.m_81394_()) {
				if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameters: " + p);
			}
			return new LootParams(level, params, luck);
		}

		public LootParams create(LootContextParamSet set) {
			return m_287235_(set);
		}
	}
}
