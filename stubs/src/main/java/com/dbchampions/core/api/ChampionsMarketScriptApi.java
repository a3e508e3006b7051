// Replacement for the core mod's API: the hint the market uses to tier items.
package com.dbchampions.core.api;

import java.util.function.ToIntFunction;

import net.minecraft.world.item.ItemStack;

public final class ChampionsMarketScriptApi {
	private ChampionsMarketScriptApi() {
	}

	public static void tierHint(ToIntFunction<ItemStack> hint) {
	}

}
