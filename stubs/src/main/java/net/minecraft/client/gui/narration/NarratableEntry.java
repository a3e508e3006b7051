// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {

	enum NarrationPriority {
		NONE, HOVERED, FOCUSED
	}
}
