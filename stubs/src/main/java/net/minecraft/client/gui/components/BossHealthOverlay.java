// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;

/** The boss bars shown on the client. */
public class BossHealthOverlay {

	public BossHealthOverlay(Minecraft minecraft) {
	}

	/** Whether a boss bar asks for the world's fog: none of the bars here does. */
	public boolean m_93715_() {
		return false;
	}
}
