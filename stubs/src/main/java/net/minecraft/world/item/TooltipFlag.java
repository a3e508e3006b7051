// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

public interface TooltipFlag {
	record Default(boolean advanced, boolean creative) implements TooltipFlag {
	}
}
