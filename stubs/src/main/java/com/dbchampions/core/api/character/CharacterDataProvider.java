// Replacement for the core mod's API: what a mod plugs in so its player data follows the character slots.
package com.dbchampions.core.api.character;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public interface CharacterDataProvider {
	String id();

	/** The live data of the player, to be stored in the slot being left. */
	CompoundTag capture(ServerPlayer player);

	void restore(ServerPlayer player, CompoundTag data);

	/** Resets the live data for a new character. */
	void blank(ServerPlayer player);

	/** Why the player may not switch now; empty when nothing blocks. */
	Optional<Component> blockReason(ServerPlayer player);

	void summarizeLive(ServerPlayer player, CharacterSummary.Builder out);

	void summarizeStored(CompoundTag data, CharacterSummary.Builder out);
}
