/*
 * Drives the space layer's client requests through the same network handler a client would use, on
 * shared test helpers. Most tests create a temporary planet with planeta and a flying, energised
 * player with viajante. Then they send orbit, leave, enter, navigate, destroy or fast-travel
 * messages and assert on the cosmos services' state. The temporary bodies are recorded in CORPOS
 * and removed after each test. pousar chains orbit, cooldown, approach and enter, and three of the
 * landing tests reuse it. The last test checks ore masks directly, with no server.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelC2S;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The space layer's client requests: orbit and leave by pod, autopilot to a body, and an admin's destruction. */
class CosmosJobsTest {

	/**
	 * The ids of the temporary bodies created by planeta. It is static so that the static helper
	 * can record them for the cleanup after each test.
	 */
	static final List<String> CORPOS = new ArrayList<>();

	@AfterEach
	void semCorpos() {
		// Every body created during the test is removed, so none is left behind to affect the next
		// test.
		CORPOS.forEach(ChampionsCosmosService::removeTemporary);
		CORPOS.clear();
	}

	/** A body of its own for each test, far from the others, so tests do not share its state. */
	static CosmosBodyDefinition planeta(String nome, int n) {
		// A random UUID makes every id unique, even for a repeated name. The x coordinate is
		// 3,000,000 + n * 4096, so n = 3 gives 3,012,288. This keeps each test's planet 4096
		// blocks from the next along x.
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("teste:" + nome + "/" + java.util.UUID.randomUUID(), nome,
			CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(3_000_000 + n * 4096L),
			BigDecimal.valueOf(128), BigDecimal.valueOf(3_000_000), BigDecimal.ONE);
		CORPOS.add(corpo.id());
		return corpo;
	}

	static ServerLevel espaco(MinecraftServer server) {
		// Resolves the space level from the dimension id in the cosmos config.
		return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
			ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
	}

	static ServerPlayer viajante(MinecraftServer server, String nome, int op) {
		ServerPlayer p = Palco.jogador(server, nome, op);
		// The stats capability is required here; a player without it fails at once with
		// IllegalStateException.
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		// The player is given a created character, energy and an active fly skill, as travel in
		// space needs.
		d.getStatus().setHasCreatedCharacter(true);
		d.getStats().setEnergy(20);
		d.getResources().setCurrentEnergy(1000.0F);
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		Palco.remetente(p);
		return p;
	}

	static String dimensao(ServerPlayer p) {
		// Returns the player's dimension id as a string, so it can be compared with the config's
		// dimension strings.
		return p.m_9236_().m_46472_().m_135782_().toString();
	}

	@Test
	void aPodPilotOrbitsABodyAndLeavesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Orbitante", 0);
		CosmosBodyDefinition corpo = planeta("orbita", 1);
		ChampionsCosmosService.discover(p, corpo.id());
		SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
		nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(nave);
		// The player must be riding the pod before ORBIT is sent, because orbit is a request made
		// from a pod.
		p.m_7998_(nave, true);

		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ORBIT, corpo.id()));
		assertEquals(ChampionsCosmosConfig.get().spaceDimension, dimensao(p));
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p));

		// Leaving is attempted only after the entry cooldown has passed.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		// If the orbit left the player without a vehicle, he is seated in the pod again before
		// LEAVE is sent.
		if (p.m_20202_() == null) p.m_7998_(nave, true);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.LEAVE, corpo.id()));
		// An empty string is how currentBody reports "on no body".
		assertEquals("", ChampionsCosmosService.currentBody(p));
	}

	@Test
	void autopilotFliesTowardTheBodyUntilCancelled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Piloto", 0);
		CosmosBodyDefinition corpo = planeta("rota", 2);
		// The player starts 400 blocks along x from the planet's centre, in space.
		p.m_8999_(espaco(server), corpo.x() + 400.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		Vec3 antes = p.m_20182_();

		// The request carries the body's generation as seen by this player.
		NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
		assertTrue(CosmosNavigationService.active(p));
		Palco.ticks(server, 20);
		// After 20 ticks the distance to the centre must be strictly shorter than it was at the
		// start.
		assertTrue(p.m_20182_().m_82554_(new Vec3(corpo.x(), corpo.y(), corpo.z()))
			< antes.m_82554_(new Vec3(corpo.x(), corpo.y(), corpo.z())), p.m_20182_() + " from " + antes);
		// An empty body id is the cancel request.
		NetworkHandler.sendToServer(new CosmosNavigateC2S("", ChampionsCosmosService.generation(corpo.id(), p)));
		assertFalse(CosmosNavigationService.active(p));
	}

	@Test
	void anAdminsDestructionRunsToTheEndAndTheBodyIsRestored() {
		MinecraftServer server = Palco.servidor();
		CosmosBodyDefinition corpo = planeta("alvo", 3);
		ServerPlayer comum = viajante(server, "Curioso", 0);
		comum.m_8999_(espaco(server), corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z(), 0.0F, 0.0F);
		// The power sent is the body's destruction requirement, raised to 1 if it is lower.
		String poder = corpo.destructionRequirement().max(BigDecimal.ONE).toPlainString();
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.DESTROY, corpo.id(), null, poder, null));
		// The same request from a non-operator must open no destruction session.
		assertNull(ChampionsCosmosService.session(corpo.id(), comum));

		ServerPlayer admin = viajante(server, "Destruidor", 2);
		admin.m_8999_(espaco(server), corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z(), 0.0F, 0.0F);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.DESTROY, corpo.id(), null, poder, null));
		assertNotNull(ChampionsCosmosService.session(corpo.id(), admin), ChampionsCosmosService.state(corpo.id(), admin) + "");
		assertTrue(ChampionsCosmosService.state(corpo.id(), admin).destructive());
		// Ticks for up to 2000 rounds and stops early once the body reports DESTROYED.
		for (int i = 0; i < 2000 && ChampionsCosmosService.state(corpo.id(), admin) != CosmosBodyState.DESTROYED; i++)
			Launcher.tick(server);
		assertEquals(CosmosBodyState.DESTROYED, ChampionsCosmosService.state(corpo.id(), admin));
		// The restore command must return 1. On failure, the admin's messages explain why.
		assertEquals(1, Launcher.runCommand(admin, "/dmzchampions cosmos restore " + corpo.id()), Palco.falas(admin));
		assertEquals(CosmosBodyState.INTACT, ChampionsCosmosService.state(corpo.id(), admin));
	}

	@Test
	void aFastTravelDashToAnUnlockedBodyIsPaidAndStarts() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Apressado", 0);
		CosmosBodyDefinition corpo = planeta("viagem", 4);
		p.m_8999_(espaco(server), corpo.x() + 5000.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		// The same request is sent before and after the unlock and the funding, so only those two
		// things differ between the attempts.
		NetworkHandler.sendToServer(new FastTravelC2S(FastTravelC2S.INICIAR, corpo.id(), Long.MAX_VALUE, 0L));
		assertFalse(FastTravelService.busy(p));

		assertTrue(FastTravelService.unlock(p, corpo.id(), "teste"));
		ChampionsResourceBridgeApi.credit(p.m_20148_(), "zeni", 1_000_000L);
		Palco.ticks(server, 11);
		NetworkHandler.sendToServer(new FastTravelC2S(FastTravelC2S.INICIAR, corpo.id(), Long.MAX_VALUE, 0L));
		assertTrue(FastTravelService.busy(p), Palco.falas(p));
	}

	@Test
	void enteringABodyStartsTheLandingSceneThatShieldsThePlayer() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Pousando", 0);
		// A packet listener is attached to the player for this test's journey.
		new ServerGamePacketListenerImpl(server, p);
		CosmosBodyDefinition corpo = planeta("pouso", 5);
		p.m_8999_(espaco(server), corpo.x() + 300.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		// Arriving in space starts the entry cooldown.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		// The player is placed 2 blocks above the collision radius, within reach of the surface.
		p.m_6034_(corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z());
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ENTER, corpo.id()));
		assertTrue(TravessiaService.busy(p));
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		// An attack from a zombie posted during the crossing must be cancelled.
		LivingAttackEvent durante = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(durante);
		assertTrue(durante.isCanceled());
	}

	@Test
	void aPlayerInSpaceIsSentTheBodiesAroundAndItemsFloat() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Astronauta", 0);
		CosmosBodyDefinition corpo = planeta("vizinho", 6);
		ChampionsCosmosService.discover(p, corpo.id());
		// Standard output is captured because the launcher prints the packets it sends there. The
		// finally block restores it even if the ticks throw.
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			p.m_8999_(espaco(server), corpo.x() + 300.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
			Palco.ticks(server, 40);
		} finally {
			System.setOut(antes);
		}
		String enviado = saida.toString(StandardCharsets.UTF_8);
		// At least one body-state packet must have been sent to this player during the 40 ticks in
		// space.
		assertTrue(enviado.contains("[packet -> Astronauta] dragonminez:main CosmosBodyStateS2C"), enviado);

		ItemEntity pedra = new ItemEntity(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(Items.f_42415_));
		p.m_284548_().m_7967_(pedra);
		// An item entity spawned at the player's position in space must report the flag that the
		// test's name calls floating.
		assertTrue(pedra.m_20068_());
	}

	@Test
	void theAdminCommandDiscoversABodyForAPlayerAndDescribesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Cartografo", 2);
		ServerPlayer alvo = Palco.jogador(server, "Explorado", 0);
		CosmosBodyDefinition corpo = planeta("mapa", 7);
		// Precondition: the target has not yet discovered the body, so the command is what changes
		// the result.
		assertFalse(ChampionsCosmosService.discovered(alvo, corpo.id()));
		// The command names the target by the player name given to it above.
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions cosmos discover Explorado " + corpo.id()), Palco.falas(staff));
		assertTrue(ChampionsCosmosService.discovered(alvo, corpo.id()));
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions cosmos info " + corpo.id()), Palco.falas(staff));
		assertTrue(Palco.falas(staff).contains(corpo.id()), Palco.falas(staff));
	}

	/**
	 * The pilot takes off in his pod to the body's orbit, flies down into its entry radius after the entry cooldown
	 * and asks to land.
	 */
	static void pousar(MinecraftServer server, ServerPlayer p, CosmosBodyDefinition corpo) {
		new ServerGamePacketListenerImpl(server, p);
		ChampionsCosmosService.discover(p, corpo.id());
		SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
		nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(nave);
		p.m_7998_(nave, true);
		Palco.remetente(p);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ORBIT, corpo.id()));
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		Vec3 centro = new Vec3(corpo.x(), corpo.y(), corpo.z());
		// The point lies on the line from the centre to the pod, at the average of the collision
		// and entry radii. With a collision radius of 100 and an entry radius of 300, it is 200
		// blocks from the centre.
		Vec3 perto = centro.m_82549_(p.m_20182_().m_82546_(centro).m_82541_().m_82490_((corpo.collisionRadius() + corpo.entryRadius()) / 2.0));
		// The pod is moved rather than the player, because the player is riding it.
		p.m_20202_().m_6021_(perto.f_82479_, perto.f_82480_, perto.f_82481_);
		// One tick runs between the move and ENTER, so the new position is in effect when the
		// request arrives.
		Launcher.tick(server);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ENTER, corpo.id()));
	}

	@Test
	void aPodPilotInOrbitLandsOnGeneratedGroundAndLeavesAgain() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Aterrissando", 0);
		CosmosBodyDefinition corpo = planeta("chao", 9);
		pousar(server, p, corpo);
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, dimensao(p), Palco.falas(p));
		// The block under the player's feet must not be empty, which shows ground was generated
		// beneath the landing spot.
		assertFalse(p.m_9236_().m_8055_(p.m_20183_().m_7495_()).m_60795_(), p.m_20183_() + "");

		// Leaving takes the pilot back where the journey began.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.LEAVE, corpo.id()));
		// viajante's players begin in minecraft:overworld, so leaving must bring them back there.
		assertEquals("minecraft:overworld", dimensao(p), Palco.falas(p));
		assertEquals("", ChampionsCosmosService.currentBody(p));
	}

	/** Rozats I, a procedural planet that the world's seed (0) places among the test bodies. */
	@Test
	void aPodPilotFlyingIntoAProceduralPlanetIsLandedOnItsGroundAndStaysThere() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Rozeiro", 0);
		new ServerGamePacketListenerImpl(server, p);
		// A fixed procedural id that the world's seed is expected to generate.
		CosmosBodyDefinition corpo = ChampionsCosmosService.definition("dragonminez:procedural/740/732/0");
		// The pod starts 200 blocks outside the entry radius, so the autopilot has to fly it in.
		p.m_8999_(espaco(server), corpo.x() + corpo.entryRadius() + 200.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
		nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(nave);
		p.m_7998_(nave, true);
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);

		// The autopilot flies the pod into the entry radius, where the pilot is landed with no request of his.
		NetworkHandler.sendToServer(new CosmosNavigateC2S(corpo.id(), ChampionsCosmosService.generation(corpo.id(), p)));
		// Ticks for up to 400 rounds and stops as soon as the player is in the surface dimension.
		for (int i = 0; i < 400 && !dimensao(p).equals(ChampionsCosmosConfig.get().surfaceDimension); i++) Launcher.tick(server);
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p), Palco.falas(p));
		Vec3 chao = p.m_20182_();
		// After 20 more ticks the player must still be on the body, with less than 2 blocks of
		// drift from where he landed.
		Palco.ticks(server, 20);
		assertEquals(corpo.id(), ChampionsCosmosService.currentBody(p));
		assertTrue(p.m_20182_().m_82554_(chao) < 2.0, chao + " -> " + p.m_20182_());
		assertFalse(p.m_9236_().m_8055_(p.m_20183_().m_7495_()).m_60795_(), p.m_20183_() + "");
	}

	@Test
	void aClansCoreOnALandedWorldClaimsItAndGreetsTheClanLandingThere() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer lider = viajante(server, "Colono", 0);
		ServerPlayer membro = viajante(server, "Colona", 0);
		CosmosBodyDefinition corpo = planeta("colonia", 10);
		// 46656 is 36^3, so the suffix has at most three base-36 digits. For example, 1295 gives
		// "zz" and the tag "Czz".
		String tag = "C" + Long.toString(System.nanoTime() % 46656L, 36);
		ClanSnapshot cla = ClanService.INSTANCE.create(lider.m_20148_(), tag, "Colonia " + tag);
		ClanService.INSTANCE.invite(lider.m_20148_(), membro.m_20148_());
		assertTrue(ClanService.INSTANCE.join(membro.m_20148_(), tag));
		pousar(server, lider, corpo);
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, dimensao(lider), Palco.falas(lider) + lider.m_20182_());
		// The clan's core is placed at the leader's landing spot on the surface.
		BaseCoreSnapshot nucleo = BaseCoreService.INSTANCE.create(cla.id(), dimensao(lider), lider.m_20183_());
		assertNotNull(nucleo);
		try {
			// The planets' footprints are indexed again within 200 ticks; the claim follows at the next refresh.
			Palco.ticks(server, 201);
			assertEquals(cla.id(), ChampionsCosmosDominion.dominion(corpo.id()).clanId());
			pousar(server, membro, corpo);
			assertTrue(Palco.falas(membro).contains("dragonminez.cosmos.dominion.enter_own"), Palco.falas(membro));
		} finally {
			// The core is removed in finally, so a failed assertion does not leave it behind.
			BaseCoreService.INSTANCE.remove(lider.m_20148_(), nucleo.id(), "teste");
		}
	}

	/** Mars: the pilot lands on the materials its terrain plan names, down to the deepslate under its rock. */
	@Test
	void aPodPilotLandingOnMarsStandsOnItsPlansMaterials() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = viajante(server, "Marciano", 0);
		pousar(server, p, ChampionsCosmosService.definition("dragonminez:mars"));
		assertEquals(ChampionsCosmosConfig.get().surfaceDimension, dimensao(p), Palco.falas(p));
		List<String> coluna = new ArrayList<>();
		// Walks from the block under the player's feet down to the level's minimum height,
		// recording each block's registry path.
		for (BlockPos b = p.m_20183_().m_7495_(); b.m_123342_() >= p.m_9236_().m_141937_(); b = b.m_7495_())
			coluna.add(BuiltInRegistries.f_256975_.m_7981_(p.m_9236_().m_8055_(b).m_60734_()).m_135815_());
		// The column must reach deepslate with no air anywhere along it.
		assertTrue(coluna.contains("deepslate") && !coluna.contains("air"), coluna + "");
	}

	/** A vein across a planet's wrap seam is the same ore whichever side's chunk generates it. */
	@Test
	void oreVeinsMatchOnBothSidesOfTheWrapSeam() {
		// Period 40: chunk x=32 holds world 40..47 past the seam, chunk x=80 the same spots as 0..7.
		List<CosmosOreDeposits.Shape> veios = List.of(new CosmosOreDeposits.Shape(4, 24, 6.0, 16));
		// Both masks use seed 7, period 40, 64 heights and a constant height of 40. Only the chunk
		// origin changes between them.
		byte[] costura = CosmosOreDeposits.mask(7L, 40, 32, 0, 64, (x, z) -> 40, veios);
		byte[] dentro = CosmosOreDeposits.mask(7L, 40, 80, 0, 64, (x, z) -> 40, veios);
		int minerio = 0;
		for (int k = 0; k < 16; k++)
			for (int i = 0; i < 8; i++)
				for (int y = 0; y < 64; y++) {
					// Mask entries are laid out as (z * 16 + x) * 64 + y. For i = 3, the seam
					// chunk's column 11 is world x 43, which is 3 mod 40. The inside chunk's
					// column 3 is world x 83, also 3 mod 40.
					assertEquals(dentro[(k * 16 + i) * 64 + y], costura[(k * 16 + i + 8) * 64 + y], "x=" + i + " y=" + y + " z=" + k);
					if (dentro[(k * 16 + i) * 64 + y] != 0) minerio++;
				}
		// At least one ore cell must match, so the comparison cannot pass on two empty masks.
		assertTrue(minerio > 0);
	}
}
