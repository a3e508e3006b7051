/*
 * Lets other code call PlayerList's private save method for one ServerPlayer by casting the
 * PlayerList to this interface.
 */
package com.dragonminez.mixin.common;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListSaveInvoker {
	@Invoker("save")
	void champions$savePlayer(ServerPlayer player);
}
