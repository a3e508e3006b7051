// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class ItemInHandRenderer {
	public ItemInHandRenderer(Minecraft minecraft) {
	}
}
