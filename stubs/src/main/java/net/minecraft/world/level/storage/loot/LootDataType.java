// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

/** A kind of loot data a data pack holds (loot tables, predicates, item modifiers). */
public class LootDataType<T> {
	public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");

	private LootDataType(String directory) {
	}
}
