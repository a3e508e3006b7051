// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
	public static final LootContextParamSet f_81415_ = new LootContextParamSet(
			Set.of(LootContextParams.f_81455_, LootContextParams.f_81460_, LootContextParams.f_81457_),
			Set.of(LootContextParams.f_81458_, LootContextParams.f_81456_));

	private LootContextParamSets() {
	}
}
