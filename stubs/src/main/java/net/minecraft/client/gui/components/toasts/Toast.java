// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {

	Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long timeSinceLastVisible);

	default int m_7828_() {
		return 160;
	}

	default int m_94899_() {
		return 32;
	}

	enum Visibility {
		SHOW, HIDE
	}
}
