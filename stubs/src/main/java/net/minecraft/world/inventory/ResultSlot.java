// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

/** The slot a crafting result appears in. */
public class ResultSlot extends Slot {
	private final Player player;

	public ResultSlot(Player player, Container result, int slot, int x, int y) {
		super(result, slot, x, y);
		this.player = player;
	}
}
