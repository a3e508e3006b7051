package com.dragonminez.champions.galactic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

import org.junit.jupiter.api.Test;

/** Galactic show gate: a non-op player inside a live-event show has the invasion commands cancelled, and only while the show lasts. */
class GalacticShowGateJobTest {

	/** Posts the CommandEvent of the typed line, as the server does before running it; true when a listener cancelled it. */
	private static boolean cancelado(MinecraftServer server, ServerPlayer p, String linha) {
		return MinecraftForge.EVENT_BUS.post(new CommandEvent(
				server.m_129892_().m_82094_().parse(linha, p.m_20203_())));
	}

	@Test
	void invasionCommandsAreCancelledForAPlayerInTheShow() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "GateAdmin", 2);
		ServerPlayer p = Palco.jogador(server, "GateFan", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);

		assertFalse(cancelado(server, p, "invasaogalactica ir"), "out of a show the command passes");
		assertEquals(1, Launcher.runCommand(admin, "/eventoadm teste 0 GateFan"), Palco.ultima(admin));
		try {
			assertTrue(cancelado(server, p, "invasaogalactica ir"));
			assertTrue(cancelado(server, p, "invasaog"));
			assertTrue(cancelado(server, p, "dragonminez:galactica"));
			assertFalse(cancelado(server, p, "sintonia"), "other commands pass");
		} finally {
			EvAgenda.cancelarTeste(server, p.m_20148_());
		}
		assertFalse(cancelado(server, p, "invasaogalactica ir"), "the show ended: the command passes again");
	}
}
