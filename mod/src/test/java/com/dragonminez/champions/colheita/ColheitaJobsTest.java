/*
 * Drives the harvest event as staff and players do. Each server test takes the shared server from
 * Palco.servidor and players from Palco.jogador, runs /noiteadm commands through
 * Launcher.runCommand and reads the replies through Palco.ultima or Palco.falas. Tests that force
 * a phase or set the bar put it back in a finally block, so the next test starts from the
 * automatic phase and an empty bar. The two client tests first write the language properties file,
 * then start a client host, connect a player to it and stop the host when they finish.
 */
package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.api.ChampionsColheitaApi;
import com.dragonminez.champions.colheita.rede.ColheitaC2S;
import com.dragonminez.champions.colheita.servidor.ColheitaMapa;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.champions.colheita.cliente.ColheitaTela;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The harvest event: staff move the shared soul bar and force its phase; players do not hurt each other in its field; /colheita roleta opens the event screen on the cauldron tab at the
 * client's next tick, priced from the server's sheet; a milestone claimed from the client pays.
 */
class ColheitaJobsTest {

	@Test
	void staffSetTheSoulBarAndTheStatusShowsIt() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "ColheitaBarraOp", 2);
		try {
			// A result of 1 means the command ran. The reply is then checked word for word, colour
			// codes included.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm barra set 250"));
			assertEquals("\u00a76[Colheita] \u00a7fbarra definida", Palco.ultima(op));
			Launcher.runCommand(op, "/noiteadm status");
			// The status line shows the bar as souls over goal, so 250 appears as "barra 250 /
			// 120000".
			assertTrue(Palco.falas(op).contains("barra 250 / 120000"), Palco.falas(op));
		} finally {
			// Empties the bar again, because ColheitaAdminStatusJobTest expects "barra 0 / 120000"
			// on the same server.
			Launcher.runCommand(op, "/noiteadm barra set 0");
		}
	}

	@Test
	void aForcedPhaseOpensTheEventAndAnUnknownOneIsRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ColheitaFaseOp", 2);
		try {
			// Forcing "ativo" has to show both through the API's phase name and through its open
			// flag.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm fase ativo"));
			assertEquals("ATIVO", ChampionsColheitaApi.fase());
			assertTrue(ChampionsColheitaApi.aberto());
			// An unknown phase name returns 0 and leaves the phase as it is. The reply lists every
			// phase the command accepts, and the next line checks that list word for word.
			assertEquals(0, Launcher.runCommand(op, "/noiteadm fase meianoite"));
			assertEquals("[Colheita] fases: auto, desligado, ativo, pronto, final, epilogo, encerrado", Palco.ultima(op));
		} finally {
			// Returns the phase from the forced value to auto, even when an assertion above fails.
			Launcher.runCommand(op, "/noiteadm fase auto");
		}
	}

	@Test
	void playersCannotHurtEachOtherInTheFieldButCanOutsideIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "ColheitaPvpA", 0);
		ServerPlayer b = Palco.jogador(server, "ColheitaPvpB", 0);
		// A baseline outside the field: here a's hit on b counts. The refusal below can therefore
		// only come from the field.
		assertTrue(b.m_6469_(b.m_269291_().m_269075_(a), 1F));

		ColheitaMapa.Estado mapa = ColheitaMapa.get();
		ServerLevel campo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(mapa.dimensao())));
		// Both players stand one block above the field's centre height, two blocks apart on x.
		a.m_8999_(campo, mapa.cx(), mapa.cy() + 1, mapa.cz(), 0F, 0F);
		b.m_8999_(campo, mapa.cx() + 2, mapa.cy() + 1, mapa.cz(), 0F, 0F);
		// Thirty ticks give the server time to see both players in the field before the second
		// hit.
		Palco.ticks(server, 30);
		assertFalse(b.m_6469_(b.m_269291_().m_269075_(a), 2F));
	}

	@Test
	void staffCallTheReaperAndCancelHim() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ColheitaChefeOp", 2);
		try {
			Launcher.runCommand(op, "/noiteadm fase ativo");
			// Calls the reaper with the argument 3. Its status then starts with "ceifador ·".
			assertEquals(1, Launcher.runCommand(op, "/noiteadm chefe ceifador 3"));
			Launcher.runCommand(op, "/noiteadm chefe status");
			assertTrue(Palco.ultima(op).startsWith("\u00a76[Colheita] \u00a7fceifador \u00b7 "), Palco.ultima(op));
			// After a cancel that succeeds, the status reports that there is no boss.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm chefe cancelar"));
			Launcher.runCommand(op, "/noiteadm chefe status");
			assertTrue(Palco.ultima(op).contains("nenhum chefe agora"), Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/noiteadm fase auto");
		}
	}

	@Test
	void theClientCommandOpensTheEventScreen() throws Exception {
		Files.createDirectories(Path.of("config"));
		// Written before startClient, so the client starts with en_us already configured.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "ColheitaTelaJ", 0);
		Launcher.connectClient(player);
		try {
			host.type("/colheita roleta");
			// The screen opens on the client's next tick, not while the command is typed, so one
			// client tick is stepped before the check.
			Launcher.clientTick();
			assertInstanceOf(ColheitaTela.class, Minecraft.m_91087_().f_91080_);
			// The roulette tab, priced from the definitions the server sent when the screen asked for the sheet.
			assertTrue(host.buttons().stream().anyMatch(b -> b.m_6035_().getString().startsWith("colheita.roleta.girar1 30")));
		} finally {
			host.stop();
		}
	}

	@Test
	void aMilestoneClaimedFromTheClientPaysItsCandies() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer op = Palco.jogador(host.server(), "ColheitaMarcoOp", 2);
		ServerPlayer player = Palco.jogador(host.server(), "ColheitaMarco", 0);
		Launcher.connectClient(player);
		try {
			Launcher.runCommand(op, "/noiteadm fase ativo");
			// Gives the connected player 40 souls as staff, with the event forced open above.
			assertEquals(1, Launcher.runCommand(op, "/noiteadm jogador ColheitaMarco almas 40"));
			// Sent through the network handler as the client sends it. The reward is read right
			// after: 60 candies for this player.
			NetworkHandler.sendToServer(new ColheitaC2S(ColheitaC2S.MARCO, 0, 1L));
			assertEquals(60, ChampionsColheitaApi.docesDe("ColheitaMarco"));
		} finally {
			Launcher.runCommand(op, "/noiteadm fase auto");
			host.stop();
		}
	}
}
