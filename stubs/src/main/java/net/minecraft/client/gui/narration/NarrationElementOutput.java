// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
	void m_169146_(NarratedElementType type, Component text);

}
