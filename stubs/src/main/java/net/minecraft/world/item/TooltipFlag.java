// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

public interface TooltipFlag {
	Default f_256752_ = new Default(false, false);
	Default f_256730_ = new Default(true, false);

	record Default(boolean advanced, boolean creative) implements TooltipFlag {
	}
}
