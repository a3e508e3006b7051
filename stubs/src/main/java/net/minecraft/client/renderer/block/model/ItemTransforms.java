// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block.model;

/** The transforms of an item model per display context: none here. */
public class ItemTransforms {
	public static final ItemTransforms f_111786_ = new ItemTransforms();

	private ItemTransforms() {
	}
}
