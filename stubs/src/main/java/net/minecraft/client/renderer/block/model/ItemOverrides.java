// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block.model;

/** The overrides of an item model: none here. */
public class ItemOverrides {
	public static final ItemOverrides f_111734_ = new ItemOverrides();

	protected ItemOverrides() {
	}
}
