// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSet {
	private final Set<LootContextParam<?>> required;

	public LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
		// Unlike the game, the allowed set isn't kept.
		this.required = Set.copyOf(required);
		java.util.Set<LootContextParam<?>> all = new java.util.HashSet<>(required);
		all.addAll(optional);
	}

	public Set<LootContextParam<?>> m_81394_() {
		return required;
	}

}
