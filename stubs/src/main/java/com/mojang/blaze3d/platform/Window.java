// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

/** The game window: a size and a GUI scale, set by the host; nothing is shown. */
public class Window {
	private int width = 854;
	private int height = 480;
	private double guiScale = 2.0;
	private final long handle = 1L;

	public Window() {
	}

	public long m_85439_() {
		return handle;
	}

	public int m_85441_() {
		return width;
	}

	public int getWidth() {
		return m_85441_();
	}

	public int m_85442_() {
		return height;
	}

	public int getHeight() {
		return m_85442_();
	}

	public int m_85445_() {
		return (int) Math.ceil(width / guiScale);
	}

	public int getGuiScaledWidth() {
		return m_85445_();
	}

	public int m_85446_() {
		return (int) Math.ceil(height / guiScale);
	}

	public int getGuiScaledHeight() {
		return m_85446_();
	}

	public double m_85449_() {
		return guiScale;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
