// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

/** Mouse position and grab state, as set by the host. */
public class MouseHandler {
	private double xpos;
	private double ypos;

	public double m_91589_() {
		return xpos;
	}

	public double m_91594_() {
		return ypos;
	}

	/** Whether the left button is held: no button is, here. */
	public boolean m_91560_() {
		return false;
	}
}
