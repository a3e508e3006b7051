// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

public class MusicManager {
	public void m_120186_() {
	}
}
