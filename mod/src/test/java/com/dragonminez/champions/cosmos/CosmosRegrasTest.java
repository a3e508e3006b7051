/*
 * Three server-side rules of the space layer, each checked on the shared test server. Requests are
 * sent through NetworkHandler.sendToServer as a client would send them, and slow outcomes are
 * awaited by ticking the server by hand. Bodies listed in CosmosJobsTest.CORPOS are removed as
 * temporaries after every test. The price test's lambdas read the static fields precoDe and
 * cobradoEm.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.api.cosmos.ChampionsFastTravelApi;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelC2S;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The space layer's rules: a destroyed body stays destroyed, a broken config file is kept, a price hook's bad answer is ignored. */
class CosmosRegrasTest {

	/**
	 * Id of the body that both the price hook and the Start listener react to; volatile so the
	 * lambdas see the test's writes wherever they are called.
	 */
	private static volatile String precoDe = "";
	/**
	 * Resource named by the last Start event for precoDe's body; read after the request to learn
	 * what the travel was charged in.
	 */
	private static volatile String cobradoEm = "";

	@AfterEach
	void semCorpos() {
		// Removal comes before clear so every body made in the test leaves the service, even when
		// an assertion failed midway.
		CosmosJobsTest.CORPOS.forEach(ChampionsCosmosService::removeTemporary);
		CosmosJobsTest.CORPOS.clear();
	}

	@Test
	void aDestroyedBodyIsNotDestroyedAgain() {
		MinecraftServer server = Palco.servidor();
		CosmosBodyDefinition corpo = CosmosJobsTest.planeta("destruido", 21);
		ServerPlayer admin = CosmosJobsTest.viajante(server, "Aniquilador", 2);
		admin.m_8999_(CosmosJobsTest.espaco(server), corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z(), 0.0F, 0.0F);
		// Power sent is the destruction requirement raised to at least 1, in plain notation: a
		// requirement of 0.5 sends "1", one of 3000 sends "3000".
		String poder = corpo.destructionRequirement().max(BigDecimal.ONE).toPlainString();
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.DESTROY, corpo.id(), null, poder, null));
		// A session must exist right after the first request; if it does not, the message prints
		// the state.
		assertNotNull(ChampionsCosmosService.session(corpo.id(), admin), ChampionsCosmosService.state(corpo.id(), admin) + "");
		// At most 2000 ticks for the destruction to finish, stopping early once the state reads
		// DESTROYED.
		for (int i = 0; i < 2000 && ChampionsCosmosService.state(corpo.id(), admin) != CosmosBodyState.DESTROYED; i++)
			Launcher.tick(server);
		assertEquals(CosmosBodyState.DESTROYED, ChampionsCosmosService.state(corpo.id(), admin));

		// The admin is back beside the ruins and asks for the destruction again.
		admin.m_8999_(CosmosJobsTest.espaco(server), corpo.x(), corpo.y() + corpo.collisionRadius() + 2.0, corpo.z(), 0.0F, 0.0F);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.DESTROY, corpo.id(), null, poder, null));
		assertEquals(CosmosBodyState.DESTROYED, ChampionsCosmosService.state(corpo.id(), admin));
		// No session after the second request shows the destruction did not start again.
		assertNull(ChampionsCosmosService.session(corpo.id(), admin));
	}

	@Test
	void aConfigFileThatFailsToLoadIsKeptWhenAPlanetDimensionIsSet() throws Exception {
		Palco.servidor();
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("cosmos.json");
		// Null records that no file existed, so the finally block deletes the test's file instead
		// of writing content back.
		String original = Files.exists(arquivo) ? Files.readString(arquivo, StandardCharsets.UTF_8) : null;
		// JSON cut off after planetDimensions opens, so it cannot be parsed.
		String quebrado = "{\n  \"enabled\": true,\n  \"sectorSize\": 4096,\n  \"planetDimensions\": {\n";
		try {
			Files.writeString(arquivo, quebrado, StandardCharsets.UTF_8);
			ChampionsCosmosConfig.load();
			assertFalse(ChampionsCosmosApi.setDimension("dragonminez:mars", "minecraft:overworld"));
			// The file must still hold the broken text unchanged after setDimension reports
			// failure.
			assertEquals(quebrado, Files.readString(arquivo, StandardCharsets.UTF_8));
		} finally {
			if (original == null) Files.deleteIfExists(arquivo);
			else Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			// Reloading after the restore brings the config back to the real file for later tests.
			ChampionsCosmosConfig.load();
		}
	}

	@Test
	void aPriceHookAnsweringANonNumericAmountLeavesTheResource() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = CosmosJobsTest.viajante(server, "Pechincheiro", 0);
		CosmosBodyDefinition corpo = CosmosJobsTest.planeta("preco", 22);
		p.m_8999_(CosmosJobsTest.espaco(server), corpo.x() + 5000.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
		ChampionsCosmosService.discover(p, corpo.id());
		// Fast travel needs the body discovered and unlocked before it can start.
		assertTrue(FastTravelService.unlock(p, corpo.id(), "teste"));
		// A million zeni, so a charge in zeni can be paid.
		ChampionsResourceBridgeApi.credit(p.m_20148_(), "zeni", 1_000_000L);
		// Registered with receiveCanceled false and left on the bus; it only records when the
		// event's body equals precoDe.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CosmosFastTravelEvent.Start.class,
			e -> { if (e.bodyId().equals(precoDe)) cobradoEm = e.resource(); });
		precoDe = corpo.id();
		// The hook answers "ki:muito", which is not a number, for this body and null for any
		// other.
		assertTrue(ChampionsFastTravelApi.setPriceHook((jogador, corpoId, blocos, recurso, quantia) ->
			corpoId.equals(precoDe) ? "ki:muito" : null));
		try {
			NetworkHandler.sendToServer(new FastTravelC2S(FastTravelC2S.INICIAR, corpo.id(), Long.MAX_VALUE, 0L));
			// The travel still starts and is charged in zeni, so the hook's answer was not taken
			// as the price.
			assertTrue(FastTravelService.busy(p), Palco.falas(p));
			assertEquals("zeni", cobradoEm);
		} finally {
			// Cleared even on failure, so later tests get the default price and the listener stops
			// matching.
			ChampionsFastTravelApi.setPriceHook(null);
			precoDe = "";
		}
	}
}
