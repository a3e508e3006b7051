// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Stats {
	public static final StatType<Item> f_12982_ = new StatType<>("used");
	public static final StatType<ResourceLocation> f_12988_ = new StatType<>("custom");

	public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");

	private Stats() {
	}
}
