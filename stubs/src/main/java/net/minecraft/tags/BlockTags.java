// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tags the mod names, under their runtime names; the stand-in binds no blocks to them. */
public final class BlockTags {
	public static final TagKey<Block> f_13029_ = create("f_13029");
	public static final TagKey<Block> f_13035_ = create("f_13035");
	public static final TagKey<Block> f_13058_ = create("f_13058");
	public static final TagKey<Block> f_13076_ = create("f_13076");
	public static final TagKey<Block> f_13087_ = create("f_13087");
	public static final TagKey<Block> f_13106_ = create("f_13106");
	public static final TagKey<Block> f_144266_ = create("f_144266");
	public static final TagKey<Block> f_144274_ = create("f_144274");
	public static final TagKey<Block> f_144282_ = create("f_144282");
	public static final TagKey<Block> f_144285_ = create("f_144285");

	private BlockTags() {
	}

	private static TagKey<Block> create(String name) {
		return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
	}
}
