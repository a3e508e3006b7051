// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
	private GameType gameMode = GameType.SURVIVAL;

	public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
	}

	public GameType m_105295_() {
		return gameMode;
	}

	public void m_105276_() {
	}

	public void tick() {
		m_105276_();
	}
}
