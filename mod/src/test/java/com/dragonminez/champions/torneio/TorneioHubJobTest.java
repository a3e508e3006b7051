/*
 * Starts an in-process client and server, connects a player, and checks that both the /torneio
 * command and a right-click on the counter block leave a TorneiosTela open on that client. Each
 * check goes through hubAberto, which reads the open screen and closes it again, so the second
 * check cannot pass on the first one's screen. The finally block closes any screen, clears
 * MenuMemoria and stops the host whether or not an assertion failed.
 */
package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;

import com.dragonminez.client.gui.character.util.MenuMemoria;
import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The tournament hub opens on the player's client from a bare {@code /torneio} and from a right-click on the counter block. */
class TorneioHubJobTest {

	private static boolean hubAberto() {
		// The client ticks first so that whatever the preceding server-side action sent has been
		// applied before the screen is read.
		Launcher.clientTick();
		boolean aberto = Minecraft.m_91087_().f_91080_ instanceof TorneiosTela;
		// Closing the screen after reading it resets the state for the next check.
		Minecraft.m_91087_().m_91152_(null);
		return aberto;
	}

	@Test
	void theBareCommandAndTheCounterOpenTheHub() {
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer p = Palco.jogador(host.server(), "HubTorneio", 0);
			Launcher.connectClient(p);
			// Clears any screen left from joining and confirms none is open, so the later
			// assertion proves the command itself opened the hub.
			Minecraft.m_91087_().m_91152_(null);
			Launcher.clientTick();
			assertNull(Minecraft.m_91087_().f_91080_);
			Launcher.runCommand(p, "/torneio");
			assertTrue(hubAberto(), "the command did not open the hub");

			ServerLevel level = host.server().overworld();
			BlockPos balcao = new BlockPos(40, 64, 40);
			// Places the counter block at a fixed spot and uses it with the main hand on its top
			// face, as a right-click would; the block is set back to air after the check.
			level.m_46597_(balcao, TorneioBlocos.BALCAO.get().m_49966_());
			level.m_8055_(balcao).m_60664_(level, p, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.m_82512_(balcao), Direction.UP, balcao, false));
			assertTrue(hubAberto(), "the counter did not open the hub");
			level.m_46597_(balcao, Blocks.f_50016_.m_49966_());
		} finally {
			Minecraft.m_91087_().m_91152_(null);
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
