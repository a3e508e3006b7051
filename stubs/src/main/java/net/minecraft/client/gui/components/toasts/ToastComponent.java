// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

/** The toasts added: kept in a list, none is shown. */
public class ToastComponent {
	private final Minecraft minecraft;
	private final List<Toast> queued = new ArrayList<>();

	public ToastComponent(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void m_94922_(Toast toast) {
		queued.add(toast);
	}

	public void m_94919_() {
		queued.clear();
	}

	public void clear() {
		m_94919_();
	}

	public Minecraft m_94929_() {
		return minecraft;
	}

}
