/*
 * Exercises the arenas' guards through Forge events and commands. A teleport into the arenas
 * dimension from the overworld leaves the player in the overworld. A block break posted in that
 * dimension is cancelled unless the breaker has bypass on, while the same break in the overworld
 * is not cancelled. A marker held in the main hand turns a left click into corner 1 of the open
 * draft and cancels the click. A corner set on the server reaches the connected client's preview
 * after one client tick. A scenery turn of 45 degrees is refused while 90 is accepted.
 */
package com.dragonminez.champions.arenas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;

import com.dragonminez.champions.arenas.cliente.ArenasCliente;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** The arenas' zone protection and dimension guard, the marker tool's left click, the draft preview on the client and a model's scenery link. */
class ArenasZonaJobsTest {

	@Test
	void aPlayerIsNotLetIntoTheArenasDimensionFromOutside() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ArenaPorta", 0);
		// The target is the arenas dimension's level at 5.5, 65, 5.5. The assertion expects the
		// player to still be in the overworld afterwards.
		player.m_8999_(server.m_129880_(ChampionsArenasApi.DIMENSAO), 5.5D, 65.0D, 5.5D, 0.0F, 0.0F);
		assertEquals(server.overworld(), player.m_9236_());
	}

	@Test
	void theDraftsCornersReachTheEditorsClientAsItsPreview() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The language config is written before the client host starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		ServerPlayer staff = Palco.jogador(host.server(), "ArenaPrevia", 2);
		// The client connects as this staff player, so the preview sent to the draft's editor goes
		// to this client.
		Launcher.connectClient(staff);
		try {
			assertEquals(1, Launcher.runCommand(staff, "/arenas modelo novo teste_previa"));
			assertEquals(1, Launcher.runCommand(staff, "/arenas modelo canto 1 3200 64 3200"));
			// One client tick lets the client handle the preview sent after the corner command.
			Launcher.clientTick();
			assertEquals("teste_previa", ArenasCliente.previa().id());
			// Only corner 1 is set, and the preview carries exactly those coordinates.
			assertArrayEquals(new int[] {3200, 64, 3200}, ArenasCliente.previa().c1());
		} finally {
			// The draft is cancelled before the host stops, in finally, so it is not left open
			// when an assertion fails.
			Launcher.runCommand(staff, "/arenas modelo cancelar");
			host.stop();
		}
	}

	@Test
	void aBlockInTheArenasIsBrokenOnlyWithTheBypassOn() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaZona", 2);
		ServerLevel arenas = server.m_129880_(ChampionsArenasApi.DIMENSAO);
		BlockPos pos = new BlockPos(5, 64, 5);
		// The breaker is a staff player passed level 2, and the break is still cancelled while
		// bypass is off.
		BlockEvent.BreakEvent fechado = new BlockEvent.BreakEvent(arenas, pos, Blocks.f_50069_.m_49966_(), staff);
		MinecraftForge.EVENT_BUS.post(fechado);
		assertTrue(fechado.isCanceled());

		assertEquals(1, Launcher.runCommand(staff, "/arenas bypass"));
		try {
			BlockEvent.BreakEvent livre = new BlockEvent.BreakEvent(arenas, pos, Blocks.f_50069_.m_49966_(), staff);
			MinecraftForge.EVENT_BUS.post(livre);
			assertFalse(livre.isCanceled());
		} finally {
			// Bypass is toggled off again in finally, so the overworld check below runs without
			// it.
			Launcher.runCommand(staff, "/arenas bypass");
		}
		// The same position in the overworld is not protected, so the cancellation depends on the
		// dimension.
		BlockEvent.BreakEvent fora = new BlockEvent.BreakEvent(server.overworld(), pos, Blocks.f_50069_.m_49966_(), staff);
		MinecraftForge.EVENT_BUS.post(fora);
		assertFalse(fora.isCanceled());
	}

	@Test
	void theMarkersLeftClickSetsCornerOneWithoutBreakingTheBlock() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaMarca", 2);
		assertEquals(1, Launcher.runCommand(staff, "/arenas modelo novo teste_marca"));
		// The marker is placed in the main hand before the click is posted.
		staff.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ArenasRegistro.MARCADOR.get()));
		try {
			PlayerInteractEvent.LeftClickBlock clique = new PlayerInteractEvent.LeftClickBlock(staff, new BlockPos(3100, 64, 3100),
					Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
			MinecraftForge.EVENT_BUS.post(clique);
			// The click event is cancelled, and the draft's canto1 holds the clicked position.
			assertTrue(clique.isCanceled());
			assertArrayEquals(new int[] {3100, 64, 3100}, RascunhosServico.de(staff.m_20148_()).canto1);
		} finally {
			Launcher.runCommand(staff, "/arenas modelo cancelar");
		}
	}

	@Test
	void aSceneryIsBoundToAModelAtARightAngleOnly() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaCenario", 2);
		ServerLevel level = server.overworld();
		// The 9 by 9 stone floor spans 3080 to 3088 in x and 3000 to 3008 in z, at y 64.
		for (int dx = 0; dx < 9; dx++) for (int dz = 0; dz < 9; dz++) level.m_46597_(new BlockPos(3080 + dx, 64, 3000 + dz), Blocks.f_50069_.m_49966_());
		Launcher.runCommand(staff, "/arenas modelo novo teste_palco");
		Launcher.runCommand(staff, "/arenas modelo canto 1 3080 64 3000");
		Launcher.runCommand(staff, "/arenas modelo canto 2 3088 68 3008");
		staff.m_6021_(3082.5D, 65.0D, 3002.5D);
		Launcher.runCommand(staff, "/arenas modelo marcar entrada.a.1");
		staff.m_6021_(3086.5D, 65.0D, 3006.5D);
		Launcher.runCommand(staff, "/arenas modelo marcar entrada.b.1");
		assertEquals(1, Launcher.runCommand(staff, "/arenas modelo salvar"), Palco.falas(staff));
		try {
			// The same command with a 45 degree turn returns 0. With 90 it returns 1, and the turn
			// is stored as cenarioGiro.
			assertEquals(0, Launcher.runCommand(staff, "/arenas modelo cenario teste_palco padrao 3084 65 3004 45"));
			assertEquals(1, Launcher.runCommand(staff, "/arenas modelo cenario teste_palco padrao 3084 65 3004 90"), Palco.falas(staff));
			ModeloDados modelo = ModelosRepositorio.dados("teste_palco");
			assertEquals("padrao", modelo.cenario);
			// The point is stored relative to corner 1 at (3080, 64, 3000), so 3084 65 3004
			// becomes 4, 1, 4.
			assertArrayEquals(new int[] {4, 1, 4}, modelo.cenarioPonto);
			assertEquals(90, modelo.cenarioGiro);
			// The scenery name nenhum clears the binding, after which temCenario is false.
			assertEquals(1, Launcher.runCommand(staff, "/arenas modelo cenario teste_palco nenhum"));
			assertFalse(ModelosRepositorio.dados("teste_palco").temCenario());
		} finally {
			Launcher.runCommand(staff, "/arenas modelo remover teste_palco");
		}
	}
}
