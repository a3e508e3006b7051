package com.dragonminez.champions.natal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.natal.show.comum.NatalShowFila;
import com.dragonminez.champions.natal.show.servidor.NatalShowServico;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The shipped Christmas show opening lets an admin rehearse it. */
class NatalShowDadosTest {

	@Test
	void adminRehearsesTheShippedOpening() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("ShowAdmin".getBytes(StandardCharsets.UTF_8)), "ShowAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 4);

		// The server's own setting: this test world's home is its overworld.
		NatalShowServico.cfg().casa.confirmaOverworld = true;
		Launcher.runCommand(admin, "/natalshow ensaio");
		List<String> r = admin.receivedMessages().stream().map(Component::getString).toList();
		assertTrue(r.get(r.size() - 1).contains("ENSAIO marcado"), r.toString());
		Launcher.runCommand(admin, "/natalshow abortar");
	}

	@Test
	void aTeleportCancelledDuringATickIsNotServed() {
		NatalShowFila fila = new NatalShowFila();
		UUID a = new UUID(0, 1), b = new UUID(0, 2);
		fila.agendar(a, "praca", 0, 0, "onda", 0);
		fila.agendar(b, "praca", 0, 1, "onda", 1);
		List<UUID> movidos = new ArrayList<>();
		// Moving the first player cancels the second, who is also due in this tick.
		fila.processar(10, 5, 3, (id, lugar, janela, vaga) -> {
			movidos.add(id);
			if (id.equals(a)) fila.cancelar(b);
			return NatalShowFila.Res.FEITO;
		});
		assertEquals(List.of(a), movidos);
	}
}
