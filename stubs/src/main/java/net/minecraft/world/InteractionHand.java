// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
