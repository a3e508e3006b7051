// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {

	public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
		super(level, BlockPos.f_121853_, 0.0F, profile);
	}

	/** The game mode this player plays in; the local player reads it from the client's game mode. */
	protected GameType gameMode() {
		return GameType.SURVIVAL;
	}

	@Override
	public boolean m_5833_() {
		return gameMode() == GameType.SPECTATOR;
	}

	@Override
	public boolean m_7500_() {
		return gameMode() == GameType.CREATIVE;
	}

	public ResourceLocation m_108560_() {
		return DefaultPlayerSkin.m_118627_(m_36316_().getId());
	}

	public String m_108564_() {
		return DefaultPlayerSkin.m_118629_(m_36316_().getId());
	}
}
