// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {

	default boolean m_142518_() {
		return true;
	}

	enum NarrationPriority {
		NONE, HOVERED, FOCUSED
	}
}
