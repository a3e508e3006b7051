package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A traveller's way between space and a planet: across its surface's seam, out by pod and by flight, in by the autopilot. */
class CosmosViagemTest {

	private static final List<String> CORPOS = new ArrayList<>();
	private static final String CENAS = "dragonminez.champions.cutsceneRealTime.travessia";

	/** The landing and take-off scenes count the server's ticks, as the tests tick it. */
	@BeforeEach
	void cenasNoRelogioDoServidor() {
		System.setProperty(CENAS, "false");
	}

	@AfterEach
	void semCorpos() {
		System.clearProperty(CENAS);
		CORPOS.forEach(ChampionsCosmosService::removeTemporary);
		CORPOS.clear();
	}

	private static CosmosBodyDefinition planeta(String nome, int n) {
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("g7test:" + nome + "/" + UUID.randomUUID(), nome,
			CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(3_000_000 + n * 4096L),
			BigDecimal.valueOf(128), BigDecimal.valueOf(3_000_000), BigDecimal.ONE);
		CORPOS.add(corpo.id());
		return corpo;
	}

	private static ServerPlayer viajante(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().setCurrentEnergy(1000.0F);
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		Palco.remetente(p);
		return p;
	}

	private static String dimensao(ServerPlayer p) {
		return p.m_9236_().m_46472_().m_135782_().toString();
	}

	/** The pilot takes off in his pod to the body's orbit, flies into its entry radius after the cooldown and lands. */
	private static void pousar(MinecraftServer server, ServerPlayer p, CosmosBodyDefinition corpo) {
		ChampionsCosmosService.discover(p, corpo.id());
		SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
		nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(nave);
		p.m_7998_(nave, true);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ORBIT, corpo.id()));
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		Vec3 centro = new Vec3(corpo.x(), corpo.y(), corpo.z());
		Vec3 perto = centro.m_82549_(p.m_20182_().m_82546_(centro).m_82541_().m_82490_((corpo.collisionRadius() + corpo.entryRadius()) / 2.0));
		p.m_20202_().m_6021_(perto.f_82479_, perto.f_82480_, perto.f_82481_);
		Launcher.tick(server);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ENTER, corpo.id()));
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, dimensao(p), Palco.falas(p));
	}

	@Test
	void aPodPilotCrossingTheSeamStaysOnThePlanetAtTheWrappedPlace() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Costureiro");
		CosmosBodyDefinition corpo = planeta("costura", 9);
		pousar(server, p, corpo);
		ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosService.surfaceCell(p, corpo.id());
		int meio = CosmosPlanetTerrain.period(cell.radius()) / 2;
		p.m_20202_().m_6021_(cell.x() + meio + 4.5, p.m_20186_(), cell.z() + 0.5);
		for (int i = 0; i < 100 && p.m_20185_() > cell.x(); i++) Launcher.tick(server);
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, dimensao(p));
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p));
		assertEquals(cell.x() - meio + 4.5, p.m_20185_(), 1.0, p.m_20182_() + " in the cell at " + cell.x());
	}

	@Test
	void aPodPilotLeavingAPlanetStaysAtHisReturnPoint() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Retornante");
		CosmosBodyDefinition corpo = planeta("retorno", 22);
		Vec3 inicio = p.m_20182_();
		pousar(server, p, corpo);
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.LEAVE, corpo.id()));
		Palco.ticks(server, 5);
		assertEquals("minecraft:overworld", dimensao(p), Palco.falas(p));
		assertTrue(p.m_20182_().m_82554_(inicio) < 2.0, inicio + " -> " + p.m_20182_());
	}

	@Test
	void aPlayerOnFootReachesABodyByTheAutopilot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Caminhante");
		CosmosBodyDefinition corpo = planeta("a_pe", 23);
		p.m_150110_().f_35935_ = true;
		p.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension))),
			corpo.x() + corpo.entryRadius() + 150.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		// He hovers a while in space before he starts the autopilot.
		Palco.ticks(server, 100);
		NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
		// The autopilot flies him into the entry radius, where he is landed.
		for (int i = 0; i < 600 && !dimensao(p).equals(ChampionsCosmosConfig.get().surfaceDimension); i++) Launcher.tick(server);
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p), Palco.falas(p) + " at " + p.m_20182_());
	}

	@Test
	void aPlayerFlyingOutOfAPlanetArrivesInOrbitAndStaysThere() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Decolando");
		pousar(server, p, planeta("decolagem", 24));
		p.m_8127_();
		p.m_150110_().f_35935_ = true;
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		p.m_6021_(p.m_20185_(), ChampionsCosmosConfig.get().surfaceExitAltitude + 4.0, p.m_20189_());
		String espaco = ChampionsCosmosConfig.get().spaceDimension;
		for (int i = 0; i < 400 && !dimensao(p).equals(espaco); i++) Launcher.tick(server);
		assertEquals(espaco, dimensao(p), Palco.falas(p));
		for (int i = 0; i < 600 && TravessiaService.busy(p); i++) Launcher.tick(server);
		Vec3 orbita = p.m_20182_();
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 60);
		assertEquals(espaco, dimensao(p));
		assertTrue(p.m_20182_().m_82554_(orbita) < 2.0, orbita + " -> " + p.m_20182_());
	}

	@Test
	void theClientKeepsTheSurfaceCellAfterLanding() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = viajante(server, "Cliente");
		Launcher.connectClient(p);
		try {
			pousar(server, p, planeta("celula", 25));
			Launcher.clientTick();
			assertNotNull(CosmosEntityGeometry.activeCell(Minecraft.m_91087_().f_91074_), p.m_20182_() + "");
		} finally {
			host.stop();
		}
	}
}
