/*
 * Runs the Ring of Fire admin commands, scene playback, background extras and fighter registration
 * against a test server. Commands go through Launcher.runCommand as a staff or plain player and
 * are judged by their return code and by chat lines. In these tests 1 means success and 0 means
 * refusal. The config test swaps RofSagaConfig to a temp file and undoes it with null in a finally
 * block.
 */
package com.dragonminez.champions.sagarof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sagarof.cena.RegistroCenas;
import com.dragonminez.champions.sagarof.cena.api.ChampionsCenasRofApi;
import com.dragonminez.champions.sagarof.cena.servidor.CenaServico;
import com.dragonminez.champions.sagarof.figurantes.ChampionsFigurantesApi;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.champions.sagarof.missoes.RofSagaConfig;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The RoF saga's admin commands, a scene played for a player, its background extras and the saga's own fighters. */
class SagarofJobsTest {

	@Test
	void infoShowsTheSagaOnByItsFileAndAReloadOfABadFileIsRefused() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "RofStaff", 2);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga rof info"));
		// The saga is on because its file says so, and the verdict line must read ATIVA as well.
		assertTrue(Palco.falas(staff).contains("arquivo ativa=true"), Palco.falas(staff));
		assertTrue(Palco.falas(staff).contains("-> ATIVA"), Palco.falas(staff));

		Path ruim = Files.createTempFile("rof_saga", ".json");
		// A file holding only a versao field is the bad case: reload must return 0 and report
		// sem_ativa.
		Files.writeString(ruim, "{\"versao\": 3}", StandardCharsets.UTF_8);
		RofSagaConfig.usarArquivo(ruim);
		try {
			assertEquals(0, Launcher.runCommand(staff, "/dmzsaga rof recarregar"));
			assertTrue(Palco.ultima(staff).contains("PROBLEMA ao recarregar: sem_ativa"), Palco.ultima(staff));
		} finally {
			// Reset before the delete, so the config no longer points at a file that is about to
			// vanish.
			RofSagaConfig.usarArquivo(null);
			Files.deleteIfExists(ruim);
		}
	}

	@Test
	void aPlayerInASceneIsProtectedAndTheSceneStops() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SceneStaff", 2);
		ServerPlayer viewer = Palco.jogador(server, "SceneViewer", 0);
		// The saga mob is spawned only to serve as the source of the damage below.
		DBSagasEntity mob = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		server.overworld().m_7967_(mob);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga rof cena rof_orbe SceneViewer"));
		assertTrue(CenaServico.emCena(viewer), Palco.ultima(staff));
		float antes = viewer.m_21223_();
		// 4 damage caused by the mob must leave the viewer's health unchanged while the scene
		// runs.
		viewer.m_6469_(viewer.m_269291_().m_269333_(mob), 4.0F);
		assertEquals(antes, viewer.m_21223_());

		// Stopping the scene by player name must end it, so emCena turns false.
		Launcher.runCommand(staff, "/dmzsaga rof cena-parar SceneViewer");
		assertFalse(CenaServico.emCena(viewer));
	}

	@Test
	void aScenePlayerThatThrowsOnStartLeavesThePlayerFree() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer viewer = Palco.jogador(server, "SceneBroken", 0);
		// This player's tocar throws. The service must then return FALHOU and not leave the viewer
		// marked as in a scene.
		RegistroCenas.registrar("teste_cena_quebrada", new RegistroCenas.Tocador() {
			public int duracao(ServerPlayer autor, String id) { return 100; }
			public String tocar(List<ServerPlayer> jogadores, String id, RegistroCenas.Sessao sessao) { throw new IllegalStateException("quebrou"); }
			public void soltar(ServerPlayer jogador, String cena, RegistroCenas.Motivo motivo) { }
		});
		assertEquals(CenaServico.FALHOU, ChampionsCenasRofApi.tocar(viewer, "teste_cena_quebrada"));
		assertFalse(CenaServico.emCena(viewer));
	}

	@Test
	void anExtraIsCreatedWhereTheStaffStandsAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "FigStaff", 2);
		// The staff stands at 40 64 40, where the extra is created. The count is taken relative to
		// the extras already in the overworld, not from zero.
		staff.m_6034_(40.0D, 64.0D, 40.0D);
		int antes = ChampionsFigurantesApi.todos(server.overworld()).size();
		assertEquals(1, Launcher.runCommand(staff, "/dmzfigurante criar urso_amarelo"));
		assertEquals(antes + 1, ChampionsFigurantesApi.todos(server.overworld()).size());
		// Clearing with the argument 8 around the staff must bring the count back to its starting
		// value.
		Launcher.runCommand(staff, "/dmzfigurante limpar 8");
		assertEquals(antes, ChampionsFigurantesApi.todos(server.overworld()).size());
	}

	@Test
	void theSagasFightersAreRegistered() {
		Palco.servidor();
		// Each id in RofIds.ENTIDADES must be a registered entity type under the dragonminez
		// namespace; the failing id becomes the assertion message.
		for (String id : RofIds.ENTIDADES) {
			assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("dragonminez", id)), id);
		}
	}
}
