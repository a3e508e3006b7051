// Replacement for the core mod's API: the hint the market uses to tier items.
package com.dbchampions.core.api;

import java.util.function.ToIntFunction;

import net.minecraft.world.item.ItemStack;

public final class ChampionsMarketScriptApi {
	private static volatile ToIntFunction<ItemStack> tierHint;

	private ChampionsMarketScriptApi() {
	}

	public static void tierHint(ToIntFunction<ItemStack> hint) {
		tierHint = hint;
	}

	/** The tier the hint gives the stack; 0 without a hint. */
	public static int tierOf(ItemStack stack) {
		ToIntFunction<ItemStack> h = tierHint;
		return h == null || stack == null ? 0 : h.applyAsInt(stack);
	}
}
