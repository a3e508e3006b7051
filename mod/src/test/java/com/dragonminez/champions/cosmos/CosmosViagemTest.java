/*
 * Moves a traveller between space and a planet on the shared server: across the surface seam, out
 * by pod and by flight, and in by the autopilot, plus one check on a started client. Each test
 * makes a body through CosmosJobsTest.planeta and most land on it with CosmosJobsTest.pousar.
 * Scene timing is switched to server ticks before each test and the property cleared afterwards,
 * together with the bodies in CosmosJobsTest.CORPOS. Waits are tick loops capped at a count that
 * end early once the awaited state appears.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A traveller's way between space and a planet: across its surface's seam, out by pod and by flight, in by the autopilot. */
class CosmosViagemTest {

	private static final String CENAS = "dragonminez.champions.cutsceneRealTime.travessia";

	/** The landing and take-off scenes count the server's ticks, as the tests tick it. */
	@BeforeEach
	void cenasNoRelogioDoServidor() {
		System.setProperty(CENAS, "false");
	}

	@AfterEach
	void semCorpos() {
		// Clearing the property gives later tests in the same JVM the default clock again.
		System.clearProperty(CENAS);
		CosmosJobsTest.CORPOS.forEach(ChampionsCosmosService::removeTemporary);
		CosmosJobsTest.CORPOS.clear();
	}

	@Test
	void aPodPilotCrossingTheSeamStaysOnThePlanetAtTheWrappedPlace() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = CosmosJobsTest.viajante(server, "Costureiro", 0);
		CosmosBodyDefinition corpo = CosmosJobsTest.planeta("costura", 9);
		CosmosJobsTest.pousar(server, p, corpo);
		ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosService.surfaceCell(p, corpo.id());
		// Half the cell's terrain period: for a period of 256, meio is 128, the pod starts at
		// cell.x()+132.5 and is expected at cell.x()-123.5, one period back.
		int meio = CosmosPlanetTerrain.period(cell.radius()) / 2;
		// The pod flies over the seam above the highest ground the terrain can have.
		p.m_20202_().m_6021_(cell.x() + meio + 4.5, p.m_9236_().m_141937_() + CosmosTerrainV9.DEPTH, cell.z() + 0.5);
		// Ticks until the wrap moves the pod's x back to or below the cell's origin, for at most
		// 100 ticks.
		for (int i = 0; i < 100 && p.m_20202_().m_20185_() > cell.x(); i++) Launcher.tick(server);
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, CosmosJobsTest.dimensao(p));
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p));
		// One block of tolerance around the wrapped x.
		assertEquals(cell.x() - meio + 4.5, p.m_20185_(), 1.0, p.m_20182_() + " in the cell at " + cell.x());
	}

	@Test
	void aPodPilotLeavingAPlanetStaysAtHisReturnPoint() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = CosmosJobsTest.viajante(server, "Retornante", 0);
		CosmosBodyDefinition corpo = CosmosJobsTest.planeta("retorno", 22);
		Vec3 inicio = p.m_20182_();
		CosmosJobsTest.pousar(server, p, corpo);
		// One tick past entryCooldownTicks, so the cooldown has run out before LEAVE is sent.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.LEAVE, corpo.id()));
		Palco.ticks(server, 5);
		assertEquals("minecraft:overworld", CosmosJobsTest.dimensao(p), Palco.falas(p));
		// The player must be back within 2 blocks of where he stood before landing.
		assertTrue(p.m_20182_().m_82554_(inicio) < 2.0, inicio + " -> " + p.m_20182_());
	}

	@Test
	void aPlayerOnFootReachesABodyByTheAutopilot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = CosmosJobsTest.viajante(server, "Caminhante", 0);
		CosmosBodyDefinition corpo = CosmosJobsTest.planeta("a_pe", 23);
		p.m_150110_().f_35935_ = true;
		// 150 blocks beyond the entry radius along x, outside it, so only the autopilot can bring
		// him in.
		p.m_8999_(CosmosJobsTest.espaco(server),
			corpo.x() + corpo.entryRadius() + 150.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		// He hovers a while in space before he starts the autopilot.
		Palco.ticks(server, 100);
		// The request carries the body's current generation as this player sees it.
		NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
		// The autopilot flies him into the entry radius, where he is landed.
		for (int i = 0; i < 600 && !CosmosJobsTest.dimensao(p).equals(ChampionsCosmosConfig.get().surfaceDimension); i++) Launcher.tick(server);
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p), Palco.falas(p) + " at " + p.m_20182_());
	}

	@Test
	void aPlayerFlyingOutOfAPlanetArrivesInOrbitAndStaysThere() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = CosmosJobsTest.viajante(server, "Decolando", 0);
		CosmosJobsTest.pousar(server, p, CosmosJobsTest.planeta("decolagem", 24));
		p.m_8127_();
		p.m_150110_().f_35935_ = true;
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		// Four blocks above surfaceExitAltitude, so the climb crosses the exit height.
		p.m_6021_(p.m_20185_(), ChampionsCosmosConfig.get().surfaceExitAltitude + 4.0, p.m_20189_());
		String espaco = ChampionsCosmosConfig.get().spaceDimension;
		for (int i = 0; i < 400 && !CosmosJobsTest.dimensao(p).equals(espaco); i++) Launcher.tick(server);
		assertEquals(espaco, CosmosJobsTest.dimensao(p), Palco.falas(p));
		// Waits out the crossing, up to 600 ticks, before taking the orbit position.
		for (int i = 0; i < 600 && TravessiaService.busy(p); i++) Launcher.tick(server);
		Vec3 orbita = p.m_20182_();
		// A full entry cooldown plus 60 ticks: the player must neither be pulled back into the
		// body nor drift more than 2 blocks.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 60);
		assertEquals(espaco, CosmosJobsTest.dimensao(p));
		assertTrue(p.m_20182_().m_82554_(orbita) < 2.0, orbita + " -> " + p.m_20182_());
	}

	@Test
	void theClientKeepsTheSurfaceCellAfterLanding() throws Exception {
		Files.createDirectories(Path.of("config"));
		// A language file marked configured is written before the client starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = CosmosJobsTest.viajante(server, "Cliente", 0);
		Launcher.connectClient(p);
		try {
			CosmosJobsTest.pousar(server, p, CosmosJobsTest.planeta("celula", 25));
			// One client tick after landing before the client's cell is read.
			Launcher.clientTick();
			assertNotNull(CosmosEntityGeometry.activeCell(Minecraft.m_91087_().f_91074_), p.m_20182_() + "");
		} finally {
			// Stopped in finally so the client does not outlive a failed check.
			host.stop();
		}
	}
}
