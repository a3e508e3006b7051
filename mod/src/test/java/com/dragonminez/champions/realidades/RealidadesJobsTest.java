/*
 * Checks the realities mode's gates on a test server. While the mode is off, a player's
 * /realidades returns 0 with the closed message, and staff's pause and resume show in the status
 * line. A second test loads content from in-memory JSON and shows that an adjustment whose scale
 * part can't be read leaves the route's force at its loaded values.
 */
package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.realidades.conteudo.RealidadesConteudoJar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /realidades is refused while the mode is off; /admrealidades pauses and resumes it. */
class RealidadesJobsTest {

	@Test
	void theMenuIsRefusedWhileTheModeIsOffAndStaffPausesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "RealVisitante", 0);
		ServerPlayer op = Palco.jogador(server, "RealAdm", 2);
		assertEquals(0, Launcher.runCommand(p, "/realidades"));
		assertEquals("As Realidades estão fechadas.", Palco.ultima(p));

		Launcher.runCommand(op, "/admrealidades pausar");
		Launcher.runCommand(op, "/admrealidades status");
		assertTrue(Palco.ultima(op).contains("pausa SIM"), Palco.ultima(op));
		Launcher.runCommand(op, "/admrealidades retomar");
		Launcher.runCommand(op, "/admrealidades status");
		assertTrue(Palco.ultima(op).contains("pausa não"), Palco.ultima(op));
	}

	@Test
	void aForcaAdjustmentWithAnUnreadableScaleChangesNoRouteForce() {
		JsonObject rotas = JsonParser.parseString("{\"rotas\": [{\"id\": \"maquina\", \"forca\": [1.0, 1.3]}]}").getAsJsonObject();
		// danoFator is a string where a number is expected, and the forca override for maquina
		// sits beside it in the same adjustment.
		JsonObject ajuste = JsonParser.parseString("{\"forca\": {\"maquina\": [2.0, 2.5]}, \"escala\": {\"danoFator\": \"alto\"}}").getAsJsonObject();
		// The reader answers only paths ending in /rotas.json; any other file comes back null.
		RealidadesConteudoJar c = RealidadesConteudoJar.carregar(r -> r.endsWith("/rotas.json") ? rotas : null, ajuste);
		assertArrayEquals(new double[]{1.0, 1.3}, c.rota("maquina").forca());
	}
}
