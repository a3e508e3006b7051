/*
 * Checks that /admsala mapa ancorar records an anchor with the given rotation from inside
 * SalaServico.DIMENSAO. While the map is not pasted, the reply says NÃO PRONTO. The finally block
 * deletes the anchor file, reloads the map and sends the op back to the overworld, so later tests
 * start with no anchor.
 */
package com.dragonminez.champions.bosses.fenda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An operator goes into the rift dimension and anchors the Abyss map there; unpasted, it stays not ready. */
class AbismoAncoraJobTest {

	@Test
	void theMapIsAnchoredFromInsideTheRiftButStaysUnreadyUntilPasted() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AbismoAncora", 2);
		try {
			assertEquals(1, Launcher.runCommand(op, "/admsala ir fenda"));
			assertEquals(SalaServico.DIMENSAO, op.m_9236_().m_46472_());
			// The 90 given here is the rotation that lerAncora reads back below.
			Launcher.runCommand(op, "/admsala mapa ancorar 90");
			String r = Palco.ultima(op);
			assertTrue(r.startsWith("ancorado em ") && r.contains("rot 90") && r.contains("NÃO PRONTO"), r);
			assertEquals(90, AbismoMapa.lerAncora().rotacao());
		} finally {
			Files.deleteIfExists(AbismoMapa.arquivoAncora());
			Launcher.runCommand(op, "/admsala mapa recarregar");
			op.m_8999_(server.overworld(), 0.5, 64, 0.5, 0f, 0f);
		}
	}
}
