// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

public interface StringRepresentable {
	String m_7912_();

}
