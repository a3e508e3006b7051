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

	/** Whether the player can be hurt: in survival and adventure. */
	public boolean m_105205_() {
		return gameMode.m_46410_();
	}

	/** Whether the player has experience to show: in survival and adventure. */
	public boolean m_105288_() {
		return gameMode.m_46410_();
	}

	/** Whether a block is being broken: none is, here. */
	public boolean m_105296_() {
		return false;
	}

	public void m_105276_() {
	}

	public void tick() {
		m_105276_();
	}
}
