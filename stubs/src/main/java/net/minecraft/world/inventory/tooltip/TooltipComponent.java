// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
