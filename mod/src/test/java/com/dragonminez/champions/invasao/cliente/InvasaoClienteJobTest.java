/*
 * Writes a client language file, starts a client host named "Visitor" and takes its server. It
 * creates a player, connects the client for it and writes an invasion with 90 seconds of
 * preparation. After the definitions are reloaded and the invasion started, server and client are
 * ticked in turn until InvasaoCliente reports an active room in the "REUNIAO" act. Ending the
 * invasion and ticking the client once must then clear that state.
 */
package com.dragonminez.champions.invasao.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The client of a player in an invasion's zone holds the room's state for its HUD (the act), and clears it when the invasion ends. */
class InvasaoClienteJobTest {

	@Test
	void theClientHoldsTheRoomsActUntilTheEnd() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The file is written under the working directory's config folder before the client
		// starts, with "en_us" and "configured=true".
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(server, "InvCliente", 2);
		Launcher.connectClient(p);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("invasao_cliente.json"), "{\"id\":\"invasao_cliente\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		try {
			Launcher.runCommand(p, "/dmzgalactic reload");
			assertEquals(1, Launcher.runCommand(p, "/dmzgalactic start invasao_cliente"), Palco.falas(p));
			// Up to 8 rounds of about 250 ms; each round also ticks the client, so state sent by
			// the server is processed before InvasaoCliente is checked.
			for (int i = 0; i < 8 && !InvasaoCliente.ativo(); i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
				Launcher.clientTick();
			}
			assertTrue(InvasaoCliente.ativo());
			// The act is held on the client as a plain string, compared here with the name of the
			// meeting act.
			assertEquals("REUNIAO", InvasaoCliente.ato());
			Launcher.runCommand(p, "/dmzgalactic invasao encerrar");
			// A single client tick after the command is all this test allows for the clear to take
			// effect.
			Launcher.clientTick();
			assertFalse(InvasaoCliente.ativo());
		} finally {
			// Repeated here so that a failure before the earlier call still ends the invasion
			// before the client host is stopped.
			Launcher.runCommand(p, "/dmzgalactic invasao encerrar");
			host.stop();
		}
	}
}
