// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The message is dropped and nothing is drawn.
 */
public class SystemToast implements Toast {
	private final SystemToastIds id;
	private Component title;

	public SystemToast(SystemToastIds id, Component title, Component message) {
		this.id = id;
		this.title = title;
	}

	public static SystemToast m_94847_(Minecraft minecraft, SystemToastIds id, Component title, Component message) {
		return new SystemToast(id, title, message);
	}

	public Component getTitle() {
		return title;
	}

	@Override
	public Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long timeSinceLastVisible) {
		return timeSinceLastVisible < 5000L ? Visibility.SHOW : Visibility.HIDE;
	}

	public enum SystemToastIds {
		TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE, WORLD_ACCESS_FAILURE, PACK_COPY_FAILURE, PERIODIC_NOTIFICATION, UNSECURE_SERVER_WARNING
	}
}
