/*
 * Runs the Hakai sentence end to end on a server. Helpers make two path candidates, a hakaishin
 * author and a kaioshin, pick a procedural landable body, and put a player in its orbit through
 * discovery and a pod. fim undoes the sentence, the body and each player's path and universe. The
 * first test zeroes the configured wait, ticks until the body is destroyed and lets the Kaioshin
 * restore it. The second checks that a fixed body is refused and that a sealed sentence still
 * leaves its author on cooldown.
 */
package com.dragonminez.champions.mundo.hakai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.network.CosmosInteractionC2S;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** A path candidate in orbit of a cosmos body sentences it with {@code /hakai sentenca} (charge, cycle, destruction, merit); a Kaioshin restores or seals. */
class HakaiSentencaJobTest {

	/** A generated (procedural) landable body in a far sector, new to this run. */
	private static String corpo() {
		// Math.random() times 3000, cast to int, gives 0 to 2999, so base falls between 2000 and
		// 4999.
		int base = 2000 + (int) (Math.random() * 3000);
		// Tries procedural/base+i/base/0 for i = 0, 1, 2 and so on; for base 2000 it starts at
		// procedural/2000/2000/0. The loop has no upper bound and returns only when a defined
		// landable body is found.
		for (int i = 0; ; i++) {
			CosmosBodyDefinition d = ChampionsCosmosService.definition("dragonminez:procedural/" + (base + i) + "/" + base + "/0");
			if (d != null && d.kind().landable()) return d.id();
		}
	}

	/** The player joins a universe, picks the path on its page and is made a candidate at step 4. */
	private static ServerPlayer candidato(MinecraftServer server, ServerPlayer staff, String nome, String caminho) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		dados.getStatus().setHasCreatedCharacter(true);
		dados.getStats().setEnergy(20);
		dados.getResources().setCurrentEnergy(1000.0F);
		dados.getSkills().setSkillLevel("fly", 1);
		dados.getSkills().setSkillActive("fly", true);
		Palco.candidato(staff, p, caminho);
		return p;
	}

	/** Discovered through the admin command, then reached in a pod by the orbit request. */
	private static void orbitar(MinecraftServer server, ServerPlayer staff, ServerPlayer p, String corpo) {
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions cosmos discover " + p.m_36316_().getName() + " " + corpo));
		// Ticks one past the configured entry cooldown, so the orbit request is not sent inside
		// it.
		Palco.ticks(server, ChampionsCosmosConfig.get().entryCooldownTicks + 1);
		SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
		nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
		p.m_284548_().m_7967_(nave);
		p.m_7998_(nave, true);
		// The packet is sent as p, and the asserts right after sendToServer show the orbit already
		// applied to that player.
		Palco.remetente(p);
		NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ORBIT, corpo));
		assertEquals(corpo, ChampionsCosmosService.currentBody(p));
		// Orbiting also moves the player into the configured space dimension.
		assertEquals(ChampionsCosmosConfig.get().spaceDimension, p.m_9236_().m_46472_().m_135782_().toString());
	}

	/**
	 * Cancels any sentence on the body and runs voltar on it, then resets each player's path and
	 * sets their universe to 0. Return codes are ignored, since the test may end at any point.
	 */
	private static void fim(ServerPlayer staff, String corpo, ServerPlayer... jogadores) {
		Launcher.runCommand(staff, "/admhakai cancelar " + corpo);
		Launcher.runCommand(staff, "/admhakai voltar " + corpo);
		for (ServerPlayer p : jogadores) {
			Launcher.runCommand(staff, "/admmundo caminho resetar " + p.m_36316_().getName());
			Launcher.runCommand(staff, "/admmundo universos " + p.m_36316_().getName() + " definir 0");
		}
	}

	@Test
	void aSentencedBodyIsDestroyedThenRestoredByAKaioshin() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "HakaiSentencaStaff", 2);
		ServerPlayer p = candidato(server, staff, "HakaiSentencaAutor", "hakaishin");
		ServerPlayer kai = candidato(server, staff, "HakaiSentencaKai", "kaioshin");
		// The Hakai config file is read first, so finally can write back its exact text.
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("hakai.json");
		String antes = Files.readString(arquivo);
		String corpo = corpo();
		try {
			// The sentence's wait before the charge, from the owner's config, is cut to nothing.
			JsonObject cfg = JsonParser.parseString(antes).getAsJsonObject();
			cfg.addProperty("sentencaSeg", 0);
			Files.writeString(arquivo, cfg.toString());
			// The edited file is applied by the reload command before the sentence starts.
			assertEquals(1, Launcher.runCommand(staff, "/admhakai recarregar"));
			orbitar(server, staff, p, corpo);

			assertEquals(1, Launcher.runCommand(p, "/hakai sentenca"), Palco.falas(p));
			assertTrue(Palco.falas(p).contains("dmz.hakai.sentenca.anuncio HakaiSentencaAutor "), Palco.falas(p));
			// Ticks at most 4000 times and stops as soon as the body is DESTROYED; two more ticks
			// follow before the messages are read.
			for (int i = 0; i < 4000 && ChampionsCosmosService.state(corpo) != CosmosBodyState.DESTROYED; i++) Launcher.tick(server);
			Palco.ticks(server, 2);

			String falas = Palco.falas(p);
			assertTrue(falas.contains("dmz.hakai.carga.inicio"), falas);
			assertTrue(falas.contains("dmz.hakai.ciclo.anuncio HakaiSentencaAutor "), falas);
			assertEquals(CosmosBodyState.DESTROYED, ChampionsCosmosService.state(corpo), falas);
			assertTrue(falas.contains("dmz.hakai.destruido.anuncio "), falas);
			// The author's reward message carries 150 for destroying; the restore below carries
			// 100.
			assertTrue(falas.contains("dmz.hakai.premio 150 destruir"), falas);

			// A Kaioshin candidate in its orbit holds the restoring channel for its length.
			orbitar(server, staff, kai, corpo);
			assertEquals(1, Launcher.runCommand(kai, "/hakai restaurar"), Palco.falas(kai));
			// 20 * 16 ticks is 16 seconds at 20 ticks a second, the time the restore channel is
			// held.
			Palco.ticks(server, 20 * 16);
			assertEquals(CosmosBodyState.INTACT, ChampionsCosmosService.state(corpo), Palco.falas(kai));
			assertTrue(Palco.falas(kai).contains("dmz.hakai.restaurar.anuncio HakaiSentencaKai "), Palco.falas(kai));
			assertTrue(Palco.falas(kai).contains("dmz.hakai.premio 100 restaurar"), Palco.falas(kai));
		} finally {
			// The file is restored and reloaded before fim, so the zero wait does not stay in
			// effect.
			Files.writeString(arquivo, antes);
			Launcher.runCommand(staff, "/admhakai recarregar");
			fim(staff, corpo, p, kai);
		}
	}

	@Test
	void aFixedBodyIsRefusedAndASealedSentenceKeepsTheCooldown() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "HakaiSeloStaff", 2);
		ServerPlayer p = candidato(server, staff, "HakaiSeloAutor", "hakaishin");
		ServerPlayer kai = candidato(server, staff, "HakaiSeloKai", "kaioshin");
		String corpo = corpo();
		try {
			// dragonminez:mars is a fixed body, so sentencing it returns 0 with the fixo error.
			orbitar(server, staff, p, "dragonminez:mars");
			assertEquals(0, Launcher.runCommand(p, "/hakai sentenca"));
			assertEquals("dmz.hakai.erro.fixo", Palco.ultima(p));

			orbitar(server, staff, p, corpo);
			assertEquals(1, Launcher.runCommand(p, "/hakai sentenca"), Palco.falas(p));
			orbitar(server, staff, kai, corpo);
			assertEquals(1, Launcher.runCommand(kai, "/hakai selar"), Palco.falas(kai));
			// 20 * 9 ticks, 9 seconds, pass before the seal's announcement is checked.
			Palco.ticks(server, 20 * 9);
			assertTrue(Palco.falas(kai).contains("dmz.hakai.selar.anuncio HakaiSeloKai HakaiSeloAutor "), Palco.falas(kai));
			assertEquals(1, Launcher.runCommand(p, "/hakai estado"));
			assertTrue(Palco.falas(p).contains("dmz.hakai.estado.recarga "), Palco.falas(p));
			// The sealed sentence still counts toward the author's cooldown, so a new sentence is
			// refused with the recarga error.
			assertEquals(0, Launcher.runCommand(p, "/hakai sentenca"));
			assertTrue(Palco.ultima(p).startsWith("dmz.hakai.erro.recarga "), Palco.ultima(p));
		} finally {
			fim(staff, corpo, p, kai);
		}
	}
}
