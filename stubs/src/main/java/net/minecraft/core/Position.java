// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

public interface Position {
	double m_7096_();

	double m_7098_();

	double m_7094_();
}
