package com.dragonminez.champions.mundo.hakai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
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

/** A hakaishin candidate in orbit of a generated body sentences it with {@code /hakai sentenca}: charge, cycle, destruction, merit. */
class HakaiSentencaJobTest {

	/** A generated (procedural) landable body in a far sector, new to this run. */
	private static String corpo() {
		int base = 2000 + (int) (Math.random() * 3000);
		for (int i = 0; ; i++) {
			CosmosBodyDefinition d = ChampionsCosmosService.definition("dragonminez:procedural/" + (base + i) + "/" + base + "/0");
			if (d != null && d.kind().landable()) return d.id();
		}
	}

	@Test
	void aCandidateInOrbitSentencesAGeneratedBodyToDestruction() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "HakaiSentencaStaff", 2);
		ServerPlayer p = Palco.jogador(server, "HakaiSentencaAutor", 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		dados.getStatus().setHasCreatedCharacter(true);
		dados.getStats().setEnergy(20);
		dados.getResources().setCurrentEnergy(1000.0F);
		dados.getSkills().setSkillLevel("fly", 1);
		dados.getSkills().setSkillActive("fly", true);
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("hakai.json");
		String antes = Files.readString(arquivo);
		String corpo = corpo();
		try {
			// The sentence's wait before the charge, from the owner's config, is cut to nothing.
			JsonObject cfg = JsonParser.parseString(antes).getAsJsonObject();
			cfg.addProperty("sentencaSeg", 0);
			Files.writeString(arquivo, cfg.toString());
			assertEquals(1, Launcher.runCommand(staff, "/admhakai recarregar"));

			// The player joins a universe, picks the destroyer's path on its page and is made a candidate at step 4.
			Launcher.runCommand(staff, "/admmundo universos HakaiSentencaAutor definir 1");
			Palco.remetente(p);
			NetworkHandler.sendToServer(new MundoAcaoC2S("universos", "caminho", "hakaishin"));
			Launcher.runCommand(staff, "/admmundo caminho degrau HakaiSentencaAutor 4");
			Launcher.runCommand(staff, "/admmundo caminho candidato HakaiSentencaAutor");
			assertEquals(1, Launcher.runCommand(staff, "/dmzchampions cosmos discover HakaiSentencaAutor " + corpo));

			// In a pod, the player goes into orbit of the body.
			SpacePodEntity nave = new SpacePodEntity(MainEntities.SPACE_POD.get(), p.m_284548_());
			nave.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
			p.m_284548_().m_7967_(nave);
			p.m_7998_(nave, true);
			NetworkHandler.sendToServer(new CosmosInteractionC2S(CosmosInteractionC2S.Action.ORBIT, corpo));
			assertEquals(corpo, ChampionsCosmosService.currentBody(p));
			assertEquals(ChampionsCosmosConfig.get().spaceDimension, p.m_9236_().m_46472_().m_135782_().toString());

			assertEquals(1, Launcher.runCommand(p, "/hakai sentenca"), Palco.falas(p));
			assertTrue(Palco.falas(p).contains("dmz.hakai.sentenca.anuncio HakaiSentencaAutor "), Palco.falas(p));
			for (int i = 0; i < 4000 && ChampionsCosmosService.state(corpo) != CosmosBodyState.DESTROYED; i++) Launcher.tick(server);
			Palco.ticks(server, 2);

			String falas = Palco.falas(p);
			assertTrue(falas.contains("dmz.hakai.carga.inicio"), falas);
			assertTrue(falas.contains("dmz.hakai.ciclo.anuncio HakaiSentencaAutor "), falas);
			assertEquals(CosmosBodyState.DESTROYED, ChampionsCosmosService.state(corpo), falas);
			assertTrue(falas.contains("dmz.hakai.destruido.anuncio "), falas);
			assertTrue(falas.contains("dmz.hakai.premio 150 destruir"), falas);
		} finally {
			Launcher.runCommand(staff, "/admhakai voltar " + corpo);
			Files.writeString(arquivo, antes);
			Launcher.runCommand(staff, "/admhakai recarregar");
			Launcher.runCommand(staff, "/admmundo caminho resetar HakaiSentencaAutor");
			Launcher.runCommand(staff, "/admmundo universos HakaiSentencaAutor definir 0");
		}
	}
}
