// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

/** Mouse position and grab state, as set by the host. */
public class MouseHandler {
	private double xpos;
	private double ypos;
	private boolean grabbed;

	public double m_91589_() {
		return xpos;
	}

	public double xpos() {
		return m_91589_();
	}

	public double m_91594_() {
		return ypos;
	}

	public double ypos() {
		return m_91594_();
	}

	public void setPosition(double x, double y) {
		this.xpos = x;
		this.ypos = y;
	}

	public boolean m_91600_() {
		return grabbed;
	}

	public boolean isMouseGrabbed() {
		return m_91600_();
	}

	public void m_91601_() {
		grabbed = true;
	}

	public void grabMouse() {
		m_91601_();
	}

	public void m_91602_() {
		grabbed = false;
	}

	public void releaseMouse() {
		m_91602_();
	}
}
