/*
 * The first test runs against a forced dawn with the operator in the field. It turns the participa
 * arm's ativo switch off, with nivelEm and nivelEspera set to 0, and asserts that no nivel_1 to
 * nivel_3 overlay appears in AmanhecerDados.sobrepostos. It then switches ativo back on and
 * expects at least one of them within five ticks. The config values it changes are saved and
 * restored in finally, and the show is reset. The second test calls AmMultidaoVagas.vagas
 * directly. It checks that the local player gets slot 0 and the others take slots 1 to 3 in a
 * fixed order that does not depend on the input list's order.
 */
package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Participa;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4ParticipaConfig;
import com.dragonminez.champions.colheita.cliente.AmMultidaoVagas;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import host.Launcher;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The dawn show: the participa arm's off switch, and the crowd's slot order. */
class AmanhecerRegrasTest {

	@Test
	void theParticipaOffSwitchStopsTheLevelOverlay() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AmParticipaOp", 2);
		// k is the live config object; the commands change its fields, which is why their values
		// are saved first and written back in finally.
		AmV4ParticipaConfig k = AmV4Participa.cfg();
		boolean ativo = k.ativo;
		double nivelEm = k.nivelEm, nivelEspera = k.nivelEspera;
		try {
			assertEquals(1, Launcher.runCommand(op, "/amanhecerv4 participa ativo false"), Palco.falas(op));
			// With both values at 0, whether a level overlay fires rests on the ativo switch
			// alone.
			assertEquals(1, Launcher.runCommand(op, "/amanhecerv4 participa nivelEm 0"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/amanhecerv4 participa nivelEspera 0"), Palco.falas(op));
			assertEquals(1, Launcher.runCommand(op, "/amanheceradm forcar amanhecer"), Palco.falas(op));
			noCampo(server, op);
			Palco.ticks(server, 5);
			// The same AmanhecerDados object is read after the switch is turned back on, so the
			// second check sees overlays added later.
			AmanhecerDados d = AmanhecerDados.de(server);
			for (int n = 1; n <= 3; n++)
				assertFalse(d.sobrepostos.containsKey("nivel_" + n), "the arm is off, yet nivel_" + n + " fired");

			assertEquals(1, Launcher.runCommand(op, "/amanhecerv4 participa ativo true"), Palco.falas(op));
			Palco.ticks(server, 5);
			boolean disparou = false;
			// The OR accumulates, so any one of the three overlays is enough.
			for (int n = 1; n <= 3; n++) disparou |= d.sobrepostos.containsKey("nivel_" + n);
			assertTrue(disparou, "with the arm on, no level overlay fired: " + d.sobrepostos.keySet());
		} finally {
			k.ativo = ativo;
			k.nivelEm = nivelEm;
			k.nivelEspera = nivelEspera;
			Launcher.runCommand(op, "/amanheceradm resetar");
		}
	}

	@Test
	void theOthersKeepTheFixedOrderWhenTheLocalPlayerOpens() {
		// The UUIDs differ only in their low bits, 1 to 3 for the others and 4 for the local
		// player.
		UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3), eu = new UUID(0, 4);
		List<AmMultidaoVagas.Jogador> todos = List.of(new AmMultidaoVagas.Jogador(b, null),
				new AmMultidaoVagas.Jogador(eu, null), new AmMultidaoVagas.Jogador(c, null),
				new AmMultidaoVagas.Jogador(a, null));
		// The list is given as b, local, c, a, yet the expected map puts the local player at 0 and
		// then a, b, c at 1, 2, 3.
		Map<UUID, Integer> vagas = AmMultidaoVagas.vagas(todos, eu, null);
		assertEquals(Map.of(eu, 0, a, 1, b, 2, c, 3), vagas);
	}

	/** Into the harvest field, where the show's participants stand. */
	private static void noCampo(MinecraftServer server, ServerPlayer player) {
		ColheitaMapa.Estado mapa = ColheitaMapa.get();
		// The field's level is taken from the dimension id stored in the ColheitaMapa state.
		ServerLevel campo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(mapa.dimensao())));
		// The player lands one block above the field's centre; the five ticks that follow let the
		// server process the move.
		player.m_8999_(campo, mapa.cx(), mapa.cy() + 1, mapa.cz(), 0F, 0F);
		Palco.ticks(server, 5);
	}
}
