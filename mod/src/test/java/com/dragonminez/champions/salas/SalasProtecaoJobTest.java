/*
 * Checks that entering sintonia_branca with /salas ir shields the player inside. While there, hits
 * between him and a player outside return false both ways, and a break event posted for him is
 * cancelled unless he is in creative. The finally block puts him back in survival and runs /salas
 * sair, so a failed assertion cannot leave him in the room for the closing check, which ticks
 * until he is back in the overworld.
 */
package com.dragonminez.champions.salas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A mind room is protected: no blow across its boundary, no block broken there except in creative. */
class SalasProtecaoJobTest {

	@Test
	void aMindRoomKeepsOutBlowsAndBlockBreaking() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer dentro = Palco.jogador(server, "MenteDentro", 2);
		ServerPlayer fora = Palco.jogador(server, "MenteFora", 0);
		Launcher.runCommand(dentro, "/salas ir sintonia_branca");
		// The move happens over server ticks, not inside the command; the loop stops when the
		// dimension changes or after 200 ticks.
		for (int i = 0; i < 200 && dentro.m_9236_() == server.overworld(); i++) Launcher.tick(server);
		try {
			assertEquals("dragonminez:mente", dentro.m_9236_().m_46472_().m_135782_().toString());

			// Hits in both directions are tried, outside-to-inside and inside-to-outside.
			assertFalse(dentro.m_6469_(fora.m_269291_().m_269075_(fora), 4.0F));
			assertFalse(fora.m_6469_(dentro.m_269291_().m_269075_(dentro), 4.0F));

			BlockPos pos = dentro.m_20183_().m_7495_();
			// post returns true when a listener cancelled the event, so true means the break was
			// stopped.
			assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(dentro.m_9236_(), pos, Blocks.f_50069_.m_49966_(), dentro)));
			dentro.m_143403_(GameType.CREATIVE);
			assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(dentro.m_9236_(), pos, Blocks.f_50069_.m_49966_(), dentro)));
		} finally {
			dentro.m_143403_(GameType.SURVIVAL);
			Launcher.runCommand(dentro, "/salas sair");
		}
		// Out of the room, the same blow lands.
		for (int i = 0; i < 200 && dentro.m_9236_() != server.overworld(); i++) Launcher.tick(server);
		dentro.f_19802_ = 0;
		assertTrue(dentro.m_6469_(fora.m_269291_().m_269075_(fora), 4.0F));
	}
}
