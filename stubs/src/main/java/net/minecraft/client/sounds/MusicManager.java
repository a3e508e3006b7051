// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

public class MusicManager {
	private boolean playing;

	public void m_120186_() {
		playing = false;
	}
}
