// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
