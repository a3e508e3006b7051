/*
 * Checks the trip to Bills' planet end to end through commands: the admin checks the planet,
 * travels there and back, and each trip is finished by answering the start packet the way a client
 * without the cutscene would. A player without the saga is refused both ways. Breaking a block on
 * the planet is cancelled, while the same break in the overworld is not. /viagembills reports the
 * route's state and resets a named player's first trip.
 */
package com.dragonminez.champions.planetabills;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.planetabills.viagem.ViagemServico;
import com.dragonminez.champions.sagamotor.rede.SagaMotorC2S;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

/** /planetabills and /viagembills: the planet's build is checked at boot, an admin travels there and back, a player without the saga is refused; the scenery is protected; the admin resets a trip. */
class PlanetaBillsJobsTest {

	@Test
	void thePlanetIsAvailableAndTheTripGoesThereAndBack() {
		// The admin gets permission level 2, while the refused players in this document are made
		// with 0.
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "BillsAdm", 2);
		// A game packet listener is built for the admin before Palco.remetente is called on them,
		// and the instance itself is not kept.
		new ServerGamePacketListenerImpl(server, admin);
		Palco.remetente(admin);
		// The check must return 1, and its last line must carry the "| DISPONÍVEL |" cell.
		assertEquals(1, Launcher.runCommand(admin, "/planetabills conferir"));
		assertTrue(Palco.ultima(admin).contains("| DISPONÍVEL |"), Palco.ultima(admin));
		// The command alone only starts the trip, so viajarSemCena also sends the client's answer
		// and runs the two ticks that finish it.
		viajarSemCena(server, admin, "/planetabills ir");
		assertTrue(PlanetaBillsServico.noPlaneta(admin), Palco.falas(admin));
		// The block under the admin's feet must be Blocks.f_50069_, the same state the break test
		// below uses.
		assertEquals(Blocks.f_50069_, admin.m_9236_().m_8055_(admin.m_20183_().m_7495_()).m_60734_());
		viajarSemCena(server, admin, "/planetabills voltar");
		// The failure message is every line the admin was told, so a refused return shows why.
		assertEquals(server.overworld(), admin.m_9236_(), Palco.falas(admin));
	}

	/** Runs the trip command, then answers as a client with no cutscene (SagaMotorC2S type 4, op 4) for the session the start packet names. */
	private static void viajarSemCena(MinecraftServer server, ServerPlayer player, String comando) {
		// The start packet is only found in what the command prints, so System.out is captured
		// while it runs.
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			assertEquals(1, Launcher.runCommand(player, comando));
		} finally {
			// It is restored in finally, so a failing command does not leave standard output
			// redirected for later tests.
			System.setOut(antes);
		}
		// The Java escapes leave a regex that matches the quoted keys literally, so printed text
		// containing "op":"inicio","id":7 gives group 1 = "7".
		Matcher inicio = Pattern.compile("\\\"op\\\":\\\"inicio\\\",\\\"id\\\":(\\d+)").matcher(saida.toString(StandardCharsets.UTF_8));
		// On failure, the whole captured output is shown.
		assertTrue(inicio.find(), saida.toString(StandardCharsets.UTF_8));
		// The answer carries the VIAGEM_BILLS type, the session id parsed above and the
		// no-cutscene choice C_SEM_CENA.
		SagaMotorRede.enviarServidor(new SagaMotorC2S(SagaMotorC2S.VIAGEM_BILLS, Integer.parseInt(inicio.group(1)), ViagemServico.C_SEM_CENA));
		// Two ticks let the server act on the answer before the caller checks where the player is.
		Palco.ticks(server, 2);
	}

	@Test
	void aPlayerWithoutTheSagaIsRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "BillsJog", 0);
		// Both refusals return 0, and each leaves its translation key as the player's last line.
		assertEquals(0, Launcher.runCommand(player, "/planetabills ir"));
		assertEquals("planetabills.recusa.sem_missao", Palco.ultima(player));
		// Going back is refused with nao_esta because this player never reached the planet.
		assertEquals(0, Launcher.runCommand(player, "/planetabills voltar"));
		assertEquals("planetabills.recusa.nao_esta", Palco.ultima(player));
	}

	@Test
	void thePlanetsSceneryCannotBeBrokenOutsideThePlanetItCan() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Quebrador", 0);
		// The planet's level is looked up by the key dragonminez:planeta_bills.
		ServerLevel planeta = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "planeta_bills")));
		BlockPos pos = new BlockPos(8, 64, 8);
		// post returns true when a listener cancelled the break, so true means the planet's
		// scenery is protected.
		assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(planeta, pos, Blocks.f_50069_.m_49966_(), player)));
		// The same block and position in the overworld are not cancelled, so the protection
		// depends on the level alone.
		assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(server.overworld(), pos, Blocks.f_50069_.m_49966_(), player)));
	}

	@Test
	void theAdminResetsAPlayersFirstTrip() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ViagemAdm", 2);
		Palco.jogador(server, "Viajante", 0);
		// estado returns 0 even though it reports, so only its text is checked, through its
		// prefix.
		assertEquals(0, Launcher.runCommand(admin, "/viagembills estado"));
		assertTrue(Palco.ultima(admin).startsWith("[Viagem] Via dos Anjos LIGADA"), Palco.ultima(admin));
		// Viajante must be online, which is why that player is created above.
		assertEquals(1, Launcher.runCommand(admin, "/viagembills primeira Viajante"));
		assertEquals("[Viagem] Viajante: a próxima viagem é a 1ª de novo (inteira) e a recarga zerou", Palco.ultima(admin));
	}
}
