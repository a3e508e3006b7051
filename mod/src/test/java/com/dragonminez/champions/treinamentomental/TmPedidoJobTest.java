/*
 * Sends the memories screen's start request as Pedinte through TreinoMentalCliente.pedirInicio. An
 * operator's /treinomental estado shows whether a session exists, returning 0 for none and 1 for
 * one. The first request comes before the player has a character and starts nothing. The second
 * comes after the flag is set and 20 ticks pass, and it starts the session, which the finally
 * block stops.
 */
package com.dragonminez.champions.treinamentomental;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The memories screen's start request (TmPedidoC2S 1): refused to a player with no character, it starts the session once he has one. */
class TmPedidoJobTest {

	@Test
	void theScreensStartRequestStartsTheSession() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PedidoAdm", 2);
		ServerPlayer p = Palco.jogador(server, "Pedinte", 0);
		// Marks Pedinte as the sender of the client requests that follow.
		Palco.remetente(p);
		try {
			TreinoMentalCliente.pedirInicio("vegeta", "normal");
			// One tick lets the server handle the request before the state is read.
			Palco.ticks(server, 1);
			assertEquals(0, Launcher.runCommand(admin, "/treinomental estado Pedinte"));

			StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
			// past the request rate limit
			Palco.ticks(server, 20);
			TreinoMentalCliente.pedirInicio("vegeta", "normal");
			Palco.ticks(server, 1);
			assertEquals(1, Launcher.runCommand(admin, "/treinomental estado Pedinte"));
		} finally {
			Launcher.runCommand(admin, "/treinomental parar Pedinte");
		}
	}
}
