// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

/** A rectangle on screen: position and size. */
public class Rect2i {
	private int xPos;
	private int yPos;
	private int width;
	private int height;

	public Rect2i(int x, int y, int width, int height) {
		this.xPos = x;
		this.yPos = y;
		this.width = width;
		this.height = height;
	}

	public int m_110085_() {
		return xPos;
	}

	public int m_110086_() {
		return yPos;
	}

	public int m_110090_() {
		return width;
	}

	public int m_110091_() {
		return height;
	}

	public void m_173054_(int y) {
		this.yPos = y;
	}
}
